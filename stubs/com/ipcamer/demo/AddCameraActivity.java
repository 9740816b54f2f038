// Stand-in for the IP-camera SDK's AddCameraActivity (a device's SDK, not to be had): a plain
// screen that takes the camera's id, user and password and adds the camera node the way the app
// adds its nodes (CoreService.getNode with the camera's product, user and password set, saved).
package com.ipcamer.demo;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tortenex.service.CoreService;
import com.tortenex.service.node.NodeVStarCamera;
import com.tortenex.service.node.Product;

public class AddCameraActivity extends Activity {
	private EditText id, user, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		id = field(layout, "id", InputType.TYPE_CLASS_TEXT);
		user = field(layout, "user", InputType.TYPE_CLASS_TEXT);
		password = field(layout, "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button add = new Button(this);
		add.setText(android.R.string.ok);
		add.setTag("add");
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
		layout.addView(add);
		setContentView(layout);
	}

	private EditText field(LinearLayout layout, String name, int inputType) {
		EditText field = new EditText(this);
		field.setHint(name);
		field.setTag(name);
		field.setInputType(inputType);
		layout.addView(field);
		return field;
	}

	private void add() {
		NodeVStarCamera camera = (NodeVStarCamera) CoreService.getInstance().getNode(id.getText().toString(),
				Product.IpCamera.getId(), null, true, true, (byte) 0, false);
		camera.PARAM_USER.setValue(user.getText().toString());
		camera.PARAM_PASSWORD.setValue(password.getText().toString());
		camera.saveSettings();
		finish();
	}
}

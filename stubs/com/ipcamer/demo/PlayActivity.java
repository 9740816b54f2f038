// Stand-in for the IP-camera SDK's PlayActivity (a device's SDK, not to be had): a plain screen
// that shows which camera it plays (the camera being opened, SystemValue).
package com.ipcamer.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ipcamer.demo.utils.SystemValue;

public class PlayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView camera = new TextView(this);
		camera.setText(SystemValue.deviceId);
		setContentView(camera);
	}
}

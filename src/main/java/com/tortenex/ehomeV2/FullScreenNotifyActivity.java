/*
 * Shows a full-screen alert message over the lock screen, optionally keeping a continuous alert
 * running until the user answers. OK stops that alert, clears notifications and opens
 * SplashActivity; Close clears notifications and finishes.
 */
package com.tortenex.ehomeV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UILabel;

public class FullScreenNotifyActivity extends UIActivity {
	public static final String EXTRA_ALERT_TYPE = "EXTRA_ALERT_TYPE";
	public static final String EXTRA_MSG = "EXTRA_MSG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The core service is neither started nor bound for this screen.
		super._startService = false;
		super._bindService = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_full_screen_notify);

		Intent intent = getIntent();
		String msg = intent.getStringExtra(EXTRA_MSG);
		// The continuous alert runs only for an alert-type intent while Define.NORMAL_ALARM_SOUND
		// is false; it is stopped before being started again.
		if(intent.getBooleanExtra(EXTRA_ALERT_TYPE, false) && !Define.NORMAL_ALARM_SOUND) {
			Tools.stopContinueNotify(); 
			Tools.startContinueNotify(_service);
		}
		
		final UILabel uilbl = (UILabel)findViewById(R.id.uilbl_msg);
		uilbl.setDisplayText(msg);

		UIButton btn = (UIButton)findViewById(R.id.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK stops the continuous alert before clearing notifications and opening the app
				// through SplashActivity; this screen is not finished here.
				Tools.stopContinueNotify();
				Tools.clearNotify(FullScreenNotifyActivity.this);
				
				// 打開App
				Intent its = new Intent(FullScreenNotifyActivity.this, SplashActivity.class);
				startActivity(its);
			}
		});
		
		btn = (UIButton)findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.clearNotify(FullScreenNotifyActivity.this);
				finish();
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		 // Mask and value are the same four flags, so the window shows above the keyguard,
		 // dismisses it, turns the screen on and keeps it on.
		 this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			);
	}
	
	@Override
	public void onCoreServiceBind() {
	}

}

/*
 * Shows a splash screen whose logo depends on build flags. A background thread waits for onResume,
 * pauses one more second, then opens either the login screen or, after starting CoreService, the
 * no-connection screen. Login is chosen only when MQTT is off and there is either no stored
 * account or the always-login preference is set. Leaving the screen finishes it in onPause, and
 * onStop interrupts the thread.
 */
package com.tortenex.ehomeV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.service.CoreService;

public class SplashActivity extends UIActivity {

	private Thread _goNextThread;
	/**
	 * Volatile because it is set on the UI thread in onResume and polled by the navigation thread.
	 */
	private volatile boolean _alreadyShow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate runs; on the non-login path, CoreService is started later
		// by the navigation thread.
		_startService = false;
		_bindService = false;
		
		super.onCreate(savedInstanceState);
		
		// loadding layout
		setContentView(R.layout.activity_splash);
		
		/** Init Views */
		if (Define.NEUTRAL_VERSION) {
			UIImage logo_uiimg = (UIImage)findViewById(R.id.uiimg_logo);
			if (logo_uiimg != null) {
				logo_uiimg.setVisibility(View.INVISIBLE);
			}
		} else if (Define.COMMUNITY_MODE) {
			UIImage logo_uiimg = (UIImage)findViewById(R.id.uiimg_logo);
			if (logo_uiimg != null) {
				logo_uiimg.setImage(StretchMode.Uniform, R.drawable.img_logo_hinet);
			}
		}
		
		_goNextThread = new Thread() {
			public void run() {
				try {
					// An interruption during this polling is swallowed and ends the loop, so the
					// thread still reaches the one-second pause. Only an interruption during that
					// pause reaches the outer catch and skips navigation.
					try {
						// wait until the activity is shown
						while (!_alreadyShow) {
							Thread.sleep(50);
						}
					} catch (Exception e) {}
					
					sleep(1000);
					
					PreferencesWrap Pref = new PreferencesWrap(SplashActivity.this);
					boolean AlwaysNeedLogin = Pref.getBoolean("key_cfg_system_always_need_login",
						false);
					boolean hasAccount = Pref.isHasAccount();

					// Example: non-MQTT build with a stored account and always-login off goes to
					// NoConnectionActivity; the same with always-login on goes to LoginActivity.
					if ((!Define.MQTT && (!hasAccount || AlwaysNeedLogin))) {
						Log.i("No Account, go login");
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(intent);
					} else {
						Log.i("Has Account, go NoConnection");
						
						Intent CoreServiceIntent = new Intent(SplashActivity.this, CoreService.class);
				    	startService(CoreServiceIntent);
						
						Intent intent = new Intent(SplashActivity.this, NoConnectionActivity.class);
						startActivity(intent);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		_goNextThread.start();
	}
	
	/**
	 * Empty, since this screen clears its service flags in onCreate.
	 */
	@Override
	public void onCoreServiceBind() {
		// placeHolder for super()
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		_alreadyShow = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause keeps the splash screen out of the back stack once the next activity
		// covers it.
		finish();
	}
	
	@Override
	protected void onStop() {
		try {
			if (_goNextThread != null) {
				_goNextThread.interrupt();
			}
		} catch (Exception e) {
		}
		super.onStop();
	}
}

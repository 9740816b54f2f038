/*
 * Shows connection progress for the core service and sends the user onward once its status
 * settles. updateUI maps each ServiceStatus to a layout: Connecting shows progress and starts a
 * helper thread that re-runs updateUI every second so the progress text keeps refreshing;
 * Connected opens the main screen and finishes; an access error returns to LoginActivity; the
 * no-network and link-broken states show retry options. The retry, settings and QR-scan paths all
 * end in startNetMgr. Every exit from Connecting, and onPause too, pauses the helper thread and
 * nulls mUpdateRunner, so a fresh thread is created next time.
 */
package com.tortenex.ehomeV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.service.ServiceStatus;

public class NoConnectionActivity extends UIActivity {

	private UIButton mBtnConfigAndRetry;
	private UIButton mBtnRetry;
	private UIButton mBtnConfig;
	private UIButton btnAddGateway;
	private UILabel _lblConnectMode;
	private UILabel _lblConnectState;
	private UILabel _lblNetMgrState;
	private UILabel _lblNetMgrStateDetail;
	/**
	 * Non-null only while the status is Connecting; every other branch and onPause pause it and
	 * set it back to null.
	 */
	public threadUpdateUIClass mUpdateRunner = null;
	private LinearLayout _vgNoNetwork;
	private LinearLayout _vgConnecting;
	private LinearLayout _vgNoNetMgr;
	
	/**
	 * Request codes that tell apart the two sources of onActivityResult.
	 */
	private static final int ID_REQ_SCAN = 0;
	private static final int ID_CONFIG_AND_RETRY = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
		
		// The icon depends on flags: it is hidden when NEUTRAL_VERSION is set, replaced by a logo
		// in community mode, and left as laid out otherwise.
		if(Define.NEUTRAL_VERSION) {
			UIImage imgIcon = (UIImage)findViewById(R.id.img_icon);
			if(imgIcon!=null) {
				imgIcon.setVisibility(View.INVISIBLE);
			}
		}
		else if (Define.COMMUNITY_MODE) {
			UIImage imgIcon = (UIImage)findViewById(R.id.img_icon);
			if(imgIcon !=null) {
				imgIcon.setImage(StretchMode.Uniform, R.drawable.img_logo_hinet);
			}
		}		
		
		_canExit = true;
		
		_vgConnecting = (LinearLayout)findViewById(R.id.layout_connect);
		_vgNoNetwork = (LinearLayout)findViewById(R.id.layout_no_network);
		_vgNoNetMgr = (LinearLayout)findViewById(R.id.layout_no_netmgr);
		_lblConnectMode = (UILabel)findViewById(R.id.tv_connecting);
		_lblConnectState = (UILabel)findViewById(R.id.tv_connect_state);
		_lblNetMgrState = (UILabel)findViewById(R.id.tv_net_mgr_state);
		_lblNetMgrStateDetail = (UILabel)findViewById(R.id.tv_net_mgr_state_detail);
		
		mBtnConfig = (UIButton)findViewById(R.id.btn_config);
		mBtnConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mBtnConfigAndRetry = (UIButton)findViewById(R.id.btn_config_and_retry);
		mBtnConfigAndRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NoConnectionActivity.this, SettingsActivity.class);
				intent.putExtra(SettingsActivity.EXTRA_FROM_SETTINGS, true);
				// NO_HISTORY keeps SettingsActivity off the back stack once the user leaves it;
				// its result still comes back under ID_CONFIG_AND_RETRY.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(intent, ID_CONFIG_AND_RETRY);
			}
		});
		mBtnRetry = (UIButton)findViewById(R.id.btn_reconnect);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh thread is touched only when a paused one is still held. The
				// reconnect request itself goes to startNetMgr, whose argument labels the reason.
				if (mUpdateRunner != null && mUpdateRunner.isPause()) {
					mUpdateRunner.start();
				}
				_service.startNetMgr("User Retry");
			}
		});
		btnAddGateway = (UIButton)findViewById(R.id.btn_add_gateway);		
		btnAddGateway.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks a scanner activity for a QR code through a custom action; the scanned text
				// comes back in onActivityResult as the SCAN_RESULT extra.
				Intent intent = new Intent("com.google.zxing.client.android.SST_EHOME_SCAN");
        		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
    			startActivityForResult(intent, ID_REQ_SCAN);
			}
		});
		// The initial state shows only the connecting layout until the first updateUI call.
		btnAddGateway.setVisibility(View.GONE);
		_vgNoNetMgr.setVisibility(View.GONE);
		_vgNoNetwork.setVisibility(View.GONE);
		_vgConnecting.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCoreServiceBind() {

		// The first real render happens on bind, because updateUI returns early while _service is
		// null.
		updateUI();
	}
	
	@Override
	public void onCoreServiceStatusChanged() {
		super.onCoreServiceStatusChanged();
		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the thread here keeps it from posting updates while the activity is in the
		// background; the next updateUI that sees Connecting creates a new one.
		if (mUpdateRunner != null) {
			mUpdateRunner.pause();
			mUpdateRunner = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ID_REQ_SCAN:
				if (resultCode == RESULT_OK) {
			        // The scanned text is trimmed and passed to the service as a gateway, and the
			        // screen returns to the connecting layout before a new attempt starts. If
			        // _service is null, the result is dropped.
			        String contents = data.getExtras().getString("SCAN_RESULT").trim();
					if (_service != null) {
						_service.addCtrlableGateway(contents);
						btnAddGateway.setVisibility(View.GONE);
						_vgNoNetMgr.setVisibility(View.GONE);
						_vgNoNetwork.setVisibility(View.GONE);
						_vgConnecting.setVisibility(View.VISIBLE);
						_service.startNetMgr("Add Gateway");
					}
			    }
				break;
			case ID_CONFIG_AND_RETRY:
				// Only RESULT_OK from settings restarts the network manager; any other result
				// leaves the current layout unchanged.
				Log.d("onActivityResult=RESULT_OK");
				switch(resultCode) {
					case RESULT_OK:
						btnAddGateway.setVisibility(View.GONE);
						_vgNoNetMgr.setVisibility(View.GONE);
						_vgNoNetwork.setVisibility(View.GONE);
						_vgConnecting.setVisibility(View.VISIBLE);
						_service.startNetMgr("User Config & Retry");
						break;
				}		        
				break;
		}
	}
	
	public void updateUI() {
		if (_service == null)
			return;
		// The status is read inside the UI-thread runnable, so the layout reflects the status at
		// the moment it is applied, not at the moment updateUI was called.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ServiceStatus status = _service.getStatus();
				Log.d("updateUI: " + status);
				switch (status) {
				case Idle:
					restartUI();
					break;
				case Connecting:
					// The thread is created once per connecting phase; later one-second calls
					// reuse it and only refresh the progress text from getConnectProcessStatus.
					if (mUpdateRunner == null) {
						mUpdateRunner = new threadUpdateUIClass();
						mUpdateRunner.start();
					}
					
					restartUI();
					String connect_status = _service.getConnectProcessStatus();
					_lblConnectMode.setDisplayText(connect_status);
					_lblConnectState.setDisplayText(R.string.app_global_please_wait);
					mBtnConfig.setVisibility(View.GONE);
					_vgNoNetMgr.setVisibility(View.GONE);
					_vgNoNetwork.setVisibility(View.GONE);
					_vgConnecting.setVisibility(View.VISIBLE);
					break;
				case Connected:
					if (mUpdateRunner != null) {
						mUpdateRunner.pause();
						mUpdateRunner = null;
					}
					//Start the next activity
					Intent intent;
					// Community mode goes to the node group list and other modes go to
					// PadActivity; finish() removes this screen, so Back does not return to it.
					if(Define.COMMUNITY_MODE) {
						intent = new Intent(NoConnectionActivity.this, NodeGroupActivity.class);
					}
					else {
						intent = new Intent(NoConnectionActivity.this, PadActivity.class);
					}
					startActivity(intent);
					finish();
					break;
				case Disconnect_NoNetwork:
					if (mUpdateRunner != null) {
						mUpdateRunner.pause();
						mUpdateRunner = null;
					}
					_vgNoNetMgr.setVisibility(View.GONE);
					_vgConnecting.setVisibility(View.GONE);
					_vgNoNetwork.setVisibility(View.VISIBLE);
					break;
				case Disconnect_AccessError:
					if (mUpdateRunner != null) {
						mUpdateRunner.pause();
						mUpdateRunner = null;
					}
					// An access error sends the user back to login with the error flag set, which
					// shows the failure label and unlocks the username field.
					intent = new Intent(NoConnectionActivity.this, LoginActivity.class);
					intent.putExtra(LoginActivity.EXTRA_IS_ACCESS_ERROR, true);
					startActivity(intent);
					finish();
					break;
				case Disconnect_LinkBroken:
					if (mUpdateRunner != null) {
						mUpdateRunner.pause();
						mUpdateRunner = null;
					}
					_vgConnecting.setVisibility(View.GONE);
					_vgNoNetwork.setVisibility(View.GONE);
					_vgNoNetMgr.setVisibility(View.VISIBLE);
					_lblNetMgrStateDetail.setDisplayText(R.string.app_msg_check_connect);
					_lblNetMgrState.setDisplayText(R.string.app_msg_cant_connect);
					// The detail label gets its text but stays invisible, so only the main message
					// shows; the add-gateway button appears only when Define.MQTT is set.
					_lblNetMgrStateDetail.setVisibility(View.INVISIBLE);
					mBtnConfigAndRetry.setVisibility(View.VISIBLE);
					mBtnRetry.setVisibility(View.VISIBLE);
					if(Define.MQTT)
					btnAddGateway.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
	}
		
	public void restartUI() {
		_vgNoNetMgr.setVisibility(View.GONE);
		_vgNoNetwork.setVisibility(View.GONE);
		_vgConnecting.setVisibility(View.VISIBLE);
	}

	public class threadUpdateUIClass extends Thread {
		/**
		 * Declared volatile because pause() writes it on the UI thread while the worker loop and
		 * its posted runnables read it.
		 */
		private volatile boolean isPause = false;
	
		public threadUpdateUIClass() {
			isPause = false;
		}
		
		public void run() {
			// Each pass posts one updateUI to the UI thread and then sleeps for a second, so after
			// pause() the loop ends within about a second. The check inside the runnable drops a
			// post that was already queued. Exceptions, including an interrupted sleep, are logged
			// and the loop continues.
			while (!isPause) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isPause) updateUI();
						}
					});
					Thread.sleep(1000L);
				} catch (Exception e) {
					Log.e(e);
				}
			}
		}
		
		public void pause() {
			isPause = true;
		}
		
		public boolean isPause() {
			return isPause;
		}
	}
}

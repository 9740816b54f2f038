/*
 * Shows the control screen for one light-fan node, with two boxes that each send a trigger to the
 * node and put up a blocking progress dialog. The dialog closes on whichever comes first: a
 * status-change callback for that node (or for a null node), the timeout posted on
 * mMsgDlgWaitHandler, or the activity pausing or resuming. All dialog and handler fields are
 * changed under mProgDlgLock, and hideWait also drops any pending timeout.
 */
package com.tortenex.ehomeV2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.NodeInfoAdapter;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIBox;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeLightFan;

public class LightFanActivity extends UIActivity{
	
	
	private NodeLightFan _node;
	private UIButton  _btnFanSpeed;
	/**
	 * Intent extra key whose value is the MAC address of the node to control; onCoreServiceBind
	 * matches it case-insensitively.
	 */
	public static final String EXT_TARGET_NODE = "EXT_TARGET_NODE";
	
	
	
	/**
	 * Guards mProgDlg and mMsgDlgWaitHandler, which are touched from click handlers, lifecycle
	 * callbacks and onNodeStatusChanged.
	 */
	private Object mProgDlgLock = new Object();
	private ProgressDialog mProgDlg = null;
	//Wait for Action Keep
	private Handler mMsgDlgWaitHandler = null;	
	private Object mChangeActivityLock = new Object();
	private boolean mWaitChangeActivity = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_fan);
		
	}

	@Override
	public void onCoreServiceBind() {
		// The lookup goes through _service, so it runs in this bind callback rather than in
		// onCreate. If the extra is empty or no MAC matches, _node keeps its null value; a match
		// is cast to NodeLightFan.
		String targetNodeMac = getIntent().getStringExtra(EXT_TARGET_NODE);
		if (TextUtils.isEmpty(targetNodeMac) == false) {
			for (Node node : _service.getNodeCollection()) {
				if (node.getMac().compareToIgnoreCase(targetNodeMac) == 0) {
					_node = (NodeLightFan) node;
					break;
				}
			}
		}
		
		UITitleView title = (UITitleView) findViewById(R.id.ui_title);
		title.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		title.setText(_node.getAlias());
		
		UIBox box1 = (UIBox)findViewById(R.id.uibxo_l_1);
		box1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows the non-cancelable wait dialog, asks for the fan-speed command by setting
				// its trigger, then arms a fallback that closes the dialog after
				// WAIT_COMMAND_TIMEOUT seconds if no status change arrives first (a value of 5
				// gives 5000 ms for postDelayed).
				showWait();
				_node.OID_DEV_CTRL_FAN_SPEED.setTrigger(true);
				mMsgDlgWaitHandler = new Handler();
				mMsgDlgWaitHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hideWait();
					}
				}, 1000 * NodeInfoAdapter.WAIT_COMMAND_TIMEOUT);
			}
		});		
		UIBox box2 = (UIBox)findViewById(R.id.uibxo_l_2);
		box2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWait();
				// Follows the same flow as the fan-speed box, but triggers the colour control.
				_node.OID_DEV_CTRL_COLOR.setTrigger(true);
				mMsgDlgWaitHandler = new Handler();
				mMsgDlgWaitHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hideWait();
					}
				}, 1000 * NodeInfoAdapter.WAIT_COMMAND_TIMEOUT);
				
			}
		});	
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A dialog still open when the activity leaves the foreground is dismissed here, and its
		// pending timeout is removed along with it.
		synchronized (mProgDlgLock) {
			if (mProgDlg != null) {
				Log.d("onPause, dismiss progress dialog");
				hideWait();
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (mProgDlgLock) {
			if (mProgDlg != null) {
				Log.w("onResume, but progress dialog show, dismiss it");
				hideWait();
			}
		}
		// Clears the flag under its own lock; in this class mWaitChangeActivity is written nowhere
		// else.
		synchronized (mChangeActivityLock) {
			mWaitChangeActivity = false;
		}
	}

	

	/**
	 * Builds a new non-cancelable dialog on every call and stores it in mProgDlg. A
	 * BadTokenException, raised when the window can no longer show a dialog, is logged instead of
	 * crashing.
	 */
	public void showWait() {
		try {
			synchronized (mProgDlgLock) {
				mProgDlg = new ProgressDialog(LightFanActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}
		} catch (WindowManager.BadTokenException e) {
			Log.w("BadTokenException, on showWaitScenario");
		} catch (Exception e) {
			Log.e(e);
		}
	}
	/**
	 * Safe to call repeatedly, because both fields are nulled after use, so a call with nothing
	 * showing does nothing. Removing all callbacks with a null token stops the timeout runnable
	 * from firing later.
	 */
	private void hideWait() {
		try {
			synchronized (mProgDlgLock) {
				if (mMsgDlgWaitHandler != null) {
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}
				if (mProgDlg != null) {
					mProgDlg.dismiss();
					mProgDlg = null;
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.w("BadTokenException, on hideWait");
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	@Override
	public void onNodeStatusChanged(Node node) {
		// A null node also closes the dialog; changes reported for any other node leave it open.
		if (node == null || node == _node) {
			hideWait();
		}
	}

}

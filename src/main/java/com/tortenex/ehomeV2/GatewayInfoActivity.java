/*
 * Lists gateways, lets the user add one by scanning a QR code, and restarts the network manager on
 * request. Add shows a wait dialog and then opens a scan activity; its result is passed to the
 * service as a new controllable gateway and sets _needReconnect. The next back press then restarts
 * the network manager instead of leaving. The wait dialog is dismissed on pause and on resume, so
 * it covers only the hop to the scanner.
 */
package com.tortenex.ehomeV2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.GatewayInfoAdapter;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UITitleView;

public class GatewayInfoActivity extends UIActivity {

	/**
	 * Never assigned, so the scan request and the result check both use the default 0.
	 */
	private static int REQ_SCAN;

	private ListView _listView;
	private GatewayInfoAdapter _gatewayInfoAdapter;

	private Object _progDlgLock = new Object();
	private ProgressDialog _progDlg = null;
	private Handler _msgDlgWaitHandler = null;

	private Object _changeActivityLock = new Object();
	private boolean _waitChangeActivity = false;

	private Handler _handler = null;
	/**
	 * Set after a gateway is added and consumed by the next back press.
	 */
	public boolean _needReconnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gateway_info);
	}

	@Override
	public void onCoreServiceBind() {

		// title view
		final UITitleView titleView = (UITitleView) findViewById(R.id.ui_title);
		titleView.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Add
		titleView.setOnRightButtonClickListener(R.string.app_global_add, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showWait();

				// The scan is started 250 ms after the wait dialog is shown.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 裝置配對
						Intent intent = new Intent("com.google.zxing.client.android.SST_EHOME_SCAN");

						// 預設為QR code
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						// The result comes back in onActivityResult with the scanned text under
						// SCAN_RESULT.
						startActivityForResult(intent, REQ_SCAN);
					}
				}, 250L);
			}
		});

		// reconnect button
		final UIButton btnReconnect = (UIButton) findViewById(R.id.btn_reconnect);
		btnReconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_service.startNetMgr("User reconnect");
			}
		});

		// list view
		_gatewayInfoAdapter = new GatewayInfoAdapter(this);
		_listView = (ListView) findViewById(R.id.lv_node);
		_listView.setAdapter(_gatewayInfoAdapter);
		_listView.setCacheColorHint(0);
		_listView.setItemsCanFocus(false);

		// hide the item functions while flinging
		_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling hides any item functions the adapter is showing.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					_gatewayInfoAdapter.hideFunction();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		// set on touch listener on list view
		_listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch while an item is sliding, so the list does not
				// scroll under it.
				return _gatewayInfoAdapter.isSliding();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// After an add, the first back press reconnects and stays on this screen; the second
		// leaves, so add, back, back gives a reconnect and then an exit.
		if (_needReconnect) {
			_service.startNetMgr("User reconnect");
			_needReconnect = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		synchronized (_progDlgLock) {
			if (_progDlg != null) {
				Log.d("onPause, dismiss progress dialog");
				hideWait();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		synchronized (_progDlgLock) {
			// Coming back from the scanner lands here, so the wait dialog opened by Add is closed.
			if (_progDlg != null) {
				Log.w("onResume, but progress dialog show, dismiss it");
				hideWait();
			}
		}

		synchronized (_changeActivityLock) {
			_waitChangeActivity = false;
		}
	}

	public void showWait() {
		try {
			synchronized (_progDlgLock) {
				_progDlg = new ProgressDialog(this);
				// Not cancelable, so it stays until hideWait runs from onPause or onResume.
				_progDlg.setCancelable(false);
				_progDlg.setTitle(R.string.app_name);
				_progDlg.setMessage(getString(R.string.app_global_please_wait));
				_progDlg.show();
			}
		} catch (WindowManager.BadTokenException e) {
			Log.w("BadTokenException, on showWaitScenario");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public void hideWait() {
		try {
			synchronized (_progDlgLock) {
				// remove dialog sync handler
				if (_msgDlgWaitHandler != null) {
					_msgDlgWaitHandler.removeCallbacksAndMessages(null);
					_msgDlgWaitHandler = null;
				}

				// hide progress dialog
				if (_progDlg != null) {
					_progDlg.dismiss();
					_progDlg = null;
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.w("BadTokenException, on hideWait");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for the scan request is handled; the id loses surrounding
		// spaces and is added only while the service is bound.
		if(requestCode==REQ_SCAN && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String id = bundle.getString("SCAN_RESULT");
			id = id.trim();
			
			if (_service != null) {
				_service.addCtrlableGateway(id);
				
				_gatewayInfoAdapter.notifyDataSetChanged();
				
				_needReconnect = true;
			}
		}
	}

	/**
	 * 設定計時器
	 * 
	 * @param run
	 *            要執行的內容
	 */
	public void setTimer(Runnable run) {
		Log.i("setTimer");

		// Stop before timer
		try {
			// Callbacks of any earlier timer are removed first; with a null run the method returns
			// leaving _handler null.
			if (_handler != null) {
				_handler.removeCallbacksAndMessages(null);
				_handler = null;
			}
		} catch (Exception e) {
			Log.e(e);
		}

		// 檢查啟動設定
		if (run == null) {
			Log.e("runnable NG !");
			return;
		}

		_handler = new Handler();
	}
}

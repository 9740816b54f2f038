/*
 * Base activity that starts and/or binds CoreService according to its flags, and registers itself
 * as the service's callback delegate while in the foreground. Once connected, and on each later
 * resume, it replays status, node and scenario callbacks so the subclass starts with current
 * state. GCM broadcasts feed onPushMsgChanged. A status change with no internet, or with the
 * service still connecting, redirects to NoConnectionActivity. Subclasses must implement
 * onCoreServiceBind.
 */
package com.tortenex.ehomeV2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.NoConnectionActivity;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.ICoreServiceCallback;
import com.tortenex.service.Scenario;
import com.tortenex.service.ServiceStatus;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

public abstract class UIActivity extends Activity implements ICoreServiceCallback
{
	protected StkLog Log;

	/**
	 * onCreate reads these flags, so subclasses must set them in constructors or field
	 * initialisers; a started service keeps running after unbinding until finishAll stops it.
	 */
	protected boolean _startService = false;
	protected boolean _bindService = true;
	/**
	 * When true, Back asks for confirmation and can close the whole app; when false, Back behaves
	 * normally.
	 */
	protected boolean _canExit = false;
	private boolean _isFullScreenNotify;

	protected boolean _serviceBound = false;
	protected CoreService _service;
	protected UITools _uiTools;

	public UIActivity()
	{
		Log = new StkLog(this);
		_canExit = false;
	}

	protected ServiceConnection _serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d("CoreService Connected - Reg delegate");

			CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder)service;
			// The binder is cast to CoreService's own binder class, so the service must run in
			// this process; _service is set before onCoreServiceBind so that getService already
			// works there.
			_service = binder.getService();
			_serviceBound = true;
			_service.regDelegate(UIActivity.this);
			onCoreServiceBind();
			// Replays the current state right after registering, so the subclass need not wait for
			// the next change.
			triggerBasicDelegate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d("CoreService Disconnected - UnReg delegate");
			_service.unRegDelegate(UIActivity.this);
			_serviceBound = false;
		}
	};

	protected BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The intent must carry a "gcm" string extra; only the exact value "true" triggers
			// onPushMsgChanged.
			String gcm = intent.getExtras().getString("gcm");
			if (gcm.compareTo("true") == 0) onPushMsgChanged();
		}
	};

	private void triggerBasicDelegate()
	{
		onCoreServiceStatusChanged();
		// The node callback receives null here rather than a specific node.
		onNodeStatusChanged(null);
		onScenarioChanged(_service.getScenario());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("onCreate");
		super.onCreate(savedInstanceState);

		Intent service = new Intent(this, CoreService.class);
		if (_startService) startService(service);
		if (_bindService) bindService(service, _serviceConnection, Context.BIND_AUTO_CREATE);
		// Registered for the activity's whole life and unregistered in onDestroy, so push
		// broadcasts arrive even while paused.
		registerReceiver(_receiver, new IntentFilter(Define.ACTION_GCM_MESSAGE));

		//鎖定activity介面為垂直
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Panning keeps the focused field visible when the soft keyboard opens, without resizing
		// the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		_uiTools = new UITools(this, true);
	}

	@Override
	protected void onDestroy()
	{
		Log.d("onDestroy");
		super.onDestroy();

		if (_uiTools != null)
		{
			_uiTools.onDestroy();
			_uiTools = null;
		}

		unregisterReceiver(_receiver);
		// The binding made in onCreate is released also when its connection has not completed.
		if (_bindService) unbindService(_serviceConnection);
	}

	@Override
	protected void onResume()
	{
		Log.d("onResume");
		super.onResume();
		// _service is null until the first connection, which registers and replays on its own;
		// later resumes register again because onPause unregistered.
		if (_service != null)
		{
			Log.d("onResume - Reg delegate");
			_service.regDelegate(this);
			triggerBasicDelegate();
		}
	}

	@Override
	protected void onPause()
	{
		Log.d("onPause");
		// Unregistering while paused stops service callbacks from reaching a background activity.
		if (_service != null)
		{
			Log.d("onPause - UnReg delegate");
			_service.unRegDelegate(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.i("onStop");
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		Log.d("onBackPressed");

		if (_isFullScreenNotify)
		{
			return;
		}

		if (!_canExit)
		{
			super.onBackPressed();
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_global_confirm);
		dialog.setMessage(R.string.app_msg_exit);
		dialog.setPositiveButton(R.string.app_global_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i("Close all activity and service.");
				finishAll();
			}
		});
		dialog.setNegativeButton(R.string.app_global_no, null);
		dialog.show();
	}

	// 結束所有Activity
	public void finishAll()
	{
		try
		{
			Log.d("finish All Activity");
        	// finishAffinity closes this activity and those below it in the task that share its
        	// affinity; stopService then ends the started service once no binding remains, and any
        	// failure is only logged.
        	finishAffinity();
			Intent service = new Intent(this, CoreService.class);
			stopService(service);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	public CoreService getService()
	{
		return _service;
	}

	@Override
	public void onCoreServiceStatusChanged()
	{
		Log.i("onCoreServiceStatusChanged");
		if (_service != null)
		{
			ServiceStatus curStatus = _service.getStatus();
			boolean connectToInternet = Tools.isConnectToInternet(this);
			// No internet, or a service still connecting, both send the user to
			// NoConnectionActivity; finish keeps the current page off the back stack.
			if (!connectToInternet || curStatus == ServiceStatus.Connecting)
			{
				// Without this check, NoConnectionActivity receiving this call would start another
				// copy of itself and finish.
				if ((this instanceof NoConnectionActivity)) return;
				Log.d("Go to NoConnectionActivity Page");
				startActivity(new Intent(this, NoConnectionActivity.class));
				finish();
			}
		}
	}

	@Override
	public abstract void onCoreServiceBind();

	/**
	 * These default no-op callbacks let subclasses override only the ones they use.
	 */
	@Override
	public void onNodeStatusChanged(Node node) {}

	@Override
	public void onControlRuleChanged(Gateway gateway) {}

	@Override
	public void onScenarioChanged(Scenario scenario) {}

	@Override
	public void onIrLearningCompleted(String rawCode) {}

	@Override
	public void onSceneCompleted() {}

	@Override
	public void onPushMsgChanged() {}
}

/*
 * Starts the camera bridge service, connects to one camera node through the native P2P library and
 * opens the play or Wi-Fi settings screen once the connection is confirmed. onResume runs
 * VStarCamServiceTask when BridgeService is not running or mForceStartService is set. That task
 * waits briefly for an earlier instance to stop, then starts the service and initialises the
 * library. goToPlayCameraActivity and goToSettingsPage run ConditionCheckTask, which starts a
 * connection and polls the static ConnectResult, WaitingConnectResult and ConnectResultResId
 * fields. PPPPMsgHandler writes those fields from BSMsgNotifyData callbacks, and because they are
 * static they are shared by every instance.
 */
package com.tortenex.ehomeV2.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ipcamer.demo.AddCameraActivity;
import com.ipcamer.demo.BridgeService;
import com.ipcamer.demo.PlayActivity;
import com.ipcamer.demo.SettingWifiActivity;
import com.ipcamer.demo.utils.SystemValue;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.node.NodeVStarCamera;

import java.util.List;

import vstc2.nativecaller.NativeCaller;

public abstract class UICameraActivity extends UIActivity implements BridgeService.IpcamClientInterface
{
	/**
	 * Created in onCreate and reused: BSMsgNotifyData overwrites its "ifdrop" extra with each
	 * status value before broadcasting it.
	 */
	private Intent mIntentBrod					= null;
	private VStarCamServiceTask serviceTask		= null;

	/**
	 * Coarse state set by the handler: 1 online, 2 connecting or initialising, 0 failed or
	 * disconnected. An unknown status leaves it unchanged.
	 */
	private int connectState					= 0;

	protected boolean mForceStartService		= false;
	/**
	 * These three fields are static so the background loop of ConditionCheckTask and the handler
	 * read the same values. ConditionCheckTask resets all three before each connection attempt.
	 */
	private static boolean ConnectResult		= false;
	private static boolean WaitingConnectResult	= false;
	/**
	 * -1 means no status has arrived yet. Any other value is the string resource id for the latest
	 * status.
	 */
	private static int ConnectResultResId		= -1;
	/**
	 * Cleared by VStarCamServiceTask just before it asks for the service to start.
	 */
	public static boolean WaitingServiceStop	= false;

	private static final String STR_DID			= "did";
	private static final String STR_MSG_PARAM	= "msgparam";

	/**
	 * Created with the no-argument Handler constructor during construction, so messages are
	 * handled on the main thread's looper. This turns each raw status into a message resource and
	 * a connection state.
	 */
	private Handler PPPPMsgHandler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bd	= msg.getData();
			int msgparam= bd.getInt(STR_MSG_PARAM);
			int msgType	= msg.what;

			Log.i("MsgHandler, Type" + msgType + ", Param:" + msgparam);
			String got_did = bd.getString(STR_DID);
			// message type 0 carries the P2P connection status
			if (msgType == 0)
			{
				switch (msgparam)
				{
					case 0:
						ConnectResultResId	= R.string.pppp_status_connecting;
						connectState		= 2;
						break;
					case 1:
						ConnectResultResId	= R.string.pppp_status_initialing;
						connectState		= 2;
						break;
					case 2:
						ConnectResultResId	= R.string.pppp_status_online;
						connectState		= 1;
						break;
					case 3:
						ConnectResultResId	= R.string.pppp_status_connect_failed;
						connectState		= 0;
						break;
					case 4:
						ConnectResultResId	= R.string.pppp_status_disconnect;
						connectState		= 0;
						break;
					case 5:
						ConnectResultResId	= R.string.pppp_status_invalid_id;
						connectState		= 0;
						break;
					case 6:
						ConnectResultResId	= R.string.device_not_on_line;
						connectState		= 0;
						break;
					case 7:
						ConnectResultResId	= R.string.pppp_status_connect_timeout;
						connectState		= 0;
						break;
					case 8:
						ConnectResultResId	= R.string.pppp_status_pwd_error;
						connectState		= 0;
						break;
					default:
						ConnectResultResId	= R.string.pppp_status_unknown;
				}

				// Only status 2 (online) ends the wait with success, and it also requests the
				// device's system parameters. Statuses 0, 1 and 4 leave WaitingConnectResult set,
				// so ConditionCheckTask keeps polling.
				if(msgparam == 2)
				{
					NativeCaller.PPPPGetSystemParams(got_did, 4);
					Log.i("PPPP_STATUS_ON_LINE !!!");
					WaitingConnectResult = false;
					ConnectResult = true;
				}
				else if(msgparam == 5 ||
						msgparam == 3 ||
						msgparam == 6 ||
						msgparam == 7 ||
						msgparam == 8)
				{
					// Terminal failures (invalid id, failed, offline, timeout, wrong password) end
					// the wait with failure and stop the P2P session for that device id.
					Log.w(getString(ConnectResultResId));
					WaitingConnectResult = false;
					ConnectResult = false;
					NativeCaller.StopPPPP(got_did);
				}
			} 
		}
	};

	protected void goToAddCameraActivity()
	{
		startActivity(new Intent(this, AddCameraActivity.class));
	}

	/**
	 * Connects to the node first. On success the play screen opens. Otherwise a dialog shows the
	 * last status, which ConditionCheckTask.onPostExecute has already turned into the timeout
	 * message if the status was still "connecting" or never arrived.
	 */
	public void goToPlayCameraActivity(NodeVStarCamera node)
	{
		new ConditionCheckTask(node, new IConditionCheckListener() {
			@Override
			public void onCompleted(boolean isSuccess)
			{
				if(isSuccess)
				{
					Intent intent = new Intent(UICameraActivity.this, PlayActivity.class);
					startActivity(intent);
				}
				else
				{
					new AlertDialog.Builder(UICameraActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(getString(ConnectResultResId))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, null).show();
				}
			}
		}).execute();
	}

	/**
	 * Runs the same connection check as goToPlayCameraActivity but opens the Wi-Fi settings screen
	 * on success.
	 */
	public void goToSettingsPage(NodeVStarCamera node)
	{
		new ConditionCheckTask(node, new IConditionCheckListener() {
			@Override
			public void onCompleted(boolean isSuccess)
			{
				if(isSuccess)
				{
					Intent intent = new Intent(UICameraActivity.this, SettingWifiActivity.class);
					startActivity(intent);
				}
				else
				{
					if(ConnectResultResId == R.string.pppp_status_connecting)
					{
						ConnectResultResId = 7;
					}
					new AlertDialog.Builder(UICameraActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(getString(ConnectResultResId))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, null).show();
				}
			}
		}).execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mIntentBrod = new Intent("drop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The service task may still be running with its dialog on screen, so it is cancelled and
		// the dialog dismissed together with the activity.
		if (serviceTask != null)
		{
			serviceTask.cancel(true);
			if (serviceTask.mProgDlg != null)
			{
				serviceTask.mProgDlg.dismiss();
			}
		}
	}

	@Override
	public void CameraStatus(String did, int status)
	{
	}

	@Override
	public void BSSnapshotNotify(String did, byte[] bImage, int len)
	{
	}

	@Override
	public void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3)
	{
	}

	/**
	 * Every notification is handed to PPPPMsgHandler, so the shared state changes on the handler's
	 * thread whatever thread calls this. Type 0 (connection status) is also broadcast with its raw
	 * value.
	 */
	@Override
	public void BSMsgNotifyData(String did, int type, int param)
	{
		Log.d("BSMsgNotifyData. Type:" + type + " param:" + param);
		Bundle bd		= new Bundle();
		Message msgMsg	= PPPPMsgHandler.obtainMessage();
		msgMsg.what		= type;
		bd.putInt(STR_MSG_PARAM,param);
		bd.putString(STR_DID, did);
		msgMsg.setData(bd);
		PPPPMsgHandler.sendMessage(msgMsg);

		if (type == 0)
		{
			mIntentBrod.putExtra("ifdrop", param);
			sendBroadcast(mIntentBrod);
		}
	}

	/**
	 * Frees the native library before asking the system to stop BridgeService.
	 */
	protected void stopService()
	{
		Log.i("Stopping VStarCam Service !!!");
		NativeCaller.Free();
		Intent it = new Intent();
		it.setClass(this, BridgeService.class);
		stopService(it);
	}

	/**
	 * Scans the running services for BridgeService's fully qualified class name. Integer.MAX_VALUE
	 * asks for the whole list rather than a capped number.
	 */
	public boolean isServiceRunning()
	{
		boolean isFound = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
		String serviceName = "com.ipcamer.demo.BridgeService";
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServices)
		{
			if (serviceInfo.service.getClassName().equals(serviceName))
			{
				isFound = true;
				break;
			}
		}
		return isFound;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Starts the service on every resume while it is down, and on every resume whatever its
		// state when a subclass sets mForceStartService.
		if(!isServiceRunning() || mForceStartService)
		{
			serviceTask = new VStarCamServiceTask();
			serviceTask.execute();
		}
	}

	/**
	 * Restarts the bridge service behind a progress dialog. onDestroy reads mProgDlg so it can
	 * dismiss the dialog early.
	 */
	public class VStarCamServiceTask extends AsyncTask<Void, String, Void>
	{
		private ProgressDialog mProgDlg;

		@Override
		protected void onPreExecute()
		{
			Log.i("[VStarCamServiceTask] onPreExecute");
			mProgDlg = new ProgressDialog(UICameraActivity.this);
			mProgDlg.setTitle(R.string.app_name);
			mProgDlg.setMessage(getString(R.string.vstarcam_wait_init));
			mProgDlg.show();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			if (mProgDlg != null && mProgDlg.isShowing())
			{
				mProgDlg.setMessage(values[0]);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.i("[VStarCamServiceTask] doInBackground, Waiting Service Stop");
			boolean serviceStop = false;
			// Polls up to 10 times at 100 ms intervals, about one second, for a previous instance
			// to disappear. After the timeout it logs a warning and starts the service anyway.
			for (int i=0; i<10; i++)
			{
				if(!isServiceRunning())
				{
					Log.i("[VStarCamServiceTask] Service stop!!");
					serviceStop = true;
					break;
				}

				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Log.e(e);
				}
			}
			if(!serviceStop)
			{
				Log.w("[VStarCamServiceTask] Wait Service stop TIMEOUT!!");
			}

			Log.i("[VStarCamServiceTask] Try to start Service");
			WaitingServiceStop = false;
			Intent it = new Intent();
			it.setClass(UICameraActivity.this, BridgeService.class);
			startService(it);

			// Native initialisation runs on the background thread, right after the service start
			// request.
			NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");

			return null;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void list)
		{
			Log.i("[VStarCamServiceTask] onPostExecute");
			// Any exception from dismissing the dialog is logged so it cannot escape onto the UI
			// thread.
			try
			{
				if(mProgDlg != null)
				{	
					mProgDlg.dismiss();
				}
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
	}

	/**
	 * Called on the main thread from ConditionCheckTask.onPostExecute with the final connection
	 * result.
	 */
	public interface IConditionCheckListener
	{
		void onCompleted(boolean isSuccess);
	}

	/**
	 * Connects to one camera node and reports whether it came online, updating the dialog text
	 * with each status received.
	 */
	public class ConditionCheckTask extends AsyncTask<Void, String, Void>
	{
		private NodeVStarCamera mNode = null;
		private ProgressDialog mProgDlg;
		private IConditionCheckListener mListener = null;

		public ConditionCheckTask(NodeVStarCamera node, IConditionCheckListener listener)
		{
			this.mNode = node;
			mListener = listener;
		}

		@Override
		protected void onPreExecute()
		{
			Log.i("[ConditionCheckTask] onPreExecute");
			mProgDlg = new ProgressDialog(UICameraActivity.this);
			mProgDlg.setTitle(R.string.app_name);
			mProgDlg.setMessage(getString(R.string.vstarcam_wait_init));
			mProgDlg.show();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			if (mProgDlg != null && mProgDlg.isShowing())
			{
				mProgDlg.setMessage(values[0]);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.i("[ConditionCheckTask] doInBackground, Waiting Service Stop");

			// Copies the node's MAC value (used as the device id), user and password into the
			// static SystemValue fields. The connection below reads them from there.
			SystemValue.deviceId		= mNode.getMac();
			SystemValue.deviceName		= mNode.PARAM_USER.getValue();
			SystemValue.devicePass		= mNode.PARAM_PASSWORD.getValue();
			Log.i("Check Camera Condition!!! Username=" + SystemValue.deviceName);

			Intent it	= new Intent();
			it.putExtra("camera_option", 1);
			it.putExtra("cameraid", SystemValue.deviceId);
			it.putExtra("camera_name", SystemValue.deviceName);
			it.putExtra("camera_pwd", SystemValue.devicePass);
			it.putExtra("camera_type", 1);
			// Registers this activity as the receiver of BridgeService callbacks before the native
			// library starts reporting status.
			BridgeService.setIpcamClientInterface(UICameraActivity.this);
			NativeCaller.Init();

			try
			{
				// Resets the results so that an earlier attempt's outcome is not read as this
				// one's.
				ConnectResult			= false;
				ConnectResultResId		= -1;
				WaitingConnectResult	= true;
				Thread.sleep(100);

				// Ids starting with "vsta", in any letter case, use the extended start call with
				// an extra fixed string. All other ids use the plain call.
				if(SystemValue.deviceId.toLowerCase().startsWith("vsta"))
				{
					NativeCaller.StartPPPPExt(SystemValue.deviceId, SystemValue.deviceName, SystemValue.devicePass, 1, "",
							"EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK");
				}
				else
				{
					NativeCaller.StartPPPP(SystemValue.deviceId, SystemValue.deviceName, SystemValue.devicePass, 1, "");
				}
				// Waits at most 20 × 500 ms = 10 s for a final status and shows each status seen.
				// The loop stops early once the handler clears WaitingConnectResult.
				for(int i=0; i<20; i++)
				{
					if(ConnectResultResId != -1)
					{
						publishProgress(new String[]{getString(ConnectResultResId)});
					}
					if(!WaitingConnectResult)
					{
						break;
					}
					Thread.sleep(500);
				}

				// Then always waits another 10 × 200 ms = 2 s while still refreshing the message,
				// so even an immediate success takes about two seconds.
				for(int i=0; i<10; i++)
				{
					if(ConnectResultResId != -1)
					{
						publishProgress(new String[]{getString(ConnectResultResId)});
					}
					Thread.sleep(200);
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the waiting and is only
				// logged. onPostExecute still reports whatever ConnectResult holds.
				Log.e(e);
			}

			return null;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void list)
		{
			Log.i("[VStarCamServiceTask] onPostExecute");
			try
			{
				if(mProgDlg != null)
				{	
					mProgDlg.dismiss();
				}
				// A status still at "connecting", or none at all, after the wait is shown as a
				// timeout. The listener gets ConnectResult, which is true only if status 2 arrived.
				if(ConnectResultResId == R.string.pppp_status_connecting || ConnectResultResId == -1)
				{
					ConnectResultResId = R.string.pppp_status_connect_timeout;
				}
				if(mListener != null)
				{
					mListener.onCompleted(ConnectResult);
				}
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
	}
}

/*
 * Shows the app's settings screen, built from one of two preference XML resources, and binds to
 * CoreService. Only once the binding arrives does it wire up the server IP, account and logout
 * entries and fill in the version and state summaries. Changing the server IP or the account
 * relaunches the app's launch activity and tells the service to reconnect, and logout stops the
 * service before relaunching. The activity registers as a CoreService delegate, so every service
 * callback refreshes the state summary. It also pops up push messages while it is the top screen,
 * and can email a log file.
 */
package com.tortenex.ehomeV2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.preference.AccountDialogPref;
import com.tortenex.ehomeV2.preference.LogoutDialogPref;
import com.tortenex.ehomeV2.preference.ServerIpDialogPref;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.CoreService;
import com.tortenex.service.ICoreServiceCallback;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ICoreServiceCallback {
	
	/**
	 * Created in onCreate with a fixed tag, then replaced in onCoreServiceBind by a context-based
	 * logger.
	 */
	private StkLog Log;
	private PreferencesWrap mPrefs;

	// Intent Extra
	public static String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";
	/**
	 * Handed to setResult by onBackPressed when the screen was not opened with
	 * EXTRA_FROM_SETTINGS.
	 */
	private int mResultCode = Activity.RESULT_CANCELED;
	/**
	 * These three are read from preferences in onCoreServiceBind. The change listeners compare new
	 * input against them to choose between relaunching the app and simply closing.
	 */
	private String mCurServerIp = null;
	private String mCurUsername = null;
	private String mCurPassword = null;
	/**
	 * Taken from the launching intent; when true, back press relaunches the first activity instead
	 * of returning a result.
	 */
	private boolean mFromSettings = false;
	
	// Pref
	private ServerIpDialogPref mPrefServerIP;
	private AccountDialogPref mPrefCloudAccount;
	private LogoutDialogPref mPrefSystemLogout;
	
	/** Core Service */
	protected boolean _serviceBound = false;
	protected CoreService _service;
	/**
	 * onServiceConnected stores the bound service and calls onCoreServiceBind, where all
	 * preference setup happens. Until then, the server, account and logout entries have no
	 * listeners.
	 */
	protected ServiceConnection _serviceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("CoreService Connected - Reg delegate");
			
			CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) service;
			_service = binder.getService();
			_serviceBound = true;
			
			onCoreServiceBind();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d("CoreService Disconnected - UnReg delegate");
			_serviceBound = false;
		}
	};

	/**
	 * Receives the broadcast registered in onCreate. Only the matching action is handled, and its
	 * message extra goes to ProcessGCMMessage, which returns early on null.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_gcm_message".equalsIgnoreCase(intent.getAction())) {
				String message = intent.getExtras().getString("extra_gcm_message");
				ProcessGCMMessage(message);
			}
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// register the logger
		Log = new StkLog("SettingsActivity");

		// default theme
		setTheme(R.style.SettingsTheme);
		
		// XML content
		setContentView(R.layout.activity_settings);

		// Preference
		if(Define.MQTT) {
			// MQTT builds load their own preference XML; onCoreServiceBind looks up the account
			// and logout entries only when MQTT is off.
			addPreferencesFromResource(R.xml.preferences_mqtt);	
		} else {
			addPreferencesFromResource(R.xml.preferences);
		}
		
		/** Create CoreService */
		bindService(new Intent(this, CoreService.class), _serviceConnection, Context.BIND_AUTO_CREATE);		
		// Unregistered in onDestroy, together with the unbind.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(Define.ACTION_GCM_MESSAGE));
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Clicking the send-log entry calls sendLog; returning true marks the click as handled.
		Preference pref = this.findPreference("settings_send_log");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				sendLog();
				return true;
			}
		});
	}
	
	/**
	 * Runs from onServiceConnected. It reads current values, builds the version summary, attaches
	 * the change listeners, refreshes the state and registers as a delegate last, so callbacks
	 * find mPrefs already created.
	 */
	public void onCoreServiceBind() {
		mFromSettings = getIntent().getBooleanExtra(SettingsActivity.EXTRA_FROM_SETTINGS, false);
		
		// register the logger
		Log = new StkLog(this);
		mPrefs = new PreferencesWrap(this);

		UITitleView uiTitle = (UITitleView)this.findViewById(R.id.ui_title);
		uiTitle.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// A missing server IP falls back to Define.SERVER_IP, and missing credentials fall back to
		// empty strings, so the compareTo calls below have non-null operands.
		mCurServerIp = mPrefs.getString("key_cfg_system_server_ip", Define.SERVER_IP);
		mCurUsername = mPrefs.getString("key_cfg_system_account_username", "");
		mCurPassword = mPrefs.getString("key_cfg_system_account_password", "");

		PreferenceScreen pref = (PreferenceScreen)findPreference(getString(R.string.key_settings_version));
		
		String versionName = "";
		
		// The summary is the package versionName plus one letter per enabled build flag, in the
		// order N, Q, C. For example, "2.1" with NEUTRAL_VERSION and MQTT on shows "2.1NQ". If the
		// package lookup fails, the summary stays empty.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if(Define.NEUTRAL_VERSION) {
				versionName += "N";
			}
			if(Define.MQTT) {
				versionName += "Q";
			}
			if(Define.CN) {
				versionName += "C";
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}

		pref.setSummary(versionName);
		
		// Server IP
		mPrefServerIP = (ServerIpDialogPref) findPreference(getString(R.string.key_settings_server_ip));
		mPrefServerIP.SetPrefKey("key_cfg_system_server_ip", -1);
		mPrefServerIP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String NewServerIp =  (String) newValue;
				// A different IP relaunches the first activity, which also finishes this screen,
				// then restarts the network manager with a reason text. The same IP just closes
				// the screen. Returning true lets the preference store the value.
				if (mCurServerIp.compareTo(NewServerIp) != 0) {
					mPrefServerIP.setSummary(NewServerIp);
					restartFirstActivity();
					_service.startNetMgr("Server Ip Changed");
				} else {
					finish();
				}
				
				return true;
			}
		});
		mPrefServerIP.setSummary(mCurServerIp);
		
		if (!Define.MQTT) {
			// Account
			mPrefCloudAccount = (AccountDialogPref) findPreference(getString(R.string.key_settings_account));
			mPrefCloudAccount.SetPrefKey("key_cfg_system_account_username", "key_cfg_system_account_password", R.string.app_global_username, R.string.app_global_password);
			mPrefCloudAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The dialog delivers "username,password" as one string, and anything not
					// splitting into exactly two parts is refused with false, so nothing is
					// stored. "alice,secret" gives user "alice" and password "secret". "a,b,c" is
					// refused, and so is "alice,", because split drops trailing empty strings and
					// leaves one part.
					String[] account =  ((String) newValue).split(","); 
					if (account.length != 2) {
						return false;
					}
					
					String newUsername = account[0];
					String newPassword = account[1];
					// A change in either field relaunches the app and passes the new credentials
					// to the service; identical values only close the screen.
					if ((mCurUsername.compareTo(newUsername) != 0) || (mCurPassword.compareTo(newPassword) != 0)) {
						mPrefCloudAccount.setSummary(newUsername);
						restartFirstActivity();
						_service.onAccountChanged(newUsername, newPassword);
					} else {
						finish();
					}
					return true;
				}
			});
			
			// A stored empty username shows the no-account text instead.
			String UserName = mPrefs.getString("key_cfg_system_account_username", getString(R.string.settings_account_summary_no_account));
			String Summary = TextUtils.isEmpty(UserName) ?
					getString(R.string.settings_account_summary_no_account) : UserName;
			mPrefCloudAccount.setSummary(Summary);
			
			// logout
			mPrefSystemLogout = (LogoutDialogPref) findPreference(getString(R.string.key_settings_logout));
			mPrefSystemLogout.setService(_service);
			mPrefSystemLogout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Stops the service both from inside and through stopService, then relaunches.
					// Returning false keeps the preference from storing the dialog's value.
					_service.stopSelf();
					
					Intent intent = new Intent(SettingsActivity.this, CoreService.class);
					stopService(intent);
					
					restartFirstActivity();
					return false;
				}
			});
		}
		
		checkState();
		CoreService.getInstance().regDelegate(this);
	}
	
	
	
	/**
	 * Each ICoreServiceCallback method here ignores its argument and only refreshes the state
	 * summary.
	 */
	public void onCoreServiceStatusChanged() {
		// update UI
		checkState();
	}

	public void onNodeStatusChanged(Node node) {
		// update UI
		checkState();
	}
	
	public void onScenarioChanged(Scenario sc) {
		// update UI
		checkState();
	}

	public void onControlRuleChanged(Gateway gw) {
		// update UI
		checkState();
	}
	
	public void onSceneCompleted() {
		// update UI
		checkState();
	}
	
	public void onPushMsgChanged() {
		// update UI
		checkState();
	}
	
	public void onIrLearningCompleted(String code) {
		// update UI
		checkState();
	}
	
	/**
	 * Undoes the delegate registration, the receiver and the binding made in onCreate and
	 * onCoreServiceBind.
	 */
	@Override
	protected void onDestroy() {
		/** unReg to receive service callback */
		CoreService.getInstance().unRegDelegate(this);
		unregisterReceiver(mHandleMessageReceiver);
		
		/** unbind CoreService, bound in onCreate */
		unbindService(_serviceConnection);
		
		super.onDestroy();
	}	
	
	/**
	 * Posts through runOnUiThread so it can be called from any thread. The summary joins the
	 * connection mode, the service's push server state and the stored cloud port index. For
	 * example, local mode with push state S and no stored index shows "local,S,0".
	 */
	private void checkState() {
		runOnUiThread(new Runnable(){
			public void run() {
				PreferenceScreen pref = (PreferenceScreen)findPreference(getString(R.string.key_settings_state));
				CoreService coreService = CoreService.getInstance();
				String ConnMode;
				
				if (coreService.isCloud()) {
					ConnMode = "cloud";	
				} else {
					ConnMode = "local";
				}
				
				String StrStat = ConnMode + "," + coreService.pushServerState;
				int CloudPort = mPrefs.getInt("Pref_CloudPortIdx", 0);
				
				pref.setSummary(StrStat + "," + String.valueOf(CloudPort));
			}
		});
	}

	/**
	 * Starts the package's launch intent with CLEAR_TOP and NEW_TASK, then finishes, so this
	 * screen does not stay behind the relaunched one.
	 */
	private void restartFirstActivity() {
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP		// Clear activities on top
				|  Intent.FLAG_ACTIVITY_NEW_TASK);		// Start a new task
		startActivity(i);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Log.d("onBackPressed, ResultCode=%s",
				(mResultCode == Activity.RESULT_OK ? "OK" : "Cancel"));
		
		if (mFromSettings) {
			restartFirstActivity();		
		} else {
			setResult(mResultCode);
			super.onBackPressed();
		}
	}

	/**
	 * The listener is active only between onResume and onPause; onSharedPreferenceChanged below is
	 * empty.
	 */
	protected void onResume() {
		Log.d("onResume");
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	protected void onPause() {
		Log.d("onPause");
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	protected void onStop() {
		Log.d("OnStop");
		super.onStop();
	}

	/**
	 * True when the top task's top activity belongs to another package; an empty task list counts
	 * as not in the background.
	 */
	public boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		
		return !(tasks.isEmpty() || tasks.get(0).topActivity.getPackageName().equals(this.getPackageName()));
	}

	/**
	 * The dialog is shown only when the top activity's class name equals this class's name,
	 * ignoring case; otherwise the message is dropped.
	 */
	public void ProcessGCMMessage(String Msg) {
		if (Msg == null) {
			return;
		}

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String ActivityName;
		String CurActivityName;

		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

		ActivityName = tasks.get(0).topActivity.getClassName();
		CurActivityName = this.getClass().getName();
		
		if (ActivityName != null && CurActivityName != null && ActivityName.compareToIgnoreCase(CurActivityName) == 0) {
			Log.i("Recv GCM, pop dialog, Msg: " + Msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setMessage(Msg);
			builder.setPositiveButton(R.string.app_global_ok, null);
			builder.show();
		}
	}
	
	/**
	 * Writes the log to a file and builds an ACTION_SEND email with a fixed recipient and subject.
	 * The body lists the device model, service GUID, user name and local timestamp. The file is
	 * attached only when it is non-null. Any exception is logged, and no chooser is shown.
	 */
	public void sendLog() {
	    try {    	
	    	File file = Tools.writeLogToFile(this);

	    	SimpleDateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	    	String formattedDate = df.format(Calendar.getInstance().getTime());

	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"app.logs@example.com"});
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "eHome - Android App Log");
	    	String message = "Device: " + Build.MODEL + "\r\n" +
	    			"Uuid: " + _service.getGuid() + "\r\n" +
	    			"Username: " + _service.getUserName() + "\r\n" +
	    			"Date: " + formattedDate + "\r\n";
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message); 
			if (file != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
	    	// Restricts the chooser to apps that handle this MIME type.
	    	emailIntent.setType("message/rfc822");
	    	startActivity(Intent.createChooser(emailIntent, getString(R.string.settings_send_log)));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}

/*
 * Runs the main pad screen: it shows counts of cameras, rules and devices, alarm and low-battery
 * icons, the current scenario, and a list of scene shortcuts, and it opens other screens or sends
 * scenario and scene requests when the user taps. Views are looked up in onCoreServiceBind rather
 * than onCreate, so the service callbacks check for null views before using them. A scenario or
 * scene request shows a modal progress dialog and starts a 10-second timeout. The service's reply
 * (onScenarioChanged or onSceneCompleted), the timeout, onPause or onResume then calls hideWait,
 * which closes the dialog and cancels the timeout. mProgDlgLock guards the dialog and the timeout
 * handler.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.OnSceneShortcutListener;
import com.tortenex.ehomeV2.adapter.SceneShortcutListAdapter;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIBox;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.service.Scenario;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.node.BatteryNode;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

import java.util.List;

public class PadActivity extends UICameraActivity implements View.OnClickListener
{
	private UILabel mLblScenario;
	private UILabel mLblScenarioShadow;
	private UIButton mBtnScenario;
	private UIButton mBtnConnect;
	private UIButton mBtnExit;
	private UIButton mBtnFunc;

	private UIImage mImgAlarm;
	private UIImage mImgLowBattery;
	private UIBox mBoxIpcam;
	private UIBox mBoxRule;
	private UIBox mBoxInfo;
	private ViewGroup mInfoLine;
	private ViewGroup mExtInfoLine;

	private UIBox mBoxScenario;
	private ViewGroup mLayoutScenario;
	private UILabel mLblBkgdScenarioHome;
	private UIButton mBtnScenarioHome;
	private UILabel mLblBkgdScenarioAway;
	private UIButton mBtnScenarioAway;
	private UILabel mLblBkgdScenarioAlert;
	private UIButton mBtnScenarioAlert;

	private UILabel mLblOnlineDevice;
	private UILabel mLblOfflineDevice;

	/**
	 * Set true in onCreate and false in onDestroy, and shared by every instance through the class.
	 */
	public static boolean appForeground;

	private SceneShortcutListAdapter mSceneShortcutListAdapter;
	private ListView mSceneShortcutListView;

	/**
	 * Guards mProgDlg and mMsgDlgWaitHandler, which the show, hide and timeout paths all read and
	 * replace.
	 */
	private Object mProgDlgLock = new Object();
	private ProgressDialog mProgDlg = null;
	private Handler mMsgDlgWaitHandler = null;
	/**
	 * Target of the pending scenario change; it is read only by the timeout alert, to name the
	 * scenario that did not take effect.
	 */
	private Scenario mChangeScenarioTo = null;
	/**
	 * Guards mWaitChangeActivity, which this class only clears, in onResume.
	 */
	private Object mChangeActivityLock = new Object();
	private boolean mWaitChangeActivity = false;

	/**
	 * Time of the last accepted click on the elapsedRealtime clock, used to drop clicks that
	 * follow within 500 ms.
	 */
	private long _lastClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appForeground = true;
		_canExit = true;
		setContentView(R.layout.activity_pad);
	}

	@Override
	public void onCoreServiceBind()
	{
		mBoxIpcam = (UIBox) findViewById(R.id.uibox_ipcam);
		mBoxIpcam.setOnClickListener(this);
		mBoxRule = (UIBox) findViewById(R.id.uibox_rule);
		mBoxRule.setOnClickListener(this);
		mBoxInfo = (UIBox) findViewById(R.id.uibox_info);
		mBoxInfo.setOnClickListener(this);

		mImgLowBattery = (UIImage) findViewById(R.id.uiimg_state_low_battery);
		mImgLowBattery.setImage(StretchMode.Uniform, R.drawable.ehome_icon_battery_low_0, R.drawable.ehome_icon_battery_low_1);
		mImgAlarm = (UIImage) findViewById(R.id.uiimg_state_alarm);
		mImgAlarm.setImage(StretchMode.Uniform, R.drawable.icon_status_alarm_0, R.drawable.icon_status_alarm_1);

		mExtInfoLine = (ViewGroup) findViewById(R.id.extinfo_line);
		mInfoLine = (ViewGroup) findViewById(R.id.info_line);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each info line takes half the display width, e.g. 540 px on a display 1080 px wide.
		mInfoLine.getLayoutParams().width = (int) (metrics.widthPixels * 0.5);
		mExtInfoLine.getLayoutParams().width = (int) (metrics.widthPixels * 0.5);

		mBoxScenario = (UIBox) findViewById(R.id.uibox_scenario);
		mBoxScenario.setOnClickListener(this);

		mLayoutScenario = (ViewGroup) findViewById(R.id.layout_scenario);
		mLayoutScenario.setOnClickListener(this);
		mLblBkgdScenarioHome = (UILabel) findViewById(R.id.uilbl_bkgd_scenario_home);
		mBtnScenarioHome = (UIButton) findViewById(R.id.uibtn_scenario_home);
		mBtnScenarioHome.setOnClickListener(this);
		mLblBkgdScenarioAway = (UILabel) findViewById(R.id.uilbl_bkgd_scenario_away);
		mBtnScenarioAway = (UIButton) findViewById(R.id.uibtn_scenario_away);
		mBtnScenarioAway.setOnClickListener(this);
		mLblBkgdScenarioAlert = (UILabel) findViewById(R.id.uilbl_bkgd_scenario_alert);
		mBtnScenarioAlert = (UIButton) findViewById(R.id.uibtn_scenario_alert);
		mBtnScenarioAlert.setOnClickListener(this);

		mBtnScenario = (UIButton) findViewById(R.id.uibtn_scenario);
		mBtnScenario.setOnClickListener(this);
		mLblScenario = (UILabel) findViewById(R.id.uilbl_scenario);
		mLblScenarioShadow = (UILabel) findViewById(R.id.uilbl_scenario_shadow);

		mBtnConnect = (UIButton) findViewById(R.id.uibtn_connect);
		mBtnConnect.setOnClickListener(this);
		// Sets the connect button icon for cloud or gateway mode now that the button exists.
		updateConnectionType();

		mBtnFunc = (UIButton) findViewById(R.id.uibtn_add);
		mBtnFunc.setOnClickListener(this);

		mSceneShortcutListAdapter = new SceneShortcutListAdapter(this, _service);
		mSceneShortcutListView = (ListView) findViewById(R.id.lv_scene);
		mSceneShortcutListView.setAdapter(mSceneShortcutListAdapter);
		// A cache colour hint of 0 is transparent, so the list background shows through while
		// scrolling.
		mSceneShortcutListView.setCacheColorHint(0);
		mSceneShortcutListView.setItemsCanFocus(false);
		mSceneShortcutListAdapter.setOnSceneShortcutListener(new OnSceneShortcutListener()
		{
			@Override
			public void onClicked(ControlRule rule)
			{
				showWaitScene();
				// The rule index is sent in decimal, as the set provider parses it, e.g. 26 gives
				// "26". The cast keeps only the low 8 bits of the bridge id.
				rule.mRuleMgr.getGateway().OID_GW_CTRL_SCENE.set(String.valueOf(rule.index), false, (byte) rule.mRuleMgr.getBridgeId());
			}
		});

		mLblOnlineDevice = (UILabel) findViewById(R.id.uilbl_online_device);

		mLblOfflineDevice = (UILabel) findViewById(R.id.uilbl_offline_device);
	}

	@Override
	protected void onDestroy()
	{
		// Cleared before super.onDestroy so the flag is false by the time the activity is torn
		// down.
		appForeground = false;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Closes any open wait dialog and cancels its timeout while the activity is off screen.
		synchronized (mProgDlgLock)
		{
			if (mProgDlg != null)
			{
				Log.d("onPause, dismiss progress dialog");
				hideWait();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the scenario picker overlay and only leaves the screen when the
		// overlay is hidden.
		if (mLayoutScenario.getVisibility() == View.VISIBLE) mLayoutScenario.setVisibility(View.GONE);
		else super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A dialog still open on resume is stale, because onPause already closed the previous one,
		// so it is removed here.
		synchronized (mProgDlgLock)
		{
			if (mProgDlg != null)
			{
				Log.w("onResume, but progress dialog show, dismiss it");
				hideWait();
			}
		}
		synchronized (mChangeActivityLock)
		{
			mWaitChangeActivity = false;
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				checkRuleCount();
			}
		});
		// The node argument is not read by onNodeStatusChanged, so null just triggers a full
		// recount of cameras, devices, alarms and low batteries.
		onNodeStatusChanged(null);

		if (mSceneShortcutListAdapter != null) runOnUiThread(new Runnable()
		{
			public void run()
			{
				mSceneShortcutListAdapter.notifySceneChanged();
			}
		});
	}

	public void updateConnectionType()
	{
		try
		{
			// Posts to the UI thread because service status callbacks can arrive on other threads.
			// The null check covers calls made before onCoreServiceBind has found the button.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mBtnConnect != null)
					{
						if (_service.isCloud()) mBtnConnect.setBackground(R.drawable.ehome_v2_icon_mode_cloud);
						else mBtnConnect.setBackground(R.drawable.ehome_v2_icon_mode_gateway);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	/**
	 * Shows the wait dialog with no timeout, so it stays until hideWait is called.
	 */
	public void showWait()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				mProgDlg = new ProgressDialog(PadActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}
		}
		catch (android.view.WindowManager.BadTokenException bade)
		{
			Log.w("BadTokenException, on showWaitScenario");
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	private void showWaitScenario()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				// Cancels the timeout of any earlier wait so that it cannot fire against the new
				// dialog.
				if (mMsgDlgWaitHandler != null)
				{
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}

				mProgDlg = new ProgressDialog(PadActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}
			// After 10000 ms (10 s) the runnable checks whether the dialog is still open. If it
			// is, no scenario change arrived: the dialog is closed and an alert names
			// mChangeScenarioTo. The nested lock taken by hideWait is safe because Java monitors
			// are reentrant.
			mMsgDlgWaitHandler = new Handler();
			mMsgDlgWaitHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					synchronized (mProgDlgLock)
					{
						if (mProgDlg != null)
						{
							Log.e("Wait change scenario timeout!!!");
							hideWait();
							AlertDialog.Builder builder = new AlertDialog.Builder(PadActivity.this);
							builder.setIcon(R.drawable.ehome_v2_app_icon);
							builder.setTitle(R.string.app_name);
							builder.setMessage(String.format(getString(R.string.app_msg_change_scenario_timeout), mChangeScenarioTo.getLangName(_service)));
							builder.setPositiveButton(R.string.app_global_ok, null);
							builder.show();
						}
					}
				}
			}, 10000);
		}
		catch (android.view.WindowManager.BadTokenException bade)
		{
			Log.w("BadTokenException, on showWaitScenario");
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	/**
	 * Same as showWaitScenario except that on timeout it only closes the dialog and shows no
	 * alert.
	 */
	private void showWaitScene()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				if (mMsgDlgWaitHandler != null)
				{
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}

				mProgDlg = new ProgressDialog(PadActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}
			mMsgDlgWaitHandler = new Handler();
			mMsgDlgWaitHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					synchronized (mProgDlgLock)
					{
						if (mProgDlg != null)
						{
							Log.e("Wait change scene timeout!!!");
							hideWait();
						}
					}
				}
			}, 10000);
		}
		catch (android.view.WindowManager.BadTokenException bade)
		{
			Log.w("BadTokenException, on showWaitScenario");
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	/**
	 * Cancels any pending timeout before dismissing the dialog, so a late timeout cannot act on a
	 * dialog that is already gone. Calling it with nothing shown does nothing.
	 */
	private void hideWait()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				if (mMsgDlgWaitHandler != null)
				{
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}
				if (mProgDlg != null)
				{
					mProgDlg.dismiss();
					mProgDlg = null;
				}
			}
		}
		catch (android.view.WindowManager.BadTokenException bade)
		{
			Log.w("BadTokenException, on hideWait");
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	/**
	 * Always hides the picker. A request is sent only when the target id differs from the current
	 * scenario, so tapping the active scenario shows no dialog.
	 */
	private void changeScenario(Scenario changeTo)
	{
		try
		{
			mLayoutScenario.setVisibility(View.GONE);
			if (_service.getScenario().id != changeTo.id)
			{
				mChangeScenarioTo = changeTo;
				// The wait dialog is shown before the request is sent, so the hideWait in the
				// reply callback finds a dialog to dismiss.
				showWaitScenario();
				_service.setScenario(changeTo, true);
			}
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	@Override
	public void onCoreServiceStatusChanged()
	{
		super.onCoreServiceStatusChanged();
		updateConnectionType();
	}

	@Override
	public void onScenarioChanged(final Scenario scenario)
	{
		Log.i("OnScenarioChange, Scenario=" + scenario.toString());
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Any scenario change, whether requested here or not, ends the wait dialog and
				// cancels its timeout.
				hideWait();

				if (scenario == Scenario.Home)
				{
					mBtnScenario.setBackground(R.drawable.ehome_v2_pad_icon_home);
					mLblBkgdScenarioHome.setBackgroundColor(Color.YELLOW);
					// #A0FFFFFF is white at alpha 0xA0, so the scenarios not chosen stay
					// semi-transparent while the chosen one is yellow.
					mLblBkgdScenarioAway.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
					mLblBkgdScenarioAlert.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
				}
				else if (scenario == Scenario.Away)
				{
					mBtnScenario.setBackground(R.drawable.ehome_v2_pad_icon_away);
					mLblBkgdScenarioAway.setBackgroundColor(Color.YELLOW);
					mLblBkgdScenarioHome.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
					mLblBkgdScenarioAlert.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
				}
				else if (scenario == Scenario.Alert)
				{
					mBtnScenario.setBackground(R.drawable.ehome_v2_pad_icon_alert);
					mLblBkgdScenarioAlert.setBackgroundColor(Color.YELLOW);
					mLblBkgdScenarioHome.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
					mLblBkgdScenarioAway.setBackgroundColor(Color.parseColor("#A0FFFFFF"));
				}
				else if (scenario == Scenario.PartAlert)
				{
					// PartAlert changes only the main icon and leaves the three picker backgrounds
					// as they were. Any other scenario keeps the old icon and updates only the
					// text below.
					mBtnScenario.setBackground(R.drawable.ehome_v2_pad_icon_part_alert);
				}
				mLblScenario.setDisplayText(scenario.getLangName(_service));
				mLblScenarioShadow.setDisplayText(scenario.getLangName(_service));
			}
		});
	}

	@Override
	public void onNodeStatusChanged(Node node)
	{
		if (_service == null) return;
		// The list is fetched on the calling thread, and the counting closure uses that same
		// reference later on the UI thread.
		final List<Node> nodeList = _service.getNodeCollection();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (nodeList == null) return;
				if (mBoxIpcam != null && mBoxInfo != null)
				{
					// Locks the shared node list so it cannot change while being counted.
					synchronized (nodeList)
					{
						int countCamera = 0;
						int countNode = 0;
						int countOnline = 0;
						for (Node node : nodeList)
						{
							// 2048 is the IP camera product id
							if (node.getRawProductId() == Node.SPEC_PID_BASE) countCamera++;
							else
							{
								// Every node that is not a camera counts as a device, and online
								// devices are counted separately.
								countNode++;
								if (node.getConnected()) countOnline++;
							}
						}
						mBoxIpcam.setName(String.format("%s (%d)", getString(R.string.app_main_func_ip_camera), countCamera));
						// The device and online counts are shown less one. For example, 5
						// non-camera nodes with 4 online show 4 devices, 3 online and 1 offline.
						mBoxInfo.setName(String.format("%s (%d)\n ", getString(R.string.app_main_func_node_info), countNode - 1));

						mLblOnlineDevice.setDisplayText(String.format("%s (%d)", getString(R.string.app_global_device_online_list), countOnline - 1));
						mLblOfflineDevice.setDisplayText(String.format("%s (%d)", getString(R.string.app_global_device_offline_list), countNode - countOnline));
					}
				}
			}
		});

		if (nodeList == null || mImgAlarm == null || mImgLowBattery == null) return;

		// The alarm and battery scan runs on the calling thread, and only the visibility change is
		// posted to the UI thread.
		synchronized (nodeList)
		{
			boolean hasAlarm = false;
			boolean hasLowBattery = false;
			for (Node item : nodeList)
			{
				if (item.isAlarm()) hasAlarm = true;
				if (item.isBatteryNode() && ((BatteryNode) item).OID_BASIC_EVENT_LOW_BATTERY.getBoolean()) hasLowBattery = true;

				// Stops scanning once both flags are set, since neither can be cleared again.
				if (hasAlarm && hasLowBattery) break;
			}
			// Final copies let the values be used inside the posted runnable.
			final boolean isAlarm = hasAlarm;
			final boolean isLowBattery = hasLowBattery;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					mImgAlarm.setVisibility(isAlarm ? View.VISIBLE : View.GONE);
					mImgLowBattery.setVisibility(isLowBattery ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	private void checkRuleCount()
	{
		if (_service != null && mBoxRule != null)
		{
			// The label shows the size of the service's control rule collection, e.g. "(3)" for
			// three rules.
			int count = _service.getControlRuleCollection().size();
			mBoxRule.setName(String.format("%s (%d)", getString(R.string.app_main_func_rule_list), count));
		}
	}

	@Override
	public void onControlRuleChanged(Gateway gw)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				checkRuleCount();
				// A rule change can add or remove scene shortcuts, so the list is refreshed
				// together with the count.
				mSceneShortcutListAdapter.notifySceneChanged();
			}
		});
	}

	@Override
	public void onSceneCompleted()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				hideWait();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// Debounce: with a click accepted at 1000 ms, a tap at 1300 ms is dropped (300 < 500) and
		// one at 1600 ms is handled. Dropped taps do not move _lastClickTime.
		if (SystemClock.elapsedRealtime() - _lastClickTime < 500) return;

		_lastClickTime = SystemClock.elapsedRealtime();

		if (v == mBoxIpcam)
		{
			Intent intent = new Intent(this, NodeDetailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Asks the detail screen to show only the node group with the camera product id.
			intent.putExtra("NodeInfoActivity.EXTRA_NODE_GROUP_PID", Node.SPEC_PID_BASE);
			startActivity(intent);
		}
		else if (v == mBoxRule)
		{
			startActivity(new Intent(this, RuleListActivity.class));
		}
		else if (v == mBoxInfo)
		{
			startActivity(new Intent(this, NodeGroupActivity.class));
		}
		else if (v == mBoxScenario)
		{
			startActivity(new Intent(this, ScenarioSettingsActivity.class));
		}
		else if (v == mLayoutScenario)
		{
			mLayoutScenario.setVisibility(View.GONE);
		}
		else if (v == mBtnScenarioHome)
		{
			changeScenario(Scenario.Home);
		}
		else if (v == mBtnScenarioAway)
		{
			changeScenario(Scenario.Away);
		}
		else if (v == mBtnScenarioAlert)
		{
			changeScenario(Scenario.Alert);
		}
		else if (v == mBtnScenario)
		{
			mLayoutScenario.setVisibility(View.VISIBLE);
		}
		else if (v == mBtnConnect)
		{
			// With Define.MQTT set, the button opens the gateway info screen; otherwise it asks
			// the service to restart its network manager.
			if (Define.MQTT) startActivity(new Intent(this, GatewayInfoActivity.class));
			else _service.startNetMgr("User reconnect");
		}
		else if (v == mBtnFunc) startActivity(new Intent(this, SettingsActivity.class));
	}
}

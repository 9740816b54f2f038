/*
 * Exercises Pad and the node screens end to end against HomeStandIn. Each test starts a fresh
 * HomeStandIn and CoreService, logs in to reach Pad and taps through to a node group. It acts on a
 * control, then awaits both the home's state as HomeStandIn reports it and the screen's refreshed
 * rows. The helpers at the end keep the order the screens need: click() advances the looper 600 ms
 * before clicking, await() keeps the looper's clock moving with real time until a condition holds,
 * and rows() lays a list out so its rows exist to be read.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.InputNodeAdapter;
import com.tortenex.ehomeV2.adapter.NodeGroupInfoAdapter;
import com.tortenex.ehomeV2.ui.UIComboItem;
import com.tortenex.ehomeV2.ui.UISliderItem;
import com.tortenex.ehomeV2.ui.UIStkIrItem;
import com.tortenex.ehomeV2.ui.UISwitchItem;
import com.tortenex.service.BroadLinkIr;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.NodeDO;
import com.tortenex.service.Scenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.HomeStandIn;

/** Pad and the device screens, used as a user does, against the stand-in's home. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/** An alarm rule on the door opening (in Home), and scene 10 with no action. */
	private static final String RULES = "#Scenario 0004\n0000 0000 0001 0000 0000\n#Condition 0001\n"
			+ "0000 01 0000 00 00 01 00 0000 0200000000000005 04a0 00 ff0b 0002 0001\n#Rule 0001\n"
			+ "0000 01 0000 00 00 \"Door%open\" 00 01 00\n#Scene 0001\n000a 0000 \"Evening\" 0b\n";
	/**
	 * A new HomeStandIn for each test, since JUnit makes a new instance for each test method.
	 */
	private final HomeStandIn standIn = new HomeStandIn("demo", "secret");
	private CoreService core;

	@Before
	public void start() throws Exception {
		// Kept so that tests can ask the service for its nodes.
		core = AppHost.startHome(standIn);
	}

	@After
	public void stop() {
		AppHost.idle(); // what the screens still have to do, while the service is there
		AppHost.stopHome(standIn);
	}

	@Test
	public void padFollowsTheHomeSwitchesTheScenarioAndRunsAScene() {
		// The rules go in before login, ahead of anything the app loads.
		standIn.setRuleFile(RULES);
		PadActivity pad = login();
		View online = pad.findViewById(R.id.uilbl_online_device);
		View alarm = pad.findViewById(R.id.uiimg_state_alarm), battery = pad.findViewById(R.id.uiimg_state_low_battery);
		ListView scenes = pad.findViewById(R.id.lv_scene);
		// Waits for six nodes online and one scene row together.
		await("6 online and the scene", () -> AppHost.text(online).endsWith("(6)") && scenes.getCount() == 1);
		assertEquals(View.GONE, alarm.getVisibility());
		assertEquals(View.GONE, battery.getVisibility());
		// Changes the door through HomeStandIn, with 2200 passed as it stands. The alarm rule in
		// RULES reacts to the door, and both icons are awaited together.
		standIn.setDoor(true, 2200);
		await("alarm and low battery", () -> alarm.isShown() && battery.isShown());

		click(pad.findViewById(R.id.uibtn_scenario));
		// The choice shows a progress dialog, held here so the await can see it close once the
		// change is answered.
		Dialog wait = clickToWait(pad.findViewById(R.id.uibtn_scenario_away));
		await("Away", () -> standIn.getScenario() == Scenario.Away.id && !wait.isShowing());
		// The label shows Away in the service's language.
		assertEquals(Scenario.Away.getLangName(core), AppHost.text(pad.findViewById(R.id.uilbl_scenario)));

		// The first scene row's first shortcut runs that scene, here scene 10.
		Dialog sceneWait = clickToWait(rows(scenes).getChildAt(0).findViewById(R.id.uibtn_shortcut1));
		await("scene 10 run", () -> standIn.getLastScene() == 10 && !sceneWait.isShowing());
	}

	@Test
	public void aGroupOpensItsNodesWhereOutputsAndTheLightAreSet() {
		PadActivity pad = login();
		NodeDetailActivity detail = openGroup(pad, 0x8A);
		View row = nodeRow(detail, HomeStandIn.MAC_OUTPUT);
		// A touch at x = 1 on the switch. The await checks both the output bits HomeStandIn
		// reports and that the wait has closed.
		tap(cmd(row, 0).findViewById(R.id.uiswitch), 1);
		await("output 1 on", () -> standIn.getNodeState(HomeStandIn.MAC_OUTPUT).startsWith("outputs=0x01") && !waiting());
		assertTrue(((UISwitchItem) cmd(nodeRow(detail, HomeStandIn.MAC_OUTPUT), 0)).isOn());

		click(nodeRow(detail, HomeStandIn.MAC_OUTPUT).findViewById(R.id.uibtn_change_do_mode));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The service's node object for the output, read again in the await after the mode change.
		NodeDO output = (NodeDO) core.getNode(HomeStandIn.MAC_OUTPUT, 0x8A, null, false, true, (byte) 0, false);
		// Changing the mode finishes the detail screen, so the await checks that too.
		await("pulse mode", () -> standIn.getNodeState(HomeStandIn.MAC_OUTPUT).endsWith("pulse=1000,1000,1000 ms")
				&& detail.isFinishing() && output.isPulseMode());
		// The row is read from a newly opened group screen, since the old one has finished; its
		// button now offers the other mode.
		View mode = nodeRow(openGroup(pad, 0x8A), HomeStandIn.MAC_OUTPUT).findViewById(R.id.uibtn_change_do_mode);
		assertEquals(pad.getString(R.string.app_node_change_to_continus_mode), AppHost.text(mode));

		NodeDetailActivity light = openGroup(pad, 216);
		UISliderItem slider = (UISliderItem) cmd(nodeRow(light, HomeStandIn.MAC_LIGHT), 0);
		View bar = slider.findViewById(R.id.uislider);
		// A touch at 60 % of the laid-out bar's width sets some level above 0. The exact value is
		// read back from the slider rather than computed.
		tap(bar, bar.getWidth() * 0.6f);
		int level = slider.getSliderValue();
		assertTrue(level > 0);
		// HomeStandIn must report the level the slider shows, and a freshly read row must keep it.
		await("the light's level", () -> standIn.getNodeState(HomeStandIn.MAC_LIGHT).equals("level=" + level) && !waiting());
		assertEquals(level, ((UISliderItem) cmd(nodeRow(light, HomeStandIn.MAC_LIGHT), 0)).getSliderValue());
	}

	@Test
	public void aNodeTakesTheCloudsNameAndARenameIsSentAndKeptAfterARestart() {
		// The alias is set on HomeStandIn's side before login, so the name reaches the row from
		// the cloud.
		standIn.setAlias(HomeStandIn.MAC_THERMOMETER, "Hall");
		PadActivity pad = login();
		NodeDetailActivity detail = openGroup(pad, 132);
		await("the cloud's alias", () -> name(detail, HomeStandIn.MAC_THERMOMETER).equals("Hall"));
		click(nodeRow(detail, HomeStandIn.MAC_THERMOMETER).findViewById(R.id.uibtn_change_alias));
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("Bedroom");
		click(input.getButton(DialogInterface.BUTTON_POSITIVE));
		// The row shows the new name at once, before the home confirms it.
		assertEquals("Bedroom", name(detail, HomeStandIn.MAC_THERMOMETER));
		await("SetAlias", () -> "Bedroom".equals(standIn.getAlias(HomeStandIn.MAC_THERMOMETER)));

		AppHost.stopCore();
		AppHost.startCore();
		// After the restart the network is set again, as startHome does.
		AppHost.connectNetwork(false);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two starts from Splash lead to Pad, and the second is given 30 s.
		PadActivity again = (PadActivity) AppHost.next(AppHost.next(splash, 5000), 30000);
		assertEquals("Bedroom", name(openGroup(again, 132), HomeStandIn.MAC_THERMOMETER));
	}

	@Test
	public void theIrRemoteLearnsIsRenamedAndForgetsButtons() {
		PadActivity pad = login();
		NodeDetailActivity detail = openGroup(pad, 1);
		// The third button stays disabled until its key is learned.
		assertFalse(cmd(nodeRow(detail, HomeStandIn.MAC_IR), 2).isEnabled());
		click(((UIStkIrItem) cmd(nodeRow(detail, HomeStandIn.MAC_IR), 2)).mBtnLearning);
		// Matches HomeStandIn's key list as text, and also needs the third button enabled and no
		// wait showing.
		await("key 3 learned", () -> standIn.getNodeState(HomeStandIn.MAC_IR).contains("keys=[Power, , , null")
				&& cmd(nodeRow(detail, HomeStandIn.MAC_IR), 2).isEnabled() && !waiting());

		click(nodeRow(detail, HomeStandIn.MAC_IR).findViewById(R.id.uibtn_change_alias));
		((EditText) detail.findViewById(R.id.editAlias)).setText("TV remote");
		((EditText) detail.findViewById(R.id.editCmd3)).setText("Mute");
		click(detail.findViewById(R.id.uibtn_save_edit_alias));
		await("renamed", () -> standIn.getNodeState(HomeStandIn.MAC_IR).startsWith("alias=TV remote keys=[Power, ")
				&& name(detail, HomeStandIn.MAC_IR).equals("TV remote") && !waiting());
		// editCmd3 names the third key, which the list now holds as Mute.
		assertTrue(standIn.getNodeState(HomeStandIn.MAC_IR).contains(", Mute, null"));
		assertEquals("Mute", AppHost.text(cmd(nodeRow(detail, HomeStandIn.MAC_IR), 2).findViewById(android.support.v4.R.id.title)));

		click(nodeRow(detail, HomeStandIn.MAC_IR).findViewById(R.id.uibtn_change_alias));
		click(detail.findViewById(R.id.uibtn_delete_learning));
		((CheckBox) detail.findViewById(R.id.chk_cmd1)).setChecked(true);
		click(detail.findViewById(R.id.uibtn_save_delete_learning));
		await("key 1 forgotten", () -> standIn.getNodeState(HomeStandIn.MAC_IR).contains("keys=[null, ")
				&& !cmd(nodeRow(detail, HomeStandIn.MAC_IR), 0).isEnabled() && !waiting());
	}

	@Test
	public void theLightFanScreenStepsTheFanAndTheColour() {
		PadActivity pad = login();
		NodeDetailActivity detail = openGroup(pad, 0xDB);
		click(nodeRow(detail, HomeStandIn.MAC_LIGHT_FAN));
		Activity lightFan = AppHost.next(detail, 2000);
		assertEquals(LightFanActivity.class, lightFan.getClass());
		click(lightFan.findViewById(R.id.uibxo_l_1));
		await("fan speed 1", () -> standIn.getNodeState(HomeStandIn.MAC_LIGHT_FAN).startsWith("F01 ") && !waiting());
		click(lightFan.findViewById(R.id.uibxo_l_2));
		await("colour 2", () -> standIn.getNodeState(HomeStandIn.MAC_LIGHT_FAN).contains(" CL2 ") && !waiting());
		// Back on the detail row, the combo shows fan speed 1 in the app's language.
		assertEquals(pad.getString(R.string.node_light_fan_fan_state_f01),
				((UIComboItem) cmd(nodeRow(detail, HomeStandIn.MAC_LIGHT_FAN), 0)).getSelectedItem());
	}

	@Test
	public void aSavedIrCommandShowsAndTheSameCodeIsRefused() {
		PadActivity pad = login();
		BroadLinkIr ir = new BroadLinkIr();
		ir.mac = "34:EA:34:00:00:01";
		ir.password = "1234";
		ir.alias = "RM";
		ir.key = "{}";
		// An empty name keeps the screen open with an error on the name field.
		SaveIrCmdActivity save = saveIr(ir, "");
		assertEquals(pad.getString(R.string.node_ir_no_name), ((EditText) save.findViewById(R.id.et_ir_cmd_name)).getError().toString());
		assertTrue(saveIr(ir, "TV on").isFinishing());
		// Same IR code data under another name, which the alert reports as already existing.
		saveIr(ir, "TV power");
		assertEquals(pad.getString(R.string.node_ir_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(pad.findViewById(R.id.uibox_ipcam));
		Activity cameras = AppHost.next(pad, 2000);
		// The saved command is listed under the IR's MAC with ":00" appended.
		assertEquals("TV on", name(cameras, ir.mac + ":00"));
	}

	// ---- the user's steps ----

	private PadActivity login() {
		// Login starts a screen within 2 s, and that screen starts Pad within 30 s.
		return (PadActivity) AppHost.next(AppHost.next(AppHost.login("demo", "secret"), 2000), 30000);
	}

	/** Pad's device info, then the group of that product, its one node online and none offline. */
	private static NodeDetailActivity openGroup(PadActivity pad, int rawPid) {
		click(pad.findViewById(R.id.uibox_info));
		Activity groups = AppHost.next(pad, 2000);
		ListView list = groups.findViewById(R.id.lv_node);
		View[] row = new View[1];
		// Retried until the row for rawPid shows one node. The list is laid out each round, since
		// new groups add rows.
		await("group " + rawPid, () -> {
			rows(list);
			// A later matching row replaces an earlier one, and row[0] carries it out of the
			// lambda.
			for (int i = 0; i < list.getChildCount(); i++)
				if (((NodeGroupInfoAdapter.NodeGroup) list.getChildAt(i).getTag()).RawProductId == rawPid)
					row[0] = list.getChildAt(i);
			return row[0] != null && AppHost.text(row[0].findViewById(R.id.tv_count)).equals("1");
		});
		assertEquals("0", AppHost.text(row[0].findViewById(R.id.tv_count_offline)));
		// The position passed is the adapter position: the first visible position plus the row's
		// index among the children.
		list.performItemClick(row[0], list.getFirstVisiblePosition() + list.indexOfChild(row[0]), 0);
		return (NodeDetailActivity) AppHost.next(groups, 2000);
	}

	private SaveIrCmdActivity saveIr(BroadLinkIr ir, String name) {
		// The same IR code data is sent every time, so a second save under another name hits the
		// duplicate check.
		Intent intent = new Intent(AppHost.app(), SaveIrCmdActivity.class).putExtra(SaveIrCmdActivity.EXTRA_IR, ir)
				.putExtra(SaveIrCmdActivity.EXTRA_IR_CODE_DATA, "2600500000012a9413");
		SaveIrCmdActivity save = Robolectric.buildActivity(SaveIrCmdActivity.class, intent).setup().get();
		((EditText) save.findViewById(R.id.et_ir_cmd_name)).setText(name);
		save.findViewById(R.id.uibtn_save).performClick();
		return save;
	}

	/** The list laid out as on a screen. */
	private static ListView rows(ListView list) {
		// 480 by 4000 pixels, so every row is laid out; a ListView creates row views only for what
		// fits.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static View nodeRow(Activity detail, String mac) {
		ListView list = rows(detail.findViewById(R.id.lv_node));
		for (int i = 0; i < list.getChildCount(); i++)
			if (mac.equals(AppHost.text(list.getChildAt(i).findViewById(R.id.uilbl_mac))))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + mac);
	}

	private static View cmd(View row, int index) {
		return ((ViewGroup) row.findViewById(R.id.layout_cmd)).getChildAt(index);
	}

	private static String name(Activity detail, String mac) {
		return AppHost.text(nodeRow(detail, mac).findViewById(R.id.tv_name));
	}

	/** A click after the screens' double-tap guard (500 ms) has passed. */
	private static void click(View v) {
		// 600 ms on the looper's clock passes the guard even after a click the moment before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(v.performClick());
		AppHost.idle();
	}

	/** A click that opens a wait; returns it (the answer closing it is handled on the next idle). */
	private static Dialog clickToWait(View v) {
		// There is no idle after the click, so the progress dialog is still showing when it is
		// checked and returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(v.performClick());
		assertTrue(waiting());
		return ShadowDialog.getLatestDialog();
	}

	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at height 1, delivered straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
		AppHost.idle();
	}

	private static boolean waiting() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, so an alert opened after a wait hides the wait from this
		// check.
		return d instanceof ProgressDialog && d.isShowing();
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
	private static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before the looper runs, so one that is already true returns at
		// once. Each round sleeps 50 ms of real time and then moves the looper 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void theGroupsStayWithoutANetworkAndARowPastAListsEndIsBlank() {
		PadActivity pad = login();
		NodeDetailActivity detail = openGroup(pad, 0x8A);
		ListView nodes = detail.findViewById(R.id.lv_node);
		// Asking for the row one past the end must still give a view.
		assertNotNull(nodes.getAdapter().getView(nodes.getAdapter().getCount(), null, nodes));
		InputNodeAdapter inputs = new InputNodeAdapter(detail, core);
		// The same check for an InputNodeAdapter built directly on this screen and the service,
		// with no parent.
		assertNotNull(inputs.getView(inputs.getCount(), null, null));

		click(pad.findViewById(R.id.uibox_info));
		NodeGroupActivity groups = (NodeGroupActivity) AppHost.next(pad, 2000);
		ListView list = groups.findViewById(R.id.lv_node);
		int count = standIn.getNodeMacs().size(); // one group each in this home
		await("every group", () -> list.getAdapter().getCount() == count);
		// Removes the mobile network info, then reports a status change directly; the groups
		// already listed must remain.
		shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		groups.onNodeStatusChanged(null);
		AppHost.idle();
		assertEquals(count, list.getAdapter().getCount());
	}
}

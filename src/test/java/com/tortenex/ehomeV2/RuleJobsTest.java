/*
 * Works the rule, scene and scenario screens reached from Pad, and checks both the UI and the rule
 * file that HomeStandIn holds. Activities are built one at a time, and screens holds their
 * controllers. follow() takes the intent the top activity started, pauses that activity and pushes
 * the new one, already set up. back() waits until the top activity finishes, destroys it and
 * resumes the one below. pad() seeds the stack with LoginActivity and follows two screens to Pad.
 * storeRules() writes rules through RuleManager and waits until the gateway's copy replaces them,
 * so a test can start from a known rule list.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.RuleListAdapter;
import com.tortenex.ehomeV2.adapter.ScenarioAdapter;
import com.tortenex.ehomeV2.adapter.ScenarioRuleListAdapter;
import com.tortenex.ehomeV2.ui.UIHorizontalSelector;
import com.tortenex.ehomeV2.ui.UISwitch;
import com.tortenex.service.CoreService;
import com.tortenex.service.Scenario;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.Operator;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeDO;
import com.tortenex.service.node.NodeDoor;
import com.tortenex.service.node.NodeLight;
import com.tortenex.service.node.NodePM25;
import com.tortenex.service.node.NodeTHZ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import standin.HomeStandIn;

/**
 * The rule box and the scenario box of Pad, as a user works them, against the stand-in gateway.
 * Screens are kept as a back stack: the one below is paused while another is on top.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleJobsTest {
	/**
	 * Accepts "demo" with "secret", the credentials pad() logs in with.
	 */
	private final HomeStandIn standIn = new HomeStandIn("demo", "secret");
	private CoreService core;
	/**
	 * The head is the screen on top. Each follow() pushes and each back() pops, so calls must pair
	 * up, or later peeks act on the wrong screen.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Before
	public void start() throws Exception {
		core = AppHost.startHome(standIn);
	}

	@After
	public void stop() {
		AppHost.stopHome(standIn);
	}

	/**
	 * Moves the main looper's clock forward by ms and runs the messages that fall due, including
	 * delayed ones such as timeouts.
	 */
	private static void settle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the screen that the top screen asked for, pausing the top one. */
	private Activity follow(long ms) {
		// The intent is held in a one-element array because the waitFor lambda cannot assign a
		// local variable.
		Activity from = screens.peek().get();
		Intent[] next = new Intent[1];
		AppHost.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms);
		if (next[0] == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		// The top screen is paused only after an intent is found, so a failed wait leaves the
		// stack unchanged.
		screens.peek().pause();
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
			screens.push(c.setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		settle(300);
		return screens.peek().get();
	}

	/** Waits until the top screen finishes, then resumes the one below. */
	private Activity back(long ms) {
		Activity top = screens.peek().get();
		// The message names the screen that failed to finish within ms.
		assertTrue(top.getClass().getSimpleName() + " stays", AppHost.waitFor(top::isFinishing, ms));
		// The finished screen is destroyed and popped, and the one below resumed; there must be a
		// screen below it.
		screens.pop().destroy();
		screens.peek().resume();
		settle(300);
		return screens.peek().get();
	}

	private Activity pad() {
		// The login screen is built here rather than by AppHost.login(user, password), so that it
		// sits at the bottom of the stack that follow() works from.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		screens.push(login);
		AppHost.login(login.get(), "demo", "secret");
		// The first follow takes the screen login opens, within 2 s; the second takes the one that
		// screen opens, within 30 s, which must be Pad.
		follow(2000);
		Activity pad = follow(30000);
		assertEquals(PadActivity.class, pad.getClass());
		View online = pad.findViewById(R.id.uilbl_online_device);
		assertTrue(AppHost.waitFor(() -> AppHost.text(online).endsWith("(6)"), 10000));
		// Pad drops clicks within 500 ms of its last one, so 600 ms pass before a test clicks
		// anything.
		settle(600);
		return pad;
	}

	/**
	 * Sends a real DOWN and UP pair at (1,1), so the view's touch handling runs; performClick
	 * would skip it. UISwitch is operated this way.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle();
	}

	private static void select(Spinner s, int position) {
		s.setSelection(position);
		AppHost.idle();
	}

	/**
	 * Searches the core's nodes by MAC and fails the test instead of returning null.
	 */
	private Node node(String mac) {
		for (Node n : core.getNodeCollection())
			if (n.getMac().equals(mac))
				return n;
		throw new AssertionError("no node " + mac);
	}

	/**
	 * Builds a fresh row view from the adapter, with no view to reuse, so it reflects the
	 * adapter's data at the time of the call. Clicks on it run the listeners the adapter attaches.
	 */
	private static View row(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	@Test
	public void aRuleASceneAndAScenarioChangeAreStoredAndComeBackAfterReconnect() {
		Activity pad = pad();
		pad.findViewById(R.id.uibox_rule).performClick();
		Activity list = follow(2000);
		// With no rules stored yet, the empty label is visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.uilbl_no_rule).getVisibility());

		// A rule: above 30 degrees the light, a 10..50 dimmer here, goes to 30.
		NodeLight light = (NodeLight) node(HomeStandIn.MAC_LIGHT);
		// With the range 10..50, slider progress 20 is stored as 30 (10 + 20) and shown as 50%,
		// since 20 is half of the 40-wide range.
		light.OID_DEV_INFO_LIGHT.setRange(10, 50);
		list.findViewById(R.id.btn_right).performClick();
		list.findViewById(R.id.uibtn_rule).performClick();
		Activity edit = follow(2000);
		((UIHorizontalSelector) edit.findViewById(R.id.inputNodeSelector))
				.setSelect(node(HomeStandIn.MAC_THERMOMETER), true);
		AppHost.idle();
		// Operator position 0 is read back after reconnecting as ">".
		select(edit.findViewById(R.id.spinnerOperator), 0);
		((EditText) edit.findViewById(R.id.editInput)).setText("30");
		edit.findViewById(R.id.uibtn_next_to_output).performClick();
		settle(300);
		((UIHorizontalSelector) edit.findViewById(R.id.outputNodeSelector)).setSelect(light, true);
		AppHost.idle();
		((SeekBar) edit.findViewById(R.id.sliderOutputAnalog)).setProgress(20);
		assertEquals(" 50%", AppHost.text(edit.findViewById(R.id.uilbl_outputAnalogTitle)));
		edit.findViewById(R.id.uibtn_next_to_misc).performClick();
		// Taps the push-message switch in the editor. The saved row then shows no push icon, and
		// after reconnecting isAlarmRule is false.
		tap(edit.findViewById(R.id.switch_pushmsg).findViewById(R.id.uiswitch));
		EditText name = edit.findViewById(R.id.edit_rule_name);
		// A save with no name is refused, then one with a name of only spaces, each with its own
		// error. Only "Too warm" saves and closes the editor.
		edit.findViewById(R.id.uibtn_save).performClick();
		assertEquals(edit.getString(R.string.app_edit_rule_no_rule_name), name.getError().toString());
		name.setText("   ");
		edit.findViewById(R.id.uibtn_save).performClick();
		assertEquals(edit.getString(R.string.app_edit_rule_space_rule_name), name.getError().toString());
		name.setText("Too warm");
		edit.findViewById(R.id.uibtn_save).performClick();
		list = back(10000);
		// The rule file stores the name with its space written as '%'.
		assertTrue(standIn.getRuleFile().contains("\"Too%warm\""));
		assertEquals(1, rows(list, R.id.lv_rule));
		assertEquals("Too warm", AppHost.text(row(list, R.id.lv_rule, 0).findViewById(R.id.uilbl_name)));
		assertEquals(View.GONE, row(list, R.id.lv_rule, 0).findViewById(R.id.uiimg_pushmsg).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.uilbl_no_rule).getVisibility());

		// A scene: output 1 on, the light at 30.
		list.findViewById(R.id.btn_right).performClick();
		list.findViewById(R.id.uibtn_scene).performClick();
		Activity scene = follow(2000);
		// The row is matched to the oid object by identity, not by equality.
		View output1 = sceneRow(scene, ((NodeDO) node(HomeStandIn.MAC_OUTPUT)).OID_DEV_CTRL_OUTPUT_1);
		output1.findViewById(R.id.uibtn_touch).performClick();
		tap(output1.findViewById(R.id.uiswitch_enable));
		View dimmer = sceneRow(scene, light.OID_DEV_CTRL_LIGHT);
		dimmer.findViewById(R.id.uibtn_touch).performClick();
		((SeekBar) dimmer.findViewById(R.id.uislider)).setProgress(20);
		// The same 10..50 range applies here: progress 20 shows as 50%, and after reconnecting the
		// light's action is stored as 30.
		assertTrue(AppHost.text(dimmer.findViewById(R.id.uilbl_oid)).endsWith(": 50%"));
		EditText sceneName = scene.findViewById(R.id.edit_scene_name);
		scene.findViewById(R.id.uibtn_save).performClick();
		assertEquals(scene.getString(R.string.app_edit_scene_no_rule_name), sceneName.getError().toString());
		sceneName.setText("Evening");
		scene.findViewById(R.id.uibtn_save).performClick();
		list = back(10000);
		assertTrue(standIn.getRuleFile().contains("\"Evening\""));
		// The list now holds two rows, the rule and the scene.
		assertEquals(2, rows(list, R.id.lv_rule));

		// The scenario box: away, the rule is off.
		list.onBackPressed();
		// onBackPressed finishes the list screen, so back() returns to Pad.
		pad = back(2000);
		pad.findViewById(R.id.uibox_scenario).performClick();
		Activity scenarios = follow(2000);
		((UIHorizontalSelector) scenarios.findViewById(R.id.scenario_selector)).setSelect(Scenario.Away, true);
		// Under Away, row 0 is the rule; tapping its switch turns the rule off for that scenario.
		tap(row(scenarios, R.id.lv_rule, 0).findViewById(R.id.uiswitch_enable));
		// The change counts as stored once the rule's isScenario flag for Away reads false.
		assertTrue(AppHost.waitFor(() -> !rule(ControlItemType.Rule).isScenario[Scenario.Away.id], 10000));
		assertTrue(standIn.getRuleFile().contains("\n0001 0000 0000 0000 \n"));

		// The app goes and comes back: the lists hold what the gateway stored.
		while (!screens.isEmpty())
			screens.pop().pause().stop().destroy();
		// Every screen goes through pause, stop and destroy before the core restarts, so nothing
		// on screen holds the old core.
		AppHost.stopCore();
		core = AppHost.startCore();
		AppHost.connectNetwork(false);
		// Waits up to 20 s until the two stored items have been read back from the gateway.
		assertTrue(AppHost.waitFor(() -> core.getControlRuleCollection().size() == 2, 20000));
		// The stack is empty, so the list screen is built directly instead of through follow().
		screens.push(Robolectric.buildActivity(RuleListActivity.class).setup());
		list = screens.peek().get();
		assertEquals("Too warm", AppHost.text(row(list, R.id.lv_rule, 0).findViewById(R.id.uilbl_name)));
		assertEquals("Evening", AppHost.text(row(list, R.id.lv_rule, 1).findViewById(R.id.uilbl_name)));
		// rule() returns the first item of each type in the collection's order.
		ControlRule warm = rule(ControlItemType.Rule), evening = rule(ControlItemType.Scene);
		assertEquals(">30", warm.conditionList.get(0).op + warm.conditionList.get(0).val);
		assertEquals("30", warm.actionList.get(0).val);
		assertFalse(warm.isAlarmRule);
		// The scene's actions come back in the order they were set: output 1 "1", then the light
		// at "30".
		assertEquals(List.of("1", "30"), List.of(evening.actionList.get(0).val, evening.actionList.get(1).val));
		// Pauses the list before pushing the scenario screen, as follow() would.
		screens.peek().pause();
		screens.push(Robolectric.buildActivity(ScenarioSettingsActivity.class).setup());
		settle(300);
		scenarios = screens.peek().get();
		((UIHorizontalSelector) scenarios.findViewById(R.id.scenario_selector)).setSelect(Scenario.Away, true);
		// The Away switch of the rule is still off after reconnecting.
		assertFalse(((UISwitch) row(scenarios, R.id.lv_rule, 0).findViewById(R.id.uiswitch_enable)).isOn());
	}

	/**
	 * Compares items with ==, so oid must be the very object the node holds.
	 */
	private static View sceneRow(Activity scene, Object oid) {
		ListView items = scene.findViewById(R.id.lv_scene);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i) == oid)
				return items.getAdapter().getView(i, null, items);
		throw new AssertionError("no scene item " + oid);
	}

	/**
	 * Returns the first control rule of the given type and fails the test when there is none.
	 */
	private ControlRule rule(ControlItemType type) {
		for (ControlRule r : core.getControlRuleCollection())
			if (r.type == type)
				return r;
		throw new AssertionError("no " + type);
	}

	/** Stores rules "Rule 00".. through RuleManager: when the door opens, output 1 goes on or off. */
	private RuleManager storeRules(int count) throws Exception {
		// All rules go to the RuleManager of the door's gateway and bridge, with the output on
		// that same gateway.
		NodeDoor door = (NodeDoor) node(HomeStandIn.MAC_DOOR);
		NodeDO output = (NodeDO) node(HomeStandIn.MAC_OUTPUT);
		RuleManager manager = door.getGateway().getRuleManager(door.bridgeId);
		List<ControlRule> rules = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ControlRule rule = new ControlRule(manager, true);
			rule.name = String.format("Rule %02d", i);
			RuleBehavior opened = new RuleBehavior(rule), on = new RuleBehavior(rule);
			opened.oid = door.OID_DEV_INFO_STATE;
			opened.op = on.op = Operator.Equal;
			opened.val = "1";
			on.oid = output.OID_DEV_CTRL_OUTPUT_1;
			// Actions alternate by i % 2: even-numbered rules set output 1 to "0", odd ones to
			// "1", so "Rule 01" turns it on.
			on.val = String.valueOf(i % 2);
			rule.conditionList.add(opened);
			rule.actionList.add(on);
			rules.add(rule);
		}
		manager.setRules(rules, true);
		// setRules keeps these objects; the gateway's file, once back, replaces them.
		assertTrue(AppHost.waitFor(() -> manager.getRules().get(0) != rules.get(0), 10000));
		// The gateway's list must hold exactly count rules.
		assertEquals(count, manager.getRules().size());
		return manager;
	}

	@Test
	public void schedulesAroundARuleComeBackInTheirOrderWithTheirKeys() throws Exception {
		pad();
		RuleManager manager = storeRules(1);
		// Copies the list so that the manager's own list is not changed by the inserts.
		List<ControlRule> items = new ArrayList<>(manager.getRules());
		for (String name : new String[] { "Evening", "Morning" }) {
			ControlRule schedule = new ControlRule(manager, true);
			schedule.type = ControlItemType.Schedule;
			schedule.name = name;
			RuleBehavior on = new RuleBehavior(schedule);
			on.oid = ((NodeDO) node(HomeStandIn.MAC_OUTPUT)).OID_DEV_CTRL_OUTPUT_1;
			on.op = Operator.Equal;
			on.val = "1";
			schedule.actionList.add(on);
			// Evening is appended first, giving [rule, Evening]; Morning is then inserted at 0,
			// giving [Morning, rule, Evening].
			items.add(name.equals("Morning") ? 0 : items.size(), schedule);
		}
		ControlRule morning = items.get(0); // Morning, the rule, Evening
		manager.setRules(items, true);
		// The list counts as reloaded once the Morning object sent is no longer in it.
		assertTrue(AppHost.waitFor(() -> !manager.getRules().contains(morning), 10000));
		List<String> schedules = new ArrayList<>();
		for (ControlRule r : manager.getRules())
			if (r.type == ControlItemType.Schedule)
				schedules.add(r.name + " " + r.seqKey);
		// Schedules are keyed 1 and 2 in list order, with the rule between them not counted.
		assertEquals(List.of("Morning 1", "Evening 2"), schedules);
	}

	@Test
	public void rulesAreEditedAndDeletedInTheListAndARefusedSaveTimesOut() throws Exception {
		Activity pad = pad();
		// From a device with no input (output 1's rule button) the editor says so and leaves.
		screens.peek().pause();
		// Opens the editor directly, with output 1's MAC as the target input; the screen below is
		// paused first, as follow() would do.
		screens.push(Robolectric.buildActivity(EditRuleActivity.class, new Intent(pad, EditRuleActivity.class)
				.putExtra(EditRuleActivity.EXTRA_TARGET_INPUT_MAC, HomeStandIn.MAC_OUTPUT)).setup());
		settle(300);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getString(R.string.app_edit_rule_no_node), shadowOf(alert).getMessage().toString());
		// The positive button closes the editor, so back() can return to Pad.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pad = back(2000);

		// 20 rules make a file of two big-file parts each way.
		RuleManager manager = storeRules(20);
		assertTrue(standIn.getRuleFile().length() > 1400);
		pad.findViewById(R.id.uibox_rule).performClick();
		Activity list = follow(2000);
		assertEquals(20, rows(list, R.id.lv_rule));

		// Edit: the editor shows the rule, which is renamed and now turns output 1 off.
		View first = row(list, R.id.lv_rule, 1);
		// Row 1 is "Rule 01", whose action storeRules set to "1".
		assertEquals("Rule 01", AppHost.text(first.findViewById(R.id.uilbl_name)));
		first.findViewById(R.id.uibtn_edit).performClick();
		Activity edit = follow(2000);
		assertEquals(node(HomeStandIn.MAC_DOOR), ((UIHorizontalSelector) edit.findViewById(R.id.inputNodeSelector)).getSelectObject());
		// The door condition's value "1" shows as position 1 of spinnerOnOff.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerOnOff)).getSelectedItemPosition());
		edit.findViewById(R.id.uibtn_next_to_output).performClick();
		settle(300);
		assertEquals(node(HomeStandIn.MAC_OUTPUT), ((UIHorizontalSelector) edit.findViewById(R.id.outputNodeSelector)).getSelectObject());
		Spinner action = edit.findViewById(R.id.spinnerOutputOnOff);
		// The output action "1" shows as position 1. Selecting position 0 makes it "0", which is
		// checked once the rule is saved.
		assertEquals(1, action.getSelectedItemPosition());
		select(action, 0);
		edit.findViewById(R.id.uibtn_next_to_misc).performClick();
		EditText name = edit.findViewById(R.id.edit_rule_name);
		assertEquals("Rule 01", name.getText().toString());
		name.setText("Porch off");
		// Position 2 is read back below as continuePushMsg 2.
		select(edit.findViewById(R.id.spinner_continue_pushmsg), 2);
		edit.findViewById(R.id.uibtn_save).performClick();
		list = back(10000);
		// The old name, with '%' for its space, is gone from the file. The row count stays 20, so
		// editing replaced the rule rather than adding one.
		assertFalse(standIn.getRuleFile().contains("\"Rule%01\""));
		assertEquals(20, rows(list, R.id.lv_rule));
		ControlRule porch = manager.getRules().stream().filter(r -> r.name.equals("Porch off")).findFirst().get();
		assertEquals(List.of(2, "0"), List.of(porch.continuePushMsg, porch.actionList.get(0).val));

		// Delete, confirmed.
		View last = row(list, R.id.lv_rule, 19);
		String lastName = AppHost.text(last.findViewById(R.id.uilbl_name));
		// Deletes the last row. The confirmation names that rule; once confirmed, the list drops
		// to 19 rows and the name leaves the file.
		last.findViewById(R.id.uibtn_delete).performClick();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains(lastName));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity shown = list;
		assertTrue(AppHost.waitFor(() -> rows(shown, R.id.lv_rule) == 19, 10000));
		assertFalse(standIn.getRuleFile().contains(lastName.replace(' ', '%')));

		// A gateway that refuses the file: after 15 s the list says the save failed.
		standIn.refuseRuleFile(true);
		// Keeps the file as it stands, to show that the refused delete changes nothing.
		String file = standIn.getRuleFile();
		row(list, R.id.lv_rule, 0).findViewById(R.id.uibtn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(); // the button's click runs, and the 15 s count starts
		// At 14 s the progress dialog is still the latest one; after 1.1 s more, 15.1 s in total,
		// it has been replaced by the failure message.
		settle(14000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		settle(1100);
		assertEquals(file, standIn.getRuleFile());
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.app_ctrl_rule_save_failed), shadowOf(alert).getMessage().toString());
		// The file is unchanged and the list still has 19 rows, so the refused delete was not
		// applied.
		assertEquals(19, rows(list, R.id.lv_rule));
	}

	@Test
	public void rulesListBeforeScenesAndAnotherGatewaysChangeLeavesTheScenarioWaitRunning() throws Exception {
		Activity pad = pad();
		RuleManager manager = storeRules(1);
		// From here on the gateway refuses the file, so the lists keep what the app itself sets.
		standIn.refuseRuleFile(true);
		ControlRule scene = new ControlRule(manager, true);
		scene.type = ControlItemType.Scene;
		scene.name = "Away";
		// The scene is passed in before the rule, but both adapters still put the rule first.
		manager.setRules(new ArrayList<>(List.of(scene, manager.getRules().get(0))), true);
		assertEquals(ControlItemType.Rule, ((ControlRule) new RuleListAdapter(pad, core).getItem(0)).type);
		assertEquals(ControlItemType.Rule, ((ControlRule) new ScenarioRuleListAdapter(pad, Scenario.Home, core).getItem(0)).type);

		pad.findViewById(R.id.uibox_scenario).performClick();
		Activity scenarios = follow(2000);
		ScenarioAdapter selector = new ScenarioAdapter(scenarios, core);
		int count = selector.getCount();
		// A node-status change with a null argument leaves the scenario selector's count as it
		// was.
		selector.onNodeStatusChanged(null);
		assertEquals(count, selector.getCount());
		// Toggling a rule under the current scenario starts a save that waits on the gateway.
		tap(row(scenarios, R.id.lv_rule, 0).findViewById(R.id.uiswitch_enable));
		core.notifyControlRuleChanged(new Gateway(false, core, false, "10.0.0.9", "00:11:22:33:44:99"));
		settle(1000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		settle(15000);
		assertEquals(pad.getString(R.string.app_ctrl_rule_save_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aRuleOnATypedValueTakesAMultiChooseInputInTheEditor() throws Exception {
		Activity pad = pad();
		NodeTHZ thermometer = (NodeTHZ) node(HomeStandIn.MAC_THERMOMETER);
		// Obtains a PM25 node on the thermometer's gateway through the core, so the editor can
		// offer it as an input.
		NodePM25 pm25 = (NodePM25) core.getNode("00:00:00:00:00:00:02:15", 726, thermometer.getGateway(), true, true, (byte) 0, false);
		RuleManager manager = thermometer.getGateway().getRuleManager(thermometer.bridgeId);
		ControlRule rule = new ControlRule(manager, true);
		RuleBehavior warm = new RuleBehavior(rule), on = new RuleBehavior(rule);
		warm.oid = thermometer.OID_DEV_INFO_TEMPERATURE;
		warm.op = Operator.Greater;
		warm.val = "30";
		on.oid = ((NodeDO) node(HomeStandIn.MAC_OUTPUT)).OID_DEV_CTRL_OUTPUT_1;
		on.op = Operator.Equal;
		on.val = "1";
		rule.conditionList.add(warm);
		rule.actionList.add(on);
		manager.setRules(new ArrayList<>(List.of(rule)), true);
		// Waits until the gateway's copy replaces the rule object that was sent, so the list shows
		// the stored rule.
		assertTrue(AppHost.waitFor(() -> manager.getRules().get(0) != rule, 10000));

		pad.findViewById(R.id.uibox_rule).performClick();
		Activity list = follow(2000);
		row(list, R.id.lv_rule, 0).findViewById(R.id.uibtn_edit).performClick();
		Activity edit = follow(2000);
		((UIHorizontalSelector) edit.findViewById(R.id.inputNodeSelector)).setSelect(pm25, true);
		AppHost.idle();
		Spinner oids = edit.findViewById(R.id.spinnerInput);
		// Finds the OID_INFO_NOTIFY entry by identity and selects it.
		for (int i = 0; i < oids.getCount(); i++)
			if (oids.getItemAtPosition(i) == pm25.OID_INFO_NOTIFY)
				select(oids, i);
		settle(300);
		assertEquals(pm25.OID_INFO_NOTIFY, oids.getSelectedItem());
		// With that typed value selected, spinnerOnOff shows position 0.
		assertEquals(0, ((Spinner) edit.findViewById(R.id.spinnerOnOff)).getSelectedItemPosition());
	}
}

/*
 * Drives the camera list of NodeDetailActivity through the camera SDK's screens. Each test puts
 * one camera into IpCameras, starts CoreService and opens the list. It then adds the camera
 * through AddCameraActivity and checks the list, the play screen, an error dialog or a removal.
 * Restart checks stop and start the service and open a fresh list, so what survives must have been
 * kept by the service.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ipcamer.demo.AddCameraActivity;
import com.ipcamer.demo.PlayActivity;
import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import standin.IpCameras;

/** The camera box (NodeDetail for raw product 2048) with the camera SDK's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * The one camera ID that every test adds and expects to see listed.
	 */
	private static final String ID = "VSTB123456ABCDE";
	private NodeDetailActivity cameras;

	@Before
	public void start() {
		// The account is admin / secret, so addCamera("secret") matches it and addCamera("wrong")
		// does not.
		IpCameras.put(ID, "admin", "secret", true);
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		AppHost.startCore();
		cameras = openCameras();
	}

	@After
	public void stop() {
		AppHost.stopCore();
	}

	private static NodeDetailActivity openCameras() {
		Intent intent = new Intent(AppHost.app(), NodeDetailActivity.class)
				.putExtra(NodeDetailActivity.EXTRA_NODE_GROUP_PID, 2048);
		return Robolectric.buildActivity(NodeDetailActivity.class, intent).setup().get();
	}

	/** The user taps Add and fills the SDK's add screen. */
	private void addCamera(String password) {
		AppHost.idle();
		cameras.findViewById(R.id.uibtn_add_ipcam).performClick();
		// Advances the looper clock 250 ms, so work the click posted with a delay has run before
		// next() looks for the started screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Activity add = AppHost.next(cameras, 2000);
		assertEquals(AddCameraActivity.class, add.getClass());
		View form = add.getWindow().getDecorView();
		((EditText) form.findViewWithTag("id")).setText(ID);
		((EditText) form.findViewWithTag("user")).setText("admin");
		((EditText) form.findViewWithTag("password")).setText(password);
		form.findViewWithTag("add").performClick();
		// The add screen finishes itself once Add is pressed.
		assertTrue(add.isFinishing());
	}

	/** The camera ids the list shows. */
	private static String listed(NodeDetailActivity cameras) {
		AppHost.idle();
		ListView list = cameras.findViewById(R.id.lv_node);
		StringBuilder ids = new StringBuilder();
		// Only the children the ListView has laid out are read, and an empty list gives "".
		for (int i = 0; i < list.getChildCount(); i++)
			ids.append(AppHost.text(list.getChildAt(i).findViewById(R.id.uilbl_mac))).append(' ');
		return ids.toString().trim();
	}

	private static View button(View view, String text) {
		// Searches depth-first: the view itself, then each child in order. The first UIButton with
		// exactly that text wins, and null means none was found.
		if (view instanceof UIButton && text.equals(AppHost.text(view)))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private void view() {
		AppHost.idle();
		ListView list = cameras.findViewById(R.id.lv_node);
		button(list.getChildAt(0), cameras.getString(R.string.node_camera_show)).performClick();
	}

	/** Whether this process holds the file open. */
	private static boolean open(File file) throws Exception {
		// Linux only: every descriptor link in /proc/self/fd is compared with the file's real
		// path. toRealPath sits inside the lambda, so a missing file counts as not open.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath().toRealPath());
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@Test
	public void anAddedCameraIsListedAlsoAfterARestart() throws Exception {
		addCamera("secret");
		assertEquals(ID, listed(cameras));
		// Searches every message Robolectric's log captured during the test.
		assertFalse("the log names no password", ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Password=secret")));
		assertFalse("the settings file is closed once saved", open(new File(AppHost.app().getFilesDir(), "settings.ini")));
		// Ends and recreates the service, then opens a new list screen, so the ID must come back
		// from what the service kept.
		AppHost.stopCore();
		AppHost.startCore();
		assertEquals(ID, listed(openCameras()));
	}

	@Test
	public void viewingACameraOpensItsPlayScreen() {
		addCamera("secret");
		view();
		Activity play = AppHost.next(cameras, 20000);
		assertEquals(PlayActivity.class, play.getClass());
		// The play screen's first content child is a TextView holding the camera ID.
		assertEquals(ID, ((TextView) ((ViewGroup) play.findViewById(android.R.id.content)).getChildAt(0)).getText());
	}

	@Test
	public void aWrongPasswordShowsItsMessage() {
		addCamera("wrong");
		view();
		String message = cameras.getString(R.string.pppp_status_pwd_error);
		// Waits up to 20 s for the latest alert dialog to carry the wrong-password message.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
		// No screen was started, so the wrong password does not open the play screen.
		assertNull(shadowOf(cameras).getNextStartedActivity());
	}

	@Test
	public void aRemovedCameraLeavesTheListAlsoAfterARestart() {
		addCamera("secret");
		AppHost.idle();
		ListView list = cameras.findViewById(R.id.lv_node);
		list.getChildAt(0).findViewById(R.id.uibtn_remove).performClick();
		// Confirms the removal in the dialog that the remove button opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", listed(cameras));
		AppHost.stopCore();
		AppHost.startCore();
		assertEquals("", listed(openCameras()));
	}
}

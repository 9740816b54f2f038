/*
 * Runs each Settings job through a full session against a HomeStandIn started before every test.
 * loggedInSettings walks from the login screen to Pad and taps its button to open Settings. click
 * picks a preference by key and returns the dialog it opens, and ok confirms that dialog and lets
 * the main looper catch up. Each test then checks three things: the core's gateways and account,
 * the push token each HomeStandIn holds, and the screen that comes next. Both HomeStandIns are
 * stopped after every test.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.HomeStandIn;

/** Settings' jobs as a user does them: state, server address, account, log out, send log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Both serve the same account; otherCloud is started only by the server-address test, on a
	 * second address, so a changed address has a server to reach.
	 */
	private final HomeStandIn standIn = new HomeStandIn("demo", "secret");
	private final HomeStandIn otherCloud = new HomeStandIn("demo", "secret");
	private CoreService core;

	@Before
	public void start() throws Exception {
		// Kept so tests can read the gateways, the account and the push state it holds.
		core = AppHost.startHome(standIn);
	}

	@After
	public void stop() {
		// Both are passed, so otherCloud is stopped too in the one test that starts it.
		AppHost.stopHome(standIn, otherCloud);
	}

	/** The next screen, with the one left behind paused (so it stops answering the service). */
	private static Activity next(Activity from, long millis) {
		return AppHost.next(from, millis, true);
	}

	/** Logs in as demo and opens Settings from Pad's button. */
	private SettingsActivity loggedInSettings() throws Exception {
		// Two hops from the login screen: the first within 2 s, the second given up to 30 s.
		Activity pad = next(next(AppHost.login("demo", "secret"), 2000), 30000);
		assertEquals(PadActivity.class, pad.getClass());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Pad ignores a click within 500 ms
		// This button on Pad opens Settings, as the cast below relies on.
		pad.findViewById(R.id.uibtn_add).performClick();
		return (SettingsActivity) next(pad, 2000);
	}

	/** Clicks the preference and returns the dialog it opens. */
	private static AlertDialog click(SettingsActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference pref = settings.findPreference(key);
		// A preference is no view to click, so its position is found in the screen's root adapter
		// and passed to onItemClick, as a tap on that list row would be.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == pref)
				screen.onItemClick(null, null, i, 0);
		// The cast fails if the latest dialog shown is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the OK click posted before the test looks at the result.
		AppHost.idle();
	}

	@Test
	public void stateShowsCloudAndPushOnAndANewServerAddressIsConnectedTo() throws Exception {
		// Started before login so it is already listening when the new address is saved.
		otherCloud.start("127.0.0.2");
		SettingsActivity settings = loggedInSettings();
		String token = FirebaseInstanceId.getInstance().getToken();
		// The token the app got from Firebase must be the one the first cloud received.
		assertEquals(token, standIn.getPushToken());
		assertEquals("2.0", settings.findPreference("key_settings_version").getSummary());
		int port = new PreferencesWrap(settings).getInt(PreferencesWrap.Pref_CloudPortIdx, -1);
		// Cloud connection, push on, then the saved port index; -1 would appear if the index were
		// never stored.
		assertEquals("cloud,gpush_on," + port, settings.findPreference("key_settings_state").getSummary());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Data="))); // it holds the account

		AlertDialog dialog = click(settings, "key_settings_server_ip");
		((EditText) dialog.findViewById(R.id.edit_server_ip)).setText("127.0.0.2");
		ok(dialog);
		// Saving a new address sends the app back through Splash, then to Pad within 5 s and 30 s.
		Activity splash = next(settings, 2000);
		assertEquals(SplashActivity.class, splash.getClass());
		assertEquals(PadActivity.class, next(next(splash, 5000), 30000).getClass());
		// The first gateway now points at the new address and has passed authentication.
		Gateway cloud = core.getGatewayCollection().get(0);
		assertEquals("127.0.0.2", cloud.getIp());
		assertTrue(cloud.isAuthPass());
		// The same token is sent to the second cloud too; polled for up to 5 s.
		assertTrue(AppHost.waitFor(() -> token.equals(otherCloud.getPushToken()), 5000));
	}

	@Test
	public void aChangedAccountIsUsedToReconnectAndAWrongOneIsRefused() throws Exception {
		SettingsActivity settings = loggedInSettings();
		AlertDialog dialog = click(settings, "key_settings_account");
		assertEquals("demo", ((EditText) dialog.findViewById(R.id.edit_account)).getText().toString());
		((EditText) dialog.findViewById(R.id.edit_password)).setText("wrong");
		ok(dialog);
		// Three hops of 2 s, 5 s and 30 s end on Login, because the cloud refuses the changed
		// password; the core still holds the password the user typed.
		Activity login = next(next(next(settings, 2000), 5000), 30000);
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals(View.VISIBLE, login.findViewById(R.id.uilbl_auth_failed).getVisibility());
		assertEquals("wrong", core.getPassword());
	}

	@Test
	public void logOutDeletesThePushTokenClearsTheAccountAndComesBackToLogin() throws Exception {
		SettingsActivity settings = loggedInSettings();
		assertNotNull(standIn.getPushToken());
		ok(click(settings, "key_settings_logout"));
		// Deleting the token at the cloud happens off the main thread, so the test polls for it.
		assertTrue(AppHost.waitFor(() -> standIn.getPushToken() == null, 5000));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waiting until no AsyncTask runs ensures the log-out work is done before the core's
		// fields are read.
		assertTrue(AppHost.waitFor(() -> pool.getActiveCount() == 0, 5000));
		assertEquals("push_off", core.pushServerState);
		assertEquals("", core.getUserName());
		assertEquals("", core.getPassword());
		// Logging out also stops CoreService.
		assertEquals(CoreService.class.getName(),
				shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
		Activity splash = next(settings, 2000);
		// With the account cleared, Splash goes on to Login.
		assertEquals(LoginActivity.class, next(splash, 5000).getClass());
	}

	@Test
	public void sendLogOffersTheLogFileToAnEmailChooser() throws Exception {
		// Built on its own without login; sending the log needs no connection.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, "settings_send_log");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The attachment is read from the file path in the stream URI, and it must hold one whole
		// HTML page.
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String html = Files.readString(log.toPath());
		assertTrue(html, html.startsWith("<html>") && html.endsWith("</body></html>"));
	}
}

/*
 * Drives login from LoginActivity through AppHost against a HomeStandIn that accepts "demo" with
 * "secret", and checks where each outcome lands. A good login reaches Pad through
 * NoConnectionActivity. A wrong password returns to Login with its label shown. A retry connects
 * once the server is back, empty fields get their required errors, and NoConnection's poll thread
 * ends on pause. AppHost.startHome runs before every test and stopHome after it. Tests that need a
 * silent server stop standIn themselves before logging in.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;

import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.ServiceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HomeStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * These credentials are the ones the tests log in with; the refusal test changes only the
	 * password.
	 */
	private final HomeStandIn standIn = new HomeStandIn("demo", "secret");
	private CoreService core;

	@Before
	public void start() throws Exception {
		core = AppHost.startHome(standIn);
	}

	@After
	public void stop() {
		AppHost.stopHome(standIn);
	}

	@Test
	public void loginThroughTheCloudReachesPadWithTheHomesDevices() {
		// Login always shows NoConnectionActivity first, within 2 s, and that screen then moves on
		// by itself.
		Activity noConnection = AppHost.next(AppHost.login("demo", "secret"), 2000);
		assertEquals(NoConnectionActivity.class, noConnection.getClass());
		Activity pad = AppHost.next(noConnection, 30000);
		assertEquals(PadActivity.class, pad.getClass());
		assertEquals(ServiceStatus.Connected, core.getStatus());
		// isCloud() true means the connection went through the cloud, not a LAN gateway.
		assertTrue(core.isCloud());
		View online = pad.findViewById(R.id.uilbl_online_device);
		assertTrue(AppHost.waitFor(() -> AppHost.text(online).endsWith("(6)"), 10000));
	}

	@Test
	public void aRefusedPasswordComesBackToLoginWithItsLabel() {
		// With a wrong password the flow still goes through NoConnection, which then returns to
		// Login instead of Pad.
		Activity noConnection = AppHost.next(AppHost.login("demo", "wrong"), 2000);
		Activity login = AppHost.next(noConnection, 30000);
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals(View.VISIBLE, login.findViewById(R.id.uilbl_auth_failed).getVisibility());
	}

	@Test
	public void retryOnNoConnectionConnectsOnceTheServerAnswers() throws Exception {
		// With the server stopped before login, the connection fails and NoConnection stays up
		// with its retry button.
		standIn.stop();
		Activity noConnection = AppHost.next(AppHost.login("demo", "secret"), 2000);
		View retry = noConnection.findViewById(R.id.btn_reconnect);
		// Waits up to 60 s for the retry button to appear. The server is started only afterwards,
		// so the click is what makes the connection.
		assertTrue(AppHost.waitFor(() -> retry.isShown(), 60000));
		standIn.start();
		retry.performClick();
		assertEquals(PadActivity.class, AppHost.next(noConnection, 30000).getClass());
	}

	@Test
	public void anEmptyAccountOrPasswordIsFlagged() {
		// When validation fails, login() returns LoginActivity itself, and both fields carry their
		// required-value errors.
		Activity login = AppHost.login("", "");
		assertEquals(login.getString(R.string.app_global_username_req),
				((EditText) login.findViewById(R.id.edit_username)).getError().toString());
		assertEquals(login.getString(R.string.app_global_password_req),
				((EditText) login.findViewById(R.id.edit_password)).getError().toString());
	}

	@Test
	public void noConnectionStopsItsPollWhenLeft() throws Exception {
		standIn.stop();
		NoConnectionActivity noConnection = (NoConnectionActivity) AppHost.next(AppHost.login("demo", "secret"), 2000);
		// mUpdateRunner is set only once the poll starts, so the test waits up to 10 s before
		// reading it.
		assertTrue(AppHost.waitFor(() -> noConnection.mUpdateRunner != null, 10000));
		Thread poll = noConnection.mUpdateRunner;
		// Pauses the activity directly through Instrumentation. The thread must then end within 3
		// s.
		new Instrumentation().callActivityOnPause(noConnection);
		poll.join(3000);
		assertFalse(poll.isAlive());
	}
}

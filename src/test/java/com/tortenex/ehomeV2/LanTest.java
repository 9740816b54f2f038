/*
 * Logs in through AppHost and checks which gateway the CoreService ends up on: the LAN gateway
 * process when one answers, otherwise the cloud HomeStandIn at 127.0.0.1. Before each test,
 * start() brings up the cloud, points the cloud-IP preference at it, starts the core and connects
 * the network, in that order. stop() undoes this and always stops the cloud and any gateway
 * process, even if stopping the core throws. Only the first test starts a gateway process.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.ServiceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.HomeStandIn;

/**
 * Login on Wi-Fi: the app searches the LAN (M-SEARCH) before the cloud. It sends multicast, so it
 * runs only on the LAN namespaces of .ci/lan (.ci/run does so; the plain run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
	private final HomeStandIn cloud = new HomeStandIn("demo", "secret");
	/**
	 * Set only by the test that starts a LAN gateway, so it stays null in the fallback test and
	 * stop() checks for that.
	 */
	private Process gateway;
	private CoreService core;

	@Before
	public void start() throws Exception {
		// Fails at once, with a message saying where to run the test, when EHOME_GW_NS is unset,
		// so no server or core is started.
		assertNotNull("it sends M-SEARCH: run it inside bash .ci/lan", System.getenv("EHOME_GW_NS"));
		cloud.start();
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		core = AppHost.startCore();
		AppHost.connectNetwork(true);
	}

	@After
	public void stop() throws Exception {
		try {
			AppHost.stopCore();
		} finally {
			cloud.stop();
			if (gateway != null) {
				gateway.destroy();
				gateway.waitFor();
			}
		}
	}

	private Activity loginToPad() {
		// The inner next() takes the screen that login opens, within 2 s, and the outer one takes
		// the screen that follows it, within 40 s. That screen must be Pad, with the core
		// Connected.
		Activity pad = AppHost.next(AppHost.next(AppHost.login("demo", "secret"), 2000), 40000);
		assertEquals(PadActivity.class, pad.getClass());
		assertEquals(ServiceStatus.Connected, core.getStatus());
		return pad;
	}

	@Test
	public void onWifiTheAppFindsTheGatewayAndConnectsToItLocally() throws Exception {
		gateway = AppHost.startLanGateway("demo", "secret");
		Activity pad = loginToPad();
		assertFalse(core.isCloud());
		// A local connection shows as the first gateway carrying LAN_GATEWAY_IP rather than the
		// cloud address.
		assertEquals(AppHost.LAN_GATEWAY_IP, core.getGatewayCollection().get(0).getIp());
		assertTrue(AppHost.waitFor(() -> AppHost.text(pad.findViewById(R.id.uilbl_online_device)).endsWith("(6)"), 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the clock starts near 0, and Pad drops clicks within 500 ms of its last (0)
		pad.findViewById(R.id.uibtn_add).performClick();
		// The add button must open a PreferenceActivity within 2 s, otherwise the cast fails.
		PreferenceActivity settings = (PreferenceActivity) AppHost.next(pad, 2000);
		CharSequence state = settings.findPreference(settings.getString(R.string.key_settings_state)).getSummary();
		// The summary is also the assertion message, so a failure prints the actual state text.
		assertTrue(String.valueOf(state), String.valueOf(state).startsWith("local,"));
	}

	@Test
	public void withNoGatewayAnsweringItFallsBackToTheCloud() {
		loginToPad();
		assertTrue(core.isCloud());
		assertEquals("127.0.0.1", core.getGatewayCollection().get(0).getIp());
	}
}

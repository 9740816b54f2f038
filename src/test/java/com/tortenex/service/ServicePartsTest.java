/*
 * Drives service parts directly rather than through the app: a NetworkManager is run twice with no
 * network, an MqttConnecter is started twice, and a Schedule's ranges are checked for overlap. The
 * core is stopped after each test.
 */
package com.tortenex.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortenex.AppHost;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.service.connector.MqttConnecter;
import com.tortenex.service.node.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Parts of the service driven directly: a second connection pass, a restarted connecter, a meter's time ranges. */
@RunWith(RobolectricTestRunner.class)
public class ServicePartsTest {
	@After
	public void stop() {
		AppHost.stopCore();
	}

	@Test
	public void aNetworkManagerRunsASecondPassAndAConnecterStartsAgain() throws Exception {
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		CoreService core = AppHost.startCore();
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) // a pass ends in NoNetwork
			shadowOf(core.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		// A separate NetworkManager on the started core, so the test controls when it runs.
		NetworkManager manager = new NetworkManager(core);
		manager.onNetworkChanged();
		assertTrue(AppHost.waitFor(() -> core.getStatus() == ServiceStatus.Disconnect_NoNetwork, 5000));
		// Set back to Connecting, so the second call must run a full pass of its own to reach
		// NoNetwork again; a skipped pass would leave the status unchanged and the wait would time
		// out.
		core.setStatus(ServiceStatus.Connecting);
		manager.onNetworkChanged();
		assertTrue(AppHost.waitFor(() -> core.getStatus() == ServiceStatus.Disconnect_NoNetwork, 5000));

		MqttConnecter connecter = new MqttConnecter(new Gateway(false, core, false, "127.0.0.1", "00:00:00:00:00:00:00:00"), null);
		connecter.start(60000, "127.0.0.1");
		// A second start on a running connecter must leave it started.
		connecter.start(60000, "127.0.0.1");
		assertTrue(connecter.isStart());
		// Closed so its connection does not outlive the test.
		connecter.close("end");
	}

	@Test
	public void aRangeStartingOrLyingInsideAnotherOverlapsIt() {
		Schedule day = new Schedule(Schedule.WEEK_MONDAY);
		// The range 8:00 to 12:00: 11 to 13 starts inside it, 9 to 10 lies inside it, 7 to 9 ends
		// inside it, and 12 to 14 starts exactly at its end, which does not count as overlapping.
		day.addRange(8, 0, 12, 0, true);
		assertTrue(day.checkRangeOverlap(day.new RangeData(11, 0, 13, 0, true)));
		assertTrue(day.checkRangeOverlap(day.new RangeData(9, 0, 10, 0, true)));
		assertTrue(day.checkRangeOverlap(day.new RangeData(7, 0, 9, 0, true)));
		assertFalse(day.checkRangeOverlap(day.new RangeData(12, 0, 14, 0, true)));
	}
}

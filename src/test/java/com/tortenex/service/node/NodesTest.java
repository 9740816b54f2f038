/*
 * Robolectric tests that start a fresh core service before each test, along with a Gateway object
 * that is never connected, and stop both afterwards. report() builds a raw gateway frame by hand
 * and feeds it through Gateway.parse. It then fetches the node for that MAC and pid from the core,
 * so each cast and assertion follows a frame from bytes to OID values. The other tests call OIDs
 * directly: rule save strings, output and pulse commands, an OID copy, and a waited command over a
 * real loopback socket. stop() restores the default locale, which one test changes.
 */
package com.tortenex.service.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortenex.AppHost;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.service.CoreService;
import com.tortenex.service.controlrule.Operator;
import com.tortenex.service.node.property.OID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/** Nodes reading the gateway's reports and encoding their commands and rule values. */
@RunWith(RobolectricTestRunner.class)
public class NodesTest {
	/**
	 * Seven bytes; each test appends the eighth as two hex digits, and report() parses every part
	 * as hex into the frame.
	 */
	private static final String MAC = "02:00:00:00:00:00:00:";
	/**
	 * JUnit builds a new instance per test, so this is the locale in force before that test
	 * changed it.
	 */
	private final Locale locale = Locale.getDefault();
	private CoreService core;
	private Gateway gateway;

	@Before
	public void start() {
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1"); // a new node asks the cloud for its name
		core = AppHost.startCore();
		// This gateway only ever receives frames through parse in report(); it never opens a
		// connection.
		gateway = new Gateway(false, core, false, "127.0.0.1", "00:00:00:00:00:00:00:00");
	}

	@After
	public void stop() {
		Locale.setDefault(locale);
		AppHost.stopCore();
	}

	/** A frame from the gateway (flags 0x02: a report or an unsolicited state) for one OID of a node. */
	private Node report(String mac, int pid, int oid, int... payload) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		// A fixed four-byte header, eleven zero bytes and the flags byte, followed by the 8-byte
		// MAC.
		f.writeBytes(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xAF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02 });
		for (String b : mac.split(":"))
			f.write(Integer.parseInt(b, 16));
		// PID and OID are big-endian: pid 0x0084 and oid 0x0200 give 00 84 02 00. The length is a
		// single byte, so a payload over 255 bytes would not fit.
		f.writeBytes(new byte[] { (byte) (pid >> 8), (byte) pid, (byte) (oid >> 8), (byte) oid, 0, (byte) payload.length });
		for (int b : payload)
			f.write(b);
		// A fixed four-byte trailer closes the frame.
		f.writeBytes(new byte[] { (byte) 0xBA, (byte) 0xDD, (byte) 0xEA, (byte) 0xDF });
		gateway.parse("", f.toByteArray(), f.size());
		// Looked up after parsing, so the caller's cast checks which node class the core made for
		// that pid.
		return node(mac, pid);
	}

	private Node node(String mac, int pid) {
		return core.getNode(mac, pid, gateway, true, true, (byte) 0, false);
	}

	@Test
	public void reportsAreReadAsTheDeviceMeansThemInAnyLocale() {
		// German formatting uses a decimal comma, so a value formatted with the default locale
		// would read "-5,00" and fail these assertions.
		Locale.setDefault(Locale.GERMANY);
		// below zero: -5.00 degrees is 0xFE0C
		NodeTHZ thz = (NodeTHZ) report(MAC + "06", 0x0084, 0x0200, 0x0B, 0xB8, 0xFE, 0x0C, 0x15, 0x7C);
		assertEquals("-5.00", thz.OID_DEV_INFO_TEMPERATURE.getValue());
		assertEquals(55.0f, thz.OID_DEV_INFO_HUMIDITY.getFloat(), 0.001f);
		// The same signed middle word at two other pids must also read -5.00; their first and
		// third words are not checked.
		NodeCO_LED co = (NodeCO_LED) report(MAC + "07", 0x00DD, 0x0200, 0x01, 0x2C, 0xFE, 0x0C, 0x10, 0x68);
		assertEquals("-5.00", co.OID_DEV_INFO_TEMPERATURE.getValue());
		NodePM25 pm = (NodePM25) report(MAC + "08", 726, 0x0200, 0x01, 0x2C, 0xFE, 0x0C, 0x10, 0x68);
		assertEquals("-5.00", pm.OID_DEV_INFO_TEMPERATURE.getValue());

		// the meter's fraction is in hundredths: 230.05 V, 1.05 A, 10.05 W
		NodeMeterV2 meter = (NodeMeterV2) report(MAC + "09", 0x0097, 0x0200, 1, 0, 230, 0, 5, 0, 1, 0, 5, 0, 10, 0,
				5, 0, 0, 1, 0);
		// A fraction byte of 5 must read as .05; taken in tenths it would give 230.5.
		assertEquals("230.05", meter.OID_DEV_INFO_POWER_VOLTAGE.getValue());
		assertEquals("1.05", meter.OID_DEV_INFO_POWER_CURRENT.getValue());
		assertEquals("10.05", meter.OID_DEV_INFO_POWER.getValue());

		// the analog inputs are scaled when read; the mode reported afterwards leaves them so
		NodeAI ai = (NodeAI) report(MAC + "0A", 0x88, 0x0200, 0x08, 0x00, 0x02, 0x00, 0x04, 0x00);
		// Both mode reports arrive after the inputs; the asserted values are those scaled when
		// 0x0200 was read, so a later mode must not rescale them.
		report(MAC + "0A", 0x88, 0x0301, 1);
		report(MAC + "0A", 0x88, 0x0301, 4);
		assertEquals(7.0f, ai.OID_DEV_INFO_INPUT_1.getFloat(), 0.001f);
		assertEquals(5.0f, ai.OID_DEV_INFO_INPUT_2.getFloat(), 0.001f);
		assertEquals(12.5f, ai.OID_DEV_INFO_INPUT_3.getFloat(), 0.001f);
	}

	@Test
	public void aTemperatureBelowZeroIsSavedInARuleAndReadBack() {
		// Includes 0x0484, which no test reports for; all four products must encode a temperature
		// alike.
		int[] pids = { 0x0084, 0x0484, 0x00DD, 726 };
		for (int i = 0; i < pids.length; i++) {
			// MACs ending in 10 to 13 give four fresh nodes, one per pid.
			OID temperature = OID.get(node(MAC + "1" + i, pids[i]), 0x0202);
			// -5 in hundredths is -500, which as a 16-bit two's complement value is 0xFE0C and
			// ends the save string in lowercase hex. The rest of the string is not checked.
			assertTrue(temperature.getBehaviorSaveString(1, Operator.Less, "-5").endsWith("fe0c"));
			// The reverse path: FE 0C gives -500, shown as "-5" in rule form without decimals.
			assertEquals("-5", temperature.parseFromFilePayload(new byte[] { (byte) 0xFE, 0x0C }));
		}
	}

	@Test
	public void theOutputsSwitchOffAndTakeTheLongestPulse() {
		// Payload 0x02 sets only bit 1, so output 2 is on and output 1 off.
		NodeDO output = (NodeDO) report(MAC + "01", 0x008A, 0x0200, 0x02);
		// Turning output 1 off must leave the other bits as they are; the value below is still
		// 0x02.
		assertTrue(output.OID_DEV_CTRL_OUTPUT_1.setTrigger(false));
		assertEquals("2", output.OID_DEV_INFO_OUTPUT_1.getValue()); // output 1 stays off, output 2 on
		// Intervals are given in ms, one per output. 1000 ms becomes 100, i.e. 10 ms units. 3000
		// ms would be 300, which is held at 255, the largest a byte holds.
		byte[] pulse = output.OID_DEV_CTRL_PULSE_INTERVAL.getSetProvider().get(output.OID_DEV_CTRL_PULSE_INTERVAL,
				"3000,1000,0");
		// Masked because the byte 255 is -1 as a signed Java byte.
		assertEquals(255, pulse[0] & 0xFF);
		assertEquals(100, pulse[1]);
	}

	@Test
	public void aCopiedOidKeepsItsRangeAndUnit() {
		// No report comes first; this node comes from getNode alone.
		NodeTHZ thz = (NodeTHZ) node(MAC + "06", 0x0084);
		OID copy = OID.copy(thz, "OID_COPY", thz.OID_DEV_INFO_TEMPERATURE);
		assertEquals(-50, copy.getMin());
		assertEquals(100, copy.getMax());
		assertEquals(thz.OID_DEV_INFO_TEMPERATURE.getTranslationValue("5"), copy.getTranslationValue("5"));
	}

	/** A gateway that takes the connection and answers nothing. */
	@Test
	public void aWaitedCommandWithNoReplyFails() throws Exception {
		// Port 2000 on loopback. Reuse allows a rebind soon after an earlier socket on the port
		// has closed. The timeout makes accept fail after 5000 ms instead of hanging when the
		// gateway never dials.
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress("127.0.0.1", 2000));
			silent.setSoTimeout(5000);
			// A different MAC from the field's gateway, so the two are not the same node.
			Gateway gw = new Gateway(false, core, false, "127.0.0.1", "00:00:00:00:00:00:00:01");
			// The accept below only succeeds if connect() dials this loopback address on port
			// 2000.
			gw.connect();
			try (Socket s = silent.accept()) {
				assertTrue(AppHost.waitFor(gw::getConnected, 5000));
				// The peer never answers, so only the call that waits for a reply fails; the one
				// that does not wait still reports success.
				assertTrue(gw.OID_GW_CTRL_SCENARIO.get("", false).isSuccessful);
				assertFalse(gw.OID_GW_CTRL_SCENARIO.get("", true).isSuccessful);
			} finally {
				// In finally so the gateway's connection is ended even when an assertion fails,
				// before the server socket closes.
				gw.stop("test");
			}
		}
	}
}

/*
 * Builds gateway report frames byte by byte, feeds them to a JenNetParser in chosen pieces, then
 * looks the reported nodes up in the core to read the values parsed. The core is started with a
 * cloud address before each test and stopped after it, and the parser belongs to a Gateway made
 * here for the purpose. The tests cover noise before a frame, frames split across reads, the LQI
 * bytes at depth one, a length field that doesn't match, and a signed attribute.
 */
package com.tortenex.service.Parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortenex.AppHost;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeDoor;
import com.tortenex.service.node.NodeTHZ;
import com.tortenex.service.node.property.OID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** How the gateway's byte stream is cut into frames and read (PROTOCOL.md, TCP framing). */
@RunWith(RobolectricTestRunner.class)
public class JenNetParserTest {
	private static final String DOOR = "02:00:00:00:00:00:00:05", THZ = "02:00:00:00:00:00:00:06";
	private CoreService core;
	private JenNetParser parser;

	@Before
	public void start() {
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1"); // a new node asks the cloud for its name
		core = AppHost.startCore();
		// The Gateway is built here and never connected; the parser only needs it as the owner of
		// the frames.
		parser = new JenNetParser(new Gateway(false, core, false, "127.0.0.1", "00:00:00:00:00:00:00:00"));
	}

	@After
	public void stop() {
		AppHost.stopCore();
	}

	/** A report (flags 0x02, OID 0x0200) of a node. */
	private static byte[] report(int depth, String mac, int pid, byte[] payload, int lengthField) {
		// Header of 16 bytes: the 4-byte prefix, a zero, the depth at byte 5, zeros, then flags at
		// byte 15. After it come the 8-byte MAC, the pid and the length, each big-endian, with OID
		// 0x0200 between them, then the payload and the 4-byte postfix. A 3-byte payload makes a
		// 37-byte frame. The length field is passed apart from the payload so a test can make it
		// wrong.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.writeBytes(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xAF, 0, (byte) depth, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0x02 });
		for (String b : mac.split(":"))
			f.write(Integer.parseInt(b, 16));
		f.writeBytes(new byte[] { (byte) (pid >> 8), (byte) pid, 0x02, 0x00, (byte) (lengthField >> 8),
				(byte) lengthField });
		f.writeBytes(payload);
		f.writeBytes(new byte[] { (byte) 0xBA, (byte) 0xDD, (byte) 0xEA, (byte) 0xDF });
		return f.toByteArray();
	}

	private void feed(byte[] stream, int... cuts) {
		// Cuts are stream offsets in rising order; each piece is copied and parsed with its own
		// length, and whatever follows the last cut is parsed at the end.
		int from = 0;
		for (int cut : cuts) {
			parser.parse("", Arrays.copyOfRange(stream, from, cut), cut - from);
			from = cut;
		}
		parser.parse("", Arrays.copyOfRange(stream, from, stream.length), stream.length - from);
	}

	private Node node(String mac, int pid) {
		// Returns null for a node the core doesn't know, as the dropped-frame test relies on.
		return core.getNode(mac, pid, null, false, true, (byte) 0, false);
	}

	@Test
	public void framesAreFoundAfterNoiseAndAcrossReads() {
		byte[] door = report(0, DOOR, 0x04A0, new byte[] { 0x0B, (byte) 0xB8, 0x01 }, 3);
		byte[] thz = report(0, THZ, 0x0084, new byte[] { 0x0B, (byte) 0xB8, 0x09, (byte) 0x92, 0x15, 0x7C }, 6);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Noise of 4 bytes, including the prefix's first two bytes, so a false start must be
		// skipped.
		stream.writeBytes(new byte[] { 0x11, (byte) 0xDE, (byte) 0xAD, 0x22 });
		stream.writeBytes(door);
		stream.writeBytes(thz);
		// cut inside the door's prefix, inside its payload, and inside the sensor's postfix
		feed(stream.toByteArray(), 6, 4 + 32, stream.size() - 2);
		assertEquals("1", ((NodeDoor) node(DOOR, 0x04A0)).OID_DEV_INFO_STATE.getValue());
		assertEquals("24.50", ((NodeTHZ) node(THZ, 0x0084)).OID_DEV_INFO_TEMPERATURE.getValue());
	}

	@Test
	public void depthOneSkipsTheTwoLqiBytesAndAWrongLengthIsDropped() {
		// At depth 1 the first two payload bytes are LQI and are skipped; the length field of 5
		// counts them.
		feed(report(1, DOOR, 0x04A0, new byte[] { 0x50, 0x60, 0x0B, (byte) 0xB8, 0x00 }, 5));
		assertEquals("0", ((NodeDoor) node(DOOR, 0x04A0)).OID_DEV_INFO_STATE.getValue());
		// The length field says 7 but only 6 payload bytes follow, so the frame is dropped and no
		// node is created.
		feed(report(0, THZ, 0x0084, new byte[] { 0x0B, (byte) 0xB8, 0x09, (byte) 0x92, 0x15, 0x7C }, 7));
		assertNull(node(THZ, 0x0084));
	}

	@Test
	public void aSignedByteAttributeReadsNegative() {
		OID oid = new Gateway(false, core, false, "127.0.0.1", "00:00:00:00:00:00:00:00").OID_GW_INFO_TIMEZONE
				.setHA(1, 0x0402, 0, 0x28, "0", 1.0);
		// 0xFE read as a signed byte is -2; read unsigned it would be 254.
		assertEquals("-2", MqttBasicParser.parseAttr(oid, new byte[] { (byte) 0xFE }));
	}
}

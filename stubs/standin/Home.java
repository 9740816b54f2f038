// Stand-in for the home gateway and the cloud server, written from this client's protocol
// (shared/PROTOCOL.md and the client code): the simulated home behind the gateway. Each node
// reports its sensor OID slices in the registration order of the client's node class.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Home {
	static final int OID_CTRL = 0x0301;

	/** One node; every method is called with the stand-in's state lock held. */
	abstract static class Node {
		final String mac;
		final byte[] macBytes;
		final int pid;

		Node(String mac, int pid) {
			this.mac = mac;
			this.macBytes = Wire.macBytes(mac);
			this.pid = pid;
		}

		/** The 0x0200 payload: the node class's sensor OID slices, in registration order. */
		abstract byte[] report();
		abstract String state();

		/** The reply payload for a GET, or null when the node has no such OID. */
		byte[] get(int oid) { return null; }

		/** Applies a SET; returns the ack payload, or null to refuse it (NG). */
		byte[] set(int oid, byte[] p) { return null; }
	}

	/** NodeDO (0x008A): 0x0201 1 byte, bits 0..2 = outputs 1..3; 0x0302 pulse length per port. */
	static final class OutputSwitch extends Node {
		int outputs;
		final int[] pulse = new int[3]; // 10 ms units; 0 = plain switching

		OutputSwitch(String mac) { super(mac, 0x008A); }
		byte[] report() { return new byte[] { (byte) outputs }; }

		String state() {
			return String.format("outputs=0x%02X pulse=%d,%d,%d ms", outputs, pulse[0] * 10, pulse[1] * 10, pulse[2] * 10);
		}

		byte[] get(int oid) {
			return oid == 0x0302 ? new byte[] { (byte) pulse[0], (byte) pulse[1], (byte) pulse[2] } : null;
		}

		byte[] set(int oid, byte[] p) {
			if (oid == OID_CTRL && p.length == 2) { // [mask, state]
				int mask = p[0] & 0x07;
				outputs = (outputs & ~mask) | (p[1] & mask);
				return new byte[0];
			}
			if (oid == 0x0302 && p.length >= 3) { // the app sends 8 bytes, the first 3 are used
				for (int i = 0; i < 3; i++) pulse[i] = p[i] & 0xFF;
				return new byte[0];
			}
			return null;
		}
	}

	/** NodeLight (0x02D8): 0x0201 1 byte level 0..250; SET 0x0301 [level], acked with the level. */
	static final class Light extends Node {
		int level;

		Light(String mac) { super(mac, 0x02D8); }
		byte[] report() { return new byte[] { (byte) level }; }
		String state() { return "level=" + level; }

		byte[] set(int oid, byte[] p) {
			if (oid != OID_CTRL || p.length != 1 || (p[0] & 0xFF) > 250) return null;
			level = p[0] & 0xFF;
			return new byte[] { (byte) level };
		}
	}

	/**
	 * NodeStkIr (0x0101): 0x0201 is a run of records [index, name length, name]; index 0 is the
	 * node alias, 1..5 the learned keys. SET 0x0301 [key] sends a key, 0x0302 (records) renames,
	 * 0x0303 [key] learns, 0x0304 [key...] forgets.
	 */
	static final class IrRemote extends Node {
		String alias; // null: no alias record
		final String[] keys = new String[5]; // null: not learned
		int lastSent;

		IrRemote(String mac) { super(mac, 0x0101); }

		byte[] report() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i <= keys.length; i++) {
				String name = i == 0 ? alias : keys[i - 1];
				if (name == null) continue;
				byte[] b = name.getBytes(StandardCharsets.UTF_8);
				out.write(i);
				out.write(b.length);
				out.writeBytes(b);
			}
			return out.toByteArray();
		}

		String state() { return "alias=" + alias + " keys=" + Arrays.toString(keys) + " lastSent=" + lastSent; }

		byte[] set(int oid, byte[] p) {
			switch (oid) {
				case OID_CTRL -> { // send a learned key
					if (p.length != 1 || !isKey(p[0]) || keys[p[0] - 1] == null) return null;
					lastSent = p[0];
				}
				case 0x0302 -> {
					if (!rename(p)) return null;
				}
				case 0x0303 -> { // learn a key; a new one has no name yet
					if (p.length != 1 || !isKey(p[0])) return null;
					if (keys[p[0] - 1] == null) keys[p[0] - 1] = "";
				}
				case 0x0304 -> {
					if (!forget(p)) return null;
				}
				default -> {
					return null;
				}
			}
			return new byte[0];
		}

		private boolean rename(byte[] p) {
			List<Integer> records = new ArrayList<>();
			int i = 0;
			while (i + 2 <= p.length && p[i] >= 0 && p[i] <= keys.length) {
				records.add(i);
				i += 2 + (p[i + 1] & 0xFF);
			}
			if (i != p.length) return false;
			for (int r : records) {
				String name = new String(p, r + 2, p[r + 1] & 0xFF, StandardCharsets.UTF_8);
				if (p[r] == 0) alias = name;
				else if (keys[p[r] - 1] != null) keys[p[r] - 1] = name; // only learned keys have names
			}
			return true;
		}

		private boolean forget(byte[] p) {
			for (byte k : p)
				if (!isKey(k)) return false;
			for (byte k : p) keys[k - 1] = null;
			return p.length > 0;
		}

		private boolean isKey(byte k) {
			return k >= 1 && k <= keys.length;
		}
	}

	/**
	 * NodeLightFan (0x00DB): 0x0201..0x0205 are ASCII keys in slices of 5, 5, 6, 5, 5 bytes (fan,
	 * light, dimming, colour, timer); SET 0x0301..0x0305 carry "$" + key. "$1" on the fan or the
	 * colour (the app's Fan and Color buttons) steps it to the next speed or colour.
	 */
	static final class LightFan extends Node {
		private static final int[] SLICE = { 5, 5, 6, 5, 5 };
		private static final String[] KEY = { "[FB]0[0-8]", "LS[01]", "DM[0-6][0-9]", "CL[1-8]", "T0[0-9]" };
		private static final List<List<String>> STEP = List.of(List.of("F00", "F01", "F03", "F05", "F07", "F08"),
				List.of(), List.of(), List.of("CL1", "CL2", "CL3", "CL4", "CL5"), List.of());
		final String[] state = { "F00", "LS0", "DM01", "CL1", "T00" };

		LightFan(String mac) { super(mac, 0x00DB); }

		byte[] report() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < SLICE.length; i++)
				out.writeBytes(Arrays.copyOf(state[i].getBytes(StandardCharsets.US_ASCII), SLICE[i]));
			return out.toByteArray();
		}

		String state() { return String.join(" ", state); }

		byte[] set(int oid, byte[] p) {
			int i = oid - OID_CTRL;
			String v = new String(p, StandardCharsets.US_ASCII);
			if (v.equals("$1") && i >= 0 && i < SLICE.length && !STEP.get(i).isEmpty())
				v = "$" + STEP.get(i).get((STEP.get(i).indexOf(state[i]) + 1) % STEP.get(i).size());
			if (i < 0 || i >= SLICE.length || !v.startsWith("$") || !v.substring(1).matches(KEY[i])) return null;
			state[i] = v.substring(1);
			return new byte[0];
		}
	}

	/** NodeDoor (0x04A0): battery mV (2 bytes), state (1 byte, bit 0 open). */
	static final class Door extends Node {
		int batteryMv = 3000;
		boolean open;

		Door(String mac) { super(mac, 0x04A0); }
		byte[] report() { return new byte[] { (byte) (batteryMv >> 8), (byte) batteryMv, (byte) (open ? 1 : 0) }; }
		String state() { return "battery=" + batteryMv + "mV open=" + open; }
	}

	/** NodeTHZ (0x0084): battery mV, temperature 1/100 degC, humidity 1/100 % (2 bytes each). */
	static final class Thermometer extends Node {
		int batteryMv = 3000, centiDegrees = 2450, centiPercent = 5500;

		Thermometer(String mac) { super(mac, 0x0084); }

		byte[] report() {
			return new byte[] { (byte) (batteryMv >> 8), (byte) batteryMv, (byte) (centiDegrees >> 8),
					(byte) centiDegrees, (byte) (centiPercent >> 8), (byte) centiPercent };
		}

		String state() {
			return String.format("battery=%dmV temperature=%.2f humidity=%.2f", batteryMv, centiDegrees / 100.0,
					centiPercent / 100.0);
		}
	}

	final List<Node> nodes = new ArrayList<>();

	Home() {
		IrRemote ir = new IrRemote(HomeStandIn.MAC_IR);
		ir.keys[0] = "Power"; // two keys learned before the app comes
		ir.keys[1] = "";

		nodes.addAll(List.of(new OutputSwitch(HomeStandIn.MAC_OUTPUT), new Light(HomeStandIn.MAC_LIGHT), ir,
				new LightFan(HomeStandIn.MAC_LIGHT_FAN), new Door(HomeStandIn.MAC_DOOR),
				new Thermometer(HomeStandIn.MAC_THERMOMETER)));
	}

	Node find(String mac) {
		for (Node n : nodes)
			if (n.mac.equalsIgnoreCase(mac)) return n;
		return null;
	}
}

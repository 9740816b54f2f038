// Stand-in for the home gateway and the cloud server, written from this client's protocol
// (shared/PROTOCOL.md and the client code): the TCP frame, the cloud's "Data" parameter and a
// small flat-JSON reader. Plain JDK, no Android classes.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Wire {
	static final byte[] PREFIX = { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xAF };
	static final byte[] POSTFIX = { (byte) 0xBA, (byte) 0xDD, (byte) 0xEA, (byte) 0xDF };
	static final int SET = 0x00, GET = 0x01, AUTO_SEND = 0x02, REPLY_NG = 0x40, REPLY = 0x80;
	static final byte[] NO_MAC = new byte[8];
	private static final int HEADER_LEN = 26; // after the prefix, up to the payload

	private Wire() {}

	/** One frame as the client lays it out (JenNetParser.genCommand). */
	static final class Frame {
		final int session, flags, pid, oid;
		final byte[] mac, payload;

		Frame(byte[] h, byte[] payload) {
			this.session = h[10] & 0xFF;
			this.flags = h[11] & 0xFF;
			this.mac = Arrays.copyOfRange(h, 12, 20);
			this.pid = u16(h, 20);
			this.oid = u16(h, 22);
			this.payload = payload;
		}

		boolean is(int flag) {
			return (flags & flag) != 0;
		}
	}

	static byte[] frame(int session, int flags, byte[] mac, int pid, int oid, byte[] payload) {
		if (payload == null) payload = new byte[0];
		ByteBuffer b = ByteBuffer.allocate(4 + 30 + payload.length);
		b.put(PREFIX).put(new byte[10]).put((byte) session).put((byte) flags).put(mac);
		b.putShort((short) pid).putShort((short) oid).putShort((short) payload.length);
		b.put(payload).put(POSTFIX);
		return b.array();
	}

	/**
	 * Reads the next frame: prefix, header, the payload the length field gives, postfix. A frame
	 * whose postfix is not where the length says is dropped. Returns null at end of stream.
	 */
	static Frame read(InputStream in) throws IOException {
		while (true) {
			int matched = 0;
			while (matched < 4) {
				int b = in.read();
				if (b < 0) return null;
				if (b == (PREFIX[matched] & 0xFF)) matched++;
				else matched = (b == (PREFIX[0] & 0xFF)) ? 1 : 0;
			}
			byte[] h = in.readNBytes(HEADER_LEN);
			if (h.length < HEADER_LEN) return null;
			int len = u16(h, 24);
			byte[] rest = in.readNBytes(len + 4);
			if (rest.length < len + 4) return null;
			if (Arrays.equals(rest, len, len + 4, POSTFIX, 0, 4))
				return new Frame(h, Arrays.copyOf(rest, len));
		}
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static String macString(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			if (sb.length() > 0) sb.append(':');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	static byte[] macBytes(String mac) {
		String[] parts = mac.split(":");
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
		return b;
	}

	/**
	 * Undoes the URL encoding and Tools.encodeParam: base64 of r0 r1 r2 r3 and the bytes XOR
	 * (r0^r1^r2^r3) of r2 random chars + json + r3 random chars. Returns the JSON's fields, or
	 * null when the parameter is malformed.
	 */
	static Map<String, String> decodeParam(String data) {
		try {
			byte[] all = Base64.getMimeDecoder().decode(URLDecoder.decode(data, StandardCharsets.UTF_8));
			if (all.length < 4) return null;
			int key = (all[0] ^ all[1] ^ all[2] ^ all[3]) & 0xFF;
			int head = all[2] & 0xFF, tail = all[3] & 0xFF;
			int n = all.length - 4 - head - tail;
			if (n < 0) return null;
			byte[] json = new byte[n];
			for (int i = 0; i < n; i++) json[i] = (byte) (all[4 + head + i] ^ key);
			return parseJson(new String(json, StandardCharsets.UTF_8));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Reads one flat JSON object, as the client's JSONObject.toString() writes it: strings as they
	 * are, true/false/numbers as their text, null as null. Anything else gives null.
	 */
	static Map<String, String> parseJson(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		int[] at = { skip(s, 0) };
		try {
			if (s.charAt(at[0]) != '{') return null;
			at[0] = skip(s, at[0] + 1);
			if (s.charAt(at[0]) == '}') return m;
			while (true) {
				String key = string(s, at), value;
				if (s.charAt(at[0] = skip(s, at[0])) != ':') return null;
				at[0] = skip(s, at[0] + 1);
				if (s.charAt(at[0]) == '"') {
					value = string(s, at);
				} else {
					int from = at[0];
					while (",} \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
					value = s.substring(from, at[0]);
					if (!value.matches("true|false|null|-?[0-9][0-9.eE+-]*")) return null;
					if (value.equals("null")) value = null;
				}
				m.put(key, value);
				char c = s.charAt(at[0] = skip(s, at[0]));
				at[0] = skip(s, at[0] + 1);
				if (c == '}') return at[0] == s.length() ? m : null;
				if (c != ',') return null;
			}
		} catch (RuntimeException ex) { // ran off the end, or a bad \\u escape
			return null;
		}
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	/** The quoted string at at[0], unescaped; at[0] ends just past its closing quote. */
	private static String string(String s, int[] at) {
		if (s.charAt(at[0]++) != '"') throw new IllegalArgumentException("not a string");
		StringBuilder sb = new StringBuilder();
		for (char c = s.charAt(at[0]++); c != '"'; c = s.charAt(at[0]++)) {
			if (c == '\\') {
				c = s.charAt(at[0]++);
				switch (c) {
					case 'b' -> c = '\b';
					case 'f' -> c = '\f';
					case 'n' -> c = '\n';
					case 'r' -> c = '\r';
					case 't' -> c = '\t';
					case 'u' -> {
						c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
						at[0] += 4;
					}
					default -> { } // " \\ /
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}

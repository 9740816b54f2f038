// Stand-in for the home gateway and the cloud server, written from this client's protocol
// (shared/PROTOCOL.md and the client code). Plain JDK, no Android classes. It listens on the
// client's fixed ports (TCP 2000/20000/22890, HTTP 80) of the given bind address only; run on
// its own with an address, it also answers the client's M-SEARCH (UDP 1900) there as a LAN gateway.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class HomeStandIn {
	public static final int[] TCP_PORTS = { 2000, 20000, 22890 };
	public static final int HTTP_PORT = 80;
	public static final int SSDP_PORT = 1900;
	private static final String SSDP_GROUP = "239.255.255.250", SSDP_UUID = "0622707c-da97-4286-cafe-001ff3590148";
	public static final String MAC_OUTPUT = "02:00:00:00:00:00:00:01";
	public static final String MAC_LIGHT = "02:00:00:00:00:00:00:02";
	public static final String MAC_IR = "02:00:00:00:00:00:00:03";
	public static final String MAC_LIGHT_FAN = "02:00:00:00:00:00:00:04";
	public static final String MAC_DOOR = "02:00:00:00:00:00:00:05";
	public static final String MAC_THERMOMETER = "02:00:00:00:00:00:00:06";

	private static final int GATEWAY_PID = 202, OID_DEV_INFO_GROUP = 0x0200;
	private static final int OID_AUTH = 0x0501, OID_NODE_STATUS = 0x0502, OID_TIMEZONE = 0x0508;
	private static final int OID_SCENARIO = 0x0551, OID_CONTROL_RULE = 0x0556, OID_SCENE = 0x0557;
	private static final int OID_EVENT_RULE_CHANGED = 0x0650, OID_EVENT_SCENARIO_CHANGED = 0x0651,
			OID_EVENT_SCENE_COMPLETED = 0x0659;
	private static final int SESSION_RULE_DAEMON = 4, PART_LEN = 1400;
	private static final List<String> CLOUD_PATHS = List.of("/en-us/Sync/GetAlias", "/en-us/Sync/SetAlias",
			"/en-us/PushMsg/Android", "/en-us/PushMsg/AndroidDelete");
	private static final Map<String, String> REASONS = Map.of("200", "OK", "400", "Bad Request", "403", "Forbidden",
			"404", "Not Found", "405", "Method Not Allowed");

	private final String user, passwordMd5;
	private final SecureRandom random = new SecureRandom();

	// the home's state, guarded by lock
	private final Object lock = new Object();
	private final Home home = new Home();
	private byte[] ruleFile = new byte[0];
	private int scenario, lastScene = -1;
	private final Map<String, String> aliases = new HashMap<>();
	private String pushToken;
	private volatile boolean refuseRuleFile;

	// what start() opened; stop() closes it all
	private final List<Closeable> servers = new CopyOnWriteArrayList<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private volatile boolean running;

	public HomeStandIn(String user, String password) {
		this.user = user;
		this.passwordMd5 = md5Hex(password);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java standin.HomeStandIn <user> <password> [bindAddress (then also M-SEARCH)]");
			System.exit(2);
		}
		String bind = args.length > 2 ? args[2] : "127.0.0.1";
		HomeStandIn standIn = new HomeStandIn(args[0], args[1]);
		standIn.start(bind);
		if (args.length > 2) standIn.answerSearch(bind);
		System.out.println("Listening on " + bind + ": TCP " + Arrays.toString(TCP_PORTS) + ", HTTP " + HTTP_PORT
				+ (args.length > 2 ? ", M-SEARCH on UDP " + SSDP_PORT : ""));
		Thread.currentThread().join();
	}

	// ---- lifecycle ----

	public void start() throws IOException {
		start("127.0.0.1");
	}

	/** Binds every port on bindAddress and returns once they all listen. */
	public synchronized void start(String bindAddress) throws IOException {
		if (running) throw new IllegalStateException("already started");
		InetAddress address = InetAddress.getByName(bindAddress);
		running = true;
		try {
			for (int port : TCP_PORTS) listen(address, port, this::serveGateway);
			listen(address, HTTP_PORT, this::serveHttp);
		} catch (IOException ex) {
			stop();
			throw ex;
		}
	}

	/** Closes every socket and ends every thread start() began. */
	public synchronized void stop() {
		running = false;
		servers.forEach(HomeStandIn::close);
		clients.forEach(HomeStandIn::close);
		try {
			for (Thread t : threads) t.join(2000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		servers.clear();
		clients.clear();
		threads.clear();
		sessions.clear();
	}

	private interface Handler {
		void serve(Socket s) throws IOException;
	}

	private void listen(InetAddress address, int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket();
		servers.add(server);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port), 50);
		startThread("standin-accept-" + port, () -> {
			while (running) {
				Socket s;
				try {
					s = server.accept();
				} catch (IOException ex) {
					return;
				}
				clients.add(s);
				if (!running) close(s);
				startThread("standin-" + port + "-" + s.getPort(), () -> {
					try {
						handler.serve(s);
					} catch (IOException | RuntimeException ex) {
						// the peer went away, or sent what no client of this protocol sends
					} finally {
						close(s);
						clients.remove(s);
					}
				});
			}
		});
	}

	private void startThread(String name, Runnable body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} finally {
				threads.remove(Thread.currentThread());
			}
		}, name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private static void close(Closeable c) {
		try { c.close(); } catch (IOException ex) { /* closing anyway */ }
	}

	// ---- read-only views for tests ----

	/** The stored control rule file as text ("" until one is saved). */
	public String getRuleFile() { synchronized (lock) { return new String(ruleFile, StandardCharsets.UTF_8); } }

	/** The scenario last set (0 Home, 1 Away, 2 Alert, 3 PartAlert). */
	public int getScenario() { synchronized (lock) { return scenario; } }

	/** The index of the last scene run, or -1. */
	public int getLastScene() { synchronized (lock) { return lastScene; } }

	public List<String> getNodeMacs() { return home.nodes.stream().map(n -> n.mac).toList(); }

	/** The node's state in words, e.g. "outputs=0x01 pulse=0,0,0 ms"; null for an unknown MAC. */
	public String getNodeState(String mac) {
		synchronized (lock) {
			Home.Node n = home.find(mac);
			return n == null ? null : n.state();
		}
	}

	/** The alias the cloud keeps for a node, or null. */
	public String getAlias(String mac) { synchronized (lock) { return aliases.get(mac.toUpperCase(Locale.ROOT)); } }

	/** Stores a rule file as the gateway's own, as if an app had saved it before. */
	public void setRuleFile(String text) { synchronized (lock) { ruleFile = text.getBytes(StandardCharsets.UTF_8); } }

	/** The cloud keeps an alias for a node, as if another phone of the account had set it. */
	public void setAlias(String mac, String alias) { synchronized (lock) { aliases.put(mac.toUpperCase(Locale.ROOT), alias); } }

	/** The door sensor opens or closes with the battery it has, and reports to every app connected. */
	public void setDoor(boolean open, int batteryMv) {
		Home.Door door = (Home.Door) home.find(MAC_DOOR);
		byte[] report;
		synchronized (lock) {
			door.open = open;
			door.batteryMv = batteryMv;
			report = door.report();
		}
		for (Session s : sessions) s.report(door, report);
	}

	/** The push token the app registered, or null. */
	public String getPushToken() { synchronized (lock) { return pushToken; } }

	/** While true, the gateway refuses every SET 0x0556 (as one whose rule storage fails) and keeps its file. */
	public void refuseRuleFile(boolean refuse) { refuseRuleFile = refuse; }

	// ---- the gateway (TCP) ----

	private final class Session {
		final OutputStream out;
		final byte[] challenge = new byte[4];
		ByteArrayOutputStream ruleParts; // a rule file arriving in big-file parts
		int nextPart;

		Session(Socket s) throws IOException {
			out = s.getOutputStream();
			random.nextBytes(challenge);
		}

		void send(int session, int flags, byte[] mac, int pid, int oid, byte[] payload) {
			byte[] frame = Wire.frame(session, flags, mac, pid, oid, payload);
			synchronized (out) {
				try {
					out.write(frame);
					out.flush();
				} catch (IOException ex) {
					// the reading side ends this session
				}
			}
		}

		/** A GET is answered 0x81, a SET acked 0x80. */
		void reply(Wire.Frame f, byte[] payload) {
			send(f.session, Wire.REPLY | (f.flags & Wire.GET), f.mac, f.pid, f.oid, payload);
		}

		void refuse(Wire.Frame f) {
			send(f.session, Wire.REPLY | Wire.REPLY_NG | (f.flags & Wire.GET), f.mac, f.pid, f.oid, null);
		}

		void report(Home.Node n, byte[] payload) {
			send(0, Wire.AUTO_SEND, n.macBytes, n.pid, OID_DEV_INFO_GROUP, payload);
		}
	}

	private void serveGateway(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		Session session = new Session(socket);
		InputStream in = new BufferedInputStream(socket.getInputStream());
		session.send(0, Wire.SET, Wire.NO_MAC, GATEWAY_PID, OID_AUTH, session.challenge);
		Wire.Frame f = Wire.read(in);
		while (f != null && f.oid != OID_AUTH) f = Wire.read(in);
		if (f == null) return;
		if (!checkAuth(session.challenge, f.payload)) {
			session.send(0, Wire.REPLY | Wire.REPLY_NG, Wire.NO_MAC, GATEWAY_PID, OID_AUTH, null);
			return; // and close
		}
		session.send(0, Wire.REPLY, Wire.NO_MAC, GATEWAY_PID, OID_AUTH, null);
		sessions.add(session);
		try {
			while ((f = Wire.read(in)) != null) {
				if (f.is(Wire.REPLY) || f.is(Wire.AUTO_SEND)) continue; // nothing here asks the app
				if (f.pid == GATEWAY_PID) gatewayCommand(session, f);
				else nodeCommand(session, f);
			}
		} finally {
			sessions.remove(session);
		}
	}

	/**
	 * The app's answer: CRC32(user + md5hex(password) + challenge) big-endian, the user name, and
	 * in cloud mode a JSON XOR (r0^r1^r2^r3), FE CA and its length, which is not needed here.
	 */
	private boolean checkAuth(byte[] challenge, byte[] p) {
		int end = p.length;
		int key = (challenge[0] ^ challenge[1] ^ challenge[2] ^ challenge[3]) & 0xFF;
		if (end >= 9 && (p[end - 4] & 0xFF) == 0xFE && (p[end - 3] & 0xFF) == 0xCA) {
			int jsonStart = end - 4 - Wire.u16(p, end - 2);
			if (jsonStart >= 5 && ((p[jsonStart] ^ key) & 0xFF) == '{') end = jsonStart;
		}
		if (end < 5) return false;
		byte[] name = new byte[user.length()];
		for (int i = 0; i < name.length; i++) name[i] = (byte) user.charAt(i);
		CRC32 crc = new CRC32();
		crc.update((user + passwordMd5).getBytes(StandardCharsets.UTF_8));
		crc.update(challenge);
		long v = crc.getValue();
		byte[] expected = { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
		return Arrays.equals(p, 4, end, name, 0, name.length) && Arrays.equals(p, 0, 4, expected, 0, 4);
	}

	private void gatewayCommand(Session s, Wire.Frame f) {
		if (f.is(Wire.GET)) {
			switch (f.oid) {
				case OID_TIMEZONE -> s.reply(f, TimeZone.getDefault().getID().getBytes(StandardCharsets.US_ASCII));
				case OID_SCENARIO -> s.reply(f, Wire.u16(getScenario()));
				case OID_CONTROL_RULE -> sendRuleFile(s, f);
				case OID_NODE_STATUS -> { // the reply is empty; then every node reports itself
					List<byte[]> reports;
					synchronized (lock) {
						reports = home.nodes.stream().map(Home.Node::report).toList();
					}
					s.reply(f, null);
					for (int i = 0; i < reports.size(); i++) s.report(home.nodes.get(i), reports.get(i));
				}
				default -> s.refuse(f);
			}
		} else if (f.oid == OID_CONTROL_RULE) {
			saveRulePart(s, f);
		} else if ((f.oid == OID_SCENARIO || f.oid == OID_SCENE) && f.payload.length == 2) {
			boolean scene = f.oid == OID_SCENE;
			synchronized (lock) {
				if (scene) lastScene = Wire.u16(f.payload, 0);
				else scenario = Wire.u16(f.payload, 0);
			}
			s.reply(f, null);
			if (scene) broadcast(OID_EVENT_SCENE_COMPLETED, null);
			else broadcast(OID_EVENT_SCENARIO_CHANGED, f.payload);
		} else {
			s.refuse(f);
		}
	}

	/** The stored rule file in big-file parts: 00 | count | index | up to 1400 bytes ("00 01 00" when empty). */
	private void sendRuleFile(Session s, Wire.Frame f) {
		byte[] file;
		synchronized (lock) {
			file = ruleFile;
		}
		int count = Math.max(1, (file.length + PART_LEN - 1) / PART_LEN);
		for (int i = 0; i < count; i++) {
			int from = i * PART_LEN, len = Math.min(PART_LEN, file.length - from);
			byte[] part = new byte[3 + len];
			part[1] = (byte) count;
			part[2] = (byte) i;
			System.arraycopy(file, from, part, 3, len);
			s.reply(f, part);
		}
	}

	/** A SET 0x0556: the whole file, or one big-file part; the file is stored once complete. */
	private void saveRulePart(Session s, Wire.Frame f) {
		byte[] p = f.payload, complete = p;
		if (refuseRuleFile) {
			s.ruleParts = null;
			s.refuse(f);
			return;
		}
		if (p.length >= 3 && p[0] == 0) {
			int count = p[1] & 0xFF, index = p[2] & 0xFF;
			if (index == 0) s.ruleParts = new ByteArrayOutputStream();
			else if (s.ruleParts == null || index != s.nextPart) index = count; // out of order
			if (index >= count) {
				s.ruleParts = null;
				s.refuse(f);
				return;
			}
			s.ruleParts.write(p, 3, p.length - 3);
			s.nextPart = index + 1;
			complete = index == count - 1 ? s.ruleParts.toByteArray() : null;
		}
		if (complete != null) {
			s.ruleParts = null;
			synchronized (lock) {
				ruleFile = complete;
			}
		}
		s.reply(f, null);
		if (complete != null) broadcast(OID_EVENT_RULE_CHANGED, null);
	}

	private void nodeCommand(Session s, Wire.Frame f) {
		Home.Node node;
		byte[] answer, report = null;
		synchronized (lock) {
			node = home.find(Wire.macString(f.mac));
			if (node == null || node.pid != f.pid) answer = null;
			else if (f.is(Wire.GET)) answer = node.get(f.oid);
			else if ((answer = node.set(f.oid, f.payload)) != null) report = node.report();
		}
		if (answer == null) {
			s.refuse(f);
			return;
		}
		s.reply(f, answer);
		if (report == null) return;
		// The app drops the first 0x0200 for a node after its SET (NodeDO counts them), so the one
		// who set gets the report twice: the first is dropped, the second shows the new state.
		s.report(node, report);
		for (Session other : sessions) other.report(node, report);
	}

	private void broadcast(int oid, byte[] payload) {
		for (Session s : sessions) s.send(SESSION_RULE_DAEMON, Wire.AUTO_SEND, Wire.NO_MAC, GATEWAY_PID, oid, payload);
	}

	// ---- LAN discovery (SSDP) ----

	/**
	 * After start(bindAddress): joins the SSDP group on that address's interface and answers each
	 * M-SEARCH for this gateway's UUID (or ssdp:all) to its sender with the address and the
	 * interface's MAC, in the lines GatewayDiscover reads after LOCATION (0 address, 2 MAC, 4
	 * protocol). It binds UDP 1900, so the app (which binds it too) must be on another host.
	 */
	public synchronized void answerSearch(String bindAddress) throws IOException {
		InetAddress address = InetAddress.getByName(bindAddress);
		NetworkInterface nif = NetworkInterface.getByInetAddress(address);
		byte[] hw = nif == null ? null : nif.getHardwareAddress();
		if (hw == null) throw new IOException("no interface with a MAC has " + bindAddress);
		MulticastSocket socket = new MulticastSocket(SSDP_PORT);
		servers.add(socket);
		socket.joinGroup(new InetSocketAddress(SSDP_GROUP, SSDP_PORT), nif);
		startThread("standin-ssdp", () -> {
			byte[] buffer = new byte[1024];
			while (running) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(request);
				} catch (IOException ex) {
					return; // closed by stop()
				}
				String st = null;
				String[] lines = new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII).split("\r\n");
				for (String line : lines)
					if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
				if (!lines[0].startsWith("M-SEARCH ") || st == null || !(st.contains(SSDP_UUID) || st.equals("ssdp:all")))
					continue;
				byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
						+ "LOCATION: http://" + address.getHostAddress() + ":" + HTTP_PORT + "/\r\n"
						+ "ST: " + st + "\r\n"
						+ "MACADDRESS: " + Wire.macString(hw) + "\r\n"
						+ "USN: uuid:" + SSDP_UUID + "::upnp:rootdevice\r\n"
						+ "PROTOCOL: TCP\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				try {
					socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
				} catch (IOException ex) {
					// the asker is gone; it searches again
				}
			}
		});
	}

	// ---- the cloud (HTTP) ----

	private void serveHttp(Socket socket) throws IOException {
		socket.setSoTimeout(10000);
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String[] request = readLine(in).split(" ");
		int bodyLength = 0;
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
			if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
				bodyLength = Integer.parseInt(h.substring(15).trim());
		}
		in.readNBytes(bodyLength);
		String[] answer = request.length < 2 ? new String[] { "400", "" } : cloudRequest(request[0], request[1]);
		String reason = REASONS.get(answer[0]);
		byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + answer[0] + " " + reason + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/** Answers one cloud request with {status, body}. */
	private String[] cloudRequest(String method, String target) {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q), data = null;
		for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&"))
			if (pair.startsWith("Data=")) data = pair.substring(5);
		if (!CLOUD_PATHS.contains(path)) return new String[] { "404", "" };
		if (!method.equals("POST")) return new String[] { "405", "" };
		Map<String, String> json = data == null ? null : Wire.decodeParam(data);
		if (json == null) return new String[] { "400", "" };
		if (!user.equals(json.get("Account")) || !passwordMd5.equals(json.get("Password")))
			return new String[] { "403", "" };
		String mac = json.get("NodeMac") == null ? null : json.get("NodeMac").toUpperCase(Locale.ROOT);
		String alias = json.get("Alias"), token = json.get("Token");
		synchronized (lock) {
			switch (path) {
				case "/en-us/Sync/GetAlias":
					if (mac == null) return new String[] { "400", "" };
					alias = aliases.get(mac);
					return alias == null ? new String[] { "404", "" } : new String[] { "200", alias };
				case "/en-us/Sync/SetAlias":
					if (mac == null || alias == null) return new String[] { "400", "" };
					aliases.put(mac, alias);
					return new String[] { "200", alias }; // the app takes the body as the node's alias
				case "/en-us/PushMsg/Android":
					if (token == null) return new String[] { "400", "" };
					pushToken = token;
					return new String[] { "200", "" };
				default: // AndroidDelete
					pushToken = null;
					return new String[] { "200", "" };
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new IOException("connection closed");
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	private static String md5Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}

// Stand-in for the IP cameras that the camera SDK reaches over its P2P network (stubs/vstc2,
// stubs/com/ipcamer): the cameras it knows, by id, each with its user, password and whether it is
// online. A test or run sets them; NativeCaller.StartPPPP checks what the app passes against them.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IpCameras {
	private IpCameras() {
	}

	public static final class Camera {
		public final String user, password;
		public final boolean online;

		Camera(String user, String password, boolean online) {
			this.user = user;
			this.password = password;
			this.online = online;
		}
	}

	private static final Map<String, Camera> known = new ConcurrentHashMap<>();

	/** Puts a camera on the network, or changes it (its password, or whether it is online). */
	public static void put(String id, String user, String password, boolean online) {
		known.put(id, new Camera(user, password, online));
	}

	/** The camera with this id, or null for an id no camera has. */
	public static Camera get(String id) {
		return known.get(id);
	}
}

// Stand-in for the IP-camera SDK's native calls (a device's SDK, not to be had). StartPPPP
// reports the P2P status to the registered client (BridgeService), computed from the id and
// credentials it is given against the cameras it knows (standin.IpCameras).
package vstc2.nativecaller;

import com.ipcamer.demo.BridgeService;

import standin.IpCameras;

public class NativeCaller {
	// the SDK's P2P status values, as the client reads them
	private static final int STATUS_CONNECTING = 0, STATUS_ON_LINE = 2, STATUS_INVALID_ID = 5,
			STATUS_DEVICE_NOT_ON_LINE = 6, STATUS_INVALID_USER_PWD = 8;

	public static void Init() {
	}

	public static void Free() {
	}

	public static void PPPPInitialOther(String server) {
	}

	public static int StartPPPP(String did, String user, String pwd, int bEnableLanSearch, String accountName) {
		report(did, STATUS_CONNECTING);
		IpCameras.Camera camera = IpCameras.get(did);
		if (camera == null)
			report(did, STATUS_INVALID_ID);
		else if (!camera.online)
			report(did, STATUS_DEVICE_NOT_ON_LINE);
		else if (!camera.user.equals(user) || !camera.password.equals(pwd))
			report(did, STATUS_INVALID_USER_PWD);
		else
			report(did, STATUS_ON_LINE);
		return 0;
	}

	public static int StartPPPPExt(String did, String user, String pwd, int bEnableLanSearch, String accountName, String svr) {
		return StartPPPP(did, user, pwd, bEnableLanSearch, accountName);
	}

	private static void report(String did, int status) {
		BridgeService.IpcamClientInterface client = BridgeService.getIpcamClientInterface();
		if (client != null)
			client.BSMsgNotifyData(did, 0, status);
	}

	public static int StopPPPP(String did) {
		return 0;
	}

	public static int PPPPGetSystemParams(String did, int paramType) {
		return 0;
	}

	public static int DecodeH264Frame(byte[] in, int isKeyFrame, byte[] out, int inLen, int[] widthHeight) {
		return 0;
	}

	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int width, int height) {
		return 0;
	}
}

// Stand-in for the IP-camera SDK's native calls (a device's SDK, not to be had).
package vstc2.nativecaller;

public class NativeCaller {
	public static void Init() {
	}

	public static void Free() {
	}

	public static void PPPPInitialOther(String server) {
	}

	public static int StartPPPP(String did, String user, String pwd, int bEnableLanSearch, String accountName) {
		return 0;
	}

	public static int StartPPPPExt(String did, String user, String pwd, int bEnableLanSearch, String accountName, String svr) {
		return 0;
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

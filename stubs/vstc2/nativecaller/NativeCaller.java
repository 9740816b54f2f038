// Stand-in for the IP-camera SDK's native calls (a device's SDK, not to be had). StartPPPP
// reports the P2P status to the registered client (BridgeService), computed from the id and
// credentials it is given against the cameras it knows (standin.IpCameras). The H.264 calls
// hand the decoding on to jcodec's H.264 decoder and convert its YUV 4:2:0 to RGB565.
package vstc2.nativecaller;

import com.ipcamer.demo.BridgeService;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

import standin.IpCameras;

public class NativeCaller {
	// the SDK's P2P status values, as the client reads them
	private static final int STATUS_CONNECTING = 0, STATUS_ON_LINE = 2, STATUS_INVALID_ID = 5,
			STATUS_DEVICE_NOT_ON_LINE = 6, STATUS_INVALID_USER_PWD = 8;

	private static H264Decoder decoder;
	private static int[][] decodeBuffer;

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

	/**
	 * Decodes one H.264 frame (Annex B) into out as planar YUV 4:2:0 and puts its width and height
	 * in widthHeight; returns the bytes written, or 0 when no picture came out.
	 */
	public static synchronized int DecodeH264Frame(byte[] in, int isKeyFrame, byte[] out, int inLen, int[] widthHeight) {
		if (decoder == null) {
			decoder = new H264Decoder();
			decodeBuffer = Picture.create(1920, 1088, ColorSpace.YUV420).getData();
		}
		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(in, 0, inLen), decodeBuffer);
		} catch (RuntimeException e) {
			return 0;
		}
		if (pic == null)
			return 0;
		int width = pic.getCroppedWidth(), height = pic.getCroppedHeight(), pos = 0;
		for (int plane = 0; plane < 3; plane++) {
			int shift = plane == 0 ? 0 : 1, stride = pic.getPlaneWidth(plane);
			int[] data = pic.getPlaneData(plane);
			for (int y = 0; y < height >> shift; y++)
				for (int x = 0; x < width >> shift; x++)
					out[pos++] = (byte) data[y * stride + x];
		}
		widthHeight[0] = width;
		widthHeight[1] = height;
		return pos;
	}

	/** Planar YUV 4:2:0 (BT.601) to RGB565, two bytes a pixel, low byte first. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int width, int height) {
		int uBase = width * height, vBase = uBase + (width / 2) * (height / 2);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * width + x] & 0xFF) - 16;
				int chroma = (y / 2) * (width / 2) + x / 2;
				int d = (yuv[uBase + chroma] & 0xFF) - 128, e = (yuv[vBase + chroma] & 0xFF) - 128;
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3, i = 2 * (y * width + x);
				rgb565[i] = (byte) pixel;
				rgb565[i + 1] = (byte) (pixel >> 8);
			}
		}
		return width * height * 2;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}

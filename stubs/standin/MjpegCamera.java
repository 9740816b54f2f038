// Stand-in for an MJPEG IP camera (a device): it serves its picture as multipart JPEG over HTTP
// on 127.0.0.1, at any path, to a client giving its user and password by basic auth, and
// refuses others (401). Its picture is a plain field of the colour it is given. Plain JDK.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class MjpegCamera {
	private static final String BOUNDARY = "frame";
	private static final int WIDTH = 64, HEIGHT = 48, FRAME_MS = 100;

	private final String authorization;
	private final byte[] jpeg;
	private HttpServer server;
	private ExecutorService threads;
	private volatile boolean running;

	public MjpegCamera(String user, String password, int rgb) throws IOException {
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[WIDTH * HEIGHT];
		Arrays.fill(pixels, rgb);
		picture.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		jpeg = out.toByteArray();
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(threads = Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		running = true;
		server.start();
	}

	public void stop() {
		running = false;
		if (server != null) {
			server.stop(0);
			threads.shutdownNow();
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (running) {
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(FRAME_MS);
			}
		} catch (IOException | InterruptedException e) {
			// the client went, or the camera stops
		}
	}
}

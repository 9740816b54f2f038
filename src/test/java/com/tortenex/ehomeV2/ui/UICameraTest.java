/*
 * Drives UICamera against local MJPEG servers. The Screen shadow gives each SurfaceView one
 * Surface whose canvas draws into an 80 by 60 bitmap, and the tests call the surface callbacks
 * themselves, then read the centre pixel to see a frame arrive. The first test uses an MjpegCamera
 * that checks credentials. The second uses HeldCamera, which counts the connections it accepted
 * and those still open, and renderThreads, which counts threads running UICamera's run method, to
 * check that streams close and that only one thread draws.
 */
package com.tortenex.ehomeV2.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tortenex.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.MjpegCamera;

/**
 * UICamera on an MJPEG camera (the stand-in on 127.0.0.1). Robolectric's SurfaceView gives no
 * canvas: Screen gives the view a surface that keeps what is drawn on it, and the test calls the
 * surface callbacks as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UICameraTest.Screen.class)
public class UICameraTest {
	/**
	 * PICTURE is the RGB colour every camera frame is filled with; tests compare the centre pixel
	 * against it.
	 */
	private static final int PORT = 8089, PICTURE = 0x2060C0;
	private static final String URL = "http://127.0.0.1:" + PORT + "/videostream.cgi";

	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		/**
		 * One surface per shadowed view, so getHolder always returns the same instance; the casts
		 * to Surface rely on this.
		 */
		private final Surface surface = new Surface();

		@Implementation
		protected SurfaceHolder getHolder() {
			return surface;
		}
	}

	static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Sized to match the 80 by 60 passed to surfaceChanged.
		 */
		final Bitmap pixels = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each lock returns a new canvas over the same pixels, so every frame overwrites the
			// last and the test reads the latest one.
			return new Canvas(pixels);
		}

		/** Posting waits for the display's next frame. */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			try {
				// 16 ms is about one frame at 60 Hz.
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Each channel may differ by up to 11, since JPEG compression shifts colours slightly; alpha
	 * is not compared.
	 */
	private static boolean near(int color, int rgb) {
		return Math.abs(Color.red(color) - Color.red(rgb)) < 12 && Math.abs(Color.green(color) - Color.green(rgb)) < 12
				&& Math.abs(Color.blue(color) - Color.blue(rgb)) < 12;
	}

	@Test
	public void refusedCredentialsAreReportedAndTheCamerasFramesDrawn() throws Exception {
		MjpegCamera camera = new MjpegCamera("admin", "secret", PICTURE);
		camera.start(PORT);
		try {
			UICamera view = new UICamera(Robolectric.buildActivity(Activity.class).setup().get());
			Surface surface = (Surface) view.getHolder();
			// A thread-safe list, since the listener may be called off the test thread while
			// waitFor reads it.
			List<Integer> events = new CopyOnWriteArrayList<>();
			view.setUICameraEventListener(events::add);
			view.setSource(URL, "admin", "wrong");
			// Created, then changed to the bitmap's size, in the order Android calls them.
			for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
				callback.surfaceCreated(surface);
				callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 80, 60);
			}
			assertTrue(AppHost.waitFor(() -> {
				// Each poll moves the system clock on by a second, so waits timed by that clock
				// pass.
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				return events.contains(UICamera.EVENT_UICAMERA_READ_STREAM_EXCEPTION);
			}, 15000));

			// New credentials on the same view, with the surface still in place.
			view.setSource(URL, "admin", "secret");
			assertTrue(AppHost.waitFor(() -> near(surface.pixels.getPixel(40, 30), PICTURE), 15000));
			// Destroyed before the camera stops, so the view's stream ends first.
			for (SurfaceHolder.Callback callback : surface.getCallbacks())
				callback.surfaceDestroyed(surface);
		} finally {
			camera.stop();
		}
	}

	/**
	 * A camera that answers each request after {@code delay} ms with its picture, sent again every
	 * 100 ms while the stream stays open; it counts the streams that the client has not closed.
	 */
	static class HeldCamera {
		/**
		 * Port 0 picks a free port; the server listens only on loopback, with a backlog of 10.
		 */
		final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		/**
		 * accepted counts every connection; open drops when a handler ends, which happens once a
		 * write fails after the client has closed.
		 */
		final AtomicInteger accepted = new AtomicInteger(), open = new AtomicInteger();
		/**
		 * Volatile because the test thread sets it while handler threads read it.
		 */
		volatile int delay;

		HeldCamera() throws Exception {
			Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xFF000000 | PICTURE);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// Each part is the boundary line, an empty header block, then the JPEG bytes.
			frame.write("--frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			picture.compress(CompressFormat.JPEG, 90, frame);
			daemon(() -> {
				while (true) {
					Socket client = server.accept();
					accepted.incrementAndGet();
					open.incrementAndGet();
					daemon(() -> {
						try (Socket c = client; OutputStream out = c.getOutputStream()) {
							// Nothing is sent until the delay passes, so a delay longer than the
							// client's time-out leaves the client waiting with no response.
							Thread.sleep(delay);
							out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
									.getBytes(StandardCharsets.US_ASCII));
							// a frame lost to a draw before the surface's size is known comes again
							while (true) {
								out.write(frame.toByteArray());
								out.flush();
								Thread.sleep(100);
							}
						} finally {
							open.decrementAndGet();
						}
					});
				}
			});
		}

		interface Job {
			void run() throws Exception;
		}

		/**
		 * Daemon threads don't keep the JVM alive after the test; any exception, including the
		 * socket error that ends a handler, just ends the thread.
		 */
		static void daemon(Job job) {
			Thread thread = new Thread(() -> {
				try {
					job.run();
				} catch (Exception e) {
				}
			});
			thread.setDaemon(true);
			thread.start();
		}

		String url() {
			return "http://127.0.0.1:" + server.getLocalPort() + "/videostream.cgi";
		}
	}

	private static long renderThreads() {
		// Counts live threads with a run method of UICamera anywhere on their stack.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals(UICamera.class.getName()) && f.getMethodName().equals("run"))).count();
	}

	private static void surface(Surface surface, boolean created) {
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(surface);
				callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 80, 60);
			} else
				callback.surfaceDestroyed(surface);
		}
	}

	@Test
	public void streamsAreClosedWhenTheSurfaceGoesOrAConnectTimesOut() throws Exception {
		HeldCamera camera = new HeldCamera();
		UICamera view = new UICamera(Robolectric.buildActivity(Activity.class).setup().get());
		Surface screen = (Surface) view.getHolder();
		view.setSource(camera.url(), "admin", "secret");
		surface(screen, true);
		assertTrue(AppHost.waitFor(() -> near(screen.pixels.getPixel(40, 30), PICTURE), 15000));
		// CGI type 1: the surface's end also asks the camera for its empty stream
		view.setCgiType(1);
		view.setUrlforEmptyStream(camera.url());
		surface(screen, false);
		// Two connections in all, the stream and the empty-stream request, and neither left open.
		assertTrue("the stream is closed with the surface",
				AppHost.waitFor(() -> camera.accepted.get() == 2 && camera.open.get() == 0, 4000));

		// A camera slower than the 3 s connect time-out, and the surface recreated meanwhile
		view.setCgiType(0);
		// 4000 ms is past the 3 s connect time-out, so every stream from here on arrives late.
		camera.delay = 4000;
		surface(screen, true);
		// Half a second later the surface is destroyed and created again while the first connect
		// is still waiting.
		Thread.sleep(500);
		surface(screen, false);
		surface(screen, true);
		assertTrue("one thread draws, and the late streams are closed", AppHost.waitFor(
				() -> camera.accepted.get() == 4 && camera.open.get() == 0 && renderThreads() == 1, 15000));
		surface(screen, false);
	}
}

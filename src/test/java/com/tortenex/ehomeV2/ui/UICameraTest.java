package com.tortenex.ehomeV2.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
	private static final int PORT = 8089, PICTURE = 0x2060C0;
	private static final String URL = "http://127.0.0.1:" + PORT + "/videostream.cgi";

	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		private final Surface surface = new Surface();

		@Implementation
		protected SurfaceHolder getHolder() {
			return surface;
		}
	}

	static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap pixels = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(pixels);
		}
	}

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
			List<Integer> events = new CopyOnWriteArrayList<>();
			view.setUICameraEventListener(events::add);
			view.setSource(URL, "admin", "wrong");
			for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
				callback.surfaceCreated(surface);
				callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 80, 60);
			}
			assertTrue(AppHost.waitFor(() -> {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				return events.contains(UICamera.EVENT_UICAMERA_READ_STREAM_EXCEPTION);
			}, 15000));

			view.setSource(URL, "admin", "secret");
			assertTrue(AppHost.waitFor(() -> near(surface.pixels.getPixel(40, 30), PICTURE), 15000));
			for (SurfaceHolder.Callback callback : surface.getCallbacks())
				callback.surfaceDestroyed(surface);
		} finally {
			camera.stop();
		}
	}
}

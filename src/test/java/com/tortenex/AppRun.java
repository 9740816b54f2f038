package com.tortenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import standin.HomeStandIn;

/**
 * Starts the stand-in gateway/cloud and the app as a user does, under Robolectric (its host here):
 * Splash, Login with the stand-in's account, NoConnection while it connects, then Pad. Prints each
 * screen's text and saves it as target/screens/NAME.png, ending on Settings.
 * Run: mvn -q test -Dtest=AppRun (the surefire run leaves it out otherwise). On Wi-Fi, with the
 * stand-in also a gateway on the LAN: bash .ci/lan mvn -o -q test -Dtest=AppRun -Dwifi=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	private static final String USER = "demo", PASSWORD = "secret";

	@Test
	public void run() throws Exception {
		// Boolean.getBoolean reads the system property wifi, so -Dwifi=true picks the LAN run and
		// anything else picks the mobile one.
		boolean wifi = Boolean.getBoolean("wifi");
		HomeStandIn standIn = new HomeStandIn(USER, PASSWORD);
		standIn.start();
		System.out.println("stand-in gateway/cloud on 127.0.0.1, account " + USER + " / " + PASSWORD);
		Process gateway = wifi ? AppHost.startLanGateway(USER, PASSWORD) : null;
		if (wifi)
			System.out.println("stand-in LAN gateway on " + AppHost.LAN_GATEWAY_IP + ", answering M-SEARCH");
		try {
			// Same order as AppHost.startHome: the cloud address before the service, and the
			// network after it.
			AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
			AppHost.startCore();
			AppHost.connectNetwork(wifi);
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			show(splash);
			Activity login = AppHost.next(splash, 5000);
			show(login);
			AppHost.login(login, USER, PASSWORD);
			Activity noConnection = AppHost.next(login, 5000);
			// A real-time pause lets the service's own threads progress before the capture; show()
			// then runs what they posted.
			Thread.sleep(1500);
			show(noConnection);
			Activity pad = AppHost.next(noConnection, 30000);
			Thread.sleep(2000);
			show(pad);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the clock starts near 0, and Pad drops clicks within 500 ms of its last (0)
			pad.findViewById(R.id.uibtn_add).performClick();
			PreferenceActivity settings = (PreferenceActivity) AppHost.next(pad, 5000);
			show(settings);
			System.out.println("  state: " + settings.findPreference(settings.getString(R.string.key_settings_state)).getSummary());
		} finally {
			// The service stops first, while the processes it calls are still up.
			AppHost.stopCore();
			standIn.stop();
			if (gateway != null)
				gateway.destroy();
		}
	}

	static void show(Activity screen) throws Exception {
		AppHost.idle();
		String name = screen.getClass().getSimpleName();
		StringBuilder text = new StringBuilder();
		collectText(screen.getWindow().getDecorView(), text);
		System.out.println("== " + name + " ==" + text);
		// Laying out at exactly 480 by 800 pixels gives every screen the same size before it is
		// drawn into the bitmap.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The file is named after the screen's class, so a class shown twice overwrites its
		// earlier PNG.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The text of every shown view: TextViews, and the UI* controls' own text fields. */
	private static void collectText(View view, StringBuilder text) {
		// An invisible view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String s = null;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty TextView with a hint prints the hint in brackets. For example, an empty
			// field with hint Password gives "[Password]"; with no hint, s is empty and nothing is
			// printed.
			s = tv.getText().length() > 0 || tv.getHint() == null ? tv.getText().toString() : "[" + tv.getHint() + "]";
		}
		// A non-null mText or mName replaces the TextView text, and mName, checked last, wins over
		// mText.
		for (String field : new String[] { "mText", "mName" }) {
			try {
				Field f = view.getClass().getDeclaredField(field);
				f.setAccessible(true);
				Object v = f.get(view);
				if (v != null)
					s = v.toString();
			} catch (ReflectiveOperationException e) {
			}
		}
		if (s != null && !s.isEmpty())
			text.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(s);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
		}
	}
}

/*
 * Plays the Android side of the app for Robolectric tests, through static methods that share the
 * main looper and one ServiceController. startCore or startHome creates CoreService and registers
 * its binder so that bindService reaches it. connectNetwork sets the shadow connectivity state and
 * broadcasts it. next() turns a screen's recorded start request into a built Activity. Anything
 * posted to the main looper runs only under idle() or waitFor(), and tests pair a start with
 * stopCore or stopHome.
 */
package com.tortenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.LoginActivity;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.service.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.HomeStandIn;

/**
 * What Android does around the app in the tests: it creates CoreService and hands its binder to
 * the screens that bind it, reports the network, and starts the screens the app asks for.
 */
public final class AppHost {
	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The one service controller the host keeps. A second startCore replaces it, and stopCore
	 * destroys only the newest.
	 */
	private static ServiceController<CoreService> core;

	public static CoreService startCore() {
		// startCommand(0, 1) runs after onCreate with no flags and start id 1, as a first start
		// would.
		core = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
		// The binder from onBind goes to the shadow application, so later bindService calls for
		// CoreService connect to this instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CoreService.class),
				core.get().onBind(null));
		return core.get();
	}

	/**
	 * The home's stand-in started with the cloud address pointed at it, CoreService created and the
	 * host's network mobile (the service goes straight to the cloud).
	 */
	public static CoreService startHome(HomeStandIn standIn) throws IOException {
		standIn.start();
		// Stored before the service is created, so the address is already there when CoreService
		// starts.
		setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		CoreService service = startCore();
		connectNetwork(false);
		return service;
	}

	/** Ends the service, then the stand-ins. */
	public static void stopHome(HomeStandIn... standIns) {
		try {
			stopCore();
		} finally {
			for (HomeStandIn standIn : standIns)
				standIn.stop();
		}
	}

	/** A new Login screen with the account typed in and its button pressed. */
	public static LoginActivity login(String user, String password) {
		return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
	}

	/** The account typed into the Login screen and its button pressed. */
	public static <T extends Activity> T login(T login, String user, String password) {
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Ends the service with its connections, as Android does when the app goes. */
	public static void stopCore() {
		// The app's cloud calls still on their way come back first, while their nodes are there.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to 10 s of real time for the AsyncTask pool to have no running or queued task.
		// The steps below run whatever the wait returns.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
		// Runs what those tasks posted back to the main looper while the service still exists.
		idle();
		if (core != null)
			core.destroy();
		core = null;
	}

	/** Sets the host's network (Wi-Fi or mobile, connected) and sends the connectivity broadcast. */
	public static void connectNetwork(boolean wifi) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, !wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		// Exactly one type is connected and active. wifi true gives Wi-Fi connected and mobile
		// disconnected; false gives the reverse.
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		// Idling delivers the broadcast to registered receivers before this returns.
		idle();
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	public static void setPref(String key, String value) {
		// commit() writes synchronously, so the value can be read as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The condition is checked at least once, even with millis 0, and then about every 50 ms
		// of real time. For example, 2000 gives roughly 40 rounds.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The text a UILabel, UIButton or UIBox draws (they keep it in a field of their own). */
	public static String text(View view) {
		// Only the view's own class is searched, so a field a superclass declares is not found.
		// The first declared field wins even when its value is null, and a field of another type
		// throws ClassCastException.
		for (String name : new String[] { "mText", "mName" }) {
			try {
				Field f = view.getClass().getDeclaredField(name);
				f.setAccessible(true);
				return (String) f.get(view);
			} catch (ReflectiveOperationException e) {
			}
		}
		throw new AssertionError(view + " has no text");
	}

	/** Waits for the screen that {@code from} starts, and starts it; later starts are dropped. */
	public static Activity next(Activity from, long millis) {
		return next(from, millis, false);
	}

	/** As next(from, millis); with {@code pause}, {@code from} pauses under the new screen, as on a phone. */
	public static Activity next(Activity from, long millis, boolean pause) {
		// A one-element array lets the lambda hand the found Intent back out.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		if (next[0] == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		// A screen may ask for the same next screen more than once (a status callback and a
		// poll): one is started.
		shadowOf(from).clearNextStartedActivities();
		// Instrumentation runs from's onPause, which leaves it paused but not stopped.
		if (pause)
			new Instrumentation().callActivityOnPause(from);
		try {
			// The class comes from the Intent's component, so an Intent without one throws
			// NullPointerException here.
			Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() takes the new screen through create, start and resume with the same Intent,
			// so it sees the extras it was started with.
			return Robolectric.buildActivity(cls, next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The stand-in's address as a gateway on the LAN that .ci/lan makes. */
	public static final String LAN_GATEWAY_IP = "10.77.0.2";

	/**
	 * Starts the stand-in as a gateway on the LAN of .ci/lan, answering M-SEARCH: its own process
	 * in the gateway's namespace (EHOME_GW_NS), since the app binds UDP 1900 itself. Returns once
	 * it listens; end it with destroy().
	 */
	public static Process startLanGateway(String user, String password) throws IOException {
		String ns = System.getenv("EHOME_GW_NS");
		if (ns == null)
			throw new AssertionError("no LAN: run inside bash .ci/lan");
		// The child runs the same Java home with target/classes on its class path, and
		// HomeStandIn's main with the account and address. Its error output is merged into its
		// standard output.
		Process gateway = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "standin.HomeStandIn", user, password, LAN_GATEWAY_IP)
				.redirectErrorStream(true).start();
		// Blocks until the child prints its first line. Anything other than a line starting
		// "Listening", including an error or the end of output, ends the child and throws.
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		if (line == null || !line.startsWith("Listening")) {
			gateway.destroy();
			throw new IOException("the LAN gateway did not start: " + line);
		}
		return gateway;
	}
}

/*
 * Feeds RemoteMessage data straight into MessagingService.onMessageReceived, then checks the
 * posted notification, the alert dialog and the screens that the notification's intents open.
 * receive() builds a fresh service for every message and calls AppHost.idle() afterwards. shown()
 * insists that exactly one notification is posted. open() checks a PendingIntent's saved intent
 * and builds the activity it names. The first test runs with SettingsActivity reported as the top
 * task and a full-screen message. The second sets PadActivity.appForeground false and sends a
 * message that is not full screen. The core is stopped after each test.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.fcm.MessagingService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A push message handed to MessagingService, as the push SDK does, and what the user sees of it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * The app's NotificationManager; its shadow lists and counts what has been posted.
	 */
	private final NotificationManager notifications = AppHost.app().getSystemService(NotificationManager.class);

	@After
	public void stop() {
		AppHost.stopCore();
	}

	/**
	 * Every message has the same title "Door opened" and detail "Front door"; only the fullScreen
	 * flag varies, passed as a string.
	 */
	private static void receive(String fullScreen) {
		MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage(Map.of("message", "Door opened", "detail", "Front door",
				"timestamp", "1", "alertType", "true", "fullScreen", fullScreen)));
		AppHost.idle();
	}

	private Notification shown() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// Exactly one notification must be posted. After a second message this proves it replaced
		// the first rather than adding another.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Starts the screen a notification's pending intent opens. */
	private static <T extends android.app.Activity> T open(PendingIntent pending, Class<T> screen) {
		// Robolectric keeps the intent a PendingIntent wraps. Its target class is checked before
		// anything is built, so a wrong target fails clearly.
		Intent intent = shadowOf(pending).getSavedIntent();
		// Checks the component before building the activity, so that any other target fails here.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void anAlertShowsItsNotificationAndFullScreenAlertAndAnOpenSettingsShowsTheMessage() {
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		AppHost.startCore();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Makes ActivityManager report SettingsActivity as the top task, the case in which the
		// message also shows in an alert dialog.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(settings, SettingsActivity.class);
		shadowOf(settings.getSystemService(ActivityManager.class)).setTasks(List.of(task));

		receive("true");
		assertEquals("Door opened", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Notification notification = shown();
		assertEquals("Door opened", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Front door", notification.extras.getString(Notification.EXTRA_TEXT));

		FullScreenNotifyActivity alert = open(notification.fullScreenIntent, FullScreenNotifyActivity.class);
		// The label must end with the title and the detail on their own lines; the text before
		// them is not checked.
		assertTrue(AppHost.text(alert.findViewById(R.id.uilbl_msg)).endsWith("\nDoor opened\nFront door"));
		receive("true"); // another, while the app's own screens are open: the notification is replaced
		shown();
		// OK starts SplashActivity and removes the notification, leaving a count of 0.
		alert.findViewById(R.id.btn_ok).performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).size());
		// Close only finishes the alert screen.
		alert.findViewById(R.id.btn_close).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void theDismissActionClearsAMessage() {
		PadActivity.appForeground = false;
		receive("false");
		// A message that is not full screen carries a first action titled app_btn_dismiss.
		Notification.Action dismiss = shown().actions[0];
		assertEquals(AppHost.app().getString(R.string.app_btn_dismiss), dismiss.title.toString());
		// Building DismissNotifyActivity from the action's intent is enough to clear the
		// notification.
		open(dismiss.actionIntent, DismissNotifyActivity.class);
		assertEquals(0, shadowOf(notifications).size());
	}
}

/*
 * Receives Firebase messages and shows a local notification from the data payload. It then sends
 * an ordered broadcast for Define.ACTION_GCM_MESSAGE receivers, carrying the whole message, its
 * "message" text and a gcm flag.
 */
package com.tortenex.service.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortenex.common.Define;
import com.tortenex.ehomeV2.SplashActivity;
import com.tortenex.ehomeV2.Tools;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

	private static final String TAG = "MessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "Remote message received");
		Intent intent = new Intent(Define.ACTION_GCM_MESSAGE);
		intent.putExtra("data", remoteMessage);
		intent.putExtra(Define.EXTRA_GCM_MESSAGE, remoteMessage.getData().get("message"));
		intent.putExtra("gcm", "true");

		buildLocalNotification(remoteMessage);
		sendOrderedBroadcast(intent, null);
	}

	public void buildLocalNotification(RemoteMessage remoteMessage) {
		if (remoteMessage.getData() == null) {
			return;
		}
		Map<String, String> data = remoteMessage.getData();
		String title = data.get("message");
		String body = data.get("detail");
		String timeStamp = data.get("timestamp");
		boolean isAlert = false;
		boolean isFullScreen;
		try {
			// alertType must be exactly "true" to alert, and full screen is on unless fullScreen
			// is exactly "false". A missing key throws and full screen becomes true, so alertType
			// "true" with no fullScreen gives an alert shown full screen.
			isAlert = (data.get("alertType").compareTo("true") == 0) ? true : false;
			isFullScreen = (data.get("fullScreen").compareTo("false") == 0) ? false : true;
		} catch (Exception ex) {
			isFullScreen = true;
		}

		// Create a local and activity notification
		Tools.showNotify(this, SplashActivity.class, title, body, isAlert, isFullScreen);
	}
}

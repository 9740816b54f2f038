/*
 * Broadcast receiver whose onReceive has an empty body, so every intent delivered to it is
 * ignored.
 */
package com.tortenex.ehomeV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadRecvBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

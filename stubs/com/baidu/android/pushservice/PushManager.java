// Stand-in for Baidu's push service (not served here): push is an outside service, so starting
// it does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}

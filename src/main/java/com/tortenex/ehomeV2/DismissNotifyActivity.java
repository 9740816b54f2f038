/*
 * Invisible activity that cancels the status-bar notification with id 1 and finishes at once;
 * getDismissIntent wraps it in a PendingIntent that a notification can fire.
 */
package com.tortenex.ehomeV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortenex.ehomeV2.ui.UIActivity;

/**
 * 此Activity為了[清除狀態列通知]，所開啟的無UI Activity。
 */
public class DismissNotifyActivity extends UIActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are cleared before super.onCreate so the base activity neither starts nor
		// binds the core service for this short-lived screen.
		super._startService = false;
		super._bindService = false;
		super.onCreate(savedInstanceState);
		
		// 清除通知Visible
		NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);		
		mNotifyMgr.cancel(1);
		
		// 這就終止
		finish();
	}

	public static PendingIntent getDismissIntent(int requestCode, Context context) {
		Intent i = new Intent(context, DismissNotifyActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
				
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK
		);
		
		// With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the PendingIntent made by
		// the previous call and builds a new one.
		return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void onCoreServiceBind() {
	}

}

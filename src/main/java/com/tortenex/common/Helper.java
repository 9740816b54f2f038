/*
 * Builds one instance of each helper category around a shared Context. It also records the app's
 * private files directory, with a trailing slash, as the base path. onDestroy releases the context
 * and every sub-helper. After that call, getContext, makeToastText and the helper fields must not
 * be used.
 */
package com.tortenex.common;

import android.content.Context;
import android.widget.Toast;

public final class Helper {
	private Context context;
	private final String basePath;
	
	public HelperHardware hw;
	public HelperString str;
	public HelperByte bytes;
	public HelperSecurity security;
	public HelperFormat fmt;
	public HelperNet net;
	
	public Helper(Context ctx, boolean dbgLog) {
		context = ctx;
		
		basePath = context.getFilesDir().getAbsolutePath() + "/";
		
		hw = new HelperHardware(context);
		str = new HelperString(context);
		bytes = new HelperByte(context);
		security = new HelperSecurity(context);
		fmt = new HelperFormat(context);
		net = new HelperNet(context);
	}
	
	public void onDestroy() {
		context = null;
		
		hw.onDestroy();
		str.onDestroy();
		bytes.onDestroy();
		security.onDestroy();
		fmt.onDestroy();
		net.onDestroy();
		
		hw = null;
		str = null;
		bytes = null;
		security = null;
		fmt = null;
		net = null;
		
		System.gc();
	}
	
	public Context getContext() {
		return context;
	}
	
	public String getBasePath() {
		return basePath;
	}
	
	/**
	 * An interrupt ends the wait early and is not passed on to the caller.
	 */
	public void sleep(long t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			
		}
	}
	
	public void makeToastText(int strId, int length) {
		Toast.makeText(context, context.getString(strId), length).show();
	}
}

/*
 * Base for the helper categories: it keeps the Context they use and requires each one to define
 * its own cleanup.
 */
package com.tortenex.common;

import android.content.Context;

public abstract class HelperBase {
	private Context context;
	
	public HelperBase(Context ctx) {
		context = ctx;
	}
	
	protected Context getContext() {
		return context;
	}
	
	public abstract void onDestroy();
}

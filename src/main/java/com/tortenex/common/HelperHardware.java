/*
 * Passes its Context to HelperBase and does nothing of its own when destroyed.
 */
package com.tortenex.common;

import android.content.Context;

/**
 * Holds no hardware state of its own yet; it is released with the other helpers.
 */
public class HelperHardware extends HelperBase {
	public HelperHardware(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void onDestroy() {
	}
}

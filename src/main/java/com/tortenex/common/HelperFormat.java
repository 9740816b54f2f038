/*
 * Formats numbers as text with exactly two decimal places, so 3.14159 gives "3.14" and 2 gives
 * "2.00". The formatter is dropped in onDestroy, so the toString methods cannot be used after that
 * call.
 */
package com.tortenex.common;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class HelperFormat extends HelperBase {
	private NumberFormat fmtFloat = new DecimalFormat("0.00");
	
	public HelperFormat(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void onDestroy() {
		fmtFloat = null;
	}
	
	public String toString(float val) {
		return fmtFloat.format(val);
	}
	
	public String toString(double val) {
		return fmtFloat.format(val);
	}
}

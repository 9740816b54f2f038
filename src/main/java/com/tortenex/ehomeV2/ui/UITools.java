/*
 * Converts dp to pixels using the context's display metrics and optionally owns the HelperBitmap
 * and HelperGUI instances that views reach through Bmp and Gui. onDestroy releases the images and
 * drops the context and metrics, after which DpToPx returns its input unscaled.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import com.tortenex.common.StkLog;

public class UITools {

	// log
	private static StkLog Log = new StkLog("UITools");
	
	private Context _context;
	private DisplayMetrics _metrics;
	
	public HelperBitmap Bmp;
	public HelperGUI Gui;

	public UITools(Context context, boolean isInitHelper) {
		_context = context;
		_metrics = _context.getResources().getDisplayMetrics();

		// With isInitHelper false, Bmp and Gui stay null, so callers must check them before use.
		if (isInitHelper) {
			Bmp = new HelperBitmap(context, this);
			Gui = new HelperGUI(context, this);
		}
	}
	
	public void onlyReleaseImage(){
		if(Bmp!=null)
			Bmp.release();
	}
	
    public void onDestroy() {
        if(Bmp!=null) 
            Bmp.release();
		Bmp = null;
		_context = null;
		_metrics = null;
    }

	public int DpToPx(float dp) {
		if(_metrics == null) {
			return (int) dp;
		}

		// Rounds to the nearest pixel: 50dp at density 2.75 gives 137.5 + 0.5, which truncates to
		// 138.
		return (int) (dp * _metrics.density + 0.5f);
	}
	
	public String getString(int resId, Object...formatArgs)
	{
		return _context.getString(resId, formatArgs);
	}
}

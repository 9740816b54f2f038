package com.tortenex.common;

import android.util.Log;

import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;

/**
 * Prefixes each message with this logger's class tag and its parents' tags. Every entry goes to
 * the Android log under the fixed "eHome" tag, and most also go to CoreService.writeDLog.
 */
public class StkLog
{

	// ######################
	// ## DEFINE VARIABLES ##
	// ######################
	private final String mAppTag  = "eHome";
	private final String mLogTag;

	private StkLog mParent = null;


	// ####################
	// ## CONSTRUCTORS ##
	// ####################
	public StkLog(Object clazz)
	{
		mLogTag = Tools.getClassName(clazz);
	}


	// ##########################
	// ## DEFINE PUBLIC METHOD ##
	// ##########################
	public void comboParentLog(StkLog parent)
	{
		// Calling this again replaces the parent. Passing null detaches it, so only this class tag
		// is printed.
		mParent = parent;
	}

	/**
	 * Get Full Tag
	 */
	public String getFullTag()
	{
		String thisTag = "[" + mLogTag + "]";
		if(mParent == null) return thisTag;
		// Parent tags come first, so a child "[B]" under parent "[A]" logs "[A][B]msg".
		// comboParentLog must never form a cycle, or this recursion never ends.
		return mParent.getFullTag() + thisTag;
	}

	/**
	 * Verbose log
	 */
	public void v(String msg)
	{
		String tag = getFullTag() + msg;
		Log.v(mAppTag, tag);
		CoreService.writeDLog("v", tag);
	}

	/**
	 * Verbose log
	 */
	public void v(String format, Object... args)
	{
		// String.format throws on a format/argument mismatch before anything is logged.
		String tag = getFullTag() + String.format(format, args);
		Log.v(mAppTag, tag);
		CoreService.writeDLog("v", tag);
	}

	/**
	 * Debug log
	 */
	public void d(String msg)
	{
		String tag = getFullTag() + msg;
		Log.d(mAppTag, tag);
		CoreService.writeDLog("v", tag);
	}

	/**
	 * Debug log, not written to the device log
	 */
	public void noDB_d(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.d(mAppTag, tag);
	}

	/**
	 * Debug log
	 */
	public void d(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.d(mAppTag, tag);
		CoreService.writeDLog("v", tag);
	}

	/**
	 * Information message
	 */
	public void i(String msg)
	{
		String tag = getFullTag() + msg;
		Log.i(mAppTag, tag);
		CoreService.writeDLog("i", tag);
	}

	/**
	 * Information message
	 */
	public void i(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.i(mAppTag, tag);
		CoreService.writeDLog("i", tag);
	}

	/**
	 * Warning message
	 */
	public void w(String msg)
	{
		String tag = getFullTag() + msg;
		Log.w(mAppTag, tag);
		CoreService.writeDLog("w", tag);
	}

	/**
	 * Warning message
	 */
	public void w(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.w(mAppTag, tag);
		CoreService.writeDLog("v", tag);
	}

	/**
	 * Warning message, not written to the device log
	 */
	public void noDB_w(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.w(mAppTag, tag);
	}

	/**
	 * Error message, not written to the device log
	 */
	public void noDB_e(String msg)
	{
		msg = getFullTag() + msg;
		Log.e(mAppTag, msg);
	}

	/**
	 * Error message
	 */
	public void e(String msg)
	{
		msg = getFullTag() + msg;
		Log.e(mAppTag, msg);
		CoreService.writeDLog("e", msg);
	}

	/**
	 * Error message, not written to the device log
	 */
	public void noDB_e(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.e(mAppTag, tag);
	}

	/**
	 * Error exception, not written to the device log
	 */
	public void noDB_e(Throwable t)
	{
		// If getMessage() returns null, string concatenation appends the text "null".
		Log.e(mAppTag, getFullTag() + t.getMessage());
		t.printStackTrace();
	}

	/**
	 * Error message
	 */
	public void e(String format, Object... args)
	{
		String tag = getFullTag() + String.format(format, args);
		Log.e(mAppTag, tag);
	}

	/**
	 * Error exception
	 */
	public void e(Throwable t)
	{
		String msg = getFullTag() + t.getMessage();
		Log.e(mAppTag, msg);
		t.printStackTrace();
		CoreService.writeDLog("e", msg);
	}
}

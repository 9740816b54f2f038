/*
 * String utilities built on the Context. They cover resource lookup by id or by name,
 * file-extension and number parsing, and timestamp formatting. They also convert between hex text,
 * decimal text and byte arrays.
 */
package com.tortenex.common;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class HelperString extends HelperBase {
	public HelperString(Context ctx) {
		super(ctx);
	}
	
	public String get(int resId) {
		return getContext().getString(resId);
	}
	
	public String get(int resId, Object... objects) {
		return getContext().getString(resId, objects);
	}
	
	/**
	 * Looks up a string resource whose name is the lowercased key. When no such resource exists,
	 * the key itself is returned.
	 */
	public String get(String strKey) {
		int resId = getContext().getResources().getIdentifier(strKey.toLowerCase(), "string", getContext().getPackageName());
		
		if(resId == 0) {
			return strKey;
		}
		
		return getContext().getString(resId);
	}
	
	/**
	 * Uses the same lookup, but returns defString when no resource matches.
	 */
	public String get(String strKey, String defString)
	{
		int resId = getContext().getResources().getIdentifier(strKey.toLowerCase(), "string", getContext().getPackageName());
		
		if(resId == 0) {
			return defString;
		}
		
		return getContext().getString(resId);
	}
	
	/**
	 * The extension keeps its dot: "a.tar.gz" gives ".gz", and a name without a dot gives an empty
	 * string.
	 */
	public String getFileExtName(String fileName) {
		int extNameStartIdx = fileName.lastIndexOf(".");
		
		if(extNameStartIdx < 0) {
			return "";
		}
		
		return fileName.substring(extNameStartIdx, fileName.length());
	}
	
	/**
	 * A leading 0x, in either case, selects base 16, so "0x1F" and "0X1F" both give 31. Anything
	 * else is parsed as decimal, and invalid text throws NumberFormatException.
	 */
	public int parseToInt(String numStr) {
		String workNumStr = numStr.toLowerCase();
		
		boolean isHex = workNumStr.indexOf("0x") == 0;
		if(isHex) {
			workNumStr = workNumStr.substring(2);
		}
		
		return Integer.parseInt(workNumStr, isHex ? 16 : 10);
	}
	
	/**
	 * The timestamp is in seconds. The output uses a 12-hour clock with an AM/PM marker, and any
	 * failure yields an empty string.
	 */
	public String parseTimestamp(long timestamp, boolean isUtc) {
		String dateStr = "";
		
		try {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(timestamp * 1000L);
			
			// Subtracting the zone and daylight offsets makes the local-time formatter show the
			// UTC wall-clock time of the instant.
			if(!isUtc) {
				int offset = ((myCal.get(Calendar.ZONE_OFFSET) + myCal.get(Calendar.DST_OFFSET)));
				myCal.add(Calendar.MILLISECOND, -offset);
			}
			
			dateStr = DateFormat.format("yyyy/MM/dd a hh:mm:ss", myCal.getTime()).toString();
		} catch (Exception e) {
			dateStr = "";
		}
		
		return dateStr;
	}
	
	/**
	 * Computes the day of the week from a seconds timestamp in the default time zone, from Sunday
	 * as 0 through Saturday as 6.
	 */
	public int parseWeekIndex(long timestamp) {
		int result = 0;
		
		try {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(timestamp * 1000L);
			
			result = myCal.get(Calendar.DAY_OF_WEEK) - 1;
		} catch (Exception e) {
			result = 0;
		}
		
		return result;
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	/**
	 * Expects an even number of hex digits; for example, "0AFF" gives the bytes 0x0A and -1.
	 */
	public byte[] toByteArray(String srcStr) {
		byte[] result = new byte[srcStr.length()/2];
		
		int index = 0;
		
		for(int i=0; i < srcStr.length();)
		{
			String byteStr = srcStr.substring(i, i+2);
			i+=2;
			
			result[index++] = (byte)Integer.parseInt(byteStr, 16);
		}
		
		return result;
	}
	
	/**
	 * Writes the decimal value big-endian into len bytes; for example, "258" with len 2 gives 1
	 * and then 2.
	 */
	public byte[] toByteArray(String intStr, int len) {
		long intVal = Long.parseLong(intStr);
		
		byte[] result = new byte[len];
		
		for(int i=0; i < len; i++) {
			long div = (long)Math.pow(256, len-1-i);
			
			result[i] = (byte) Math.floor(intVal / div);
			
			intVal = intVal % div;
		}
		
		return result;
	}
	
	/**
	 * Parses big-endian hex: "0102" gives 1*256 + 2 = 258. The input is lowercased first, and a
	 * trailing odd digit is ignored.
	 */
	public int toInt(String srcStr) {
		int result = 0;
		
		int convertlen = srcStr.length() / 2;
		
		byte[] srcBytes = srcStr.toLowerCase().getBytes();
		for (int i = 0; i < convertlen; i++) {
			int value = hexByteToInt(srcBytes[i*2+0]) * 16 + hexByteToInt(srcBytes[i*2+1]);
			result += value * Math.pow(256, convertlen-1-i);
		}
		
		return result;	
	}
	
	/**
	 * Maps an ASCII hex digit to a value from 0 to 15.
	 */
	private int hexByteToInt(byte data) {
		int result = 0;
		
		if(data >= 48 && data <= 57) {
			result = data - 48;
		}
		else if(data >= 65 && data < 70) {
			result = data - 65 + 10;
		}
		else {
			result = data - 97 + 10;
		}
		
		return result;
	}
}

/*
 * Computes MD5 hex digests of strings for holders of a HelperSecurity, and logs through its own
 * StkLog when the digest is unavailable.
 */
package com.tortenex.common;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HelperSecurity extends HelperBase {
	private static StkLog Log = new StkLog("HelperSecurity");
	
	public HelperSecurity(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void onDestroy() {
	}
	
	/**
	 * The MD5 of the UTF-8 bytes as 32 hex digits; empty when MD5 is not available.
	 */
	public String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff turns each signed byte into 0 to 255, so byte -1 prints as ff and
			// byte 10 as 0a.
			for (byte b : md.digest(str.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
			return "";
		}
	}
}

/*
 * Integer-to-network conversions: it packs an int into an IPv4 address and rebuilds 16-, 32- and
 * 64-bit values byte by byte.
 */
package com.tortenex.common;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HelperNet extends HelperBase {
	public HelperNet(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	/**
	 * The lowest byte becomes the first octet, so 0x04030201 yields 1.2.3.4.
	 */
	public InetAddress intToInet(int value) {
		byte[] bytes = new byte[4];
		
		for(int i=0; i < bytes.length; i++) {
			bytes[i] = byteOfInt(value, i);
		}
		
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException unknownHostException) {
			return null;
		}
	}
	
	/**
	 * A which of 0 selects the lowest 8 bits, and a which of 3 selects the highest.
	 */
	public byte byteOfInt(int value, int which) {
	    int shift = which * 8;
	    return (byte) (value >> shift);
	}
	
	/**
	 * The high and low bytes are recombined in their original order. The result is therefore the
	 * low 16 bits of the input; for example, 0x12345 gives 0x2345.
	 */
	public int htons(int hostshort) {
		int[] shortBytes = new int[]{
				(hostshort >> 8) & 0xFF, 
				hostshort & 0xFF
		};
		
		return shortBytes[0] * 256 + shortBytes[1];
	}
	
	/**
	 * Works the same way for 32 bits and returns the low 32 bits as a non-negative value.
	 */
	public long htonl(long hostlong) {
		long[] longBytes = new long[]{
				(hostlong >> 24) & 0xFF, 
				(hostlong >> 16) & 0xFF, 
				(hostlong >> 8) & 0xFF, 
				hostlong & 0xFF
		};
		
		return (long)(longBytes[0] * Math.pow(256, 3) + 
				longBytes[1] * Math.pow(256, 2) + 
				longBytes[2] * 256 + 
				longBytes[3]);
	}
	
	/**
	 * All eight bytes are put back in their original positions, so the result equals the input.
	 */
	public long htonll(long hostlonglong) {
		long[] longBytes = new long[]{
				(hostlonglong >> 56) & 0xFF,
				(hostlonglong >> 48) & 0xFF,
				(hostlonglong >> 40) & 0xFF,
				(hostlonglong >> 32) & 0xFF,
				(hostlonglong >> 24) & 0xFF,
				(hostlonglong >> 16) & 0xFF,
				(hostlonglong >> 8) & 0xFF,
				hostlonglong & 0xFF
		};
		
		long result = 0;
		for(int i=0; i < longBytes.length; i++) {
			result += (longBytes[i] << (8 * (7-i)));
		}
		
		return result;
	}
}

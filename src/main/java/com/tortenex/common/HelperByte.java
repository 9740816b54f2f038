/*
 * Converts raw bytes, from arrays or from a CircularBuffer, into hex dumps, strings and unsigned
 * big-endian numbers. The CircularBuffer variants read through get and getInt, so offsets count
 * from the oldest unread byte.
 */
package com.tortenex.common;

import android.content.Context;

public class HelperByte extends HelperBase {
	public HelperByte(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	/**
	 * Produces uppercase hex pairs joined by colons; for example, bytes 0x0A and -1 give "0A:FF".
	 */
	public String toString(byte[] buffer, int offset, int length) {
		StringBuilder builder = new StringBuilder();
		
		int indexEnd = offset + length;
		for (int i = offset; i < indexEnd; i++) {
			int byteVal = buffer[i] < 0 ? buffer[i] + 256 : buffer[i];
			builder.append(String.format("%02X", byteVal));
			
			if(i != indexEnd-1) {
				builder.append(":");
			}
		}
		
		return builder.toString();
	}
	
	public String toString(byte[] buffer) {
		return toString(buffer, 0, buffer.length);
	}
	
	public String toString(CircularBuffer buffer, int offset, int length) {
		StringBuilder builder = new StringBuilder();
		
		int indexEnd = offset + length;
		for (int i = offset; i < indexEnd; i++) {
			int byteVal = buffer.get(i) < 0 ? buffer.get(i) + 256 : buffer.get(i);
			builder.append(String.format("%02X", byteVal));
			
			if(i != indexEnd-1) {
				builder.append(":");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Stops at the first zero byte or after length bytes, whichever comes first, and decodes with
	 * the platform default charset.
	 */
	public String toRealString(CircularBuffer buffer, int offset, int length) {
		int nullPos;
		for(nullPos=0; nullPos < length; nullPos++) {
			if(buffer.get(offset + nullPos) == 0) {
				break;
			}
		}
		
		byte[] str = new byte[nullPos];
		for (int i = 0; i < nullPos; i++) {
			str[i] = buffer.get(offset + i);
		}
		
		return new String(str);
	}
	
	/**
	 * Keeps every byte, zeros included, and decodes with the platform default charset.
	 */
	public String toRealString(byte[] buffer) {
		byte[] str = new byte[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			str[i] = buffer[i];
		}
		
		return new String(str);
	}
	
	/**
	 * Reads an unsigned big-endian value: bytes 0x01 and 0x02 give 1*256 + 2 = 258. Each term is
	 * computed as a double and added into the long result.
	 */
	public long toInt(CircularBuffer buffer, int offset, int length) {
		long result = 0;
		
		for(int i=0; i < length; i++) {
			int byteVal = buffer.getInt(i + offset);
			result += byteVal * Math.pow(256, length-1-i);
		}

		return result;
	}
	
	public String toIntStr(CircularBuffer buffer, int offset, int length) {
		return String.valueOf(toInt(buffer, offset, length));
	}
	
	/**
	 * Returns the unsigned value 0..255 of a byte.
	 */
	public int toInt(byte b) {
		return b < 0 ? b + 256 : b;
	}
}

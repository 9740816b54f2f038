/*
 * Holds a controllable device's type and a MAC value extended with a generated key, and parses hex
 * MAC strings into bytes.
 */
package com.tortenex.service;

import com.tortenex.ehomeV2.Tools;

public class CtrlableInfo {

	public String type;
	public String mac;

	public CtrlableInfo(String type, String mac) {
		this.type = type;
		// Stored as the MAC, an underscore, then the key from Tools.generateMacKey.
		this.mac = mac + "_" + Tools.generateMacKey(mac);
	}

	/**
	 * Expects an even number of hex digits with no separators: "A1B2" gives bytes 0xA1 and 0xB2;
	 * an odd length or a colon throws.
	 */
	public byte[] macStrToByteArray(String macStr) {
		byte[] mac = new byte[macStr.length() / 2];
		for (int i = 0, index = 0; i < macStr.length(); i += 2, index++)
			mac[index] = (byte) Integer.parseInt(macStr.substring(i, i + 2),
					16);
		return mac;
	}
}

// Stand-in for the IP-camera SDK's shared values (a device's SDK, not to be had): the camera
// being opened.
package com.ipcamer.demo.utils;

public class SystemValue {
	public static String deviceId;
	public static String deviceName;
	public static String devicePass;
}

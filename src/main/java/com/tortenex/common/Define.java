/*
 * Shared constants and global switches: the SSDP discovery request, UI sizes, input and rule
 * limits, connection timeouts and retry counts, and feature flags. The non-final booleans can be
 * changed at run time by other code.
 */
package com.tortenex.common;

public class Define {
	public static final String MSearchUuid = "0622707c-da97-4286-cafe-001ff3590148";
	public static final String MSearchIp = "239.255.255.250";
	public static final int MSearchPort = 1900;
	public static final String MSearchLocationKey = "LOCATION: http://";
	/**
	 * SSDP M-SEARCH request sent to the multicast group. Each header line ends in CRLF and a blank
	 * line ends the message. MX:3 lets devices delay their reply by up to 3 seconds.
	 */
	public static final String MSearchContent = 
			"M-SEARCH * HTTP/1.1\r\n" +
			"Host:" + MSearchIp + ":" + String.valueOf(MSearchPort) + "\r\n" +
			"ST:uuid:" + MSearchUuid + "::upnp:rootdevice\r\n" +
			"Man:\"ssdp:discover\"\r\n" +
			"MX:3\r\n" +
			"\r\n";
	
	public static final int BorderSize = 4;
	public static final int CornerSize = 6;
	
	public static final int MAX_TEXT_INPUT_LENGTH = 30;
	public static final int MAX_RULE_SIZE = 15;
	public static final int MAX_RULE_SIZE_BIG = 50;
	public static boolean ENABLE_MSEARCH = true;
	public static final int REALTIME_CAMERA_STREAM_TIMEOUT = 3;
	public final static int GATEWAY_MAX_CONNECT_WAITING_TIME = 30;
	public final static int CLOUD_MAX_CONNECT_WAITING_TIME = 40;
	public static final int CONNECTOR_MAX_RETRY_COUNT = 3;
	public static final int CONNECTOR_MAX_RETRY_DELAY_SEC = 3;
	public static final int CONNECTOR_RECONNECT_PERIOD = 1000;
	public static final int CONNECTOR_WAIT_CONNECTING_TIMEOUT = 10000;
	public static boolean CN = false;
	public static boolean DEBUG = false;
	public static boolean COMMUNITY_MODE = false;
	public static boolean MQTT = false;
	public static boolean NEUTRAL_VERSION = false;
	public static boolean NORMAL_ALARM_SOUND = true;
	/**
	 * This value is computed once when the class loads, so changing CN afterwards does not change
	 * SERVER_IP.
	 */
	public static String SERVER_IP = CN ? "203.0.113.10" : "cloud.example";
	public static final int SIZE_PER_BIG_FILE_CMD = 1400;
	public static final String ACTION_GCM_MESSAGE = "action_gcm_message";
	public static final String EXTRA_GCM_MESSAGE = "extra_gcm_message";
}

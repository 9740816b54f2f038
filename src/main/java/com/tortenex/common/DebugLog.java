/*
 * Plain holder for one debug log entry, with fields matching the DLog table columns.
 */
package com.tortenex.common;

public class DebugLog {
	public String Id;
	
	public String Level;
	public String Desc;
	public String Time;
}

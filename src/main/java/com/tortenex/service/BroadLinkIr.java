/*
 * Serializable holder for the fields of a BroadLinkIr entry.
 */
package com.tortenex.service;

import java.io.Serializable;

public class BroadLinkIr implements Serializable {

	public String mac;
	public String password;
	public int subDevice;
	public String alias;

	public int id;
	public String key;
}

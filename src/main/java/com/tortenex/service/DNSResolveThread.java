/*
 * Resolves a host name on its own thread; get returns null until the lookup succeeds, and stays
 * null if it fails.
 */
package com.tortenex.service;

import java.net.InetAddress;

public class DNSResolveThread extends Thread {

	InetAddress _addr = null;
	String _ip = null;

	public DNSResolveThread(String ip) {
		_ip = ip;
	}

	@Override
	public void run() {
		try {
			set(InetAddress.getByName(_ip));
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized so that the value set by the worker thread is visible to the thread calling
	 * get.
	 */
	public synchronized void set(InetAddress addr) {
		_addr = addr;
	}

	public synchronized InetAddress get() {
		return _addr;
	}
}

/*
 * Keeps a key-value file from the app's base directory in memory as java.util.Properties. The
 * constructor creates the file if it is missing and then loads it. get, set, remove and clear
 * change only the in-memory copy until save rewrites the whole file. After onDestroy, or if setup
 * failed before the Properties object existed, get returns an empty string and set, remove and
 * clear do nothing.
 */
package com.tortenex.common;

import com.tortenex.service.CoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Set;

public class ManagerIni {
	private CoreService _service;
	private Properties properties;
	private String filePath;
	
	private StkLog Log = new StkLog("ManagerIni");
	
	public ManagerIni(CoreService service, String fileName) {
		_service = service;
		
		try {
			File file = new File(_service.helper.getBasePath(), fileName);
			
			if(!file.exists()) {
				file.createNewFile();
			}
			
			filePath = file.getAbsolutePath();
			
			properties = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		} catch (Exception ex) {
			Log.e(ex);
		}
	}
	
	public void onDestroy() {
		properties = null;
		filePath = null;
	}
	
	public void save() {
		try (FileOutputStream out = new FileOutputStream(filePath, false)) {
			properties.store(out, null);
		} catch (Exception ex) {
			Log.e(ex);
		}
	}
	
	public String get(String key, String defaultValue) {
		if(properties == null) {
			return "";
		}
		
		return properties.getProperty(key, defaultValue);
	}
	
	public void set(String key, String value) {
		if(properties == null) {
			return;
		}
		
		properties.setProperty(key, value);
	}
	
	public void remove(String key) {
		if(properties == null) {
			return;
		}
		
		properties.remove(key);
	}
	
	/**
	 * Returns a live view of the keys that reflects later set and remove calls.
	 */
	public Set<Object> getKeySet() {
		return properties.keySet();
	}
	
	public void clear() {
		if(properties == null) {
			return;
		}
		
		properties.clear();
	}
}

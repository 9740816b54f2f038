/*
 * Section-based settings stored in settings.ini through ManagerIni. Each section and key pair is
 * flattened into one name of the form section_key. Changes stay in memory until save is called.
 * The constants hold the setting key names and the default account names.
 */
package com.tortenex.common;

import android.content.Context;

import com.tortenex.service.CoreService;

import java.util.ArrayList;
import java.util.Iterator;

public class ManagerSettings {
	private ManagerIni ini;
	private Context context;
	
	public static final String KEY_ENG_NAME = "ENGINEER_NAME";
	public static final String KEY_ENG_PWD = "ENGINEER_PASSWORD";
	
	public static final String KEY_ADMIN_NAME = "ADMIN_NAME";
	public static final String KEY_ADMIN_PWD = "ADMIN_PASSWORD";
	
	public static final String KEY_USER_NAME = "USER_NAME";
	public static final String KEY_USER_PWD = "USER_PASSWORD";
	
	public static final String DefaultEngineerName = "engineer";
	public static final String DefaultEngineerPassword = "YOUR_ENGINEER_PASSWORD";
	
	public static final String DefaultAdminName = "admin";
	
	public static final String DefaultUserName = "user";

	private StkLog Log = new StkLog("ManagerSettings");
	private boolean isEngineer = false;
	private boolean isAdmin = false;
	
	public ManagerSettings(CoreService service) {
		context = service;
		
		ini = new ManagerIni(service, "settings.ini");
	}
	
	/**
	 * For example, section "net" with key "port" is stored as "net_port".
	 */
	private String getCurKey(String section, String key) {
		return section + "_" + key;
	}
	
	public void onDestroy() {
		context = null;
		ini.onDestroy();
		ini = null;
	}
	
	public void set(String section, String key, String val) {
		// Only the section and key are logged, never the value.
		Log.v("[Set] Section=" + section + ", key=" + key);
		
		ini.set(getCurKey(section, key), val);
	}
	
	public String get(String section, String key, String defVal) {
		return ini.get(getCurKey(section, key), defVal);
	}
	
	public void remove(String section, String key) {
		Log.w("[Remove] Section=" + section + ", key=" + key);
		
		ini.remove(getCurKey(section, key));
	}
	
	public void save() {
		Log.v("[Save]");
		
		ini.save();
	}
	
	/**
	 * Returns the key part of every stored name that starts with the section plus an underscore.
	 * Because section names may contain underscores, keys of section "a_b" also appear under
	 * section "a"; for example, "a_b_c" is listed as "b_c".
	 */
	public ArrayList<String> getKeyList(String section) {
		ArrayList<String> result = new ArrayList<String>();
		
		Iterator<Object> iter = ini.getKeySet().iterator();
		if(iter == null) {
			return result;
		}
		
		try {
			while(iter.hasNext()) {
				String curKey = iter.next().toString();
				
				if(curKey.indexOf(section + "_") == 0) {
					result.add(curKey.substring(section.length()+1));
				}
			}
		} catch (Exception ex) {
			Log.e(ex);
		}
		
		return result;
	}
}

/*
 * Wraps the app's default SharedPreferences. Reads go straight to the stored values. Writes are
 * staged on one editor made in the constructor and are saved only when commit() is called, so
 * values that have not been committed are not seen by reads. The constants are the keys used for
 * account, server, gateway, scenario and version settings.
 */
package com.tortenex.ehomeV2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferencesWrap
{
	private SharedPreferences _sharedPrefs;
	private SharedPreferences.Editor _editor;
	private Context _context;

	public PreferencesWrap(Context con)
	{
		_context = con;
		_sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
		_editor = _sharedPrefs.edit();
	}

	/**
	 * True only when both the username and the password are stored and non-empty. A missing key
	 * reads as "", so an account with no saved password counts as absent.
	 */
	public boolean isHasAccount()
	{
		String username = getString(Pref_Username, "");
		String password = getString(Pref_Password, "");
		return (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password));
	}

	public String getString(String key, String defValue)
	{
		return _sharedPrefs.getString(key, defValue);
	}

	/**
	 * The default string resource is looked up on every call, even when the key exists.
	 */
	public String getString(String key, int defStringResId)
	{
		return _sharedPrefs.getString(key, _context.getString(defStringResId));
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		return _sharedPrefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue)
	{
		return _sharedPrefs.getInt(key, defValue);
	}

	public void putString(String key, String value)
	{
		_editor.putString(key, value);
	}

	public void putInt(String key, int value)
	{
		_editor.putInt(key, value);
	}

	public void commit()
	{
		// Saves all staged writes synchronously on the calling thread. The success result of
		// commit is discarded.
		_editor.commit();
	}

	public static final String Pref_Username = "key_cfg_system_account_username";
	public static final String Pref_Password = "key_cfg_system_account_password";
	public static final String Pref_AlwaysNeedLogin = "key_cfg_system_always_need_login";
	public static final String Pref_CloudIp = "key_cfg_system_server_ip";
	
	public static final String Pref_CloudPortIdx = "Pref_CloudPortIdx";
	public static final String Pref_CtrlableGateway = "Pref_CtrlableGateway";
	public static final String Pref_Scenario = "Pref_Scenario";
	public static final String Pref_Ver = "Pref_Ver";
	public static final String Pref_AppVer = "Pref_AppVer";
	public static final String Pref_Guid = "Pref_Guid";
}

/*
 * Extends JSONObject with a one-pair constructor and a string lookup that falls back to a default.
 */
package com.tortenex.ehomeV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 將org.json套件的JsonObject使用上更方便
 */
public class JsonHelper extends JSONObject {
	public JsonHelper(String key, String value) throws JSONException {
		this.put(key, value);
	}
	
	public JsonHelper() throws JSONException {
		super();
	}
	
	public JsonHelper(String json) throws JSONException {
		super(json);
	}
	
	public String getString(String key, String value) {
		try {
			// Any throwable, such as the JSONException for a missing key, makes the method return
			// value instead.
			return this.getString(key);
		} catch (Throwable t) {
			return value;
		}
	}
}

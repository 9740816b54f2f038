/*
 * Sends node alias requests to the cloud server over HTTP POST, active only when Define.MQTT is
 * off. A JSON payload with Guid, account, the lowercase MD5 of the password and extra key/value
 * pairs is passed through Tools.encodeParam and then URL-encoded into the Data query parameter. An
 * AsyncTask posts it, and on an HTTP 200 reply the body is taken as the node's alias: if it
 * differs from the raw alias, the node is updated and the service is notified.
 */
package com.tortenex.service;

import android.os.AsyncTask;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.node.Node;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHelper {

	private static int Port = 80;

	// log
	private static StkLog Log = new StkLog("CloudHelper");

	// //////////////////////////////////////////////////////////////////// \\
	// private functions. //
	// //////////////////////////////////////////////////////////////////// \\
	private static String getMD5(byte[] str) {
		String s = "";

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(str);

			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02X", b & 0xff));
			s = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
		}

		return s;
	}

	private static void sendUrlContext(final CoreService service, String phpPage, String phpCmd, String params, final IOnSendResultListener listener) {
		final String url = String.format("http://%s:%d/en-us/%s/%s?Data=%s", service.getCloudIp(), Port,
				phpPage, phpCmd, params);

		// the Data part carries the account credentials, so it is kept out of the log
		Log.i("sendUrlContext, Url[" + url.substring(0, url.indexOf('?')) + "]");
		// doInBackground runs off the UI thread, and onPostExecute delivers the result on the UI
		// thread.
		new AsyncTask<Void, Void, String>() {
			// Set only on an HTTP 200 reply, so the listener never sees a failed request; the body
			// it receives may still be empty.
			private boolean pass = false;

			@Override
			protected String doInBackground(Void... params) {
				String str = "";

				try {
					HttpClient client = new DefaultHttpClient();
					client.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
					HttpPost httpPost = new HttpPost(url);

					HttpResponse resp = client.execute(httpPost);
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						pass = true;
						HttpEntity httpEntity = resp.getEntity();

						str = EntityUtils.toString(httpEntity);
					} else {
						Log.e("sendUrlContext failed");
					}
				} catch (Exception ex) {
					Log.e(ex);
				}

				return str;
			}

			@Override
			protected void onPostExecute(String result) {
				if (pass && listener != null)
					listener.onGetResult(result);
			}
		}.execute(null, null, null);
	}
	
	private static JSONObject generateJson(CoreService service, String... pairs)
	{
		final String guid = service.getGuid();
		final String user = service.getUserName();
		final String pwd = getMD5(service.getPassword().getBytes()).toLowerCase(Locale.getDefault());
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("Guid", guid);
			json.put("Account", user);
			json.put("Password", pwd);
			// pairs must alternate key and value with an even count; an odd count makes pairs[i +
			// 1] run past the array.
			for(int i=0; i<pairs.length; i+=2)
			{
				json.put(pairs[i], pairs[i + 1]);
			}
		}
		catch (JSONException e)
		{
			Log.e(e);
		}
		
		return json;
	}

	// //////////////////////////////////////////////////////////////////// \\
	// public functions. //
	// //////////////////////////////////////////////////////////////////// \\
	public static void syncNodeAliasToCloud(final CoreService service, final Node node)
	{
		if(Define.MQTT)
			return;
		
		Log.i("syncNodeAliasToCloud");

		JSONObject json = generateJson(service, "NodeMac", node.getMac(), "Alias", node.getRawAlias());
		if (json == null) {
			Log.e("jsonObject == null, syncNodeAliasToCloud failed.");
			return;
		}

		String params = Tools.encodeParam(json.toString());
		try
		{
			// If UTF-8 encoding fails, the string from encodeParam is sent as it is.
			params = URLEncoder.encode(params, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e);
		}
		
		sendUrlContext(service, "Sync", "SetAlias", params, new IOnSendResultListener()
		{
			@Override
			public void onGetResult(String result)
			{
				// The server's reply becomes the alias only when it differs from the current raw
				// alias, which avoids a redundant notification.
				if(result.compareTo(node.getRawAlias())==0)
					return;
				
				node.setAlias(result);
				service.notifyNodeStatusChanged(node);
			}
		});
	}
	
	public static void syncNodeAliasFromCloud(final CoreService service, final Node node)
	{
		if(Define.MQTT)
			return;
		
		Log.i("syncNodeAliasFromCloud. Mac=" + node.getMac());
		
		JSONObject json = generateJson(service, "NodeMac", node.getMac());
		if (json == null)
		{
			Log.e("jsonObject == null, syncNodeAliasFromCloud failed.");
			return;
		}
		
		String params = Tools.encodeParam(json.toString());
		try
		{
			params = URLEncoder.encode(params, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e);
		}
		
		// Same flow as the SetAlias request, without an Alias pair; the reply is applied the same
		// way.
		sendUrlContext(service, "Sync", "GetAlias", params, new IOnSendResultListener()
		{
			@Override
			public void onGetResult(String result)
			{
				if(result.compareTo(node.getRawAlias())==0)
					return;
				
				node.setAlias(result);
				service.notifyNodeStatusChanged(node);

			}
		});
	}

	// ////////////////////////////////////////////////////////////////// \\
	// interface \\
	// ////////////////////////////////////////////////////////////////// \\

	private interface IOnSendResultListener {
		public void onGetResult(String result);
	}
}

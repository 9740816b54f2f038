/*
 * Registers the device for push messages and reports its token to the cloud push server. The
 * constructor takes credentials from the CoreService passed as context. doRegistration then picks
 * Firebase, where it stores the token and posts it in the background, or otherwise Baidu push;
 * unRegistration clears the stored token and posts a delete. sendRegIdToServer builds the device
 * JSON, encodes it into the URL and records the outcome in the service's pushServerState.
 */
package com.tortenex.service.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmHelper {
	private StkLog Log = new StkLog(this.getClass().getSimpleName());
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_SENDER_ID = "sender_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
	private CoreService _service;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String SERVER_URL_HEADER = "http://";
	public static final String SERVER_PORT = "";
	public static final String SERVER_REG_URL_PATH =
			Define.MQTT ? "/PushMsg/Android?Data=" : "/en-us/PushMsg/Android?Data=";
	public static final String SERVER_UNREG_URL_PATH =
			Define.MQTT ? "/PushMsg/AndroidDelete?Data=" : "/en-us/PushMsg/AndroidDelete?Data=";

	Context mContext;
	String regid;
	private String account = "";
	private String md5Pw = "";

	/**
	 * The context must be a CoreService; any exception here is swallowed, leaving account and
	 * md5Pw as empty strings.
	 */
	public FcmHelper (Context c) {
		try {
			_service = (CoreService) c;
			mContext = c;

			if (Define.MQTT) {
				account = "stk";
				// getMD5 returns 32 uppercase hex digits; in this branch they are lowercased and
				// only the first 15 are kept.
				md5Pw = getMD5("PASSWORD_PLACEHOLDER".getBytes()).toLowerCase(Locale.getDefault()).substring(0,15);
			} else {
				account = _service.getUserName();
				md5Pw = getMD5(_service.getPassword().getBytes()).toLowerCase(Locale.getDefault());
			}
		} catch (Exception ex) {
		}
	}

	public void doRegistration(Context context) {

		//Select FCM or Baidu
		this.mContext = context;
		PreferencesWrap pw = new PreferencesWrap(context);
		// Without MQTT, registration stops unless an account is saved; with MQTT it always
		// proceeds.
		if (!Define.MQTT && !pw.isHasAccount()) {
			Log.w("No Account, don't reg push message token");
			return;
		}

		if (!Define.CN && Tools.isSupportGooglePlayService(context)) {
			Log.i("Start FCM Push service");

			// The token from Firebase may be null; it is still stored, and the background send
			// then stops in getJSONDeviceInfo.
			regid = FirebaseInstanceId.getInstance().getToken();
			storeRegistrationId(regid);

			sendRegIdToServerInBackground(false, true);

		} else {
			Log.i("Start BAIDU Push service");

			// Baidu push is started with the api_key meta-data value; this branch stores and sends
			// no token.
			PushManager.startWork(context, 0, Utils.getMetaValue(context, "api_key"));
		}
	}

	public void unRegistration(Context context){
		mContext = context;
		// The old token is read into regid before the stored value is cleared, so the delete
		// request still names the token being removed.
		regid = getGCMPreferences(context).getString(PROPERTY_REG_ID, null);

		storeRegistrationId("");
		sendRegIdToServerInBackground(true, true);
	}

	/**
	 * Sends the registration ID to the push server on a background thread.
	 */
	public void sendRegIdToServerInBackground(final boolean isDelete, final boolean isGCM){
		// Runs the request off the main thread; the returned text is empty or an error message and
		// is only logged.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// For deletes, the state is set to push_off before the request, whichever push
					// service is in use.
					if (isDelete) {
						if (Define.CN || !Tools.isSupportGooglePlayService(mContext)) {
							CoreService.getInstance().pushServerState = "push_off";
						}
						CoreService.getInstance().pushServerState = "push_off";
					}
				} catch (Exception ex) {
				}
				String msg = "";
				try {
					sendRegIdToServer(isDelete,isGCM);
				} catch (Exception e) {
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i("[sendRegIdToServerInBackground][onPostExecute] "+msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	public void storeRegistrationId(String regId) {
		// This method and getGCMPreferences both read mContext, so callers must set it first, as
		// doRegistration and unRegistration do.
		final SharedPreferences prefs = getGCMPreferences(mContext);
		int appVersion = getAppVersion();
		Log.i("Saving regId=" + regId);
		Log.i("On App version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putString(PROPERTY_SENDER_ID, SENDER_ID);
		editor.commit();
	}

	/**
	 * Registers or unregisters the registration ID at the push server over HTTP.
	 */
	private void sendRegIdToServer(boolean isDelete, boolean isGCM) {
		Log.i("sendRegIdToServer");
		JSONObject jo = getJSONDeviceInfo();
		if (jo == null) {
			Log.e("NG, skip sendRegIdToServer.");
			return;
		}

		// The JSON goes through Tools.encodeParam and is then URL-encoded as UTF-8 so that it can
		// sit in the Data query parameter.
		String msgData = Tools.encodeParam(jo.toString());
		try {
			msgData = URLEncoder.encode(msgData, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			Log.e(ex);
		}
		String url;
		// The request goes over plain http to the service's cloud IP and takes the delete or
		// register path, each ending in "?Data=".
		if (isDelete)
			url = SERVER_URL_HEADER + _service.getCloudIp() + SERVER_UNREG_URL_PATH + msgData;
		else
			url = SERVER_URL_HEADER + _service.getCloudIp() + SERVER_REG_URL_PATH + msgData;

		// the Data part carries the account credentials, so it is kept out of the log
		Log.i("sendRegIdToServer, Url="+url.substring(0, url.indexOf('?')));
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// On HTTP 200 the state becomes push_off for deletes, and otherwise gpush_on or
			// bpush_on by isGCM. Any other status sets gpush_off or bpush_off, and a thrown
			// exception leaves the state unchanged.
			HttpResponse response = httpClient.execute(httpPost);
			// when get 200
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.i("sendRegIdToServer OK");
				CoreService.getInstance().pushServerState = isDelete ? "push_off" : (isGCM ? "gpush_on" : "bpush_on");
			} else {
				Log.e("sendRegIdToServer failed");
				CoreService.getInstance().pushServerState = (isGCM ? "gpush_off" : "bpush_off");
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The context argument is not used; the private preferences file named after CoreService
		// is opened through mContext.
		return mContext.getSharedPreferences(CoreService.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			// The versionCode is saved beside the token; a missing package becomes a
			// RuntimeException.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private String getMD5(byte[] byte_data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(byte_data);
			StringBuilder sb = new StringBuilder();
			byte byteData[] = md.digest();
			for (byte b : byteData) {
				// Each digest byte is masked to 0-255 and printed as two uppercase hex digits, so
				// the 16-byte MD5 becomes 32 characters.
				sb.append(String.format("%02X", (b & 0xFF)));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
			return "";
		}
	}

	private JSONObject getJSONDeviceInfo() {
		String location = "";
		String phoneSystemVersion = "";
		String appVersion = null;
		String token = regid;
		JSONObject jo = new JSONObject();

		// A null token makes sendRegIdToServer skip the request entirely.
		if (token == null) {
			Log.e("Token is empty.");
			return null;
		}

		location = _service.getString(R.string.app_lang_name);
		try {
			PackageInfo pInfo = _service.getPackageManager().getPackageInfo(_service.getPackageName(), 0);
			// If the package lookup fails, appVersion stays null, and JSONObject.put with a null
			// value removes the key, so AppVersion is then left out.
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//Should never happened.
		}

		PreferencesWrap pw = new PreferencesWrap(_service);
		String guid = _service.getGuid();
		phoneSystemVersion = pw.getString("Pref_Ver", "");

		try {
			jo.put("Guid", guid);
			jo.put("Account", account);
			jo.put("Password", md5Pw);
			jo.put("Token", token);
			jo.put("Location", location);
			jo.put("PhoneSystemVersion", phoneSystemVersion);
			jo.put("AppVersion", appVersion);
			jo.put("DebugVersion", "false");

			// The BaiduPush flag uses the same test as doRegistration's choice of service, telling
			// the server which push path this device uses.
			if (Define.CN || !Tools.isSupportGooglePlayService(mContext)) {
				jo.put("BaiduPush", true);
			} else {
				jo.put("BaiduPush", false);
			}
		} catch (JSONException ex) {
			Log.e(ex);
		}
		return jo;
	}
}

/*
 * Base Android service that watches connectivity broadcasts and keeps its own connected and Wi-Fi
 * flags. It reports each change through onNetworkChanged, which subclasses can override. While the
 * device is connected over Wi-Fi, it holds a Wi-Fi lock and a multicast lock, both guarded by
 * _networkLock. onDestroy unregisters the receiver, releases the locks and then kills the whole
 * process.
 */
package com.tortenex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.Tools;

public class BaseService extends Service
{

	private WifiManager _wifiMgr;
	private WifiManager.MulticastLock _multicastLock;
	protected final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()
	{
		// A broadcast is accepted only if it has extras and its action exactly matches.
		private boolean checkAction(Intent i, String action)
		{
			Bundle extras = i.getExtras();
			if (extras == null)
				return false;

			if (i.getAction().compareTo(action) != 0)
				return false;

			return true;
		}

		@Override
		public void onReceive(Context context, Intent i)
		{
			try
			{
				if (checkAction(i, ConnectivityManager.CONNECTIVITY_ACTION) == false)
				{
					return;
				}

				boolean isConnectToInternet = Tools.isConnectToInternet(context);
				boolean isWiFi = Tools.isConnectToWifi(context);

				// From disconnected, every broadcast reports the current state, even if the device
				// is still offline. From connected, a loss is reported once. A switch between
				// Wi-Fi and mobile is reported as a disconnect followed by a connect: for example,
				// going from Wi-Fi to mobile calls onNetworkChanged(false, false) and then (true,
				// false), which frees the locks without taking them again.
				if (_isNetworkConnected == false)
				{
					_isNetworkConnected = isConnectToInternet;
					_isWiFi = isWiFi;
					onNetworkChanged(isConnectToInternet, isWiFi);
				}
				else if (isConnectToInternet == false)
				{
					_isNetworkConnected = false;
					_isWiFi = isWiFi;

					onNetworkChanged(_isNetworkConnected, isWiFi);
				}
				else if (_isWiFi != isWiFi)
				{
					_isNetworkConnected = false;
					_isWiFi = false;
					onNetworkChanged(_isNetworkConnected, _isWiFi);

					_isNetworkConnected = true;
					_isWiFi = isWiFi;
					onNetworkChanged(_isNetworkConnected, _isWiFi);
				}
			}
			catch (Exception e)
			{

			}
		}

	};

	/**
	 * Guards both locks; subclasses and other callers can synchronize on it through
	 * getNetworkLock.
	 */
	private Object _networkLock = new Object();
	private android.net.wifi.WifiManager.WifiLock _wifiLock = null;

	private boolean _isNetworkConnected = false;
	private boolean _isWiFi = false;

	protected StkLog Log = new StkLog(this);

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		_isWiFi = false;
		_isNetworkConnected = false;
		try
		{
			_wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			registerReceiver(_broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception ex)
		{
			Log.e(ex);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// The system will not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			unregisterReceiver(_broadcastReceiver);
			clearNetworkLock();
		}
		catch (Exception e)
		{
			Log.e(e);
		}

		super.onDestroy();
		// Ends every thread in the process, not just this service.
		Process.killProcess(Process.myPid());
	}

	// ////////////////////////////////////////////////////////////////////////////////////\\
	// private functions //
	// ////////////////////////////////////////////////////////////////////////////////////\\

	private void clearNetworkLock()
	{
		// Safe to repeat: each lock is released at most once and then set to null.
		synchronized (_networkLock)
		{
			if (_multicastLock != null)
			{
				Log.d("Releasing Multicast lock");
				_multicastLock.release();
				_multicastLock = null;
			}

			if (_wifiLock != null)
			{
				Log.d("Releasing wifi lock");
				_wifiLock.release();
				_wifiLock = null;
			}
		}
	}

	protected void onNetworkChanged(boolean isConnected, boolean isWiFi)
	{
		// Locks are always cleared first and taken again only for a Wi-Fi connection, so any other
		// state leaves them released.
		clearNetworkLock();
		Log.d("onNetworkChanged isConnect: " + isConnected + ", isWiFi: " + isWiFi);

		if (isConnected && isWiFi)
		{

			synchronized (_networkLock)
			{
				if (_wifiLock == null)
				{
					Log.d("Taking wifi lock");
					_wifiLock = _wifiMgr.createWifiLock("StkEHomeWiFiLock");
					// Without reference counting, the single release in clearNetworkLock frees the
					// lock however often it was acquired.
					_wifiLock.setReferenceCounted(false);
					_wifiLock.acquire();

				}

				if (_multicastLock == null)
				{
					Log.d("Taking Multicast lock");
					_multicastLock = _wifiMgr.createMulticastLock("StkEHomeMulticastLock");
					_multicastLock.acquire();
				}
			}
		}
	}

	public Object getNetworkLock()
	{
		return _networkLock;
	}
}

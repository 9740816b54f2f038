/*
 * Runs the connection procedure on a background thread. It checks for network access, tries the
 * gateways found on the local network, falls back to one cloud gateway, then registers with
 * Firebase Cloud Messaging and reports the outcome through the service status. Gateways live in
 * the service's gateway collection, which this class clears and fills, and the wait loops poll
 * their auth state about once a second. Between steps, isCancel throws CancelException once a
 * newer manager has been constructed or stopThread has cleared _running. getStatus exposes
 * progress text.
 */
package com.tortenex.service;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.GatewayDiscover.DiscoverResult;
import com.tortenex.service.fcm.FcmHelper;
import com.tortenex.service.node.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NetworkManager extends Thread
{
	/**
	 * Counts constructions and wraps to 1 after 1000, so the 1001st manager gets index 1. Only the
	 * manager whose index equals the current count passes isCancel.
	 */
	private static int InstanceCount = 0;
	private static Object InstanceLock = new Object();
	private int _instanceIdx = 0;
	
	private StkLog Log;
	private CoreService _service = null;
	private boolean _running = false;
	private boolean _isCloud = false;
	private String _statusStr = "";
	private boolean _waitingDone = false;
	/**
	 * The thread that executes run: this object on the first start, and a new Thread wrapping it
	 * afterwards. stopThread interrupts whichever one is current.
	 */
	private Thread _runner = this;
	
	private ArrayList<DiscoverResult> _discoverList = new ArrayList<DiscoverResult>();
	
	public NetworkManager( CoreService service )
	{
		synchronized( InstanceLock )
		{
			InstanceCount++;
			
			if( InstanceCount > 1000 )
			{
				InstanceCount = 1;
			}
			
			_instanceIdx = InstanceCount;
			
			Log = new StkLog( "NetworkMgr_" + _instanceIdx );
		}
		
		_running = false;
		_service = service;
		_isCloud = false;
		
		_statusStr = service.getString( R.string.app_global_search_gateway );
		
		setName( NetworkManager.class.toString() );
	}
	
	public void stopThread()
	{
		try
		{
			// Waits only when a run is in progress; run clears _waitingDone on exit, which ends
			// the 500 ms polling below. The interrupt wakes any sleep in connectProcess, so the
			// next isCancel throws.
			_waitingDone = _running;
			
			_running = false;
			
			_runner.interrupt();
			
			int waitCount = 0;
			
			while( _waitingDone )
			{
				try
				{
					Log.d( "Waiting for thread done. " + String.valueOf( waitCount++ ) );
					Thread.sleep( 500 );
				}
				catch( Exception e )
				{
					break;
				}
			}
		}
		catch( Exception e )
		{
			Log.e( e );
		}
	}
	
	public void onNetworkChanged()
	{
		Log.i( "onNetworkChanged" );
		
		// The previous pass must finish first, because both passes would clear and fill the same
		// gateway collection.
		stopThread();
		
		// A thread starts only once: a later pass runs this manager on a new thread.
		if( getState() != State.NEW )
			_runner = new Thread( this );
		
		_runner.start();
	}
	
	public String getStatus()
	{
		return _statusStr;
	}
	
	public boolean isCloud()
	{
		return _isCloud;
	}
	
	private ArrayList<DiscoverResult> discoverGateway()
	{
		_discoverList.clear();

		GatewayDiscover gd = new GatewayDiscover( _service, null );
		
		if( Define.ENABLE_MSEARCH )
		{
			gd.start();
			
			gd.completePendingCommand();
		}
		
		return gd.getResultList();
	}
	
	private void isCancel() throws CancelException
	{
		if( _instanceIdx != InstanceCount || _running == false )
		{
			throw new CancelException();
		}
	}
	
	private boolean connectProcess() throws CancelException
	{
		boolean hasNetwork = Tools.isConnectToInternet( _service );
		boolean isWiFi = Tools.isConnectToWifi( _service );
		int connectCount = 0;
		
		_isCloud = false;
		
		// Starts from an empty gateway collection, so the checks below see only gateways added in
		// this pass.
		_service.clearAllGateway( "Do ConnectProcess" );
		
		Log.i( "[ConnectProcess] Start ! hasNetwork: " + hasNetwork + ", isWiFi: " + isWiFi );
		
		if( hasNetwork == false )
		{
			Log.e( "[ConnectProcess] No Network..." );
			_service.setStatus( ServiceStatus.Disconnect_NoNetwork );
			return false;
		}
		else
		{
			// Network access without Wi-Fi goes straight to the cloud path.
			_isCloud = (isWiFi == false);
		}
		
		/// 有網路
		if( Define.MQTT )
		{
			// 沒有Gateway肯定連Cloud
			if( _service.getCtrlableGateway().length == 0 )
			{
				Log.d( "No Ctrlable Gateway, skip serach gateway" );
				_isCloud = true;
			}
		}
		
		boolean isGatewayAuthFailed = false;
		boolean isCloudAuthFailed = false;
		
		/// wifi 環境
		if( _isCloud == false )
		{
			Log.i( "[ConnectProcess] Search Gateway..." );
			
			_statusStr = _service.getString( R.string.app_global_search_gateway );
			
			try
			{
				// Fixed 3 s pause before discovery. An interrupt from stopThread cuts it short,
				// and isCancel then throws.
				Thread.sleep( 3000 );
			}
			catch( InterruptedException e1 )
			{
				Log.e( e1 );
			}
			
			isCancel();
			
			ArrayList<GatewayDiscover.DiscoverResult> res = discoverGateway();
			
			isCancel();
			
			Log.i( "[ConnectProcess] Connect to Gateway... m-search : " + res.size() );
			
			if( res.size() != 0 )
			{
				boolean isCtrlable = false;
				
				isCancel();
				
				Collections.sort( res, new DiscoverGatewayListCompare() );
				
				_statusStr = _service.getString( R.string.app_global_connecting_to_gateway );
				
				for( GatewayDiscover.DiscoverResult dr : res )
				{
					isCancel();
					
					if( Define.MQTT )
					{
						// In MQTT mode, a gateway is connected only if its MAC, with colons
						// removed and ignoring case, matches a controllable entry; for example,
						// AA:BB:CC:DD:EE:FF matches aabbccddeeff.
						String mac = dr.GatewayMac.replace( ":", "" );
						isCtrlable = false;
						
						for( String rmMac : _service.getCtrlableGateway() )
						{
							if( mac.compareToIgnoreCase( rmMac ) == 0 )
							{
								isCtrlable = true;
								break;
							}
						}
						
						if( isCtrlable == false )
						{
							Log.w( "[ConnectProcess] Dicover Gw %s, but not ctrlable", dr.GatewayMac );
							continue;
						}
					}
					
					// Exact, case-sensitive match, so an Unknown protocol gives a non-MQTT
					// gateway.
					boolean isMQTT = (dr.GatewayProtocol.compareTo( "MQTT" ) == 0);
					
					Gateway g = new Gateway( isMQTT, _service, false, dr.GatewayIP, dr.GatewayMac );
					
					// 檢查是否已經有相同IP, 重複的話不要加到Gateway Table
					if( checkGatewayCouldAdd( g ) )
					{
						synchronized( _service.getGatewayCollection() )
						{
							_service.getGatewayCollection().add( g );
						}
						
						g.connect();
					}
					else
					{
						Log.w( "[ConnectProcess] IP: " + g.getIp() + " skip because already exist..." );
					}
				}

				final int CONNECT_MAX_TRY = Define.GATEWAY_MAX_CONNECT_WAITING_TIME;
				
				// Polls about once a second for up to CONNECT_MAX_TRY rounds. It succeeds once
				// every gateway has finished and at least one passed, and switches to the cloud if
				// all failed. At the last round, or when every gateway has hit its retry limit, it
				// switches to the cloud only if none passed.
				for( int waitCount = 1; waitCount <= CONNECT_MAX_TRY; waitCount++ )
				{
					isCancel();
					
					Log.i( "[ConnectProcess]- Waiting Connect gateway... [" + waitCount + "/" + CONNECT_MAX_TRY + "]" );
					
					_statusStr = _service.getString( R.string.app_global_connecting_to_gateway );
					_statusStr += " [" + waitCount + "/" + CONNECT_MAX_TRY + "]";
					
					if( isAllGatewayAuthPass() )
					{
						Log.i( "[ConnectProcess] All Gateway Auth finish and least one Pass..." );
						break;
					}
					
					// If every discovered gateway was skipped, the collection is empty and this
					// check returns true, so the pass moves to the cloud with isGatewayAuthFailed
					// set.
					if( isAllGatewayAuthFail() )
					{
						isGatewayAuthFailed = true;
						Log.w( "[ConnectProcess] All Gateway Auth Fail..." );
						
						_isCloud = true;
						break;
					}
					
					if( waitCount == CONNECT_MAX_TRY || isAllGatewayMaxRetry() )
					{
						if( isAnyGatewayConnected() == false )
						{
							Log.w( "[ConnectProcess] No Gateway connected in Max Time..." );
							_isCloud = true;
						}
						break;
					}
					
					try
					{
						Thread.sleep( 1000 );
					}
					catch( InterruptedException e )
					{
						Log.e( e );
					}
				}
				
				// Staying off the cloud here means at least one gateway had passed auth when the
				// wait ended.
				if( _isCloud == false )
				{
					connectCount = 1;
				}
			}
			else
			{
				_isCloud = true;
			}
		}

		if( _isCloud )
		{
			isCancel();
			
			Log.i( "[ConnectProcess] Connect to Cloud Server(" + _service.getCloudIp() + ") !!!" );

			_statusStr = _service.getString( R.string.app_global_connecting_to_cloud );
			
			// Drops gateways left over from the LAN attempt, so the cloud gateway is the only
			// entry.
			_service.clearAllGateway( "Connect to New Cloud" );
			
			Gateway g = new Gateway( Define.MQTT, _service, true, _service.getCloudIp(), "00:00:00:00:00:00:00:00" );

			synchronized( _service.getGatewayCollection() )
			{
				_service.getGatewayCollection().add( g );
			}
			
			g.connect();
			
			final int CONNECT_MAX_TRY = Define.CLOUD_MAX_CONNECT_WAITING_TIME;
			
			Log.i( "[ConnectProcess] Check Connecting status..." );
			
			for( int waitCount = 1; waitCount <= CONNECT_MAX_TRY; waitCount++ )
			{
				isCancel();
				
				Log.i( "[ConnectProcess] Waiting Connect Cloud... [" + waitCount + "/" + CONNECT_MAX_TRY + "]" );
				
				_statusStr = _service.getString( R.string.app_global_connecting_to_cloud );
				_statusStr += " [" + waitCount + "/" + CONNECT_MAX_TRY + "]";
				
				// Checked in the order pass, auth failure, retry limit. If none of them occurs,
				// the loop runs out after CONNECT_MAX_TRY rounds and connectCount stays 0.
				if( g.isAuthPass() )
				{
					connectCount = 1;
					
					Log.i( "[ConnectProcess] Connect to Cloud Server Success." );
					
					break;
				}
				else if( g.isAuthFailed() )
				{
					isCloudAuthFailed = true;
					Log.w( "[ConnectProcess] Connect to Cloud Server Auth Fail !" );
					break;
				}
				else if( g.isMaxRetry() )
				{
					Log.w( "[ConnectProcess] Connect to Cloud Max Try !" );
					break;
				}
				
				try
				{
					Thread.sleep( 1000 );
				}
				catch( InterruptedException e )
				{
					Log.e( e );
				}
			}
		}
		
		// 任一連線成功
		if( connectCount != 0 )
		{
			// connect success
			isCancel();

			if( _isCloud == false )
			{
				Log.d( "Connect to Gateway Success." );
			}
			else
			{
				Log.d( "Connect to Cloud Success." );
			}
			
			/// FCM註冊
			FcmHelper fh = new FcmHelper( _service );
			fh.doRegistration( _service );
			
			_service.setStatus( ServiceStatus.Connected );
		}
		// 雙方皆失敗
		else
		{
			if( connectCount == 0 )
			{
				isCancel();
				Log.e( "[ConnectProcess] Connect Both Fail........." );
				
				// An auth failure on either side changes the reported status only when Define.MQTT
				// is off, giving AccessError; otherwise LinkBroken is reported.
				boolean isAuthFailed = (isGatewayAuthFailed|isCloudAuthFailed);
				
				_service.stopNetMgr( "Connect timeout", isAuthFailed );
				
				if( isAuthFailed )
				{
					if( Define.MQTT )
					{
						_service.setStatus( ServiceStatus.Disconnect_LinkBroken );
					}
					else
					{
						_service.setStatus( ServiceStatus.Disconnect_AccessError );
					}
				}
				else
				{
					_service.setStatus( ServiceStatus.Disconnect_LinkBroken );
				}
				
				_service.clearAllGateway( "connecting to cloud fail" );
			}
		}
		
		// Returns false only in the no-network case. run ignores the value, and a CancelException
		// propagates to run's catch.
		return true;
	}
	
	@Override
	public void run()
	{
		Log.i( "Running" );
		_service.setStatus( ServiceStatus.Connecting );
		
		_running = true;
		
		try
		{
			connectProcess();
		}
		catch( Exception e )
		{
			Log.e( e );
		}
		
		// Cleared after connectProcess returns or throws, which releases a stopThread waiting on
		// _waitingDone.
		_running = false;
		_waitingDone = false;
		
		Log.i( "Run Done" );
		
		return;
	}
	
	private boolean isAllGatewayMaxRetry()
	{
		int maxRetryCount = 0;
		
		for( Gateway g : _service.getGatewayCollection() )
		{
			if( g.isMaxRetry() )
			{
				maxRetryCount++;
			}
		}
		
		// An empty collection counts as all at the retry limit, since 0 equals 0.
		return (maxRetryCount == _service.getGatewayCollection().size()) ? true : false;
	}
	
	private boolean isAllGatewayAuthPass()
	{
		int authPassCount = 0;
		int authFailCount = 0;
		
		for( Gateway g : _service.getGatewayCollection() )
		{
			if( g.isAuthPass() )
			{
				authPassCount++;
			}
			
			if( g.isAuthFailed() )
			{
				authFailCount++;
			}
		}
		
		// True only when at least one gateway passed and every gateway has either passed or
		// failed. For example, 2 passed and 1 failed out of 3 gives true; 1 passed with 1 still
		// pending out of 2 gives false.
		return (authPassCount >= 1) && (authPassCount+authFailCount == _service.getGatewayCollection().size()) ? true : false;
	}
	private boolean isAllGatewayAuthFail()
	{
		int authFailCount = 0;
		
		for( Gateway g : _service.getGatewayCollection() )
		{
			if( g.isAuthFailed() )
			{
				authFailCount++;
			}
		}
		
		// With an empty collection, 0 equals 0, so this returns true.
		return authFailCount == _service.getGatewayCollection().size() ? true : false;
	}
	
	private boolean isAnyGatewayConnected()
	{
		for( Gateway g : _service.getGatewayCollection() )
		{
			if( g.isAuthPass() )
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean checkGatewayCouldAdd( Gateway g )
	{
		synchronized( _service.getGatewayCollection() )
		{
			for( Gateway item : _service.getGatewayCollection() )
			{
				if( item != null )
				{
					// Duplicates are judged by exact IP text; null entries are skipped.
					if( g.getIp().compareTo( item.getIp() ) == 0 )
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * 取消任務 Exception
	 */
	public class CancelException extends Exception
	{
		
	}
	
	private class DiscoverGatewayListCompare implements Comparator<DiscoverResult>
	{
		@Override
		public int compare( DiscoverResult dr1, DiscoverResult dr2 )
		{
			// Orders by the IP strings compared as text, ignoring case.
			if( dr1.GatewayIP.compareToIgnoreCase( dr2.GatewayIP ) > 0 )
			{
				return 1;
			}
			else if( dr1.GatewayIP.compareToIgnoreCase( dr2.GatewayIP ) < 0 )
			{
				return -1;
			}
			else
			return 0;
		}
	}
}

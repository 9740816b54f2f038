/*
 * Finds gateways on the local network by sending one discovery datagram to the configured address
 * and port, then collecting replies for about three seconds. Each reply that holds the expected
 * UUID and the location key is parsed into a DiscoverResult and appended to resultList. run does
 * this on its own thread and sets _completed when it finishes. completePendingCommand blocks its
 * caller until then and passes the list to the optional listener.
 */
package com.tortenex.service;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

public class GatewayDiscover extends Thread
{
	private StkLog Log = new StkLog( "GatewayDiscover" );
	
	public interface OnDiscoverResultListener
	{
		void onCompleted( boolean success , ArrayList<GatewayDiscover.DiscoverResult> discoverResults );
	}
	
	private CoreService _service = null;
	private OnDiscoverResultListener _listener = null;
	private ArrayList<DiscoverResult> resultList = new ArrayList<DiscoverResult>();
	
	private boolean _running = true;
	private boolean _completed = false;
	
	public GatewayDiscover( CoreService service, OnDiscoverResultListener listener )
	{
		_listener = listener;
		_service = service;
	}
	
	public void stopThread()
	{
		try
		{
			_running = false;
			interrupt();
		}
		catch( Exception e )
		{
			Log.e( e );
		}
	}
	
	
	@Override
	public void run()
	{
		Log.d( "Run start" );
		
		Log.i( "Start to discover gateway ..." );
		
		resultList.clear();
		
		byte[] recvBuffer = null;
		
		DatagramSocket Sock = null;
		
		try
		{
			// The socket is bound to Define.MSearchPort, which is also the destination port, so
			// replies return to the port the request left from.
			Sock = new DatagramSocket( Define.MSearchPort );
			Sock.setReuseAddress( true );
			
			InetAddress g = InetAddress.getByName( Define.MSearchIp );
			DatagramPacket dp = new DatagramPacket( Define.MSearchContent.getBytes(), Define.MSearchContent.length(), g, Define.MSearchPort );
			
			Log.i( "Broadcast MSearch" );
			
			// The send is made while holding the service's network lock.
			synchronized( _service.getNetworkLock() )
			{
				Sock.send( dp );
			}
			
			// Each receive waits at most 500 ms, so the loop regains control to check _running and
			// the time limit even when nothing arrives.
			Sock.setSoTimeout( 500 );
			
			recvBuffer = new byte[1024];
			
			DatagramPacket recvPacket = new DatagramPacket( recvBuffer, recvBuffer.length );
			
			long startTick = System.currentTimeMillis();
			
			Log.i( "Start to Recv ..." );
			
			while( _running )
			{
				try
				{
					// The whole 1024-byte buffer is turned into text below, not just the received
					// length. Zeroing it first keeps bytes of a longer earlier reply out, and trim
					// then strips the trailing zeros.
					Arrays.fill( recvBuffer, (byte)0 );
					Sock.receive( recvPacket );
					
					String resStr = new String( recvPacket.getData(), 0, recvPacket.getData().length );
					String[] lineStr = null;
					
					int dataIdx = resStr.indexOf( Define.MSearchUuid );
					
					if( dataIdx < 0 )
					{
						Log.w( "Recv packet, but can't found UUID" );
						continue;
					}
					 
					dataIdx = resStr.indexOf( Define.MSearchLocationKey );
					
					if( dataIdx < 0 )
					{
						Log.w( "Recv packet, but can't found location" );
						continue;
					}
					
					lineStr = resStr.substring( dataIdx + Define.MSearchLocationKey.length() ).trim().split( "\r\n" );

					DiscoverResult dr = new DiscoverResult();

					for( int i = 0; i < lineStr.length; i++ )
					{
						String[] item = lineStr[i].split( ":" );

						switch( i )
						{
						case 0:
							dr.GatewayIP = item[0];
							break;
						case 2:
							dr.GatewayMac = lineStr[i].replace( "MACADDRESS: ", "" );
							break;
						case 4:
							if( item.length >= 2 )
							{
								dr.GatewayProtocol = item[1].replace( " ", "" );
							}
							else
							{
								dr.GatewayProtocol = "Unknown";
							}
							break;
						}
					}

					// Every valid reply is added, so a gateway that answers twice is listed twice.
					resultList.add( dr );
					
					Log.i( "Found Gateway, IP=%s Port=%d, Mac=%s, Protocol=%s", dr.GatewayIP, dr.GatewayPort, dr.GatewayMac, dr.GatewayProtocol );
					
					Thread.sleep( 10 );
				}
				catch( SocketTimeoutException e )
				{
					Log.v( "Recv TIMEOUT(%d)", Sock.getSoTimeout() );
				}
				catch( Exception e )
				{
					// Other failures, including an interrupt during the 10 ms sleep, are logged
					// and the loop goes on; only _running or the time limit ends it.
					Log.w( "Recv Failed!!! (%s)", e.getMessage() );
				}
				
				// Checked after each receive or timeout, so with 500 ms timeouts the phase can
				// last up to about 3.5 s.
				if( System.currentTimeMillis() - startTick > 3000 )
				{
					Log.i( "Discover gateway end (After 3000ms)" );
					break;
				}
			}
		}
		catch( Exception e )
		{
			Log.e(e);
		}
		finally
		{
			if( Sock != null )
			{
				Sock.close();
			}
		}
		
		// Set even after a failure, because completePendingCommand waits for it.
		_completed = true;
		
		Log.d( "Run stop" );
	}
	
	public class DiscoverResult
	{
		public String GatewayIP = "";
		/**
		 * Parsing never sets this field, so every result reports this default port.
		 */
		public int GatewayPort = 2000;
		public String GatewayMac = "";
		public String GatewayProtocol = "";
	}

	/**
	 * Polls every 250 ms until run has finished, so it must be called after start(). If the caller
	 * is interrupted, it stops waiting and reports _completed as the success flag, which may then
	 * be false. It always returns true.
	 */
	public boolean completePendingCommand()
	{
		while( _completed == false )
		{
			try
			{
				Thread.sleep( 250 );
			}
			catch( InterruptedException e )
			{
				break;
			}
		}
		
		if( _listener != null )
		{
			_listener.onCompleted( _completed, resultList );
		}
		
		return true;
	}
	
	public ArrayList<DiscoverResult> getResultList()
	{
		return resultList;
	}

}

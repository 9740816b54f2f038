/*
 * Opens a plain TCP socket to a gateway on a background thread and hands the connected streams to
 * the listener. start records the host and launches ConnectThread, which waits out the optional
 * delay and then retries every few seconds until it succeeds or close stops it. Cloud gateways
 * resolve the host on a helper thread and move through PORTS after each failure, saving the port
 * that worked in preferences; local gateways always use the first port. Once connected, the thread
 * calls onSocketConnect and ends, so reading and writing belong to the listener. close shuts the
 * socket and joins the thread.
 */
package com.tortenex.service.connector;

import android.os.SystemClock;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.DNSResolveThread;
import com.tortenex.service.node.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TcpConnecter implements IConnector
{
	/**
	 * Candidate ports. Local gateways use index 0; cloud connections start at a saved or random
	 * index and advance after each failure.
	 */
	public static final int PORTS[] = { 2000, 20000, 22890 };
	/**
	 * Tagged with the gateway name, so it is created in the constructor rather than inline.
	 */
	private StkLog Log;
	private Gateway _gateway;
	/**
	 * Shared by the thread and close; close shuts it to break off a connect that is still
	 * blocking.
	 */
	private Socket _socket;
	private IConnector.IConnectorListener _listener;
	private String _ip;
	private ConnectThread _thread;

	private class ConnectThread extends Thread
	{
		private boolean _running = true;
		private int _delay;
		private boolean _isCloud;
		public ConnectThread( int delay, boolean isCloud)
		{
			_delay = delay;
			_isCloud = isCloud;
		}
		public void stopThread()
		{
			try
			{
				_running = false;
				interrupt();
			}
			catch(Exception ex )
			{
				Log.e( ex );
			}
			_running = false;
		}
		@Override
		public void run()
		{
			PreferencesWrap preferences = new PreferencesWrap( _gateway.getService());
			// A cloud connection resumes at the saved port index, or at a random one if none is
			// saved; any index outside 0..PORTS.length-1 falls back to 0.
			int portIdx = 0;
			if(_isCloud)
				portIdx = preferences.getInt( "Pref_CloudPortIdx", Tools.getRandomByte() % PORTS.length );
			if(portIdx < 0 || portIdx >= PORTS.length)
				portIdx = 0;

			while(_running)
			{
				try {
					// The start delay is slept once and cleared; continue rechecks _running, so a
					// close during the delay ends the thread before any connect.
					if(_delay > 0)
					{
						Log.d( "Start Delay=" + String.valueOf( _delay ));
						Thread.sleep(_delay);
						_delay = 0;
						continue;
					}
				}
			    catch(InterruptedException ex)
			    {
			    }
			    catch(Exception ex)
			    {
			    	Log.e(ex );
			    }

				if(!_running)
					break;


				Log.i( "Connecting to %s:%d", _ip, PORTS[portIdx] );
				boolean isSuccess = true;
	    	    InputStream inputStream = null;
	    	    OutputStream outputStream = null;
	    	    Log.i( "Start to Create Socket +" );
	    	    long startTime = SystemClock.uptimeMillis();
		        try
		        {
		            inputStream = null;
		            outputStream = null;
					Log.d( "Start to create InetSocketAddress +" );
					InetSocketAddress socketAddress = null;
					if( _isCloud )
					{
						// DNS runs on a helper thread joined for at most 1 s, so a stalled lookup
						// holds up the attempt by no more than that; the result is read after the
						// wait and logged if null.
						DNSResolveThread dnsResolveThread = new DNSResolveThread(_ip);
						Thread resolverThread = new Thread( dnsResolveThread );
						resolverThread.start();
						resolverThread.join( 1000);
						InetAddress ip = dnsResolveThread.get();
						if (ip == null)
							Log.e( "IP: " + _ip + " DNS Reslove has problem." );
						socketAddress = new InetSocketAddress( ip, PORTS[portIdx] );
					}
					else
						socketAddress = new InetSocketAddress( _ip, PORTS[portIdx] );

					Log.d( "Start to create InetSocketAddress -" );

					long startCreate = SystemClock.uptimeMillis();
					_socket = new Socket();
		            _socket.connect( socketAddress, Define.CONNECTOR_WAIT_CONNECTING_TIMEOUT);
		            Log.i( "Start to Create Socket -, time: " + (SystemClock.uptimeMillis() - startCreate) );
					long inStart = SystemClock.uptimeMillis();
		            // No Nagle delay, a 30 s read timeout on the streams handed over, and
		            // 4096-byte send and receive buffers.
		            _socket.setTcpNoDelay(true);
		            _socket.setSoTimeout(30 * 1000);
		            _socket.setReceiveBufferSize(4096);
		            _socket.setSendBufferSize(4096);

		            Log.i( "get input stream +" );
		            inputStream = _socket.getInputStream();
		            if(inputStream == null)
		            	throw new Exception("No InputStream, wait " + String.valueOf(Define.CONNECTOR_RECONNECT_PERIOD) + " msec and try again" );
		            Log.i( "get input stream -, time: " + (SystemClock.uptimeMillis() - inStart) );
					long outStart = SystemClock.uptimeMillis();

		            Log.i( "get output stream +" );
		            outputStream = _socket.getOutputStream();
		            if(outputStream == null)
		                throw new Exception("No OutputStream, wait " + String.valueOf(Define.CONNECTOR_RECONNECT_PERIOD) + " msec and try again" );
		            Log.i( "get output stream -, time: " + (SystemClock.uptimeMillis() - outStart) );
		            if( _isCloud )
		            {
			            // The port that worked is stored so the next cloud connect starts there.
			            preferences.putInt( "Pref_CloudPortIdx", portIdx );
			            preferences.commit();
		            }
		        }
		        catch (InterruptedException ex)
		        {
		            isSuccess = false;
		        }
		        catch(UnknownHostException ex)
		        {
		        	Log.e( "UnknownHostException: " + ex.getMessage() );
		            isSuccess = false;
		        }
		        catch(SocketTimeoutException ex)
		        {
		            Log.e( "Connect timeout, wait %d sec", Define.CONNECTOR_RECONNECT_PERIOD);
		            isSuccess = false;
		        }
		        catch (IOException ex)
		        {
		        	Log.e( ex );
		            isSuccess = false;
		        }
		        catch (IllegalArgumentException ex)
		        {
		        	Log.e( "IllegalArgumentException - ex: " + ex );
		            isSuccess = false;
		        }
		        catch (Exception ex)
		        {
		        	Log.e( "Exception: " + ex );
		            isSuccess = false;
		        }

		        // On failure: count the retry, wait up to 30 × 100 ms while watching _running,
		        // close the half-open socket, and for cloud move to the next port, so index 2
		        // wraps to (2+1) % 3 = 0.
		        if(!isSuccess)
		        {
		        	Log.e( "Create Socket, Fail rdy retry....." );
		        	_gateway.addRetryCount("TcpConnecter - CreateSocket Fail");
		        	try
		        	{
		        		int tryTime = 0 ;
		        		//	wait 3 sec
		        		while( _running && tryTime < 30)
		        		{
							try
							{
								Thread.sleep( 100 );
							}
							catch( InterruptedException innerEx )
							{}
							catch( Exception innerEx)
							{
								Log.e( innerEx );
							}
		        			tryTime++;
		        		}
		        		if( _socket != null)
		        			_socket.close();
		        	}
		        	catch( IOException ex )
		        	{
		        		Log.e( ex );
		        	}
		        	if(_isCloud)
		        	{
			        	portIdx++;
			        	portIdx %= PORTS.length;
		        	}
		        	_socket = null;
		        	continue;
		        }

				// If the gateway closed while the connect was in progress, the streams are not
				// handed over and the connector closes itself instead.
				if(_gateway.isClosed())
				{
					close("TcpConnect Thread get gateway closed");
				}
				else
				{
					if(_listener != null)
						_listener.onSocketConnect( inputStream, outputStream, _socket);
				}
				Log.i( "Create Socket and Connect Finish.  isClose: " + _gateway.isClosed() + ", Total time: " + (SystemClock.uptimeMillis() - startTime) );

				// The thread ends after one successful connection and never reads from the socket
				// itself.
				return;
			}
		}
	}

	public TcpConnecter( Gateway gateway, IConnector.IConnectorListener listener )
	{
		Log = new StkLog( gateway.getName() + "_Connecter" );
		_gateway = gateway;
		_listener = listener;
	}

	@Override
	public boolean isStart()
	{
		// Stays true even after a successful connect has ended the thread, until close clears
		// _thread.
		return _thread != null;
	}

	@Override
	public void start(int delay, String ip )
	{
		_ip = ip;
		if(_thread != null)
		{
			Log.d( "Stop Previous Thread" );
			// This close leaves _gateway in place, so the new thread below can still use it.
			close( "Stop Previous Thread" );
		}
		Log.d( "Start TCP Connect Thread, delay=" + String.valueOf( delay ));

		_thread = new ConnectThread( delay, _gateway.isCloud() );
		_thread.start();
	}

	@Override
	public void close( String reason)
	{
		boolean finish = false;
		Log.d( "Stop Thread, reason=[%s]", reason );
		try
		{
			// The socket is closed before the thread is stopped, so a blocking connect in the
			// thread throws and run can reach its exit.
			if( _socket != null)
			{
				Log.d( "Close socket" );
				_socket.close();
				_socket = null;
			}

			if(_thread != null)
			{
				_thread.stopThread();
				// join waits at most 2 s; the loop repeats only when the caller is interrupted
				// during the join.
				while(!finish)
				{
					try
					{
						_thread.join( 2000);
						finish = true;
					} catch (InterruptedException e)
					{
					}
					catch (Exception ex)
					{
						Log.e( ex);
					}
				}
				_thread = null;
			}
		}
		catch(Exception ex )
		{
			Log.e( ex);
		}
	}

	@Override
	public void sendToInOutType(String topic, byte[] msg )
	{

	}
}

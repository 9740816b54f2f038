/*
 * Connects to an MQTT broker on a background thread, subscribes to the gateway's topics and passes
 * incoming messages on to the listener. start records the broker host and launches ConnectThread.
 * The thread waits out the optional delay, then retries roughly every second until it connects or
 * close stops it. On success it subscribes, notifies the listener through onInOutTypeConnect,
 * publishes register messages and exits; from then on Paho callbacks carry the traffic. close
 * clears the gateway reference, which turns any later connectionLost callback into a no-op, then
 * stops the thread and disconnects the client.
 */
package com.tortenex.service.connector;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.JsonHelper;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CtrlableInfo;
import com.tortenex.service.node.Gateway;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnecter implements MqttCallback ,IConnector
{
	public final static int PORT								= 1883;
	public final static String MQTT_Username					= "stk";
	public final static String MQTT_Password					= "YOUR_MQTT_PASSWORD";

	/**
	 * QoS constants; every subscription and publish in this class uses the exactly-once level.
	 */
	public static final int QOS_LEVEL_MOST_ONCE					= 0;
	public static final int QOS_LEVEL_AT_LEAST_ONCE				= 1;
	public static final int QOS_LEVEL_EXACTLY_ONCE				= 2;
	public final static int RECONNECT_PERIOD					= 1000;
	public final static int MAX_RETRY_COUNT						= 3;

	private StkLog Log											= new StkLog("MqttCommunicator" );
	private Gateway _gateway;
	private IConnector.IConnectorListener _listener;
	/**
	 * Topics of the current subscription, kept so the next subscribe or close can unsubscribe
	 * them; _infoTopicQosArray holds the matching QoS at each index.
	 */
	private String[] _infoTopicArray;
	private int[] _infoTopicQosArray;
	private ConnectThread _thread;
	/**
	 * A fresh client replaces this on every connect attempt; callbacks, sends and close all act on
	 * whichever client was created last.
	 */
	private MqttClient _client;
	private String _ip;
	private String _delay;

	private class ConnectThread extends Thread
	{
		private boolean _running;
		private int _delay;
		private boolean _isCloud;
		public ConnectThread( int delay, boolean isCloud)
		{
			try
			{
				_running = true;
				_delay = delay;
				_isCloud = isCloud;
			}
			catch(Exception ex )
			{
				Log.e( ex);
			}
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
				Log.e( ex);
			}
			_running = false;
		}
		@Override
		public void run()
		{
			int tryTime = 0;
			while(_running)
			{
				// tryTime counts the 100 ms steps of the retry wait and restarts at zero on each
				// pass.
				tryTime = 0;
				try {
					// The start delay is slept once and then cleared; continue rechecks _running,
					// so a close during the wait ends the thread without connecting. An interrupt
					// skips the reset but still reaches the _running check below.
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

				try
				{
					String guid = _gateway.getService().getGuid();
					Log.i( "Connecting to %s:%d. Guid:%s", _ip, PORT, guid );
					MemoryPersistence persistence = new MemoryPersistence();
					// The service guid serves as the client id; MemoryPersistence keeps in-flight
					// QoS state in memory only.
					_client = new MqttClient( String.format("tcp://%s:%d", _ip, PORT ), guid, persistence );
					_client.setCallback( MqttConnecter.this );

					// The broker gets the lowercased MD5 string of MQTT_Password, not the constant
					// itself.
					String mh = com.tortenex.ehomeV2.Tools.getMD5( MQTT_Password ).toLowerCase();
					MqttConnectOptions connOpts = new MqttConnectOptions();
					connOpts.setUserName(MQTT_Username);
				    connOpts.setPassword( mh.toCharArray() );
				    // 5 s connect timeout, a clean session so no earlier subscriptions carry over,
				    // and a 60 s keep-alive.
				    connOpts.setConnectionTimeout(5);
				    connOpts.setCleanSession(true);
				    connOpts.setKeepAliveInterval(60);

					_client.connect( connOpts );

					// Subscriptions are in place before the listener is told and before register
					// messages go out; break then ends the thread, leaving Paho callbacks to
					// handle traffic.
					subscribeTopic();
					_listener.onInOutTypeConnect();
					sendRegister();
					break;
				}
				catch(Exception ex )
				{
					if(ex instanceof MqttException )
					{
						MqttException me = (MqttException)ex;
						Log.e( "Connect to Server failed(%d)", me.getReasonCode() );
					}
					else
					{
						Log.e( "Connect to Server Fail");
						Log.e( ex );
					}

					if(!_running )
						break;

					// Each failure counts against the gateway, then waits up to 10 × 100 ms ≈ 1 s,
					// checking _running at every step so close is not held up for the whole wait.
					_gateway.addRetryCount("MqttConnecter - Connect Fail");
					Log.d( "Delay to retry" );
					while( _running && tryTime<10)
					{
						try
						{
							Thread.sleep( 100 );
						}
						catch( InterruptedException innerEx )
						{}
						catch( Exception innerEx )
						{
							Log.e( ex);
						}
						tryTime++;
					}
				}
			}
		}
	}
	public MqttConnecter( Gateway gateway, IConnector.IConnectorListener listener )
	{
		_gateway = gateway;
		_listener = listener;
	}

	@Override
	public boolean isStart()
	{
		// True from start until close, whether or not the connection ever succeeded.
		return _thread != null;
	}

	@Override
	public void start(int delay, String ip )
	{
		_ip = ip;
		if(_thread != null)
		{
			Log.d( "Stop Previous Thread" );
			// close lets go of the gateway; this connecter goes on with it
			Gateway gateway = _gateway;
			close( "Stop Previous Thread" );
			_gateway = gateway;
		}
		Log.d( "Start MQTT Connect Thread, delay=" + String.valueOf( delay ));

		_thread = new ConnectThread( delay, _gateway.isCloud() );
		_thread.start();
	}

	@Override
	public void close( String reason )
	{
		boolean finish = false;
		Log.d( "Stop Thread, reason=[%s]", reason );
		try
		{
			// Cleared first so that connectionLost callbacks raised by the disconnect below do
			// nothing.
			_gateway = null;
			if(_thread != null)
			{
				_thread.stopThread();
				// join waits at most 2 s; the loop repeats only when the calling thread is
				// interrupted during the join.
				while(!finish)
				{
					try
					{
						_thread.join( 2000);
						finish = true;
					} catch (InterruptedException e)
					{}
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

		try
		{
			// Unsubscribe and disconnect only while connected; any failure here is ignored.
			if(_client.isConnected() )
			{
				if(_infoTopicArray != null)
					_client.unsubscribe( _infoTopicArray );

				_client.disconnect();
			}
		} catch (Exception e) {
		}
	}

	private void subscribeTopic()
	{
		if(_gateway == null)
			return;
		Log.d( "subscribeTopic()" );
		try
		{
			// Topics from the last subscription are unsubscribed before the new set is built; a
			// failure here is logged and the new subscription still goes ahead.
			if(_infoTopicArray != null && _infoTopicArray.length > 0)
			{
				_client.unsubscribe( _infoTopicArray );
			}
		} catch (MqttException e)
		{
			Log.e( e );
		}
		try
		{
			CtrlableInfo[] gwList = _gateway.getCtrlableGatewayList();
			// Slot 0 is this service's own request topic, with a single-level wildcard in the
			// second position and a multi-level wildcard at the end; slots 1..n hold each
			// controllable gateway's info topic. With two gateways the arrays hold three topics,
			// all at QoS 2.
			_infoTopicArray = new String[gwList.length+1];
			_infoTopicQosArray = new int[gwList.length+1];

			CtrlableInfo ci = new CtrlableInfo("",_gateway.getService().getGuid());
			_infoTopicArray[0] = String.format( "%s/+/%s/req/#", MQTT_Username, ci.mac );
			_infoTopicQosArray[0] = QOS_LEVEL_EXACTLY_ONCE;

			for(int i=0;i<gwList.length;i++)
			{
				_infoTopicArray[i+1] = String.format( "%s/+/%s/info", MQTT_Username, gwList[i].mac );
				_infoTopicQosArray[i+1] = QOS_LEVEL_EXACTLY_ONCE;
			}
			for(String topic:_infoTopicArray)
				Log.i( "subscribe " + topic );
			_client.subscribe( _infoTopicArray, _infoTopicQosArray );
		}
		catch(Exception ex )
		{
			Log.e( ex );
		}

	}

	private void sendRegister()
	{
		try
		{
			// Each controllable gateway gets one "reg" JSON per mode, published to
			// <user>/<mode>/<gateway mac>/req/<user>/<mode>/<own mac>, so two gateways give four
			// publishes.
			String[] mode = new String[] {"zb", "jn"};
			CtrlableInfo ci = new CtrlableInfo("",_gateway.getService().getGuid());

			for(CtrlableInfo info : _gateway.getCtrlableGatewayList())
			{
				JsonHelper json = new JsonHelper( "reg", "" );
				for(String m:mode )
				{
					String topic = String.format( "%s/%s/%s/req/%s/%s/%s", MQTT_Username, m, info.mac, MQTT_Username, m, ci.mac );
					sendToInOutType(topic, json.toString().getBytes());
				}
			}
		}
		catch(Exception ex )
		{
			Log.e( ex );
		}
	}

	@Override
	public void connectionLost( Throwable cause )
	{
		try
		{
			Log.d( "connectionLost" );
			// After close _gateway is null and the loss is ignored. Cloud gateways hand recovery
			// to the service's network manager; local ones are disconnected, with the flag set
			// only while the gateway is not closed.
			if(_gateway != null)
			{
				if(_gateway.isCloud() )
				{
					_gateway.getService().startNetMgr( "Cloud Disconnect" );
				}
				else
					_gateway.disconnect( "connectionLost", !_gateway.isClosed() );
			}
		}
		catch(Exception ex )
		{
			Log.e(ex );
		}
	}
	@Override
	public void sendToInOutType(String topic, byte[] msg )
	{
		try
		{
			Log.d( "Send to %s, %s", topic, new String(msg) );
			// Published at QoS 2 and not retained; failures such as a disconnected client are only
			// logged.
			_client.publish( topic, msg, QOS_LEVEL_EXACTLY_ONCE, false );
		} catch (Exception ex)
		{
			Log.e(ex );
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token)
	{
	}

	@Override
	public void messageArrived( String topic, MqttMessage message ) throws Exception
	{
		try
		{
			byte[] msg = message.getPayload();
			// The whole payload and its length go to the listener; exceptions are logged rather
			// than thrown back into the client's callback.
			_listener.onInOutTypeReceiveMsg( topic, msg, msg.length );
		}
		catch(Exception ex )
		{
			Log.e(ex );
		}
	}
}

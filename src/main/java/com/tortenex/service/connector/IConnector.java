/*
 * Contract for a connector that a gateway starts, stops and sends through. Its listener receives
 * either raw socket streams or topic-based connect and message events.
 */
package com.tortenex.service.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface IConnector
{
	void start( int delay, String ip);
	void close( String reason);
	boolean isStart();
	void sendToInOutType( String topic, byte[] msg);
	interface IConnectorListener
	{
		public void onSocketConnect( InputStream inputStream, OutputStream outputStream, Socket socket);
		public void onInOutTypeConnect();
		public void onInOutTypeReceiveMsg(String topic, byte[] msg, int len);
	}
}

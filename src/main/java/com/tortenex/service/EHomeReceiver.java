/*
 * Receive loop for a Gateway connection. It reads up to 4096 bytes at a time from the stream,
 * passes each chunk to Gateway.parse and resets the gateway's connection check. On end of stream
 * or a read error, it counts a retry and disconnects the gateway. stopThread clears the running
 * flag and closes the stream to unblock a pending read.
 */
package com.tortenex.service;

import com.tortenex.common.Define;
import com.tortenex.service.node.Gateway;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class EHomeReceiver extends Thread
{

	private boolean _running = true;
	private Gateway _gateway;
	private InputStream _stream;

	public EHomeReceiver(Gateway gateway, InputStream stream)
	{
		_gateway = gateway;
		_stream = stream;
	}

	public void stopThread()
	{
		try
		{
			// The flag is cleared before closing, so the read error caused by the close exits the
			// loop without starting another disconnect.
			_running = false;
			if (_stream != null)
				_stream.close();
			this.interrupt();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		_gateway.Log.d("Run start");

		byte[] recvPkg = new byte[4096];
		int recvCnt = 0;

		DataInputStream dis = new DataInputStream(_stream);
		CoreService service = _gateway.getService();

		while (_running)
		{
			try
			{
				recvCnt = dis.read(recvPkg);
				_gateway.Log.d("Recv Count=" + String.valueOf(recvCnt));
				// -1 means the peer closed the stream; the second argument to disconnect is true
				// only while the gateway is not closed.
				if (recvCnt == -1)
				{
					_gateway.Log.w("Recv Broken, Disconnect.");
					_gateway.addRetryCount("Recv Broken");
					_gateway.disconnect("Recv Broken", _gateway.isClosed() == false);
					break;
				}
			}
			catch (SocketTimeoutException ste)
			{
				// A read timeout counts as no data and leads to the 500ms idle sleep below.
				recvCnt = 0;
			}
			catch (Exception ex)
			{
				_gateway.Log.e(ex);
				_gateway.addRetryCount("PkgRecv - Socket Exception");

				_gateway.Log.e("Reset by peer, gateway/cloud might be dead");
				// Passes true only when the loop was not stopped by stopThread and the gateway is
				// still open.
				_gateway.disconnect("Recv Exception", _running && !_gateway.isClosed());
				break;
			}

			if (_running == false)
			{
				break;
			}

			// Sleeps 500ms when idle and 400ms after handling data.
			if (recvCnt <= 0)
			{
				// get no data
				service.helper.sleep(500);
			}
			else
			{
				// get some data
				_gateway.resetCheckConnectionVar(System.currentTimeMillis());
				if (Define.DEBUG)
				{
					StringBuilder sb = new StringBuilder();
					for (int i = 0, j = 0; i < recvCnt; i++)
					{
						// Dumps 16 bytes per line: 40 bytes give Recv[00] and Recv[01] with 16
						// bytes each and Recv[02] with 8.
						if ((i % 16) == 0)
						{
							if (i != 0)
								_gateway.Log.v(sb.toString());

							sb.setLength(0);
							sb.append(String.format("Recv[%02d]: ", j++));
						}

						sb.append(String.format("%02X ", recvPkg[i]));
					}
					_gateway.Log.v(sb.toString());
				}
				// Only the first recvCnt bytes of the reused buffer are valid for this call.
				_gateway.parse("", recvPkg, recvCnt);

				if (service.helper != null)
					service.helper.sleep(400);
			}
		}

		_stream = null;

		_gateway.Log.d("Recv Run stop");
	}
}

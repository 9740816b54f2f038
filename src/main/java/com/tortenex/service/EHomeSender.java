/*
 * Runs a sender thread that writes queued command byte arrays to a gateway's output stream one at
 * a time. addCommand adds to the queue and run takes from it; both touch the LinkedList only while
 * holding its monitor. After a write, a command that carries a reply OID marks the gateway as
 * waiting, and run polls the gateway until that wait ends or ten seconds pass before taking the
 * next entry. Each cycle is padded so consecutive sends start at least 500 ms apart.
 */
package com.tortenex.service;

import com.tortenex.common.Define;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.property.OID;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public class EHomeSender extends Thread
{
	private Gateway _gateway = null;
	private OutputStream _stream = null;
	private LinkedList<SendData> _sendQueue = new LinkedList<SendData>();
	
	private boolean _running = true;
	
	public EHomeSender( Gateway g, OutputStream stream )
	{
		_gateway = g;
		_stream = stream;
	}
	
	/**
	 * _running is cleared before the interrupt, so when the interrupt ends a Thread.sleep in run
	 * early, the loop finds the flag false and exits.
	 */
	public void stopThread()
	{
		try
		{
			_running = false;
			
			if( _stream != null )
			{
				_stream.close();
			}
			
			interrupt();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * If waitReplyOid asks to drop earlier sends, queued entries with the same OID id and owner
	 * MAC are removed first. Wake commands (isWake) are queued without a reply OID, so the sender
	 * does not wait after them.
	 */
	public void addCommand( boolean isWake, byte[] data, String name, OID waitReplyOid )
	{
		SendData sd = null;
		
		synchronized( _sendQueue )
		{
			// check exist
			
			if( waitReplyOid != null )
			{
				if( waitReplyOid.getNeedRemovePreSendQueue() == true )
				{
					int removeCount = 0;
					
					// Walks backward so that removing an entry does not shift the entries still to
					// be checked. An entry is dropped only if it also asked for removal, waits for
					// the same OID id, and belongs to an owner with the same MAC.
					for( int i = _sendQueue.size() -1; i >= 0; i-- )
					{
						SendData rsd = _sendQueue.get( i );
						
						if( rsd.waitReplyOid != null && rsd.waitReplyOid.getNeedRemovePreSendQueue() == true )
						{
							if( rsd.waitReplyOid.getID() == waitReplyOid.getID() && rsd.waitReplyOid.getOwner().getMac().compareTo( waitReplyOid.getOwner().getMac() ) == 0 )
							{
								removeCount++;
								_sendQueue.remove( rsd );
							}
						}
					}
					
					if( removeCount > 0 )
					{
						_gateway.Log.w( "Remove preQueue OID[%s's %s], count=%d", waitReplyOid.getOwner().getName(), waitReplyOid.toString(), removeCount );
					}
				}
			}
			
			// isPost is always true for queued entries, and appending at the tail keeps commands
			// in arrival order.
			sd = new SendData( true, data, name, (isWake) ? null : waitReplyOid );
			_sendQueue.addLast( sd );
		}
	}
	
	/**
	 * One queued command: the bytes to write, a label used only in log lines, and the OID whose
	 * reply run waits for (null means no reply is awaited).
	 */
	class SendData
	{
		public boolean isPost = true;
		public byte[] data = null;
		public String name = null;
		public OID waitReplyOid = null;
		
		public SendData( boolean isPost, byte[] data, String name, OID waitReplyOid )
		{
			this.isPost = isPost;
			this.data = data;
			this.name = name;
			this.waitReplyOid = waitReplyOid;
		}
		
		/**
		 * Drops the references once run has finished with the entry.
		 */
		public void onDestroy()
		{
			this.data = null;
			this.name = null;
			this.waitReplyOid = null;
		}
	}
	
	@Override
	public void run()
	{
		_gateway.Log.d( "Run start" );
		
		long startTick = 0;
		
		SendData sd = null;
		
		/// 使用原生DataOutputStream
		DataOutputStream dos = new DataOutputStream( _stream );
		
		while( _running )
		{
			_gateway.checkConnection();
			
			sd = null;
			
			synchronized( _sendQueue )
			{
				if( _sendQueue.size() > 0 )
				{
					// startTick is taken at dequeue, so the 500 ms pacing at the end of the cycle
					// also counts the write and the reply wait.
					startTick = System.currentTimeMillis();
					sd = _sendQueue.poll();
					
					if( sd != null )
					{
						_gateway.Log.d( "Add [" + sd.name + "] Command to Gateway Send Queue" );
					}
				}
			}
			
			if( _running == false )
			{
				break;
			}
			
			// With nothing queued, the thread checks the queue again every 500 ms.
			if( sd == null )
			{
				try
				{
					Thread.sleep( 500 );
				}
				catch( InterruptedException e )
				{
					_gateway.Log.e( e );
				}
				continue;
			}
			
			// 加上工作中旗標
			if( sd.waitReplyOid != null )
			{
				// Only commands with a reply OID set the gateway's wait flag; the loop after the
				// write polls isWaitingReply.
				_gateway.setWaitReplyFlag( sd.waitReplyOid );
			}
							
			try
			{
				if( Define.DEBUG ) _gateway.Log.d( "+ Prepare send [" + sd.name + "] command to Gateway !!!!" );
				
				if( Define.DEBUG )
				{
					// Hex dump with 16 bytes per log line, each line prefixed with a running line
					// index. For example, a 20-byte command logs "Send[00]: " with 16 bytes, then
					// "Send[01]: " with the last 4.
					StringBuilder sb = new StringBuilder();
					
					int sendIdx = 0;
					
					for( int i = 0; i < sd.data.length; i++ )
					{
						if( i % 16 == 0 )
						{
							if( i != 0 )
							{
								_gateway.Log.v( sb.toString() );
							}
							
							sb.setLength( 0 );
							
							sb.append( String.format( "Send[%02d]: ", sendIdx++ ) );
						}
						sb.append( String.format( "%02X ", sd.data[i] ) );
					}
					_gateway.Log.v( sb.toString() );
				}
				
				dos.write( sd.data, 0, sd.data.length );
				dos.flush();
				
				if( Define.DEBUG ) _gateway.Log.d( "- Send [" + sd.name + "] command to Gateway done !!!!" );
			}
			catch( IOException e )
			{
				_gateway.Log.e( e );
				// After a write failure the gateway is disconnected and the thread ends. needLeave
				// is true only when the sender was not being stopped and the gateway was still
				// open.
				boolean needLeave = (_running && _gateway.isClosed() == false);
				_gateway.disconnect( "Send Exception", needLeave );
				break;
			}
			
			long startTime = System.currentTimeMillis();
			
			// 等待資料處理完成
			while( _running )
			{
				_gateway.getService().helper.sleep( 10 );
				
				if( _gateway.isWaitingReply() == false )
				{
					break;
				}
				
				// Gives up after 10 s and clears the flag itself, so one lost reply holds up the
				// queue for at most that long.
				if( System.currentTimeMillis() - startTime >= 10000 )
				{
					_gateway.Log.w( "Wait Respone timeout" );
					_gateway.clearWaitReplyFlag();
					break;
				}
			}
			
			sd.onDestroy();
			
			try
			{
				// Example: a cycle that took 120 ms sleeps 380 ms, while one that hit the 10 s
				// timeout sleeps 0.
				long delta = System.currentTimeMillis() - startTick;
				Thread.sleep( Math.max( 0, 500 - delta ) );
			}
			catch( InterruptedException e )
			{
				
			}
		}

		_stream = null;
		
		_gateway.Log.d( "Run stop" );
	}
}

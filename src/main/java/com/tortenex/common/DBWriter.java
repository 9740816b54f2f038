/*
 * Background thread that collects SQL statements from other threads and writes them to the
 * database in batches. Producers append to two locked queues through addLog and addSpecLog. run
 * drains the queues in one transaction per pass and sleeps between passes. stopThread ends the
 * loop by clearing the flag and interrupting any sleep in progress.
 */
package com.tortenex.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

public class DBWriter extends Thread {
	private LinkedList<SQLData> mSendQueue = new LinkedList<SQLData>();
	private LinkedList<String> mSpecificQueue = new LinkedList<String>();
	private SQLiteDatabase mWriteDB;
	private boolean mRunning;
	private StkLog Log = new StkLog("DBWriter");
	
	public DBWriter(SQLiteDatabase writeDB) {
		mWriteDB = writeDB;
		
		mRunning = true;
	}

	public void stopThread() {
		try {
			mRunning = false;
			
			this.interrupt();
		} catch (Exception e) {
			Log.noDB_e(e);
		}
	}
	
	public void addLog(String sql, boolean isSpecial) {
		synchronized(mSendQueue) {
			mSendQueue.addLast(new SQLData(sql, isSpecial));
		}
	}
	
	public void addSpecLog(String sql) {
		synchronized(mSpecificQueue) {
			mSpecificQueue.addLast(sql);
		}
	}
	
	@Override
	public void run() {
		Log.noDB_d("Run start");
		
		while(mRunning) {
			long startTime = System.currentTimeMillis();
			
			int curSize;
			
			synchronized(mSendQueue) {
				curSize = Math.min(mSendQueue.size(), 1000);	// Process max 1000 items per run
			}
			if(curSize > 0) {
				// Statements are removed from the queues before they run. If one of them throws,
				// the transaction is rolled back and the polled statements are not retried.
				mWriteDB.beginTransaction();
				
				try {
					// The queue lock is held while the SQL runs, so callers of addLog wait until
					// the batch finishes.
					synchronized(mSendQueue) {
						boolean needRefresh = false;
						
						for(int i=0; i < curSize; i++) {
							SQLData sqlData = mSendQueue.poll();
							needRefresh = needRefresh ? needRefresh : sqlData.NeedNotify;
							
							mWriteDB.execSQL(sqlData.SQL);
						}
					}
					
					// Special statements run only in a pass where the main queue had work, and at
					// most 100 of them run per pass.
					synchronized(mSpecificQueue) {
						int specCurSize = Math.min(mSpecificQueue.size(), 100);
						
						for(int i=0; i < specCurSize; i++) {
							mWriteDB.execSQL(mSpecificQueue.poll());
						}
					}
					
					mWriteDB.setTransactionSuccessful();
				}	
				catch (Exception e) {
					Log.noDB_e(e);
				}
				finally {
					mWriteDB.endTransaction();
				}
			}
			
			// A full batch suggests more work is queued, so the next pass starts without sleeping.
			if(curSize == 1000) {
				continue;
			}
			
			try {
				// Reduce wait time if there are more pending items
				int waitTime = (1000 - curSize) * 2;
				// For example, an empty queue sleeps 2000 ms and a batch of 400 items sleeps 1200
				// ms.
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				Log.noDB_e(e);
			}
		}
		
		// Only the reference is dropped here; this thread does not close the database.
		mWriteDB = null;
		
		Log.noDB_d("Run stop");
	}
	
	public class SQLData {
		public String SQL;
		public boolean NeedNotify;
		
		public SQLData(String sql, boolean special) {
			SQL = sql;
			NeedNotify = special;
		}
	}
}

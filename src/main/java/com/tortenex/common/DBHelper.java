/*
 * Android SQLite helper for the app's local database, which holds a debug log table, an event log
 * table and a camera log table. The one-argument constructor opens the default file at schema
 * version 1. The framework calls onCreate when the file has no schema yet, and onUpgrade when the
 * stored version is lower than the requested one. An upgrade discards all three tables and their
 * rows, then rebuilds them through onCreate.
 */
package com.tortenex.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String FILENAME = "StkEhomeDb.db";
	private final static int VERSION = 1;
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	public DBHelper(Context context) {
		this(context, FILENAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Each debug entry holds a timestamp, a level of up to 5 characters and a description.
		database.execSQL("create table [DLog](" +
						 "[Id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						 "[Time] datetime NOT NULL," +
						 "[Level] nvarchar(5) NOT NULL," +
						 "[Desc] nvarchar(200) NOT NULL" +
						 ");");
		database.execSQL("Create Index DLog_Id_index on [DLog](Id);");
		
		database.execSQL("create table [Log](" +
						 "[Id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						 "[Time] datetime  NOT NULL," +
						 "[Type] int  NOT NULL," +
						 "[Source] nvarchar(100)  NULL," +
						 "[Description] nvarchar(100)  NULL," +
						 "[DescParam] nvarchar(200)  NULL" +
						 ");");
		database.execSQL("Create Index Log_Id_index on [Log](Id);");
		
		// Unlike the two tables above, this one is created with IF NOT EXISTS, so the statement
		// does not fail if the table already exists.
		database.execSQL("CREATE TABLE IF NOT EXISTS [CameraLog](" +
						 "[Id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						 "[Time] datetime  NOT NULL," +
						 "[GatewayMac] nvarchar(20)  NULL," +
						 "[TriigerLabel] nvarchar(40)  NULL," +
						 "[CameraName] nvarchar(40)  NULL," +
						 "[FileName] nvarchar(200)  NULL" +
						 ");");
		database.execSQL("Create Index CameraLog_Id_index on [CameraLog](Id);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// There is no migration, so every logged row is lost on an upgrade.
		database.execSQL("DROP TABLE IF EXISTS [DLog]");
		database.execSQL("DROP TABLE IF EXISTS [Log]");
		database.execSQL("DROP TABLE IF EXISTS [CameraLog]");
		onCreate(database);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}
	
	@Override
	public synchronized void close()
	{
		super.close();
	}
}

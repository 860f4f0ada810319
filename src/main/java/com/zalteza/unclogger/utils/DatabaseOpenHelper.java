package com.zalteza.unclogger.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Database helper class used to create and manage history database
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
	/*
	 * DATABASE_VERSION - increment whenever database schema changes
	 * DATABASE_NAME - database name
	 * HISTORY_TABLE_NAME - table name
	 */
	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "History";
    public static final String HISTORY_TABLE_NAME = "history";
    
    /*
     * SQLite syntax for creating and dropping history table
     */
    private static final String HISTORY_TABLE_DROP = "DROP TABLE " + HISTORY_TABLE_NAME;
    /**
     * ID INTEGER PRIMARY KEY makes ID SQLite's rowid alias, so inserts that omit it get an ID
     * assigned automatically.
     */
    private static final String HISTORY_TABLE_CREATE =
    		"CREATE TABLE " + HISTORY_TABLE_NAME + " (" +
    		"ID INTEGER PRIMARY KEY ASC," +
    		"NAME TEXT," +
    		"URL TEXT," +
    		"DATE TEXT" +  
    		");";
    
    public DatabaseOpenHelper(Context context)
    {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(HISTORY_TABLE_CREATE);
	}

	/**
	 * Any version change drops and recreates the table, so every stored history row is lost rather
	 * than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(HISTORY_TABLE_DROP);
		db.execSQL(HISTORY_TABLE_CREATE);
	}

}

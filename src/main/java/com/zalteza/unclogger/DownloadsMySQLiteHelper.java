/*
 * Defines the SQLite schema for stored downloads and hands out one shared helper per process. The
 * column-name constants are public so other code can build queries on the same names the CREATE
 * statement uses. Apart from the auto-assigned id, downloadId and fileSize are the only columns
 * that may be left null.
 */
package com.zalteza.unclogger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadsMySQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_DOWNLOADS = "downloads";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ORIGIN = "origin";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_FILE_NAME = "fileName";
	public static final String COLUMN_SUB_PATH = "fileSubPath";
	public static final String COLUMN_DOWNLOAD_ID = "downloadId";
	public static final String COLUMN_FILE_SIZE = "fileSize";
	
	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static DownloadsMySQLiteHelper mInstance = null;
	
	/**
	 * date is stored as text, so sorting by it in SQL compares strings, not times.
	 */
	public static final String DATABASE_CREATE = "create table " + TABLE_DOWNLOADS
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
					+ COLUMN_TITLE + " VARCHAR(255) not null, "
					+ COLUMN_ORIGIN + " VARCHAR(255) not null, "
					+ COLUMN_STATUS + " VARCHAR(100) not null, "
					+ COLUMN_DATE + " VARCHAR(100) not null, "
					+ COLUMN_FILE_NAME + " VARCHAR(255) not null, "
					+ COLUMN_SUB_PATH + " VARCHAR(255) not null, "
					+ COLUMN_DOWNLOAD_ID + " BIGINT, "
					+ COLUMN_FILE_SIZE + " BIGINT"
			+ ");";
	
	private static final String DATABASE_NAME = "downloads.db";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, losing every stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private DownloadsMySQLiteHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
			
	public static DownloadsMySQLiteHelper getInstance(Context ctx) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
          mInstance = new DownloadsMySQLiteHelper(ctx.getApplicationContext());
        }
        return mInstance;
     }
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file does not exist yet.
		database.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DownloadsMySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// No migration: the old table and its rows are dropped before the current schema is
		// created again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
		onCreate(db);
	}
	
}

package com.zalteza.unclogger.dao;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zalteza.unclogger.DownloadsMySQLiteHelper;
import com.zalteza.unclogger.models.Download;
import com.zalteza.unclogger.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the "downloads" table. open() must be called first, because database is only assigned
 * there.
 */
public class DownloadDao {

    public static final String DEFAULT_STATUS = "pending";

    public static final String DOWNLOADING_STATUS = "downloading";

    public static final String DOWNLOADED_STATUS = "complete";

    private SQLiteDatabase database;
    private DownloadsMySQLiteHelper dbHelper;
    private Context context;

    // List of columns for downloads table.
    private String[] allColumns = {
            "id", "title",
            "origin", "status",
            "date", "fileName",
            "fileSubPath", "downloadId",
            "fileSize"
    };

    public DownloadDao(Context context) {
        this.context = context;
        // Create our DB instance.
        this.dbHelper = DownloadsMySQLiteHelper.getInstance(context);
    }

    /**
     * Open the database for writing to it. We need this in order to do any interaction with the
     * table.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Insert a new pending download record and return it.
     */
    public Download createDownload(String title, String origin, String fileDir, String fileName, Long downloadId)
            throws SQLiteConstraintException
    {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("origin", origin);
        values.put("date", Utilities.getDateString());
        values.put("fileSubPath", fileDir);
        values.put("fileName", fileName);
        values.put("downloadId", downloadId);
        values.put("status", DEFAULT_STATUS);
        // A new record always starts as "pending" with a size of 0.
        values.put("fileSize", 0);

        long insertId;
        try {
            // Add the download record.
            insertId = database.insert(
                    "downloads", null,
                    values);

            // The row is re-read so the caller gets the generated id and every stored field.
            Cursor cursor = database.query(
                    "downloads", allColumns,
                    "id = " + insertId, null, null,
                    null, null
            );

            if (cursor != null) {
                cursor.moveToFirst();
            }

            // Convert the query result into a Download object; the cursor is closed even when
            // no row came back.
            Download newDownload;
            try {
                newDownload = cursorToDownload(cursor);
            } finally {
                cursor.close();
            }

            return newDownload;

        } catch (Exception e) {
            // Throw the SQL error.
            throw new SQLiteConstraintException();
        }
    }

    /**
     * Update the download record with the system's download ID.
     */
    public void setDownloadId(Download download, long downloadId) {
        ContentValues values = new ContentValues();
        values.put("downloadId", downloadId);

        String selection = "id=?";
        String[] selectionArgs = { String.valueOf(download.getId()) };

        database.update("downloads", values, selection, selectionArgs);
    }

    /**
     * Update all of the fields in the given download record. This should be used when the
     * status of a given download is updated.
     */
    public int updateDownload(Download download) {
        // Date and downloadId are not written here; downloadId changes only through setDownloadId.
        // Returns the number of rows changed, which is 0 for an unknown id.
        ContentValues values = new ContentValues();

        // Populate the ContentValues object with the data
        // to be used to update the record.
        values.put("status", download.getStatus());
        values.put("title", download.getTitle());
        values.put("origin", download.getOrigin());
        values.put("fileSize", download.getFileSize());
        values.put("fileSubPath", download.getFileSubPath());
        values.put("fileName", download.getFileName());

        // Write the data to the database.
        return database.update(
                "downloads", values,
                "id = ?",
                new String[] { String.valueOf(download.getId()) }
        );

    }

    /**
     * Delete the given download object from the database.
     */
    public void deleteDownload(Download download) {
        // Steps run in this order: the table row, then the file, then the DownloadManager entry.
        long id = download.getId();
        System.out.println("Download deleted with id: " + id);

        // Delete the database record.
        database.delete(
                "downloads", "id = " + id, null
        );

        // Delete the video file from the system.
        deleteDownloadVideoFile(download);

        // Remove the download from the system download manager.
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.remove(download.getDownloadId());
    }

    /**
     * Delete a video file from the system once we've deleted the Download instance.
     */
    private void deleteDownloadVideoFile(Download download) {
        // The path is the public external directory named by fileSubPath, plus fileName. A missing
        // file is skipped, and errors are swallowed.
        try {
            // Delete the download file
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    download.getFileSubPath()
            ), download.getFileName());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Find a single download by the primary key id.
     */
    public Download getDownloadById(long id) {
        Cursor cursor = database.query(
                "downloads", allColumns,
                "id = ?",
                new String[] { String.valueOf(id) }, null, null, null
        );

        // An unknown id leaves the cursor empty, so reading its columns throws instead of
        // returning null; the cursor is closed either way.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        Download download;
        try {
            download = cursorToDownload(cursor);
        } finally {
            cursor.close();
        }

        return download;
    }

    /**
     * Get the download by the system's download id.
     */
    public Download getDownloadByDownloadId(long downloadId) throws Exception {
        Cursor cursor = database.query(
                "downloads", allColumns,
                "downloadId = ?",
                new String[] { String.valueOf(downloadId) }, null, null, null
        );

        if (cursor == null) {
            throw new Exception("Record not found");
        } else if (!cursor.moveToFirst()) {
            // No row has this downloadId. If several share it, the first row returned is used.
            cursor.close();
            throw new Exception("Record not found");
        }

        Download download = cursorToDownload(cursor);
        cursor.close();

        return download;
    }

    /**
     * Get all of the downloads in the database.
     */
    public List<Download> getAllDownloads() {
        List<Download> downloads = new ArrayList<Download>();

        Cursor cursor = database.query(
                "downloads", allColumns, null, null, null,
                null, null
        );

        // On an empty table moveToFirst fails and isAfterLast is true, so the list comes back
        // empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Download download = cursorToDownload(cursor);
            downloads.add(download);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return downloads;
    }

    /**
     * Remove all of the downloads and related video files from the system.
     */
    public void deleteAllDownloads() {
        // Each record is deleted first, so files and DownloadManager entries go too. The table is
        // then recreated, which resets the AUTOINCREMENT sequence so ids start again at 1.
        List<Download> downloads = getAllDownloads();

        for (Download download : downloads) {
            deleteDownload(download);
        }

        // Drop the table.
        database.execSQL("DROP TABLE downloads");
        // Recreate the table.
        database.execSQL("create table downloads(id integer primary key autoincrement, title VARCHAR(255) not null, origin VARCHAR(255) not null, status VARCHAR(100) not null, date VARCHAR(100) not null, fileName VARCHAR(255) not null, fileSubPath VARCHAR(255) not null, downloadId BIGINT, fileSize BIGINT);");
    }

    /**
     * Convert a SQLite cursor result into a Download object.
     */
    private Download cursorToDownload(Cursor cursor) {
        Download download = new Download();

        download.setId(cursor.getLong(0));
        download.setTitle(cursor.getString(1));
        download.setOrigin(cursor.getString(2));
        download.setStatus(cursor.getString(3));
        download.setDate(cursor.getString(4));
        download.setFileName(cursor.getString(5));
        download.setFileSubPath(cursor.getString(6));
        // A NULL downloadId or fileSize reads back as 0.
        download.setDownloadId(cursor.getLong(7));
        download.setFileSize(cursor.getLong(8));

        return download;
    }

}

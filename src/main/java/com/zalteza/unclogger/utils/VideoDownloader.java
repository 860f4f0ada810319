/*
 * Queues video downloads with the system DownloadManager into a public external folder and picks
 * file names that do not clash with existing files. When a download ends, it checks its status and
 * then updates or deletes the matching DownloadDao record. The constructor opens the DAO and reads
 * the private-downloads setting once. downloadComplete expects a record to exist for the download
 * id.
 */
package com.zalteza.unclogger.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.zalteza.unclogger.R;
import com.zalteza.unclogger.dao.DownloadDao;
import com.zalteza.unclogger.models.Download;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class VideoDownloader {
	protected static final String TAG = VideoDownloader.class.getName();
	/**
	 * Passed to URLUtil.guessFileName as the MIME type when naming a file.
	 */
	private final String MIME_TYPE = "video/mp4";
	private final String NOTIFICATION_DESCRIPTION = "Video download (Unclogger VPN)";
	public static final String KEY_PREF_PRIVATE_DOWNLOADS_ENABLE = "enable_private_downloads";
	/**
	 * Once this many numbered names are tried, getFilename returns the last one even if that file
	 * exists.
	 */
	private final int MAX_RENAME_RETRIES = 100;
	
	private Context context;
	private DownloadManager manager;
	private DownloadDao datasource;
	
	/**
	 * Read only at construction, so a later change to the setting is seen only by a new instance.
	 */
	boolean isDownloadPrivate;
	
	public VideoDownloader(Context context) {
		this.context = context;
		this.datasource = new DownloadDao(this.context);
		// The DAO is opened here and used by downloadComplete for the object's lifetime.
		datasource.open();
		this.manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		setSettings();
	}
	
	private void setSettings() {
		isDownloadPrivate = PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(KEY_PREF_PRIVATE_DOWNLOADS_ENABLE, false);
		if (isDownloadPrivate) {
			Log.d(TAG, "downlaods are set to private");
		} else {
			Log.d(TAG, "downlaods are not set to private");
		}
	}
	
	/**
	 * If the downloads provider is disabled, this shows a dialog and throws. The button labelled
	 * OK opens the provider's settings page, and the one labelled cancel does nothing. Otherwise
	 * it returns the id from enqueue, which the DownloadManager later reports back on completion.
	 */
	public Long downloadVideo(String videoUri, String fileName, String fileTitle) throws Exception{
		Log.d(TAG, "downloading video " + videoUri);
				
		//check if DownloadManager is available
		if (!isDownloadManagerAvailable())
		{
			new AlertDialog.Builder(context).setTitle("Download manager not running").
			setMessage("You must enable the download manager to download videos").
			setPositiveButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {	                            
				}
			}).
			setNegativeButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openDownloadManagerSettingPage();	                        
				}
			}).
			setIcon(android.R.drawable.ic_dialog_alert).
			show();
			throw new Exception("Download manager is not running");
		}

		Uri uri = Uri.parse(videoUri);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(fileTitle);
		request.setDescription(NOTIFICATION_DESCRIPTION);
		
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				fileName);
		
		return manager.enqueue(request);
	}
	
	/**
	 * Returns true when the provider is unavailable, because no query is made then. Otherwise the
	 * result is true only if a row exists for the id and its status is successful. An unknown id
	 * gives false, and a failure's reason code is only logged.
	 */
	public boolean validDownload(long id){
		boolean valid = true;
		Log.d(TAG, "valid download check " + id);

		/* download failed validation checks */
		if(isDownloadManagerAvailable()){
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			
			Cursor c = manager.query(query);
			
			
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				//invalidate downloads which are not yet complete
				if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
					Log.d(TAG, "Download successful");
				} else {
					//get the failure code
					int index = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = c.getInt(index);
					Log.d(TAG, "Download fail " + reason);
					valid = false;
				}
			} else {
				valid = false;
			}
			c.close();
		}
		
		return valid;
	}
	
	/**
	 * For example, if "clip.mp4" exists in subPath, this tries "clip-1.mp4", then "clip-2.mp4",
	 * and so on up to "clip-100.mp4", stopping at the first name not on disk.
	 */
	public String getFilename(String downloadUri, String subPath){
		Log.d(TAG, "getting filename");
		
		String fileName = URLUtil.guessFileName(downloadUri, null, MIME_TYPE);
		String baseName = FilenameUtils.getBaseName(fileName);
		String ext = FilenameUtils.getExtension(fileName);
		
		File newFile = new File(Environment.getExternalStoragePublicDirectory(subPath), fileName);
		int count = 0;
		
		while(newFile.exists() && count < MAX_RENAME_RETRIES){
			Log.d(TAG, "file exists. renaming " + newFile.getName());
			newFile = new File(Environment.getExternalStoragePublicDirectory(subPath), 
					baseName + "-" + (count + 1) + "." + ext);
			count++;
			
		}
		
		return newFile.getName();
	}
	
	/**
	 * File.length gives 0 for a missing file.
	 */
	public Long getFileSize(String subPath, String fileName){
		File newFile = new File(Environment.getExternalStoragePublicDirectory(subPath), fileName);
		return newFile.length();
	}
	
	/**
	 * If the record lookup throws, the method returns without a toast. A valid download gets its
	 * size read from disk and its status set to "complete". Any other download's record is
	 * deleted, and each outcome shows a toast with the title.
	 */
	public void downloadComplete(Long id){
		Log.d(TAG, "download is complete " + id);
		
		Download d = null;

		try{
			d = datasource.getDownloadByDownloadId(id);
		}catch(Exception e){
			return;
		}
		
		if(validDownload(id)){
			
			String fileSubPath = d.getFileSubPath();
			File newFile = new File(Environment.getExternalStoragePublicDirectory(fileSubPath), 
					d.getFileName());
				
			long fileSize = newFile.length();

			d.setStatus("complete");
			d.setFileSize(fileSize);
			//update current download object
			datasource.updateDownload(d);
			Toast.makeText(context, 
					context.getString(R.string.download_complete) + ": " + d.getTitle(), 
					Toast.LENGTH_SHORT).
			show();	
		}
		else{
			//delete current download object
			datasource.deleteDownload(d);
			Toast.makeText(context, 
					context.getString(R.string.download_failed) + ": " + d.getTitle(), 
					Toast.LENGTH_SHORT).
			show();	
		}
	}
	
	/**
	 * Only the three disabled states count as unavailable, so the default and enabled states both
	 * return true.
	 */
	public boolean isDownloadManagerAvailable() {
		boolean available = true;
		
    	PackageManager pm = context.getPackageManager();
    	int setting = pm.getApplicationEnabledSetting("com.android.providers.downloads");
        if(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
        	available = false;
        }
        else if(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER){
        	available = false;
        }
        else if(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED){
        	available = false;
        }
	    return available;
	}	
	
	/**
	 * Opens the downloads provider's app details page, and falls back to the general app list if
	 * no activity handles that intent.
	 */
	public void openDownloadManagerSettingPage(){
		String packageName = "com.android.providers.downloads";
		try {
			Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + packageName));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			context.startActivity(intent);
		}	            
	}
}

/*
 * Handles download-manager broadcasts. On completion it tells VideoDownloader the finished id and
 * rebroadcasts it as an "updateDownload" intent, which DownloadsFragment receives while resumed.
 * On a notification click it opens MainActivity with a flag asking it to show downloads.
 */
package com.zalteza.unclogger;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalteza.unclogger.utils.VideoDownloader;

public class DownloadReceiver extends BroadcastReceiver
{
	protected final static String TAG = DownloadReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent)
	{
        Log.d(TAG, "received the action "+ intent.getAction());
       	String action = intent.getAction();
       	VideoDownloader videoDownload = new VideoDownloader(context);
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 when the extra is missing; it is passed on unchanged, and DownloadsFragment's
            // receiver ignores -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Log.d(TAG, "Download complete "+ downloadId);
			videoDownload.downloadComplete(downloadId);
			Intent reloadDownloadsIntent = new Intent();
			reloadDownloadsIntent.setAction("updateDownload");
			// No newDownload extra is set, so the fragment marks an existing row complete rather
			// than adding one.
			reloadDownloadsIntent.putExtra("downloadId", downloadId);
			context.sendBroadcast(reloadDownloadsIntent);
		}
		else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent i = new Intent(context, MainActivity.class);
			// Needed because the activity is started from a receiver's context rather than an
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("switchToDownloads", true);
			context.startActivity(i);
		}
	}
}

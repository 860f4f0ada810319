/*
 * Shows one table row per stored download and keeps each row's progress and status in step with
 * the system download manager. Every row is tagged with its download-manager id, and that tag is
 * how the content observer, the "updateDownload" receiver, the click listener and the context menu
 * find both the view and the DownloadDao record. Progress arrives through a content observer on
 * the downloads provider, registered in onCreateView and removed in onDestroyView. Completion and
 * new-download notices arrive as broadcasts, received only between onResume and onPause.
 */
package com.zalteza.unclogger;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalteza.unclogger.dao.DownloadDao;
import com.zalteza.unclogger.models.Download;
import com.zalteza.unclogger.utils.Utilities;

import java.io.File;
import java.util.List;

public class DownloadsFragment extends VpnBaseFragment {
    public static final String SOURCE = "uri";
    public static final String CRAWL = "crawl";

    public static final int NAME = 0;
    public static final int URL = 1;
    public static final int DATE = 2;

    private static final String TAG = DownloadsFragment.class.getSimpleName();

    private TextView clearDownloadBtn;
    private TableLayout downloadTable;
    /**
     * Row chosen by the last long press, or by a click on an unfinished download;
     * deleteDownloadItem and onContextItemSelected read its Long tag, so it must be set before
     * either runs.
     */
    private View downloadItem = null;

    private DownloadDao datasource;
    private DownloadManager manager;
    private ClipboardManager clipboard;
    private ImageLoader imageLoader;
    /**
     * Kept so onDestroyView can unregister the same instance that onCreateView registered.
     */
    private DownloadObserver downloadObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_download, container, false);

        datasource = new DownloadDao(getActivity());
        // Opened before displayDownload and before any callback below reads or writes records.
        datasource.open();
        manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        downloadTable = (TableLayout) v.findViewById(R.id.downloadTableScrollView);

        // The clear button is looked up inside the table itself, which is why download rows are
        // inserted from index 1 on.
        clearDownloadBtn = (TextView) downloadTable.findViewById(R.id.clearDownloadTextView);
        clearDownloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VpnBaseApplication.getTracker().trackEvent("Download", "Clear");
                confirmDeleteAllDownloads();
            }
        });

        imageLoader = ImageLoader.getInstance();
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        Uri myDownloads = Uri.parse("content://downloads/my_downloads");
        downloadObserver = new DownloadObserver(new Handler());
        // Passing true also delivers changes on per-download URIs such as .../my_downloads/42, and
        // the Handler made here posts those callbacks on this fragment's thread.
        getActivity().getContentResolver().registerContentObserver(myDownloads, true, downloadObserver);

        displayDownload();

        return v;
    }

    @Override
    public void onDestroyView() {
        // The observer registered with this view goes with it; the next view registers its own.
        getActivity().getContentResolver().unregisterContentObserver(downloadObserver);
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Remembers the long-pressed row so onContextItemSelected knows which download the chosen
        // item applies to.
        downloadItem = v;
        menu.setHeaderTitle(R.string.history_menu_title);
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.download_menu, menu);
    }

    /**
     * Adds a row for every stored download and reports the count to the tracker; an empty list
     * adds nothing and reports 0.
     */
    private void displayDownload() {
        List<Download> list = datasource.getAllDownloads();

        if (list.size() > 0) {
            // Each row goes in at index 1, so the display reverses the DAO's order: records A, B,
            // C show as C, B, A.
            for (Download download : list) {
                displayDownloadItem(download);
            }
            VpnBaseApplication.getTracker().trackDownloadItemCount(list.size());
        } else {
            VpnBaseApplication.getTracker().trackDownloadItemCount(0);
        }
    }

    /**
     * Offers to remove an unfinished download; Yes deletes the record and row held in
     * downloadItem, No does nothing.
     */
    private void displayDownloadError() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_cancel_dialog_title)
                .setMessage(R.string.download_dialog_not_complete)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // delete
                        deleteDownloadItem();
                    }}
                )
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}})
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Only informs the user; the caller deletes the DAO record itself.
     */
    private void displayDownloadErrorFileMissing() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_file_missing)
                .setMessage(R.string.download_file_missing_message)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}}
                )
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Yes runs clear(), which deletes every record and then calls reattach.
     */
    private void confirmDeleteAllDownloads() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_downloads)
                .setMessage(R.string.delete_downloads_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clear();
                    }}
                )
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}}
                )
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void displayDownloadItem(Download download) {
        Log.i(TAG, "display download item");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View downloadRow = inflater.inflate(R.layout.download_row, null);
        // findViewWithTag matches with equals, and every lookup below passes a Long, so the tag
        // must hold the id as a Long too.
        downloadRow.setTag(download.getDownloadId());

        // Load favico
        ImageView iv = (ImageView) downloadRow.findViewById(R.id.iconImageView);
        // The icon URL is derived from the download's origin and the image loader fills the view.
        imageLoader.displayImage(Utilities.getIconUrl(download.getOrigin()), iv);

        // Statuses are the literal strings "complete" and "downloading"; any other value keeps the
        // layout's default status text, which updateDownloadProgress later treats as not yet
        // started.
        if (download.getStatus().equals("complete")) {
            setDownloadToComplete(downloadRow);

            TextView downloadSizeProgress = (TextView) downloadRow.findViewById(R.id.download_size);
            downloadSizeProgress.setVisibility(View.VISIBLE);
            downloadSizeProgress.setText(Utilities.humanReadableByteCount(download.getFileSize(), true));
        }

        //Status
        TextView downloadStatusTextView = (TextView) downloadRow.findViewById(R.id.downloadStatusTextView);
        if (download.getStatus().equals("downloading")) {
            downloadStatusTextView.setText(R.string.downloading_status);
        }

        //Title
        TextView nameTextView = (TextView) downloadRow.findViewById(R.id.nameTextView);
        nameTextView.setText(download.getTitle());

        // Insert below the header row
        downloadTable.addView(downloadRow, 1);
        // Registered so a long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(downloadRow);

        // The listener keeps only the id and reloads the record on each click, so it sees status
        // changes saved after the row was built.
        downloadRow.setOnClickListener(new DownloadOnClickListener(download.getDownloadId()));
    }

    private class DownloadOnClickListener implements View.OnClickListener {
        private Long downloadId;

        public DownloadOnClickListener(Long downloadId) {
            this.downloadId = downloadId;
        }

        public void onClick(View v) {
            Download download;
            try {
                // Any exception from the lookup ends the click with no message.
                download = datasource.getDownloadByDownloadId(downloadId);
            } catch (Exception e) {
                return;
            }

            VpnBaseApplication.getTracker().trackEvent("Download", "Click", download.getFileName());

            // Any status other than "complete", including "downloading", leads to the delete
            // prompt; downloadItem is set first because that dialog's Yes deletes whatever it
            // holds.
            if (!download.getStatus().equals("complete")) {
                downloadItem = v;
                displayDownloadError();
            } else {
                try {
                    // The file is looked for under the public external directory named by the
                    // stored sub path, joined with the stored file name.
                    File file = new File(Environment.getExternalStoragePublicDirectory(download.getFileSubPath()), download.getFileName());
                    if (file.exists()) {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("fileName", download.getFileName());
                        intent.putExtra("fileSubPath", download.getFileSubPath());
                        intent.putExtra("fromDownloads", true);

                        startActivity(intent);
                    } else {
                        displayDownloadErrorFileMissing();
                        // Only the record is deleted here; the row stays in the table.
                        datasource.deleteDownload(download);
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Deletes the record behind the row in downloadItem and then its view; the row is removed even
     * when the lookup or delete throws, which is only logged.
     */
    private void deleteDownloadItem() {
        Long id = (Long) downloadItem.getTag();
        Log.i(TAG, "Delete download item " + id);
        try {
            Download download = datasource.getDownloadByDownloadId(id);
            datasource.deleteDownload(download);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        downloadTable.removeView(downloadItem);
    }

    /**
     * Removes every record, then hands off to reattach, inherited from VpnBaseFragment.
     */
    private void clear() {
        Log.i(TAG, "Clear all downloads");
        datasource.deleteAllDownloads();
        reattach();
    }

    @Override
    public void onResume() {
        super.onResume();

        VpnBaseApplication.getTracker().trackActivity(this);

        IntentFilter filter = new IntentFilter("updateDownload");
        // Paired with the unregister in onPause, so broadcasts sent while the fragment is paused
        // are not seen.
        getActivity().registerReceiver(onReceiveDownload, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(onReceiveDownload);
    }

    private BroadcastReceiver onReceiveDownload = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing id and is ignored. With newDownload true a fresh row is built
            // from the DAO; otherwise the id is taken as finished and its row, if shown, switches
            // to the complete look, which is the path DownloadReceiver's notices take.
            Long downloadId = intent.getLongExtra("downloadId", -1);
            boolean newDownload = intent.getBooleanExtra("newDownload", false);
            if (downloadId != -1) {
                if (newDownload) {
                    Log.d(TAG, "adding downlaod");
                    try {
                        Download download = datasource.getDownloadByDownloadId(downloadId);
                        displayDownloadItem(download);
                    } catch (Exception e) {}
                } else {
                    // A download with no row in this table is skipped.
                    View downloadItem = downloadTable.findViewWithTag(downloadId);
                    if (downloadItem != null) {
                        setDownloadToComplete(downloadItem);
                    }
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.downloads_play:
                // Play reuses the row's click listener, so it gets the same status check and
                // missing-file handling.
                downloadItem.callOnClick();
                break;
            case R.id.downloads_open_with_system:
                Long id = (Long) downloadItem.getTag();
                try {
                    Download download = datasource.getDownloadByDownloadId(id);

                    File path = Environment.getExternalStoragePublicDirectory(download.getFileSubPath());
                    // The path is used only for the log line and the constructor's data, which
                    // setDataAndType replaces.
                    String fullPath = path + "/" + download.getFileName();

                    Log.i(TAG, "opening file: " + fullPath + " " + new File(fullPath).exists());

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullPath));
                    // setDataAndType sets both together; setType alone would clear the data. A bare
                    // path resolves to no activity: the download manager's content URI, readable
                    // by the viewer through the grant, names the same file.
                    intent.setDataAndType(manager.getUriForDownloadedFile(download.getDownloadId()), "video/*");
                    // Lets the receiving app read the content URI through this intent alone.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);}
                break;
            case R.id.history_menu_delete_item:
                deleteDownloadItem();
                break;
            default:
                break;
        }
        // Returns the superclass result even when an item was handled here.
        return super.onContextItemSelected(item);
    }

    private class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // isAdded stops work after the fragment has left its activity, when getString and
                // the views can no longer be used.
                if (isAdded()) {
                    // The change URI ends in the download id, so .../my_downloads/42 gives 42; a
                    // URI ending in a name throws NumberFormatException and is ignored.
                    Long downloadId = Long.valueOf(uri.getLastPathSegment());
                    updateDownloadProgress(downloadId);
                }
            } catch (NumberFormatException nfe) {
                // ignore a non-numeric last path segment
            }
        }
    }

    private void updateDownloadProgress(Long downloadId) {
        // Only ids that have a row in this table are queried; others are skipped.
        View downloadItem = downloadTable.findViewWithTag(downloadId);

        if (downloadItem != null) {
            try {
                Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (c.moveToFirst()) {
                    long bytesDownloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long bytesTotal = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    TextView downloadStatusTextView = (TextView) downloadItem.findViewById(R.id.downloadStatusTextView);
                    // The first bytes seen while the row still shows the default status promote
                    // the record to "downloading" in both the DAO and the view; after that the
                    // text no longer matches, so this runs once per row.
                    if (bytesDownloaded > 0 && downloadStatusTextView.getText().toString().equals(getString(R.string.download_default_status))) {
                        Download download = datasource.getDownloadByDownloadId(downloadId);
                        download.setStatus("downloading");
                        datasource.updateDownload(download);

                        downloadStatusTextView.setText(R.string.downloading_status);
                    }

                    // Rows already showing complete are left alone, and a total that is not
                    // positive, as the download manager reports while the size is unknown, skips
                    // the update.
                    if (!downloadStatusTextView.getText().toString().equals(getString(R.string.download_complete)) && bytesTotal > 0) {
                        updateProgressUI(downloadItem, bytesDownloaded, bytesTotal);
                    }
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateProgressUI(View downloadItem, long bytesDownloaded, long bytesTotal) {
        // Example: 3,000,000 of 12,000,000 bytes gives 0.25 * 100 = 25; the cast truncates, so
        // 99.9% shows as 99.
        final int percent = (int) ((bytesDownloaded / (double) bytesTotal) * 100);
        // A negative ratio is shown as 0; values above 100 pass through.
        int displayPercent = Math.max(0, percent);

        //Percent progress
        TextView downloadPercentTextView = (TextView) downloadItem.findViewById(R.id.downloadPercentTextView);
        downloadPercentTextView.setVisibility(View.VISIBLE);
        downloadPercentTextView.setText(String.valueOf(displayPercent));

        //Percent unit
        TextView downloadPercentUnitTextView = (TextView) downloadItem.findViewById(R.id.downloadPercentUnitTextView);
        downloadPercentUnitTextView.setVisibility(View.VISIBLE);

        //Progress bar
        ProgressBar progressBar = (ProgressBar) downloadItem.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(displayPercent);

        //Download size
        TextView downloadSizeProgress = (TextView) downloadItem.findViewById(R.id.download_size);
        downloadSizeProgress.setVisibility(View.VISIBLE);
        // Shows "downloaded of total" while in progress and only the size once the two counts are
        // equal.
        if (bytesDownloaded != bytesTotal) {
            downloadSizeProgress.setText(
                    Utilities.humanReadableByteCount(bytesDownloaded, true) + " of " + Utilities.humanReadableByteCount(bytesTotal, true));
        } else {
            downloadSizeProgress.setText(Utilities.humanReadableByteCount(bytesDownloaded, true));
        }
    }

    /**
     * Changes only the view: the complete text set here is what updateDownloadProgress checks to
     * stop progress updates, percent views stay invisible but keep their space, and the bar leaves
     * the layout.
     */
    private void setDownloadToComplete(View downloadItem) {
        Log.d(TAG, "updating complete download status");

        TextView downloadStatusTextView = (TextView) downloadItem.findViewById(R.id.downloadStatusTextView);
        downloadStatusTextView.setText(R.string.download_complete);

        TextView downloadPercentTextView = (TextView) downloadItem.findViewById(R.id.downloadPercentTextView);
        downloadPercentTextView.setVisibility(View.INVISIBLE);

        TextView downloadPercentUnitTextView = (TextView) downloadItem.findViewById(R.id.downloadPercentUnitTextView);
        downloadPercentUnitTextView.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = (ProgressBar) downloadItem.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }
}

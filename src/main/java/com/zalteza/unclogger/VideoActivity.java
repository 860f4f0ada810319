/*
 * Plays a video in a fullscreen VideoView from one of three sources: a local file handed over by
 * an implicit "video/" intent, a previously downloaded file, or a remote URL that is first sent to
 * an authentication endpoint on the VPN gateway. onCreate sets up the player, the controller and
 * the overlay layouts, then reads the intent extras and picks one of these paths. On the remote
 * path, authenticateAndStartVideo's response handler ends in startVideo or showError. startVideo
 * stores videoUri, which downloadVideo needs, so a download requested before a URI exists is
 * deferred through downloadWhenUriExists. Playback position is saved in onPause and restored in
 * onResume or onPrepared, and a watch-time counter is started for non-premium users whose
 * authentication gets status 402.
 */
package com.zalteza.unclogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalteza.unclogger.dao.DownloadDao;
import com.zalteza.unclogger.models.Download;
import com.zalteza.unclogger.utils.VideoDownloader;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on getHttpClient, getTracker, getVpnApplication and prepareVpn, which are inherited from
 * VpnBaseActivity rather than defined here.
 */
public class VideoActivity extends VpnBaseActivity {

    private static final String TAG = VideoActivity.class.getName();
    /**
     * Intent extra keys read in onCreate; "fromHistory", "fromDownloads", "implicit", "fileName"
     * and "fileSubPath" are read as inline literals instead.
     */
    private static final String URI = "uri";
    private static final String TITLE = "title";
    private static final String ORIGIN = "origin";

    private VideoView video;
    private MediaController mediaController;

    /**
     * Position in milliseconds captured in onPause; 0 means there is nothing to restore, so both
     * onResume and onPrepared skip seeking when it is 0.
     */
    int savedPosition = 0;
    /**
     * Becomes true in onPrepared; until then both touch listeners ignore taps, so the controller
     * cannot be toggled over the loading overlay.
     */
    boolean videoPrepared = false;
    private boolean fromHistory;
    /**
     * Set true in onActivityResult once a subscription purchase with an accepted product id is
     * confirmed.
     */
    private boolean waitingForConnected = false;
    private boolean fromDownloads;
    /**
     * Copy of fromHistory that onBackPressed clears on the first back press, so only that press
     * takes the history path.
     */
    private boolean startedFromHistory = false;
    private static final String VIDEO_AUTH_BASE_URL = "http://%s:8130/";
    private static final String VIDEO_PLAY_BASE_URL = "http://video-play/";

    /**
     * Static, so a counter outlives the instance that created it; onFailure shuts down any
     * existing one before creating another, and onDestroy shuts it down.
     */
    private static WatchTimeCounter watchTimeCounter = null;

    private Uri videoUri = null;
    private String uri;
    private String title;
    private String origin;
    private Handler handler = new Handler();
    private Menu menu;

    private AlertDialog subscriptionDialog = null;

    private DownloadDao datasource;

    /**
     * When positionBeforePayment is positive, onPrepared seeks to it in preference to
     * savedPosition.
     */
    private boolean wasPlayingBeforePayment = false;
    private int positionBeforePayment = -1;

    /**
     * Stays -1 until an authentication response is parsed, then holds its "maxViewsPerPeriod"
     * value, or -1 if that field is absent.
     */
    private int videosAllowed = -1;
    /**
     * True for implicit local or remote intents; it makes the first back press finish normally
     * instead of first moving the task to the background.
     */
    private boolean playingImplicitIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened once here; downloadVideo uses it to record each started download.
        datasource = new DownloadDao(this);
        datasource.open();

        setContentView(R.layout.video);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Fullscreen window plus low-profile system UI keeps the status bar out of the way while
        // the video plays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);

        video = (VideoView) findViewById(R.id.video);

        // Overrides tie the action bar to the controller, so the two always appear and disappear
        // together whenever the controller is toggled.
        mediaController = new MediaController(this) {
            @Override
            public void show() {
                super.show();
                getActionBar().show();
            }

            @Override
            public void hide() {
                super.hide();
                getActionBar().hide();
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back key leaves the fullscreen player, once, on its release
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }
                // The key still goes on to the controller's own handling after onBackPressed has
                // run.
                return super.dispatchKeyEvent(event);
            }
        };

        mediaController.setAnchorView(video);
        video.setMediaController(mediaController);

        TextView videoRestart = (TextView) findViewById(R.id.videoRestart);
        TextView videoHide = (TextView) findViewById(R.id.videoHide);

        // Icon font loaded from assets and applied to the restart and hide labels on the finished
        // overlay.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        videoRestart.setTypeface(font);
        videoHide.setTypeface(font);

        videoRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The completion listener hides the view, so restarting first makes it visible
                // again, rewinds to 0 and resumes before removing the finished overlay.
                video.setVisibility(View.VISIBLE);
                video.seekTo(0);
                video.resume();
                video.start();
                mediaController.show();
                findViewById(R.id.videoFinishedLayoutExternal).setVisibility(View.INVISIBLE);
            }
        });
        videoHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.videoErrorClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Initial state shows the loading overlay and hides the error overlay; onPrepared and
        // onError later switch them.
        video.setKeepScreenOn(true);
        findViewById(R.id.videoLoadingLayout).setVisibility(View.VISIBLE);
        video.setVisibility(View.VISIBLE);
        findViewById(R.id.videoErrorLayout).setVisibility(View.INVISIBLE);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPrepared = true;
                Log.i(TAG, "VideoView.onPrepare triggered");
                // A positive positionBeforePayment wins over savedPosition; for example, with -1
                // and 42000 the video seeks to 42000, and with both at 0 nothing is sought.
                if (positionBeforePayment > 0) {
                    video.seekTo(positionBeforePayment);
                } else if (savedPosition != 0) {
                    video.seekTo(savedPosition);
                }
                video.setVisibility(View.VISIBLE);
                findViewById(R.id.videoLoadingLayout).setVisibility(View.INVISIBLE);

                // videoUri is only set by startVideo, so videos played from a downloaded file send
                // no "Playing" event.
                if (videoUri != null) {
                    getTracker().trackEvent(
                            "Video",        // Category
                            "Playing",         // Action
                            videoUri
                            );
                }


                // An interstitial is shown only when interstitials are enabled and the configured
                // event list names "videoPlaying"; completion runs the same check with
                // "videoFinished".
                if (VpnBaseApplication.Configuration.Advertisement.Interstitial.enabled &&
                        VpnBaseApplication.Configuration.Advertisement.Interstitial.onEvents.contains("videoPlaying")
                        ) {
                    getVpnApplication().displayInterstitial(0);
                }
            }

        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                video.setVisibility(View.INVISIBLE);
                findViewById(R.id.videoLoadingLayout).setVisibility(View.INVISIBLE);
                findViewById(R.id.videoErrorLayout).setVisibility(View.VISIBLE);

                if (videoUri != null) {
                    getTracker().trackEvent(
                            "Video",        // Category
                            "Error",         // Action
                            videoUri
                            );
                }

                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener and the finished overlay stays hidden.
                return true;
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "video finished");
                video.setVisibility(View.INVISIBLE);
                findViewById(R.id.videoFinishedLayoutExternal).setVisibility(View.VISIBLE);

                if (VpnBaseApplication.Configuration.Advertisement.Interstitial.enabled &&
                        VpnBaseApplication.Configuration.Advertisement.Interstitial.onEvents.contains("videoFinished")
                        ) {
                    getVpnApplication().displayInterstitial(0);
                }
            }
        });

        // Taps on the surrounding layout toggle the controller; returning false lets the event
        // continue through normal dispatch.
        findViewById(R.id.videoMainLayout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoPrepared) {
                        if (mediaController.isShown()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                }
                return false;
            }
        });

        // The video view toggles the controller itself and returns true, consuming the touch so
        // the parent layout's listener does not receive the same tap and toggle it back.
        video.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoPrepared) {
                        if (mediaController == null)
                            return true;
                        if (mediaController.isShown()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                }
                return true;
            }
        });

        Intent intent = getIntent();

        // A "video/" MIME type means the data URI is a local file; it is played directly, with no
        // authentication and no history entry.
        if ((intent.getType() != null) && intent.getType().startsWith("video/")) {

            // implicit intent with local file

            Log.i(TAG, "Implicit intent with local file: " + intent.getData());

            playingImplicitIntent  = true;
            startVideo(intent.getData());

        } else {

            // The "implicit" extra only marks a remote implicit open; the file still follows the
            // normal remote path below.
            if (intent.getBooleanExtra("implicit", false)) {
                Log.i(TAG, "Implicit intent with remote file: " + intent.getStringExtra(URI));
                playingImplicitIntent = true;
            }

            fromHistory = intent.getBooleanExtra("fromHistory", false);
            fromDownloads = intent.getBooleanExtra("fromDownloads", false);

            uri = intent.getStringExtra(URI);

            if (!fromDownloads && !uri.startsWith("http")) {
                uri = "http://" + uri;
            }

            origin = intent.getStringExtra(ORIGIN);
            title = intent.getStringExtra(TITLE);
            String fileName = intent.getStringExtra("fileName");
            String fileSubPath = intent.getStringExtra("fileSubPath");

            Log.i(TAG, "Got intent parameters: uri=" + uri + " fromHistory=" + fromHistory + " origin=" + origin + " title=" + title);

            // History defaults to on; an entry is added only when the video was not opened from
            // history and both title and origin are present, so replaying from history adds no
            // duplicate.
            boolean historyEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_history", true);

            if (!fromHistory && historyEnabled && title != null && origin != null) {
                HistoryFragment.addToHistory(this, title, origin);
            }

            startedFromHistory = fromHistory;

            // Without an origin, the stream URI itself is sent as the authentication target.
            if (origin == null) {
                origin = uri;
            }

            // Downloaded videos play from fileName inside the public external directory named by
            // fileSubPath, skipping authentication and startVideo, so videoUri stays null on this
            // path.
            if (fromDownloads) {
                File file = Environment.getExternalStoragePublicDirectory(fileSubPath);
                Log.i(TAG, "Starting video from local file " + file + "/" + fileName);
                video.setVideoPath(file + "/" + fileName);
                video.start();
            } else {
                Log.i(TAG, "Starting video auth request for url=" + origin);
                authenticateAndStartVideo(origin, uri);
            }

        }

    }

    /**
     * Sends a GET to the gateway with v set to the URL-encoded authUri and c set to the user ID;
     * the handler then plays the URL the server returns, falls back to mp4Uri, or shows the error
     * overlay.
     */
    private void authenticateAndStartVideo(final String authUri, final String mp4Uri) {
        System.out.println("URL"+mp4Uri);
        getHttpClient()
                .get(String.format(VIDEO_AUTH_BASE_URL, getVpnApplication().getGatewayAddress()) + "?v=" + URLEncoder.encode(authUri) + "&c=" + getVpnApplication().getUserID()
                        , new AsyncHttpResponseHandler() {
            // Returns null for a null body, a body that is not JSON, or JSON without a string
            // "url" field, since getString throws JSONException when the key is missing.
            private String extractVideoUrl(byte[] response) {
                String botgatewayUrl = null;
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(response));
                        botgatewayUrl=obj.getString("url");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse server response: " + e.getMessage(), e);
                    }
                }
                return botgatewayUrl;
            }

            // Returns -1 when "maxViewsPerPeriod" is missing or the body cannot be parsed.
            private int extractVideosAllowed(byte[] response) {
                int videosAllowed = -1;
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(response));
                        videosAllowed = obj.getInt("maxViewsPerPeriod");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse server response: " + e.getMessage(), e);
                    }
                }
                return videosAllowed;
            }

            // Starts from the current WatchTimeCounter.timeLimit, so a response without
            // "timeLimit" leaves the limit unchanged rather than resetting it.
            private int extractTimeLimit(byte[] response) {
                int timeLimit = WatchTimeCounter.timeLimit;
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(response));
                        timeLimit = obj.getInt("timeLimit");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse server response: " + e.getMessage(), e);
                    }
                }
                return timeLimit;
            }

            // plays the url returned by the server, falling back to the mp4 url
            private void playResponse(byte[] response) {
                // Each extractor parses the body on its own; an unparsable body leaves the URL
                // null, videosAllowed at -1 and the time limit untouched.
                String botgatewayUrl = null;
                if (response != null) {
                    botgatewayUrl  = extractVideoUrl(response);
                    videosAllowed  = extractVideosAllowed(response);
                    WatchTimeCounter.timeLimit = extractTimeLimit(response);
                }
                // Fallback order: the server's "url" first, then mp4Uri, then the error overlay.
                if (botgatewayUrl == null) {
                    Log.e(TAG, "server did not return correct url");
                    if (mp4Uri != null) {
                        Log.d(TAG, "but we have mp4 URL, trying to play it");
                        startVideo(Uri.parse(mp4Uri));
                    } else
                        showError();
                } else {
                    startVideo(Uri.parse(botgatewayUrl));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The "views" count, or -1 if it is absent, is sent as the tracker event's value
                // before playback starts.
                Log.i(TAG, "video authentication succeeded: " + new String(bytes));
                int views = extractViewCount(bytes);
                getTracker().trackEvent("Payment", "AuthenticationSuccess", authUri, views);
                playResponse(bytes);
            }

            private int extractViewCount(byte[] bytes) {
                int views = -1;
                if (bytes != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(bytes));
                        views = obj.getInt("views");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse server response: " + e.getMessage(), e);
                    }
                }
                return views;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Premium users play whatever the response allows, whatever the status;
                // non-premium users either fall back straight to mp4Uri or, on 402, get a
                // watch-time counter before playing the response.
                if (bytes != null && bytes.length > 0) {
                    Log.i(TAG, "video authentication failed with code " + statusCode + ", data: " + new String(bytes));
                } else {
                    Log.i(TAG, "video authentication failed with code " + statusCode + ", no response data");
                }
                if (getVpnApplication().isPremium()) {
                    Log.d(TAG, "Got error response for premium user, playing video anyway");

                    // For a premium user, an HTTP 402 Payment Required reply is still recorded as
                    // AuthenticationSuccess; any other status is recorded as AuthenticationError.
                    if (statusCode==402) {
                        getTracker().trackEvent("Payment", "AuthenticationSuccess", authUri, extractViewCount(bytes));
                    } else {
                        getTracker().trackEvent("Payment", "AuthenticationError", authUri, extractViewCount(bytes));
                    }
                    playResponse(bytes);
                } else {
                    // For a non-premium user any status other than 402 ignores the body entirely
                    // and plays mp4Uri unauthenticated.
                    if (statusCode != 402) {
                        Log.d(TAG, "Non-402 server error, trying to play mp4 without authentication");

                        getTracker().trackEvent("Payment", "AuthenticationError", authUri);

                        if (mp4Uri != null)
                            startVideo(Uri.parse(mp4Uri));
                        else
                            showError();

                    } else {

                        // Replaces any counter left in the static field, possibly by an earlier
                        // instance, so only one counter runs at a time.
                        if (watchTimeCounter != null) {
                            watchTimeCounter.shutdown();
                            watchTimeCounter = null;
                        }
                        Log.d(TAG, "Not a premium user, limiting watch time");

                        // When WatchTimeCounter invokes this callable, the shutdown is posted to
                        // the handler, so it runs on the thread that created the activity's
                        // Handler rather than on the caller's thread.
                        watchTimeCounter = new WatchTimeCounter(video, new Callable() {
                            @Override
                            public Object call() throws Exception {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        watchTimeCounter.shutdown();
                                        watchTimeCounter = null;
                                    }
                                });
                                return null;
                            }
                        });

                        // Started before playResponse, so counting is already running when
                        // playback begins.
                        watchTimeCounter.start();

                        getTracker().trackEvent("Payment", "AuthenticationOverLimit", authUri);

                        playResponse(bytes);
                    }

                }

            }
        });
    }

    /**
     * While authentication is still pending videoUri is null, so the request is only flagged and
     * startVideo runs it once a URI is set; the file downloaded is videoUri, the resolved stream,
     * not origin.
     */
    private void downloadVideo() {
        if (videoUri == null) {
            downloadWhenUriExists = true;
        } else {
            Log.d(TAG, "downloading " + videoUri.toString());

            VideoDownloader downloader = new VideoDownloader(this);

            String directory = Environment.DIRECTORY_DOWNLOADS;
            // The downloader picks a file name for the public Downloads directory from the stream
            // URL.
            String filename = downloader.getFilename(videoUri.toString(), directory);

            Long downloadId;

            try {
                downloadId = downloader.downloadVideo(videoUri.toString(), filename, title);
            } catch (Exception e) {
                // On failure the menu item is disabled and nothing is recorded in the database or
                // broadcast.
                e.printStackTrace();
                // disable download button
                menu.findItem(R.id.menu_download).setEnabled(false);
                return;
            }

            // Title and origin are unset for a video opened by link or implicit intent; the table needs both.
            Download download = datasource.createDownload(title != null ? title : filename,
                    origin != null ? origin : videoUri.toString(), directory, filename, downloadId);

            datasource.setDownloadId(download, downloadId);

            // Broadcasts "updateDownload" with newDownload and the id so any registered receiver
            // can refresh its list.
            Intent intent = new Intent();
            intent.setAction("updateDownload");
            intent.putExtra("newDownload", true);
            intent.putExtra("downloadId", downloadId);
            sendBroadcast(intent);
        }
    }

    private void startVideo(Uri uri) {
        // A null URI, as when the server sent no usable URL and there is no fallback, goes
        // straight to the error overlay.
        if (uri == null) {
            showError();
            return;
        }
        // videoUri must be set before downloadVideo runs; otherwise that call would see null and
        // just set the deferral flag again.
        videoUri = uri;
        if (downloadWhenUriExists)
            downloadVideo();
        video.setVideoURI(uri);
        video.start();
        getTracker().trackEvent(
                "Video",
                "Opened",
                videoUri
        );
    }

    /**
     * Stops playback and swaps the loading overlay for the error overlay, whose close button calls
     * onBackPressed.
     */
    private void showError() {
        video.stopPlayback();
        video.setVisibility(View.INVISIBLE);
        findViewById(R.id.videoLoadingLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.videoErrorLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays the finished-overlay buttons side by side in landscape and stacks them vertically
        // otherwise.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) findViewById(R.id.videoFinishedLayout)).setOrientation(LinearLayout.HORIZONTAL);
        } else {
            ((LinearLayout) findViewById(R.id.videoFinishedLayout)).setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void onBackPressed() {
        // After an implicit or history start, the first back press clears both flags and finishes
        // normally; any other non-download start first sends the whole task to the background, and
        // super then finishes the activity in every case.
        if (playingImplicitIntent || startedFromHistory) {
            playingImplicitIntent = false;
            startedFromHistory = false;
        } else if (!fromDownloads) {
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before super.onDestroy prevents it from outliving its window; the
        // static counter is also shut down and cleared.
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
            subscriptionDialog = null;
        }
        if (watchTimeCounter != null) {
            watchTimeCounter.shutdown();
            watchTimeCounter = null;
        }
        super.onDestroy();
    }

    /**
     * Whether the video was playing when onPause ran; onResume pauses again if it was not.
     */
    boolean wasPlaying = false;

    @Override
    protected void onPause() {
        savedPosition = video.getCurrentPosition();
        wasPlaying = video.isPlaying();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume(): savedPosition=" + savedPosition + ", positionBeforePayment=" + positionBeforePayment);

        // A savedPosition of 0 skips restoring; otherwise the video seeks before and after start,
        // then pauses again if it was paused at onPause, so a paused video returns paused at the
        // same spot.
        if (video != null && savedPosition != 0) {
            Log.i(TAG, "onResume(): seeking to " + savedPosition);
            video.seekTo(savedPosition);
            video.start();
            video.seekTo(savedPosition);

            if (!wasPlaying) video.pause();

            if (mediaController != null)
                mediaController.show();
        }

        getTracker().trackActivity(this);
    }

    /**
     * Shows a dialog whose OK button pauses the video, and records a "Failed" payment event for
     * the current videoUri.
     */
    private void showPurchaseFailedMessage() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.dialog_purchase_failed);
        adb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                video.pause();
            }
        });
        adb.create().show();
        getTracker().trackEvent("Payment", "Failed", videoUri.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "got activity result: " + requestCode + " " + resultCode);
        // Only the subscription purchase request code is handled; whatever the purchase result,
        // the VPN is prepared again afterwards with the next connect event silenced.
        if (requestCode == VpnBaseApplication.SUBSCRIPTION_PURCHASE_REQUEST_CODE) {

            // A missing RESPONSE_CODE extra reads as 0, the same value that is treated as OK
            // below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (responseCode == 0) {
                // the billing services response code is OK
                Log.i(TAG, "response code is OK");

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");

                    // Only the two listed subscription product ids count as success; that closes
                    // any open subscription dialog, while any other id, or JSON that cannot be
                    // parsed, shows the failure dialog.
                    if (productId != null && (productId.equals("premium_1year") || productId.equals("premium_6months"))) {
                        if (subscriptionDialog != null) {
                            subscriptionDialog.dismiss();
                            subscriptionDialog = null;
                        }
                        waitingForConnected = true;
                        getTracker().trackEvent("Payment", "Succeeded", videoUri.toString());
                    } else {
                        Log.e(TAG, "Failed to complete purchase, no SKU in billing services response");
                        showPurchaseFailedMessage();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to complete purchase: " + e.getMessage(), e);
                    showPurchaseFailedMessage();
                }
            } else {
                Log.e(TAG, "Purchase failed with billing services response code: " + responseCode);
                showPurchaseFailedMessage();
            }
            // prepare connection and then connect

            UncloggerVpnService.setSilenceNextConnectEvent(true);
            prepareVpn();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_menu, menu);
        // Downloaded files have nothing left to download, so the item is removed here and again in
        // onPrepareOptionsMenu.
        if (fromDownloads) {
            menu.removeItem(R.id.menu_download);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_download:
                // The item is disabled right after the request, so one video cannot be queued
                // twice; menu is the reference stored by onPrepareOptionsMenu.
                downloadVideo();
                Toast.makeText(this, R.string.download_video, Toast.LENGTH_SHORT).show();
                menu.findItem(R.id.menu_download).setEnabled(false);
                break;

            case R.id.menu_close:
                onBackPressed();
                break;

            // Every other item, including the home button enabled in onCreate, stops and suspends
            // playback, then returns to MainActivity with CLEAR_TOP and "switchToPowerButton"
            // before finishing.
            default:
                if (video != null) {
                    video.stopPlayback();
                    video.suspend();
                }

                if(mediaController!= null){
                    mediaController.removeAllViews();
                }
                MainActivity.wasInHistory = false;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("switchToPowerButton", true);
                startActivity(intent);
                finish();
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so downloadVideo and onOptionsItemSelected can disable the download item
        // later.
        this.menu = menu;

        if (fromDownloads) {
            menu.removeItem(R.id.menu_download);
        }

        return true;
    }

    /**
     * Set by downloadVideo when no URI exists yet, and checked by startVideo to start the deferred
     * download once videoUri is assigned.
     */
    private boolean downloadWhenUriExists = false;
}

package com.zalteza.unclogger;

import android.util.Log;
import android.widget.VideoView;

import java.util.concurrent.Callable;

/**
 * Counts video play time by checking every second whether the video is playing. Calls a hook
 * when the time limit is reached.
 */
class WatchTimeCounter extends Thread {

    private static final String TAG = WatchTimeCounter.class.getName();

    /**
     * This is static, so it is shared by every counter. The unit is seconds of playback, one poll
     * per second.
     */
    public static int timeLimit = 30;

    private int count = 0;

    private boolean shouldStop = false;

    private final VideoView video;
    private final Callable callback;

    WatchTimeCounter(VideoView video, Callable callback) {
        this.video = video;
        this.callback = callback;
    }

    @Override
    public void run() {

        // Only seconds spent playing count, so pauses do not use up the limit. With a limit of 30,
        // the callback fires after 30 polls that found the video playing.
        while (!shouldStop) {
            Log.i(TAG, "count: " + count + ", limit: " + timeLimit);
            try {
                if (video.isPlaying()) {
                    count++;
                }
            }
            catch (IllegalStateException e) {
                // The VideoView is no longer usable.
                Log.i(TAG, "video.isPlaying thrown an error: " + e.getMessage(), e);
                break;
            }

            // If we've reached the end of the user's time, run the callback.
            if (count >= timeLimit) {
                try {
                    Log.i(TAG, "calling video limit callback");
                    // The callback runs on this counter thread, not the UI thread. It fires at
                    // most once, because the loop ends afterwards.
                    callback.call();
                }
                catch (Exception e) {
                    Log.e(TAG, "Video time limit callback failed: " + e.getMessage(), e);
                }
                break;
            }
            else {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    Log.i(TAG, "watch time counter interrupted");
                    break;
                }


            }
        }

    }

    public void shutdown() {
        shouldStop = true;
        // The interrupt wakes the sleep, so shutdown takes effect without waiting out the current
        // second.
        this.interrupt();
    }
}

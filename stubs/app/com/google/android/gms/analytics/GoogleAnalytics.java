// Stand-in for Google Analytics (not served by any registry here): just the members that the
// app's Tracker calls. It sends nothing; each hit is logged.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

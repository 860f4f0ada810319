// Stand-in for Google Analytics' Tracker: keeps the fields set on it and logs each hit it sends.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String TAG = "GoogleAnalytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {}

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i(TAG, "hit " + all);
    }
}

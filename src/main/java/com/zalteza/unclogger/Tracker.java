/*
 * Sends usage events to Parse and, for launches, to Google Analytics, taking the user id and app
 * version from the application passed to the constructor. The trackEvent methods and both
 * item-count methods build an event key and save a ParseObject of that class name with the user
 * id, the version fields and any extra value. They then log a Parse analytics event under the same
 * key. Screen views and Uri labels are routed through the String-based trackEvent methods. The
 * Google Analytics tracker is created lazily and used only by trackUser.
 */
package com.zalteza.unclogger;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.parse.ParseAnalytics;
import com.parse.ParseObject;

public class Tracker {
    /**
     * Source of the user id and version fields; it must be set before any tracking call, since
     * every Parse record reads from it.
     */
    VpnBaseApplication application = null;

    /**
     * Created on first use by getGoogleAnalyticsTracker and reused afterwards.
     */
    com.google.android.gms.analytics.Tracker googleAnalyticsTracker = null;

    Tracker(VpnBaseApplication application) {
        this.application = application;
    }

    public void trackEvent(String category, String action) {
        // Becomes both the Parse class name and the analytics event name, e.g.
        // ScreenView_com.zalteza.unclogger.StatisticsFragment.
        String eventKey = category + "_" + action;

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        // Saving and event logging both run in the background, so this method returns before
        // either finishes.
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }

    public void trackEvent(String category, String action, int code) {
        String eventKey = category + "_" + action;

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        parseObject.put("code", code);
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }

    public void trackEvent(String category, String action, String label) {
        String eventKey = category + "_" + action;

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        // The label is stored under videoUrl whatever the category.
        parseObject.put("videoUrl", label);
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }

    public void trackEvent(String category, String action, String label, int value) {
        String eventKey = category + "_" + action;

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        parseObject.put("videoUrl", label);
        // The int value is stored under videoCount.
        parseObject.put("videoCount", value);
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }

    public void trackEvent(String category, String action, Uri label) {
        // A null Uri throws NullPointerException here.
        trackEvent(category, action, label.toString());
    }

    public void trackActivity(VpnBaseActivity activity) {
        // getLocalClassName gives the activity's class name relative to the application package.
        trackEvent("ScreenView", activity.getLocalClassName());
    }

    public void trackActivity(Fragment fragment) {
        trackEvent("ScreenView", fragment.getClass().getName());
    }

    public void trackApplication(Intent intent) {
        // Forwards the launching intent to Parse's app-opened tracking.
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }

    /**
     * The Parse user record is always saved, but the Google Analytics launch hit is sent only when
     * the status is not CONNECTED.
     */
    public void trackUser(String deviceId) {
        // This record uses the key android_id, while event records use androidId.
        ParseObject userObject = new ParseObject("Users");
        userObject.put("android_id", deviceId);
        userObject.saveInBackground();

        if (UncloggerVpnService.liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTED) {
            com.google.android.gms.analytics.Tracker t = getGoogleAnalyticsTracker();
            t.enableAdvertisingIdCollection(true);
            // Set before send so the launch hit carries the user id.
            t.set("&uid", application.getUserID());
            t.send(new HitBuilders.EventBuilder().setCategory("Application").setAction("Launch").build());
        }
    }

    /**
     * synchronized so concurrent first calls create only one tracker; the dispatch period of 1
     * second is reapplied on every call, before the null check.
     */
    synchronized com.google.android.gms.analytics.Tracker getGoogleAnalyticsTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
        analytics.setLocalDispatchPeriod(1);
        if (googleAnalyticsTracker == null) {
            googleAnalyticsTracker = analytics.newTracker("UA-XXXXXXXX-X");
            googleAnalyticsTracker.enableAdvertisingIdCollection(true);
        }

        return googleAnalyticsTracker;
    }

    public void trackHistoryItemCount(int count) {
        // A fixed key, so all history counts land in one Parse class.
        String eventKey = "History_ItemCount";

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        parseObject.put("count", count);
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }

    public void trackDownloadItemCount(int count) {
        // Download counts are recorded under the Favorite_ItemCount key.
        String eventKey = "Favorite_ItemCount";

        ParseObject parseObject = new ParseObject(eventKey);

        parseObject.put("androidId", application.getUserID());
        parseObject.put("count", count);
        parseObject.put("appVersionCode", application.getVersionCode());
        parseObject.put("appVersionName", application.getVersionName());
        parseObject.saveInBackground();

        ParseAnalytics.trackEventInBackground(eventKey);
    }
}

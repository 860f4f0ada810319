package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubs.device.Device;
import stubs.servers.ParseServer;
import stubs.servers.VpnServer;

/**
 * Job 15: a started app, used as a user would, leaves its objects and events at the Parse
 * stand-in and its launch hit at the Google Analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private String installation = ParseInstallation.getCurrentInstallation().getInstallationId();

    @After
    public void stopTheTunnel() {
        Device.stopVpn();
    }

    /** The object of the class that this app left, once its event has arrived too. */
    private JSONObject tracked(String name) {
        assertTrue(name, Device.waitFor(() -> !ParseServer.find("classes/" + name, installation).isEmpty()
                && !ParseServer.find("events/" + name, installation).isEmpty(), 10000));
        JSONObject object = ParseServer.find("classes/" + name, installation).get(0);
        assertEquals(Device.ANDROID_ID, object.optString("androidId"));
        assertEquals(1, object.optInt("appVersionCode"));
        assertEquals("1.0", object.optString("appVersionName"));
        return object;
    }

    @Test
    public void aUsedAppLeavesItsEventsAtTheStandIns() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Device.waitFor(() -> !ParseServer.find("classes/Users", installation).isEmpty()
                && !ParseServer.find("events/AppOpened", installation).isEmpty(), 10000));
        assertEquals(Device.ANDROID_ID,
                ParseServer.find("classes/Users", installation).get(0).getString("android_id"));
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        assertEquals(1, hits.size());
        for (String field : new String[]{"&t=event", "&ec=Application", "&ea=Launch", "&uid=" + Device.ANDROID_ID}) {
            assertTrue(hits.get(0).msg, hits.get(0).msg.contains(field));
        }

        for (int screen = 1; screen <= 3; screen++) {
            shadowOf(activity).clickMenuItem(screen);
            Device.run(100);
            tracked("ScreenView_" + activity.getCurrentFragment().getClass().getName());
        }
        assertEquals(0, tracked("Favorite_ItemCount").getInt("count"));
        shadowOf(activity).clickMenuItem(2);
        Device.run(100);
        activity.findViewById(R.id.clearHistoryTextView).performClick();
        Device.run(100);
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.historyTableScrollView);
        assertEquals(rows.getChildCount() - 1, tracked("History_ItemCount").getInt("count"));

        Uri clip = Uri.parse("file:///sdcard/Movies/clip.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(clip, "video/mp4")).setup().get();
        tracked("ScreenView_VideoActivity");
        assertEquals(clip.toString(), tracked("Video_Opened").getString("videoUrl"));
        video.onActivityResult(VpnBaseApplication.SUBSCRIPTION_PURCHASE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(clip.toString(), tracked("Payment_Failed").getString("videoUrl"));
    }

    @Test
    public void connectionEventsAndNoLaunchHitWhileConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VpnServer.stop();
        Device.tapPower(activity);
        Device.consentVpn(activity);
        tracked("Connection_Error");
        VpnServer.start();
        assertTrue(Device.connectVpn(activity));
        tracked("Connection_Connected");
        VpnBaseApplication.getTracker().trackUser(Device.ANDROID_ID);
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").size());
        assertTrue(ParseServer.find("classes/Connection_Disconnected", installation).isEmpty());
        Device.tapPower(activity);
        tracked("Connection_Disconnected");
    }
}

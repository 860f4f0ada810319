/*
 * Tests VideoActivity when it is started from a link forwarded by MainActivity, from direct "uri"
 * extras, from history, from a file and from downloads. It also tests how the activity handles a
 * purchase result. Player events are fired by calling the listeners on Robolectric's VideoView
 * shadow, and GatewayVideoServer counts the views for each device id. Every activity opened
 * through open() is kept in a list and destroyed after the test. Shared static settings are put
 * back then too: the VPN, the silence flag, the test user's premium state and
 * WatchTimeCounter.timeLimit.
 */
package com.zalteza.unclogger;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.billing.BillingService;
import stubs.device.Device;
import stubs.device.Screen;
import stubs.servers.GatewayVideoServer;

/** Jobs 11, 14 and 16: VideoActivity from each of its starts, the purchase result, interstitials. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * In these tests the gateway answers this page link with PLAY, while MP4 is a media link that
     * is played as it is.
     */
    private static final String PAGE = "https://videos.example/watch?v=clip1";
    private static final String PLAY = "http://video-play/videos.example/watch?v=clip1";
    private static final String MP4 = "http://videos.example/media/clip1.mp4";
    /**
     * This id is set as the device's ANDROID_ID so that views are counted for it separately from
     * Device.ANDROID_ID.
     */
    private static final String USER = "video-test-user";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are collected so the teardown can destroy each activity that a test opened.
     */
    private final List<ActivityController<VideoActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<VideoActivity> c : opened) {
            // Going through pause, stop and destroy ends each activity's life cycle, including any
            // watch time counter it started.
            c.pause().stop().destroy();
        }
        Device.stopVpn();
        UncloggerVpnService.setSilenceNextConnectEvent(false);
        BillingService.setPremiumForTest(USER, false);
        // 30 is put back because one test expects the limit to become 120.
        WatchTimeCounter.timeLimit = 30;
    }

    private VideoActivity open(Intent intent) {
        // setup() runs create, start and resume, so the activity has already asked the gateway
        // when this returns.
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private Intent link(String uri) {
        return new Intent(app, VideoActivity.class).putExtra("uri", uri);
    }

    private static ShadowVideoView video(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.video));
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The URI given to the player once the gateway has answered. */
    private static String played(VideoActivity a) {
        // The URI is only set once the gateway has answered, so this waits for it.
        assertTrue(Device.waitFor(() -> video(a).getVideoURIString() != null, 5000));
        return video(a).getVideoURIString();
    }

    private static ArrayList<View> actionBarItems(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Action bar items are found by their visible text, such as "Download".
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static Object counter() throws Exception {
        Field f = VideoActivity.class.getDeclaredField("watchTimeCounter");
        f.setAccessible(true);
        // The field is static, so it is read with a null target. Null means no watch time counter
        // is running.
        return f.get(null);
    }

    @Test
    public void playsALinkSentToTheAppOnceConnected() {
        // The count is taken before the test, so only the views this test adds are checked.
        int views = GatewayVideoServer.views(Device.ANDROID_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup().get();
        assertTrue(Device.waitFor(() -> main.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        // After consent connects the VPN, MainActivity starts VideoActivity with the link in a
        // "uri" extra.
        Device.consentVpn(main);
        assertTrue(Device.vpnConnected());
        assertTrue(Device.waitFor(() -> shadowOf(main).peekNextStartedActivity().hasExtra("uri"), 5000));
        VideoActivity a = open(shadowOf(main).getNextStartedActivity());
        assertEquals(VISIBLE, shown(a, R.id.videoLoadingLayout));
        assertEquals(PLAY, played(a));
        assertEquals(views + 1, GatewayVideoServer.views(Device.ANDROID_ID));
        View download = actionBarItems(a, "Download").get(0);
        download.performClick();
        assertEquals("Downloading video", ShadowToast.getTextOfLatestToast());
        // After one tap the Download item is disabled, so the same download can't be started
        // twice.
        assertFalse(download.isEnabled());

        // The shadow VideoView does not really play, so the prepared and completion events are
        // sent by hand.
        video(a).getOnPreparedListener().onPrepared(null);
        Device.run(50);
        assertEquals(INVISIBLE, shown(a, R.id.videoLoadingLayout));
        // The "Advertisement" toast follows the prepared event; the file test removes the
        // "videoPlaying" event and sees no toast at all.
        assertEquals("Advertisement", ShadowToast.getTextOfLatestToast());
        video(a).getOnCompletionListener().onCompletion(null);
        Device.run(50);
        assertEquals(VISIBLE, shown(a, R.id.videoFinishedLayoutExternal));
        assertEquals(INVISIBLE, shown(a, R.id.video));
        assertEquals(3, ShadowToast.shownToastCount());

        // Restart hides the finished layout, shows the video and starts it again.
        a.findViewById(R.id.videoRestart).performClick();
        assertEquals(INVISIBLE, shown(a, R.id.videoFinishedLayoutExternal));
        assertEquals(VISIBLE, shown(a, R.id.video));
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        video(a).getOnCompletionListener().onCompletion(null);
        a.findViewById(R.id.videoHide).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void answersDecideWhatPlays() throws Exception {
        int views = GatewayVideoServer.views(Device.ANDROID_ID);
        // an answer without url (the link is a media file), an answer 400 (an origin that isn't a link)
        VideoActivity a = open(link(MP4));
        // Neither of these two media links is rewritten, and only one view is counted for the
        // pair.
        assertEquals(MP4, played(a));
        assertEquals(MP4, played(open(link(MP4).putExtra("origin", "clip1"))));
        assertEquals(views + 1, GatewayVideoServer.views(Device.ANDROID_ID));
        assertNull(counter());
        // An error from the player replaces the video with the error layout.
        video(a).getOnErrorListener().onError(null, 1, 0);
        assertEquals(VISIBLE, shown(a, R.id.videoErrorLayout));
        assertEquals(INVISIBLE, shown(a, R.id.video));
        a.findViewById(R.id.videoErrorClose).performClick();
        assertTrue(a.isFinishing());

        // From here the views are counted under the test user's id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, USER);
        for (int i = 0; i < 10; i++) { // the user's views of this period, on another device
            // Ten requests to the view server add this period's views for the user, as if they
            // were made on another device.
            new URL("http://127.0.0.1:8130/?v=" + URLEncoder.encode(PAGE, "UTF-8") + "&c=" + USER).openStream().close();
        }
        a = open(link(PAGE));
        assertEquals(PLAY, played(a));
        // After those views, the limit is 120 and a counter thread is running.
        assertEquals(120, WatchTimeCounter.timeLimit);
        Thread counter = (Thread) counter();
        assertTrue(counter.isAlive());
        shadowOf(a).clickMenuItem(R.id.menu_close);
        assertTrue(a.isFinishing());
        // Index 2 is this third activity's controller. It is removed so the teardown won't destroy
        // it again, and destroying it ends the counter thread, which the join then waits for.
        opened.remove(2).pause().stop().destroy();
        counter.join(2000);
        assertFalse(counter.isAlive());

        // As a premium user, the same link plays with no counter running.
        BillingService.setPremiumForTest(USER, true);
        assertEquals(PLAY, played(open(link(PAGE))));
        assertNull(counter());
        // 10 requested views plus the two opens of PAGE give 12.
        assertEquals(12, GatewayVideoServer.views(USER));
    }

    @Test
    public void recordsTitledVideosAndPlaysThemFromHistory() {
        Intent titled = link(MP4).putExtra("title", "Clip one").putExtra("origin", PAGE);
        // A titled video with an origin is played through the gateway link for that origin.
        assertEquals(PLAY, played(open(titled)));
        // With history turned off, this second open is not recorded, so "Clip one" must appear
        // only once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_history", false).commit();
        played(open(titled));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_history", true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Device.connectVpn(main));
        shadowOf(main).clickMenuItem(2);
        assertTrue(Device.waitFor(() -> Screen.text(main).contains(PAGE), 5000));
        // The first and last index are equal only when the title appears exactly once.
        assertEquals(Screen.text(main).indexOf("Clip one"), Screen.text(main).lastIndexOf("Clip one"));
        View name = main.findViewById(R.id.nameTextView);
        ((View) name.getParent()).performClick();
        VideoActivity a = open(shadowOf(main).getNextStartedActivity());
        assertEquals(PLAY, played(a));

        // Home goes back to MainActivity with switchToPowerButton set and finishes the video
        // screen.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("switchToPowerButton", false));
        assertTrue(a.isFinishing());
        // Switching to another screen and back must still show just one entry.
        shadowOf(main).clickMenuItem(0);
        shadowOf(main).clickMenuItem(2);
        assertTrue(Device.waitFor(() -> Screen.text(main).contains(PAGE), 5000));
        assertEquals(Screen.text(main).indexOf("Clip one"), Screen.text(main).lastIndexOf("Clip one"));
    }

    @Test
    public void playsFilesWithoutTheGateway() throws Exception {
        int views = GatewayVideoServer.views(Device.ANDROID_ID);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip1.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4");
        // The manifest's filter sends an mp4 view intent to VideoActivity.
        assertEquals(VideoActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        VideoActivity a = open(view);
        // A file URI is played as it is, without asking the gateway.
        assertEquals(Uri.fromFile(file).toString(), played(a));

        // With this event removed, preparing the video shows no advertisement toast.
        VpnBaseApplication.Configuration.Advertisement.Interstitial.onEvents.remove("videoPlaying");
        a = open(new Intent(app, VideoActivity.class).putExtra("fileName", "clip1.mp4")
                .putExtra("fileSubPath", Environment.DIRECTORY_DOWNLOADS).putExtra("fromDownloads", true));
        assertEquals(file.getPath(), video(a).getVideoPath());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        // A video opened from downloads offers no Download action.
        assertTrue(actionBarItems(a, "Download").isEmpty());
        video(a).getOnPreparedListener().onPrepared(null);
        Device.run(50);
        assertEquals(INVISIBLE, shown(a, R.id.videoLoadingLayout));
        assertEquals(0, ShadowToast.shownToastCount());
        // The view count is unchanged, so neither start asked the gateway.
        assertEquals(views, GatewayVideoServer.views(Device.ANDROID_ID));
    }

    @Test
    public void aPurchaseResultConnectsOrSaysItFailed() {
        VideoActivity a = open(link(PAGE));
        played(a);
        // Response code 0 together with product "premium_1year" is a success: no dialog appears,
        // and the VPN consent that follows connects.
        a.onActivityResult(VpnBaseApplication.SUBSCRIPTION_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_1year\"}"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Device.consentVpn(a);
        assertTrue(Device.vpnConnected());

        // The three failures are a nonzero response code, a different product, and purchase data
        // that is not valid JSON.
        String[][] failures = {{"1", "{\"productId\":\"premium_1year\"}"}, {"0", "{\"productId\":\"other\"}"}, {"0", "{"}};
        for (String[] f : failures) {
            a.onActivityResult(VpnBaseApplication.SUBSCRIPTION_PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", Integer.parseInt(f[0])).putExtra("INAPP_PURCHASE_DATA", f[1]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.dialog_purchase_failed), shadowOf(dialog).getMessage());
            dialog.dismiss();
            // The reset makes the next round read only its own new dialog.
            ShadowAlertDialog.reset();
        }
    }
}

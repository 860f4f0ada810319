package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubs.device.Device;
import stubs.device.Screen;

/** Jobs 12 and 13: downloading a video from its menu, and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String CLIP = "http://videos.example/clip.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager =
            (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /** The helper singleton keeps the first test's database: each test starts on its own. */
    @Before
    @After
    public void forgetDatabase() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field helper = DownloadsMySQLiteHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void downloadFromTheVideoMenu() throws Exception {
        MainActivity main = downloadsScreen();
        download(CLIP);
        assertEquals("Downloading video", ShadowToast.getTextOfLatestToast());
        assertEquals(CLIP, request(0).getUri().toString());
        assertEquals(file("clip.mp4"), new File(request(0).getDestination().getPath()));
        Device.run(50);
        assertEquals("[Downloads]\nClear downloads\nclip.mp4\nPending\n", Screen.text(main));

        request(0).setBytesSoFar(400);
        request(0).setTotalSize(1000);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/0"), null);
        Device.run(50);
        assertEquals("[Downloads]\nClear downloads\nclip.mp4\nDownloading\n%\n40\n400 B of 1.0 kB\n",
                Screen.text(main));

        finish(0, DownloadManager.STATUS_SUCCESSFUL, 1500);
        assertEquals("Download complete: clip.mp4", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.text(main).contains("clip.mp4\nDownload complete\n"));
        assertEquals("[Downloads]\nClear downloads\nclip.mp4\nDownload complete\n1.5 kB\n",
                Screen.text(downloadsScreen()));
    }

    @Test
    public void failedUnknownAndRepeatedDownloads() throws Exception {
        download(CLIP);
        finish(0, DownloadManager.STATUS_SUCCESSFUL, 1500);
        download(CLIP);
        assertEquals(file("clip-1.mp4"), new File(request(1).getDestination().getPath()));
        finish(1, DownloadManager.STATUS_FAILED, 0);
        assertEquals("Download failed: clip-1.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(file("clip.mp4").exists());
        assertEquals("[Downloads]\nClear downloads\nclip.mp4\nDownload complete\n1.5 kB\n",
                Screen.text(downloadsScreen()));

        ShadowToast.reset();
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theDownloadsScreen() throws Exception {
        download(CLIP);
        finish(0, DownloadManager.STATUS_SUCCESSFUL, 1500);
        download(CLIP);
        download("http://videos.example/other.mp4");
        finish(2, DownloadManager.STATUS_SUCCESSFUL, 2000);

        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        Intent open = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(Device.waitFor(() -> main.getCurrentFragment() instanceof DownloadsFragment, 5000));
        // Away and back: the first view's progress observer went with it.
        shadowOf(main).clickMenuItem(0);
        assertTrue(Device.waitFor(() -> main.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        shadowOf(main).clickMenuItem(3);
        assertTrue(Device.waitFor(() -> main.getCurrentFragment() instanceof DownloadsFragment, 5000));
        assertEquals(1, shadowOf(app.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads")).size());
        View done = main.findViewById(R.id.downloadTableScrollView).findViewWithTag(0L);
        View pending = main.findViewById(R.id.downloadTableScrollView).findViewWithTag(1L);

        done.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(file("clip.mp4").getPath(),
                shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath());

        pending.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This download is not complete. Cancel it?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(50);
        assertNull(main.findViewById(R.id.downloadTableScrollView).findViewWithTag(1L));

        done.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent system = shadowOf(main).getNextStartedActivity();
        // The download manager's URI for the finished download, which a viewer may read.
        assertEquals(Intent.ACTION_VIEW + " video/* content://downloads/all_downloads/0",
                system.getAction() + " " + system.getType() + " " + system.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, system.getFlags());
        done.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(VideoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        done.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(file("clip.mp4").exists());
        assertEquals("[Downloads]\nClear downloads\nother.mp4\nDownload complete\n2.0 kB\n", Screen.text(main));

        main.findViewById(R.id.clearDownloadTextView).performClick();
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all downloaded videos?", shadowOf(clear).getMessage());
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(50);
        assertFalse(file("other.mp4").exists());
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertEquals("[Downloads]\nClear downloads\n", Screen.text(main));
        assertEquals("[Downloads]\nClear downloads\n", Screen.text(downloadsScreen()));
    }

    /** The user opens the Downloads screen from the main menu. */
    private static MainActivity downloadsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(3);
        assertTrue(Device.waitFor(() -> main.getCurrentFragment() instanceof DownloadsFragment, 5000));
        return main;
    }

    /** The user opens a video link with the app, then picks Download in the video's menu. */
    private static void download(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, view).setup().get();
        shadowOf(video).clickMenuItem(R.id.menu_download);
    }

    private ShadowRequest request(long id) {
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    private static File file(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * The download manager ends a download (writing its file if any bytes came) and tells the
     * app's manifest receiver, as the system does (sendBroadcast here reaches registered ones only).
     */
    private void finish(long id, int status, int bytes) throws Exception {
        if (bytes > 0) {
            File file = new File(request(id).getDestination().getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[bytes]);
        }
        request(id).setStatus(status);
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Device.run(50);
    }
}

package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.VpnService;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import stubs.device.Device;

/** Job 8: the history screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    @After
    public void clean() {
        reset();
        Device.stopVpn();
    }

    /** The database helper (bound to the first test's files) and PIN time are static. */
    static void reset() {
        try {
            Field helper = HistoryFragment.class.getDeclaredField("databaseOpenHelper");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((SQLiteOpenHelper) helper.get(null)).close();
            }
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HistoryFragment.resetPinTimer();
        MainActivity.wasInHistory = false;
    }

    private void settings(boolean history, String pin) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_history", history).putString("pref_history_pin", pin).commit();
    }

    private void openHistory() {
        if (activity == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            activity = main.get();
        }
        shadowOf(activity).clickMenuItem(2);
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof HistoryFragment, 5000));
    }

    private TableLayout table() {
        return (TableLayout) activity.findViewById(R.id.historyTableScrollView);
    }

    private String rowText(int row, int id) {
        return ((TextView) table().getChildAt(row).findViewById(id)).getText().toString();
    }

    private AlertDialog pinDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && "Please enter PIN code".equals(shadowOf(dialog).getTitle()));
        return dialog;
    }

    private void enterPin(String pin) {
        AlertDialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.pin_dialog_input)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(100);
    }

    @Test
    public void pinThenRowsThenRowClickConnectsFirstThenPlays() {
        settings(true, "1234");
        HistoryFragment.addToHistory(app, "First video", "http://videos.example/a.mp4");
        HistoryFragment.addToHistory(app, "Second video", "https://clips.example/b");
        openHistory();
        assertEquals(1, table().getChildCount());
        enterPin("1234");

        assertEquals(3, table().getChildCount());
        assertEquals("Second video", rowText(1, R.id.nameTextView));
        assertEquals("https://clips.example/b", rowText(1, R.id.urlTextView));
        assertEquals("First video", rowText(2, R.id.nameTextView));
        assertTrue(rowText(2, R.id.dateTextView).matches("\\w{3} \\w{3} \\d\\d .* \\d{4}"));
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(
                (ImageView) table().getChildAt(2).findViewById(R.id.iconImageView))
                .startsWith("https://plus.google.com/_/favicon?domain=videos.example_"));

        // The VPN is off: the click keeps the link, shows the power screen and asks for the VPN.
        table().getChildAt(2).performClick();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        assertTrue(MainActivity.wasInHistory);
        assertEquals(1000, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertTrue(VpnService.prepare(activity).filterEquals(shadowOf(activity).getNextStartedActivity()));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Allowed and connected: the video opens; back from it, the history screen is there again.
        Device.consentVpn(activity);
        assertTrue(Device.vpnConnected());
        assertTrue(Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://videos.example/a.mp4", video.getStringExtra(HistoryFragment.SOURCE));
        assertTrue(video.getBooleanExtra("fromHistory", false));
        main.pause().stop();
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, video).setup();
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        main.restart().resume();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof HistoryFragment, 5000));
        assertFalse(MainActivity.wasInHistory);

        // Connected, a row click plays its link at once.
        table().getChildAt(1).performClick();
        video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://clips.example/b", video.getStringExtra(HistoryFragment.SOURCE));
        assertEquals("Second video", video.getStringExtra("title"));
        assertTrue(video.getBooleanExtra("fromHistory", false));
    }

    @Test
    public void wrongPinOrCancelLeavesAndThePinExpiresAfterAMinute() {
        settings(true, "1234");
        HistoryFragment.addToHistory(app, "Video", "http://videos.example/a.mp4");
        openHistory();
        enterPin("12345");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid PIN code", shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));

        openHistory();
        pinDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));

        openHistory();
        enterPin("1234");
        assertEquals(2, table().getChildCount());
        // The right PIN holds for a minute: not asked 59 s later, asked 61 s later.
        HistoryFragment.pinInputTimestamp = System.currentTimeMillis() - 59000;
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        openHistory();
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
        HistoryFragment.pinInputTimestamp = System.currentTimeMillis() - 61000;
        openHistory();
        assertTrue(last != pinDialog());
        assertEquals(1, table().getChildCount());
    }

    @Test
    public void contextMenuClearAndEnable() {
        settings(false, "");
        openHistory();
        TextView button = (TextView) table().getChildAt(0);
        assertEquals("Enable history", button.getText());
        button.performClick();
        assertTrue(Device.waitFor(() -> "Clear history".equals(
                ((TextView) table().getChildAt(0)).getText().toString()), 5000));

        HistoryFragment.addToHistory(app, "One", "http://one.example/1");
        HistoryFragment.addToHistory(app, "Two", "http://two.example/2");
        openHistory();
        assertEquals(3, table().getChildCount());

        contextMenu(2, 1, "Copy link");
        assertEquals("http://one.example/1", ((ClipboardManager) app.getSystemService(
                Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        contextMenu(1, 0, "Delete");
        assertEquals(2, table().getChildCount());
        assertEquals("One", rowText(1, R.id.nameTextView));
        openHistory();
        assertEquals(2, table().getChildCount());

        ((TextView) table().getChildAt(0)).performClick();
        Device.run(100);
        assertEquals(1, table().getChildCount());
        openHistory();
        assertEquals(1, table().getChildCount());
    }

    private void contextMenu(int row, int item, String title) {
        assertTrue(table().getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Options", shadowOf(menu).getTitle());
        assertEquals(title, menu.getListView().getAdapter().getItem(item).toString());
        shadowOf(menu).clickOnItem(item);
        Device.run(100);
    }
}

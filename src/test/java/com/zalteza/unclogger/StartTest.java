/*
 * Starts MainActivity and checks its first screen: the power fragment, both titles, the power
 * symbol, the "Disabled" state text and notification 1 saying the VPN is disconnected. When the
 * system property unclogger.start is set, it also prints the screen text and saves a picture.
 */
package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;
import stubs.device.Screen;

/**
 * Job 1. Run alone with -Dunclogger.start=true, it is the app's start command: it prints what the
 * screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnThePowerScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        // A second of run time passes before the state text and the notification are read.
        Device.run(1000);

        assertEquals("Unclogger", activity.getActionBar().getTitle());
        assertEquals("Unclogger", ((TextView) activity.findViewById(R.id.title)).getText());
        assertEquals("⚡", ((TextView) activity.findViewById(R.id.power)).getText());
        TextSwitcher state = (TextSwitcher) activity.findViewById(R.id.stateSwitcher);
        // A TextSwitcher holds two views; getCurrentView is the one on screen.
        assertEquals("Disabled", ((TextView) state.getCurrentView()).getText());
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the standard extras key for a notification's title.
        assertEquals("Unclogger VPN is disconnected",
                shadowOf(notifications).getNotification(1).extras.getString("android.title"));

        // Boolean.getBoolean is true only when the system property is set to "true" in any letter
        // case, so a normal test run skips the output.
        if (Boolean.getBoolean("unclogger.start")) {
            System.out.println("=== The screen shows:\n" + Screen.text(activity));
            Screen.writePng(activity, "target/start.png");
            System.out.println("=== Picture: target/start.png");
        }
    }
}

package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;
import stubs.servers.GatewayStatsServer;

/** Job 7: the Statistics screen, with the gateway's stats from its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private MainActivity openStatistics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(1);
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof StatisticsFragment, 5000));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Like Device.waitFor, but the device's clock runs too, so the one-second polls come due. */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean shows(MainActivity activity, String boost) {
        return waitFor(() -> boost.equals(text(activity, R.id.boostText)), 8000);
    }

    @Test
    public void showsTheBoostFromTheGatewayAndZerosWhileDisconnected() {
        // 100 + 50 * (0.8 * 0.5 + 0.1 * 0.2 + 0.1 * 0.2) = 122
        GatewayStatsServer.setData(0.2, 0.2, 0.5);
        MainActivity activity = openStatistics();
        assertTrue(text(activity, R.id.boostText), shows(activity, "122%"));

        assertEquals("Statistics", activity.getActionBar().getTitle());
        assertEquals("0 Bytes", text(activity, R.id.receivedValue));
        assertEquals("0 Bytes", text(activity, R.id.sentValue));
        assertEquals("0 Bytes", text(activity, R.id.savedValue));
        assertEquals("00:00", text(activity, R.id.timeValue));

        // The ring: square at 40% of the display height, a cyan stroke at its radius.
        View glow = activity.findViewById(R.id.boostGlow);
        int size = glow.getLayoutParams().height;
        assertEquals(Math.round(activity.getWindow().getDecorView().getHeight() / 2.5), size, 1);
        assertEquals(size, glow.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        glow.draw(new Canvas(bitmap));
        int ring = bitmap.getPixel(size / 2, size / 2 - (size / 2 - size / 10 - size / 50));
        int centre = bitmap.getPixel(size / 2, size / 2);
        assertTrue(Integer.toHexString(ring), Color.alpha(ring) > 128 && Color.blue(ring) > 200
                && Color.green(ring) > 200 && Color.red(ring) < 160);
        assertEquals(0, Color.alpha(centre));
    }

    @Test
    public void keepsTheLastValueOnBadAnswersAndStopsPollingOffScreen() {
        GatewayStatsServer.setData(0.2, 0.2, 0.5);
        MainActivity activity = openStatistics();
        assertTrue(shows(activity, "122%"));

        // A malformed answer, then an error status: the value stays and the polling goes on.
        GatewayStatsServer.answer(200, "{\"javascript\":{\"effectiveness\":\"fast\"}");
        int before = GatewayStatsServer.requests();
        assertTrue(waitFor(() -> GatewayStatsServer.requests() >= before + 2, 5000));
        GatewayStatsServer.answer(500, "down");
        int failed = GatewayStatsServer.requests();
        assertTrue(waitFor(() -> GatewayStatsServer.requests() >= failed + 2, 5000));
        assertEquals("122%", text(activity, R.id.boostText));

        GatewayStatsServer.setData(1, 1, 1);
        assertTrue(text(activity, R.id.boostText), shows(activity, "150%"));

        // Another screen: after the request in flight, no more polls.
        shadowOf(activity).clickMenuItem(0);
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        waitFor(() -> false, 1000);
        int left = GatewayStatsServer.requests();
        waitFor(() -> false, 1500);
        assertEquals(left, GatewayStatsServer.requests());
    }
}


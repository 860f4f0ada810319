/*
 * Tests the Statistics screen, which is opened from MainActivity's menu item 1.
 * GatewayStatsServer.setData sets the numbers that the screen turns into a boost percentage, and
 * the VPN counters show the tunnel's traffic. The tests cover the worked boost value, the
 * counters, the ring's size and colour, a reset to zero after disconnecting, text sizes across
 * densities, bad answers, and polling stopping once another screen is shown. The tunnel is stopped
 * after each test so the next one starts disconnected.
 */
package com.zalteza.unclogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;
import stubs.servers.GatewayStatsServer;

/** Job 7: the Statistics screen, with the gateway's stats from its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void stopTheTunnel() {
        Device.stopVpn();
    }

    private void open(int item, Class<?> screen) {
        shadowOf(activity).clickMenuItem(item);
        assertTrue(Device.waitFor(() -> screen.isInstance(activity.getCurrentFragment()), 5000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This is true once the boost text matches within the wait, and false if it never does.
     */
    private boolean shows(String boost) {
        return Device.waitFor(() -> boost.equals(text(R.id.boostText)), 8000);
    }

    @Test
    public void showsTheBoostAndTheTunnelsCountersThenZerosOnceDisconnected() throws Exception {
        // 100 + 50 * (0.8 * 0.5 + 0.1 * 0.2 + 0.1 * 0.2) = 122
        GatewayStatsServer.setData(0.2, 0.2, 0.5);
        // A connected tunnel is needed for the traffic and time counters to move.
        assertTrue(Device.connectVpn(activity));
        assertNotNull(Device.ping(5000));
        open(1, StatisticsFragment.class);
        assertTrue(text(R.id.boostText), shows("122%"));
        assertEquals("Statistics", activity.getActionBar().getTitle());
        // 32 bytes each way; saved 32 * (122 - 100) / 100 = 7.04
        assertTrue(Device.waitFor(() -> text(R.id.savedValue).equals("7 Bytes"), 5000));
        // These counters are formatted as a whole number plus a unit, as in "32 Bytes".
        assertEquals("32 Bytes", text(R.id.receivedValue));
        assertEquals("32 Bytes", text(R.id.sentValue));
        // The time reads as minutes and seconds, so "00:02" means about two seconds connected.
        assertTrue(text(R.id.timeValue), Device.waitFor(() -> text(R.id.timeValue).equals("00:02"), 8000));

        // The ring: square at 40% of the display height, a cyan stroke at its radius.
        View glow = activity.findViewById(R.id.boostGlow);
        // The ring is square, with its size taken from the layout height. For example, a 1000 px
        // tall decor view gives 400 px, with 1 px allowed for rounding.
        int size = glow.getLayoutParams().height;
        assertEquals(Math.round(activity.getWindow().getDecorView().getHeight() / 2.5), size, 1);
        assertEquals(size, glow.getWidth());
        // The view is drawn into an off-screen bitmap so that single pixels can be checked.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        glow.draw(new Canvas(bitmap));
        // The sample point lies straight above the centre, at a distance of size/2 - size/10 -
        // size/50. For a size of 400 that is 200 - 40 - 8 = 152, so the pixel is read at y = 48.
        int ring = bitmap.getPixel(size / 2, size / 2 - (size / 2 - size / 10 - size / 50));
        int centre = bitmap.getPixel(size / 2, size / 2);
        // This accepts a mostly opaque cyan: strong blue and green, weak red. The hex value
        // appears in the failure message.
        assertTrue(Integer.toHexString(ring), Color.alpha(ring) > 128 && Color.blue(ring) > 200
                && Color.green(ring) > 200 && Color.red(ring) < 160);
        assertEquals(0, Color.alpha(centre));

        // Tapping power disconnects (status 0). When the screen is opened again, all three byte
        // counters read zero and the time reads "00:00".
        open(0, PowerButtonFragment.class);
        Device.tapPower(activity);
        assertTrue(Device.waitFor(() -> UncloggerVpnService.liveVpnStatus == 0, 5000));
        open(1, StatisticsFragment.class);
        for (int id : new int[] {R.id.receivedValue, R.id.sentValue, R.id.savedValue}) {
            assertEquals("0 Bytes", text(id));
        }
        assertEquals("00:00", text(R.id.timeValue));
    }

    @Test
    public void textsKeepTheirSizeOnADenseDisplay() {
        // Sizes are turned from px into dp by dividing by density. Equal dp values within 1 at
        // xhdpi show the text scales with the display density.
        float[] sizes = textSizes(activity);
        // The new qualifiers only apply to activities built after this call, which is why a second
        // activity is built.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertArrayEquals(sizes, textSizes(Robolectric.buildActivity(MainActivity.class).setup().get()), 1);
    }

    /** The boost and counter text sizes in dp, on a newly opened Statistics screen. */
    private static float[] textSizes(MainActivity on) {
        shadowOf(on).clickMenuItem(1);
        assertTrue(Device.waitFor(() -> on.getCurrentFragment() instanceof StatisticsFragment, 5000));
        float density = on.getResources().getDisplayMetrics().density;
        return new float[] {((TextView) on.findViewById(R.id.boostText)).getTextSize() / density,
                ((TextView) on.findViewById(R.id.receivedValue)).getTextSize() / density};
    }

    @Test
    public void keepsTheLastValueOnBadAnswersAndStopsPollingOffScreen() {
        GatewayStatsServer.setData(0.2, 0.2, 0.5);
        open(1, StatisticsFragment.class);
        assertTrue(shows("122%"));

        // A malformed answer, then an error status: the value stays and the polling goes on.
        GatewayStatsServer.answer(200, "{\"javascript\":{\"effectiveness\":\"fast\"}");
        int before = GatewayStatsServer.requests();
        // Two more requests after the bad answer show that polling did not stop.
        assertTrue(Device.waitFor(() -> GatewayStatsServer.requests() >= before + 2, 8000));
        GatewayStatsServer.answer(500, "down");
        int failed = GatewayStatsServer.requests();
        assertTrue(Device.waitFor(() -> GatewayStatsServer.requests() >= failed + 2, 8000));
        assertEquals("122%", text(R.id.boostText));

        // 100 + 50 * (0.8 * 1 + 0.1 * 1 + 0.1 * 1) = 150.
        GatewayStatsServer.setData(1, 1, 1);
        assertTrue(text(R.id.boostText), shows("150%"));

        // Another screen: after the request in flight, no more polls.
        open(0, PowerButtonFragment.class);
        // Two seconds let a request already in flight finish; after that, three more seconds must
        // bring no new requests.
        Device.run(2000);
        int left = GatewayStatsServer.requests();
        Device.run(3000);
        assertEquals(left, GatewayStatsServer.requests());
    }
}


/*
 * Runs the app's VPN end to end under Robolectric, with Device playing the user and system and
 * VpnServer as the far end. Each test calls launch, then connect (which needs the activity that
 * launch built), and watches two signals: the texts set on the stateSwitcher views, which watcher
 * records into shown and shownAt, and the VPN_STATUS_UPDATED broadcasts, which collect in
 * statuses. Every wait goes through until, which runs the main looper against real time for up to
 * 10 s. stopTheTunnel runs after each test so that no tunnel, thread or live status carries over.
 */
package com.zalteza.unclogger;

import static com.zalteza.unclogger.UncloggerVpnService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import com.zalteza.unclogger.settings.SettingsFragment;

import stubs.device.Device;
import stubs.device.ShadowVpnBuilder;
import stubs.servers.VpnServer;

/** Jobs 2 to 6: the VPN through the service, the native engine and the VPN server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each status from a VPN_STATUS_UPDATED broadcast, in arrival order; -1 when the broadcast
     * lacks the "status" extra.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /**
     * Each text set on a stateSwitcher view, in order; connect clears it, so assertions compare
     * the whole sequence since that tap.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Uptime when each text was last shown; a repeated text overwrites its earlier time.
     */
    private final Map<String, Long> shownAt = new ConcurrentHashMap<>();
    private MainActivity activity;
    private final TextWatcher watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        // Only this callback records, once the change has landed.
        public void afterTextChanged(Editable s) {
            shown.add(s.toString());
            shownAt.put(s.toString(), SystemClock.uptimeMillis());
        }
    };

    @After
    public void stopTheTunnel() {
        // Also fails the test if the VPN thread has not ended within 10 s.
        Device.stopVpn();
    }

    @Test
    public void connectPingAndDisconnect() throws Exception {
        launch();
        connect();
        assertTrue(until(() -> shown.contains("Armed")));
        assertEquals(asList("Starting...", "Armed"), shown);
        assertNull(notification());

        // The app's only DNS server is the gateway that ping targets.
        assertEquals(asList("10.250.0.1"), ShadowVpnBuilder.dnsServers);
        byte[] reply = Device.ping(5000);
        // The reply's IPv4 header is 20 bytes, so byte 20 is the ICMP type: 0 (echo reply) for the
        // 8 (echo request) that was sent.
        assertEquals(0, reply[20]);
        // Bytes 16 to 19 are the destination, which must be the tunnel's own address;
        // ShadowVpnBuilder.address carries the "/24" prefix, so it is appended.
        assertEquals(ShadowVpnBuilder.address, InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20))
                .getHostAddress() + "/24");
        assertEquals("ping", new String(reply, 28, 4));
        // One 32-byte packet each way: 20 header bytes, 8 ICMP bytes, 4 bytes of "ping".
        assertTrue(until(() -> getBytesSent() == 32 && getBytesReceived() == 32));

        shown.clear();
        Device.tapPower(activity);
        assertTrue(until(() -> shown.contains("Disabled")));
        assertEquals(asList("Stopping...", "Disabled"), shown);
        // statuses was not cleared, so it holds the whole run from connect through disconnect.
        assertEquals(asList(VPN_STATUS_CONNECTING, VPN_STATUS_CONNECTED, VPN_STATUS_DISCONNECTING,
                VPN_STATUS_DISCONNECTED), statuses);
        assertEquals("Unclogger VPN disconnected", notification().tickerText);
    }

    @Test
    public void serverChosenInSettingsIsTheOneConnectedTo() {
        launch();
        openScreen(4, SettingsFragment.class);
        ListView list = activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        // Position 1 in the settings list opens a dialog; its item 1 picks the server.
        list.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        openScreen(0, PowerButtonFragment.class);
        connect();
        assertTrue(until(() -> shown.contains("Armed")));
        // helloReached is keyed by the tunnel address without its prefix.
        assertEquals("127.0.0.4", VpnServer.helloReached.get(ShadowVpnBuilder.address.split("/")[0]));
    }

    @Test
    public void noServerShowsErrorThenDisabled() {
        launch();
        // No server answers, so connecting fails.
        VpnServer.stop();
        connect();
        assertTrue(until(() -> shown.contains("Disabled")));
        assertEquals(asList("Starting...", "Error", "Disabled"), shown);
        // Disabled follows Error after 3000 ms, give or take 100 ms of looper and real-time drift.
        assertEquals(3000, shownAt.get("Disabled") - shownAt.get("Error"), 100);
        // No DISCONNECTED status follows ERROR here.
        assertEquals(asList(VPN_STATUS_CONNECTING, VPN_STATUS_ERROR), statuses);
        assertEquals("Unclogger VPN failed to connect", notification().tickerText);
    }

    @Test
    public void silentServerShowsErrorAfterTenHellos() throws Exception {
        launch();
        VpnServer.stop();
        // Bound in the server's place, it takes the hellos but never answers.
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 443))) {
            connect();
            // 40 s rather than 10 s, to leave time for all the hellos to go unanswered.
            assertTrue(Device.waitFor(() -> shown.contains("Disabled"), 40000));
            assertEquals(asList("Starting...", "Error", "Disabled"), shown);
            server.setSoTimeout(100);
            // A 5-byte buffer truncates each datagram; only how many arrive matters.
            DatagramPacket hello = new DatagramPacket(new byte[5], 5);
            for (int i = 0; i < 10; i++) {
                server.receive(hello);
            }
            // Exactly ten hellos: an eleventh receive times out after 100 ms.
            assertThrows(SocketTimeoutException.class, () -> server.receive(hello));
        }
    }

    @Test
    public void brokenTunnelIsReportedAndReconnectedAwayFromThePowerScreen() throws Exception {
        launch();
        connect();
        assertTrue(until(() -> shown.contains("Armed")));
        VpnServer.stop();
        // With the server gone, a ping gets no reply within 50 ms.
        assertNull(Device.ping(50));
        assertTrue(until(() -> shown.contains("Error") && statuses.contains(VPN_STATUS_BROKEN)));
        // By the time BROKEN is seen, the live status is already DISCONNECTED.
        assertEquals(VPN_STATUS_DISCONNECTED, liveVpnStatus);
        VpnServer.start();
        // On the power screen the server's return does not reconnect; the state ends at Disabled.
        assertTrue(until(() -> shown.contains("Disabled")));
        assertEquals(asList("Starting...", "Armed", "Error", "Disabled"), shown);

        connect();
        assertTrue(until(() -> shown.contains("Armed")));
        openScreen(4, SettingsFragment.class);
        // Cleared so that the last status read below belongs to this break.
        statuses.clear();
        VpnServer.stop();
        assertNull(Device.ping(50));
        assertTrue(until(() -> statuses.contains(VPN_STATUS_BROKEN)));
        VpnServer.start();
        // Away from the power screen, BROKEN is followed by a reconnect once the server is back.
        assertTrue(until(() -> statuses.get(statuses.size() - 1) == VPN_STATUS_CONNECTED));
        assertEquals(VPN_STATUS_CONNECTED, liveVpnStatus);
        assertNotNull(Device.ping(5000));
    }

    @Test
    public void batterySavingFollowsScreenLockAndCharger() {
        launch();
        connect();
        assertTrue(until(() -> liveVpnStatus == VPN_STATUS_CONNECTED));
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        screen(false, Intent.ACTION_SCREEN_OFF);
        // Screen off does not disconnect at once; the disconnect comes later.
        assertEquals(VPN_STATUS_CONNECTED, liveVpnStatus);
        assertTrue(until(() -> liveVpnStatus == VPN_STATUS_DISCONNECTED && Device.vpnThreadEnded()));
        keyguard.setKeyguardLocked(true);
        screen(true, Intent.ACTION_SCREEN_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Screen on while locked stays disconnected after a second of looper time.
        assertEquals(VPN_STATUS_DISCONNECTED, liveVpnStatus);
        keyguard.setKeyguardLocked(false);
        // Unlocking alone, with no further broadcast, brings the VPN back.
        assertTrue(until(() -> liveVpnStatus == VPN_STATUS_CONNECTED));

        battery.setIsCharging(true);
        screen(false, Intent.ACTION_SCREEN_OFF);
        // While charging, screen off keeps the VPN up even past DISCONNECT_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DISCONNECT_TIMEOUT + 1000));
        assertEquals(VPN_STATUS_CONNECTED, liveVpnStatus);
        battery.setIsCharging(false);
        screen(false, Intent.ACTION_POWER_DISCONNECTED);
        // Unplugging with the screen off starts the same delayed disconnect as screen off.
        assertEquals(VPN_STATUS_CONNECTED, liveVpnStatus);
        assertTrue(until(() -> liveVpnStatus == VPN_STATUS_DISCONNECTED && Device.vpnThreadEnded()));
        battery.setIsCharging(true);
        // Plugging the charger back in reconnects.
        screen(false, Intent.ACTION_POWER_CONNECTED);
        assertTrue(until(() -> liveVpnStatus == VPN_STATUS_CONNECTED));
    }

    @Test
    public void bootPostsTheDisconnectedNotificationWhenSetTo() {
        Device.sendSystemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A boot with default preferences posts notification 1 titled as disconnected.
        assertEquals("Unclogger VPN is disconnected", notification().extras.getString("android.title"));
        app.getSystemService(NotificationManager.class).cancelAll();
        // commit writes the preference before the second boot is delivered.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_persistent_notification", false).commit();
        Device.sendSystemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(notification());
    }

    /** The screen turns on or off (or the charger is plugged or unplugged): the system's broadcast. */
    private void screen(boolean on, String action) {
        // The interactive state is set before the broadcast, so receivers that read PowerManager
        // see the new state; idle then runs what they posted.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openScreen(int item, Class<?> screen) {
        // Clicks the activity's menu item by index, then waits until the fragment shown is of the
        // expected class.
        shadowOf(activity).clickMenuItem(item);
        assertTrue(until(() -> screen.isInstance(activity.getCurrentFragment())));
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(until(() -> activity.getCurrentFragment() instanceof PowerButtonFragment));
        // A new receiver is registered on each launch and never unregistered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(VPN_STATUS_UPDATED));
    }

    private void connect() {
        ViewGroup state = activity.findViewById(R.id.stateSwitcher);
        // Removing before adding keeps the watcher attached once, however many times connect runs.
        for (int i = 0; i < state.getChildCount(); i++) {
            ((TextView) state.getChildAt(i)).removeTextChangedListener(watcher);
            ((TextView) state.getChildAt(i)).addTextChangedListener(watcher);
        }
        shown.clear();
        Device.tapPower(activity);
        // Consent also lets the system start the service that the app asked for.
        Device.consentVpn(activity);
    }

    private android.app.Notification notification() {
        // The app's notification id 1, or null when none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static boolean until(BooleanSupplier condition) {
        // Returns false once 10 s pass without the condition holding.
        return Device.waitFor(condition, 10000);
    }
}

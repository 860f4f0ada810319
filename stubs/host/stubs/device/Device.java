// Plays the device's part for the app under Robolectric: the install (permissions, ANDROID_ID,
// the gateway setting pointed at this machine), the stand-in servers, the user's VPN consent and
// power taps, the system starting the services that the app asks for, and a ping through the tunnel.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.zalteza.unclogger.R;
import com.zalteza.unclogger.UncloggerVpnService;

import stubs.servers.StandIns;
import stubs.servers.VpnServer;

public class Device {
    public static final String ANDROID_ID = "test-device-0001";

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** What installing the app and starting the device do before the app's own start. */
    public static void install(Application app) {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PackageInfo downloads = new PackageInfo(); // the system's download provider, enabled
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("gateway_address", "127.0.0.1").commit();
        services.clear();
        StandIns.startAll();
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds; false after
     * the time limit.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** The user allows the VPN in the system's consent dialog; the system starts the service then asked for. */
    public static void consentVpn(Activity activity) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        deliverStartedServices();
    }

    /** True once the VPN is connected (10 s). */
    public static boolean vpnConnected() {
        return waitFor(() -> UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_CONNECTED, 10000);
    }

    /** The user taps the power glyph on MainActivity's power screen and allows the VPN; true once connected. */
    public static boolean connectVpn(Activity activity) {
        tapPower(activity);
        consentVpn(activity);
        return vpnConnected();
    }

    /** The user taps the power glyph on MainActivity's power screen; the system starts the service then asked for. */
    public static void tapPower(Activity activity) {
        activity.findViewById(R.id.power).performClick();
        deliverStartedServices();
    }

    /**
     * The device pings the gateway 10.250.0.1 through the tunnel interface (an ICMP echo request,
     * "ping" its data, written into ShadowVpnBuilder.tunnel): the packet that comes back, or null
     * when none comes within the time.
     */
    public static byte[] ping(int millis) throws IOException {
        byte[] p = new byte[32];
        p[0] = 0x45;
        p[3] = 32;
        p[8] = 64;
        p[9] = 1;
        System.arraycopy(InetAddress.getByName(ShadowVpnBuilder.address.split("/")[0]).getAddress(), 0, p, 12, 4);
        System.arraycopy(new byte[] {10, (byte) 250, 0, 1}, 0, p, 16, 4);
        p[20] = 8;
        System.arraycopy("ping".getBytes(), 0, p, 28, 4);
        VpnServer.setChecksum(p, 10, 0, 20);
        VpnServer.setChecksum(p, 22, 20, 32);
        ShadowVpnBuilder.tunnel.send(new DatagramPacket(p, 32));
        DatagramPacket answer = new DatagramPacket(new byte[100], 100);
        ShadowVpnBuilder.tunnel.setSoTimeout(millis);
        try {
            ShadowVpnBuilder.tunnel.receive(answer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(answer.getData(), answer.getLength());
    }

    /** True when no VPN thread runs (it ends a moment after its last status). */
    public static boolean vpnThreadEnded() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ProxyVpnThread"));
    }

    /**
     * After a test: the VPN servers back, the running tunnel stopped as when the system destroys
     * the service, the status reset.
     */
    public static void stopVpn() {
        VpnServer.start();
        if (service(UncloggerVpnService.class) != null) {
            service(UncloggerVpnService.class).onDestroy();
        }
        if (!waitFor(Device::vpnThreadEnded, 10000)) {
            throw new IllegalStateException("the VPN thread did not stop");
        }
        UncloggerVpnService.liveVpnStatus = UncloggerVpnService.VPN_STATUS_DISCONNECTED;
    }

    /** The system starts each service that the app asked for, once, and hands it each intent. */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices() {
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The running instance of a service the system started, or null. */
    public static Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : controller.get();
    }

    /**
     * The system sends a broadcast to the receivers the app's manifest declares for it (this
     * Robolectric set-up registers none of them itself), each a new instance, on the main thread.
     */
    public static void sendSystemBroadcast(Intent intent) {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(app, new Intent(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

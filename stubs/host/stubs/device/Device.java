// Plays the device's part for the app under Robolectric: the install (permissions, ANDROID_ID,
// the gateway setting pointed at this machine), the stand-in servers, the user's VPN consent,
// and the system starting the services that the app asks for.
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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.servers.StandIns;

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

    /** The user allows the VPN in the system's consent dialog. */
    public static void consentVpn(Activity activity) {
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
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

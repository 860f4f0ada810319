package com.zalteza.unclogger;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.ads.InterstitialAd;
import stubs.billing.BillingService;

/**
 * The application: one Tracker and one HTTP client for every screen, the configuration read from
 * assets at start, and the device state the VPN service asks for.
 */
public class VpnBaseApplication extends Application {

    private static final String TAG = VpnBaseApplication.class.getName();

    public static final int SUBSCRIPTION_PURCHASE_REQUEST_CODE = 1001;

    private static final String CONFIGURATION_ASSET = "configuration.json";
    private static final String PARSE_SERVER = "https://parse.example/parse/";

    /**
     * The VPN gateway, which serves the statistics and the video authentication.
     */
    public static final String KEY_PREF_GATEWAY_ADDRESS = "gateway_address";
    private static final String DEFAULT_GATEWAY_ADDRESS = "10.250.0.1";

    private static Tracker tracker = null;
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    public static class ConfigurationServer {
        public String name;
        public String address;

        public ConfigurationServer(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    public static class Configuration {
        public static List<ConfigurationServer> servers = new ArrayList<ConfigurationServer>();

        public static class Advertisement {
            public static class Interstitial {
                public static boolean enabled = false;
                public static List<String> onEvents = new ArrayList<String>();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        readConfiguration();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("unclogger")
                .server(PARSE_SERVER)
                .build());

        tracker = new Tracker(this);
        tracker.trackUser(getUserID());
    }

    private void readConfiguration() {
        try (InputStream in = getAssets().open(CONFIGURATION_ASSET)) {
            JSONObject configuration = new JSONObject(IOUtils.toString(in, "UTF-8"));
            JSONArray servers = configuration.getJSONArray("servers");
            Configuration.servers.clear();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                Configuration.servers.add(
                        new ConfigurationServer(server.getString("name"), server.getString("address")));
            }
            JSONObject interstitial = configuration.getJSONObject("advertisement").getJSONObject("interstitial");
            Configuration.Advertisement.Interstitial.enabled = interstitial.getBoolean("enabled");
            JSONArray events = interstitial.getJSONArray("onEvents");
            Configuration.Advertisement.Interstitial.onEvents.clear();
            for (int i = 0; i < events.length(); i++) {
                Configuration.Advertisement.Interstitial.onEvents.add(events.getString(i));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to read the configuration: " + e.getMessage(), e);
        }
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static AsyncHttpClient getHttpClient() {
        return httpClient;
    }

    public String getGatewayAddress() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_PREF_GATEWAY_ADDRESS, DEFAULT_GATEWAY_ADDRESS);
    }

    public String getUserID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    public boolean isScreenOn() {
        return ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    }

    public boolean isScreenLocked() {
        return ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public boolean isCharging() {
        return ((BatteryManager) getSystemService(BATTERY_SERVICE)).isCharging();
    }

    public boolean isPremium() {
        return BillingService.isPremium(getUserID());
    }

    public void displayInterstitial(int delay) {
        InterstitialAd.show(this, delay);
    }
}

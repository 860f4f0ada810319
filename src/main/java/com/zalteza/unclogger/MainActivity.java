package com.zalteza.unclogger;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalteza.unclogger.settings.SettingsFragment;

/**
 * Hosts the screens, switched from the options menu, and opens links sent to the app in
 * VideoActivity once the VPN is connected.
 */
public class MainActivity extends VpnBaseActivity {

    /**
     * Set when a link opened from history waits for the VPN, so the history screen comes back after
     * the video.
     */
    public static boolean wasInHistory = false;

    private static final Class<?>[] SCREENS = {
            PowerButtonFragment.class, StatisticsFragment.class, HistoryFragment.class,
            DownloadsFragment.class, SettingsFragment.class, ProblemReportFragment.class};
    private static final int[] SCREEN_TITLES = {
            R.string.app_name, R.string.fragment_title_statistics, R.string.fragment_title_history,
            R.string.fragment_title_downloads, R.string.fragment_title_settings,
            R.string.fragment_title_problem_report};

    private Uri pendingUri = null;
    private boolean pendingImplicit = false;

    private final View.OnClickListener enableHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                    .putBoolean(SettingsFragment.KEY_PREF_HISTORY_ENABLE, true).apply();
            switchFragment(HistoryFragment.class);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            switchFragment(PowerButtonFragment.class);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (intent.getBooleanExtra("switchToDownloads", false)) {
            switchFragment(DownloadsFragment.class);
        } else if (intent.getBooleanExtra("switchToPowerButton", false)) {
            switchFragment(PowerButtonFragment.class);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            handleUri(data, true, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasInHistory && pendingUri == null) {
            wasInHistory = false;
            switchFragment(HistoryFragment.class);
        }
    }

    public void switchFragment(Class<? extends Fragment> fragmentClass) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
        if (fragment instanceof HistoryFragment) {
            ((HistoryFragment) fragment).setEnableHistoryClickListener(enableHistoryListener);
        }
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, fragmentClass.getName())
                .commit();
    }

    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) {
            menu.add(Menu.NONE, i, i, SCREEN_TITLES[i]);
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onOptionsItemSelected(MenuItem item) {
        switchFragment((Class<? extends Fragment>) SCREENS[item.getItemId()]);
        return true;
    }

    /**
     * Plays the link when the VPN is connected; otherwise keeps it, connects, and plays it once
     * connected.
     */
    public void handleUri(Uri uri, boolean implicit, boolean fromHistory) {
        wasInHistory = fromHistory;
        if (UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_CONNECTED) {
            openVideo(uri, implicit, fromHistory);
        } else {
            pendingUri = uri;
            pendingImplicit = implicit;
            switchFragment(PowerButtonFragment.class);
            prepareVpn();
        }
    }

    private void openVideo(Uri uri, boolean implicit, boolean fromHistory) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(HistoryFragment.SOURCE, uri.toString());
        intent.putExtra("implicit", implicit);
        intent.putExtra("fromHistory", fromHistory);
        startActivity(intent);
    }

    @Override
    public void onVpnStatusChange(int status) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof VpnStatusReceiver) {
            ((VpnStatusReceiver) fragment).onVpnStatusChange(status);
        }
        if (status == UncloggerVpnService.VPN_STATUS_CONNECTED && pendingUri != null) {
            Uri uri = pendingUri;
            pendingUri = null;
            openVideo(uri, pendingImplicit, wasInHistory);
        }
    }
}

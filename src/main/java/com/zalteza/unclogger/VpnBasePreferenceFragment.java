/*
 * A preference-screen base with the same VPN status routing as VpnBaseFragment. Its title is the
 * simple class name with a trailing "Fragment" removed, so "SettingsFragment" shows "Settings",
 * with no resource lookup.
 */
package com.zalteza.unclogger;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class VpnBasePreferenceFragment extends PreferenceFragment implements VpnStatusReceiver {

    public static final String TAG = VpnBasePreferenceFragment.class.getName();

    protected String title;

    public String getTitle() {
        return title;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getClass().getSimpleName().replaceAll("Fragment$", "");
        // Requires an attached activity; if it has no action bar, the title is still stored but
        // not displayed.
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public VpnBaseActivity getVpnActivity() {
        return (VpnBaseActivity) getActivity();
    }

    @Override
    public void onVpnStatusChange(int status) {
        propagateVpnStatusChange(status);
    }

    /**
     * Override these methods to respond to VPN state changes.
     */
    public void onVpnConnected() {}
    public void onVpnDisconnected() {}
    public void onVpnError() {}
    public void onVpnBroken() {}
    public void onVpnConnecting() {}
    public void onVpnDisconnecting() {}

    /**
     * Private here, unlike VpnBaseFragment, so subclasses react only through the hooks. Unknown
     * codes match no case and are ignored.
     */
    private void propagateVpnStatusChange(int status) {
        switch (status) {
            case UncloggerVpnService.VPN_STATUS_CONNECTED:
                onVpnConnected();
                break;
            case UncloggerVpnService.VPN_STATUS_CONNECTING:
                onVpnConnecting();
                break;
            case UncloggerVpnService.VPN_STATUS_DISCONNECTING:
                onVpnDisconnecting();
                break;
            case UncloggerVpnService.VPN_STATUS_ERROR:
                onVpnError();
                break;
            case UncloggerVpnService.VPN_STATUS_BROKEN:
                onVpnBroken();
                break;
            case UncloggerVpnService.VPN_STATUS_DISCONNECTED:
                onVpnDisconnected();
                break;
        }
    }

    public void reattach() {
        FragmentManager fm = getFragmentManager();
        // Rebuilds the preference view in place; the commit is asynchronous.
        fm.beginTransaction().detach(this).attach(this).commit();
    }

}

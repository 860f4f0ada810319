/*
 * A base fragment that names its action bar title after its class and passes VPN status codes on
 * to one hook per status, which subclasses override. onCreate turns the simple class name into a
 * string resource name, looks it up, and falls back to the app name when it is missing.
 * onVpnStatusChange hands each code to propagateVpnStatusChange, which calls the matching hook.
 * switchFragment and isCurrentFragment both depend on the host being a MainActivity.
 */
package com.zalteza.unclogger;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;

public class VpnBaseFragment extends Fragment implements VpnStatusReceiver {

    String TAG = VpnBaseFragment.class.getName();

    /**
     * Stays null until onCreate runs with an attached VpnBaseActivity; getTitle returns it as is.
     */
    protected String title = null;

    /**
     * Get the string resource name associated with the current fragment.
     */
    private String fragmentToTitleResourceName(String fragmentClass) {

        String resourceName = "";
        // Convert capital letters to words.
        fragmentClass = fragmentClass.replaceAll("([A-Z])", " $1");
        // The regex puts a space before every capital, so the leading capital yields an empty
        // first part, which the loop skips. Runs of capitals become single-letter words:
        // "URLFragment" gives u, r, l.
        String[] parts = fragmentClass.split(" ");
        // Convert words to lowercase.
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = parts[i].toLowerCase();
        }

        // Worked example: "VpnStatusFragment" splits to "", "vpn", "status", "fragment". The empty
        // part is skipped and the trailing "fragment" stops the loop, giving
        // "fragment_title_vpn_status"; plain "Fragment" gives just "fragment_title".
        resourceName = "fragment_title";
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].isEmpty() || parts[i].matches("^\\s+$")) {
                continue;
            }
            // Stop when we've reached the end of the string,
            // and avoid duplicating the term "fragment".
            if (i == (parts.length - 1) && parts[i].equals("fragment")) {
                break;
            }
            resourceName += "_" + parts[i];
        }

        return resourceName;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast in getVpnActivity throws ClassCastException if the host is not a
        // VpnBaseActivity; a null activity leaves the title null and the action bar untouched.
        VpnBaseActivity activity = getVpnActivity();
        if (activity != null) {

            String titleResourceName = fragmentToTitleResourceName(getClass().getSimpleName());
            Log.i(TAG, "getting fragment title by resource name: " + titleResourceName);
            // getIdentifier returns 0 when the package has no string of that name, so a fragment
            // without its own title string shows the app name.
            int titleResourceId = getResources().getIdentifier(titleResourceName, "string", activity.getPackageName());
            if (titleResourceId == 0) {
                titleResourceId = R.string.app_name;
            }
            String title = getResources().getString(titleResourceId);
            Log.i(TAG, "got fragment title from resources: " + title);
            this.title = title;

            if (this.title == null) {
                this.title = getClass().getSimpleName().replaceAll("Fragment$", "");
            }
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(this.title);
            }

        }

    }

    public String getTitle() {
        return this.title;
    }

    public VpnBaseActivity getVpnActivity() {
        return (VpnBaseActivity) getActivity();
    }

    @Override
    public void onVpnStatusChange(int status) {
        propagateVpnStatusChange(status);
    }
    
    public void switchFragment(Class<? extends Fragment> fragmentClass) {
        // The host must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getVpnActivity();
        if (activity != null) {
            activity.switchFragment(fragmentClass);
        }
    }

    public void propagateVpnStatusChange(int status) {
        // An unknown status is silently ignored.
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
    
    /**
     * Override the various connection events to hijack their functionality.
     */
    public void onVpnConnected() {}
    /**
     * Every hook is a no-op by default, so a subclass overrides only the statuses it cares about.
     */
    public void onVpnDisconnected() {}
    public void onVpnError() {}
    public void onVpnBroken() {}
    public void onVpnConnecting() {}
    public void onVpnDisconnecting() {}

    public void reattach() {
        FragmentManager fm = getFragmentManager();
        // Detaching and attaching in one transaction rebuilds this fragment's view while keeping
        // the same instance. The commit runs asynchronously, and the fragment must already be
        // added for getFragmentManager to return a manager.
        fm.beginTransaction().detach(this).attach(this).commit();
    }

    public boolean isCurrentFragment() {
        boolean isCurrent = false;

        // A null activity passes this check but fails the instanceof test below, so the result is
        // false.
        VpnBaseActivity activity = getVpnActivity();
        if (activity != null && !activity.isActive()) {
            // We're dead, no current fragment.
            return false;
        }

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            Fragment currentFragment = mainActivity.getCurrentFragment();

            if (currentFragment != null && currentFragment.getTag() != null) {
                // This matches only if fragments are added with their fully qualified class name
                // as the tag.
                isCurrent = currentFragment.getTag().equals(getClass().getName());
            }
        }

        return isCurrent;
    }

}

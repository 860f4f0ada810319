package com.zalteza.unclogger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Base of the app's activities: asks for the VPN permission, starts and stops the VPN service
 * and hands the service's status broadcasts to onVpnStatusChange while it is active.
 */
public class VpnBaseActivity extends Activity {

    private static final int VPN_PREPARE_REQUEST_CODE = 1000;

    private boolean active = false;

    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onVpnStatusChange(intent.getIntExtra("status", UncloggerVpnService.VPN_STATUS_DISCONNECTED));
        }
    };

    public VpnBaseApplication getVpnApplication() {
        return (VpnBaseApplication) getApplication();
    }

    public Tracker getTracker() {
        return VpnBaseApplication.getTracker();
    }

    public AsyncHttpClient getHttpClient() {
        return VpnBaseApplication.getHttpClient();
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        registerReceiver(vpnStatusReceiver, new IntentFilter(UncloggerVpnService.VPN_STATUS_UPDATED));
    }

    @Override
    protected void onPause() {
        active = false;
        unregisterReceiver(vpnStatusReceiver);
        super.onPause();
    }

    /**
     * Asks the user to allow the VPN when needed; the service is started once it is allowed.
     */
    public void prepareVpn() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_PREPARE_REQUEST_CODE);
        } else {
            onActivityResult(VPN_PREPARE_REQUEST_CODE, RESULT_OK, null);
        }
    }

    public void disconnectVpn() {
        startVpnService(UncloggerVpnService.VPN_STATUS_DISCONNECTED);
    }

    private void startVpnService(int status) {
        Intent intent = new Intent(this, UncloggerVpnService.class);
        intent.putExtra(UncloggerVpnService.VPN_STATUS_EXTRA, status);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PREPARE_REQUEST_CODE && resultCode == RESULT_OK) {
            startVpnService(UncloggerVpnService.VPN_STATUS_CONNECTED);
        }
    }

    /**
     * Activities that show the VPN status override this.
     */
    public void onVpnStatusChange(int status) {}
}

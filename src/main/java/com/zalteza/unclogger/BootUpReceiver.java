/*
 * Receives a broadcast and passes only its context to UncloggerVpnService.showOnBootNotification,
 * ignoring the intent itself.
 */
package com.zalteza.unclogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    public BootUpReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UncloggerVpnService.showOnBootNotification(context);
    }
}

/*
 * A listener contract: a raw status-code entry point plus one hook per VPN status.
 */
package com.zalteza.unclogger;

public interface VpnStatusReceiver {

    void onVpnStatusChange(int status);

    void onVpnConnected();
    void onVpnDisconnected();
    void onVpnError();
    void onVpnBroken();
    void onVpnConnecting();
    void onVpnDisconnecting();
}

package com.zalteza.unclogger;

import stubs.device.Device;

/**
 * The app as installed on the test device: the device's part runs before the app starts.
 */
public class TestApplication extends VpnBaseApplication {
    @Override
    public void onCreate() {
        Device.install(this);
        super.onCreate();
    }
}

// Stand-in for the Newland SDK's com.newland.me.ConnUtils: hands out the process's one DeviceManager.
package com.newland.me;

public class ConnUtils {
    private static final DeviceManager deviceManager = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }
}

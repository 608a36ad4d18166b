// Stand-in for the Newland SDK's com.newland.mtype.log.DeviceLoggerFactory.
package com.newland.mtype.log;

public class DeviceLoggerFactory {
    public static DeviceLogger getLogger(Class<?> c) {
        return new DeviceLogger(c.getSimpleName());
    }

    public static DeviceLogger getLogger(String tag) {
        return new DeviceLogger(tag);
    }
}

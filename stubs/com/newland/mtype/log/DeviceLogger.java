// Stand-in for the Newland SDK's com.newland.mtype.log.DeviceLogger (the SDK log, written to android.util.Log).
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLogger {
    private final String tag;

    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void debug(String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}

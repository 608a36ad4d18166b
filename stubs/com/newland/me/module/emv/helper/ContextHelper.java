// Stand-in for the Newland SDK's com.newland.me.module.emv.helper.ContextHelper (the EMV kernel's hold on the UI thread).
package com.newland.me.module.emv.helper;

import android.os.Handler;
import android.os.Looper;

public class ContextHelper {
    private static final ContextHelper HELPER = new ContextHelper();
    private Handler handler;

    public static ContextHelper getInstance() {
        return HELPER;
    }

    public static ContextHelper getHelper() {
        return HELPER;
    }

    public synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}

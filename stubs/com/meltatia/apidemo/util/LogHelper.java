// Stand-in for the WizarPOS demo framework's log helper (vendor code that can't be had here):
// appends a message line to a TextView.
package com.meltatia.apidemo.util;

import android.widget.TextView;

public class LogHelper {

    public static void infoAppendMsg(String msg, TextView view) {
        view.append(msg + "\n");
    }

    public static void infoAppendMsgForSuccess(String msg, TextView view) {
        view.append("OK: " + msg + "\n");
    }

    public static void infoAppendMsgForFailed(String msg, TextView view) {
        view.append("FAILED: " + msg + "\n");
    }
}

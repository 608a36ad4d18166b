/*
 * Appends text from posted messages to a TextView, choosing the LogHelper styling by each
 * message's what code; obj must be a String or null, or the cast throws.
 */
package com.meltatia.apidemo.function;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.meltatia.apidemo.util.LogHelper;

public class HandlerImpl extends Handler {
    private TextView txtResult;

    /**
     * The implicit super() binds to the constructing thread's Looper, and handleMessage then runs
     * on that thread.
     */
    public HandlerImpl(TextView txtResult) {
        this.txtResult = txtResult;
    }

    @Override
    public void handleMessage(Message msg) {
        // 1: plain message, 2: success, 3: failure
        switch (msg.what) {
            case 1:
                LogHelper.infoAppendMsg((String) msg.obj, txtResult);
                break;
            case 2:
                LogHelper.infoAppendMsgForSuccess((String) msg.obj, txtResult);
                break;
            case 3:
                LogHelper.infoAppendMsgForFailed((String) msg.obj, txtResult);
                break;
            // Unknown codes fall back to plain append.
            default:
                LogHelper.infoAppendMsg((String) msg.obj, txtResult);
        }
    }
}

/*
 * Relays a camera auto-focus result to a handler as a one-shot delayed message. setCallback arms
 * the listener with a handler and message id, and onAutoFocus sends the success flag 1.5 seconds
 * later and then disarms. A second callback that arrives without re-arming is only logged.
 */
package com.newland.me.module.scanner2;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;

final class AutoFocusListener implements Camera.AutoFocusCallback {

    private static final String TAG = AutoFocusListener.class.getSimpleName();
    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(TAG);
    private static final long FOCUS_DELAY_MS = 1500L;

    private Handler handler;
    private int messageId;


    void setCallback(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageId, success);
            handler.sendMessageDelayed(message, FOCUS_DELAY_MS);
            // Dropping the handler makes each arming deliver at most one message.
            handler = null;
        } else {
            logger.debug("Got auto-focus callback, but no handler for it");
        }
    }
}

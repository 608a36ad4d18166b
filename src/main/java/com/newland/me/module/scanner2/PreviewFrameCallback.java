/*
 * Forwards one preview frame to a handler each time it is armed. setCallbackHandler stores the
 * target, and onPreviewFrame sends a message holding the id, the configurer's preview width and
 * height as arg1 and arg2, and the raw frame bytes as obj, then disarms. Every frame also has the
 * configurer apply its parameters to the camera, whether or not a handler is armed.
 */
package com.newland.me.module.scanner2;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;

public class PreviewFrameCallback implements Camera.PreviewCallback {
    private static final String TAG = PreviewFrameCallback.class.getSimpleName();
    private final CameraConfigurer configurer;
    private  Handler handler;
    private int messageId;
    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(TAG);

    public PreviewFrameCallback(CameraConfigurer configurer) {
        this.configurer = configurer;
    }

    void setCallbackHandler(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (camera == null){

            logger.error("camera is null");
        }
        Point point = configurer.getPreviewSize();

        configurer.applyParameters(camera);

        if (handler != null) {
            Message message = handler.obtainMessage(messageId, point.x, point.y, data);
            message.sendToTarget();
            // Later frames are dropped until the next requestPreviewFrame re-arms the handler.
            handler = null;
        } else {
            logger.debug("Got preview callback, but no handler for it");
        }
    }
}

/*
 * Bridges preview frames to the decoding engine and engine results back to the decoder. Message 1
 * carries a frame, which is decoded on CameraManager's camera thread, and message 5 quits the
 * looper of the thread this handler runs on. The engine reports through onScanningCallback: event
 * 1 marks success and sends the text as message 3 to the static decoder, and any other event sends
 * message 2. In once mode, frames that arrive after a success are no longer decoded.
 */
package com.newland.me.module.scanner2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.nlscan.SDL.SoftEngine;

final class ScanResultHandler extends Handler implements SoftEngine.ScanningCallback {

    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(ScanResultHandler.class);
    private boolean success = false;
    private boolean once;
    private SoftEngine engine;

    ScanResultHandler(SoftEngine engine, boolean once) {
        this.engine = engine;
        this.once = once;
        // Registering at construction routes the engine's results back into onScanningCallback.
        engine.setScanningCallback(this);
    }

    private final void decode(final byte[] data, final int width, final int height) {
        logger.debug("--[decode]--");
        if (CameraManager.getInstance().getHandler() != null) {
            CameraManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.debug("isSuccess" + success + "isOnce" + once);
                        // Decodes unless a result was already found in once mode; after each
                        // attempt message 2 goes to the decoder.
                        if (!success || !once) {
                            engine.StartDecode(data, width, height);
                            if (ScanCameraController.getDecoder() != null) {
                                ScanCameraController.getDecoder().sendEmptyMessage(2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("解析异常" + e.getMessage());
                    }

                }
            });

        }

    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                byte[] datas = (byte[]) message.obj;
                decode(datas, message.arg1, message.arg2);
                break;
            case 5:
                Looper.myLooper().quit();
                break;
        }
    }

    @Override
    public void onScanningCallback(int eventCode, int param1, byte[] param2, int param3) {
        logger.debug("----【onScanningCallback】-----" + "eventCode:" + eventCode +
                "param1:" + param1 + "param2" + (param2 == null ? "null" : new String(param2)) +
                "length" + param3
        );

        try {
            if (eventCode == 1) {
                success = true;
                Message msg = new Message();
                // The result bytes are read as UTF-8, and a null payload on event 1 throws here
                // and is rethrown as DeviceRTException.
                String str = new String(param2, "UTF-8");
                msg.obj = str;
                msg.what = 3;
                if (ScanCameraController.getDecoder() != null) {
                    ScanCameraController.getDecoder().sendMessage(msg);
                }

            } else {
                if (ScanCameraController.getDecoder() != null) {
                    ScanCameraController.getDecoder().sendEmptyMessage(2);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DeviceRTException(-111, "解析失败");

        }
    }
}

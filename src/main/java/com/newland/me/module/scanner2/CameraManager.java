/*
 * Owns the single camera used for scanning and runs most camera work on the handler supplied by
 * the controller, so open, preview, frame requests and release happen in order on that camera
 * thread. The instance is a process-wide singleton built by initialize, and getInstance returns
 * null before that. setHandler and setCameraThread must come before openDriver or startPreview,
 * which post without checking the handler. Frames flow out through PreviewFrameCallback and focus
 * results through AutoFocusListener. The previewing flag lets frame and focus requests act only
 * between startPreview and stopPreview or closeDriver.
 */
package com.newland.me.module.scanner2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;

public class CameraManager {
    private static final DeviceLogger logger = DeviceLoggerFactory.getLogger(CameraManager.class);
    private final CameraConfigurer configurer;
    private final PreviewFrameCallback previewCallback;
    private final AutoFocusListener autoFocusListener;
    /**
     * Set once by initialize and never reset here, so a later initialize with another context is
     * ignored.
     */
    private static CameraManager instance;
    private Handler handler;
    private HandlerThread cameraThread;
    private Camera camera;

    /**
     * True only between a posted startPreview and a stop or close; requestAutoFocus reads it on
     * the caller's thread, the rest on the camera thread.
     */
    private boolean previewing;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    private CameraManager(Context context) {
        configurer = new CameraConfigurer(context);
        previewCallback = new PreviewFrameCallback(configurer);
        autoFocusListener = new AutoFocusListener();
    }



    public Handler getHandler() {
        return handler;
    }


    public void openDriver(final SurfaceTexture texture, final int cameraId) {
        logger.debug("[openDriver]" + cameraId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Opening is skipped while a camera is held, so a second openDriver keeps the
                // first camera and its surface.
                if (camera == null) {
                    try {
                        camera = Camera.open(cameraId);
                        camera.setPreviewTexture(texture);

                        configurer.configure(camera,cameraId);
                        camera.setPreviewCallbackWithBuffer(previewCallback);
                    }catch ( Exception e){
                        e.printStackTrace();
                        logger.error("打开摄像头失败");
                        // This throw happens inside the posted task on the camera thread;
                        // openDriver has already returned to its caller.
                        throw new DeviceRTException(-111,"打开摄像头失败") ;
                }


                }
            }
        });


    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Arms a single frame: the callback forwards the next frame to resultHandler with messageId
     * and then disarms, so each frame needs a new request; nothing happens when the camera is
     * closed or not previewing.
     */
    public synchronized void requestPreviewFrame(final Handler resultHandler, final int messageId) {
        logger.debug("[requestPreviewFrame]");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null && previewing) {
                        previewCallback.setCallbackHandler(resultHandler, messageId);
                        camera.setOneShotPreviewCallback(previewCallback);
                    }
                }
            });
        }

    }

    public void setCameraThread(HandlerThread cameraThread) {
        this.cameraThread = cameraThread;
    }

    /**
     * Same steps as the texture variant, but the preview goes to the SurfaceHolder and no buffered
     * preview callback is installed.
     */
    public void openDriver(final SurfaceHolder holder, final int cameraId) {
        logger.debug("[openDriver]" + cameraId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    try {
                        camera = Camera.open(cameraId);
                        camera.setPreviewDisplay(holder);
                        configurer.configure(camera,cameraId);
                    }catch ( Exception e){
                        e.printStackTrace();
                        logger.error("打开摄像头失败");
                        throw new DeviceRTException(-111,"打开摄像头失败") ;
                    }
                }
            }
        });
    }

    public HandlerThread getCameraThread() {
        return cameraThread;
    }

    /**
     * Unlike the other camera calls this runs on the caller's thread, and the listener reports
     * once per request.
     */
    public void requestAutoFocus(Handler resultHandler, int messageId) {
        if (camera != null && previewing) {
            autoFocusListener.setCallback(resultHandler, messageId);
            camera.autoFocus(autoFocusListener);
        }
    }

    public void closeDriver() {
        logger.debug("[closeDriver]");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                        previewing = false;
                    }
                    // The camera thread's looper is quit from inside its own task, and the handler
                    // is cleared so the null checks in later frame, stop and close calls skip
                    // posting.
                    CameraManager.getInstance().getCameraThread().quit();
                    CameraManager.getInstance().setHandler(null);
                }
            });
        }
    }

    public void startPreview() {
        logger.debug("[startPreview]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (camera != null && !previewing) {
                    // This callback runs for every frame, but PreviewFrameCallback forwards only
                    // while a handler is armed and logs the rest.
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    previewing = true;
                }
            }
        });
    }

    public void stopPreview() {
        logger.debug("[stopPreview]");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null && previewing) {
                        camera.stopPreview();
                        // Clearing the frame and focus targets keeps results that come after the
                        // stop from being forwarded to the old handlers.
                        camera.setPreviewCallbackWithBuffer(null);
                        previewCallback.setCallbackHandler(null, 0);
                        autoFocusListener.setCallback(null, 0);
                        previewing = false;
                    }
                }
            });
        }
    }


}

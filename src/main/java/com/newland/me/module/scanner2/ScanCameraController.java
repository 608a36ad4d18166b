/*
 * Starts and stops a camera barcode scan, either on a visible SurfaceView or headless on an
 * off-screen SurfaceTexture. With a view, surfaceCreated builds the camera thread and hands its
 * handler to CameraManager, and surfaceChanged opens the camera. Without a view, startScan does
 * both itself and, off the main thread, blocks in Looper.loop. openCamera also creates the shared
 * ScanDecodeHandler once, and stopScan quits and clears it. The view and the decoder are static,
 * so all instances share them.
 */
package com.newland.me.module.scanner2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.scanner.ScannerListener;
import com.nlscan.SDL.SoftEngine;

public class ScanCameraController implements SurfaceHolder.Callback {

    /**
     * Physical camera indices; the constructor maps the requested id onto them according to how
     * many cameras the device reports.
     */
    private static final int CAMERA_INDEX_1 = 1;
    private static final int CAMERA_INDEX_2 = 2;
    private static final int CAMERA_INDEX_0 = 0;


    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(ScanCameraController.class);
    protected static SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private HandlerThread cameraThread;

    private static ScanDecodeHandler decoder;
    private int cameraId;

    private Context context;
    private SoftEngine engine;

    private SurfaceTexture texture;
    private ScannerListener listener;
    private Handler handler;
    private Looper looper;

    /**
     * Passed to the decoder; startScan replaces it only with a positive value.
     */
    private long scanTimeoutMs = 30;
    private boolean singleScan = true;


    public static ScanDecodeHandler getDecoder() {
        return decoder;
    }

    public ScanCameraController(Context context, SurfaceView view, int cameraId) {
        surfaceView = view;
        this.context = context;
        int cameraCount = Camera.getNumberOfCameras();
        // Example: request 0 opens camera 2 on a device with 3 cameras, camera 1 with 2 cameras,
        // and otherwise camera 0; request 2 maps to camera 0, and any unknown id falls back to 0.
        switch (cameraId) {
            case CAMERA_INDEX_0:
                if (cameraCount == 3) {
                    this.cameraId = CAMERA_INDEX_2;
                } else if (cameraCount == 2) {
                    this.cameraId = CAMERA_INDEX_1;
                } else {
                    this.cameraId = CAMERA_INDEX_0;
                }
                break;
            case CAMERA_INDEX_1:
                this.cameraId = CAMERA_INDEX_1;
                break;
            case CAMERA_INDEX_2:
                this.cameraId = CAMERA_INDEX_0;
                break;
            default:
                this.cameraId = CAMERA_INDEX_0;

        }
        // Creates the CameraManager singleton on first use, and later controllers reuse it with
        // its first context.
        CameraManager.initialize(context);

    }

    private void openCamera(SurfaceHolder holder) {
        try {
            if (holder == null) {
                // Headless path: an off-screen texture takes the preview, so the camera can run
                // without a visible surface.
                texture = new SurfaceTexture(10);
                CameraManager.getInstance().openDriver(texture, cameraId);
            } else {
                CameraManager.getInstance().openDriver(holder, cameraId);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            logger.debug("打开摄像头失败");
            throw new DeviceRTException(-111, "打开摄像头失败");
        }
        // Built only while the static field is null, so the engine, listener, timeout and mode of
        // a later startScan take effect only after stopScan clears it.
        if (decoder == null) {
            decoder = new ScanDecodeHandler(engine, this.listener, scanTimeoutMs, singleScan);
        }
    }

    public static void setDecoder(ScanDecodeHandler decoder) {
        ScanCameraController.decoder = decoder;
    }

    /**
     * 开始扫码
     *
     * @param timeoutMs 超时时间
     * @param listener  监听器
     * @param singleScan 是否单次扫码
     */
    public void startScan(long timeoutMs, ScannerListener listener, boolean singleScan) {
        // The engine is created lazily and kept for later scans.
        if (engine == null) {
            engine = new SoftEngine(context);
        }
        this.listener = listener;
        this.singleScan = singleScan;
        // A zero or negative timeout keeps the previous value, which is 30 on a fresh controller.
        if (timeoutMs > 0) {
            this.scanTimeoutMs = timeoutMs;
        }
        if (surfaceView != null) {
            looper = Looper.myLooper();
            if (looper == null) {
                Looper.prepare();
            }
            // The view path accepts only the main thread and throws DeviceRTException on any other
            // thread.
            if (looper != Looper.getMainLooper()) {
                throw new DeviceRTException(-111, "请在UI线程中进行操作");
            }
            surfaceHolder = surfaceView.getHolder();
            // Opening the camera now waits for surfaceCreated and surfaceChanged, which deliver
            // the thread and the holder.
            surfaceHolder.addCallback(this);
            surfaceView.setVisibility(View.VISIBLE);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        } else {
            looper = Looper.myLooper();
            if (looper == null) {
                Looper.prepare();
            }
            // Headless path: the camera thread is built here because no surface callbacks will
            // arrive.
            cameraThread = new HandlerThread("cameraThread");
            cameraThread.start();
            handler = new Handler(cameraThread.getLooper());
            CameraManager.getInstance().setHandler(handler);
            CameraManager.getInstance().setCameraThread(cameraThread);
            openCamera(null);
            // Off the main thread this call blocks in Looper.loop until the decoder quits that
            // thread's looper when the scan ends.
            if (looper != Looper.getMainLooper()) {
                logger.debug("不在主线程调用扫码");
                Looper.loop();
            }
        }
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Only the decoder is quit and cleared, and the view hidden; this method itself makes no
     * CameraManager call.
     */
    public void stopScan() {
        if (decoder != null) {
            decoder.quit();
            decoder = null;
        }
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        logger.debug("【surfaceChanged】");
        // Each surface change calls openCamera again, and CameraManager skips the open while a
        // camera is held.
        openCamera(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logger.debug("【surfaceCreated】");
        if (engine == null) {
            engine = new SoftEngine(context);
        }
        // A new camera thread is made on every surface creation, and CameraManager's handler then
        // points to the newest one.
        cameraThread = new HandlerThread("cameraThread");
        cameraThread.start();
        handler = new Handler(cameraThread.getLooper());
        CameraManager.getInstance().setHandler(handler);
        CameraManager.getInstance().setCameraThread(cameraThread);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        logger.debug("【surfaceDestroyed】");


    }


}

// Stand-in for the Newland SDK's com.newland.me.module.scanner.DefaultBarcodeScanner (terminal's camera scanner (a device): it yields the code given to the stand-in terminal).
package com.newland.me.module.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.newland.me.K21Driver;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.ScannerListener;

import java.util.concurrent.TimeUnit;

public class DefaultBarcodeScanner implements BarcodeScanner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private ScannerListener listener;

    public void initScanner(Context context, SurfaceView view, int cameraType) {
    }

    /**
     * On the main thread, hands the listener the code given to the stand-in terminal
     * ({@link K21Driver#scannedCode()}), then onFinish(); with no code, only onFinish() once the timeout has passed.
     */
    public void startScan(int timeout, TimeUnit unit, final ScannerListener listener) {
        handler.removeCallbacks(pending);
        this.listener = listener;
        final String code = K21Driver.scannedCode();
        pending = new Runnable() {
            public void run() {
                pending = null;
                if (code != null) listener.onResponse(new String[]{code});
                listener.onFinish();
            }
        };
        handler.postDelayed(pending, code != null ? 0 : unit.toMillis(timeout));
    }

    /** Ends a running scan: the listener gets onFinish() with no code. */
    public void stopScan() {
        if (pending == null) return;
        handler.removeCallbacks(pending);
        pending = null;
        listener.onFinish();
    }
}

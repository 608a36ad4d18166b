// Stand-in for the Newland SDK's com.newland.mtype.module.common.scanner.BarcodeScanner (a terminal module).
package com.newland.mtype.module.common.scanner;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

public interface BarcodeScanner {
    void initScanner(Context context, SurfaceView view, int cameraType);
    void startScan(int timeout, TimeUnit unit, ScannerListener listener);
    void stopScan();
}

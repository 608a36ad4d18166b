// Stand-in for the nlscan decoder library's com.nlscan.SDL.SoftEngine (native barcode decoder (a device part): it yields the code given to the stand-in terminal (see com.newland.me.K21Driver)).
package com.nlscan.SDL;

import android.content.Context;

import com.newland.me.K21Driver;

import java.nio.charset.StandardCharsets;

public class SoftEngine {
    private ScanningCallback callback;

    public SoftEngine(Context context) {
    }

    public void setScanningCallback(ScanningCallback callback) {
        this.callback = callback;
    }

    /** "Decodes" a camera frame: event 1 with the code that the run gives the scanner, else event 0. */
    public void StartDecode(byte[] frame, int width, int height) {
        String code = K21Driver.scannedCode();
        if (code == null) {
            callback.onScanningCallback(0, 0, null, 0);
        } else {
            byte[] text = code.getBytes(StandardCharsets.UTF_8);
            callback.onScanningCallback(1, 0, text, text.length);
        }
    }

    public void StopDecode() {
    }

    public void Deinit() {
    }

    public interface ScanningCallback {
        void onScanningCallback(int event, int param, byte[] data, int len);
    }
}

// Stand-in for the WizarPOS terminal's scan server (the device app of package com.meltatia.scanserver): the service
// bound with the action com.meltatia.scanserver.aidl.IScanService. Its scanBarcode yields the code given by the system
// property wizarpos.scan, else the text of the file named by wizarpos.scan.file (default
// <java.io.tmpdir>/wizarpos/scan.txt); with none given the scan ends without a code, as a cancelled one does.
package com.meltatia.scanserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltatia.scanserver.aidl.IScanService;
import com.meltatia.scanserver.aidl.ScanParameter;
import com.meltatia.scanserver.aidl.ScanResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ScanService extends Service {
    private final IScanService.Stub binder = new IScanService.Stub() {
        @Override
        public ScanResult scanBarcode(ScanParameter parameter) {
            return new ScanResult(scannedCode());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The code that the run gives the scanner, or null. */
    private static String scannedCode() {
        String code = System.getProperty("wizarpos.scan");
        if (code != null) return code;
        String def = new File(System.getProperty("java.io.tmpdir"), "wizarpos/scan.txt").getPath();
        File file = new File(System.getProperty("wizarpos.scan.file", def));
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.scanner.BarcodeScannerManager (a terminal module).
package com.newland.mtype.module.common.scanner;

public interface BarcodeScannerManager {
    BarcodeScanner getBarcodeScanner(String name);
    BarcodeScanner getDefault();
}

// Stand-in for the WizarPOS scan service's ScanResult (the scanned text; null when cancelled), a device.
package com.meltatia.scanserver.aidl;

public class ScanResult {
    private String text;

    public String getText() { return text; }
}

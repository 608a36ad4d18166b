// Stand-in for the WizarPOS scan service's ScanResult (the scanned text; null when cancelled), a device.
package com.meltatia.scanserver.aidl;

public class ScanResult {
    private final String text;

    public ScanResult(String text) { this.text = text; }

    public String getText() { return text; }
}

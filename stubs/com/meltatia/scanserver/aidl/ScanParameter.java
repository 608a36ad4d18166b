// Stand-in for the WizarPOS scan service's ScanParameter (named scan settings), a device.
package com.meltatia.scanserver.aidl;

import java.util.HashMap;
import java.util.Map;

public class ScanParameter {
    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, boolean value) { values.put(key, value); }

    public void set(String key, int value) { values.put(key, value); }

    public void set(String key, String value) { values.put(key, value); }
}

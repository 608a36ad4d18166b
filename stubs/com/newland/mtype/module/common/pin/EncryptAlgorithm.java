// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.EncryptAlgorithm.
package com.newland.mtype.module.common.pin;

public class EncryptAlgorithm {
    private KeyMode keyMode;
    private ManufacturerAlgorithm algorithm;

    public KeyMode getKeyMode() { return keyMode; }

    public ManufacturerAlgorithm getAlgorithm() { return algorithm; }

    public enum KeyMode { ECB, CBC }

    public enum ManufacturerAlgorithm { STANDARD, SM4 }
}

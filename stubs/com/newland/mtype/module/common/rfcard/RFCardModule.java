// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFCardModule (a terminal module).
package com.newland.mtype.module.common.rfcard;

import java.util.concurrent.TimeUnit;

public interface RFCardModule {
    RFResult powerOn(RFCardType type, int timeout);
    RFResult powerOn(RFCardType type, int timeout, String optCode);
    RFResult powerOn(RFCardType[] types, int timeout, TimeUnit unit);
    void chooseCard(byte[] uid);
    byte[] readDataBlock(int block);
    void writeDataBlock(int block, byte[] data);
    void incrementOperation(int block, byte[] value);
    void decrementOperation(int block, byte[] value);
    byte[] call(byte[] apdu, long timeout, TimeUnit unit);
    void authenticateByExtendKey(RFKeyMode mode, byte[] uid, int block, byte[] key);
    void authenticateByLoadedKey(RFKeyMode mode, byte[] uid, int block);
    RFResult searchCard(RFCardType type, int timeout);
    void powerOff(int timeout);
    void storeKey(RFKeyMode mode, int index, byte[] key);
    void loadKey(RFKeyMode mode, int index);
    byte[] preventConflict();
    boolean isRfcardExist();
}

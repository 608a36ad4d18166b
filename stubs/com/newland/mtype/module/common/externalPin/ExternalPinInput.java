// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.ExternalPinInput (a terminal module).
package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.*;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ExternalPinInput {
    byte[] calcMac(MacAlgorithm alg, WorkingKey key, byte[] data, int slot);
    byte[] calculateTrackData(WorkingKey key, byte[] data, int index, MSDAlgorithm alg);
    void cancelPinInput();
    boolean clearScreen();
    byte[] decrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int index);
    byte[] encrypt(EncryptAlgorithm alg, WorkingKey key, byte[] data, byte[] iv, int index);
    byte[] encrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int index);
    ExtTransResult extKeyboardUnvTransmission(int a, int b, TimeUnit unit, byte[] data);
    byte[] loadMainKey(int index, byte[] key);
    byte[] loadWorkingKey(WorkingKeyType type, int mkIndex, int wkIndex, byte[] key);
    void pinPadPortInit(BaudrateType baud, DataBitType bits, OddEvenCheckType parity, StopBitType stop);
    void setMacAlg(int alg);
    void setPinpadType(ExternalPinpadType type);
    void setPinpadType(ExternalPinpadType type, int port);
    boolean showMessage(List<byte[]> lines);
    PinInputEvent startExternalPinInput(WorkingKey key, KeyManageType manage, AccountInputType account, String acct, int len, byte[] pinPadding, boolean enter, long timeout, TimeUnit unit, int index);
    void startExternalPinInput(WorkingKey key, KeyManageType manage, AccountInputType account, String acct, int minLen, int maxLen, byte[] pinPadding, boolean enter, long timeout, TimeUnit unit, int index, DeviceEventListener<PinInputEvent> listener);
    void startExternalPinInput(WorkingKey key, KeyManageType manage, AccountInputType account, String acct, int len, byte[] pinPadding, boolean enter, long timeout, TimeUnit unit, int index, DeviceEventListener<PinInputEvent> listener);
    void startExternalPlainPinInput(int a, int b, int c, DeviceEventListener<PinInputEvent> listener);
}

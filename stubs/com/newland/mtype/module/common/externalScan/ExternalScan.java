// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ExternalScan (a terminal module).
package com.newland.mtype.module.common.externalScan;

import java.util.Map;

public interface ExternalScan {
    boolean clearParamBuffer();
    Map<String, String> getDevParam(ScanDevParam[] params);
    boolean playVoice(byte[] voice);
    boolean sendParam();
    boolean setAMount(String amount);
    boolean setBacklight(boolean on);
    boolean setColorLight(ScanDevColorLight light, boolean on);
    boolean setDevComm(boolean save, BaudrateType baud, DataBitType bits, OddEvenCheckType parity, StopBitType stop);
    boolean setDevParam(ScanDevParam param, byte[] value);
    boolean setEnter(boolean on);
    boolean setPrefix(byte[] prefix);
    boolean setSuccessTip(byte[] tip);
    boolean setSuffix(byte[] suffix);
    boolean setVolume(int volume);
    boolean startScan(byte[] voice, byte[] prompt, String amount, int timeout, int interval, ScanResultListener listener);
    boolean stopScan(boolean save);
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ScanResultListener.
package com.newland.mtype.module.common.externalScan;

public interface ScanResultListener {
    void onTimeOut();
    void onSuccess(byte[] code);
    void onError(ScanDevErrorCode code, String message);
}

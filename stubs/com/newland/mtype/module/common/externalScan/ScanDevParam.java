// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ScanDevParam.
package com.newland.mtype.module.common.externalScan;

public enum ScanDevParam {
    SN, PN, CSN, PID, VID, APP, MASTER, BOOT
}

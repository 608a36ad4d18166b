// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.StopBitType.
package com.newland.mtype.module.common.externalScan;

public enum StopBitType {
    STOP_BIT_ONE, STOP_BIT_TWO
}

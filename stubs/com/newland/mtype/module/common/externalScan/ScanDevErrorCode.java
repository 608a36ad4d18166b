// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ScanDevErrorCode.
package com.newland.mtype.module.common.externalScan;

public enum ScanDevErrorCode {
    GENERAL_ERROR, FATAL_ERROR
}

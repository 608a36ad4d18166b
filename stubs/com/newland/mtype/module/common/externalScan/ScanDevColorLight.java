// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.ScanDevColorLight.
package com.newland.mtype.module.common.externalScan;

public enum ScanDevColorLight {
    RED, YELLOW, BLUE, GREEN
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.BaudrateType.
package com.newland.mtype.module.common.externalScan;

public enum BaudrateType {
    BPS300, BPS1200, BPS2400, BPS4800, BPS7200, BPS9600, BPS19200, BPS38400, BPS57600, BPS115200
}

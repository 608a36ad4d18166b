// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalScan.OddEvenCheckType.
package com.newland.mtype.module.common.externalScan;

public enum OddEvenCheckType {
    NO_CHECK, EVEN, ODD
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.OddEvenCheckType.
package com.newland.mtype.module.common.externalPin;

public enum OddEvenCheckType {
    NO_CHECK, EVEN, ODD
}

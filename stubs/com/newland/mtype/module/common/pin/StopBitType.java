// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.StopBitType.
package com.newland.mtype.module.common.pin;

public enum StopBitType {
    STOP_BIT_ONE, STOP_BIT_TWO, STOP_BIT_ONE_POINT_FIVE
}

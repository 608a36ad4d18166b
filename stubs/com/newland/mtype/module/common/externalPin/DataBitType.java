// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.DataBitType.
package com.newland.mtype.module.common.externalPin;

public enum DataBitType {
    DATA_BIT_5, DATA_BIT_6, DATA_BIT_7, DATA_BIT_8
}

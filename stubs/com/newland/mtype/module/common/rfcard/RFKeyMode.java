// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFKeyMode.
package com.newland.mtype.module.common.rfcard;

public enum RFKeyMode {
    KEYA_0X00, KEYA_0X60, KEYB_0X01, KEYB_0X61
}

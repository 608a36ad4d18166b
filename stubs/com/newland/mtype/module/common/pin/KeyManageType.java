// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.KeyManageType.
package com.newland.mtype.module.common.pin;

public enum KeyManageType {
    MKSK, SM4
}

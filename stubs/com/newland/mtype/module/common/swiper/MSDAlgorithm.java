// Stand-in for the Newland SDK's com.newland.mtype.module.common.swiper.MSDAlgorithm.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.KeyManageType;

public enum MSDAlgorithm {
    BY_UNIONPAY_MODEL(KeyManageType.MKSK), BY_UNIONPAY_MODEL_SM4(KeyManageType.SM4);

    private final KeyManageType type;

    MSDAlgorithm(KeyManageType type) { this.type = type; }

    public KeyManageType getKeyManageType() { return type; }
}

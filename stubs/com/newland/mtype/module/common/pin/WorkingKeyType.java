// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.WorkingKeyType.
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
    MAC, PININPUT, DATAENCRYPT, MAC_SM4, PININPUT_SM4, DATAENCRYPT_SM4
}

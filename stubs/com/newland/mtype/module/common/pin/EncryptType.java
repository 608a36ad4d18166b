// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.EncryptType.
package com.newland.mtype.module.common.pin;

public enum EncryptType {
    ENCRYPT_ECB, ENCRYPT_CBC, DECRYPT_ECB
}

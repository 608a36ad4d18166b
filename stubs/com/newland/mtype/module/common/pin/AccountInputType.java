// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.AccountInputType.
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
    USE_ACCOUNT, UNUSE_ACCOUNT
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.AuthDataMode.
package com.newland.mtype.module.common.security;

public enum AuthDataMode {
    ECB_TDES, PUBLIC_KEY, PRIVATE_KEY
}

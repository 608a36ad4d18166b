// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.AuthenticationType.
package com.newland.mtype.module.common.security;

public enum AuthenticationType {
    MAKE_DATA, CHECK_DATA
}

// Stand-in for the Newland SDK's com.newland.ndk.enums.EM_SYS_HWINFO.
package com.newland.ndk.enums;

public enum EM_SYS_HWINFO {
    SYS_HWINFO_GET_POS_TUSN
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.security.AuthenticationResult.
package com.newland.mtype.module.common.security;

public class AuthenticationResult {
    public AuthenticationResult(ResultCode code, byte[] data) {
    }

    public AuthenticationResult(ResultCode code, byte[] data, byte[] extra) {
    }

    /** In the order of the answer codes "00", "02", "41", "43", "45", "47". */
    public enum ResultCode { SUCCESS, FAILED, ERROR_41, ERROR_43, ERROR_45, ERROR_47 }
}

// Stand-in for the Newland SDK's com.newland.me.command.security.AuthenticationCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.*;
import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class AuthenticationCmd extends AbstractCommand {
    public AuthenticationCmd(AuthenticationType type, AuthDataMode mode, int returnLen, int keyIndex, byte[] workKey, byte[] authData, byte[] random) {
    }

    /**
     * Always reports SUCCESS with null data here, whatever the terminal would answer.
     */
    public static class AuthenticationData extends CommandResponse {
        public AuthenticationResult.ResultCode getResultCode() {
            return AuthenticationResult.ResultCode.SUCCESS;
        }

        public byte[] getAuthData() {
            return null;
        }
    }
}

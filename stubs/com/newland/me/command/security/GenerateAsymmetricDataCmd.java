// Stand-in for the Newland SDK's com.newland.me.command.security.GenerateAsymmetricDataCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.*;
import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class GenerateAsymmetricDataCmd extends AbstractCommand {
    public GenerateAsymmetricDataCmd(byte type, int pubKeyIndex, int randomLen, int mainKeyIndex) {
    }

    /**
     * Always reports SUCCESS with null data here, whatever the terminal would answer.
     */
    public static class AsymmetricData extends CommandResponse {
        public AuthenticationResult.ResultCode getResultCode() {
            return AuthenticationResult.ResultCode.SUCCESS;
        }

        public byte[] getAuthData() {
            return null;
        }

        public byte[] getExtraData() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.security.DeviceIdentifyCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.*;
import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class DeviceIdentifyCmd extends AbstractCommand {
    public DeviceIdentifyCmd(CertifiedModel model, byte[] data) {
    }

    /**
     * Both getters return null here, not the terminal's identify reply.
     */
    public static class DeviceIdentifyData extends CommandResponse {
        public byte[] getIdentifyData() {
            return null;
        }

        public byte[] getExtraData() {
            return null;
        }
    }
}

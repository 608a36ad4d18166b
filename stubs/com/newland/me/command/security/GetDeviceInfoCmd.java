// Stand-in for the Newland SDK's com.newland.me.command.security.GetDeviceInfoCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.*;
import com.newland.mtype.DeviceInfo;
import com.newland.me.K21Driver;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class GetDeviceInfoCmd extends AbstractCommand {
    public GetDeviceInfoCmd() {
    }

    public static class DeviceInfoResponse extends CommandResponse {
        public DeviceInfo getDeviceInfo() {
            // Comes from K21Driver.deviceInfo() here, not from the terminal's reply.
            return K21Driver.deviceInfo();
        }
    }
}

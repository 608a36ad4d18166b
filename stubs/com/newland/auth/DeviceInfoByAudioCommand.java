// Stand-in for the Newland SDK's com.newland.auth.DeviceInfoByAudioCommand (a terminal command).
package com.newland.auth;

import com.newland.mtype.module.common.security.*;
import com.newland.mtype.DeviceInfo;
import com.newland.me.K21Driver;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Ignores its data; device info comes from K21Driver.deviceInfo(), not the terminal.
 */
public class DeviceInfoByAudioCommand extends AbstractCommand {
    public DeviceInfoByAudioCommand(byte[] data) {
    }

    public static class DeviceInfoByAudioResponse extends CommandResponse {
        public DeviceInfo getDeviceInfo() {
            return K21Driver.deviceInfo();
        }
    }
}

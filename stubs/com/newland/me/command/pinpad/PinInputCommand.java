// Stand-in for the Newland SDK's com.newland.me.command.pinpad.PinInputCommand (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.mtypex.message.DeviceMessage;

public class PinInputCommand extends AbstractCommand {
    public PinInputCommand(WorkingKey key, KeyManageType manage, AccountInputType account, String acct, int maxLen, byte[] padding, boolean random, int timeout, int index) {
    }

    public void cancel() {
    }

    public static class Notification implements DeviceMessage {
        public int getKeyCode() {
            return 0;
        }
    }

    /**
     * Every getter returns 0 or null here, not the terminal's entry result.
     */
    public static class Result extends CommandResponse {
        public int getReturnCode() {
            return 0;
        }

        public int getInputLength() {
            return 0;
        }

        public byte[] getPinBlock() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.pinpad.ExtTransmissionCommand (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class ExtTransmissionCommand extends AbstractCommand {
    public ExtTransmissionCommand(int cardType, int timeout, byte[] data) {
    }

    /**
     * Code 0 and null data here, not terminal answers.
     */
    public static class Response extends CommandResponse {
        public int getResultCode() {
            return 0;
        }

        public byte[] getResultData() {
            return null;
        }
    }
}

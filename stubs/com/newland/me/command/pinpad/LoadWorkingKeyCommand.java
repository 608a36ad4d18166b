// Stand-in for the Newland SDK's com.newland.me.command.pinpad.LoadWorkingKeyCommand (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class LoadWorkingKeyCommand extends AbstractCommand {
    public LoadWorkingKeyCommand(WorkingKeyType type, int mkIndex, int wkIndex, byte[] key) {
    }

    /**
     * Fixed answer code and null check value, not the terminal's.
     */
    public static class Response extends CommandResponse {
        public String getAnswerCode() {
            return "00";
        }

        public byte[] getCheckValue() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.pinpad.FileUpdater (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class FileUpdater extends AbstractCommand {
    public FileUpdater(int index, byte[] key) {
    }

    /**
     * Fixed code and null check value here.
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

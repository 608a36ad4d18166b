// Stand-in for the Newland SDK's com.newland.me.command.pinpad.CommandCodec (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class CommandCodec extends AbstractCommand {
    public CommandCodec(WorkingKey key, EncryptType type, byte[] data, byte[] iv, int index) {
    }

    public static class Response extends CommandResponse {
        /**
         * Null here, not the terminal's computed result.
         */
        public byte[] getResultData() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.pinpad.MacCalcCommand (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class MacCalcCommand extends AbstractCommand {
    public MacCalcCommand(MacAlgorithm alg, WorkingKey key, byte[] data, int index) {
    }

    public static class Response extends CommandResponse {
        /**
         * Null here, not the MAC the terminal computes.
         */
        public byte[] getMac() {
            return null;
        }
    }
}

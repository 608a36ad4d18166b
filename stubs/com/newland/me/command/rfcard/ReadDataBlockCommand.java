// Stand-in for the Newland SDK's com.newland.me.command.rfcard.ReadDataBlockCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class ReadDataBlockCommand extends AbstractCommand {
    public ReadDataBlockCommand(int block) {
    }

    public static class ReadDataBlockResponse extends CommandResponse {
        /**
         * Returns null here, not the block read.
         */
        public byte[] getBlockData() {
            return null;
        }
    }
}

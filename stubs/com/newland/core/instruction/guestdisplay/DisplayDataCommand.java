// Stand-in for the Newland SDK's com.newland.core.instruction.guestdisplay.DisplayDataCommand (a terminal command).
package com.newland.core.instruction.guestdisplay;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Ignores the data; its result always reports success.
 */
public class DisplayDataCommand extends AbstractCommand {
    public DisplayDataCommand(byte[] data) {
    }

    public static class DisplayDataResult extends CommandResponse {
        public boolean isSuccess() {
            return true;
        }
    }
}

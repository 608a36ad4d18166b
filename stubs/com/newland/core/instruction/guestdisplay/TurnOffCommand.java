// Stand-in for the Newland SDK's com.newland.core.instruction.guestdisplay.TurnOffCommand (a terminal command).
package com.newland.core.instruction.guestdisplay;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Its result always reports success here, whatever the display.
 */
public class TurnOffCommand extends AbstractCommand {
    public TurnOffCommand() {
    }

    public static class TurnOffResult extends CommandResponse {
        public boolean isSuccess() {
            return true;
        }
    }
}

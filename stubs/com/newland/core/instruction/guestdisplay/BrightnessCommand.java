// Stand-in for the Newland SDK's com.newland.core.instruction.guestdisplay.BrightnessCommand (a terminal command).
package com.newland.core.instruction.guestdisplay;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Ignores the level; its result always reports success.
 */
public class BrightnessCommand extends AbstractCommand {
    public BrightnessCommand(byte level) {
    }

    public static class BrightnessResult extends CommandResponse {
        public boolean isSuccess() {
            return true;
        }
    }
}

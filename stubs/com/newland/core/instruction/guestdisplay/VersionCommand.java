// Stand-in for the Newland SDK's com.newland.core.instruction.guestdisplay.VersionCommand (a terminal command).
package com.newland.core.instruction.guestdisplay;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * The version is fixed at "1.0" here.
 */
public class VersionCommand extends AbstractCommand {
    public VersionCommand() {
    }

    public static class VersionResult extends CommandResponse {
        public String getVersion() {
            return "1.0";
        }
    }
}

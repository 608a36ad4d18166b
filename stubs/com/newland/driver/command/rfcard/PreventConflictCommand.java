// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.PreventConflictCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PreventConflictCommand extends AbstractCommand {
    public PreventConflictCommand() {
    }

    public static class PreventConflictResponse extends CommandResponse {
        /**
         * Null here, unlike the SDK's response data.
         */
        public byte[] getData() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.driver.command.printer.PapercutCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PapercutCommand extends AbstractCommand {
    public PapercutCommand() {
    }

    public static class Response extends CommandResponse {
        public boolean isSuccess() {
            return true;
        }
    }
}

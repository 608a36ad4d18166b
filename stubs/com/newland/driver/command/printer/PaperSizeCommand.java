// Stand-in for the Newland SDK's com.newland.driver.command.printer.PaperSizeCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Ignores the size; its response always reports success.
 */
public class PaperSizeCommand extends AbstractCommand {
    public PaperSizeCommand(PaperSize size) {
    }

    public static class Response extends CommandResponse {
        public boolean isSuccess() {
            return true;
        }
    }
}

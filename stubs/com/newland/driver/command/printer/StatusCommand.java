// Stand-in for the Newland SDK's com.newland.driver.command.printer.StatusCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * The status is always PrinterStatus.NORMAL here, whatever the printer.
 */
public class StatusCommand extends AbstractCommand {
    public StatusCommand() {
    }

    public static class Response extends CommandResponse {
        public PrinterStatus getStatus() {
            return PrinterStatus.NORMAL;
        }
    }
}

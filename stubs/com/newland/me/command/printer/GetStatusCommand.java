// Stand-in for the Newland SDK's com.newland.me.command.printer.GetStatusCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class GetStatusCommand extends AbstractCommand {
    public GetStatusCommand() {
    }

    public static class StatusResult extends CommandResponse {
        /**
         * Always NORMAL here, whatever the printer's state.
         */
        public PrinterStatus getPrinterStatus() {
            return PrinterStatus.NORMAL;
        }
    }
}

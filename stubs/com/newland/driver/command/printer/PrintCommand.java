// Stand-in for the Newland SDK's com.newland.driver.command.printer.PrintCommand (a print command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PrintCommand extends AbstractCommand {
    /** 'M' raster image, 'J' script, 'Z' text (GBK); 0x60 script (UTF-8); 0 a PNG file's path. */
    public final byte mode;
    public final byte[] data;

    public PrintCommand(byte mode, PrintContext context, byte[] data) {
        this.mode = mode;
        this.data = data;
    }

    public static class Response extends CommandResponse {
        public PrinterResult getResult() {
            return PrinterResult.SUCCESS;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.printer.PrintRasterCommand (a print command).
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PrintRasterCommand extends AbstractCommand {
    /** 'M' raster image, 'J' script, 'Z' text (GBK); 0x60 script (UTF-8); 0 a PNG file's path. */
    public final byte mode;
    public final byte[] data;

    public PrintRasterCommand(byte mode, PrintContext context, byte[] data) {
        this.mode = mode;
        this.data = data;
    }

    public static class PrintRasterResult extends CommandResponse {
        public PrinterResult getPrinterResult() {
            return PrinterResult.SUCCESS;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.printer.data.PrintDataCommand (a print command).
package com.newland.me.command.printer.data;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PrintDataCommand extends AbstractCommand {
    /** 'M' raster image, 'J' script, 'Z' text (GBK); 0x60 script (UTF-8); 0 a PNG file's path. */
    public final byte mode;
    public final byte[] data;

    public PrintDataCommand(byte mode, PrintContext context, byte[] data) {
        this.mode = mode;
        this.data = data;
    }

    public PrintDataCommand(byte mode, PrintContext context, byte[] data, byte chunk) {
        this.mode = mode;
        this.data = data;
    }

    public static class PrintDataResult extends CommandResponse {
        public PrinterResult getResult() {
            return PrinterResult.SUCCESS;
        }
    }
}

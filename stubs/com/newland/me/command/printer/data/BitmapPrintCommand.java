// Stand-in for the Newland SDK's com.newland.me.command.printer.data.BitmapPrintCommand (the command that prints a PNG file).
package com.newland.me.command.printer.data;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class BitmapPrintCommand extends AbstractCommand {
    /** 'M' raster image, 'J' script, 'Z' text (GBK); 0x60 script (UTF-8); 0 a PNG file's path. */
    public final byte mode;
    public final byte[] data;

    public BitmapPrintCommand(byte[] path, int density, boolean autoThreshold) {
        this.mode = 0;
        this.data = path;
    }

    public static class BitmapPrintResult extends CommandResponse {
        public PrinterResult getResult() {
            return PrinterResult.SUCCESS;
        }
    }
}

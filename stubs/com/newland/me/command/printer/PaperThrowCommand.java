// Stand-in for the Newland SDK's com.newland.me.command.printer.PaperThrowCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class PaperThrowCommand extends AbstractCommand {
    public PaperThrowCommand(ThrowType type, int rows) {
    }
}

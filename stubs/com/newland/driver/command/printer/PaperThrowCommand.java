// Stand-in for the Newland SDK's com.newland.driver.command.printer.PaperThrowCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class PaperThrowCommand extends AbstractCommand {
    public PaperThrowCommand(ThrowType type, int rows) {
    }
}

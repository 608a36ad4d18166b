// Stand-in for the Newland SDK's com.newland.me.command.printer.SetWordStockCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class SetWordStockCommand extends AbstractCommand {
    public SetWordStockCommand(WordStockType type) {
    }
}

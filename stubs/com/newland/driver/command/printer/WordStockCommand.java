// Stand-in for the Newland SDK's com.newland.driver.command.printer.WordStockCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class WordStockCommand extends AbstractCommand {
    public WordStockCommand(WordStockType type) {
    }
}

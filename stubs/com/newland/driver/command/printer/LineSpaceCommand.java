// Stand-in for the Newland SDK's com.newland.driver.command.printer.LineSpaceCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class LineSpaceCommand extends AbstractCommand {
    public LineSpaceCommand(int space) {
    }
}

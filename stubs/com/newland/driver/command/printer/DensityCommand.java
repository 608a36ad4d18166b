// Stand-in for the Newland SDK's com.newland.driver.command.printer.DensityCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class DensityCommand extends AbstractCommand {
    public DensityCommand(int density) {
    }
}

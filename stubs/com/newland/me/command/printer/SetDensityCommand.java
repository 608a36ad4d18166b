// Stand-in for the Newland SDK's com.newland.me.command.printer.SetDensityCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class SetDensityCommand extends AbstractCommand {
    public SetDensityCommand(int density) {
    }
}

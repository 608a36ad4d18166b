// Stand-in for the Newland SDK's com.newland.me.command.printer.SetLineSpaceCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class SetLineSpaceCommand extends AbstractCommand {
    public SetLineSpaceCommand(int space) {
    }
}

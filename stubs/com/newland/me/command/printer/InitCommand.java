// Stand-in for the Newland SDK's com.newland.me.command.printer.InitCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class InitCommand extends AbstractCommand {
    public InitCommand() {
    }
}

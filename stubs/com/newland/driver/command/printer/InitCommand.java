// Stand-in for the Newland SDK's com.newland.driver.command.printer.InitCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtypex.command.AbstractCommand;

public class InitCommand extends AbstractCommand {
    public InitCommand() {
    }
}

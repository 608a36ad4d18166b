// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.PowerOffCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class PowerOffCommand extends AbstractCommand {
    public PowerOffCommand(int timeout) {
    }
}

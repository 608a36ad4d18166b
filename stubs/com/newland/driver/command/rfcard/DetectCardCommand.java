// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.DetectCardCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class DetectCardCommand extends AbstractCommand {
    public DetectCardCommand() {
    }
}

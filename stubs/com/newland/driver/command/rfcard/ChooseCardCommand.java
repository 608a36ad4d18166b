// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.ChooseCardCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class ChooseCardCommand extends AbstractCommand {
    public ChooseCardCommand(byte[] uid) {
    }
}

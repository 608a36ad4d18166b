// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.DecrementCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class DecrementCommand extends AbstractCommand {
    public DecrementCommand(int block, byte[] value) {
    }
}

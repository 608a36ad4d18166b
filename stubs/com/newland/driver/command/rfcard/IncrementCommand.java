// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.IncrementCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class IncrementCommand extends AbstractCommand {
    public IncrementCommand(int block, byte[] value) {
    }
}

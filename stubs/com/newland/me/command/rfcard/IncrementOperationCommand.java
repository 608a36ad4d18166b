// Stand-in for the Newland SDK's com.newland.me.command.rfcard.IncrementOperationCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class IncrementOperationCommand extends AbstractCommand {
    public IncrementOperationCommand(int block, byte[] value) {
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.rfcard.DecrementOperationCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class DecrementOperationCommand extends AbstractCommand {
    public DecrementOperationCommand(int block, byte[] value) {
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.rfcard.WriteDataBlockCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;

public class WriteDataBlockCommand extends AbstractCommand {
    public WriteDataBlockCommand(int block, byte[] data) {
    }
}

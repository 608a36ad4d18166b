// Stand-in for the Newland SDK's com.newland.me.command.rfcard.StoreKeyCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;

public class StoreKeyCommand extends AbstractCommand {
    public StoreKeyCommand(RFKeyMode mode, int index, byte[] key) {
    }
}

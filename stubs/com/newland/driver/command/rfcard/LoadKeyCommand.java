// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.LoadKeyCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;

public class LoadKeyCommand extends AbstractCommand {
    public LoadKeyCommand(RFKeyMode mode, int index) {
    }
}

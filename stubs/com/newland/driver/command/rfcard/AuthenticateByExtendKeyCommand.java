// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.AuthenticateByExtendKeyCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;

public class AuthenticateByExtendKeyCommand extends AbstractCommand {
    public AuthenticateByExtendKeyCommand(RFKeyMode mode, byte[] uid, int block, byte[] key) {
    }
}

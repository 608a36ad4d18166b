// Stand-in for the Newland SDK's com.newland.me.command.rfcard.AuthenticateByLoadedKeyCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;

public class AuthenticateByLoadedKeyCommand extends AbstractCommand {
    public AuthenticateByLoadedKeyCommand(RFKeyMode mode, byte[] uid, int block) {
    }
}

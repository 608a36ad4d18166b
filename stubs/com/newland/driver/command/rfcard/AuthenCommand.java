// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.AuthenCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class AuthenCommand extends AbstractCommand {
    public AuthenCommand(byte[] data) {
    }

    public static class AuthenResponse extends CommandResponse {
        public byte[] getData() {
            return null;
        }
    }
}

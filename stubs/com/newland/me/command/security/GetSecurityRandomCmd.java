// Stand-in for the Newland SDK's com.newland.me.command.security.GetSecurityRandomCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class GetSecurityRandomCmd extends AbstractCommand {
    public GetSecurityRandomCmd() {
    }

    public static class RandomResponse extends CommandResponse {
        public byte[] getRandom() {
            // Each call asks K21Driver.random(8) anew.
            return K21Driver.random(8);
        }
    }
}

// Stand-in for the Newland SDK's com.newland.auth.SecurityRandomCommand (a terminal command).
package com.newland.auth;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * The random bytes come from K21Driver.random(8) here.
 */
public class SecurityRandomCommand extends AbstractCommand {
    public SecurityRandomCommand() {
    }

    public static class SecurityRandomResponse extends CommandResponse {
        public byte[] getRandom() {
            return K21Driver.random(8);
        }
    }
}

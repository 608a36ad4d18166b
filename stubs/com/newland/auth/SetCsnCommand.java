// Stand-in for the Newland SDK's com.newland.auth.SetCsnCommand (a terminal command).
package com.newland.auth;

import com.newland.mtypex.command.AbstractCommand;

public class SetCsnCommand extends AbstractCommand {
    public SetCsnCommand(byte type, String csn) {
    }
}

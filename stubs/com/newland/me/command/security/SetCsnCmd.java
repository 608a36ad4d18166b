// Stand-in for the Newland SDK's com.newland.me.command.security.SetCsnCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;

public class SetCsnCmd extends AbstractCommand {
    public SetCsnCmd(byte type, String csn) {
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.security.KeySoundCmd (a terminal command).
package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;

public class KeySoundCmd extends AbstractCommand {
    public KeySoundCmd(boolean on) {
    }

    public static KeySoundCmd turnOnCommand() {
        return new KeySoundCmd(true);
    }

    public static KeySoundCmd turnOffCommand() {
        return new KeySoundCmd(false);
    }
}

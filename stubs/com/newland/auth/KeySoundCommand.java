// Stand-in for the Newland SDK's com.newland.auth.KeySoundCommand (a terminal command).
package com.newland.auth;

import com.newland.mtypex.command.AbstractCommand;

public class KeySoundCommand extends AbstractCommand {
    public KeySoundCommand(boolean on) {
    }

    public static KeySoundCommand turnOn() {
        return new KeySoundCommand(true);
    }

    public static KeySoundCommand turnOff() {
        return new KeySoundCommand(false);
    }
}

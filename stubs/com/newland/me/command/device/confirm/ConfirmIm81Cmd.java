// Stand-in for the Newland SDK's com.newland.me.command.device.confirm.ConfirmIm81Cmd (a terminal command).
package com.newland.me.command.device.confirm;

import com.newland.mtypex.command.AbstractCommand;

public class ConfirmIm81Cmd extends AbstractCommand {
    public ConfirmIm81Cmd() {
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.printer.SetFontTypeCommand (a terminal command).
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class SetFontTypeCommand extends AbstractCommand {
    public SetFontTypeCommand(LiteralType literal, FontSettingScope scope, FontType type) {
    }
}

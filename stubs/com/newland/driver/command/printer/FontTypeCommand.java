// Stand-in for the Newland SDK's com.newland.driver.command.printer.FontTypeCommand (a terminal command).
package com.newland.driver.command.printer;

import com.newland.mtype.module.common.printer.*;
import com.newland.mtypex.command.AbstractCommand;

public class FontTypeCommand extends AbstractCommand {
    public FontTypeCommand(LiteralType literal, FontSettingScope scope, FontType type) {
    }
}

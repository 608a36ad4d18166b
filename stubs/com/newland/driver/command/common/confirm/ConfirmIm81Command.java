// Stand-in for the Newland SDK's com.newland.driver.command.common.confirm.ConfirmIm81Command (a terminal command).
package com.newland.driver.command.common.confirm;

import com.newland.mtypex.command.AbstractCommand;

public class ConfirmIm81Command extends AbstractCommand {
    public ConfirmIm81Command() {
    }
}

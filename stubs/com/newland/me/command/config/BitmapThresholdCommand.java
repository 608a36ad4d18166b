// Stand-in for the Newland SDK's com.newland.me.command.config.BitmapThresholdCommand (a terminal command).
package com.newland.me.command.config;

import com.newland.mtypex.command.AbstractCommand;

public class BitmapThresholdCommand extends AbstractCommand {
    public BitmapThresholdCommand(int threshold) {
    }
}

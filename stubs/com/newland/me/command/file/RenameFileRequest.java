// Stand-in for the Newland SDK's com.newland.me.command.file.RenameFileRequest (a terminal command).
package com.newland.me.command.file;

import com.newland.mtypex.command.AbstractCommand;

public class RenameFileRequest extends AbstractCommand {
    public RenameFileRequest(String from, String to) {
    }
}

// Stand-in for the Newland SDK's com.newland.me.command.file.DeleteFileRequest (a terminal command).
package com.newland.me.command.file;

import com.newland.mtypex.command.AbstractCommand;

public class DeleteFileRequest extends AbstractCommand {
    public DeleteFileRequest(String name) {
    }
}

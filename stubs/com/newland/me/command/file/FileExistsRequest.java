// Stand-in for the Newland SDK's com.newland.me.command.file.FileExistsRequest (a terminal command).
package com.newland.me.command.file;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class FileExistsRequest extends AbstractCommand {
    public FileExistsRequest(String name) {
    }

    public static class Response extends CommandResponse {
        public boolean isExists() {
            return false;
        }
    }
}

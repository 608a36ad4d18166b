// Stand-in for the Newland SDK's com.newland.me.command.file.SpaceInfoRequest (a terminal command).
package com.newland.me.command.file;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class SpaceInfoRequest extends AbstractCommand {
    public SpaceInfoRequest() {
    }

    /**
     * Both sizes are 0 here, unlike the SDK.
     */
    public static class Response extends CommandResponse {
        public int getTotalSpace() {
            return 0;
        }

        public int getUsedSpace() {
            return 0;
        }
    }
}

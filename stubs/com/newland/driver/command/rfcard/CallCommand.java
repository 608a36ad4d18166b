// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.CallCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class CallCommand extends AbstractCommand {
    public CallCommand(byte[] apdu) {
    }

    public static class CallResponse extends CommandResponse {
        public byte[] getData() {
            return null;
        }
    }
}

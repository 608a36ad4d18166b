// Stand-in for the Newland SDK's com.newland.me.command.rfcard.TransmitCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class TransmitCommand extends AbstractCommand {
    public TransmitCommand(byte[] apdu) {
    }

    public static class TransmitResponse extends CommandResponse {
        /**
         * Returns null here, not the card's APDU reply.
         */
        public byte[] getResponseData() {
            return null;
        }
    }
}

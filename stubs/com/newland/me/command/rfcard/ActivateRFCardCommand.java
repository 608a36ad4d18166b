// Stand-in for the Newland SDK's com.newland.me.command.rfcard.ActivateRFCardCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class ActivateRFCardCommand extends AbstractCommand {
    public ActivateRFCardCommand() {
    }

    /**
     * Getters return null here, not the card's reported data.
     */
    public static class ActivateRFCardResponse extends CommandResponse {
        public RFCardType getCardType() {
            return null;
        }

        public byte[] getCardSerialNo() {
            return null;
        }
    }
}

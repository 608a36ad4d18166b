// Stand-in for the Newland SDK's com.newland.me.command.rfcard.SearchCardCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class SearchCardCommand extends AbstractCommand {
    public SearchCardCommand(RFCardType type, int timeout) {
    }

    /**
     * Getters return null here, not the found card's reported data.
     */
    public static class SearchCardResponse extends CommandResponse {
        public RFCardType getCardType() {
            return null;
        }

        public byte[] getCardSerialNo() {
            return null;
        }

        public byte[] getCardInfo() {
            return null;
        }
    }
}

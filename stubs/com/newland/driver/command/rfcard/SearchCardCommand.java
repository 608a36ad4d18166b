// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.SearchCardCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class SearchCardCommand extends AbstractCommand {
    public SearchCardCommand(RFCardType type, int timeout) {
    }

    /**
     * Every getter returns null here, unlike the SDK's found-card answer.
     */
    public static class SearchCardResponse extends CommandResponse {
        public byte[] getUid() {
            return null;
        }

        public byte[] getAtr() {
            return null;
        }

        public RFCardType getCardType() {
            return null;
        }
    }
}

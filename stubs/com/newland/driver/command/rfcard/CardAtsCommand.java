// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.CardAtsCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class CardAtsCommand extends AbstractCommand {
    public CardAtsCommand() {
    }

    public static class CardAtsResponse extends CommandResponse {
        public byte[] getAts() {
            return null;
        }
    }
}

// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.ActivateRFCardCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * UID and ATR are always null here, as if no card answered.
 */
public class ActivateRFCardCommand extends AbstractCommand {
    public ActivateRFCardCommand() {
    }

    public static class ActivateRFCardResponse extends CommandResponse {
        public byte[] getUid() {
            return null;
        }

        public byte[] getAtr() {
            return null;
        }
    }
}

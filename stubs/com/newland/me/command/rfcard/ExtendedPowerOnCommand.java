// Stand-in for the Newland SDK's com.newland.me.command.rfcard.ExtendedPowerOnCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class ExtendedPowerOnCommand extends AbstractCommand {
    public ExtendedPowerOnCommand(RFCardType type, int timeout) {
    }

    public ExtendedPowerOnCommand(RFCardType[] types, int timeout, byte control) {
    }

    /**
     * All three getters return null here, not the data the terminal reported.
     */
    public static class ExtendedPowerOnResponse extends CommandResponse {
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

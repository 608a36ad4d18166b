// Stand-in for the Newland SDK's com.newland.me.command.rfcard.PowerOnCommand (a terminal command).
package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PowerOnCommand extends AbstractCommand {
    public PowerOnCommand(RFCardType type, int timeout, String optCode) {
    }

    public PowerOnCommand(RFCardType[] types, int timeout) {
    }

    /**
     * All three getters return null here, not the data the terminal reported.
     */
    public static class PowerOnResponse extends CommandResponse {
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

// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.PowerOnCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PowerOnCommand extends AbstractCommand {
    public PowerOnCommand(RFCardType type, int timeout, String optCode) {
    }

    public PowerOnCommand(RFCardType[] types, int timeout) {
    }

    public PowerOnCommand(RFCardParam param) {
    }

    /**
     * Every getter returns null here, where the SDK's response carries the powered card's answer.
     */
    public static class PowerOnResponse extends CommandResponse {
        public byte[] getUid() {
            return null;
        }

        public byte[] getAtr() {
            return null;
        }

        public byte[] getAts() {
            return null;
        }

        public RFCardType getCardType() {
            return null;
        }

        public byte[] getCardInfo() {
            return null;
        }
    }
}

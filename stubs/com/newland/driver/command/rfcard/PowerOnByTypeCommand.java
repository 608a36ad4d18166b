// Stand-in for the Newland SDK's com.newland.driver.command.rfcard.PowerOnByTypeCommand (a terminal command).
package com.newland.driver.command.rfcard;

import com.newland.mtype.module.common.rfcard.*;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

public class PowerOnByTypeCommand extends AbstractCommand {
    public PowerOnByTypeCommand(RFCardType type, int timeout) {
    }

    public PowerOnByTypeCommand(RFCardType[] types, int timeout, Byte control) {
    }

    /**
     * Every getter returns null here, where the SDK's response carries the powered card's answer.
     */
    public static class PowerOnByTypeResponse extends CommandResponse {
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

// Stand-in for the Newland SDK's com.newland.me.command.pinpad.PortInitCommand (a terminal command).
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtypex.command.AbstractCommand;

public class PortInitCommand extends AbstractCommand {
    /**
     * The port settings are ignored in this stub.
     */
    public PortInitCommand(com.newland.mtype.module.common.externalPin.BaudrateType baud, com.newland.mtype.module.common.externalPin.DataBitType bits, com.newland.mtype.module.common.externalPin.OddEvenCheckType parity, StopBitType stop) {
    }
}

// Stand-in for the Newland SDK's com.newland.auth.TusnCommand (a terminal command).
package com.newland.auth;

import com.newland.me.K21Driver;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.CommandResponse;

/**
 * Result code fixed at "00"; TUSN is K21Driver's device SN.
 */
public class TusnCommand extends AbstractCommand {
    public TusnCommand() {
    }

    public static class TusnResponse extends CommandResponse {
        public String getResultCode() {
            return "00";
        }

        public String getTusn() {
            return K21Driver.deviceInfo().getSN();
        }
    }
}

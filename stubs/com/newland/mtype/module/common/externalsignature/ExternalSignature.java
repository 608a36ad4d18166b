// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalsignature.ExternalSignature (a terminal module).
package com.newland.mtype.module.common.externalsignature;

import com.newland.mtype.module.common.externalPin.*;
import com.newland.mtype.module.common.pin.StopBitType;

public interface ExternalSignature {
    boolean setBordMode(boolean mode);
    void pinPadPortInit(BaudrateType baud, DataBitType bits, OddEvenCheckType parity, StopBitType stop);
    boolean setBordReSignTimes(int times);
    boolean setBordTimeout(int timeout);
    boolean setBordLedBl(boolean on);
    byte[] signInput(String text);
    boolean signEnd();
    void setPinpadType(ExternalPinpadType type, int port);
}

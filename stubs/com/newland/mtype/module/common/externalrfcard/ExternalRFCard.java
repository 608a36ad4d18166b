// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalrfcard.ExternalRFCard (a terminal module).
package com.newland.mtype.module.common.externalrfcard;

import com.newland.mtype.module.common.externalPin.*;
import com.newland.mtype.module.common.pin.StopBitType;

public interface ExternalRFCard {
    byte[] communicate(byte[] apdu);
    byte[] getVersion();
    void pinPadPortInit(BaudrateType baud, DataBitType bits, OddEvenCheckType parity, StopBitType stop);
    boolean powerOff();
    boolean powerOn(byte[] data);
    void reset();
    void setPinpadType(ExternalPinpadType type, int port);
}

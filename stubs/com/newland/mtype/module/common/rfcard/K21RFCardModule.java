// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.K21RFCardModule (a terminal module).
package com.newland.mtype.module.common.rfcard;

import java.util.concurrent.TimeUnit;

public interface K21RFCardModule extends RFCardModule {
    RFResult activateRFCard();
    byte[] getCardATS();
    RFResult powerOn(RFCardParam param);
    byte[] m0Authen(byte[] data, long timeout, TimeUnit unit);
    RFResult powerOn(RFCardType[] types, int timeout, TimeUnit unit, byte control);
}

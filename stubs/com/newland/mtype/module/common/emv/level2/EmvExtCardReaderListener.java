// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener.
package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvTransController;

public interface EmvExtCardReaderListener extends EmvLevel2ControllerExtListener {
    boolean isExtCardReaderInterceptor();
    void onRequestIccComm(EmvTransController controller, int slot, byte[] apdu);
    boolean onRequestPowerOff(int slot);
    boolean onRequestPowerOn(int slot);
}

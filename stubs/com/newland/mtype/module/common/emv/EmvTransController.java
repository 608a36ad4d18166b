// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.EmvTransController.
package com.newland.mtype.module.common.emv;

public interface EmvTransController {
    void sendAmtInputResult(java.math.BigDecimal amount);
    void selectApplication(byte[] aid);
    void transferConfirm(boolean confirm);
    void sendIccResult(byte[] response);
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener.
package com.newland.mtype.module.common.emv.level2;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

public interface EmvLevel2ControllerExtListener {
    boolean isEcSwitchInterceptor();
    boolean isAccountTypeSelectInterceptor();
    boolean isTransferSequenceGenerateInterceptor();
    boolean isCardHolderCertConfirmInterceptor();
    boolean isLanguageselectInterceptor();
    boolean isLCDMsgInterceptor();
    int ecSwitch();
    int incTsc();
    int accTypeSelect();
    boolean cardHolderCertConfirm(EmvCardholderCertType type, String no);
    byte[] languageSelect(byte[] languages, int len);
    int lcdMsg(String title, String msg, boolean yesNo, int timeout);
    void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;
    void onError(EmvTransController controller, Exception e);
    void onFallback(EmvTransInfo info) throws Exception;
    void onRequestAmountEntry(EmvTransController controller, EmvTransInfo info);
    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;
    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;
    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;
    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;
}

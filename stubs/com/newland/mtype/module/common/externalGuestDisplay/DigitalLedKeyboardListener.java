// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalGuestDisplay.DigitalLedKeyboardListener.
package com.newland.mtype.module.common.externalGuestDisplay;

public interface DigitalLedKeyboardListener {
    void onTimeOut();
    void onStart();
    void onKeyInput(KeyBoardCode code, String input);
    void onError();
}

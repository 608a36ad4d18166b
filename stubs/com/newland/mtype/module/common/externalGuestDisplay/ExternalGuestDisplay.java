// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalGuestDisplay.ExternalGuestDisplay (a terminal module).
package com.newland.mtype.module.common.externalGuestDisplay;

public interface ExternalGuestDisplay {
    String getDigitalLedVersion();
    boolean isEnabled();
    boolean setDigitalLedBrightness(int level);
    void setKeyTone(boolean on);
    boolean setScanLed(boolean on);
    void setValidKeys(KeyBoardCode[] keys);
    boolean showDigitalLed(String s);
    boolean showKeyboardMsg(String s);
    boolean showKeyboardNumber(String s);
    boolean startKeyboardInput(int timeout, DigitalLedKeyboardListener listener);
    boolean stopKeyboardInput();
    boolean turnOffDigitalLed();
}

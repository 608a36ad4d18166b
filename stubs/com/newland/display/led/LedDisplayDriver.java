// Stand-in for the Newland SDK's com.newland.display.led.LedDisplayDriver (guest LED display's driver (a device): shows nothing and reads no keys).
package com.newland.display.led;

import android.content.Context;

import java.io.InputStream;

public class LedDisplayDriver {
    private boolean keyTone;

    public LedDisplayDriver(Context context) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void setKeyTone(boolean on) {
        keyTone = on;
    }

    public void open() {
    }

    public void close() {
    }

    /** 0 with buf[0] == 0: no key pressed. */
    public int readKey(byte[] buf) {
        buf[0] = 0;
        return 0;
    }

    public void clear() {
    }

    public void showMessage(String text, InputStream font) throws java.io.IOException {
        font.close();
    }

    public void showNumber(String number) {
    }
}

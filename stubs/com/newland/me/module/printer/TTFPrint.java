// Stand-in for the Newland SDK's com.newland.me.module.printer.TTFPrint (the terminal's native TrueType script printer (a device): the script goes to the stand-in device's receipt).
package com.newland.me.module.printer;

import com.newland.me.K21Driver;

import java.util.Arrays;

public class TTFPrint {
    private static final TTFPrint INSTANCE = new TTFPrint();

    public static TTFPrint getInstance() {
        return INSTANCE;
    }

    /** Prints a UTF-8 print script; 0 is success. */
    public int PrintScipt(byte[] script, int len) {
        K21Driver.print(0x60, Arrays.copyOf(script, len));
        return 0;
    }
}

// Stand-in for the Newland SDK's com.newland.mtype.util.Dump (hex dumps for logs).
package com.newland.mtype.util;

public class Dump {
    /** Hex bytes, 16 to a line. */
    public static String getHexDump(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff)).append(i % 16 == 15 ? '\n' : ' ');
        }
        return sb.toString().trim();
    }
}

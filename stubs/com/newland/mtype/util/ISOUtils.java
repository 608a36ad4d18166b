// Stand-in for the Newland SDK's com.newland.mtype.util.ISOUtils (hex and BCD helpers).
package com.newland.mtype.util;

public class ISOUtils {
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** len bytes of n, most significant first when bigEndian. */
    public static byte[] intToBytes(int n, int len, boolean bigEndian) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) b[bigEndian ? len - 1 - i : i] = (byte) (n >>> (8 * i));
        return b;
    }

    public static int bytesToInt(byte[] b, int off, int len, boolean bigEndian) {
        int n = 0;
        for (int i = 0; i < len; i++) n = (n << 8) | (b[off + (bigEndian ? i : len - 1 - i)] & 0xff);
        return n;
    }

    /** n as packed BCD of the given number of digits. */
    public static byte[] intToBCD(int n, int digits, boolean padLeft) {
        return str2bcd(padleft(Integer.toString(n), digits, '0'), padLeft);
    }

    /** Reads the given number of BCD digits from off. */
    public static int bcdToInt(byte[] b, int off, int digits, boolean padLeft) {
        int n = 0;
        int start = padLeft ? digits % 2 : 0;
        for (int i = start; i < digits + start; i++) n = n * 10 + ((b[off + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0f);
        return n;
    }

    public static String padleft(String s, int len, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) sb.append(c);
        return sb.append(s).toString();
    }

    /** Packs decimal digits two to a byte; an odd count gets a 0 nibble on the left (padLeft) or right. */
    public static byte[] str2bcd(String s, boolean padLeft) {
        if (s.length() % 2 == 1) s = padLeft ? "0" + s : s + "0";
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (Character.digit(s.charAt(2 * i), 16) << 4 | Character.digit(s.charAt(2 * i + 1), 16));
        return b;
    }
}

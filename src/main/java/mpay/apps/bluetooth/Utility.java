/*
 * Byte helpers for a framed protocol: control byte constants, array slicing, appending and
 * trimming, hex text to bytes and back, and an XOR LRC check. checkLRC compares a frame's last
 * byte with calcLRC. The array helpers cutArray, eraseArray and combinArray swallow exceptions and
 * return whatever buffer was built, or null.
 */
package mpay.apps.bluetooth;

import java.util.Arrays;

public class Utility {

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte EOT = 0x04;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x0F;
    static final int STATE_IDLE = 0;
    static final int STATE_ACK = 1;
    static final int STATE_NAK = 2;
    static final int STATE_EOT = 3;
    static final int STATE_STX = 4;
    static final int STATE_ETX = 5;
    static final int STATE_LRC = 6;
    static final int STATE_LRC_ERROR = 7;
    static final int STATE_RS_SYMBOL = 8;
    static final int STATE_RS_LENGTH_1 = 9;
    static final int STATE_RS_LENGTH_2 = 10;


    /**
     * Returns iTotal bytes starting at index. iTotal <= 0 gives null, and a range that does not
     * fit leaves the new array zero-filled.
     */
    protected byte[] cutArray(byte[] bSrc, int index, int iTotal) {
        byte[] bTmp = null;
        if (iTotal > 0) {
            try {
                bTmp = new byte[iTotal];
                System.arraycopy(bSrc, index, bTmp, 0, iTotal);
            } catch (Exception e) {

            }
        }

        return bTmp;
    }

    //-----------------------------------------------------------------------------------------
    //																				binToStr
    //-----------------------------------------------------------------------------------------
    public String binToStr(byte[] bData) {
        String strData = null, strTmp;

        // Each byte becomes two lowercase hex digits and a space, so {0x02, 0xAB} gives "02 ab ".
        // Empty input gives "".
        for (int index = 0; index < bData.length; index++) {
            if (strData == null)
                strData = String.format("%02x ", bData[index]);
            else {
                strTmp = String.format("%02x ", bData[index]);
                strData += strTmp;
            }
        }
        if (strData == null)
            strData = "";

        return strData;
    }

    //-----------------------------------------------------------------------------------------
    //																				strToBin
    //-----------------------------------------------------------------------------------------
    public byte[] strToBin(String strData) {
        byte[] bData;
        byte[] bTmp;
        int iData = 0;

        if (strData == null)
            bData = null;
        else {
            // An odd-length string puts its last character in the low nibble of a final byte:
            // "ABC" gives {0xAB, 0x0C}. Characters that are not hex digits count as 0.
            bTmp = strData.getBytes();
            if (bTmp.length % 2 != 0)
                bData = new byte[bTmp.length / 2 + 1];
            else
                bData = new byte[bTmp.length / 2];

            for (int index = 0; index < bTmp.length; index += 2) {
                if (index + 1 == bTmp.length)
                    bData[iData] = combinHex((byte) 0, bTmp[index]);
                else
                    bData[iData] = combinHex(bTmp[index], bTmp[index + 1]);
                iData += 1;
            }
        }
        return bData;

    }


    public int updateFW(byte[] bData, int dataLen) {
        return 0;
    }


    //Util
    synchronized byte[] eraseArray(byte[] bData, int iStart, int Len) {

        byte[] bRtn = null;

        try {
            // Copies length minus Len bytes starting at iStart. With iStart equal to Len this
            // drops the first Len bytes: for a 10-byte array with iStart 3 and Len 3, bytes 3..9
            // are kept.
            int cutLen = bData.length - Len;
            bRtn = new byte[cutLen];
            System.arraycopy(bData, iStart, bRtn, 0, cutLen);

        } catch (Exception e) {

        }
        return bRtn;
    }

    /**
     * Returns a new array holding bOld followed by the first Len bytes of bNew. A null bOld yields
     * just those Len bytes.
     */
    synchronized byte[] combinArray(byte[] bOld, byte[] bNew, int Len) {
        byte[] bBuf = null;
        int index = 0;
        try {
            if (bOld == null) {
                bBuf = new byte[Len];
            } else {
                bBuf = new byte[bOld.length + Len];
                System.arraycopy(bOld, 0, bBuf, index, bOld.length);
                index = bOld.length;
            }
            System.arraycopy(bNew, 0, bBuf, index, Len);

        } catch (Exception e) {

        }
        return bBuf;
    }

    private byte combinHex(byte bHigh, byte bLow) {

        // '4','F' gives (4 << 4) + 15 = 0x4F.
        byte bHex = (byte) (ascToDec(bHigh) << 4);
        bHex += ascToDec(bLow);
        return bHex;
    }

    private byte ascToDec(byte bData) {

        byte bHex = 0;

        // 'A' (0x41) - 0x37 = 10, 'a' (0x61) - 0x57 = 10, '0' (0x30) - 0x30 = 0.
        if (bData >= 'A' && bData <= 'F')
            bHex = (byte) ((int) bData - 0x37);
        else if (bData >= 'a' && bData <= 'f')
            bHex = (byte) ((int) bData - 0x57);
        else if (bData >= '0' && bData <= '9')
            bHex = (byte) ((int) bData - 0x30);

        return bHex;
    }

    // XOR of all bytes after a leading STX, excluding the last (LRC) byte
    byte calcLRC(byte[] bData, int Len) {

        byte bLRC = 0;
        int index = 0;
        // Starting at 1 excludes a leading STX, and the loop stops before Len - 1. For {02, 31,
        // 32, 03, LRC}: 0x31 ^ 0x32 = 0x03, then 0x03 ^ 0x03 = 0x00.
        if (bData[0] == 0x02)
            index = 1;

        for (; index < (Len - 1); index++)
            bLRC = (byte) ((byte) (bData[index] & 0xFF) ^ bLRC);

        return bLRC;
    }

    protected boolean checkLRC(byte[] bData, int Len) {
        boolean bRtn = false;
        // Requires 1 <= Len <= bData.length.
        byte bLRC = bData[Len - 1];

        if (bLRC == calcLRC(bData, Len))
            bRtn = true;

        return bRtn;
    }


    public static String byte2hex(byte[] b, int length) {
        // If length exceeds b.length, copyOfRange pads the copy with zero bytes.
        return byte2hex(Arrays.copyOfRange(b, 0, length));
    }

    public static String byte2hex(byte[] b) {
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF makes 0xAB print as "ab" rather than a sign-extended int. A single
            // digit gets a leading zero, so 0x0A gives "0a ".
            String stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp + " ";
            } else {
                hs = hs + stmp + " ";
            }
            if (n < b.length - 1) {
                hs = hs + "";
            }
        }
        return hs;
    }
}

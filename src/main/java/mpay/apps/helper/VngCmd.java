/*
 * Builds and reads a VNG command body in a fixed 4096-byte array. The AddData overloads and
 * AddRSLength append at cmdSize and return false, without writing, when the bytes would not fit;
 * the Parse methods read forward from parseIndex. BuildCmdBuffer returns the body either bare or
 * framed as STX, body, ETX and a check byte from Utility.calcLRC, and SetData with a header strips
 * that framing again. Clear resets both cursors so an instance can be refilled.
 */
package mpay.apps.helper;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 <h1>Manage data of VNG command</h1>
 Build, add and parse the data of a VNG command buffer<br>
 */
public class VngCmd extends VNG {
    private final int BUFSIZE = 4096;
    public int parseIndex;
    public byte buffer[];
    /**
     * Count of valid bytes in buffer and also the next write position; bytes past it are stale
     * after Clear.
     */
    public int cmdSize;

    public VngCmd () {
        parseIndex = 0;
        buffer = new byte[BUFSIZE];
        cmdSize = 0;
    }

    public VngCmd (String asciiCmd) {
        parseIndex = 0;
        buffer = new byte[BUFSIZE];
        cmdSize = 0;
        AddData(asciiCmd);
    }

    public VngCmd (byte[] vngData, boolean withHeader) {
        parseIndex = 0;
        buffer = new byte[BUFSIZE];
        cmdSize = 0;
        SetData(vngData, withHeader);
    }

    public void SetData(byte vngData[], boolean withHeader) {
        Clear();
        if(withHeader) {
            // Header form is the layout BuildCmdBuffer(true) makes: the leading STX and the
            // trailing ETX and check byte are dropped, so a 10-byte frame yields its 7 middle
            // bytes.
            byte data[] = Arrays.copyOfRange(vngData, 1, vngData.length - 2);
            AddData(data);
        }else{
            AddData(vngData);
        }
    }

    @Override
    public void Clear() {
        cmdSize = 0;
        parseIndex = 0;
    }

    @Override
    public byte[] BuildCmdBuffer(boolean bWithHeader) {
        byte[] data;
        if(bWithHeader) {
            // Three extra bytes: STX before the body, ETX and the check byte after it; cmdSize 5
            // gives an 8-byte frame.
            data = new byte[cmdSize + 3];
            int i = 0;
            data[i++] = ASC_STX;
            System.arraycopy(buffer, 0, data, i, cmdSize);
            i += cmdSize;
            data[i++] = ASC_ETX;
            // calcLRC gets the frame built so far and its length i, which by now includes the ETX.
            data[i++] = Utility.calcLRC(data, i);
        }else{
            data = Arrays.copyOfRange(buffer, 0, cmdSize);
        }
        return data;
    }

    @Override
    public boolean AddData(byte in) {
        if (cmdSize + 1 > BUFSIZE) {
            return false;
        }
        buffer[cmdSize++] = in;
        return true;
    }

    @Override
    public boolean AddRSLength(int sLen) {
        // Room is checked for the RS byte, both length bytes and the sLen data bytes meant to
        // follow, so AddRSLengthData's data add cannot then fail for lack of space.
        if (cmdSize + 3 + sLen > BUFSIZE) {
            return false;
        }
        buffer[cmdSize++] = ASC_RS;
        // Length goes high byte first: sLen 300 is written as 0x01, 0x2C, and ParseValue(2) reads
        // it back as 300.
        buffer[cmdSize++] = (byte)((sLen >> 8) & 0xFF);
        buffer[cmdSize++] = (byte)((sLen) & 0xFF);
        return true;
    }

    public boolean AddRSLengthData(byte srcBuf[], int sLen) {
        if(AddRSLength(sLen))
            return AddData(srcBuf, sLen);
        return false;
    }

    @Override
    public boolean AddData(String ascData) {
        byte srcBuf[] = ascData.getBytes(Charset.forName("US-ASCII"));

        if (cmdSize + srcBuf.length > BUFSIZE) {
            return false;
        }
        return AddData(srcBuf, srcBuf.length);
    }

    @Override
    public boolean AddData(byte srcBuf[], int sLen) {
        boolean fRet = false;
        // All or nothing: if sLen bytes don't fit, buffer and cmdSize are left unchanged.
        if (cmdSize + sLen <= BUFSIZE) {
            System.arraycopy(srcBuf, 0, buffer, cmdSize, sLen);
            cmdSize += sLen;
            fRet = true;
        }
        return fRet;
    }

    @Override
    public boolean AddData(byte srcBuf[]) {
        return AddData(srcBuf, srcBuf.length);
    }

    /**
     * Takes len bytes as one char each with no check against cmdSize; the caller must know that
     * many bytes are there.
     */
    public String ParseString(int len) { //by length
        String tmp = "";
        for(int i=0; i<len; i++) {
            tmp += (char)buffer[parseIndex++];
        }
        return tmp;
    }

    public String ParseString() { // printable ASCII only: 0x20~0x7E
        String tmp = "";
        for(int i=0; i<cmdSize; i++) {
            // Stops at the first byte outside the printable range and leaves parseIndex on it.
            if( buffer[parseIndex] < 0x20 || buffer[parseIndex] > 0x7E){
                break;
            }
            tmp += (char)buffer[parseIndex++];
        }
        return tmp;
    }

    public byte ParseByte() { // 1 Byte
        return buffer[parseIndex++];
    }

    public byte []ParseBytes(int len) { //by length
        byte tmp[] = Arrays.copyOfRange(buffer, parseIndex, parseIndex + len);
        parseIndex += len;
        return tmp;
    }

    public int ParseValue(int len) {
        int num = 0;
        for(int i=0; i<len; i++) {
            // Big-endian unsigned: bytes 0x01, 0x2C give 1*256+44 = 300. Up to four bytes fit an
            // int; a four-byte value with its top bit set comes out negative.
            num = num * 256 + (buffer[parseIndex++] & 0xFF);
        }
        return num;
    }
}

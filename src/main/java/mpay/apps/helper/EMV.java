/*
 * Frames a command as four header bytes (cmdID, msgType, P1, P2), then a two-byte big-endian
 * payload length, then a TLV payload. To send, a caller sets the header, appends payload with
 * AddData and calls BuildCmdBuffer. To receive, SetCmdBuffer or TryToParseEmvPkg copies bytes in,
 * and parseBuffer splits them back into the same fields.
 */
package mpay.apps.helper;

import java.nio.charset.Charset;
import java.util.Arrays;

public class EMV {
    private final int BUFSIZE = 1024;
    public byte cmdID = 0x00;
    public byte msgType = 0x00;
    public byte P1 = 0x00;
    public byte P2 = 0x00;
    public TLV tlv = new TLV();
    private byte[] buffer = new byte[BUFSIZE];
    private int cmdSize = 0;

    public EMV() {

    }

    public EMV(byte _cmdId, byte _msgType, byte _P1, byte _P2) {
        cmdID = _cmdId;
        msgType = _msgType;
        P1 = _P1;
        P2 = _P2;
    }

    public void setBufferLength(int dataLen) {
        buffer = new byte[dataLen];
    }

    public void Clear() {
        cmdSize = 0;
        tlv.Clear();
    }

    public void SetCmdBuffer(byte[] data, int length) {
        cmdSize = length;
        setBufferLength(data.length);

        System.arraycopy(data, 0, buffer, 0, length);
        parseBuffer();
    }

    private void parseBuffer() {
        cmdID = buffer[0];
        msgType = buffer[1];
        P1 = buffer[2];
        P2 = buffer[3];
        // The length is big-endian, so bytes 0x01, 0x2C give 300. The payload is taken only if it
        // fits after the six header bytes.
        int tlvLen = ((0xff & buffer[4]) << 8) + (0xff & buffer[5]);
        tlv.setByteLength(buffer.length);
        if (tlvLen <= buffer.length - 6)
            tlv.AddData(buffer, 6, tlvLen);
    }

    public byte[] BuildCmdBuffer() {
        cmdSize = 0;
        int index = 0;
        buffer[index++] = cmdID;
        buffer[index++] = msgType;
        buffer[index++] = P1;
        buffer[index++] = P2;

        // The payload length is written high byte first, so 300 bytes become 0x01, 0x2C, the same
        // order parseBuffer reads.
        buffer[index++] = (byte) (tlv.index >> 8);
        buffer[index++] = (byte) (tlv.index & 0xff);

        System.arraycopy(tlv.ToByteArray(), 0, buffer, index, tlv.index);
        index += tlv.index;
        cmdSize = index;
        return Arrays.copyOfRange(buffer, 0, cmdSize);
    }

    public boolean AddData(String ascData) {
        boolean result = false;
        byte[] data = ascData.getBytes(Charset.forName("US-ASCII"));
        // Returns false and appends nothing when the payload would grow past BUFSIZE bytes.
        if (tlv.index + data.length <= BUFSIZE) {
            tlv.AddData(data, 0, data.length);
            result = true;
        }
        return result;
    }

    public boolean AddData(byte[] data, int dLen) {
        boolean result = false;
        if (tlv.index + dLen <= BUFSIZE) {
            tlv.AddData(data, 0, dLen);
            result = true;
        }
        return result;
    }

    public boolean AddData(byte[] data) {
        return AddData(data, data.length);
    }

    public static EMV TryToParseEmvPkg(byte[] data, int length) {
        EMV emv = null;
        // A wrapped packet must start with 'Y','M'. The inner command is taken from offset 5 up
        // to, but not including, the last byte.
        if (data.length >= 14) {
            if (data[0] == 'Y' && data[1] == 'M') {
                byte[] L3Data = Arrays.copyOfRange(data, 5, data.length - 1);
                emv = new EMV();
                emv.SetCmdBuffer(L3Data, L3Data.length);
            }
        }

        return emv;
    }
}

package mpay.apps.helper;

/**
 * Base of a VNG (XAC reader) command buffer: the framing bytes and the operations every command
 * buffer offers. VngCmd holds the buffer and implements them.
 */
public abstract class VNG {
    public static final byte ASC_STX = 0x02;
    public static final byte ASC_ETX = 0x03;
    public static final byte ASC_RS = 0x1E;

    public abstract void Clear();

    public abstract byte[] BuildCmdBuffer(boolean bWithHeader);

    public abstract boolean AddData(byte in);

    public abstract boolean AddRSLength(int sLen);

    public abstract boolean AddData(String ascData);

    public abstract boolean AddData(byte srcBuf[], int sLen);

    public abstract boolean AddData(byte srcBuf[]);
}

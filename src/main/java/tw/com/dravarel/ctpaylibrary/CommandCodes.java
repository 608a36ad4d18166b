package tw.com.dravarel.ctpaylibrary;

/**
 * Class for build command core
 */
class CommandCodes {
    /**
     * Each pair is {command byte, fixed parameter byte count}. The count is added to the variable
     * part where there is one; select file uses 2 bytes for the prefix and the terminator.
     */
    static final byte[] cancelPaymentCmd = {0x65, 0x00};
    static final byte[] displayImageCmd = {0x66, 0x03};
    static final byte[] triggerPaymentCmd = {0x6A, 0x1B};
    static final byte[] selectFileCmd = {(byte) 0xA1, 0x02};
    static final byte[] writeFileCmd = {(byte) 0xA3, 0x02};
    static final byte[] closeFileCmd = {(byte) 0xA4, 0x01};
    static final byte[] importFileCmd = {(byte) 0xA5, 0x00};
    static final byte[] versionCmd = {0x64, 0x00};
    static final byte[] deviceInfoCmd = {(byte) 0xF2, 0x00};
    static final byte[] beepCmd = {(byte) 0xA6, 0x03};
    static final byte[] abortCmd = {(byte) 0xEF, 0x00};
    static final byte[] timeoutSetupCmd = {0x6E, 0x02};
    static final byte[] encryptDataCmd = {(byte) 0xA7, 0x0C};
    static final byte[] enableFunctionsCmd = {(byte) 0x81, 0x10};
    static final byte[] randomNumberCmd = {0x67, 0x01};
    static final byte[] pinEntryCmd = {(byte) 0xFE, 0x04};
    // Read the reader's Bluetooth MAC (ctpGetBluetoothMac). The code names no byte for it: 0x68 is one no other command uses.
    static final byte[] macCmd = {0x68, 0x00};
}

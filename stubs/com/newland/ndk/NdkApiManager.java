// Stand-in for the Newland SDK's com.newland.ndk.NdkApiManager (the terminal's native API (serial port, security, system)).
package com.newland.ndk;

import com.newland.ndk.enums.EM_SYS_HWINFO;
import com.newland.ndk.h.EM_PORT_NUM;

import java.security.SecureRandom;

public class NdkApiManager {
    private static final NdkApiManager INSTANCE = new NdkApiManager();

    public static NdkApiManager getNdkApiManager() {
        return INSTANCE;
    }

    public SerialPort getSerialPort() {
        return new SerialPort();
    }

    public SecN getSecN() {
        return new SecN();
    }

    public SysN getSysN() {
        return new SysN();
    }

    /** The serial port COM2: opens, sends everything and receives nothing. */
    public static class SerialPort {
        /**
         * Both arguments are ignored and no port is opened, unlike on the device.
         */
        public int NDK_PortOpen(EM_PORT_NUM port, byte[] attr) { return 0; }

        public int NDK_PortClose(EM_PORT_NUM port) { return 0; }

        public int NDK_PortClrBuf(EM_PORT_NUM port) { return 0; }

        public int NDK_PortTxSendOver(EM_PORT_NUM port) { return 0; }

        /**
         * Nothing is transmitted here, whereas a real port sends len bytes of buf.
         */
        public int NDK_PortWrite(EM_PORT_NUM port, int len, byte[] buf) { return 0; }

        public int NDK_PortRead(EM_PORT_NUM port, int len, byte[] buf, int timeoutMs, int[] readLen) {
            readLen[0] = 0;
            return 0;
        }
    }

    public static class SecN {
        public int NDK_SecGetRandom(int len, byte[] buf) {
            byte[] r = new byte[len];
            new SecureRandom().nextBytes(r);
            System.arraycopy(r, 0, buf, 0, len);
            return 0;
        }
    }

    /** No hardware information is recorded (-1). */
    public static class SysN {
        public int NDK_SysGetPosInfo(EM_SYS_HWINFO info, int[] len, byte[] buf) { return -1; }
    }
}

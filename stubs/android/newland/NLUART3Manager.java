// Stand-in for the Newland terminal's android.newland.NLUART3Manager (serial service "uart3_service").
package android.newland;

public class NLUART3Manager {
    public int open() { return 0; }

    public int close() { return 0; }

    public int ioctl(int cmd, byte[] arg) { return 0; }

    /** Nothing arrives: 0 bytes read. */
    public int read(byte[] buf, int len, int timeout) { return 0; }

    public int setconfig(int baud, int flags, byte[] attr) { return 0; }

    public int write(byte[] buf, int len, int timeout) { return len; }

    public String getVersion() { return "1.0"; }

    public int open(int mode) { return 0; }

    public boolean isValid() { return true; }
}

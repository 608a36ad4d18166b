// Stand-in for the Newland SDK's com.newland.mtype.module.common.serialport.SerialModule (a terminal module).
package com.newland.mtype.module.common.serialport;

public interface SerialModule {
    void selectSerialPortType(int type);
    boolean clearInputBuffer(byte[] buf);
    int close();
    String getVersion();
    int ioctl(int cmd, byte[] arg);
    boolean isBufferEmpty(boolean in);
    int open();
    int read(byte[] buf, int len, int timeout);
    int setconfig(int baud, int flags, byte[] attr);
    int write(byte[] buf, int len, int timeout);
}

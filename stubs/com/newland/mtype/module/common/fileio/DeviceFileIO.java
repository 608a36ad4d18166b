// Stand-in for the Newland SDK's com.newland.mtype.module.common.fileio.DeviceFileIO (a terminal module).
package com.newland.mtype.module.common.fileio;

import java.nio.channels.FileChannel;

public interface DeviceFileIO {
    void close(String name);
    void delete(String name);
    boolean exists(String name);
    FileChannel open(String name);
    DeviceFileDirector openDirect(String name);
    void rename(String from, String to);
    int totalSpace();
    int usedSpace();
}

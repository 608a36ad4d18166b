// Stand-in for the Newland SDK's com.newland.me.command.file.FileDirectory (a directory on the terminal).
package com.newland.me.command.file;

import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtypex.transport.FileUpdater;

public class FileDirectory implements DeviceFileDirector {
    public FileDirectory(FileUpdater transport, String name) {
    }
}

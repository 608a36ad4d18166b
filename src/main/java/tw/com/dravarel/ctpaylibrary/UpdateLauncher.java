/*
 * Keeps the file and its name where FileUpdateRunnable reads them, then runs the update on a new
 * thread. The caller learns the result later through the device's return code.
 */
package tw.com.dravarel.ctpaylibrary;

import java.io.File;

import tw.com.dravarel.ctpaylibrary.CastlesClass.ConnectTYpe;
import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

/**
 * Starts a file update on a background thread
 */
public class UpdateLauncher {
    protected File file;
    protected String fileName;
    /**
     * CastlesClass object
     */
    private CastlesClass device;
    private ConnectTYpe connectType;

    protected UpdateLauncher(CastlesClass device, ConnectTYpe connectType) {
        this.device = device;
        this.connectType = connectType;
    }

    /**
     * Returns SUCCESS as soon as the thread starts. UPDATE_FILE_FAIL comes only if creating or
     * starting the thread throws.
     */
    protected int startUpdate(File updateFile, String name, boolean isImport) {
        try {
            file = updateFile;
            fileName = name;
            FileUpdateRunnable updatefile = new FileUpdateRunnable(this, device, connectType, isImport);
            new Thread(updatefile).start();
            return ErrorCode.SUCCESS.ordinal();
        } catch (Exception e) {
            e.getMessage();
        }
        return ErrorCode.UPDATE_FILE_FAIL.ordinal();

    }
}

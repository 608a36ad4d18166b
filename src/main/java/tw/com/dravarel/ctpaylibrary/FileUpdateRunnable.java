/*
 * Sends a local file to the reader over the chosen link on a background thread. First a
 * select-file command carries the name, then the contents go in numbered blocks, and then a
 * close-file command ends the transfer. After that it either disconnects, or sends an import
 * command and handles a device reset. Each command is preceded by presetResponse and followed by
 * waitForResponse, which spins on the shared channel result. Status, progress and the final code
 * go to the CastlesClass device, which is the only channel back to the caller.
 */
package tw.com.dravarel.ctpaylibrary;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import tw.com.dravarel.ctpaylibrary.CastlesClass.ConnectTYpe;
import tw.com.dravarel.ctpaylibrary.CastlesClass.StatusEnum;
import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

class FileUpdateRunnable implements Runnable {
    /**
     * Source of file and fileName, read in run when the thread starts, not in the constructor.
     */
    private UpdateLauncher launcher;
    private CastlesClass device;
    private ConnectTYpe connectType;
    /**
     * Chooses what follows the close-file step: false disconnects at once, true may run the import
     * step.
     */
    private boolean isImport = false;

    protected FileUpdateRunnable(UpdateLauncher launcher, CastlesClass device, ConnectTYpe connectType, boolean isImport) {
        this.launcher = launcher;
        this.device = device;
        this.connectType = connectType;
        this.isImport = isImport;
    }

    /**
     * Spins until the link changes the channel result from NO_RESPONSE, which presetResponse sets
     * before each command is sent. USB's send sets the result itself, so its preset is made here,
     * after the send. There is no timeout or sleep. A missing channel ends in ERR_EXCEPTION.
     */
    private int waitForResponse() {
        int nResult = ErrorCode.NO_RESPONSE.ordinal();
        try {
            if (connectType == ConnectTYpe.USB)
                device.usbChannel.setResultCode(nResult);
            while (nResult == ErrorCode.NO_RESPONSE.ordinal()) {
                switch (connectType) {
                    case BLUETOOTH:
                        nResult = device.bluetoothChannel.getResult();
                        break;
                    case WIFI:
                        nResult = device.wifiChannel.getResultCode();
                        break;
                    case USB:
                        nResult = device.usbChannel.getResultCode();
                        break;
                }
            }
        } catch (Exception ex) {
            device.setExceptionMessage("getResponse: " + ex.toString());
            nResult = ErrorCode.ERR_EXCEPTION.ordinal();
        }
        return nResult;
    }

    /**
     * Clears any earlier result on the Bluetooth or Wi-Fi channel so waitForResponse cannot return
     * early on a stale value. USB is left to waitForResponse.
     */
    private void presetResponse() {
        int nResult = ErrorCode.NO_RESPONSE.ordinal();
        switch (connectType) {
            case BLUETOOTH:
                device.bluetoothChannel.setResult(nResult);
                break;
            case WIFI:
                device.wifiChannel.setResultCode(nResult);
                break;
        }
    }

    /**
     * Returns an ErrorCode ordinal. Each stage stops at the first status that is not SUCCESS, so
     * later commands are never sent after a failure.
     */
    private int runUpdate(File f, String fn) {
        int nStatus = ErrorCode.SUCCESS.ordinal();
        int nDataBlock = 0;
        int nOff, nLen, nCmdByte, nRead, nSize, nBuffLen;
        byte[] cCmdBuff;
        char[] updateFileName;
        DataInputStream readData = null;

        try {
            updateFileName = fn.toCharArray();

            device.setStatus(StatusEnum.SELECT_FILE.ordinal());
            // Byte [1] of the command is the payload overhead beyond the name: the leading 0x01
            // and the trailing 0x00. For a 6-character name, nSize is 6 + 2 = 8.
            nCmdByte = CommandCodes.selectFileCmd[1];
            byte nCmd = CommandCodes.selectFileCmd[0];
            nSize = updateFileName.length + nCmdByte;
            byte[] nCmdBuff = new byte[nSize];

            nOff = 0;
            nCmdBuff[nOff] = 0x01;
            nOff++;

            for (char element : updateFileName) {
                // Each char is cast to its low 8 bits, so the name is sent as one byte per
                // character.
                nCmdBuff[nOff] = (byte) element;
                nOff++;
            }

            nCmdBuff[nOff] = 0x00;
            nOff++;
            if (nOff != nSize) {
                nStatus = ErrorCode.ERR_COMMAND_LENGTH.ordinal();
                return nStatus;
            }

            presetResponse();
            nStatus = device.sendCommand(nCmd, nSize, nCmdBuff);
            if (nStatus != ErrorCode.SUCCESS.ordinal())
                return nStatus;

            nStatus = waitForResponse();
            if (nStatus != ErrorCode.SUCCESS.ordinal())
                return nStatus;

            device.setStatus(StatusEnum.WRITE_FILE.ordinal());
            nCmdByte = CommandCodes.writeFileCmd[1];
            nCmd = CommandCodes.writeFileCmd[0];
            FileInputStream fin = new FileInputStream(f);
            readData = new DataInputStream(fin);

            // The stream's available() count is taken as the length. A value of 0 passes the
            // check, skips the block loop and goes straight to close-file.
            nLen = readData.available(); //Get update file length
            if (nLen != f.length() && nLen != 0) { //File size is not correct
                nStatus = ErrorCode.ERR_FILE_LENGTH.ordinal();
                return nStatus;
            }

            // Block payload is 32768 bytes over Bluetooth or Wi-Fi and 1024*60/16 = 3840 bytes
            // over USB and any other type.
            switch (connectType) {
                case BLUETOOTH:
                case WIFI:
                    nBuffLen = 1024 * 32;
                    break;
                case USB:
                    nBuffLen = 1024 * 60 / 16;
                    break;
                default:
                    nBuffLen = 1024 * 60 / 16;
                    break;
            }

            double dTotal = nLen, dProcess = 0;
            // Holds a 2-byte block index followed by up to nBuffLen data bytes. nCmdByte is 2
            // here, from writeFileCmd.
            byte[] nNewCmdBuff = new byte[nBuffLen + nCmdByte]; //Write file command length
            nSize = 0;
            while (nLen > 0) {
                // The index is big-endian and equals the bytes sent so far divided by 256. Over
                // USB the second block carries 3840/256 = 15; over Bluetooth it carries 32768/256
                // = 128.
                nNewCmdBuff[0] = (byte) ((nDataBlock >> 8) & 0xFF);
                nNewCmdBuff[1] = (byte) (nDataBlock & 0xFF);
                // A short read is allowed: only nRead + 2 bytes are sent, and nLen keeps the loop
                // going until the file is used up.
                nRead = readData.read(nNewCmdBuff, 2, nBuffLen);
                if (nRead > nBuffLen) {
                    nStatus = ErrorCode.ERR_READ_FILE_SIZE.ordinal();
                    break;
                }

                dProcess += nRead;
                nLen -= nRead;
                nSize += nRead;
                nDataBlock = nSize / 256;

                presetResponse();
                nStatus = device.sendCommand(nCmd, nRead + 2, nNewCmdBuff);
                if (nStatus != ErrorCode.SUCCESS.ordinal())
                    break;

                nStatus = waitForResponse();
                if (nStatus != ErrorCode.SUCCESS.ordinal())
                    break;

                //notify process
                device.setProcess(dProcess / dTotal);
            }

            readData.close();

            // Loop failures are reported only after the stream is closed.
            if (nStatus != ErrorCode.SUCCESS.ordinal())
                return nStatus; //error

            nOff = 0;
            device.setStatus(StatusEnum.CLOSE_FILE.ordinal());
            // The roles swap here: nLen holds the payload length (1) and nCmdByte holds the
            // opcode. The payload is a single 0x00.
            nLen = CommandCodes.closeFileCmd[1];
            nCmdByte = CommandCodes.closeFileCmd[0];
            cCmdBuff = new byte[nLen];
            cCmdBuff[nOff] = 0x00;
            nOff++;

            //Compare command length
            if (nOff != nLen) {
                nStatus = ErrorCode.ERR_COMMAND_LENGTH.ordinal();
                return nStatus;
            }

            presetResponse();
            nStatus = device.sendCommand((byte)nCmdByte, nLen, cCmdBuff);
            if (nStatus != ErrorCode.SUCCESS.ordinal())
                return nStatus; //error

            nStatus = waitForResponse();
            if (nStatus != ErrorCode.SUCCESS.ordinal())
                return nStatus; //error

            // Without import, a successful close ends the update, and the disconnect status
            // becomes the result.
            if (isImport == false) {

                device.setStatus(StatusEnum.UPDATE_FINISHED.ordinal());
                //Disconnect
                nStatus = device.ctpDisconnectDevice();
                return nStatus;
            }

            //need import file
            if (fn.contains(".zip") || fn.contains(".CAP")) {
                device.setStatus(StatusEnum.IMPORT_FILE.ordinal());
                nLen = CommandCodes.importFileCmd[1];   //commad lenghth : 0
                nCmdByte = CommandCodes.importFileCmd[0];  //command

                presetResponse();
                nStatus = device.sendCommand((byte) nCmdByte, nLen, null);
                if (nStatus != ErrorCode.SUCCESS.ordinal()) {
                    return nStatus;
                }

                nStatus = waitForResponse();
                if (nStatus != ErrorCode.SUCCESS.ordinal()) {
                    // WAIT_DEVICE_RESET comes from response code 0xF004 in
                    // TlvHandler.processResponse. It counts as a completed import, not as a
                    // failure.
                    if (nStatus != ErrorCode.WAIT_DEVICE_RESET.ordinal())
                        return nStatus;
                }
            }

            //import finished
            if (nStatus == ErrorCode.WAIT_DEVICE_RESET.ordinal()) {
                //disconnect and set status to RESET_DEVICE
                device.setStatus(StatusEnum.RESET_DEVICE.ordinal());
                //disconnect
                nStatus = device.ctpDisconnectDevice();
            } else {
                // Reached with SUCCESS after an import, or when the name needed none. No
                // disconnect is made on this path.
                device.setStatus(StatusEnum.UPDATE_FINISHED.ordinal());
            }
        } catch (FileNotFoundException ffe) {
            // Every exception type ends the same way: the message, prefixed with the method name,
            // goes to the device and the result is ERR_EXCEPTION.
            device.setExceptionMessage("RunUpdateFile: " + ffe.toString());
            nStatus = ErrorCode.ERR_EXCEPTION.ordinal();
        } catch (IOException ffe) {
            device.setExceptionMessage("RunUpdateFile: " + ffe.toString());
            nStatus = ErrorCode.ERR_EXCEPTION.ordinal();
        } catch (Exception ffe) {
            device.setExceptionMessage("RunUpdateFile: " + ffe.toString());
            nStatus = ErrorCode.ERR_EXCEPTION.ordinal();
        } finally {
            // Also closes the stream on early returns inside the try, such as ERR_FILE_LENGTH.
            if (readData != null) {
                try {
                    readData.close();
                } catch (IOException ignored) {
                }
            }
        }
        return nStatus;
    }

    @Override
    public void run() {
        int nRet;
        // The outcome is not returned to the starter; it reaches the device through setReturnCode
        // once the whole sequence ends.
        nRet = runUpdate(launcher.file, launcher.fileName);
        //notify update return code
        device.setReturnCode(nRet);
    }

}

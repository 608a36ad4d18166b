/*
 * Sends a firmware file to the device over a Connection in three command steps that must run in
 * order after LoadDownloadFile succeeds. X72 sends the file's last 896 bytes, drops the link while
 * the device reboots, reconnects and sends the same X72 again; X73 reopens the file and sends the
 * part before that tail in 2048-byte blocks with a sequence number; X74 sends the final command
 * and then waits for another reboot. Each step sends an unframed VngCmd body, waits up to 30
 * seconds on DataSync for the reply and checks that it echoes the command code with a zero status.
 * Each step returns "OK" or a short error text and stops at the first failure. The stream dis,
 * fileLength and downloadFile are state shared by all steps and set by LoadDownloadFile.
 */
package mpay.apps.helper;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import mpay.apps.bluetooth.Connection;

/**
 <h1>Manage firmware download to device</h1>
 Manage firmware download to device, with sub steps - Init/Start/Final<br>
 *
 * ********** Program Step **********
 * === X72 : Init Program on device ===
 * === Device rebooting ===
 * === Try to reconnect Bluetooth ===
 * === Bluetooth connected, resend X72 ===
 * === X73 : Start Program on device ===
 * === X74 : Final Program on device ===
 * === Device rebooting ===
 * ********** End Program Step **********
 */
public class VngDownload {

    /**
     * Open stream over the firmware file; X72 reads its tail from the position LoadDownloadFile
     * leaves, and X73 replaces it with a fresh stream.
     */
    DataInputStream dis = null;
    int fileLength = 0;
    File downloadFile = null;

    /**
     * Only logged and bumped by RenewProgress; nothing here resets it, so it keeps counting across
     * downloads.
     */
    int steps = 0;

    public void RenewProgress() {
        Log.i("TEST", "========= Step : " + steps + " =========");
        steps++;
    }

    public boolean LoadDownloadFile(String filePath) {
        boolean fRet = false;

        try {
            if (dis != null) {
                EndDownload();
            }
            File file = new File(filePath);
            // File.length() is 0 for a missing file, so a bad path fails the size check below
            // instead of throwing.
            fileLength = (int) file.length();
            // 2944 is one 2048-byte X73 block plus the 896-byte X72 tail, the smallest file that
            // yields at least one block.
            if (fileLength >= 2944) {
                dis = new DataInputStream(new FileInputStream(file));
                downloadFile = file;
                fRet = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fRet;
    }

    public void EndDownload() {
        if (dis != null) {
            try {
                dis.close();
                dis = null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public String X72_InitDownload(Connection mConnection, DataSync dataSync) {
        VngCmd req = new VngCmd();
        VngCmd rsp = new VngCmd();
        String sRet;

        // the last 896 bytes of the file are sent with X72
        byte[] data = new byte[896];
        try {
            // Relies on the stream still being at byte 0, as LoadDownloadFile leaves it, so the
            // skip lands on the last 896 bytes.
            dis.skip(fileLength - 896);
            dis.read(data, 0, 896);
        } catch (IOException e1) {
            e1.printStackTrace();
            sRet = "FILE IO Exception";
            return sRet;
        }

        // === X72 : Init Program on device ===
        req.Clear();
        req.AddData("X72");
        // Fixed three bytes sent between the command code and the tail data.
        byte[] payload = {0x0E, 0X03, (byte) 0x80};
        req.AddData(payload);
        req.AddData(data);

        // false: sent as the bare body, without STX, ETX or check byte.
        byte[] bData = req.BuildCmdBuffer(false);
        Log.i("TEST", Utility.byte2hex(bData));
        // Cleared before the send, then waitData blocks for up to 30 seconds; a null result is
        // reported as no response.
        dataSync.clear();
        int ret = mConnection.sendData(bData, bData.length);
        if (ret != 0) {
            sRet = "Send Error: " + ret;
            return sRet;
        }

        byte[] rData = dataSync.waitData(30000L);
        if (rData == null) {
            sRet = "X72 No Response";
            return sRet;
        }
        rsp.Clear();
        rsp.AddData(rData);
        // A reply must start with the command code echoed in ASCII, then a status byte where 0
        // means success; a nonzero status is reported as a signed number.
        String tmpX72 = rsp.ParseString(3);
        if (!tmpX72.equals("X72")) {
            sRet = "X72 Unexpected Response";
            return sRet;
        }
        byte status = rsp.ParseByte();
        if (status != 0) {
            sRet = "X72 Error " + status;
            return sRet;
        }
        RenewProgress();

        // === Device rebooting ===
        mConnection.disconnect();
        Log.i("TEST", "Rebooting...");
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // === Try to reconnect Bluetooth ===
        RenewProgress();
        mConnection.connect(Connection.DEVICE_NAME, "0000", -1);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Polls every 2 seconds; the 30-second limit is checked before each sleep, so the wait can
        // run slightly past it.
        long startTime = System.currentTimeMillis();
        while (true) {
            int btStatus = mConnection.getServiceStatus();
            Log.i("TEST", "BT Status : " + btStatus);

            // status 3: connected
            if (btStatus == 3) {
                break;
            } else {
                if (System.currentTimeMillis() - startTime > 30000) {
                    sRet = "Try to reconnect Bluetooth Timeout";
                    return sRet;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // === Bluetooth connected, resend X72 ===
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The identical request bData is sent again on the new connection, and its reply gets the
        // same checks as the first.
        Log.i("TEST", Utility.byte2hex(bData));
        dataSync.clear();
        ret = mConnection.sendData(bData, bData.length);
        if (ret != 0) {
            sRet = "Send Error: " + ret;
            return sRet;
        }

        rData = dataSync.waitData(30000L);
        if (rData == null) {
            sRet = "X72 No Response";
            return sRet;
        }
        rsp.Clear();
        rsp.AddData(rData);
        tmpX72 = rsp.ParseString(3);
        if (!tmpX72.equals("X72")) {
            sRet = "X72 Unexpected Response";
            return sRet;
        }
        status = rsp.ParseByte();
        if (status != 0) {
            sRet = "X72 Error " + status;
            return sRet;
        }
        // Together with the two earlier calls, a successful X72 advances the progress counter
        // three times.
        RenewProgress();
        sRet = "OK";
        return sRet;
    }

    public String X73_StartDownload(Connection mConnection, DataSync dataSync) {
        VngCmd req = new VngCmd();
        VngCmd rsp = new VngCmd();
        String sRet;
        byte seq = 0x01;

        byte[] data = new byte[2048];
        // restart reading from the beginning of the file
        try {
            dis.close();
            // Reopened because X72 read the stream to its end; blocks are read from byte 0 again.
            dis = new DataInputStream(new FileInputStream(downloadFile));
        } catch (IOException e1) {
            e1.printStackTrace();
            sRet = "FILE IO Exception";
            return sRet;
        }

        int readByte = 0;
        // Only the part before the 896-byte tail is sent here: a 4992-byte file gives maxSize 4096
        // and two blocks with seq 1 and 2, and the smallest 2944-byte file gives one.
        int maxSize = fileLength - 896;

        // Only whole blocks are sent; the loop stops once fewer than 2048 bytes remain before
        // maxSize.
        while (readByte + 2048 <= maxSize) {
            try {
                dis.read(data, 0, 2048);
            } catch (IOException e) {
                e.printStackTrace();
                sRet = "FILE IO Exception";
                return sRet;
            }
            readByte = readByte + 2048;

            req.Clear();
            req.AddData("X73");
            // Sequence byte sits between the command code and the block, starting at 1 and rising
            // by one per block.
            req.AddData(seq);
            req.AddData(data);

            byte[] bData = req.BuildCmdBuffer(false);
            Log.i("TEST", Utility.byte2hex(bData));

            dataSync.clear();
            int ret = mConnection.sendData(bData, bData.length);
            if (ret != 0) {
                sRet = "Send Error: " + ret;
                return sRet;
            }

            byte[] rData = dataSync.waitData(30000L);
            if (rData == null) {
                sRet = "X73 No Response";
                return sRet;
            }
            rsp.Clear();
            rsp.AddData(rData);
            String tmpX73 = rsp.ParseString(3);
            if (!tmpX73.equals("X73")) {
                sRet = "X73 Unexpected Response";
                return sRet;
            }

            // The first byte after the code must echo this block's sequence; the second is the
            // status.
            byte status1 = rsp.ParseByte();
            if (status1 != seq) {
                sRet = "X73 Mismatch Sequence";
                return sRet;
            }

            byte status2 = rsp.ParseByte();
            if (status2 != 0) {
                sRet = "X73 Error " + status2;
                return sRet;
            }
            seq++;
            RenewProgress();
        }

        sRet = "OK";
        return sRet;
    }

    public String X74_FinalDownload(Connection mConnection, DataSync dataSync) {
        VngCmd req = new VngCmd();
        VngCmd rsp = new VngCmd();
        String sRet;

        req.Clear();
        // X74 carries only the command code.
        req.AddData("X74");

        byte[] bData = req.BuildCmdBuffer(false);
        dataSync.clear();
        int ret = mConnection.sendData(bData, bData.length);
        if (ret != 0) {
            sRet = "Send Error: " + ret;
            return sRet;
        }

        byte[] rData = dataSync.waitData(30000L);
        if (rData == null) {
            sRet = "X74 No Response";
            return sRet;
        }
        rsp.Clear();
        rsp.AddData(rData);
        String tmpX74 = rsp.ParseString(3);
        if (!tmpX74.equals("X74")) {
            sRet = "X74 Unexpected Response";
            return sRet;
        }

        byte status1 = rsp.ParseByte();
        if (status1 != 0) {
            sRet = "X74 Error " + status1;
            return sRet;
        }

        RenewProgress();

        // === Device rebooting ===
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RenewProgress();
        sRet = "OK";
        return sRet;
    }
}

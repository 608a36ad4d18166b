/*
 * Holds the host, port and shared state for a WifiIoTask, which opens the TCP socket and reads
 * responses on its own thread. The caller sets the address and port, then connect starts the
 * thread and waits. sendCommand writes through the task on the caller's thread, and disconnect
 * closes the socket and clears the references. resultCode, status and connected are static, so all
 * instances share them.
 */
package tw.com.dravarel.ctpaylibrary;

import java.net.Socket;

import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

public class WifiConnector {

    private static volatile int resultCode = ErrorCode.COMMAND_FAIL.ordinal();
    private static volatile byte status;
    protected Socket socket;
    private String ipAddress;
    private int port;
    private WifiIoTask ioTask;
    private Thread ioThread;
    protected static volatile boolean connected = false;

    /**
     * SUCCESS means only that no exception escaped. A write error is caught inside sendData and
     * shows up in getResultCode instead. A null ioTask before connect gives SEND_COMMAND_FAIL.
     */
    protected int sendCommand(byte[] commandBuffer) {
        int result = ErrorCode.SUCCESS.ordinal();
        try {
            ioTask.setData(commandBuffer);
            ioTask.sendData();
        } catch (Exception e) {
            e.getMessage();
            result = ErrorCode.SEND_COMMAND_FAIL.ordinal();
        }
        return result;
    }

    protected String getIpAddress() {
        return ipAddress;
    }

    protected synchronized void setStatus(byte value) {
        status = value;
    }

    protected void setPort(final int value) {
        port = value;
    }

    protected void setIpAddress(final String value) {
        ipAddress = value;
    }

    protected int getPort() {
        return port;
    }

    protected synchronized void setResultCode(int value) {
        resultCode = value;
    }

    protected synchronized byte getStatus() {
        return status;
    }

    protected synchronized int getResultCode() {
        return resultCode;
    }

    /**
     * Polls every 100 ms until the task sets connected or its thread dies. The thread dies when
     * the socket connect fails, because run then skips its loop. The method returns the result
     * code the task left.
     */
    protected int connect() {
        if (ioTask == null || ioThread == null) {
            ioTask = new WifiIoTask(this);
            ioThread = new Thread(ioTask);
            ioThread.start();
        }

        // Wait until connected, or until the I/O thread has given up
        while (true) {
            if (connected || !ioThread.isAlive()) {
                break;
            }
            else {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        int res = getResultCode();

        // Clears the flag on any failure so that the shared state does not claim a live link.
        if (res != ErrorCode.SUCCESS.ordinal()) {
            connected = false;
        }
        return res;
    }

    /**
     * Closing the socket makes a read blocked in WifiIoTask throw. If there was never a socket,
     * there is nothing to close and the state below is still reset.
     */
    protected int disconnect() {
        // A close failure is recorded, but the references are still cleared, so the next connect
        // builds a new task and thread.
        int result = ErrorCode.SUCCESS.ordinal();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.getMessage();
            result = ErrorCode.DISCONNECT_WIFI_FAIL.ordinal();
        }

        if (socket != null) {
            socket = null;
        }

        // Stops the reader loop in WifiIoTask.run. A read that is blocked at that moment ends by
        // throwing once the socket is closed.
        connected = false;

        if (ioThread != null) {
            ioThread = null;
        }

        if (ioTask != null) {
            ioTask = null;
        }
        return result;
    }
}

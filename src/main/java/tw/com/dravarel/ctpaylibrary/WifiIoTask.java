/*
 * Runs one TCP session for WifiConnector. run connects first if the shared flag is unset, then
 * reads length-prefixed frames every 100 ms while WifiConnector.connected is true, and passes each
 * frame with its owner to TlvHandler. connect resolves the stored host and port and connects with
 * a 5-second timeout. sendData writes the buffer set by setData and is called from
 * WifiConnector.sendCommand on the caller's thread. The socket is kept in the owner's field so
 * that WifiConnector.disconnect can close it.
 */
package tw.com.dravarel.ctpaylibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

class WifiIoTask implements Runnable {

    private byte[] data;
    private WifiConnector owner;

    protected WifiIoTask(final WifiConnector wifiConnector) {
        owner = wifiConnector;
    }

    /**
     * Stores CONNECT_WIFI_FAIL first, so a throw at any step leaves that result for
     * WifiConnector.connect to return.
     */
    private void connect() {
        try {
            String targetIp = owner.getIpAddress();
            owner.setResultCode(ErrorCode.CONNECT_WIFI_FAIL.ordinal());
            InetAddress addr = InetAddress.getByName(targetIp);
            SocketAddress sockaddr = new InetSocketAddress(addr, owner.getPort());
            owner.socket = new Socket();
            // Throws if the connection is not made within 5000 ms, and the catch below records
            // CONNECT_WIFI_FAIL.
            owner.socket.connect(sockaddr, 5000);

            if (owner.socket.isConnected()) {
                WifiConnector.connected = true;
                owner.setResultCode(ErrorCode.SUCCESS.ordinal());
            } else {
                owner.setResultCode(ErrorCode.CONNECT_WIFI_FAIL.ordinal());
            }
        } catch (Exception e) {
            e.getMessage();
            owner.setResultCode(ErrorCode.CONNECT_WIFI_FAIL.ordinal());
        }
    }

    private void receiveData() {
        try {
            DataInputStream input = new DataInputStream(owner.socket.getInputStream());
            byte[] response = new byte[1024];
            // Only the 2-byte header is read first, so no read takes bytes of the next frame; the
            // rest of the frame is read below.
            int receiverLen = 2;
            try {
                input.readFully(response, 0, receiverLen);
            } catch (EOFException e) {
                // The peer closed the connection, so the reader loop ends.
                WifiConnector.connected = false;
                owner.socket.close();
                throw e;
            }
            // The first two bytes hold the payload length (big-endian)
            int realLen = (((response[0] << 8) & 0x0000FF00) | (response[1] & 0x000000FF));

            // A header of zero means realLen + 2 equals receiverLen, so no payload is read.
            if (receiverLen != realLen + 2) {
                // Example: header 0x01 0x00 gives realLen 256, so 256 bytes remain after the
                // header.
                int remainderLen = realLen - receiverLen + 2;
                byte[] remainderBuf = new byte[remainderLen];

                if (remainderLen > 0) {
                    // The initial buffer holds 1024 bytes. A larger frame grows it, for example
                    // realLen 2000 needs 2002 bytes.
                    if (realLen + 2 > response.length) {
                        response = Arrays.copyOf(response, realLen + 2);
                    }
                    while (remainderLen > 0) {
                        // A read can return fewer bytes than asked for, so the loop adds up the
                        // pieces. A return of -1 means the stream ended mid-frame, and the
                        // EOFException leads to ERR_RECEIVER_COMMAND.
                        int readRemainderLen = input.read(remainderBuf, 0, remainderLen);
                        if (readRemainderLen < 0) {
                            throw new EOFException();
                        }

                        // Each piece is appended at offset receiverLen, just after the bytes
                        // already held.
                        System.arraycopy(remainderBuf, 0, response, receiverLen, readRemainderLen);
                        remainderLen -= readRemainderLen;
                        receiverLen += readRemainderLen;
                    }
                }
            }

            // The copy is trimmed to this frame, so the handler never sees the spare bytes of the
            // buffer.
            byte[] response2 = new byte[receiverLen];
            System.arraycopy(response, 0, response2, 0, receiverLen);

            TlvHandler handler = new TlvHandler();
            handler.handleResponse(realLen, receiverLen, response2, owner);
        } catch (Exception e) {
            e.getMessage();
            owner.setResultCode(ErrorCode.ERR_RECEIVER_COMMAND.ordinal());
        }
    }

    /**
     * Records ERR_SEND_COMMAND on failure. On success it leaves the result code as it was.
     */
    protected void sendData() {
        try {
            OutputStream outputStream = owner.socket.getOutputStream();
            DataOutputStream output = new DataOutputStream(outputStream);
            output.write(data);
            output.flush();
        } catch (Exception e) {
            e.getMessage();
            owner.setResultCode(ErrorCode.ERR_SEND_COMMAND.ordinal());
        }
    }

    protected void setData(final byte[] input) {
        data = input;
    }

    /**
     * If connect fails the flag stays false, so run returns and the thread dies, which is the
     * condition WifiConnector.connect waits for.
     */
    @Override
    public void run() {
        try {
            if (!WifiConnector.connected) {
                connect();
            }

            while (WifiConnector.connected) {
                receiveData();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}

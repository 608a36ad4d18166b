/*
 * Worker that BluetoothLink runs on its own thread. It opens an RFCOMM socket to the owner's
 * device, then reads length-prefixed responses in a loop and hands each one to TlvHandler. It
 * reports back only through the owner's socket, connected, failed and result fields. writeData
 * runs on the caller's thread over the same socket, after setPayload has supplied the bytes.
 */
package tw.com.dravarel.ctpaylibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

class ConnectionThread implements Runnable{

    private BluetoothLink owner = null;
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private final String sppUuidText = "00001101-0000-1000-8000-00805F9B34FB";
    private final UUID sppUuid = UUID.fromString(sppUuidText);
    private byte[] payload;

    protected ConnectionThread(BluetoothLink owner) {
        this.owner = owner;
    }

    private void connectSocket() {
        try {
            // 建立通訊Socket
            owner.socket = owner.device.createRfcommSocketToServiceRecord(sppUuid);
            // 連接裝置
            owner.socket.connect();
            owner.setResult(ErrorClass.ErrorCode.SUCCESS.ordinal());
            owner.connected = true;
        } catch (Exception e) {
            // One retry on the same socket. If socket creation itself threw, socket is null here
            // and the retry goes straight to the failure path.
            try {
                // 重新連接裝置
                owner.socket.connect();
                owner.setResult(ErrorClass.ErrorCode.SUCCESS.ordinal());
                owner.connected = true;
            } catch (Exception ex) {
                // 連接裝置錯誤
                try {
                    if (owner.socket != null) {
                        owner.socket.close();
                    }
                } catch (Exception closeEx) {
                    closeEx.getMessage();
                }
                owner.socket = null;
                owner.failed = true;
                owner.setResult(ErrorClass.ErrorCode.CONNECT_BLUETOOTH_FAIL.ordinal());
            }
        }
    }

    private void readResponse() {
        try {
            int length = 0 ;
            DataInputStream in = new DataInputStream(owner.socket.getInputStream());
            byte[] b = new byte[1024];
            // Every response starts with a two-byte big-endian body length; e.g. 0x01 0x04 gives
            // 260, so 262 bytes arrive in all.
            in.readFully(b, 0, 2);
            int rc = 2;
            length = (b[0] <<8) & 0xff00 ;
            length |= b[1] & 0xff ;
            if (rc != (length + 2)) {
                // The 1024-byte buffer grows only when a body exceeds 1022 bytes.
                if (length + 2 > b.length) {
                    byte[] grown = new byte[length + 2];
                    System.arraycopy(b, 0, grown, 0, rc);
                    b = grown;
                }
                int remaining = length - rc + 2;
                byte[] b1 = new byte[remaining];
                // read may return fewer bytes than asked, so it loops. A -1 at end of stream makes
                // arraycopy throw, which lands in the catch.
                while (remaining > 0) {
                    int wrc = in.read(b1, 0, remaining);
                    System.arraycopy(b1, 0, b, rc, wrc);
                    remaining -= wrc;
                    rc += wrc;
                }
            }
            // b2 holds the two length bytes plus the body, exactly rc bytes.
            byte[] b2 = new byte[rc];
            System.arraycopy(b, 0, b2, 0, rc);
            TlvHandler TlvHandler = new TlvHandler();
            TlvHandler.handleResponse (length, rc, b2, owner);
        } catch (Exception e) {
            owner.setResult(ErrorClass.ErrorCode.ERR_RECEIVER_COMMAND.ordinal());
        }
    }

    protected void writeData() {
        try {
            DataOutputStream out = new DataOutputStream(owner.socket.getOutputStream());
            out.write(this.payload);
            out.flush();
        } catch (Exception e) {
            owner.setResult(ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal());
        }
    }

    protected void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            if(!owner.connected){
                connectSocket();
            }
            // After a failed connect both flags go back to false, so the read loop is skipped and
            // the thread ends.
            if(owner.failed){
                owner.connected = false ;
                owner.failed = false ;
            }
            // Runs until connected is cleared, as disconnect does; each pass blocks until one full
            // response has arrived.
            while(owner.connected) {
                readResponse();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}

/*
 * Runs on the reader thread that UsbConnector.connect starts, and polls the read endpoint every
 * 100 ms while UsbConnector.connected is true. sendData is not called on that thread but from
 * UsbConnector.sendCommand on the caller's thread. Each received frame begins with a 2-byte
 * length, and a complete frame is passed with its owner to TlvHandler. Transfer errors are
 * reported through owner.setResultCode.
 */
package tw.com.dravarel.ctpaylibrary;

import android.os.Build;

import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

class UsbIoTask implements Runnable {

    private byte[] buffer;
    private UsbConnector owner;

    protected UsbIoTask (UsbConnector usbConnector) {
        owner = usbConnector;
    }

    /**
     * A timeout of 0 makes the bulk read block until data arrives. A frame is handed on only when
     * the transfer length equals its header value plus 2. Otherwise nothing is passed on and the
     * result code stays as it was.
     */
    private void receiveData() {
        try {
            int receiverLen;
            int realLen;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                owner.setResultCode(ErrorCode.ERR_ANDROID_VERSION.ordinal());
            }
            else {
                byte[] inBuffer = new byte[4096];
                receiverLen = owner.connection.bulkTransfer(owner.readEndpoint, inBuffer, inBuffer.length, 0);

                if (receiverLen < 0) {
                    owner.setResultCode(ErrorCode.ERR_RECEIVER_COMMAND.ordinal());
                    return;
                }

                // The first two bytes hold the payload length (big-endian)
                realLen = (((inBuffer[0]<<8) & 0x0000FF00) | (inBuffer[1] & 0x000000FF));

                if (receiverLen == realLen + 2) {
                    TlvHandler handler = new TlvHandler();
                    handler.handleResponse(realLen, receiverLen, inBuffer, owner);
                }
            }
        }
        catch (Exception e) {
            e.getMessage();
            owner.setResultCode(ErrorCode.ERR_RECEIVER_COMMAND.ordinal());
        }
    }

    /**
     * Sends the whole buffer set by setBuffer with no timeout. It stores SUCCESS or
     * ERR_SEND_COMMAND. A null buffer or connection throws and also gives ERR_SEND_COMMAND.
     */
    protected void sendData() {
        try {
            int sendResult;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                owner.setResultCode(ErrorCode.ERR_ANDROID_VERSION.ordinal());
            }
            else {
                sendResult = owner.connection.bulkTransfer(owner.writeEndpoint, buffer, buffer.length, 0);

                if (sendResult < 0) {
                    owner.setResultCode(ErrorCode.ERR_SEND_COMMAND.ordinal());
                }
                else {
                    owner.setResultCode(ErrorCode.SUCCESS.ordinal());
                }
            }
        }
        catch (Exception e) {
            e.getMessage();
            owner.setResultCode(ErrorCode.ERR_SEND_COMMAND.ordinal());
        }
    }

    protected void setBuffer (final byte[] input) {
        buffer = input;
    }

    /**
     * Exits once the connected flag is false, which happens after disconnect or after any failure
     * that clears it.
     */
    @Override
    public void run() {
        try {
            while (UsbConnector.connected) {
                receiveData();

                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
    }
}

/*
 * Opens a bulk USB link to the first attached device that matches a fixed vendor and product id,
 * then starts a background reader on it. connect calls findDevice, which runs selectInterface and
 * then selectEndpoints, and then requestPermission, which calls openConnection to open the device
 * and claim the interface. Only when every step succeeds does it set the static connected flag and
 * start a UsbIoTask thread. sendCommand passes a buffer to that task, which writes it on the
 * caller's thread. Results are ErrorCode ordinals, and resultCode, status and connected are
 * static, so all instances share them. disconnect releases and clears everything and drops the
 * flag.
 */
package tw.com.dravarel.ctpaylibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tw.com.dravarel.ctpaylibrary.ErrorClass.ErrorCode;

public class UsbConnector {

    /**
     * Starts at COMMAND_FAIL, so a read before any operation reports failure. It is static and
     * volatile, so the reader thread's writes are visible to callers of getResultCode.
     */
    private static volatile int resultCode = ErrorCode.COMMAND_FAIL.ordinal();
    private static volatile byte status;
    protected UsbEndpoint writeEndpoint;
    protected UsbEndpoint readEndpoint;
    protected UsbDeviceConnection connection;
    /**
     * UsbIoTask.run loops only while this is true, so clearing it stops the reader at its next
     * check.
     */
    protected static volatile boolean connected = false;
    private Thread ioThread;
    private UsbIoTask ioTask;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;

    /**
     * Closes any earlier connection first, so a reconnect does not leave the old one open. It
     * needs usbInterface, which findDevice sets. A failed claim closes the connection and nulls
     * it, so later code never sees a half-open connection.
     */
    private int openConnection (final UsbDevice device, final UsbManager usbManager) {
        int result;
        // HONEYCOMB_MR1 is API 12, the first level with the USB host API, so every method here
        // returns ERR_ANDROID_VERSION below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = ErrorCode.ERR_ANDROID_VERSION.ordinal();
        }
        else {
            if (connection != null) {
                connection.close();
            }
            connection = usbManager.openDevice(device);
            if (connection != null) {
                // A force value of true lets the claim detach a kernel driver that holds the
                // interface.
                boolean c = connection.claimInterface(usbInterface, true);
                if (c) {
                    result = ErrorCode.SUCCESS.ordinal();
                }
                else {
                    connection.close();
                    connection = null;
                    result = ErrorCode.ERR_OPEN_USB_DEVICE.ordinal();
                }
            }
            else {
                result = ErrorCode.ERR_OPEN_USB_DEVICE.ordinal();
            }
        }
        return result;
    }

    /**
     * Returns at the first matching device. If that device lacks the interface or either endpoint,
     * it returns CONNECT_USB_FAIL at once and does not go on to other devices. An empty list or no
     * match leaves ERR_NOT_FOUND_DEVICE.
     */
    private int findDevice (final UsbManager usbManager) {
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = ErrorCode.ERR_ANDROID_VERSION.ordinal();
        }
        else {
            result = ErrorCode.ERR_NOT_FOUND_DEVICE.ordinal();
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                int vendorId = device.getVendorId();
                int productId = device.getProductId();

                if (vendorId == 0x0CA6 && productId == 0xA050) {
                    usbDevice = device;
                    selectInterface();

                    if (usbInterface == null) {
                        return ErrorCode.CONNECT_USB_FAIL.ordinal();
                    }

                    selectEndpoints();

                    if (readEndpoint == null || writeEndpoint == null) {
                        return ErrorCode.CONNECT_USB_FAIL.ordinal();
                    }
                    result = ErrorCode.SUCCESS.ordinal();
                }
                if (result == ErrorCode.SUCCESS.ordinal()) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * hasPermission is checked right after the request is made, so the result depends on
     * permission already held at that moment. Without it the method returns ERR_USB_PERMISSION and
     * opens nothing.
     */
    private int requestPermission (final UsbManager usbManager, final Context context) {
        int result = ErrorCode.SUCCESS.ordinal();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = ErrorCode.ERR_ANDROID_VERSION.ordinal();
        }
        else {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            usbManager.requestPermission(usbDevice, pi);

            if (usbManager.hasPermission(usbDevice)) {
                result = openConnection(usbDevice, usbManager);
            } else {
                result = ErrorCode.ERR_USB_PERMISSION.ordinal();
            }
        }
        return result;
    }

    /**
     * Stores its choice in usbInterface, which findDevice then checks for null before it selects
     * endpoints.
     */
    private void selectInterface() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        ArrayList<UsbInterface> interfaces = new ArrayList<>();
        int interfaceCount = usbDevice.getInterfaceCount();

        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbIf = usbDevice.getInterface(i);
            list.add(usbIf.toString());
            interfaces.add(usbIf);
        }

        // The device's data interface is the second one
        if (interfaceCount > 0) {
            usbInterface = interfaces.get(1);
        }
        else {
            usbInterface = null;
        }
    }

    /**
     * Takes endpoint 0 as the read endpoint and endpoint 1 as the write endpoint. It runs only
     * after findDevice has confirmed that usbInterface is non-null.
     */
    private void selectEndpoints() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }

        ArrayList<String> list = new ArrayList<>();
        ArrayList<UsbEndpoint> endpoints = new ArrayList<>();
        int endpointCount = usbInterface.getEndpointCount();

        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint usbEp = usbInterface.getEndpoint(i);
            list.add(usbEp.toString());
            endpoints.add(usbEp);
        }

        if (endpointCount > 0) {
            readEndpoint = usbInterface.getEndpoint(0);
            writeEndpoint = usbInterface.getEndpoint(1);
        }
        else {
            readEndpoint = null;
            writeEndpoint = null;
        }
    }

    /**
     * Returns the byte last stored through setStatus. The owner is handed to TlvHandler, so that
     * is presumably where the byte comes from.
     */
    protected synchronized byte getStatus() {
        return status;
    }

    /**
     * The activity supplies the UsbManager and the context builds the permission PendingIntent.
     * The steps run in order and each one runs only if the one before returned SUCCESS.
     */
    protected int connect (final Activity activity, Context context) {
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = ErrorCode.ERR_ANDROID_VERSION.ordinal();
        }
        else {
            UsbManager usbManager = (UsbManager)activity.getSystemService(Context.USB_SERVICE);

            result = findDevice(usbManager);
            if (result == ErrorCode.SUCCESS.ordinal()) {
                result = requestPermission(usbManager, context);

                if (result == ErrorCode.SUCCESS.ordinal()) {
                    // Set before the thread starts, because run checks this flag first and would
                    // return at once if it were false.
                    connected = true;

                    // A reader is created only when none exists, so a repeated connect does not
                    // start a second thread.
                    if (ioTask == null || ioThread == null) {
                        ioTask = new UsbIoTask(this);
                        ioThread = new Thread(ioTask);
                        ioThread.start();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes synchronously on the caller's thread. SUCCESS here means only that nothing threw, and
     * the transfer outcome is left in getResultCode by sendData. Before a successful connect
     * ioTask is null, so the exception is caught and SEND_COMMAND_FAIL is returned.
     */
    protected int sendCommand (final byte[] commandBuffer) {
        int result;
        try {
            ioTask.setBuffer(commandBuffer);
            ioTask.sendData();
            result = ErrorCode.SUCCESS.ordinal();
        }
        catch (Exception e) {
            e.getMessage();
            result = ErrorCode.SEND_COMMAND_FAIL.ordinal();
        }
        return result;
    }

    protected synchronized void setStatus (byte value) {
        status = value;
    }

    protected synchronized void setResultCode (int value) {
        resultCode = value;
    }

    protected synchronized int getResultCode () {
        return resultCode;
    }

    protected int disconnect () {
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            result = ErrorCode.ERR_ANDROID_VERSION.ordinal();
        }
        else {
            try {
                if (connection != null) {
                    if (usbInterface != null) {
                        // Releases the interface before the connection is closed, because it is
                        // released through that connection.
                        connection.releaseInterface(usbInterface);
                        usbInterface = null;
                    }
                    connection.close();
                    connection = null;
                }

                if (usbDevice != null) {
                    usbDevice = null;
                }

                if (readEndpoint != null) {
                    readEndpoint = null;
                }

                if (writeEndpoint != null) {
                    writeEndpoint = null;
                }

                // Lets the reader loop end. The thread reference is only dropped below and is not
                // joined.
                connected = false;

                if (ioThread != null) {
                    ioThread = null;
                }

                if (ioTask != null) {
                    ioTask = null;
                }

                result = ErrorCode.SUCCESS.ordinal();
            }
            catch (Exception e) {
                e.getMessage();
                result = ErrorCode.DISCONNECT_USB_FAIL.ordinal();
            }
        }
        return result;
    }
}

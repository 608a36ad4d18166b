/*
 * Drives a payment terminal over one open link at a time, which is Wi-Fi, Bluetooth or USB. Each
 * public ctp method first checks that a link is open and that ensureDeviceVerified passes. It then
 * packs its arguments into a byte frame and hands it to sendCommand, which writes it to the
 * channel chosen by connectType. Replies arrive in the static responseBuffer and responsePending
 * fields. Methods that expect data spin until responsePending drops, then parse a two-byte length,
 * two status bytes and the payload. Results come back as ErrorClass.ErrorCode ordinals, as
 * returned arrays, or through the public static fields deviceInfoData, timeoutValue, ksnData and
 * encryptedData, while config and queued TLV data are stored and appended to the next payment
 * frame.
 */
package tw.com.dravarel.ctpaylibrary;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance holds one link, recorded in connectType. Nearly all public methods are synchronized
 * on the instance, so a call that waits for a reply blocks every other ctp call on the same object
 * until the reply arrives. Several fields are static, so the listeners, the reply buffer, the
 * pending flag and the output fields are shared by all instances.
 */
public class CastlesClass {

    /**
     * Transaction type codes meant for the transType argument of ctpTriggerPayment. That method
     * writes the byte unchanged as the value of the type record in the payment frame.
     */
    public byte TXN_TYPE_SALE = (byte) 0x00;
    public byte TXN_TYPE_CASH = (byte) 0x01;
    public byte TXN_TYPE_VOID = (byte) 0x02;
    public byte TXN_TYPE_CASHBACK = (byte) 0x09;
    public byte TXN_TYPE_REFUND = (byte) 0x20;
    /**
     * Set by ctpEnableDisableFunctions and read by notifyDeviceEvent. Because the field is static,
     * the listener registered last by any instance receives all device events.
     */
    private static DeviceNotification deviceNotification = null;
    /**
     * Replaced by ctpPinEntryRequst before it sends the PIN command, and handed out through
     * getPinEntryNotification.
     */
    private static PinEntryNotification pinEntryNotification = null;
    /**
     * Holds the last payment frame built by ctpTriggerPayment. ctpReadData pulls TLVs out of this
     * array.
     */
    private static volatile byte[] dataBuffer;
    /**
     * Set by a successful sendCommand. The wait loops in this class spin until it is false again
     * before they read responseBuffer. While it is true, sendCommand answers ERR_DEVICE_BUSY
     * unless paymentPending is set.
     */
    protected static volatile boolean responsePending = false;
    /**
     * Raw reply: bytes 0-1 are a big-endian length, bytes 2-3 are status (00 00 on success), then
     * the payload. As the parsers below read it, the length counts the payload plus three, so a
     * two-byte payload gives 5. It is set to null at the start of every sendCommand.
     */
    protected static volatile byte[] responseBuffer = null;

    protected static synchronized void setPinEntryNotification(PinEntryNotification pinEntryNotification) {
        CastlesClass.pinEntryNotification = pinEntryNotification;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array are seen by
     * ctpReadData.
     */
    protected static synchronized void setDataBuffer(byte[] data) {
        CastlesClass.dataBuffer = data;
    }

    protected static synchronized byte[] getDataBuffer() {
        return dataBuffer;
    }

    protected static synchronized PinEntryNotification getPinEntryNotification() {
        return pinEntryNotification;
    }

    /**
     * Maps a raw event code, compared as a decimal int, to a DeviceMessage and passes it to the
     * registered listener. Unlisted codes, or a null listener, are ignored. The method is static
     * synchronized, so it locks the class object, not the instance lock held by a ctp method that
     * is waiting for a reply.
     */
    protected static synchronized void notifyDeviceEvent(int event) {
        if (deviceNotification != null) {
            switch (event) {
                case 53761:
                    deviceNotification.ctpNotification(DeviceMessage.CTPaySdkNtoficationCardPresentSuccessful);
                    break;
                case 53763:
                    deviceNotification.ctpNotification(DeviceMessage.CTPaySdkNtoficationChangeToInsert);
                    break;
                case 53762:
                    deviceNotification.ctpNotification(DeviceMessage.CTPaySdkNtoficationChangeToSwipe);
                    break;
                case 53510:
                    deviceNotification.ctpNotification(DeviceMessage.CTPaySdkNtoficationPinEntry);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches device info, which refills deviceSerial as a side effect, then matches the serial
     * against the pattern below. A match sets serialVerified, so ensureDeviceVerified stops
     * querying the device after that. Any failure of ctpGetDeviceInfo, including a serial with
     * non-digit bytes, leaves the result false.
     */
    private boolean verifySerialNumber() {
        boolean verified = false;
        if (ctpGetDeviceInfo() == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
            // The pattern is anchored at both ends: an optional prefix of up to three zeros, or
            // 822, or 8220, then 31, then one or more digits. For example, 0003112345678901 (000,
            // then 31, then eleven digits) matches, and 1231000000000000 does not, because 1 is
            // not an allowed prefix.
            Pattern p = Pattern.compile("^([0]{0,3}|822|8220)31[0-9]+$");
            Matcher m = p.matcher(deviceSerial);
            if (m.find()) {
                verified = true;
                serialVerified = true;
            }
        }
        return verified;
    }

    /**
     * Runs the serial check only until it first succeeds. After that, serialVerified stays true
     * for this instance; nothing in this class sets it back to false, not even
     * ctpDisconnectDevice. A failure returns COMMAND_FAIL's ordinal with the 0xf000 bits set,
     * which keeps it apart from the plain COMMAND_FAIL value.
     */
    private int ensureDeviceVerified() {
        int error = ErrorClass.ErrorCode.SUCCESS.ordinal();
        if (!serialVerified) {
            if (!verifySerialNumber()) {
                // devices whose serial number does not match are rejected
                error = 0xf000 | ErrorClass.ErrorCode.COMMAND_FAIL.ordinal();
            }
        }
        return error;
    }
    /**
     * Only the channel matching connectType is used. Each connect method creates its own channel,
     * and ctpDisconnectDevice sets all three to null.
     */
    protected WifiConnector wifiChannel;
    protected BluetoothLink bluetoothChannel;
    protected UsbConnector usbChannel;
    /**
     * Static address of the last Bluetooth device that passed the serial check. It is passed to
     * connect on a reconnect and reset to an empty string by ctpDisconnectDevice.
     */
    private static String bluetoothAddress = "";
    /**
     * Set when ctpTriggerPayment sends successfully, and cleared by a successful ctpCancelPayment.
     * While it is true, sendCommand sends even though a reply is still pending.
     */
    protected boolean paymentPending = false;
    /**
     * Outputs of the query methods. sendCommand resets all four before each send, so they only
     * ever describe the latest command.
     */
    public static byte[] deviceInfoData = null;
    public static short timeoutValue = 0;
    public static byte[] ksnData = null;
    public static byte[] encryptedData = null;

    /**
     * Frames the command with TlvHandler.buildCommand and writes it to the open channel. The
     * channel status byte is set to 0 before sending; ctpCbTxnResult, ctpContinuePayment and
     * ctpSendTrmResponse later test it against that value. For USB, a successful send is replaced
     * by the channel's result code. On success, responsePending is set, so a caller that expects
     * data must wait for it to clear.
     */
    protected int sendCommand(byte command, int length, byte[] data) {
        responseBuffer = null;
        deviceInfoData = null;
        timeoutValue = 0;
        ksnData = null;
        encryptedData = null;
        int result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
        boolean isAllowed = true;
        // A negative length is refused only together with non-null data. With null data it goes to
        // buildCommand unchanged, as the argument-less commands do with their fixed lengths.
        if (length < 0 && data != null) {
            isAllowed = false;
        }
        if (isAllowed) {
            TlvHandler buildTlv = new TlvHandler();
            byte[] cmd = buildTlv.buildCommand(command, length, data);
            if (cmd == null) {
                result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
            } else if (responsePending && !paymentPending) {
                result = ErrorClass.ErrorCode.ERR_DEVICE_BUSY.ordinal();
            } else {
                result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
                switch (connectType) {
                    case WIFI:
                        wifiChannel.setStatus((byte) 0x00);
                        result = wifiChannel.sendCommand(cmd);
                        break;
                    case BLUETOOTH:
                        bluetoothChannel.setStatus((byte) 0x00);
                        result = bluetoothChannel.send(cmd);
                        break;
                    case USB:
                        usbChannel.setStatus((byte) 0x00);
                        result = usbChannel.sendCommand(cmd);
                        if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                            result = usbChannel.getResultCode();
                        }
                        break;
                    case NONE:
                        result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
                        break;
                }
                // Only a successful send marks a reply as pending, so failed sends leave the wait
                // loops of the callers untouched.
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    responsePending = true;
                }
            }
        }
        return result;
    }

    /**
     * This field and the three below it are written only through the protected synchronized
     * setters. They are read back by ctpGetProcess, ctpGetReturnCode, ctpGetExceptionMsg and
     * ctpGetStatus.
     */
    private double process = 0;

    protected synchronized void setProcess(double rate) {
        process = rate;
    }

    private int returnCode = ErrorClass.ErrorCode.SUCCESS.ordinal();

    protected synchronized void setReturnCode(int code) {
        returnCode = code;
    }

    private String exceptionMessage = "";

    protected synchronized void setExceptionMessage(String msg) {
        exceptionMessage = msg;
    }

    /**
     * Holds a StatusEnum ordinal and starts at IDLE.
     */
    private int status = StatusEnum.IDLE.ordinal();

    protected synchronized void setStatus(int exeStatus) {
        status = exeStatus;
    }

    protected enum ConnectTYpe {

        NONE, WIFI, BLUETOOTH, USB
    }
    /**
     * Every public command checks this first and gives ERR_NO_CONNECT_DEVICE, or null, while it is
     * NONE.
     */
    private ConnectTYpe connectType = ConnectTYpe.NONE;
    /**
     * Set only by ctpWriteConfig. ctpReadConfig builds the config file path from it together with
     * configFileName.
     */
    private String configDir;
    private String configFileName = "CTPay_Config.bin";
    /**
     * TLV data queued by ctpWriteData. It is appended to the next payment frame and then cleared,
     * so it is used at most once.
     */
    private byte[] pendingData;
    /**
     * Filled by ctpGetDeviceInfo with one decimal character per serial byte, then tested by
     * verifySerialNumber.
     */
    private String deviceSerial;
    private boolean serialVerified = false;

    /**
     * Sends the cancel command with no payload. sendCommand lets commands through while
     * paymentPending is set, so this works during a payment. A successful send ends the payment
     * state, after which a pending reply blocks commands again.
     */
    public synchronized int ctpCancelPayment() {
        int result;
        byte command;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                command = CommandCodes.cancelPaymentCmd[0];
                result = sendCommand(command, CommandCodes.cancelPaymentCmd[1], null);
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    paymentPending = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns the status byte of the open channel, or 0 when there is no link or no channel
     * object. Since sendCommand resets the byte to 0 before every send, a nonzero value was
     * written after the last command went out.
     */
    public synchronized byte ctpCbTxnResult() {
        byte result = (byte) 0x00;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            switch (connectType) {
                case WIFI:
                    if (wifiChannel != null) {
                        result = wifiChannel.getStatus();
                    }
                    break;
                case BLUETOOTH:
                    if (bluetoothChannel != null) {
                        result = bluetoothChannel.getStatus();
                    }
                    break;
                case USB:
                    if (usbChannel != null) {
                        result = usbChannel.getStatus();
                    }
                    break;
                case NONE:
                    break;
            }
        }
        return result;
    }

    /**
     * With no link open, a new BluetoothLink is created. Otherwise the existing channel is reused
     * and connect is asked to reconnect using the saved address. If another link type is open,
     * bluetoothChannel is null, and the resulting exception returns CONNECT_BLUETOOTH_FAIL.
     * Opening the link is not enough: the serial check runs next, and if it fails the link is
     * closed and its error code is returned.
     */
    public synchronized int ctpConnectBluetoothDevice(String deviceName) {
        int result;
        boolean isNewConnection = true;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            isNewConnection = false;
        }
        try {
            if (isNewConnection) {
                bluetoothChannel = new BluetoothLink();
            }
            result = bluetoothChannel.connect(deviceName, !isNewConnection, bluetoothAddress);
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                connectType = ConnectTYpe.BLUETOOTH;
            } else {
                connectType = ConnectTYpe.NONE;
            }
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal() && connectType != ConnectTYpe.NONE) {
                result = ensureDeviceVerified();
                if (result != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    ctpDisconnectDevice();
                } else {
                    // The address is saved only after the serial check passes, so a rejected
                    // device is never offered on the next reconnect.
                    bluetoothAddress = bluetoothChannel.device.getAddress();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
            result = ErrorClass.ErrorCode.CONNECT_BLUETOOTH_FAIL.ordinal();
        }

        return result;
    }

    /**
     * Refuses a second link and null arguments, then opens a new USB channel. As in the other
     * connect methods, the serial check runs next, and a failed check closes the link and returns
     * its code. Any exception returns CONNECT_USB_FAIL.
     */
    public synchronized int ctpConnectUsbDevice(Activity activity, Context context) {
        int result;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_ALREADY_CONNECT.ordinal();
        } else if (activity == null || context == null) {
            result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
        } else {
            try {
                usbChannel = new UsbConnector();
                result = usbChannel.connect(activity, context);
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    connectType = ConnectTYpe.USB;
                } else {
                    connectType = ConnectTYpe.NONE;
                }
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal() && connectType != ConnectTYpe.NONE) {
                    result = ensureDeviceVerified();
                    if (result != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                        ctpDisconnectDevice();
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                result = ErrorClass.ErrorCode.CONNECT_USB_FAIL.ordinal();
            }
        }
        return result;
    }

    public synchronized int ctpConnectWifiDevice(String ip, int port) {
        int result;
        if (ip.length() < 7 || port < 0 || port > 65535) {
            result = ErrorClass.ErrorCode.CONNECT_WIFI_FAIL.ordinal();
        } else if (!connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_ALREADY_CONNECT.ordinal();
        } else {
            try {
                wifiChannel = new WifiConnector();
                wifiChannel.setIpAddress(ip);
                wifiChannel.setPort(port);
                result = wifiChannel.connect();
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    connectType = ConnectTYpe.WIFI;
                } else {
                    connectType = ConnectTYpe.NONE;
                }
                if (result == ErrorClass.ErrorCode.SUCCESS.ordinal() && connectType != ConnectTYpe.NONE) {
                    result = ensureDeviceVerified();
                    if (result != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                        ctpDisconnectDevice();
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                result = ErrorClass.ErrorCode.CONNECT_WIFI_FAIL.ordinal();
            }
        }
        return result;
    }

    /**
     * Answers a request that the device raised during a payment. The channel status must not still
     * be 0, the value sendCommand leaves after each send; otherwise the call returns ERR_CONTINUE.
     * tlvLength must equal the data length after truncation to short, and null data is rejected
     * first.
     */
    public synchronized int ctpContinuePayment(short tlvLength, byte[] tlvData) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                if (tlvData == null) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else if (tlvLength != (short) tlvData.length) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    switch (connectType) {
                        case WIFI:
                            if (wifiChannel.getStatus() == 0x00) {
                                return ErrorClass.ErrorCode.ERR_CONTINUE.ordinal();
                            }
                            break;
                        case BLUETOOTH:
                            if (bluetoothChannel.getStatus() == 0x00) {
                                return ErrorClass.ErrorCode.ERR_CONTINUE.ordinal();
                            }
                            break;
                        case USB:
                            if (usbChannel.getStatus() == 0x00) {
                                return ErrorClass.ErrorCode.ERR_CONTINUE.ordinal();
                            }
                            break;
                        case NONE:
                            break;
                    }
                    // answer command matching the last command pushed by the device
                    byte command;
                    // Maps the device's last command to a reply command: 81 gives 109, 82 gives
                    // 107, 83 gives 108, 84 gives 112. Any other value returns ERR_PARAMETER
                    // without sending.
                    switch (TlvHandler.lastCommand) {
                        case 81:
                            command = 109;
                            break;
                        case 82:
                            command = 107;
                            break;
                        case 83:
                            command = 108;
                            break;
                        case 84:
                            command = 112;
                            break;
                        default:
                            return ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                    }
                    // lastCommand is cleared before sending. A second continue with no new request
                    // from the device therefore falls to the default case and returns
                    // ERR_PARAMETER.
                    TlvHandler.lastCommand = (byte) 0x00;
                    result = sendCommand(command, tlvLength, tlvData);
                }
            }
        }
        return result;
    }

    /**
     * Closes whichever channel is open. It then clears all three channel references, connectType
     * and the saved Bluetooth address whatever the close returned, so even a failed close leaves
     * the instance ready for a new connect. With no link open it returns ERR_NO_CONNECT_DEVICE.
     */
    public synchronized int ctpDisconnectDevice() {
        int result;
        switch (connectType) {
            case WIFI:
                result = wifiChannel.disconnect();
                break;
            case BLUETOOTH:
                result = bluetoothChannel.disconnect();
                break;
            case USB:
                result = usbChannel.disconnect();
                break;
            case NONE:
                result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
                break;
            default:
                result = ErrorClass.ErrorCode.ERR_DISCONNECT_DEVICE.ordinal();
                break;
        }
        wifiChannel = null;
        bluetoothChannel = null;
        usbChannel = null;
        connectType = ConnectTYpe.NONE;
        bluetoothAddress = "";
        return result;
    }

    public synchronized int ctpDisplayImage(byte fileSystem, String bitmapName) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                // fileSystem is read unsigned (0-255), so this test rejects only 0.
                if (((int) fileSystem & 0xff) < 1 || ((int) fileSystem & 0xff) > 255) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else if (bitmapName.length() <= ".bmp".length()) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    // getBytes uses the platform default charset, so a non-ASCII character may
                    // take more than one byte of the frame.
                    byte[] nameBytes = bitmapName.getBytes();
                    // The frame is the file-system byte, the name bytes and a terminating zero.
                    // The index check below passes only when displayImageCmd[1] is 1; for example,
                    // logo.bmp gives 1 + 8 + 1 = 10 bytes.
                    int length = CommandCodes.displayImageCmd[1] + nameBytes.length + 1;
                    byte command = CommandCodes.displayImageCmd[0];
                    byte[] data = new byte[length];
                    int index = 0;
                    data[index] = (byte) ((int) fileSystem & 0xff);
                    index += 1;
                    System.arraycopy(nameBytes, 0, data, index, nameBytes.length);
                    index += nameBytes.length;
                    data[index] = (byte) 0;
                    index += 1;
                    if (index != length) {
                        result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                    } else {
                        result = sendCommand(command, length, data);
                        if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                            boolean start = true;
                            // Spins, still holding the instance lock, until responsePending
                            // clears. It then replaces the send result with the result code the
                            // channel reports; on Bluetooth this comes from getResult.
                            while (start) {
                                if (!responsePending) {
                                    switch (connectType) {
                                        case WIFI:
                                            if (wifiChannel != null) {
                                                result = wifiChannel.getResultCode();
                                            }
                                            break;
                                        case BLUETOOTH:
                                            if (bluetoothChannel != null) {
                                                result = bluetoothChannel.getResult();
                                            }
                                            break;
                                        case USB:
                                            if (usbChannel != null) {
                                                result = usbChannel.getResultCode();
                                            }
                                            break;
                                        case NONE:
                                            break;
                                    }
                                    start = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends eight on/off flags in argument order as 1 or 0 bytes and registers notifyEvent for
     * device events.
     */
    public synchronized int ctpEnableDisableFunctions(DeviceNotification notifyEvent, boolean keyLockStatus, boolean displyIdleLogo, boolean displyInputEnable, boolean termimalStatusEnable, boolean canclePinEntryEnable, boolean amountDisplyEnalbe, boolean debugEnable, boolean AutoTransactionEnable) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                // The listener is stored before anything is sent, so it stays registered even if
                // the send fails.
                deviceNotification = notifyEvent;
                int length = CommandCodes.enableFunctionsCmd[1];
                byte command = CommandCodes.enableFunctionsCmd[0];
                // The frame is enableFunctionsCmd[1] bytes long, and only its first eight bytes
                // are filled.
                byte[] data = new byte[length];
                int index = 0;
                data[index] = (byte) (keyLockStatus ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (displyIdleLogo ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (displyInputEnable ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (termimalStatusEnable ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (canclePinEntryEnable ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (amountDisplyEnalbe ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (debugEnable ? 0x01 : 0x00);
                index += 1;
                data[index] = (byte) (AutoTransactionEnable ? 0x01 : 0x00);
                // The command is sent only when the frame length is 16, so bytes 8-15 go out as
                // zero.
                if (8 * 2 != length) {
                    result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                } else {
                    result = sendCommand(command, length, data);
                }
            }
        }
        return result;
    }

    /**
     * Returns the MAC payload of the reply. It returns null when there is no link, the check or
     * the send fails, the status is not 00 00, or the declared payload would run past the buffer.
     */
    public synchronized byte[] ctpGetBluetoothMac() {
        byte[] result = null;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            int error = ensureDeviceVerified();
            if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                error = sendCommand(CommandCodes.macCmd[0], CommandCodes.macCmd[1], null);
                if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    boolean start = true;
                    int index = 0;
                    while (start) {
                        if (!responsePending) {
                            // Four bytes, the length and the two status bytes, must be present
                            // before any field is read.
                            if (responseBuffer != null && responseBuffer.length >= 4) {
                                int length = ((responseBuffer[index] & 0xff) << 8) | (responseBuffer[index + 1] & 0xff);
                                index = index + 2;
                                // The payload is the length field minus three. For example, a
                                // field of 9 gives six bytes, copied from offset 4.
                                length = length - 3;
                                if ((responseBuffer[index] & 0xff) == 0x00) {
                                    index = index + 1;
                                    if ((responseBuffer[index] & 0xff) == 0x00) {
                                        index = index + 1;
                                        if (length >= 0 && length <= responseBuffer.length - index) {
                                            result = new byte[length];
                                            System.arraycopy(responseBuffer, index, result, 0, length);
                                            index += length;
                                        }
                                    }
                                }
                            }
                            start = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does not call ensureDeviceVerified, since verifySerialNumber calls this method and that
     * would recurse. It also refuses to send while any reply is pending, even during a payment,
     * unlike sendCommand. deviceSerial is rebuilt only when a full reply arrives.
     */
    public synchronized int ctpGetDeviceInfo() {
        int error;
        if (connectType.equals(ConnectTYpe.NONE)) {
            error = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else if (responsePending) {
            error = ErrorClass.ErrorCode.ERR_DEVICE_BUSY.ordinal();
        } else {
            byte command = CommandCodes.deviceInfoCmd[0];
            error = sendCommand(command, CommandCodes.deviceInfoCmd[1], null);
            if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                boolean start = true;
                while (start) {
                    if (!responsePending) {
                        // The reply must hold at least 62 bytes: four bytes of length and status,
                        // then 58 bytes of fields sized 8, 16, 16, 8, 8, 1 and 1.
                        if (responseBuffer != null && responseBuffer.length >= 62 && (responseBuffer[2] & 0xff) == 0x00 && (responseBuffer[3] & 0xff) == 0x00) {
                            // Describes the repacked output. Each of the seven records carries DF
                            // C3, a tag, a length and the value, giving 7 × 4 + 58 = 86 bytes,
                            // which is the 78 + 8 allocated.
                            class DeviceInfoLayout {

                                byte[] header = {(byte) 0xDF, (byte) 0xC3};
                                byte tag1 = (byte) 0x01,
                                        tag2 = (byte) 0x02,
                                        tag3 = (byte) 0x03,
                                        tag4 = (byte) 0x04,
                                        tag5 = (byte) 0x05,
                                        tag6 = (byte) 0x06,
                                        tag7 = (byte) 0x07;
                                byte len1 = (byte) 8,
                                        len2 = (byte) 16,
                                        len3 = (byte) 16,
                                        len4 = (byte) 8,
                                        len5 = (byte) 8,
                                        len6 = (byte) 1,
                                        len7 = (byte) 1;
                                byte[] data = new byte[78 + 8];
                            }
                            // the response fields are repacked as DF C3 <tag> <length> <value> records
                            DeviceInfoLayout dc = new DeviceInfoLayout();
                            // i walks the output array and j walks the reply, starting past the
                            // four length and status bytes.
                            int i = 0, j = 4;
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag1;
                            i = i + 1;
                            dc.data[i] = dc.len1;
                            i = i + 1;
                            for (int k = 0; k < dc.len1; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag2;
                            i = i + 1;
                            dc.data[i] = dc.len2;
                            i = i + 1;
                            for (int k = 0; k < dc.len2; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag3;
                            i = i + 1;
                            dc.data[i] = dc.len3;
                            i = i + 1;
                            // The third field is the serial. ASCII digits become their digit, zero
                            // bytes become 0, and any other byte is dropped. A serial containing a
                            // letter is therefore shorter than 16, and the call ends with
                            // ERR_PARAMETER. The raw bytes are still copied into the record.
                            deviceSerial = "";
                            for (int k = 0; k < dc.len3; i++, j++, k++) {
                                if ((responseBuffer[j] & 0xff) >= '0' && (responseBuffer[j] & 0xff) <= '9') {
                                    deviceSerial += (responseBuffer[j] & 0xff) - '0';
                                } else if ((responseBuffer[j] & 0xff) == 0x00) {
                                    deviceSerial += "0";
                                }
                                dc.data[i] = responseBuffer[j];
                            }
                            if (deviceSerial.length() != dc.len3) {
                                error = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            // The fourth reply field is written under tag 5 and the fifth under
                            // tag 4. Both are eight bytes long, so the offsets are the same either
                            // way.
                            dc.data[i] = dc.tag5;
                            i = i + 1;
                            dc.data[i] = dc.len5;
                            i = i + 1;
                            for (int k = 0; k < dc.len5; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag4;
                            i = i + 1;
                            dc.data[i] = dc.len4;
                            i = i + 1;
                            for (int k = 0; k < dc.len4; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag6;
                            i = i + 1;
                            dc.data[i] = dc.len6;
                            i = i + 1;
                            for (int k = 0; k < dc.len6; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            dc.data[i] = dc.header[0];
                            i = i + 1;
                            dc.data[i] = dc.header[1];
                            i = i + 1;
                            dc.data[i] = dc.tag7;
                            i = i + 1;
                            dc.data[i] = dc.len7;
                            i = i + 1;
                            for (int k = 0; k < dc.len7; i++, j++, k++) {
                                dc.data[i] = responseBuffer[j];
                            }
                            // After a serial error the repacked bytes are dropped, and
                            // deviceInfoData ends up null while the error is returned.
                            if (error != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                                dc.data = null;
                            }
                            deviceInfoData = dc.data;
                        } else {
                            // A short reply or a nonzero status gives READ_DEVICE_INFO_FAIL and
                            // clears deviceInfoData.
                            error = ErrorClass.ErrorCode.READ_DEVICE_INFO_FAIL.ordinal();
                            deviceInfoData = null;
                        }
                        start = false;
                    }
                }
            }
        }
        return error;
    }

    /**
     * Frame: key slot, two-byte big-endian checkBytesLength, the check bytes, mode, the 8-byte KSN
     * and, for any slot other than 0x1c, 16 or 24 data bytes. For slot 0x1c, dataLength and
     * dataBytes are ignored. The lengths must match the arrays, or the call returns ERR_PARAMETER.
     */
    public synchronized int ctpGetEncryptData(byte keySlotNumber, short checkBytesLength, byte[] checkBytes, byte mode, byte[] dukptKsn, short dataLength, byte[] dataBytes) {
        int result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
        boolean isCorrect = true;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
            isCorrect = false;
        } else if (checkBytesLength != checkBytes.length || dukptKsn.length != 8) {
            isCorrect = false;
        } else if (((int) mode & 0xff) < 0 || ((int) mode & 0xff) > 1) {
            isCorrect = false;
        }
        if (isCorrect) {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                // The index check below passes only when encryptDataCmd[1] is 12 (slot, two length
                // bytes, mode and eight KSN bytes). For example, four check bytes and 16 data
                // bytes give 12 + 4 + 16 = 32.
                int length = CommandCodes.encryptDataCmd[1] + checkBytesLength;
                byte command = CommandCodes.encryptDataCmd[0];
                if ((keySlotNumber & 0xff) != 0x1c) {
                    if (dataLength == 16 || dataLength == 24) {
                        if (dataLength == dataBytes.length) {
                            length = length + dataLength;
                        } else {
                            isCorrect = false;
                            result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                        }
                    } else {
                        isCorrect = false;
                        result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                    }
                }
                if (isCorrect) {
                    byte[] data = new byte[length];
                    int index = 0;
                    data[index] = (byte) (keySlotNumber & 0xff);
                    index += 1;
                    data[index] = (byte) ((checkBytesLength >> 8) & 0xff);
                    index += 1;
                    data[index] = (byte) (checkBytesLength & 0xff);
                    index += 1;
                    System.arraycopy(checkBytes, 0, data, index, checkBytesLength);
                    index += checkBytesLength;
                    data[index] = mode;
                    index += 1;
                    System.arraycopy(dukptKsn, 0, data, index, dukptKsn.length);
                    index += dukptKsn.length;
                    if ((keySlotNumber & 0xff) != 0x1c) {
                        System.arraycopy(dataBytes, 0, data, index, dataLength);
                        index += dataLength;
                    }
                    if (index == length) {
                        result = sendCommand(command, length, data);
                        if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                            boolean start = true;
                            int offset = 0;
                            while (start) {
                                if (!responsePending) {
                                    if (responseBuffer != null && responseBuffer.length >= 4) {
                                        int sumLength = ((responseBuffer[offset] & 0xff) << 8) | (responseBuffer[offset + 1] & 0xff);
                                        offset = offset + 2;
                                        if ((responseBuffer[offset] & 0xff) == 0) {
                                            offset = offset + 1;
                                            if ((responseBuffer[offset] & 0xff) == 0) {
                                                offset = offset + 1;
                                                // The payload is a 10-byte KSN followed by the
                                                // cipher text, and the length field is the payload
                                                // plus three. The cipher length is therefore the
                                                // field minus 13: a field of 29 gives 16 bytes, and
                                                // the buffer must then hold 26 bytes after offset 4.
                                                int encryptedLength = sumLength - 12 - 1;
                                                if (encryptedLength >= 0 && 10 + encryptedLength <= responseBuffer.length - offset) {
                                                    // Results go into the static ksnData and
                                                    // encryptedData, which the next sendCommand resets
                                                    // to null.
                                                    ksnData = new byte[10];
                                                    System.arraycopy(responseBuffer, offset, ksnData, 0, ksnData.length);
                                                    offset += ksnData.length;
                                                    encryptedData = new byte[encryptedLength];
                                                    System.arraycopy(responseBuffer, offset, encryptedData, 0, encryptedData.length);
                                                    offset += encryptedData.length;
                                                } else {
                                                    result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                                }
                                            } else {
                                                result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                            }
                                        } else {
                                            offset = offset + 1;
                                            result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                        }
                                    } else {
                                        // A reply shorter than four bytes, or a nonzero status
                                        // byte, sets ERR_DEVICE_CODE even though the send itself
                                        // succeeded.
                                        result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                    }

                                    start = false;
                                }
                            }
                        }
                    } else {
                        result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                    }
                }
            }
        }
        return result;
    }

    public synchronized String ctpGetExceptionMsg() {
        return exceptionMessage;
    }

    public synchronized double ctpGetProcess() {
        return process;
    }

    /**
     * Asks for 1 to 128 random bytes (length read unsigned) in a one-byte frame. The frame is sent
     * only when randomNumberCmd[1] is 1. Every failure path returns null rather than an error
     * code.
     */
    public synchronized byte[] ctpGetRandomNumber(byte length) {
        byte[] result = null;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            int error = ensureDeviceVerified();
            if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                if (((int) length & 0xff) >= 1 && ((int) length & 0xff) <= 128) {
                    int frameLength = CommandCodes.randomNumberCmd[1];
                    byte command = CommandCodes.randomNumberCmd[0];
                    byte[] data = new byte[frameLength];
                    int index = 0;
                    data[index] = (byte) ((int) length & 0xff);
                    index += 1;
                    if (index == frameLength) {
                        error = sendCommand(command, frameLength, data);
                        if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                            boolean start = true;
                            index = 0;
                            while (start) {
                                if (!responsePending) {
                                    byte[] temp = null;
                                    if (responseBuffer != null && responseBuffer.length >= 4) {
                                        int responseLength = ((responseBuffer[index] & 0xff) << 8) | (responseBuffer[index + 1] & 0xff);
                                        index = index + 2;
                                        // The length field must be the requested count plus three;
                                        // for example, 8 bytes need 11. On a mismatch the break
                                        // leaves the wait loop at once, and null is returned.
                                        if (responseLength != ((int) length & 0xff) + 0x03) {
                                            temp = null;
                                            break;
                                        }
                                        if ((responseBuffer[index] & 0xff) == 0x00) {
                                            index = index + 1;
                                            if ((responseBuffer[index] & 0xff) == 0x00) {
                                                index = index + 1;
                                                // The copy happens only if the buffer really holds
                                                // the requested bytes past the status; otherwise
                                                // temp stays null.
                                                if (((int) length & 0xff) <= responseBuffer.length - index) {
                                                    temp = new byte[((int) length & 0xff)];
                                                    System.arraycopy(responseBuffer, index, temp, 0, ((int) length & 0xff));
                                                    index += ((int) length & 0xff);
                                                }
                                            }
                                        }
                                    }
                                    result = temp;
                                    start = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public synchronized int ctpGetReturnCode() {
        return returnCode;
    }

    public synchronized int ctpGetStatus() {
        return status;
    }

    public synchronized String ctpGetVersion() {
        return "1.0.13";
    }

    /**
     * Needs notifyEvent and a cardNumber of at least 19 bytes. Frame: timeout, skipable, busiType,
     * type, the card bytes, one count byte, then the keys. The index check passes only when
     * pinEntryCmd[1] is 4; for example, 19 card bytes and no keys give 4 + 19 + 1 = 24.
     */
    public synchronized int ctpPinEntryRequst(PinEntryNotification notifyEvent, byte timeout, byte skipable, byte busiType, byte type, byte[] cardNumber, byte[] keys) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else if (notifyEvent == null || cardNumber == null || cardNumber.length < 19) {
            result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                // Stored in the static field before sending, so it replaces any earlier listener
                // even if the send fails.
                pinEntryNotification = notifyEvent;
                int length = CommandCodes.pinEntryCmd[1] + cardNumber.length + 1;
                byte command;
                if (keys != null) {
                    length = length + keys.length;
                }
                command = CommandCodes.pinEntryCmd[0];
                byte[] data = new byte[length];
                int index = 0;
                data[index] = timeout;
                index += 1;
                data[index] = skipable;
                index += 1;
                data[index] = busiType;
                index += 1;
                data[index] = type;
                index += 1;
                System.arraycopy(cardNumber, 0, data, index, cardNumber.length);
                index += cardNumber.length;
                data[index] = (byte) 0x00;
                index += 1;
                if (keys != null) {
                    // The count byte, written as 0 above, is overwritten with the key count when
                    // keys are given. A count above 255 keeps only its low byte; for example, 300
                    // keys give 44.
                    data[index - 1] = (byte) (keys.length & 0xff);
                    System.arraycopy(keys, 0, data, index, keys.length);
                    index += keys.length;
                }
                if (index != length) {
                    result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                } else {
                    result = sendCommand(command, length, data);
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole config file, with the buffer sized by available(). It returns the bytes only
     * if one read filled the buffer and the bytes pass the TLV format check. Every other outcome,
     * including any exception, gives null. An open, verified link is required even though only the
     * file is read.
     */
    public synchronized byte[] ctpReadConfig() {
        byte[] result = null;
        try {
            if (!connectType.equals(ConnectTYpe.NONE)) {
                int error = ensureDeviceVerified();
                if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    File file = new File(configDir, configFileName);
                    if (file.exists()) {
                        if (file.canRead()) {
                            FileInputStream fis = new FileInputStream(file);
                            DataInputStream dis = new DataInputStream(fis);
                            int fileLength = dis.available();
                            byte[] temp = new byte[fileLength];
                            int length = dis.read(temp);
                            dis.close();
                            if (length == fileLength) {
                                TlvHandler checkFormat = new TlvHandler();
                                error = checkFormat.checkTlvFormat(temp, fileLength);
                                if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                                    result = temp;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Extracts the TLVs named in tagTlvs from dataBuffer, the last payment frame, using
     * TlvHandler.collectTlvs. dataLength must equal tagTlvs.length, and nothing is returned while
     * a reply is pending.
     */
    public synchronized byte[] ctpReadData(int dataLength, byte[] tagTlvs) {
        byte[] result = null;
        if (!connectType.equals(ConnectTYpe.NONE)) {
            int error = ensureDeviceVerified();
            if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                error = dataLength == tagTlvs.length ? ErrorClass.ErrorCode.SUCCESS.ordinal() : ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                if (error == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    if (!responsePending) {
                        TlvHandler collectTlv = new TlvHandler();
                        result = collectTlv.collectTlvs(dataLength, tagTlvs, dataBuffer);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends data unchanged under command 113. This is allowed only when the channel status is
     * 0x50; any other status, including the 0 that sendCommand leaves, returns ERR_TRM_RESPONSE.
     * length must match data.length after truncation to short.
     */
    public synchronized int ctpSendTrmResponse(short length, byte[] data) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                if (data == null) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else if (length != (short) data.length) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    switch (connectType) {
                        case WIFI:
                            if (wifiChannel.getStatus() != 0x50) {
                                return ErrorClass.ErrorCode.ERR_TRM_RESPONSE.ordinal();
                            }
                            break;
                        case BLUETOOTH:
                            if (bluetoothChannel.getStatus() != 0x50) {
                                return ErrorClass.ErrorCode.ERR_TRM_RESPONSE.ordinal();
                            }
                            break;
                        case USB:
                            if (usbChannel.getStatus() != 0x50) {
                                return ErrorClass.ErrorCode.ERR_TRM_RESPONSE.ordinal();
                            }
                            break;
                        case NONE:
                            break;
                    }
                    byte command = 113;
                    result = sendCommand(command, length, data);
                }
            }
        }
        return result;
    }

    /**
     * Type 0 sends the type and timeout bytes. Type 1 also sends timeValue big-endian, so 300
     * becomes 01 2C. Any other type returns ERR_PARAMETER. The frame is sent only when
     * timeoutSetupCmd[1] is 2.
     */
    public synchronized int ctpTimeoutSetup(byte type, byte timeout, short timeValue) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                int length = CommandCodes.timeoutSetupCmd[1];
                byte command = CommandCodes.timeoutSetupCmd[0];
                byte[] data;
                switch ((int) type & 0xff) {
                    case 0x00:
                        data = new byte[length];
                        break;
                    case 0x01:
                        length = length + 2;
                        data = new byte[length];
                        break;
                    default:
                        return ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                }
                int index = 0;
                data[index] = (byte) ((int) type & 0xff);
                index += 1;
                data[index] = (byte) ((int) timeout & 0xff);
                index += 1;
                if (((int) type & 0xff) == 0x01) {
                    data[index] = (byte) ((timeValue >> 8) & 0xff);
                    index += 1;
                    data[index] = (byte) (timeValue & 0xff);
                    index += 1;
                }
                if (index != length) {
                    result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                } else {
                    result = sendCommand(command, length, data);
                    if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                        boolean start = true;
                        int offset = 0;
                        while (start) {
                            if (!responsePending) {
                                if (responseBuffer != null && responseBuffer.length >= 4) {
                                    int sumLength = ((responseBuffer[offset] & 0xff) << 8) | (responseBuffer[offset + 1] & 0xff);
                                    offset = offset + 2;
                                    if ((responseBuffer[offset] & 0xff) == 0) {
                                        offset = offset + 1;
                                        if ((responseBuffer[offset] & 0xff) == 0) {
                                            offset = offset + 1;
                                            // A value comes back only for type 0 with a length
                                            // field of 5, meaning a two-byte payload. It is stored
                                            // in the static timeoutValue, which otherwise stays at
                                            // the 0 set by sendCommand.
                                            if (((int) type & 0xff) == 0x00 && sumLength == 5 && responseBuffer.length - offset >= 2) {
                                                timeoutValue = (short) ((responseBuffer[offset] & 0xff) << 8 | (responseBuffer[offset + 1] & 0xff));
                                                offset = offset + 2;
                                            }
                                        } else {
                                            result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                        }
                                    } else {
                                        offset = offset + 1;
                                        result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                    }
                                } else {
                                    // A short reply or a nonzero status byte turns a successful
                                    // send into ERR_DEVICE_CODE.
                                    result = ErrorClass.ErrorCode.ERR_DEVICE_CODE.ordinal();
                                }
                                start = false;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * level is a signed byte, so 0 and the values 0x80-0xFF, which are negative, are rejected. The
     * frame is level followed by the fixed bytes 01 F4, and it is sent only when beepCmd[1] is 3.
     */
    public synchronized int ctpTriggerBeep(byte level) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                if (level < 0x01) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    int length = CommandCodes.beepCmd[1];
                    byte command = CommandCodes.beepCmd[0];
                    byte[] data = new byte[length];
                    int index = 0;
                    data[index] = level;
                    index += 1;
                    data[index] = 0x01;
                    index += 1;
                    data[index] = (byte) (0xF4);
                    index += 1;
                    if (index != length) {
                        result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                    } else {
                        result = sendCommand(command, length, data);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the payment frame as tag-length-value records: six amount bytes, the transaction
     * type, the local date, the local time and a debug flag, 27 bytes in all. The index check
     * therefore needs triggerPaymentCmd[1] to be 27. The stored config and then any queued
     * ctpWriteData bytes are appended. On a successful send, paymentPending lets follow-up
     * commands through sendCommand.
     */
    public synchronized int ctpTriggerPayment(byte transType, long amount, boolean debugEnable) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                int length = CommandCodes.triggerPaymentCmd[1];
                byte command = CommandCodes.triggerPaymentCmd[0];
                byte[] data = new byte[length];
                int index = 0;
                data[index] = (byte) (0x9F);
                index += 1;
                data[index] = (byte) (0x02);
                index += 1;
                data[index] = (byte) 6;
                index += 1;
                // The amount is written as 12 decimal digits, two per byte, right-aligned on
                // zeros. For example, 1234 becomes 000000001234 and then 00 00 00 00 12 34. An
                // amount with more than 12 characters returns ERR_PARAMETER.
                char[] amountDigits = Long.toString(amount).toCharArray(), paddedAmountDigits = new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
                if (amountDigits.length > ((int) data[2]) * 2) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    int i = amountDigits.length - 1, j = paddedAmountDigits.length - 1;
                    while (i >= 0) {
                        paddedAmountDigits[j] = amountDigits[i];
                        i = i - 1;
                        j = j - 1;
                    }
                    int k = 0;
                    // m runs over the six value bytes that follow the three header bytes. k takes
                    // the digits in pairs, with the first digit of each pair in the high nibble.
                    for (int m = index; m < (data[2] + 3); m++, k += 2) {
                        data[m] = (byte) ((paddedAmountDigits[k] - '0') << 4 | (paddedAmountDigits[k + 1] - '0'));
                    }
                    index = (data[2] + 3);
                    data[index++] = (byte) (0x9C);
                    data[index++] = (byte) (0x01);
                    data[index++] = transType;
                    data[index++] = (byte) (0x9A);
                    data[index++] = (byte) (0x03);
                    // Each date and time part is packed as two decimal digits, so minute 45
                    // becomes 0x45. Calendar.MONTH counts from 0, hence the +1 below. Each part
                    // reads the clock with a fresh Calendar.getInstance call.
                    int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
                    data[index++] = (byte) ((year / 10 << 4) | (year % 10));
                    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                    data[index++] = (byte) ((month / 10 << 4) | (month % 10));
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    data[index++] = (byte) ((day / 10 << 4) | (day % 10));
                    data[index++] = (byte) 0x9F;
                    data[index++] = (byte) 0x21;
                    data[index++] = (byte) 0x03;
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    data[index++] = (byte) ((hour / 10 << 4) | (hour % 10));
                    int minute = Calendar.getInstance().get(Calendar.MINUTE);
                    data[index++] = (byte) ((minute / 10 << 4) | (minute % 10));
                    int second = Calendar.getInstance().get(Calendar.SECOND);
                    data[index++] = (byte) ((second / 10 << 4) | (second % 10));
                    data[index++] = (byte) 0xDF;
                    data[index++] = (byte) 0x29;
                    data[index++] = (byte) 0x01;
                    data[index++] = (byte) (debugEnable ? 0x01 : 0x00);
                    // ctpReadConfig is synchronized on this same object, and Java monitors are
                    // reentrant, so the nested call proceeds. A null result means there is no
                    // readable valid config, and nothing is appended.
                    byte[] config = ctpReadConfig();
                    if (config != null) {
                        try {
                            byte[] temp = new byte[length + config.length];
                            System.arraycopy(data, 0, temp, 0, length);
                            data = temp;
                            System.arraycopy(config, 0, data, index, config.length);
                            index = index + config.length;
                            length = length + config.length;
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                    // Queued data is appended after the config, and the field is cleared, so the
                    // data rides on only one payment.
                    if (pendingData != null) {
                        try {
                            byte[] temp = new byte[length + pendingData.length];
                            System.arraycopy(data, 0, temp, 0, length);
                            data = temp;
                            System.arraycopy(pendingData, 0, data, index, pendingData.length);
                            index = index + pendingData.length;
                            length = length + pendingData.length;
                            pendingData = null;
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                    if (index != length) {
                        result = ErrorClass.ErrorCode.ERR_SEND_COMMAND.ordinal();
                    } else {
                        // dataBuffer is set before sending, so ctpReadData sees this frame even if
                        // the send fails.
                        dataBuffer = data;
                        result = sendCommand(command, length, data);
                        if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                            paymentPending = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * files is the directory and path is the name of a file inside it; both must exist, or the
     * call returns ERR_PARAMETER. UpdateLauncher receives this instance and the current link type,
     * and the result of startUpdate is returned as is.
     */
    public synchronized int ctpUpdateFile(File files, String path) {
        int result;
        if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                if (files == null) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else if (files.exists() == false) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else if (path == null) {
                    result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                } else {
                    File file = new File(files, path);
                    if (file.exists()) {
                        UpdateLauncher updateFirmware = new UpdateLauncher(this, connectType);
                        result = updateFirmware.startUpdate(file, path, true);
                    } else {
                        result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks data as TLV and returns ERR_TLV_FORMAT if the check fails. It then stores path as
     * configDir and replaces the config file: any existing file is deleted and a new one created
     * before the bytes are written. configDir changes before the write, so even a failed write
     * points ctpReadConfig at the new directory.
     */
    public synchronized int ctpWriteConfig(int length, byte[] data, String path) {
        int result;
        if (data == null || length != data.length) {
            result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
        } else if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                TlvHandler checkFormat = new TlvHandler();
                result = checkFormat.checkTlvFormat(data, length);
                if (result != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    return ErrorClass.ErrorCode.ERR_TLV_FORMAT.ordinal();
                }
                configDir = path;
                try {
                    File file = new File(configDir, configFileName);
                    // A file that cannot be deleted, cannot be created or is not writable gives
                    // ERR_WRITE_DATA, as does any exception while writing.
                    if (file.exists() && !file.delete()) {
                        result = ErrorClass.ErrorCode.ERR_WRITE_DATA.ordinal();
                    } else if (!file.createNewFile()) {
                        result = ErrorClass.ErrorCode.ERR_WRITE_DATA.ordinal();
                    } else if (file.canWrite()) {
                        FileOutputStream fos = new FileOutputStream(file);
                        DataOutputStream dos = new DataOutputStream(fos);
                        dos.write(data);
                        dos.flush();
                        dos.close();
                    } else {
                        result = ErrorClass.ErrorCode.ERR_WRITE_DATA.ordinal();
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    result = ErrorClass.ErrorCode.ERR_WRITE_DATA.ordinal();
                }
            }
        }
        return result;
    }

    /**
     * Only validates and queues data; nothing reaches the device until ctpTriggerPayment appends
     * it. The array is kept by reference, so changes the caller makes before the payment are sent.
     * A later call replaces the queued array.
     */
    public synchronized int ctpWriteData(int length, byte[] data) {
        int result;
        if (data == null || length != data.length) {
            result = ErrorClass.ErrorCode.ERR_PARAMETER.ordinal();
        } else if (connectType.equals(ConnectTYpe.NONE)) {
            result = ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal();
        } else {
            result = ensureDeviceVerified();
            if (result == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                TlvHandler checkFormat = new TlvHandler();
                if (checkFormat.checkTlvFormat(data, length) != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    return ErrorClass.ErrorCode.ERR_TLV_FORMAT.ordinal();
                }
                pendingData = data;
                result = ErrorClass.ErrorCode.SUCCESS.ordinal();
            }
        }
        return result;
    }

    /**
     * Stages whose ordinal is kept in status through setStatus and returned by ctpGetStatus. IDLE
     * is the starting value.
     */
    public enum StatusEnum {

        IDLE,
        SELECT_FILE,
        WRITE_FILE,
        CLOSE_FILE,
        IMPORT_FILE,
        RESET_DEVICE,
        UPDATE_FINISHED;
    }
}

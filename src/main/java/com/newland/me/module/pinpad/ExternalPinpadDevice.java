/*
 * Drives an external PIN pad from the host behind the ExternalPinInput interface, and nearly every
 * public method branches on pinpadType. PP60 requests are built as command objects and run through
 * the inherited execute, executeWithTimeout or executeAsync. SP10 and SP100_OVERSEAS requests are
 * framed by hand and exchanged over serialPort, which each exchange opens and configures when
 * needed. SP10 uses ESC-prefixed commands whose payloads are nibble-encoded by bytesToAsciiHex. It
 * keeps its PIN and data working keys in a per-package properties file and caches the last
 * activated key in the activeWk fields so repeated calls can skip commands. SP100_OVERSEAS uses
 * two-character command codes in BCD-length frames and sends ACK after any reply that is not NAK.
 */
package com.newland.me.module.pinpad;

import android.content.Context;
import android.os.Build;

import com.newland.me.SupportMSDAlgorithm;
import com.newland.me.command.pinpad.CommandCodec;
import com.newland.me.command.pinpad.EncryptCommand;
import com.newland.me.command.pinpad.ExtTransmissionCommand;
import com.newland.me.command.pinpad.FileUpdater;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import com.newland.me.command.pinpad.MacCalcCommand;
import com.newland.me.command.pinpad.PinInputCommand;
import com.newland.me.command.pinpad.PortInitCommand;
import com.newland.me.module.serial.SerialModuleImpl;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.AsyncCommandSupport;
import com.newland.mtypex.DeviceSession;
import com.newland.mtypex.message.DeviceMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Holds mutable per-device state: the pad type, port settings, the SP10 key cache and the pending
 * PP60 command. This class has no synchronization, so concurrent calls on one instance can
 * interleave their serial exchanges and cache updates.
 */
public class ExternalPinpadDevice extends AbstractDeviceModule implements ExternalPinInput{

    private DeviceLogger logger = DeviceLoggerFactory.getLogger( ExternalPinpadDevice.class);

    /**
     * Serial link for the SP10 and SP100_OVERSEAS branches, created only by the constructor that
     * takes a Context. sendAndReceive, sendAck and sendAndReadResponse each open it for a single
     * request and close it again on their normal paths.
     */
    private SerialModuleImpl serialPort;
    /**
     * PP60 PIN-entry command kept so that cancelPinInput can cancel it. Both PP60 PIN-entry
     * methods assign it, and cancelPinInput clears it before cancelling.
     */
    private PinInputCommand pendingPinInput;
    /**
     * Port type passed to setPinpadType(type, portType). When it equals PORT_TYPE_SERIAL_2 (value
     * 2), pinPadPortInit configures the port once and the exchanges skip setconfig. With any other
     * value, every exchange reapplies baudRate and serialConfig after opening the port.
     */
    private int serialPortType;
    /**
     * Line speed handed to setconfig. It is 115200 until pinPadPortInit maps a BaudrateType onto
     * it, and an enum value that has no case there leaves the previous speed in place.
     */
    private int baudRate = 115200;

    /**
     * Line-settings string built by pinPadPortInit from the data bits, the parity text and the
     * stop bits, followed by "NN". Its default-charset bytes are what setconfig receives.
     */
    private String serialConfig ="";

    /**
     * Framing bytes with their standard ASCII control values. STX opens a frame and is what the
     * readers scan for. ETX closes a request frame. ACK is written back by sendAck after an
     * accepted reply. A lone NAK is returned by sendAndReceive as a one-byte reply, and callers
     * treat that as failure.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    /**
     * Bytes that the SP100_OVERSEAS encrypt and decrypt payloads add around the padded data: the
     * key index, a mode byte, two length bytes and two trailing bytes. For 16 data bytes the
     * payload is 22 bytes, plus the IV length in CBC mode.
     */
    private static final int FRAME_OVERHEAD = 6;

    /**
     * One-byte arrays so that buildRequestFrame can place each marker with System.arraycopy like
     * the other fields. SIGN_BYTES is the '/' that follows the command code.
     */
    private static final byte[] STX_BYTES = {STX};
    private static final byte[] ETX_BYTES = {ETX};
    private static final byte[] SIGN_BYTES = {'/'};
    private static final byte[] SEPARATOR_BYTES = {'.'};

    /**
     * This class only compares serialPortType with PORT_TYPE_SERIAL_2 and only assigns it
     * PORT_TYPE_ZERO. Several of these constants share the values 1 and 2.
     */
    private static final int PORT_TYPE_USB = 1;
    private static final int PORT_TYPE_SERIAL_2 = 2;
    private static final int PORT_TYPE_SERIAL_3 = 2;
    private static final int PORT_TYPE_SERIAL_4 = 1;
    private static final int PORT_TYPE_SERIAL_5 = 1;
    private static final int  PORT_TYPE_NONE = 0;
    private static final int  PORT_TYPE_SERIAL_6 = 1;
    private static final int  PORT_TYPE_SERIAL_7 = 2;
    private static final int  PORT_TYPE_DEFAULT= 1;
    private static final int PORT_TYPE_ZERO = 0;
    private static final int PORT_TYPE_SERIAL_8 = 1;
    private static final int PORT_TYPE_SERIAL_9 = 2;

    private static final int PORT_TYPE_SERIAL_10 = 5;

    /**
     * Largest chunk that the SP100_OVERSEAS calcMac sends in one "8C" request. Longer padded MAC
     * input is split into a first chunk, middle chunks and a last chunk, each of at most this
     * size.
     */
    private static final int MAX_BLOCK_SIZE = 1024;

    /**
     * Selects the protocol branch in every public operation. It is PP60 until setPinpadType
     * changes it.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    /**
     * Cache of the SP10 key last activated or loaded: algorithm mode byte, master key index, slot
     * and usage. activateWorkingKey and loadWorkingKeyToDevice skip their commands when a request
     * matches. The value -1 and null mark an empty cache, and callers reset all four fields before
     * steps whose commands must reach the pad.
     */
    private int activeWkType = -1;
    private int activeWkIndex = -1;
    private int activeWkSlot = -1;
    private WorkingKeyType activeWkUsage = null;

    /**
     * Supplies the package name that names the key properties file. Only the two-argument
     * constructor sets it.
     */
    private Context context;
    /**
     * Algorithm mode byte used by the SP10 branch of encrypt(WorkingKey, EncryptType, ...). The
     * other SP10 paths pass 0x30, 0x31, 0x32 or 0x33 explicitly.
     */
    private int desMode = 0x31;
    /**
     * Slot for SP10 MAC keys: loadWorkingKey loads MAC keys into it, and the MAC routines encrypt
     * with it. Because it is static, the value is shared by all instances.
     */
    private static int macKeyMode = 1;
    /**
     * Slot for SP10 PIN and data keys, which are loaded from the properties file just before use.
     * encryptWithWorkingKey reloads the data key only when asked for this slot, so MAC blocks sent
     * on macKeyMode use whatever key is already in that slot.
     */
    private static int workingKeySlot = 0;
    /**
     * Chooses the SM4 MAC variant in calcMacByAlgorithm. With 0 it chains block encryptions; with
     * 1 it XORs all blocks first and finishes with two encryptions. Any other value sends SM4
     * requests through the 8-byte DES path. setMacAlg sets it.
     */
    private int macAlgMode = 0;

    /**
     * Leaves serialPort and context null. The PP60 branches reach the device only through the
     * inherited execute methods and read neither field.
     */
    public ExternalPinpadDevice(DeviceSession deviceSession) {
        super(deviceSession);
    }

    /**
     * Creates the serial module on the same session and context. The SP10 and SP100_OVERSEAS
     * branches need it for every exchange.
     */
    public ExternalPinpadDevice(DeviceSession deviceSession,Context context){
        super(deviceSession);
        this.context = context;
        this.serialPort = new SerialModuleImpl(deviceSession,context);
    }


    // XOR of data[offset..lenth], both ends inclusive
    private static final byte xorChecksum(byte[] data, int offset, int lenth) {
        // Example: bytes 01 02 04 with offset 0 and lenth 2 give 01^02^04 = 07. The first byte is
        // read before the loop, so an empty array throws ArrayIndexOutOfBoundsException.
        byte lrc = data[offset];
        for (int i = offset + 1; i <= lenth; i++) {
            lrc = (byte) ((lrc ^ data[i]) & 0xff);
        }
        return lrc;
    }

    /**
     * Writes the low 16 bits big-endian: 300 becomes 01 2C and 60 becomes 00 3C. Higher bits are
     * dropped, so 70000 becomes 11 70. A negative byte widened to int, such as -1, becomes FF FF.
     */
    private static final byte[] shortToBytes(int a) {
        byte[] b = new byte[2];
        b[0] = (byte) (a >> 8 & (0xff));
        b[1] = (byte) (a & 0xff);
        return b;
    }


    /**
     * The path is relative, so the file resolves against the process working directory.
     * loadParamFromFile and saveParamToFile both append the package name plus ".properties" to it.
     */
    private static final String PARAM_DIR = "data"+
            File.separator+"share"+
            File.separator+ "ParameterFile"+
            File.separator;

    /**
     * Returns the hex string stored under wkType. It returns null when the key is absent or when
     * the file cannot be opened or read, since FileNotFoundException is an IOException. The keys
     * read are PININPUT, PININPUT_SM4, DATAENCRYPT and DATAENCRYPT_SM4, which loadWorkingKey
     * writes through saveParamToFile.
     */
    private String loadParamFromFile(String wkType) {
        logger.debug("wkType:"+wkType + "context:"+context.getPackageName());
        File file = new File(PARAM_DIR, context.getPackageName() +".properties");

        Properties pps = new Properties();
        InputStream in = null;
        String wkValue = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            pps.load(in);
            wkValue = pps.getProperty(wkType);
            logger.debug("wkType:"+wkType + "loaded:"+(wkValue != null));
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            wkValue = null;
        }
        return wkValue;
    }

    /**
     * Stores one key/value pair in the per-package properties file and keeps every other key. It
     * returns false on any IOException. Missing directories are created and opened to all users
     * for reading, writing and traversal.
     */
    private boolean saveParamToFile(String wkType, String wkValue) {
        boolean rtValue = true;
        InputStream in;
        try {
            logger.debug("wkType:" + wkType + "context:" + context.getPackageName());
            File file = new File(PARAM_DIR, context.getPackageName() + ".properties");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.getParentFile().setWritable(true, false);
                file.getParentFile().setReadable(true, false);
                file.getParentFile().setExecutable(true, false);
                file.createNewFile();
            }
            // Each permission is first withdrawn from everyone and then granted to the owner only.
            // The file ends up readable and writable by its owner and executable by nobody.
            file.setExecutable(false, false);
            file.setWritable(false, false);
            file.setWritable(true, true);
            file.setReadable(false, false);
            file.setReadable(true, true);

            Properties properties = new Properties();
            in = new FileInputStream(file);
            properties.load(in);
            // Opening this output stream truncates the file, which is why properties.load has
            // already run. Reversing the two steps would lose every key except wkType.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            properties.setProperty(wkType, wkValue);
            properties.store(fileOutputStream, "Update " + wkType + " data");
            in.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            rtValue = false;
        }
        return rtValue;
    }

    /**
     * Encrypts data on an SP100_OVERSEAS pad with command "80" and returns the result bytes from
     * the reply. The payload is: key index, the byte 0x02, a 2-byte length, the data zero-padded
     * to a multiple of 8, then 1 and 0. Eight data bytes give a 14-byte payload. The wait is five
     * read attempts.
     */
    private byte[] encryptDataByPinpad(EncryptAlgorithm algorithm, int wkIndex, byte[] data) {
        byte[] MKSK_COMMAND = new byte[]{'8','0'};
        String DATA;
        if(data == null){
            DATA = null;
        }else {
            DATA = ISOUtils.hexString(padTo8Bytes(data));
        }
        logger.debug(""+DATA);
        byte[] COMMAND = ISOUtils.hex2byte(DATA);

        byte[] dataBuffer = new byte[FRAME_OVERHEAD + COMMAND.length];

        dataBuffer[0] = (byte) wkIndex;
        dataBuffer[1] = STX;

        byte[] length = ISOUtils.intToBytes(COMMAND.length,2,true);
        System.arraycopy(length, 0, dataBuffer, 2, length.length);

        System.arraycopy(COMMAND,0 ,dataBuffer , 4 , COMMAND.length);

        dataBuffer[COMMAND.length+4] = 1;
        dataBuffer[COMMAND.length+5] = 0;
        byte[] resultData = sendAndReceive(MKSK_COMMAND, dataBuffer, 5);
        // A null reply covers a read timeout, a short read or a frame whose bounds check failed. A
        // NAK reply is the one-byte array sendAndReceive returns for NAK. Both throw
        // DeviceRTException with code -103 before any ACK is sent.
        if (resultData == null || resultData[0] == NAK) {
            logger.debug("" + (resultData == null?"null" : ISOUtils.hexString(resultData)));
            throw new DeviceRTException(-103, "Encrypt data failed,res=" + (resultData == null?"null" : ISOUtils.hexString(resultData)));
        } else {
            logger.debug("" + (resultData == null?"null" : ISOUtils.hexString(resultData)));
            sendAck();
            byte[] tmpCmd = new byte[2];
            tmpCmd[0] = resultData[0];
            tmpCmd[1] = resultData[1];
            if (!Arrays.equals(tmpCmd, new byte[0])) {
                throw new DeviceRTException(-103, "Encrypt data failed,res=" +  (resultData == null?"null" : ISOUtils.hexString(resultData)));
            }
            byte[] answerCode = new byte[2];
            answerCode[0] = resultData[4];
            answerCode[1] = resultData[5];
            if (Arrays.equals(answerCode, new byte[0])) {
                byte[] dataLength = new byte[2];
                System.arraycopy(resultData, 6, dataLength, 0,dataLength.length);
                logger.debug("数据加密结果长度" + (dataLength == null?"null" : ISOUtils.hexString(dataLength)));
                logger.debug(""+(ISOUtils.bytesToInt(dataLength, 0, 2, true)));

                // The result length comes from reply bytes 6 and 7 and the result is copied from
                // byte 8. With length bytes 00 10, the result is the 16 bytes at offsets 8 to 23.
                // A reply shorter than that makes System.arraycopy throw.
                byte[] rsp = new byte[(ISOUtils.bytesToInt(dataLength, 0, 2, true))] ;
                System.arraycopy(resultData, 8, rsp, 0,(ISOUtils.bytesToInt(dataLength, 0, 2, true)));
                return rsp;
            }
            logger.error("");
            // Answer codes 02, 42, 43 and 45 are turned into text for the exception message, and
            // any other code is reported as "Error". The method therefore never returns normally
            // along this path.
            String errorCode;
            String answerCode1 = new String(answerCode);
            if("02".equals(answerCode1)){
                errorCode = "General error";
            }else if("42".equals(answerCode1)){
                errorCode = "bad key tag";
            }else if("43".equals(answerCode1)){
                errorCode = "bad key index";
            }else if("45".equals(answerCode1)){
                errorCode = "bad data length ";
            }else{
                errorCode = "Error";
            }
            throw new DeviceRTException(-103, "Encrypt data failed: AnswerCode = " + answerCode1 +"ERROR = " + errorCode +",res="+ (resultData == null?"null" : ISOUtils.hexString(resultData)));
        }
    }


    /**
     * Sends one request and returns one of three things: the body of the first STX frame that
     * comes back, a one-byte {NAK} array, or null. SP100_OVERSEAS requests go out through
     * buildRequestFrame with the two-byte command code; all others go through wrapShortFrame,
     * which ignores commandType. timeoutSec is a budget of one-byte read attempts rather than a
     * clock. With 5, five bytes can be examined, and the sixth read ends the wait with null.
     */
    private byte[] sendAndReceive(byte[] commandType, byte[] data, int timeoutSec) {


        // Each exchange opens the port itself. Unless the port type is PORT_TYPE_SERIAL_2, whose
        // settings pinPadPortInit applied once, the stored speed and line settings are reapplied
        // here.
        serialPort.open();
        if(serialPortType != PORT_TYPE_SERIAL_2){
            serialPort.setconfig(baudRate, 0, serialConfig.getBytes());
        }

        logger.debug("data:" + (data == null?"null" : ISOUtils.hexString(data)));

        byte[] tmp;
        byte[] sendbuf;
        if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            sendbuf = buildRequestFrame(commandType, data);
        }else {
            sendbuf = wrapShortFrame(data);
        }
        logger.debug("send:" + ISOUtils.hexString(sendbuf));
        serialPort.clearInputBuffer(new byte[]{0x00});
        serialPort.write(sendbuf, sendbuf.length, 0);

        byte[] resultData = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int currentIndex = 0;
        if (commandType != null && Arrays.equals(new byte[]{commandType[0], commandType[1]} , new byte[0])) {
            return resultData;
        } else {
            // A zero-length data array is still written, but the method then returns null at once
            // without reading any reply.
            if (Arrays.equals(data, new byte[0])) {
                return resultData;
            } else {

                while (true) {
                    currentIndex++;
                    byte[] rx = new byte[1];
                    int tmpLen = serialPort.read(rx, 1, 1);
                    if (currentIndex > timeoutSec) {
                        logger.debug("read timeout");
                        serialPort.close();
                        return resultData;
                    }
                    if (tmpLen < 0 || tmpLen != 1) {
                        continue;
                    }
                    if (commandType != null && Arrays.equals(new byte[]{commandType[0], commandType[1]} , new byte[0]) && rx[0] == ACK) {
                        logger.debug("----" + ISOUtils.hexString(new byte[]{commandType[0], commandType[1]}));
                        logger.debug("-----" + rx[0]);
                        if (Arrays.equals(new byte[]{commandType[0], commandType[1]} , new byte[0]) && rx[0] == ACK) {
                            serialPort.close();
                            return rx;
                        }
                    }
                    // A NAK before any STX ends the exchange at once, and callers test
                    // resultData[0] == NAK to catch it. Bytes other than NAK and STX are skipped
                    // but still count against timeoutSec.
                    if (rx[0] == NAK) {
                        serialPort.close();
                        return rx;
                    }
                    if (rx[0] == STX) {
                        try {
                            bos.write(rx);
                        } catch (IOException e) {
                            logger.error("bos write excetion", e);
                            serialPort.close();
                            return null;
                        }
                        byte[] leftLengthBuffer = new byte[2];
                        // The two length bytes are read in one call with the caller's timeoutSec,
                        // unlike the one-byte polling used to find STX. Fewer than two bytes
                        // returns null.
                        tmpLen = serialPort.read(leftLengthBuffer, 2, timeoutSec);
                        if (tmpLen != 2) {
                            serialPort.close();
                            return null;
                        }
                        try {
                            bos.write(leftLengthBuffer);
                        } catch (IOException e) {
                            logger.error("bos write excetion", e);
                            serialPort.close();
                            return null;
                        }
                        // SP100_OVERSEAS sends the length as four BCD digits; the other types send
                        // a big-endian binary count. So bytes 00 25 mean 25 for SP100_OVERSEAS and
                        // 37 otherwise.
                        int dataSize = 0;
                        if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                            dataSize = ISOUtils.bcdToInt(leftLengthBuffer,0,4,true);
                        }else {
                            dataSize = ((leftLengthBuffer[0] & 0xff) << 8) + (leftLengthBuffer[1] & 0xff);
                        }

                        // Reads the body plus one trailing byte in chunks of at most 1024, each
                        // with the full timeoutSec. For dataSize 2000 that is reads of 1024 and
                        // 977 bytes. Any short read returns null.
                        for (int j = 0; j < dataSize + 1; j += 1024) {
                            int length = (dataSize + 1 - j) >= 1024 ? 1024 : (dataSize + 1 - j);


                            byte[] rxBuffer = new byte[length];
                            tmpLen = serialPort.read(rxBuffer, length, timeoutSec);
                            if (tmpLen != length) {
                                serialPort.close();
                                return null;
                            }
                            try {
                                bos.write(rxBuffer);
                            } catch (IOException e) {
                                logger.error("bos write excetion", e);
                                serialPort.close();
                                return null;
                            }
                        }
                        byte[] everything = bos.toByteArray();
                        if (everything == null) {
                            serialPort.close();
                            return null;
                        } else {
                            logger.debug("recv:" + (everything == null?"null" : ISOUtils.hexString(everything)) + "" + everything.length);
                            // The buffer always starts with the STX written above, so the search
                            // stops at index 0. The bounds checks then require the whole declared
                            // body and the trailing byte to be present before anything is copied.
                            int STXIndex = 0;
                            while (STXIndex < everything.length) {
                                if (everything[STXIndex] == STX) {
                                    break;
                                } else {
                                    STXIndex++;
                                }
                            }

                            if (STXIndex + 2 + 1 > everything.length) {

                                serialPort.close();
                                return null;
                            }

                            tmp = new byte[2];

                            tmp[0] = everything[STXIndex + 1];
                            tmp[1] = everything[STXIndex + 2];
                            int dataLength;
                            if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                                dataLength = ISOUtils.bcdToInt(tmp,0,4,true);
                            }else {
                                dataLength = (((tmp[0] & 0xff) << 8) + (tmp[1] & 0xff));
                            }

                            if (STXIndex + 2 + dataLength + 1 + 1 > everything.length) {
                                serialPort.close();
                                return null;
                            }
                            // The returned body excludes STX, the two length bytes and the
                            // trailing byte. For a non-SP100 frame 02 00 03 41 42 43 xx, the
                            // result is 41 42 43.
                            resultData = new byte[dataLength];
                            System.arraycopy(everything, STXIndex + 2 + 1, resultData, 0, dataLength);
                            serialPort.close();
                            return resultData;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a single ACK in its own open, configure and close cycle. The SP100_OVERSEAS callers
     * send it after any reply that is neither null nor NAK, before they look at the answer code.
     */
    private void sendAck() {
        serialPort.open();
        if(serialPortType != PORT_TYPE_SERIAL_2){
            serialPort.setconfig(baudRate, 0, serialConfig.getBytes());
        }
        serialPort.clearInputBuffer(new byte[]{0x00});
        serialPort.write(new byte[]{ACK}, 1, 0);
        serialPort.close();
    }

    /**
     * Zero-pads to the next multiple of 8. When the length already is a multiple, it returns the
     * same array object rather than a copy. Example: 13 bytes become 16 with three zero bytes; 16
     * bytes come back unchanged; an empty array stays empty; null gives null.
     */
    private byte[] padTo8Bytes(byte[] data) {
        byte[] result = null;
        if (data == null) {
            result = null;
        } else {
            try{
                int length = data.length % 8;
                if (length == 0) {
                    result = data;
                } else {
                    byte[] padded = new byte[data.length + (8 - length)];
                    System.arraycopy(data, 0, padded, 0, data.length);
                    for (int i = 0; i < 8 - length; i++) {
                        padded[data.length + i] = ISOUtils.hex2byte("00")[0];
                    }
                    result = padded;
                }
            }catch (Exception e) {
                e.printStackTrace();
                logger.error("" + e);
            }
        }
        return result;
    }

    /**
     * Same as padTo8Bytes with a 16-byte block, and used by the SM4 paths. Twenty bytes become 32
     * with twelve zero bytes, and 16 or 32 bytes come back as the same array.
     */
    private byte[] padTo16Bytes(byte[] data) {
        byte[] result = null;
        if (data == null) {
            result = null;
        } else {
            try{
                int length = data.length % 16;
                if (length == 0) {
                    result = data;
                } else {
                    byte[] padded = new byte[data.length + (16 - length)];
                    System.arraycopy(data, 0, padded, 0, data.length);
                    for (int i = 0; i < 16 - length; i++) {
                        padded[data.length + i] = ISOUtils.hex2byte("00")[0];
                    }
                    result = padded;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("" + e);
            }
        }
        return result;
    }

    // STX, BCD length, 2-byte command, '/', body, ETX, LRC over everything between STX and LRC
    private byte[] buildRequestFrame(byte[] commandType, byte[] data) {
        // The base of 6 counts STX, the two length bytes, the two command bytes and '/'; the
        // buffer then adds ETX and the LRC. The length field is the data length plus 3 (command
        // and '/') as four BCD digits. So 14 data bytes give 00 17 and a 22-byte frame.
        // commandType must hold at least two bytes or the copy throws.
        int length = 6;
        if (data != null) {
            length += data.length;
        }

        byte[] buffer = new byte[length + 1  + 1 ];

        logger.debug("start make request payload...");
        int pos = 0;

        logger.debug("" + Dump.getHexDump(STX_BYTES) + "]");
        System.arraycopy(STX_BYTES, 0, buffer, pos, 1);
        pos += 1;

        if (data != null) {
            // Null data still yields a length field of 3 for the command code and '/', so a
            // request with no body is an 8-byte frame.
            byte[] dataLengthByte = ISOUtils.intToBCD(data.length + 3,4,true);
            System.arraycopy(dataLengthByte, 0, buffer, pos, 2);
            pos += 2;
            logger.debug("pack up len[" + Dump.getHexDump(dataLengthByte) + "]");
        }else{
            byte[] dataLengthByte = ISOUtils.intToBCD(3,4,true);
            System.arraycopy(dataLengthByte, 0, buffer, pos, 2);
            pos += 2;
            logger.debug("pack up len[" + Dump.getHexDump(dataLengthByte) + "]");
        }

        logger.debug("pack up cmd[" + Dump.getHexDump(commandType) + "]");
        System.arraycopy(commandType, 0, buffer, pos, 2);
        pos += 2;

        logger.debug("pack up signedSymbol[" + Dump.getHexDump(SIGN_BYTES) + "]");
        System.arraycopy(SIGN_BYTES, 0, buffer, pos, SIGN_BYTES.length);
        pos += SIGN_BYTES.length;

        if (data != null) {
            logger.debug("pack up body[" + Dump.getHexDump(data) + "]");
            System.arraycopy(data, 0, buffer, pos, data.length);
            pos += data.length;
        }

        logger.debug("" + Dump.getHexDump(ETX_BYTES) + "]");
        System.arraycopy(ETX_BYTES, 0, buffer, pos, 1);
        pos += 1;

        // The LRC covers everything after STX up to and including ETX. For command "80" with no
        // data, the covered bytes are 00 03 38 30 2F 03, and their XOR is 27.
        byte[] lrcData = new byte[buffer.length - 1 - 1];

        System.arraycopy(buffer, 1, lrcData, 0, lrcData.length);

        logger.debug("pack up lrcData[" + Dump.getHexDump(lrcData) + "]");
        byte[] lrc = calcLrc(lrcData);
        logger.debug("" + Dump.getHexDump(lrc) + "]");
        System.arraycopy(lrc, 0, buffer, pos, 1);
        logger.debug("make payload finish...[" + Dump.getHexDump(buffer) + "],total len:" + buffer.length);
        return buffer;

    }

    // STX, 2-byte length, 3-byte prefix, payload, XOR checksum, ETX
    private byte[] wrapShortFrame(byte[] data) {

        // Layout: STX at index 0; a big-endian length at 1-2 that counts the three prefix bytes
        // plus the payload; the prefix at 3-5; the payload from 6; then the checksum and ETX. A
        // 17-byte payload gives length 00 14 and a 25-byte frame.
        byte[] frame = new byte[data.length + 3 + 1 + 2 + 1 + 1];
        frame[0] = STX;
        System.arraycopy(shortToBytes(data.length + 3), 0, frame, 1, 2);
        System.arraycopy(new byte[]{}, 0, frame, 3, 3);
        System.arraycopy(data, 0, frame, 6, data.length);
        byte[] data1 = new byte[data.length + 3];
        System.arraycopy(new byte[]{}, 0, data1, 0, 3);
        System.arraycopy(data, 0, data1, 3, data.length);

        // The checksum covers the prefix and the payload but not STX or the length. xorChecksum
        // takes an inclusive end index, hence data1.length - 1.
        byte xorResult = xorChecksum(data1, 0, data1.length - 1);
        logger.debug("" + (data1 == null?"null" : ISOUtils.hexString(data1)));
        frame[data.length + 6] = xorResult;
        frame[data.length + 7] = ETX;
        return frame;
    }

    // Sends a framed command and waits for an STX framed answer; throws on timeout
    private byte[] sendAndReadResponse(byte[] data, int timeoutSec) {

        // Unlike wrapShortFrame, this frame has no prefix: STX, a big-endian length equal to
        // data.length, the data, its XOR, then ETX. Replies are parsed with the binary length
        // whatever pinpadType is, and every byte before STX is skipped, NAK included. The wait
        // counts read attempts: the read after the timeoutSec-th throws ProcessTimeoutException
        // even if it delivered STX. startPinInputRaw and startExternalPlainPinInput catch that
        // exception and reset the pad.
        serialPort.open();
        if(serialPortType != PORT_TYPE_SERIAL_2){
            serialPort.setconfig(baudRate, 0, serialConfig.getBytes());
        }
        byte[] frame = new byte[1 + 2 + data.length + 1 + 1];
        int idx = 0;
        frame[idx++] = STX;
        byte[] len = shortToBytes(data.length);
        System.arraycopy(len, 0, frame, idx, len.length);
        idx += len.length;
        System.arraycopy(data, 0, frame, idx, data.length);
        idx += data.length;
        byte xorResult = xorChecksum(data, 0, data.length - 1);
        logger.debug("" + (data == null?"null" : ISOUtils.hexString(data)));
        frame[idx++] = xorResult;
        frame[idx++] = ETX;
        logger.debug("send:" + ISOUtils.hexString(frame));
        serialPort.clearInputBuffer(new byte[]{0x00});
        serialPort.write(frame, frame.length, 0);

        byte[] resultData = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int currentIndex = 0;

        logger.debug("count:" + currentIndex);
        while (true) {
            byte[] rx = new byte[1];
            int tmpLen = serialPort.read(rx, 1, 1);
            currentIndex++;
            logger.debug("count:" + currentIndex);
            if (currentIndex > timeoutSec) {
                logger.debug("read timeout");
                serialPort.close();
                throw new ProcessTimeoutException("读串口数据超时");
            }

            if (tmpLen < 0 || tmpLen != 1) {
                continue;
            }

            if (rx[0] == STX) {
                try {
                    bos.write(rx);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                break;
            }
        }

        // After STX, the rest is read with the same all-or-nothing chunking as sendAndReceive: two
        // length bytes, then the body plus one trailing byte. Any short read closes the port and
        // returns null.
        byte[] leftLengthBuffer = new byte[2];
        if (serialPort.read(leftLengthBuffer, 2, timeoutSec) != 2) {
            serialPort.close();
            return null;
        }
        try {
            bos.write(leftLengthBuffer);
        } catch (IOException e) {
            logger.error("bos write excetion", e);
            serialPort.close();
            return null;
        }
        int dataSize =((leftLengthBuffer[0] & 0xff) << 8) + (leftLengthBuffer[1] & 0xff);

        for (int j = 0; j < dataSize + 1; j += 1024) {
            int length = (dataSize + 1 - j) >= 1024 ? 1024 : (dataSize + 1 - j);

            byte[] rxBuffer = new byte[length];
            int tmpLen = serialPort.read(rxBuffer, length, timeoutSec);
            if (tmpLen != length) {
                serialPort.close();
                return null;
            }
            try {
                bos.write(rxBuffer);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.close();
                return null;
            }
        }
        byte[] everything = bos.toByteArray();
        if (everything == null) {
            serialPort.close();
            return null;
        } else {
            logger.debug("recv:" + (everything == null?"null" : ISOUtils.hexString(everything)) + "" + everything.length);
            int STXIndex = 0;
            while (STXIndex < everything.length) {
                if (everything[STXIndex] == STX) {
                    break;
                } else {
                    STXIndex++;
                }
            }

            if (STXIndex + 2 + 1 > everything.length) {

                serialPort.close();
                return null;
            }

            byte[] tmp = new byte[2];

            tmp[0] = everything[STXIndex + 1];
            tmp[1] = everything[STXIndex + 2];
            int length = (((tmp[0] & 0xff) << 8) + (tmp[1] & 0xff));

            if (STXIndex + 2 + length + 1 + 1 > everything.length) {
                serialPort.close();
                return null;
            }

            // Only the body is returned. The SP10 callers run their status checks on its last
            // byte.
            resultData = new byte[length];
            System.arraycopy(everything, STXIndex + 2 + 1, resultData, 0, length);
            serialPort.close();
        }
        return resultData;
    }


    /**
     * XOR of every byte in data, returned as a one-element array. The first step already reads
     * data[1], so data needs at least two bytes. buildRequestFrame always passes at least six.
     */
    private byte[] calcLrc(byte[] data) {
        byte lrc = data[0];
        int i = 0;
        while (true) {
            lrc = (byte) (lrc ^ data[++i]);
            if (i >= data.length - 1) {
                return new byte[]{lrc};
            }
        }
    }

    /**
     * Runs a whole SP10 PIN entry and reports each outcome to listener instead of returning it.
     * First the PIN key hex is read from the properties file: PININPUT for mode 0x31, PININPUT_SM4
     * otherwise. That key is loaded into workingKeySlot, the cache is cleared, the key is
     * activated, the length range is set, then the PAN command and the entry request go out.
     * Exceptions raised before the try block propagate; the startExternalPinInput callers turn
     * them into error events.
     */
    public void startPinInputRaw(int desMode, int minLen, int maxLen,int wkIndex,String panBlock, int timeout, DeviceEventListener<PinInputEvent> listener) {
        String PININPUT_DATA;
        if(desMode == 0x31){
            PININPUT_DATA = loadParamFromFile("PININPUT");
        }else{
            PININPUT_DATA = loadParamFromFile("PININPUT_SM4");
        }

        if (PININPUT_DATA == null || PININPUT_DATA.length() == 0) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
        } else {
            // The hex key string becomes raw bytes. loadWorkingKeyToDevice accepts only 8 or 16
            // bytes, that is 16 or 32 hex characters in the file.
            boolean wkIsTrue = loadWorkingKeyToDevice(desMode, wkIndex, workingKeySlot, ISOUtils.hex2byte(PININPUT_DATA), WorkingKeyType.PININPUT);

            if(!wkIsTrue){
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            }else{
                // Clearing the cache makes activateWorkingKey send its command even though
                // loadWorkingKeyToDevice has just recorded the same key.
                activeWkType = -1;
                activeWkIndex = -1;
                activeWkSlot = -1;
                activeWkUsage = null;
                boolean airesult = activateWorkingKey(desMode,wkIndex, workingKeySlot);
                boolean plnresult = setPinLengthRange(minLen, maxLen);

                if (!airesult) {
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
                } else if (!plnresult) {
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
                } else {
                    // wkIndex is range-checked only here, after the key load, activation and
                    // length commands have already been sent with it.
                    if (wkIndex < 0 || wkIndex > 167) {
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("主密钥索引不在0-167范围内")), null);
                    } else {
                        // The PAN is right-padded with '0' to 16 characters, or replaced by
                        // sixteen zeros when absent. Then the 12 characters ending one before the
                        // last are kept. "1234567890123456" gives "456789012345". A 19-character
                        // PAN keeps characters 6 to 17. "12345" becomes "1234500000000000" and
                        // then "450000000000".
                        if(panBlock == null || "".equals(panBlock)){
                            logger.debug("不带主账号加密");
                            panBlock = "0000000000000000";
                        }else{
                            if(panBlock.length()<16){
                                int panBlockLength = 16 - panBlock.length();
                                for (int i = 0; i < panBlockLength; i++) {
                                    panBlock+="0";
                                }
                            }
                        }
                        logger.debug("完整的的卡号："+panBlock);
                        panBlock = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
                        logger.debug("截取后的卡号："+panBlock);
                        logger.debug("截取后的卡号："+panBlock.getBytes().length);
                        byte[] panDATA = panBlock.getBytes();

                        // Command layout: ESC, 'X', '0', the 12 PAN characters, CR, LF, 17 bytes
                        // in all.
                        byte[] wkEncryptCommand = new byte[1 + 1 + 1 + 12 + 2];

                        wkEncryptCommand[0] = 0x1B;
                        wkEncryptCommand[1] = 0x58;
                        wkEncryptCommand[2] = 0x30;
                        System.arraycopy(panDATA, 0, wkEncryptCommand, 3, 12);
                        wkEncryptCommand[15] = 0x0D;
                        wkEncryptCommand[16] = 0x0A;

                        // The timeout in seconds becomes the read-attempt budget of
                        // sendAndReceive. A null result, meaning no frame or a failed read, ends
                        // the entry with an error event.
                        byte[] wkEncryptPAN = sendAndReceive(null,wkEncryptCommand,timeout);

                        if (wkEncryptPAN==null) {
                            listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                        }else{
                            // The entry request carries the timeout as two big-endian bytes, so 60
                            // seconds gives C0 02 00 3C 00 01.
                            byte[] timeoutBytes = shortToBytes(timeout);
                            try {
                                byte[] rspPinInputCode = sendAndReadResponse(new byte[]{(byte)0xC0, 0x02, timeoutBytes[0], timeoutBytes[1], 0x00, 0x01}, timeout);

                                logger.debug("" + (rspPinInputCode==null?"null" : ISOUtils.hexString(rspPinInputCode)));
                                if (rspPinInputCode != null && !Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]} , new byte[0])) {
                                    if (Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]} , new byte[0])) {
                                        logger.debug("");
                                        listener.onEvent(new PinInputEvent(0, null, null), null);
                                    } else if (Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]} , new byte[0])) {
                                        logger.debug("");
                                        // In the branch that fetches the PIN block, three requests
                                        // follow. The second reply gives the block length in its
                                        // last byte. The third request asks for that many
                                        // characters, and the last PIN_POT_LENGTH bytes of its
                                        // reply are decoded by asciiHexToBytes. Sixteen characters
                                        // give an 8-byte block.
                                        byte[] pinPotLength = sendAndReadResponse(new byte[]{(byte)0xC0, 0x02, timeoutBytes[0], timeoutBytes[1], 0x00, 0x01}, timeout);
                                        byte PIN_POT_LENGTH = pinPotLength[pinPotLength.length - 1];
                                        logger.debug("" + PIN_POT_LENGTH);
                                        byte[] commandIntToLength = shortToBytes(PIN_POT_LENGTH);

                                        byte[] resPinpad = sendAndReadResponse(new byte[]{(byte)0xC0, 0x02, timeoutBytes[0], timeoutBytes[1], commandIntToLength[0], commandIntToLength[1]}, timeout);
                                        logger.debug("" + (resPinpad==null?"null" : ISOUtils.hexString(resPinpad)));

                                        byte[] Pin_Block = new byte[PIN_POT_LENGTH];

                                        System.arraycopy(resPinpad,(resPinpad.length-PIN_POT_LENGTH),Pin_Block,0,PIN_POT_LENGTH);

                                        listener.onEvent(new PinInputEvent(PIN_POT_LENGTH,asciiHexToBytes(Pin_Block,PIN_POT_LENGTH),null), null);
                                        logger.debug("加密后的密码："+ (asciiHexToBytes(Pin_Block,PIN_POT_LENGTH) == null?"null":ISOUtils.hexString(asciiHexToBytes(Pin_Block,PIN_POT_LENGTH))));

                                    } else if (Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]} , new byte[0])) {
                                        logger.debug("");
                                        listener.onEvent(new PinInputEvent(), null);
                                    } else {
                                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                                    }
                                } else {
                                    logger.debug("");
                                    listener.onEvent(new PinInputEvent(), null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.getCause();
                                // fillInStackTrace returns the exception itself, so this is an
                                // instanceof test on e. A ProcessTimeoutException from
                                // sendAndReadResponse resets the pad twice and then reports a
                                // timeout. Any other failure resets once and reports the exception
                                // text.
                                if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                                    resetPinpad();
                                    resetPinpad();

                                    listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);

                                } else {
                                    resetPinpad();
                                    listener.onEvent(new PinInputEvent(new DeviceInvokeException("" + e)), null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an empty command and ignores the reply. It always returns true unless an exception
     * propagates, so callers cannot tell a failed reset from the result.
     */
    public boolean resetPinpad(){
        byte commandReset[] = new byte[]{};
        logger.debug("");
        sendAndReceive(null,commandReset,5);
        return true;
    }

    /**
     * Builds ESC 'R', then the mode byte as two nibble characters, then CR LF. limitLength 5 gives
     * 1B 52 41 46 0D 0A. A negative value sends an empty command instead. It returns true only
     * when the follow-up status read passes its check. loadMasterKeyToDevice calls this with the
     * master key index and ignores the result.
     */
    public boolean setPinInputMode(int limitLength) {
        byte CommandPINInputMode[];
        if(limitLength >= 0){
            CommandPINInputMode = new byte[1+1+2+2];
            CommandPINInputMode[0] = 0x1B;
            CommandPINInputMode[1] = 0x52;
            byte[] mode = new byte[1];
            mode[0] = (byte)limitLength;
            System.arraycopy(bytesToAsciiHex(mode,1),0,CommandPINInputMode,2,2);
            CommandPINInputMode[4] = 0x0D;
            CommandPINInputMode[5] = 0x0A;
        }else {
            CommandPINInputMode = new byte[]{};
        }
        byte[] rspPINInputModeCode = sendAndReceive(null,CommandPINInputMode,5);
        if(rspPINInputModeCode==null){
            logger.error("");
            return false;
        }else{
            byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);
            if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                logger.debug("");
                return true;
            }else{
                logger.debug("" + (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                return false;
            }
        }
    }

    /**
     * Sends the maximum first and the minimum second, each followed by a status read, and returns
     * true only when both pass. A failure on the maximum skips the minimum. maxLen must exceed
     * minLen, and minLen must lie in 0-30; maxLen has no bound of its own. So (4, 12) and (4, 40)
     * pass, while (6, 6) and (-1, 4) fail.
     */
    public boolean setPinLengthRange(int minLen,int maxLen){
        byte[] commandGetPinPotLenMax;
        byte[] commandGetPinPotLenMin;

        if(maxLen > minLen  ){
            if(minLen >= 0 && minLen <= 30 && minLen >= 0 && minLen <= 30){
                commandGetPinPotLenMax = new byte[2+1+2];

                System.arraycopy(new byte[]{},0,commandGetPinPotLenMax,0,2);
                commandGetPinPotLenMax[2]=(byte)maxLen;
                System.arraycopy(new byte[]{},0,commandGetPinPotLenMax,3,2);

                byte[] rspGetPinPotLenMax = sendAndReceive(null,commandGetPinPotLenMax,5);
                if(rspGetPinPotLenMax==null){
                    logger.error("");
                    return false;
                }else{
                    byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);
                    if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                        logger.debug("设置最大密码长度成功");
                    }else{
                        logger.debug("设置最大密码长失败，结果"+ (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                        return false;
                    }
                }
                commandGetPinPotLenMin = new byte[2+1+2];

                System.arraycopy(new byte[]{},0,commandGetPinPotLenMin,0,2);
                commandGetPinPotLenMin[2]=(byte)minLen;
                System.arraycopy(new byte[]{},0,commandGetPinPotLenMin,3,2);

                byte[] rspGetPinPotLenMin = sendAndReceive(null,commandGetPinPotLenMin,5);
                if(rspGetPinPotLenMin==null){
                    logger.error("");
                    return false;
                }else{
                    byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);
                    if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                        logger.debug("设置最小密码长度成功");
                        return true;
                    }else{
                        logger.debug("设置最小密码长度失败，响应结果"+ (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                        return false;
                    }
                }
            }else{
                logger.debug("");
                return false;
            }
        }else{
            logger.debug("");
            return false;
        }
    }

    /**
     * Sends ESC 'A' with the index, slot and mode bytes unless mode, index and slot all match the
     * cache; usage is not compared. The cache is written before sending, so a later call with the
     * same three values returns true without contacting the pad, whatever this call's outcome.
     * Example: with (0x31, 3, 0) cached, the same values return true at once, while (0x31, 3, 1)
     * sends a new activation.
     */
    public boolean activateWorkingKey(int desMode, int wkIndex, int wkSlot){
        logger.debug("activeWorkingKey" + "对象:" + activeWkType + "" + activeWkIndex + "" + activeWkSlot + ":" + activeWkUsage);
        if (desMode != activeWkType || wkIndex != activeWkIndex || wkSlot != activeWkSlot) {
            activeWkType = desMode;
            activeWkIndex = wkIndex;
            activeWkSlot = wkSlot;
            byte[] commandActivateWK = new byte[1+1+1+1+1+2];
            commandActivateWK[0] = 0x1B;
            commandActivateWK[1] = 0x41;
            commandActivateWK[2] = (byte)wkIndex;
            commandActivateWK[3] = (byte)wkSlot;
            commandActivateWK[4] = (byte)desMode;
            System.arraycopy(new byte[]{},0,commandActivateWK,5,2);
            logger.debug("激活工作密钥的数据：" +ISOUtils.hexString(commandActivateWK));
            byte[] rspActivateWKCode = sendAndReceive(null,commandActivateWK,5);

            if(rspActivateWKCode==null){
                logger.error("");
                return false;
            }else{
                byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);
                if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                    logger.debug("激活工作密钥成功");
                    return true;
                }else{
                    logger.debug("" + (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                    return false;
                }
            }
        }else{
            return true;
        }
    }

    /**
     * Loads a working key into an SP10 slot unless mode, index, slot and usage all match the
     * cache. For every usage except MAC the cache is set first, so the activateWorkingKey call
     * below finds a match and sends nothing. MAC loads leave the cache as it was, so their
     * activation goes out whenever it differs. Keys must be 8 or 16 bytes; a 16-byte key becomes
     * 32 nibble characters in a 39-byte ESC 'S' command.
     */
    public boolean loadWorkingKeyToDevice(int desMode,int wkIndex,int wkSlot,byte[] workingKey,WorkingKeyType workingKeyType){
        logger.debug("loadWorkingKey" + "对象:" + activeWkType + "" + wkIndex + "" + wkSlot + ":" + activeWkUsage);
        if(desMode == activeWkType && wkIndex == activeWkIndex && wkSlot ==activeWkSlot && workingKeyType.equals(activeWkUsage)){
            logger.debug("工作密钥已安装");
            return true;
        }else{
            if (workingKeyType != WorkingKeyType.MAC) {
                activeWkType = desMode;
                activeWkIndex = wkIndex;
                activeWkSlot = wkSlot;
                activeWkUsage = workingKeyType;
            }
            if(workingKey.length != 8 && workingKey.length != 16){
                logger.error("-----------参数错误,密钥长度不为8或者16");
                return false;
            }else{
                // For non-MAC usages this call returns true without sending, because the cache was
                // just set. Its result is not checked in either case.
                activateWorkingKey(desMode,wkIndex, wkSlot);

                byte[] commandLoadWK = new byte[1+1+1+1+1+workingKey.length*2+2];
                commandLoadWK[0] = 0x1B;
                commandLoadWK[1] = 0x53;
                commandLoadWK[2] = (byte)wkIndex;
                commandLoadWK[3] = (byte)wkSlot;
                commandLoadWK[4] = (byte)(workingKey.length*2);
                byte[] workingKeyData = bytesToAsciiHex(workingKey,workingKey.length);
                System.arraycopy(workingKeyData, 0, commandLoadWK, 5, workingKeyData.length);
                commandLoadWK[5+workingKeyData.length] = 0x0D;
                commandLoadWK[5+workingKeyData.length+1] = 0x0A;
                byte[] rspLoadWKCode = sendAndReceive(null,commandLoadWK,5);

                if(rspLoadWKCode==null){
                    logger.error("");
                    return false;
                }else{
                    byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);

                    if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                        logger.debug("装载工作密钥成功");
                        return true;
                    }else{
                        logger.error("" + (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Loads an SP10 master key with ESC 'M', then the index, a fixed 32-character field, the
     * nibble-encoded key and two closing bytes. A 16-byte key makes a 69-byte command.
     * setPinInputMode runs first with the same index, and its result is not checked. A null key
     * returns false before anything is sent.
     */
    public boolean loadMasterKeyToDevice(byte[] masterKey,int masterKeyIndex){
        if(masterKey == null ){
            logger.error("-----------参数错误，主密钥值为空");
            return false;
        }else{
            setPinInputMode(masterKeyIndex);
            byte[] commandLoadMasterkey = new byte[1+1+1+32+masterKey.length*2+2];
            commandLoadMasterkey[0] = 0x1B;
            commandLoadMasterkey[1] = 0x4D;
            commandLoadMasterkey[2] = (byte)masterKeyIndex;
            byte[] masterKeyIF = bytesToAsciiHex(new byte[]{'8','8','8','8','8','8','8','8','8','8','8','8','8','8','8','8'},16);
            System.arraycopy(masterKeyIF, 0, commandLoadMasterkey, 3, masterKeyIF.length);
            byte[] masterKeyDATA = bytesToAsciiHex(masterKey,masterKey.length);
            System.arraycopy(masterKeyDATA, 0, commandLoadMasterkey, 3+masterKeyIF.length, masterKeyDATA.length);
            System.arraycopy(new byte[]{}, 0, commandLoadMasterkey, 3+masterKeyIF.length+masterKeyDATA.length, 2);

            byte[] rspLoadMasterKeyCode = sendAndReceive(null,commandLoadMasterkey,5);

            if(rspLoadMasterKeyCode==null){
                logger.error("");
                return  false;
            }else{
                byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);

                if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                    logger.debug("装载主密钥成功");
                    return true;
                }else{
                    logger.error("" + (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                    return false;
                }
            }
        }
    }

    /**
     * Encrypts one block on an SP10 pad and returns the decoded result, or null. When wkSlot is
     * workingKeySlot, the data key is first reloaded from the properties file (DATAENCRYPT for
     * 0x31, DATAENCRYPT_SM4 otherwise) and the cache is cleared. So every such block costs a file
     * read, a key load and a fresh activation; MAC callers pass macKeyMode and avoid that. The
     * first activation's result is only logged, and the second one gates the ESC 'H' '1' command.
     * Its length byte counts characters, so 8 bytes give 16 characters and a 22-byte command.
     */
    public byte[] encryptWithWorkingKey(int desMode, int wkIndex, int wkSlot, byte[] data){
        logger.debug("--------------激活工作秘钥begin");
        boolean result = activateWorkingKey(desMode,wkIndex,wkSlot);
        logger.debug("" + result);
        if(wkSlot == workingKeySlot){
            logger.debug("--------------安装工作秘钥begin");
            String DATAENCRYPT_DATA;
            if(desMode == 0x31){
                DATAENCRYPT_DATA = loadParamFromFile("DATAENCRYPT");
            }else{
                DATAENCRYPT_DATA = loadParamFromFile("DATAENCRYPT_SM4");
            }

            if (DATAENCRYPT_DATA == null || DATAENCRYPT_DATA.length() == 0) {
                logger.error("加密秘钥不存在");
                return null;
            }

            // The loaded key is recorded under DATAENCRYPT usage and the cache is then cleared. As
            // a result, the activation below is sent even though it names the same key.
            boolean wkIsTrue = loadWorkingKeyToDevice(desMode, wkIndex, workingKeySlot, ISOUtils.hex2byte(DATAENCRYPT_DATA), WorkingKeyType.DATAENCRYPT);
            if(!wkIsTrue){
                logger.error("");
                return null;
            }else {
                logger.debug("");
                activeWkType = -1;
                activeWkIndex = -1;
                activeWkSlot = -1;
                activeWkUsage = null;
            }
        }
        logger.debug("--------------发送命令begin");
        if(activateWorkingKey(desMode ,wkIndex, wkSlot)){
            byte[] commandDes = new byte[1+1+1+1+data.length*2+2];
            commandDes[0] = 0x1B;
            commandDes[1] = 0x48;
            commandDes[2] = 0x31;
            commandDes[3] = (byte)(data.length * 2);
            byte[] desData = bytesToAsciiHex(data, data.length);
            System.arraycopy(desData, 0, commandDes, 4, data.length*2);
            commandDes[4+data.length*2] = 0x0D;
            commandDes[4+data.length*2+1] = 0x0A;
            byte[] rspDesCode = sendAndReceive(null,commandDes,5);
            if(rspDesCode==null){
                logger.error("");
                return null;
            }else{
                logger.debug("");
            }
            logger.debug("--------------获取响应getPinpadRspCode begin");
            // The reply comes in three steps. A status frame comes first, then a frame whose last
            // byte is the result length in characters, then a C0 02 00 3C request for that many
            // characters. The 00 3C sits where startPinInputRaw places its timeout bytes. The
            // result is the tail of the last reply, decoded two characters per byte.
            byte[] encryptedData = sendAndReadResponse(new byte[]{},60);

            logger.debug("" + (encryptedData==null?"null" : ISOUtils.hexString(encryptedData)));
            if(Arrays.equals(new byte[]{encryptedData[encryptedData.length - 1]} , new byte[0])){
                byte[] encryptedDataLength = sendAndReadResponse(new byte[]{},60);
                byte encryptedDataLengthInt = encryptedDataLength[encryptedDataLength.length -1];
                logger.debug("" + encryptedDataLengthInt);
                byte[] dataTager = shortToBytes(encryptedDataLengthInt);
                byte[] data2 ={(byte)0xC0,0x02, (byte)0x00, (byte)0x3c, dataTager[0], dataTager[1]};

                byte[] resultData = sendAndReadResponse(data2,60);
                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));

                byte[] pinBlock = new byte[encryptedDataLengthInt];
                System.arraycopy(resultData,(resultData.length-encryptedDataLengthInt),pinBlock,0,encryptedDataLengthInt);
                logger.debug("" + (asciiHexToBytes(pinBlock,encryptedDataLengthInt) == null?"null":ISOUtils.hexString(asciiHexToBytes(pinBlock,encryptedDataLengthInt))));
                logger.debug("--------------获取响应getPinpadRspCode end");
                return asciiHexToBytes(pinBlock,encryptedDataLengthInt);
            }else{
                logger.error("des计算，响应格式不对，是0x02开头");
                return null;
            }
        }else{
            logger.error("");
            return null;
        }
    }

    /**
     * Computes a MAC on an SP10 pad. The pad encrypts single blocks through encryptWithWorkingKey
     * on slot macKeyMode, and the host combines them. The key index must lie in 0-167, or
     * DeviceInvokeException is thrown before any I/O. SM4 requests use 16-byte blocks when
     * macAlgMode is 0 or 1 and otherwise continue into the 8-byte path. Every other algorithm
     * zero-pads to a multiple of 8.
     */
    public byte[] calcMacByAlgorithm(int desMode, int wkIndex, byte[] data, MacAlgorithm macAlgorithm){
        byte[] MACResultData = null;
        byte[] resultData;

        byte[] BS_DATA = data;
        if(wkIndex < 0 || wkIndex > 167){
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }

        if(macAlgorithm == MacAlgorithm.SM4){
            String src;
            // padTo16Bytes is called twice, the first time only for the null check. The hex round
            // trip leaves the padded bytes unchanged.
            if(padTo16Bytes(BS_DATA) == null){
                src = null;
            }else {
                src = ISOUtils.hexString(padTo16Bytes(BS_DATA));
            }
            logger.debug("cursorSourceBytessrc" + src);
            BS_DATA=ISOUtils.hex2byte(src);

            // macAlgMode 0 chains the blocks: E1 = enc(B1), and Ei = enc(Ei-1 XOR Bi). The MAC is
            // the last 16-byte result, so 48 bytes of input take three encryptions.
            if (macAlgMode == 0) {
                byte[] pBuffer =new byte[16];
                System.arraycopy(BS_DATA,0,pBuffer,0,16);
                byte[] resultBlock = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,pBuffer);
                logger.debug("cursorSourceBytes-des" + ISOUtils.hexString(resultBlock) + BS_DATA.length);

                if(BS_DATA.length > 16){
                    for(int i = 0 ;i < BS_DATA.length/16 -1 ;i++){
                        byte[] cursorSourceBytes =new byte[16];
                        System.arraycopy(BS_DATA,(i+1)*16,cursorSourceBytes,0,16);
                        byte[] XORBytes = xorBytes(resultBlock, cursorSourceBytes);
                        logger.debug("cursorSourceBytes-xor" + ISOUtils.hexString(XORBytes));
                        resultBlock = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,XORBytes);
                        logger.debug("cursorSourceBytes" + ISOUtils.hexString(resultBlock));
                    }
                }

                logger.debug("cursorSourceBytes"+(resultBlock == null?null:ISOUtils.hexString(resultBlock)));

                if(resultBlock != null){
                    MACResultData = new byte[16];
                    System.arraycopy(resultBlock, 0, MACResultData, 0, 16);
                }

                return MACResultData;
            } else if (macAlgMode == 1) {
                byte[] pBuffer =new byte[16];
                System.arraycopy(BS_DATA,0,pBuffer,0,16);
                logger.debug("cursorSourceBytes" + ISOUtils.hexString(pBuffer)+ BS_DATA.length);

                if(BS_DATA.length > 16){
                    for(int i = 0 ;i < BS_DATA.length/16 -1 ;i++){
                        byte[] pBufferTmp =new byte[16];
                        System.arraycopy(BS_DATA,(i+1)*16,pBufferTmp,0,16);

                        pBuffer = xorBytes(pBuffer, pBufferTmp);

                        logger.debug("cursorSourceBytes-xor" + ISOUtils.hexString(pBuffer));
                    }
                }

                logger.debug("cursorSourceBytes" + (pBuffer == null?null:ISOUtils.hexString(pBuffer)));

                byte[] hexStringpBuffer = ISOUtils.hexString(pBuffer).getBytes();
                logger.debug("cursorSourceBytes 32hex:" + (hexStringpBuffer == null?null:ISOUtils.hexString(hexStringpBuffer)));

                byte[] encReq =new byte[16];
                byte[] EncReqBuffer =new byte[16];

                System.arraycopy(hexStringpBuffer,0,encReq,0,16);
                System.arraycopy(hexStringpBuffer,16,EncReqBuffer,0,16);

                logger.debug("" + ISOUtils.hexString(encReq));
                logger.debug("" + ISOUtils.hexString(EncReqBuffer));
                byte[] encBlock = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,encReq);
                logger.debug("encBlock" + (encBlock == null?null:ISOUtils.hexString(encBlock)));


                byte[] tempBlock = xorBytes(encBlock, EncReqBuffer);
                logger.debug("tempBlock" + (tempBlock == null?null:ISOUtils.hexString(tempBlock)));


                byte[] encBlock2 = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,tempBlock);
                logger.debug("encBlock2" + (encBlock2 == null?null:ISOUtils.hexString(encBlock2)));


                if(encBlock2 != null){
                    byte[] res2 = ISOUtils.hexString(encBlock2).getBytes();

                    MACResultData = new byte[16];
                    System.arraycopy(res2, 0, MACResultData, 0, 16);
                }
                return MACResultData;
            }
        }

        String src1;
        if(padTo8Bytes(BS_DATA) == null){
            src1 = null;
        }else {
            src1 = ISOUtils.hexString(padTo8Bytes(BS_DATA));
        }
        logger.debug("cursorSourceBytessrc" + src1);

        if(src1 != null){
            BS_DATA=ISOUtils.hex2byte(src1);
            byte[] pBuffer =new byte[8];
            System.arraycopy(BS_DATA,0,pBuffer,0,8);
            // MAC_X919 chains every block except the last in mode 0x30, XORs in the last block,
            // and encrypts that once with desMode. For 24 bytes B0 B1 B2: E0 = enc30(B0), E1 =
            // enc30(E0 XOR B1), MAC = enc(E1 XOR B2). Eight bytes or fewer take a single desMode
            // encryption.
            if(macAlgorithm == MacAlgorithm.MAC_X919){
                if(BS_DATA.length > 8){
                    byte[] pBufferCursor =new byte[8];
                    byte[] pBufferSrc = new byte[BS_DATA.length -8];
                    System.arraycopy(BS_DATA,BS_DATA.length -8,pBufferCursor,0,8);
                    System.arraycopy(BS_DATA,0,pBufferSrc,0,BS_DATA.length -8);
                    logger.debug("cursorSourceBytes后8个字节数据" + (pBufferCursor == null?"null":ISOUtils.hexString(pBufferCursor)));
                    logger.debug("" + (pBufferSrc == null?"null":ISOUtils.hexString(pBufferSrc)));

                    logger.debug("cursorSourceBytes" + ISOUtils.hexString(pBuffer));

                    resultData = encryptWithWorkingKey(0x30,wkIndex, macKeyMode,pBuffer);
                    logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(resultData));

                    for(int i = 0 ;i < pBufferSrc.length /8 -1 ;i++){
                        byte[] cursorSourceBytes =new byte[8];
                        System.arraycopy(pBufferSrc,(i+1)*8,cursorSourceBytes,0,8);
                        logger.debug("cursorSourceBytes-tempBytes--" + ISOUtils.hexString(cursorSourceBytes));
                        byte[] tempBuffer = xorBytes(resultData, cursorSourceBytes);
                        logger.debug("cursorSourceBytes--xor-" + ISOUtils.hexString(tempBuffer));
                        resultData = encryptWithWorkingKey(0x30,wkIndex, macKeyMode,tempBuffer);
                        logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(resultData));
                    }

                    byte[] tempId = xorBytes(resultData, pBufferCursor);

                    byte[] desResult = encryptWithWorkingKey(desMode,wkIndex, macKeyMode, tempId);

                    MACResultData = desResult;
                    logger.debug("后8个字节加密结果" + (MACResultData == null?"null":ISOUtils.hexString(MACResultData)));
                }else{
                    resultData = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,pBuffer);
                    MACResultData = resultData;
                }

            }else if(macAlgorithm == MacAlgorithm.MAC_X99){
                // MAC_X99 chains every 8-byte block with desMode, and the MAC is the last result.
                // So 24 bytes take three encryptions, and 8 bytes take one.
                if(BS_DATA.length > 8){
                    logger.debug("cursorSourceBytes" + ISOUtils.hexString(pBuffer));

                    resultData = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,pBuffer);

                    logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(resultData));

                    for(int i = 0 ;i < BS_DATA.length /8 -1 ;i++){
                        byte[] cursorSourceBytes =new byte[8];
                        System.arraycopy(BS_DATA,(i+1)*8,cursorSourceBytes,0,8);
                        logger.debug("cursorSourceBytes-tempBytes--" + ISOUtils.hexString(cursorSourceBytes));

                        byte[] tempBuffer = xorBytes(resultData, cursorSourceBytes);
                        logger.debug("cursorSourceBytes--xor-" + ISOUtils.hexString(tempBuffer));

                        resultData = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,tempBuffer);

                        logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(resultData));

                    }
                    MACResultData = resultData;
                }else{
                    resultData = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,pBuffer);
                    MACResultData = resultData;
                }
            }else{
                // The remaining algorithms XOR all 8-byte blocks together first. For 01..08 and
                // 11..18 the XOR is eight 0x10 bytes. MAC_9606 returns the single encryption of
                // that block.
                if(BS_DATA.length > 8){
                    for(int i = 0 ;i < BS_DATA.length/8 -1 ;i++){
                        byte[] cursorSourceBytes =new byte[8];
                        System.arraycopy(BS_DATA,(i+1)*8,cursorSourceBytes,0,8);
                        pBuffer = xorBytes(pBuffer, cursorSourceBytes);
                    }
                }

                logger.debug("cursorSourceBytes" + ISOUtils.hexString(pBuffer)+"cursorSourceByteslen"+pBuffer.length);

                if(macAlgorithm == MacAlgorithm.MAC_9606){
                    resultData = encryptWithWorkingKey(desMode,wkIndex, macKeyMode,pBuffer);
                    MACResultData = resultData;
                }else {
                    // In every other case, MAC_ECB included, the XOR block becomes 16 hex
                    // characters. The first 8 characters are encrypted, XORed with the last 8, and
                    // encrypted again. The MAC is the first 8 hex characters of that result as
                    // ASCII bytes, so it is 8 printable bytes rather than raw binary.
                    byte[] hexStringpBuffer = ISOUtils.hexString(pBuffer).getBytes();
                    logger.debug("cursorSourceBytes" + ISOUtils.hexString(hexStringpBuffer));

                    byte[] encReq = new byte[8];
                    byte[] EncReqBuffer = new byte[8];

                    System.arraycopy(hexStringpBuffer, 0, encReq, 0, 8);
                    System.arraycopy(hexStringpBuffer, 8, EncReqBuffer, 0, 8);

                    logger.debug("" + ISOUtils.hexString(encReq));
                    logger.debug("" + ISOUtils.hexString(EncReqBuffer));
                    byte[] encBlock = encryptWithWorkingKey(desMode, wkIndex, macKeyMode, encReq);
                    logger.debug("encBlock" + (encBlock == null ? null : ISOUtils.hexString(encBlock)));


                    byte[] tempBlock = xorBytes(encBlock, EncReqBuffer);
                    logger.debug("tempBlock" + (tempBlock == null ? null : ISOUtils.hexString(tempBlock)));


                    byte[] encBlock2 = encryptWithWorkingKey(desMode, wkIndex, macKeyMode, tempBlock);
                    logger.debug("encBlock2" + (encBlock2 == null ? null : ISOUtils.hexString(encBlock2)));


                    if (encBlock2 != null) {
                        byte[] res2 = ISOUtils.hexString(encBlock2).getBytes();

                        MACResultData = new byte[8];
                        System.arraycopy(res2, 0, MACResultData, 0, 8);
                    }
                }
            }
        }
        return MACResultData;
    }

    /**
     * Passes arbitrary bytes to an SP10 pad with ESC 'T' 0x00, the nibble-encoded data and CR LF.
     * It then collects the result with the same status, length and fetch sequence as
     * encryptWithWorkingKey. A 3-byte command becomes 6 characters in an 11-byte frame. No key is
     * activated first.
     */
    public byte[] sendRawCommand(byte[] commandData){
        byte[] commandSendRawCommand = new byte[1+1+1+commandData.length*2+2];
        commandSendRawCommand[0] =0x1B;
        commandSendRawCommand[1]= 0x54;
        commandSendRawCommand[2]= 0x00;
        byte[] rawCommand = bytesToAsciiHex(commandData,commandData.length);
        System.arraycopy(rawCommand, 0, commandSendRawCommand, 3, commandData.length*2);
        commandSendRawCommand[3+commandData.length*2] = 0x0D;
        commandSendRawCommand[3+commandData.length*2+1] = 0x0A;
        logger.debug("" + (commandSendRawCommand==null?"null" : ISOUtils.hexString(commandSendRawCommand)));
        byte[] rspSendRawCommandCode = sendAndReceive(null,commandSendRawCommand,5);
        if(rspSendRawCommandCode==null){
            logger.error("");
            return null;
        }

        byte[] encryptedData = sendAndReadResponse(new byte[]{},60);
        logger.debug("" + (encryptedData==null?"null" : ISOUtils.hexString(encryptedData)));

        if(Arrays.equals(new byte[]{encryptedData[encryptedData.length - 1]} , new byte[0])){
            logger.debug("");
            byte[] encryptedDataLength = sendAndReadResponse(new byte[]{},60);
            byte encryptedDataLengthInt = encryptedDataLength[encryptedDataLength.length -1];
            logger.debug("" + encryptedDataLengthInt);
            byte[] dataTager = shortToBytes(encryptedDataLengthInt);
            byte[] data2 ={(byte)0xC0,0x02, (byte)0x00, (byte)0x3c, dataTager[0], dataTager[1]};

            byte[] resultData = sendAndReadResponse(data2,60);
            logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));

            byte[] pinBlock = new byte[encryptedDataLengthInt];
            System.arraycopy(resultData,(resultData.length-encryptedDataLengthInt),pinBlock,0,encryptedDataLengthInt);
            logger.debug("" + (asciiHexToBytes(pinBlock,encryptedDataLengthInt) == null?"null":ISOUtils.hexString(asciiHexToBytes(pinBlock,encryptedDataLengthInt))));
            return asciiHexToBytes(pinBlock,encryptedDataLengthInt);
        }else{
            return null;
        }
    }

    /**
     * XORs byte by byte over destBuffer's length and returns a new array. A null or empty input
     * gives null. A srcBuffer shorter than destBuffer runs past its end, and the caught exception
     * also gives null. Extra source bytes are ignored. Example: 0F F0 with FF FF gives F0 0F.
     */
    public byte[] xorBytes(byte[] destBuffer, byte[] srcBuffer) {
        byte[] xorResultBuffer = null;
        if (destBuffer != null && destBuffer.length >= 1 && srcBuffer != null && srcBuffer.length >= 1) {
            try {
                int length = destBuffer.length;
                xorResultBuffer = new byte[length];
                for (int index = 0; index < length; ++index) {
                    xorResultBuffer[index] = (byte)(destBuffer[index] ^ srcBuffer[index]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("" + e);
                xorResultBuffer = null;
            }
        }
        return xorResultBuffer;
    }

    /**
     * Same exchange as sendRawCommand, but with 0x02 in the third byte and after activating the
     * requested key. An activation failure returns null without sending. The data goes out as
     * given, without padding. calcMac routes SP10 MAC_X919 here with mode 0x33 and slot
     * macKeyMode.
     */
    public byte[] calcMacDirect(int desMode, int wkIndex, int wkSlot, byte[] data){
        logger.debug("--------------激活工作秘钥begin");
        boolean result = activateWorkingKey(desMode, wkIndex, wkSlot);
        logger.debug("" + result);
        if(result){
            byte[] commandMac = new byte[1+1+1+data.length*2+2];
            commandMac[0] = 0x1B;
            commandMac[1] = 0x54;
            commandMac[2] = 0x02;
            byte[] desData = bytesToAsciiHex(data, data.length);
            System.arraycopy(desData, 0, commandMac, 3, data.length*2);
            commandMac[3+data.length*2] = 0x0D;
            commandMac[4+data.length*2] = 0x0A;
            byte[] rspDesCode = sendAndReceive(null,commandMac,5);
            if(rspDesCode==null){
                logger.error("");
                return null;
            }else{
                logger.debug("");
            }
            logger.debug("--------------获取响应getPinpadRspCode begin");
            byte[] encryptedData = sendAndReadResponse(new byte[]{},60);
            logger.debug("" + (encryptedData==null?"null" : ISOUtils.hexString(encryptedData)));
            if(Arrays.equals(new byte[]{encryptedData[encryptedData.length - 1]} , new byte[0])){

                byte[] encryptedDataLength = sendAndReadResponse(new byte[]{},60);
                byte encryptedDataLengthInt = encryptedDataLength[encryptedDataLength.length -1];
                logger.debug("" + encryptedDataLengthInt);
                byte[] dataTager = shortToBytes(encryptedDataLengthInt);
                byte[] data2 ={(byte)0xC0,0x02, (byte)0x00, (byte)0x3c, dataTager[0], dataTager[1]};

                byte[] resultData = sendAndReadResponse(data2,60);
                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));

                byte[] pinBlock = new byte[encryptedDataLengthInt];
                System.arraycopy(resultData,(resultData.length-encryptedDataLengthInt),pinBlock,0,encryptedDataLengthInt);
                logger.debug("" + (asciiHexToBytes(pinBlock,encryptedDataLengthInt) == null?"null":ISOUtils.hexString(asciiHexToBytes(pinBlock,encryptedDataLengthInt))));
                logger.debug("--------------获取响应getPinpadRspCode end");
                return asciiHexToBytes(pinBlock,encryptedDataLengthInt);
            }else{
                logger.error("Mac计算，响应格式不对，是0x02开头");
                return null;
            }
        }else{
            logger.error("");
            return null;
        }
    }

    // Each nibble becomes one ASCII character starting at 'A'
    public byte[] bytesToAsciiHex( byte[] dSrcBuf,int nDataLength ) {
        // Example: 0x3C becomes 'D' (3 + 'A') and 'M' (12 + 'A'), so the output uses only the
        // letters A to P, never digits. nDataLength bytes are read from the source, and the result
        // is twice that long.
        int pos = 0;
        byte[] dDestBuf = new byte[nDataLength*2];
        for ( int i = 0 ;i < nDataLength ;i++ ) {
            dDestBuf[pos++] = (byte)(((( dSrcBuf[i] & 0xF0 ) >> 4 ) + 'A'));
            dDestBuf[pos++] = (byte)(((( dSrcBuf[i] & 0x0F )) + 'A'));
        }
        return dDestBuf;
    }

    /**
     * Inverse of bytesToAsciiHex: each pair of characters is one byte, so "DM" gives 0x3C. Lengths
     * above 256 return null. An odd length throws ArrayIndexOutOfBoundsException on its last
     * character, because the result holds only nDataLength / 2 bytes.
     */
    public byte[] asciiHexToBytes( byte[] dSrcBuf,int nDataLength ) {
        byte[] dDestBuf;
        if(nDataLength>256){
            logger.error("转换数据长度大于256");
            return null;
        }else{
            dDestBuf = new byte[nDataLength / 2];
            int index = 0;
            for (int i = 0; i < nDataLength; i++) {
                byte value = (byte) (dSrcBuf[i] - 'A');
                if ( i % 2 == 0 ) {
                    dDestBuf[index] =  (byte)(value<< 4);
                } else {
                    dDestBuf[index] = (byte)((value & 0x0F) | dDestBuf[index]);
                    index++;
                }
            }
        }
        return dDestBuf;
    }

    /**
     * Dispatches a MAC request by pinpad type. SP10 ignores workingKey and uses slotIndex as the
     * master key index. It sends MAC_ECB, MAC_X99 and MAC_9606 to host-side chaining in mode 0x31,
     * SM4 to mode 0x32, and MAC_X919 to the pad's own ESC 'T' 0x02 command; anything else returns
     * null. SP100_OVERSEAS uses workingKey's index and sends command "8C" with the padded data, in
     * flagged chunks when it exceeds MAX_BLOCK_SIZE. Other types throw
     * UnsupportedOperationException.
     */
    @Override
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey workingKey, byte[] src, int slotIndex) {

        if (pinpadType == ExternalPinpadType.PP60) {
            return ((MacCalcCommand.Response) execute(new MacCalcCommand(algorithm, workingKey, src, slotIndex))).getMac();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            if(algorithm == MacAlgorithm.MAC_ECB){
                return calcMacByAlgorithm(0x31,slotIndex, src, algorithm);
            }else if(algorithm == MacAlgorithm.SM4){
                return calcMacByAlgorithm(0x32,slotIndex, src, algorithm);
            } else if (algorithm == MacAlgorithm.MAC_X99){
                return calcMacByAlgorithm(0x31,slotIndex, src, algorithm);
            } else if (algorithm == MacAlgorithm.MAC_X919) {
                return calcMacDirect(0x33,slotIndex,macKeyMode,src);
            } else if (algorithm == MacAlgorithm.MAC_9606) {
                return calcMacByAlgorithm(0x31,slotIndex, src, algorithm);
            } else {
                return null;
            }
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] COMMAND = new byte[]{'8', 'C'};
            String MACDATA;
            if(padTo8Bytes(src) == null){
                MACDATA = null;
            }else {
                MACDATA = ISOUtils.hexString(padTo8Bytes(src));
            }
            logger.debug("" + MACDATA);
            byte[] macFraterLink = new byte[2];

            byte[] macData = ISOUtils.hex2byte(MACDATA);

            // Payload layout: key index, 0, algorithm code (MAC_ECB 2, MAC_X99 0, MAC_X919 1,
            // MAC_9606 3), chunk flag, 2-byte length, the data, then two zero bytes. So 16 data
            // bytes make 24 bytes.
            byte[] macDataBuffer = new byte[macData.length + 8];
            macDataBuffer[0] = (byte) workingKey.getIndex();
            macDataBuffer[1] = 0;
            switch (algorithm) {
                case MAC_ECB:
                    macDataBuffer[2] = 2;
                    break;
                case MAC_X99:
                    macDataBuffer[2] = 0;
                    break;
                case MAC_X919:
                    macDataBuffer[2] = 1;
                    break;
                case MAC_9606:
                    macDataBuffer[2] = 3;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
            }

            byte[] resultData = null;
            if(macData == null || macData.length <= MAX_BLOCK_SIZE ){
                // Chunk flag 3 marks a request that carries the whole input. The split path below
                // uses 0 for the first chunk, 1 for middle chunks and 2 for the last.
                macDataBuffer[3] = 3;
                byte[] length = ISOUtils.intToBytes(macData.length,2,true);
                System.arraycopy(length, 0, macDataBuffer, 4, 2);
                System.arraycopy(macData,0 ,macDataBuffer , 6 , macData.length);
                macDataBuffer[macData.length+6] = macFraterLink[0];
                macDataBuffer[macData.length+7] = macFraterLink[1];

                resultData = sendAndReceive(COMMAND ,macDataBuffer,5);
            }else{
                // For 2500 input bytes, padded to 2504, the chunks are 1024 (flag 0), 1024 (flag
                // 1) and 456 (flag 2). Arrays.copyOf resizes the payload while keeping its header
                // bytes. Each reply replaces resultData, so only the reply to the final chunk is
                // inspected and acknowledged.
                boolean frist = true;
                byte[] tmpDataBuffer = macData;
                while(true){
                    byte[] lastDataBuffer = null;
                    if(frist){
                        byte[] tmpData = new byte[MAX_BLOCK_SIZE];
                        System.arraycopy(tmpDataBuffer,0,tmpData,0,tmpData.length);
                        lastDataBuffer = new byte[tmpDataBuffer.length - tmpData.length];

                        System.arraycopy(tmpDataBuffer, tmpData.length, lastDataBuffer, 0,lastDataBuffer.length);

                        macDataBuffer[3] = 0;
                        macDataBuffer = Arrays.copyOf(macDataBuffer, tmpData.length + 8);
                        byte[] length1 = ISOUtils.intToBytes(tmpData.length,2,true);
                        System.arraycopy(length1, 0, macDataBuffer, 4, 2);
                        System.arraycopy(tmpData,0 ,macDataBuffer , 6 , tmpData.length);
                        macDataBuffer[tmpData.length+6] = macFraterLink[0];
                        macDataBuffer[tmpData.length+7] = macFraterLink[1];
                        frist = false;


                    }else {
                        if (tmpDataBuffer.length > MAX_BLOCK_SIZE) {
                            byte[] tmpData = new byte[MAX_BLOCK_SIZE];
                            System.arraycopy(tmpDataBuffer, 0, tmpData, 0, tmpData.length);
                            lastDataBuffer = new byte[tmpDataBuffer.length - tmpData.length];

                            System.arraycopy(tmpDataBuffer, tmpData.length, lastDataBuffer, 0,lastDataBuffer.length);

                            macDataBuffer[3] = 1;
                            macDataBuffer = Arrays.copyOf(macDataBuffer, tmpData.length + 8);
                            byte[] length1 = ISOUtils.intToBytes(tmpData.length,2,true);
                            System.arraycopy(length1, 0, macDataBuffer, 4, 2);
                            System.arraycopy(tmpData,0 ,macDataBuffer , 6 , tmpData.length);
                            macDataBuffer[tmpData.length+6] = macFraterLink[0];
                            macDataBuffer[tmpData.length+7] = macFraterLink[1];
                        } else {
                            lastDataBuffer = new byte[0];
                            macDataBuffer[3] = 2;
                            macDataBuffer = Arrays.copyOf(macDataBuffer, tmpDataBuffer.length + 8);
                            byte[] length1 = ISOUtils.intToBytes(tmpDataBuffer.length,2,true);
                            System.arraycopy(length1, 0, macDataBuffer, 4, 2);
                            System.arraycopy(tmpDataBuffer,0 ,macDataBuffer , 6 , tmpDataBuffer.length);
                            macDataBuffer[tmpDataBuffer.length+6] = macFraterLink[0];
                            macDataBuffer[tmpDataBuffer.length+7] = macFraterLink[1];
                        }
                    }

                    resultData = sendAndReceive(COMMAND ,macDataBuffer,5);

                    if(lastDataBuffer.length > 0){
                        tmpDataBuffer = lastDataBuffer;
                    }else{
                        break;
                    }
                }

            }

            if (resultData == null || resultData[0] == NAK) {

                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                throw new DeviceRTException(-103, "calcaute mac failed,res=" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
            } else {
                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                sendAck();
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultData[0];
                tmpCmd[1] = resultData[1];
                if (!Arrays.equals(tmpCmd, new byte[0])) {
                    throw new DeviceRTException(-103, "calcaute mac failed,res=" +  (resultData==null?"null" : ISOUtils.hexString(resultData)));
                }
                byte[] answerCode = new byte[2];
                answerCode[0] = resultData[4];
                answerCode[1] = resultData[5];
                if (!Arrays.equals(answerCode, new byte[0])) {
                    logger.error("");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                     errorCode = "General error";
                    }else if("42".equals(answerCode1)){
                         errorCode = "bad key usage ";
                     }else if("43".equals(answerCode1)){
                         errorCode = "bad key index";
                     }else if("45".equals(answerCode1)){
                         errorCode = "bad data length ";
                     }else if("04".equals(answerCode1)){
                        errorCode = "Invalid command sequenc";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "calcaute mac failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultData==null?"null" : ISOUtils.hexString(resultData)));
                } else {
                    logger.debug("");
                    // The MAC is the 8 bytes after the six-byte reply header. When the reply has
                    // no bytes past the header, the result is eight zero bytes.
                    byte[] MACResultData = new byte[8];
                    if(resultData.length > 6){
                        System.arraycopy(resultData,6, MACResultData,0,  MACResultData.length);
                    }
                    return MACResultData;
                }
            }


        } else {
            throw new UnsupportedOperationException("不支持该算法");
        }


    }

    /**
     * Encrypts part of a track held as ASCII hex characters and returns the whole string, with
     * that part replaced, as bytes. With n characters, trackLength = (n + 1) / 2, and the 16
     * characters ending one byte before the end are encrypted. For n = 40 that is characters 22 to
     * 37, and the last two stay clear. Inputs under 19 characters give trackStart <= 0 and return
     * null. Empty input also returns null, and an index outside 0-167 throws.
     */
    @Override
    public byte[] calculateTrackData(WorkingKey workingKey, byte[] encData,int index, MSDAlgorithm msdAlgorithm) {

        byte[] MACResultData = null;
        byte[] encResultData = null;

        if (index < 0 || index > 167) {
            logger.error("-----------参数错误，主密钥索引不在0-167范围内");
            throw new DeviceInvokeException("主密钥索引不在0-167");
        } else {
            if (encData == null || encData.length == 0) {
                return null;
            }else{

                // new String decodes with the platform charset, which maps each hex digit byte to
                // one character.
                String encDataString = new String(encData);
                logger.debug("" + encDataString);

                int trackEnd = encDataString.length();
                int trackLength = (trackEnd+1)/2;
                int trackEndStr = (trackLength-1)*2;
                int trackStart = (trackLength - 1 -8)*2;

                logger.debug("" + trackLength+ ",start:" + trackStart + ", end:"+ trackEndStr);

                if(trackStart <= 0){
                    logger.debug("444 encryptTrackData length error:" + encDataString);
                    return null;
                }else{

                    String encStringResult = "";
                    // The first branch encrypts the 8 selected bytes as one block in mode 49
                    // (0x31). The result has the same length, so the track keeps its length.
                    if(msdAlgorithm == SupportMSDAlgorithm.getMSDAlgorithm("BY_UNIONPAY_MODEL")){

                        String encDataStringSrc = encDataString.substring(trackStart, trackEndStr);
                        String src;
                        if(padTo8Bytes(ISOUtils.hex2byte(encDataStringSrc)) == null){
                            src = null;
                        }else {
                            src = ISOUtils.hexString(padTo8Bytes(ISOUtils.hex2byte(encDataStringSrc)));
                        }
                        logger.debug("" + encDataStringSrc);
                        logger.debug("444 SRC:" + src);
                        for(int i = 0 ;i < src.length()/16 ;i++){
                            byte[] encDataBufferBCD = ISOUtils.hex2byte(encDataStringSrc.substring(i*16, (i+ 1)*16));
                            // Both branches pass workingKeySlot, so each block reloads the data
                            // key from the properties file before encrypting.
                            byte[] commandDesByte = encryptWithWorkingKey(49,index, workingKeySlot,encDataBufferBCD);
                            logger.debug("444 calTrackData:" + commandDesByte);
                            encStringResult = encStringResult+ ISOUtils.hexString(commandDesByte);
                        }
                        logger.debug("444 result:" + encStringResult);
                        encResultData = ISOUtils.hex2byte(encStringResult);
                    } else {
                        // Any other algorithm must use SM4 key management, or
                        // UnsupportedOperationException is thrown. The 8 selected bytes are
                        // zero-padded to 16 and encrypted in mode 50 (0x32). So 16 characters are
                        // replaced by 32, and the returned track grows by 16 characters.
                        if (msdAlgorithm.getKeyManageType() != KeyManageType.SM4) {
                            throw new UnsupportedOperationException("不支持该算法");
                        }

                        String encDataStringSrc = encDataString.substring(trackStart, trackEndStr);
                        String src;
                        if(padTo16Bytes(ISOUtils.hex2byte(encDataStringSrc)) == null){
                            src = null;
                        }else {
                            src = ISOUtils.hexString(padTo16Bytes(ISOUtils.hex2byte(encDataStringSrc)));
                        }
                        logger.debug("" + encDataStringSrc);
                        logger.debug("444 SRC:" + src);
                        for(int i = 0 ;i < src.length()/32 ;i++){
                            byte[] encDataBufferBCD = ISOUtils.hex2byte(src.substring(i*32, (i+ 1)*32));
                            byte[] commandDesByte = encryptWithWorkingKey(50,index, workingKeySlot,encDataBufferBCD);
                            logger.debug("444 calTrackData:" + commandDesByte);
                            encStringResult = encStringResult+ ISOUtils.hexString(commandDesByte);
                        }
                        logger.debug("444 result:" + encStringResult);
                        encResultData = ISOUtils.hex2byte(encStringResult);

                    }

                    logger.debug("" + (encResultData == null?"null":ISOUtils.hexString(encResultData)));

                    String res;
                    if(encResultData == null){
                        res = "null";
                    }else{
                        res = ISOUtils.hexString(encResultData);
                    }

                    if (res.length() != 0 && res != null) {
                        // Everything before trackStart and from trackEndStr on is kept unchanged
                        // around the encrypted hex.
                        String desResult = encDataString.substring(0, trackStart) + res + encDataString.substring(trackEndStr);
                        logger.debug("" + res);
                        logger.debug("444 track :" + encDataString);
                        logger.debug("444 encTrack :" + desResult);
                        MACResultData = desResult.getBytes();
                    }

                }

            }
        }

        return MACResultData;
    }

    /**
     * Cancels a pending PIN entry in the way each pad type allows. For PP60 the field is cleared
     * before cancel is called, so a second call finds nothing to cancel. SP10 is reset with
     * resetPinpad. SP100_OVERSEAS gets its own request with a five-attempt wait, and the reply is
     * only logged.
     */
    @Override
    public void cancelPinInput() {
        if (pinpadType == ExternalPinpadType.PP60) {
            if(pendingPinInput != null){
                PinInputCommand toCancel = pendingPinInput;
                pendingPinInput = null;
                toCancel.cancel();
            }
        }else if(pinpadType == ExternalPinpadType.SP10){
            resetPinpad();
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] rsp= sendAndReceive(new byte[]{},null,5);
            logger.debug("" + (rsp==null?"null" : ISOUtils.hexString(rsp)));
        }

    }

    /**
     * Clears the pad display and reports the outcome only through the returned flag. Any exception
     * from the exchange is caught and gives false. PP60 and other types return false without
     * sending anything. The SP10 path needs both a reply to the clear command and a status frame
     * that passes the last-byte check.
     */
    @Override
    public boolean clearScreen() {
        boolean resultTmp = false;
        try {
            if(pinpadType == ExternalPinpadType.SP10){
                byte[] rspClearCode = sendAndReceive(null,new byte[]{},3);

                if(rspClearCode==null){
                    logger.error("");
                } else{
                    rspClearCode = sendAndReadResponse(new byte[]{},5);
                    logger.debug("rspClearCode=" + (rspClearCode == null?null:ISOUtils.hexString(rspClearCode)));

                    if(rspClearCode != null){
                        if(Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                            resultTmp = true;
                        }
                    }
                }
            }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                byte[] rspClearCode= sendAndReceive(new byte[]{},new byte[]{},5);
                if(rspClearCode == null && rspClearCode[0] != 6){
                    logger.error("" + (rspClearCode==null?"null" : ISOUtils.hexString(rspClearCode)));
                }else{
                    resultTmp = true;
                }
            }

        }catch (Exception e){
            e.printStackTrace();

        }

        return  resultTmp;
    }




    /**
     * Decrypts by pinpad type. SP10 supports ECB only. It loads the DATAENCRYPT key into
     * workingKeySlot, always in mode 0x31 with no SM4 variant, clears the cache, and sends ESC 'k'
     * with index, slot, nibble-encoded data and CR LF. It then reads the result with the status,
     * length and fetch sequence. SP100_OVERSEAS sends command "80" with mode byte 4 for ECB and 3
     * otherwise. Empty SP10 input and unknown types return null.
     */
    @Override
    public byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] encData,byte[] column, int index) {
        byte[] MACResultData = null;
        byte[] resultData = null;


        if (pinpadType == ExternalPinpadType.PP60) {
            return ((CommandCodec.Response) execute(new CommandCodec(workingKey, encryptType, encData, column, index))).getResultData();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            if(encData == null ||encData.length <1){
                logger.error("待计算数据不能为空");
                return null;
            } else{

                if(encryptType == EncryptType.ENCRYPT_CBC)
                {
                    logger.error("");
                    throw new UnsupportedOperationException("不支持CBC模式解密操作");
                }else{

                        String DATAENCRYPT_DATA = loadParamFromFile("DATAENCRYPT");
                        logger.debug("--------wkData loaded:"+(DATAENCRYPT_DATA != null));

                        boolean wkIsTrue = loadWorkingKeyToDevice(0x31,index, workingKeySlot, ISOUtils.hex2byte(DATAENCRYPT_DATA), WorkingKeyType.DATAENCRYPT);
                        if(!wkIsTrue){
                            logger.error("磁道秘钥不存在");
                            return null;
                        }else{

                            activeWkType = -1;
                            activeWkIndex = -1;
                            activeWkSlot = -1;
                            activeWkUsage = null;

                            logger.debug("------input:"+ (encData==null?null : ISOUtils.hexString(encData)));
                            byte[] macDataBuffer = bytesToAsciiHex(encData,encData.length);
                            logger.debug("------dataToDecry:"+ (macDataBuffer==null?null : ISOUtils.hexString(macDataBuffer)));

                            // The command is four header bytes, the encoded data, then CR LF.
                            // Eight data bytes become 16 characters and a 22-byte command.
                            byte[] commandDecryDataKey = new byte[1+1+1+1+macDataBuffer.length+2];
                            commandDecryDataKey[0] = 0x1B;
                            commandDecryDataKey[1] = 0x6B;
                            commandDecryDataKey[2] = (byte) index;
                            commandDecryDataKey[3] = (byte) workingKeySlot;
                            System.arraycopy(macDataBuffer,0,commandDecryDataKey,4,macDataBuffer.length);
                            commandDecryDataKey[4+macDataBuffer.length]= 0x0D;
                            commandDecryDataKey[5+macDataBuffer.length]= 0x0A;
                            logger.debug("------payload:"+ (commandDecryDataKey==null?null : ISOUtils.hexString(commandDecryDataKey)));

                            byte[] rspDecryKeyCode = sendAndReceive(null,commandDecryDataKey,5);
                            if(rspDecryKeyCode!=null && rspDecryKeyCode.length >= 1){
                                byte[] tmpCmd = sendAndReadResponse(new byte[]{},5);
                                logger.debug("rspDecryKeyCode:" + (rspDecryKeyCode==null?null : ISOUtils.hexString(tmpCmd)));

                                if(Arrays.equals(new byte[]{tmpCmd[tmpCmd.length - 1]} , new byte[0])){
                                    byte[] DecryLengthFrater = sendAndReadResponse(new byte[]{},60);
                                    byte DecryLength = DecryLengthFrater[DecryLengthFrater.length -1];
                                    logger.debug("解密结果长度："+ DecryLength);
                                    byte[] commandIntToLength = shortToBytes(DecryLength);
                                    byte[] data2 ={(byte)0xC0,0x02, (byte)0x00, (byte)0x3c, commandIntToLength[0], commandIntToLength[1]};

                                    resultData = sendAndReadResponse(data2,60);
                                    logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));

                                    byte[] pBufferTmp = new byte[DecryLength];
                                    System.arraycopy(resultData,(resultData.length-DecryLength),pBufferTmp,0,DecryLength);
                                    MACResultData= asciiHexToBytes(pBufferTmp,DecryLength);
                                    logger.debug("最终获得解密的结果：" + (MACResultData==null?"null" : ISOUtils.hexString(MACResultData)));
                                    return MACResultData;
                                }else{
                                    logger.error("解密计算，响应格式不对，是0x02开头");
                                    return null;
                                }
                            }else{
                                logger.error("");
                                return null;
                            }
                        }

                }

            }

        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] COMMAND = new byte[]{'8', '0'};
            String decData;
            if(padTo8Bytes(encData) == null){
                decData = null;
            }else {
                decData = ISOUtils.hexString(padTo8Bytes(encData));
            }
            logger.debug("" + decData);
            byte[] decFraterLink = new byte[2];

            byte[] decDataBuffer = ISOUtils.hex2byte(decData);
            byte[] macDataBuffer;
            // CBC appends the IV (column) after the two trailing zero bytes. So 16 data bytes with
            // an 8-byte IV make 30 bytes, while ECB makes 22.
            if(encryptType == EncryptType.ENCRYPT_CBC){
                macDataBuffer = new byte[decDataBuffer.length +FRAME_OVERHEAD + column.length];
            }else{
                macDataBuffer = new byte[decDataBuffer.length +FRAME_OVERHEAD];
            }

            macDataBuffer[0] = (byte) workingKey.getIndex();
            if(encryptType == EncryptType.ENCRYPT_ECB){
                macDataBuffer[1] = 4;
            }else{
                macDataBuffer[1] = 3;
            }

            byte[] length = ISOUtils.intToBytes(decDataBuffer.length,2,true);
            System.arraycopy(length, 0, macDataBuffer, 2, length.length);

            System.arraycopy(decDataBuffer,0 ,macDataBuffer , 4 , decDataBuffer.length);

            macDataBuffer[decDataBuffer.length+4] = decFraterLink[0];
            macDataBuffer[decDataBuffer.length+5] = decFraterLink[1];

            if(encryptType == EncryptType.ENCRYPT_CBC){
                System.arraycopy(column,0 ,macDataBuffer , decDataBuffer.length+6 , column.length);
            }

            resultData = sendAndReceive(COMMAND,macDataBuffer,5);
            if (resultData == null || resultData[0] == NAK) {

                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                throw new DeviceRTException(-103, "decrypt data failed,res=" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
            } else {
                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                sendAck();
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultData[0];
                tmpCmd[1] = resultData[1];
                if (!Arrays.equals(tmpCmd, new byte[0])) {
                    throw new DeviceRTException(-103, "decrypt data failed,res=" +  (resultData==null?"null" : ISOUtils.hexString(resultData)));
                }
                // Encrypt and decrypt replies carry the answer code in bytes 4 and 5, unlike the
                // key-loading replies, which use bytes 3 and 4. The result length is in bytes 6-7,
                // and the result starts at byte 8.
                byte[] answerCode = new byte[2];
                answerCode[0] = resultData[4];
                answerCode[1] = resultData[5];
                if (!Arrays.equals(answerCode, new byte[0])) {
                    logger.error("");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                        errorCode = "General error";
                    }else if("42".equals(answerCode1)){
                        errorCode = "bad key tag";
                    }else if("43".equals(answerCode1)){
                        errorCode = "bad key index";
                    }else if("45".equals(answerCode1)){
                        errorCode = "bad data length ";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "decrypt data failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultData==null?"null" : ISOUtils.hexString(resultData)));
                }else{
                    byte[] decLength = new byte[2];

                    System.arraycopy(resultData, 6, decLength, 0, decLength.length);
                    logger.debug("数据解密结果长度" + (decLength == null?"null" : ISOUtils.hexString(decLength)));
                    logger.debug("" + (ISOUtils.bytesToInt(decLength, 0, 2, true)));

                    MACResultData = new byte[(ISOUtils.bytesToInt(decLength, 0, 2, true))] ;
                    System.arraycopy(resultData, 8, MACResultData, 0,(ISOUtils.bytesToInt(decLength, 0, 2, true)));
                    return MACResultData;
                }
            }


        } else {
            return null;
        }



    }

    /**
     * Encrypts with an EncryptAlgorithm that pairs a key mode with an algorithm. PP60 accepts ECB
     * and CBC and returns null for other modes. SP10 zero-pads to 8 bytes and encrypts block by
     * block through encryptWithWorkingKey: 8-byte blocks in mode 49 (0x31) for STANDARD, 16-byte
     * blocks in mode 50 (0x32) for SM4. SP100_OVERSEAS goes through encryptDataByPinpad. Unmatched
     * SP10 combinations return null, and unknown pad types throw.
     */
    @Override
    public byte[] encrypt(EncryptAlgorithm encryptAlgorithm, WorkingKey workingKey, byte[] encData, byte[] column, int index){

        if (pinpadType == ExternalPinpadType.PP60) {
            EncryptCommand.Response response;
            if (encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
                response = (EncryptCommand.Response) execute(new EncryptCommand(workingKey, EncryptType.ENCRYPT_ECB, encData, column, index));
            } else {
                if (encryptAlgorithm.getKeyMode() != EncryptAlgorithm.KeyMode.CBC) {
                    return null;
                }
                response = (EncryptCommand.Response) execute(new EncryptCommand(workingKey, EncryptType.ENCRYPT_CBC, encData, column, index));
            }
            return response.getResultData();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            String encStringResult = "";
            String src = "";
            if(padTo8Bytes(encData) == null){
                src = null;
            }else {
                src = ISOUtils.hexString(padTo8Bytes(encData));
            }

            if(src != null){
                if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){
                    // CBC runs on the host. Each block is XORed with column, which is the IV at
                    // first and then the previous ciphertext, and then encrypted. For 16 bytes B1
                    // B2: C1 = E(IV XOR B1), C2 = E(C1 XOR B2), and C1 C2 is returned. Only the
                    // local column variable is reassigned, so the caller's IV array is left
                    // unchanged. column must hold at least one block.
                    byte[] buffer = new byte[8];
                    for(int i = 0; i < src.length()/16; i++ ){


                        byte[] macDataBufferCursor = ISOUtils.hex2byte(src.substring(i*16, (i+1)*16));

                        for(int j=0;j<buffer.length;j++){
                            buffer[j] = (byte)(column[j] ^ macDataBufferCursor[j]);
                        }

                        column = encryptWithWorkingKey(49,index, workingKeySlot,buffer);

                        encStringResult = encStringResult+ ISOUtils.hexString(column);

                    }
                    if(encStringResult == null || encStringResult == ""){
                        return  null;
                    }else{
                        return ISOUtils.hex2byte(encStringResult);
                    }

                }else if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4){

                    byte[] buffer = new byte[16];
                    for(int i = 0; i < src.length()/32; i++ ){


                        byte[] macDataBufferCursor = ISOUtils.hex2byte(src.substring(i*32, (i+1)*32));

                        for(int j=0;j<buffer.length;j++){
                            buffer[j] = (byte)(column[j] ^ macDataBufferCursor[j]);
                        }

                        column = encryptWithWorkingKey(50,index, workingKeySlot,buffer);

                        encStringResult = encStringResult+ ISOUtils.hexString(column);

                    }
                    if(encStringResult == null || encStringResult == ""){
                        return  null;
                    }else{
                        return ISOUtils.hex2byte(encStringResult);
                    }
                }else if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){

                    // ECB encrypts each 8-byte block on its own and concatenates the hex results,
                    // so equal plaintext blocks give equal ciphertext blocks.
                    for(int i =0;i < src.length() /16 ;i++){

                        byte[] macData = ISOUtils.hex2byte(src.substring(i*16, (i+1)*16));


                        String result = ISOUtils.hexString(encryptWithWorkingKey(49,index, workingKeySlot,macData));
                        encStringResult = encStringResult + result;
                    }
                    if(encStringResult == null || encStringResult == ""){
                        return  null;
                    }else{
                        return ISOUtils.hex2byte(encStringResult);
                    }

                } else if (encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
                    for(int i =0;i < src.length() /32 ;i++){

                        byte[] macData = ISOUtils.hex2byte(src.substring(i*32, (i+1)*32));


                        String result = ISOUtils.hexString(encryptWithWorkingKey(50,index, workingKeySlot,macData));
                        encStringResult = encStringResult + result;
                    }
                    if(encStringResult == null || encStringResult == ""){
                        return  null;
                    }else{
                        return ISOUtils.hex2byte(encStringResult);
                    }
                }
            }
            return null;

        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] COMMAND = new byte[]{'8', '0'};
            String decData;
            if(padTo8Bytes(encData) == null){
                decData = null;
            }else {
                decData = ISOUtils.hexString(padTo8Bytes(encData));
            }
            logger.debug("" + decData);

            if(decData == null){
                return null;
            }else{
                byte[] decDataBuffer = ISOUtils.hex2byte(decData);

                // SP100_OVERSEAS CBC chains 8-byte blocks on the host with one "80" request per
                // block. ECB sends the whole padded input in a single request.
                if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
                    String encStringResult = "";
                    byte[] buffer = new byte[8];
                    for(int i = 0; i < decData.length()/16; i++ ){


                        byte[] macDataBufferCursor = ISOUtils.hex2byte(decData.substring(i*16, (i+1)*16));

                        for(int j=0;j<buffer.length;j++){
                            buffer[j] = (byte)(column[j] ^ macDataBufferCursor[j]);
                        }

                        column = encryptDataByPinpad(encryptAlgorithm, workingKey.getIndex(), buffer);

                        encStringResult = encStringResult+ ISOUtils.hexString(column);

                    }
                    if(encStringResult == null || encStringResult == ""){
                        return  null;
                    }else{
                        return ISOUtils.hex2byte(encStringResult);
                    }
                }else{
                    return encryptDataByPinpad(encryptAlgorithm,workingKey.getIndex(),decDataBuffer);
                }



            }


        } else {
            throw new UnsupportedOperationException("不支持该加密方式");
        }



    }

    /**
     * Encrypts with an EncryptType. SP10 checks the master index (0-167), zero-pads to 8 bytes,
     * and encrypts each 8-byte block with the desMode field, chaining on the host for CBC; other
     * types throw UnsupportedOperationException. SP100_OVERSEAS sends one "80" request with mode
     * byte 2 for ECB and 1 otherwise, with the IV appended for CBC. Any other pad type returns
     * null.
     */
    @Override
    public byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] encData ,byte[] column, int index) {
        byte[] MACResultData = null;
        byte[] resultData = null;

        if (pinpadType == ExternalPinpadType.PP60) {
            return ((EncryptCommand.Response) execute(new EncryptCommand(workingKey, encryptType, encData, column, index))).getResultData();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            if (index < 0 || index > 167) {
                logger.error("-----------参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            } else {


                String src = "";
                if(padTo8Bytes(encData) == null){
                    src = null;
                }else {
                    src = ISOUtils.hexString(padTo8Bytes(encData));
                }

                if(src == null){
                    return null;
                }else{

                    if(encryptType == EncryptType.ENCRYPT_CBC){
                        byte[] buffer = new byte[8];
                        String encStringResult = "";
                        for(int i = 0; i < src.length()/16; i++ ){


                            byte[] macDataBufferCursor = ISOUtils.hex2byte(src.substring(i*16, (i+1)*16));

                            for(int j=0;j<buffer.length;j++){
                                buffer[j] = (byte)(column[j] ^ macDataBufferCursor[j]);
                            }

                            // Each block calls encryptWithWorkingKey with workingKeySlot, which
                            // reloads the data key from the properties file every time. A 32-byte
                            // input makes four such round trips.
                            column = encryptWithWorkingKey(desMode,index, workingKeySlot,buffer);

                            encStringResult = encStringResult+ ISOUtils.hexString(column);
                        }
                        if(encStringResult == null || encStringResult == ""){
                            return  null;
                        }else{
                            return ISOUtils.hex2byte(encStringResult);
                        }
                    }else if(encryptType == EncryptType.ENCRYPT_ECB){
                        String encStringResult = "";
                        for(int i =0;i< src.length()/16;i++){



                            byte[] macData = ISOUtils.hex2byte(src.substring(i*16, (i+1)*16));


                            String result = ISOUtils.hexString(encryptWithWorkingKey(desMode,index, workingKeySlot,macData));
                            encStringResult = encStringResult + result;
                        }
                        if(encStringResult == null || encStringResult == ""){
                            return  null;
                        }else{
                            return ISOUtils.hex2byte(encStringResult);
                        }
                    }else{
                        throw new UnsupportedOperationException("不支持该加密方式，只支持ECB以及CBC");
                    }

                }


            }
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] COMMAND = new byte[]{'8', '0'};
            String decData;
            if(padTo8Bytes(encData) == null){
                decData = null;
            }else {
                decData = ISOUtils.hexString(padTo8Bytes(encData));
            }
            logger.debug("" + decData);
            byte[] decFraterLink = new byte[2];

            byte[] decDataBuffer = ISOUtils.hex2byte(decData);
            byte[] macDataBuffer;
            if(encryptType == EncryptType.ENCRYPT_CBC){
                macDataBuffer = new byte[decDataBuffer.length +FRAME_OVERHEAD + column.length];
            }else{
                macDataBuffer = new byte[decDataBuffer.length +FRAME_OVERHEAD];
            }

            macDataBuffer[0] = (byte) workingKey.getIndex();
            if(encryptType == EncryptType.ENCRYPT_ECB){
                macDataBuffer[1] = 2;
            }else{
                macDataBuffer[1] = 1;
            }

            byte[] length = ISOUtils.intToBytes(decDataBuffer.length,2,true);
            System.arraycopy(length, 0, macDataBuffer, 2, length.length);

            System.arraycopy(decDataBuffer,0 ,macDataBuffer , 4 , decDataBuffer.length);

            macDataBuffer[decDataBuffer.length+4] = decFraterLink[0];
            macDataBuffer[decDataBuffer.length+5] = decFraterLink[1];
            if(encryptType == EncryptType.ENCRYPT_CBC){
                System.arraycopy(column,0 ,macDataBuffer , decDataBuffer.length+6 , column.length);
            }

            resultData = sendAndReceive(COMMAND,macDataBuffer,5);
            if (resultData == null || resultData[0] == NAK) {

                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                throw new DeviceRTException(-103, "Encrypt data failed,res=" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
            } else {
                logger.debug("" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                sendAck();
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultData[0];
                tmpCmd[1] = resultData[1];
                if (!Arrays.equals(tmpCmd, new byte[0])) {
                    throw new DeviceRTException(-103, "Encrypt data failed,res=" +  (resultData==null?"null" : ISOUtils.hexString(resultData)));
                }
                byte[] answerCode = new byte[2];
                answerCode[0] = resultData[4];
                answerCode[1] = resultData[5];
                if (!Arrays.equals(answerCode, new byte[0])) {
                    logger.error("");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                        errorCode = "General error";
                    }else if("42".equals(answerCode1)){
                        errorCode = "bad key tag";
                    }else if("43".equals(answerCode1)){
                        errorCode = "bad key index";
                    }else if("45".equals(answerCode1)){
                        errorCode = "bad data length ";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "Encrypt data failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultData==null?"null" : ISOUtils.hexString(resultData)));
                } else {
                    logger.debug("数据加密失成功");
                    // The result length is read from reply bytes 6 and 7, and the result is copied
                    // from byte 8.
                    MACResultData = new byte[ISOUtils.bytesToInt(resultData, 6, 2, true)];
                    System.arraycopy(resultData, 8, MACResultData, 0, MACResultData.length);
                    return MACResultData;

                }
            }

        }

        return MACResultData;
    }

    /**
     * Only PP60 is handled. The timeout goes into the command in milliseconds, and the host waits
     * 3000 ms longer: for 30 seconds the command carries 30000 and executeWithTimeout allows
     * 33000. A null response gives null. SP10 throws UnsupportedOperationException, and other
     * types return null.
     */
    @Override
    public ExtTransResult extKeyboardUnvTransmission(int cardType,
                                                     int timeoutValue, TimeUnit unit, byte[] opt) {
        ExtTransResult extpinpadResult = null;

        if (pinpadType == ExternalPinpadType.PP60) {
            long timeout = unit.toMillis(timeoutValue);

            ExtTransmissionCommand.Response result = (ExtTransmissionCommand.Response) executeWithTimeout(new ExtTransmissionCommand(cardType, (int) timeout, opt), 3000L + timeout, TimeUnit.MILLISECONDS);


            if (result == null) {
                extpinpadResult = null;
            } else {
                extpinpadResult = new ExtTransResult(result.getResultCode(), result.getResultData());
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("");
        }

        return extpinpadResult;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.EXTERNAL_PININPUT;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    /**
     * Loads a plaintext master key by pinpad type. PP60 runs FileUpdater with a 5-second limit and
     * returns its check value; any answer code other than "00" throws DeviceRTException -103. SP10
     * checks the index range, clears the key cache so the next activation is sent, and throws if
     * loadMasterKeyToDevice fails. SP100_OVERSEAS sends command "50". SP10 and SP100_OVERSEAS both
     * return null on success.
     */
    @Override
    public byte[] loadMainKey(int mkeyIndex, byte[] oriMk) {
        byte[] resultData = null;

        logger.debug("------loadMainKey-----" + "mainKeyIndex:" + mkeyIndex);

        if (pinpadType == ExternalPinpadType.PP60) {
            FileUpdater.Response result = (FileUpdater.Response) executeWithTimeout(new FileUpdater(mkeyIndex, oriMk), 5L, TimeUnit.SECONDS);
            String answerCode = result.getAnswerCode();
            String errorCode;
            if (!"00".equals(answerCode)) {
                if("41".equals(answerCode) ){
                    errorCode = "Kcv error";
                }else if("43".equals(answerCode)){
                    errorCode = "Invalid index";
                }else if("45".equals(answerCode)){
                    errorCode = "Mainkey data length error";
                }else{
                    errorCode = "Error";
                }
                throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + answerCode +"ERROR = " + errorCode);
            }else{
                resultData = result.getCheckValue();
                logger.debug("load mk check:" + Dump.getHexDump(resultData));
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            if (mkeyIndex < 0 || mkeyIndex > 167) {
                logger.error("-----------参数错误,主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            } else {



                // Clearing the cache here means the next activateWorkingKey or
                // loadWorkingKeyToDevice call sends its command, whatever was cached before.
                activeWkType = -1;
                activeWkIndex = -1;
                activeWkSlot = -1;
                activeWkUsage = null;

                boolean lmkResult = loadMasterKeyToDevice(oriMk,mkeyIndex);
                if (!lmkResult) {
                    throw new DeviceRTException(-103, "load main key failed");
                }
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] COMMAND2 = new byte[]{'5', '0'};

            // The payload is six header bytes (00 00 03, the index and a 2-byte length) plus the
            // key, so a 16-byte key makes 22 bytes. The answer code is read from reply bytes 3 and
            // 4.
            byte[] mkDataLink = new byte[6+oriMk.length];
            mkDataLink[0] = 0x00;
            mkDataLink[1] = 0x00;
            mkDataLink[2] = 0x03;

            mkDataLink[3] = (byte)mkeyIndex;

            byte[] length = ISOUtils.intToBytes(oriMk.length,2,true);
            System.arraycopy(length, 0, mkDataLink, 4, length.length);
            System.arraycopy(oriMk,0 ,mkDataLink , 6 , oriMk.length);

            resultData = sendAndReceive(COMMAND2 ,mkDataLink,5);
            if (resultData == null || resultData[0] == NAK) {

                logger.debug("明文装载主密钥失败，响应结果" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                throw new DeviceRTException(-103, "load main key failed,res=" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
            } else {
                sendAck();
                logger.debug("明文装载主秘钥响应结果" + (resultData==null?"null" : ISOUtils.hexString(resultData)));
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultData[0];
                tmpCmd[1] = resultData[1];
                if (!Arrays.equals(tmpCmd, new byte[0])) {
                    throw new DeviceRTException(-103, "load main key failed,res=" +  (resultData==null?"null" : ISOUtils.hexString(resultData)));
                }
                byte[] answerCode = new byte[2];
                answerCode[0] = resultData[3];
                answerCode[1] = resultData[4];
                if (!Arrays.equals(answerCode, new byte[0])) {
                    logger.error("明文装载主密钥失败");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                        errorCode = "General error";
                    }else if("42".equals(answerCode1)){
                        errorCode = "bad key tag";
                    }else if("43".equals(answerCode1)){
                        errorCode = "bad key index";
                    }else if("45".equals(answerCode1)){
                        errorCode = "bad data length ";
                    }else if("46".equals(answerCode1)){
                        errorCode = "Invalid block";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultData==null?"null" : ISOUtils.hexString(resultData)));
                } else {
                    logger.debug("明文装载主密钥成功");
                    return null;

                }
            }
        }
        return resultData;
    }

    /**
     * Loads a working key by pinpad type and returns a check value only for PP60. SP10 loads MAC
     * keys straight into slot macKeyMode: mode 0x31 for MAC, 0x32 for MAC_SM4. PIN and data keys
     * are only saved as hex in the properties file. startPinInputRaw, encryptWithWorkingKey and
     * decrypt load them later, when they are used. SP100_OVERSEAS sends command "50" and rejects
     * usages other than MAC, PININPUT and DATAENCRYPT.
     */
    @Override
    public byte[] loadWorkingKey(WorkingKeyType workingKeyType, int mkeyIndex,
                                 int workkeyindex, byte[] oriWk) {

        logger.debug("------loadWorkingKey-----" + "mainKeyIndex:" + mkeyIndex);
        byte[] clearWK = null;
        if (pinpadType == ExternalPinpadType.PP60) {
            LoadWorkingKeyCommand.Response result = (LoadWorkingKeyCommand.Response) execute(new LoadWorkingKeyCommand(workingKeyType, mkeyIndex, workkeyindex, oriWk));
            String answerCode = result.getAnswerCode();
            String errorCode;
            if (!"00".equals(answerCode)) {
                if("41".equals(answerCode) ){
                    errorCode = "Kcv error";
                }else if("42".equals(answerCode)){
                    errorCode = "key tag error";
                }else if("43".equals(answerCode)){
                    errorCode = "Invalid index";
                }else if("45".equals(answerCode)){
                    errorCode = "Mainkey data length error";
                }else if("46".equals(answerCode)){
                    errorCode = "Invalid TR31 format";
                }else{
                    errorCode = "Error";
                }
                throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + (answerCode == null?"null":answerCode) +"ERROR = " + errorCode);
            }else{
                clearWK = result.getCheckValue();
                logger.debug("load wk check:" + Dump.getHexDump(clearWK));
            }

        } else if (pinpadType == ExternalPinpadType.SP10) {
            if (mkeyIndex < 0 || mkeyIndex > 167) {
                logger.error("-----------参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            } else {


                activeWkType = -1;
                activeWkIndex = -1;
                activeWkSlot = -1;
                activeWkUsage = null;

                boolean lmkResult = false;
                // A switch on a null workingKeyType throws NullPointerException before any key is
                // stored.
                switch (workingKeyType) {
                    case MAC:
                        lmkResult = loadWorkingKeyToDevice( 0x31, mkeyIndex, macKeyMode, oriWk,WorkingKeyType.MAC);
                        break;
                    case PININPUT:
                        lmkResult = saveParamToFile("PININPUT", ISOUtils.hexString(oriWk));
                        break;
                    case DATAENCRYPT:
                        lmkResult = saveParamToFile("DATAENCRYPT", ISOUtils.hexString(oriWk));
                        break;
                    case MAC_SM4:
                        lmkResult = loadWorkingKeyToDevice( 0x32, mkeyIndex, macKeyMode, oriWk,WorkingKeyType.MAC);
                        break;
                    case PININPUT_SM4:
                        lmkResult = saveParamToFile("PININPUT_SM4", ISOUtils.hexString(oriWk));
                        break;
                    case DATAENCRYPT_SM4:
                        lmkResult = saveParamToFile("DATAENCRYPT_SM4", ISOUtils.hexString(oriWk));
                        break;
                    default:
                        lmkResult = false;
                        break;
                }

                if (!lmkResult) {
                    throw new DeviceRTException(-103, "load working key failed");
                }
            }

        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            byte[] COMMAND = new byte[]{'5', '0'};
            byte[] resultTmp = null;

            // Payload layout: master index, 0x02, usage code (MAC 1, PININPUT 0, DATAENCRYPT 2),
            // working key index, 2-byte length, then the key. The answer code is read from reply
            // bytes 3 and 4.
            byte[] mkDataLink = new byte[6 + oriWk.length];

            mkDataLink[0] = (byte)mkeyIndex;

            mkDataLink[1] = 0x02;
            switch (workingKeyType) {
                case MAC:
                    mkDataLink[2] = 0x01;
                    break;
                case PININPUT:
                    mkDataLink[2] = 0x00;
                    break;
                case DATAENCRYPT:
                    mkDataLink[2] = 0x02;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this workingkey type");
            }

            mkDataLink[3] = (byte)workkeyindex;

            byte[] length = ISOUtils.intToBytes(oriWk.length,2,true);
            System.arraycopy(length, 0, mkDataLink, 4, length.length);

            System.arraycopy(oriWk,0 ,mkDataLink , 6 , oriWk.length);


            resultTmp = sendAndReceive(COMMAND ,mkDataLink,5);
            if (resultTmp == null || resultTmp[0] == NAK) {
                logger.debug("" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                throw new DeviceRTException(-103, "load working key failed,res=" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
            } else {
                sendAck();
                logger.debug("装载工作响应结果" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultTmp[0];
                tmpCmd[1] = resultTmp[1];
                if (!Arrays.equals(tmpCmd,  new byte[0])) {
                    throw new DeviceRTException(-103, "load working key failed,res=" +  (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                }
                byte[] answerCode = new byte[2];
                answerCode[0] = resultTmp[3];
                answerCode[1] = resultTmp[4];
                if (!Arrays.equals(answerCode,new byte[0])) {
                    logger.error("装载工作密钥失败");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                        errorCode = "General error";
                    }else if("42".equals(answerCode1)){
                        errorCode = "bad key tag";
                    }else if("43".equals(answerCode1)){
                        errorCode = "bad key index";
                    }else if("45".equals(answerCode1)){
                        errorCode = "bad data length ";
                    }else if("46".equals(answerCode1)){
                        errorCode = "Invalid block";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                } else {
                    logger.debug("装载工作密钥成功");
                }
            }
        }

        return clearWK;
    }

    /**
     * PP60 forwards the settings in a PortInitCommand. SP10 and SP100_OVERSEAS store a baud rate
     * and a line-settings string instead. For PORT_TYPE_SERIAL_2 the port is configured right
     * away, and a non-zero setconfig result throws. Other port types pick the values up on their
     * next exchange. Data bits and stop bits default to 8 and 1 when no case matches.
     */
    @Override
    public void pinPadPortInit(BaudrateType baudrateType,
                               DataBitType dataBitType, OddEvenCheckType oddEvenCheckType,
                               StopBitType stopBitType) {

        if (pinpadType == ExternalPinpadType.PP60) {
             execute(new PortInitCommand(baudrateType, dataBitType, oddEvenCheckType, stopBitType));
        } else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            switch (baudrateType){
                case BPS300:
                    baudRate = 300;
                    break;
                case BPS1200:
                    baudRate = 1200;
                    break;
                case BPS2400:
                    baudRate = 2400;
                    break;
                case BPS4800:
                    baudRate = 4800;
                    break;
                case BPS7200:
                    baudRate = 7200;
                    break;
                case BPS9600:
                    baudRate = 9600;
                    break;
                case BPS19200:
                    baudRate = 19200;
                    break;
                case BPS38400:
                    baudRate = 38400;
                    break;
                case BPS57600:
                    baudRate = 57600;
                    break;
                case BPS115200:
                    baudRate = 115200;
                    break;
            }

            String data = "8";
            switch (dataBitType){
                case DATA_BIT_8:
                    data = "8";
                    break;
                case DATA_BIT_7:
                    data = "7";
                    break;
                case DATA_BIT_6:
                    data = "6";
                    break;
                case DATA_BIT_5:
                    data = "5";
                    break;
            }
            String bit = "";
            switch (oddEvenCheckType){
                case NO_CHECK:
                    bit = "";
                    break;
                case EVEN:
                    bit = "";
                    break;
                case ODD:
                    bit = "";
                    break;
            }
            String stop = "1";
            switch (stopBitType){
                case STOP_BIT_TWO:
                    stop = "2";
                    break;
                case STOP_BIT_ONE_POINT_FIVE:
                    stop = "1.5";
                    break;
                case STOP_BIT_ONE:
                    stop = "1";
                    break;
            }


            serialConfig = data+bit+stop+"NN";
            logger.debug("" + serialConfig +""
                    + baudRate + " portType: " + serialPortType);
            if(serialPortType == PORT_TYPE_SERIAL_2){
                if( 0 != serialPort.setconfig(baudRate, 0, serialConfig.getBytes())){
                    throw new DeviceInvokeException("");
                }
            }
        }

    }

    /**
     * Only the SM4 branch of calcMacByAlgorithm reads this value.
     */
    @Override
    public void setMacAlg(int algMode) {
        macAlgMode = algMode;
    }

    /**
     * Changes only the type. Unlike the two-argument form, it keeps the port type and the key
     * cache.
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {
        this.pinpadType = pinpadType;
    }

    /**
     * Selects the port on the serial module and clears the key cache, so the next SP10 activation
     * and key load are sent. On two particular Build.MODEL values, serialPortType is then forced
     * to PORT_TYPE_ZERO after the serial module has already received portType. Those models
     * therefore reconfigure the port on every exchange.
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType, int portType) {
        this.pinpadType = pinpadType;
        serialPortType = portType;
        serialPort.selectSerialPortType(portType);
        String model = Build.MODEL;
        if (model.equals("CPOS X5")||model.equals("CPOS X3")){
            serialPortType = PORT_TYPE_ZERO;
        }
        activeWkType = -1;
        activeWkIndex = -1;
        activeWkSlot = -1;
        activeWkUsage = null;
        logger.debug("" + activeWkType +""+ activeWkIndex + ""
                + activeWkSlot + ":" + activeWkUsage+ " portType:"+ serialPortType);

    }

    /**
     * Shows lines on the pad. It returns false for null or empty input, for PP60 and other types,
     * and on any exception. SP10 sends one ESC 'D' command per non-empty line, numbered by a
     * counter that counts only non-empty lines, and stops at the first missing reply or failed
     * status. SP100_OVERSEAS joins the lines into one "3C" request, with each empty or null line
     * becoming the single byte 0x1C.
     */
    @Override
    public boolean showMessage(List<byte[]> lines) {

        try{

            if(lines == null || lines.size() < 1){
                logger.error("显示内容不能为空");
                return false;
            }

           if(pinpadType == ExternalPinpadType.SP10){
               byte commandShowLineStart[];
               int indexcomand = 1;
               for (byte[] line : lines) {

                   if (line != null && line.length > 0) {

                       commandShowLineStart = new byte[1+1+1+line.length+2];

                       commandShowLineStart[0] = 0x1B;
                       commandShowLineStart[1] = 0x44;
                       commandShowLineStart[2] =(String.valueOf(indexcomand)).getBytes("")[0];
                       indexcomand++;
                       System.arraycopy(line,0,commandShowLineStart,3,line.length);
                       commandShowLineStart[commandShowLineStart.length-2] = 0x0D;
                       commandShowLineStart[commandShowLineStart.length-1] = 0x0A;
                       byte[] rspShowMsgCode = sendAndReceive(null,commandShowLineStart,3);

                       if(rspShowMsgCode==null){
                           logger.error("");
                           return false;
                       }else{
                           byte[] rspClearCode = sendAndReadResponse(new byte[]{},5);
                           logger.debug("rspShowMsgCode=" + (rspClearCode == null?null:ISOUtils.hexString(rspClearCode)));

                           if(rspClearCode != null && !Arrays.equals(new byte[]{rspClearCode[rspClearCode.length - 1]} , new byte[0])){
                               return false;
                           }
                       }
                   }
               }
               return true;
           }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
               byte[] COMMAND = new byte[]{'3','C'};


               int lastIndex = 0;

               byte[] finalReqData = null;
               for (byte[] line : lines) {

                   byte[] reqData = null;

                   if (line != null && line.length > 0) {
                       reqData = new byte[line.length + 1];
                       System.arraycopy(line, 0, reqData, 0, line.length);
                       lastIndex = lastIndex + line.length;
                       System.arraycopy(new byte[]{}, 0, reqData, line.length, 1);
                       lastIndex = lastIndex + 1;

                   }else{
                       reqData = new byte[]{0x1C};
                       lastIndex = lastIndex + 1;

                   }

                   // finalReqData is reallocated to the running total lastIndex for each line, and
                   // the earlier bytes are copied back in front of the new line's bytes.
                   if(finalReqData != null && finalReqData.length >0){
                       logger.debug("offset2======"+lastIndex);
                       byte[] lastData = new byte[finalReqData.length];
                       System.arraycopy(finalReqData, 0, lastData, 0, finalReqData.length);
                       logger.debug("lastData="+ (lastData == null?null:ISOUtils.hexString(lastData)));
                       finalReqData = new byte[lastIndex];
                       System.arraycopy(lastData, 0, finalReqData, 0, lastData.length);
                       logger.debug("finalReqData1="+ (finalReqData == null?null:ISOUtils.hexString(finalReqData)));
                       System.arraycopy(reqData, 0, finalReqData, lastData.length, reqData.length);
                       logger.debug("finalReqData2="+ (finalReqData == null?null:ISOUtils.hexString(finalReqData)));
                   }else{
                       logger.debug("offset2======"+lastIndex);
                       finalReqData = new byte[lastIndex];
                       System.arraycopy(reqData, 0, finalReqData, 0, reqData.length);
                       logger.debug("finalReqData="+ (finalReqData == null?null:ISOUtils.hexString(finalReqData)));
                   }
               }

               byte[] resultTmp = sendAndReceive(COMMAND ,finalReqData,5);
               if (resultTmp == null && resultTmp[0] != ACK) {
                   logger.error("" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
               } else {
                   return true;
               }
           }
        }catch(Exception e){
            e.printStackTrace();

        }


        return  false;

    }

    /**
     * Blocking PIN entry, PP60 only. The command is stored in pendingPinInput so that
     * cancelPinInput can reach it, and the host waits three seconds beyond the pad's timeout. A
     * null response or a Notification gives null, return code 6 gives an empty PinInputEvent, and
     * anything else gives the length and PIN block. SP10 and SP100_OVERSEAS throw
     * UnsupportedOperationException. pendingPinInput is not cleared when the call returns.
     */
    @Override
    public PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType,
                                               AccountInputType accountInputType, String cardNo, int maxLen, byte[] arg5, boolean arg6,
                                               long timeout, TimeUnit unit, int keyIndex) {
        if (pinpadType == ExternalPinpadType.PP60) {
            int timeoutInt = (int) unit.toSeconds(timeout);
            pendingPinInput = new PinInputCommand(workingKey,keyManageType,accountInputType,cardNo,maxLen,arg5,arg6,timeoutInt,keyIndex);
            DeviceMessage response = executeWithTimeout(pendingPinInput, timeoutInt + 3, TimeUnit.SECONDS);

            if(response == null){
                return null;
            }
            if(response instanceof PinInputCommand.Notification) {
                logger.debug("not support notification using blocking method!");
                return null;
            }else {
                PinInputCommand.Result pinInputResult = (PinInputCommand.Result) response;

                if(6==pinInputResult.getReturnCode()) {
                    logger.debug("user cancel input:return code:" + pinInputResult.getReturnCode());
                    return new PinInputEvent();
                }else{
                    PinInputEvent pinInputEvent_no_return = new PinInputEvent(pinInputResult.getInputLength(),pinInputResult.getPinBlock(), null);
                    return pinInputEvent_no_return;
                }

            }

        }else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            throw new UnsupportedOperationException("不支持该方法");

        }

        return null;
    }




    /**
     * PP60 and SP100_OVERSEAS drop minLen and pass on to the listener overload, with keyIndex in
     * its final int position. SP10 picks mode 0x31 for MKSK and 0x32 for SM4 and passes cardNo
     * only with USE_ACCOUNT. Failures inside startPinInputRaw reach the listener as events, while
     * an unsupported key type or account type throws to the caller.
     */
    @Override
    public void startExternalPinInput(WorkingKey workingKey, KeyManageType type, AccountInputType accountInputType,
                                      String cardNo, int minLen, int maxLen, byte[] panBlock, boolean random, long timeout, TimeUnit unit,
                                      int keyIndex,final DeviceEventListener<PinInputEvent> listener) {
        if (pinpadType == ExternalPinpadType.PP60) {

            startExternalPinInput(workingKey,type,accountInputType,cardNo,maxLen,panBlock,random,timeout,unit,keyIndex,listener);

        } else if (pinpadType == ExternalPinpadType.SP10) {

            if(type == KeyManageType.MKSK){

                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        int desMode = 0x31;
                        startPinInputRaw(desMode,minLen,maxLen, keyIndex, cardNo, (int) unit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                } else {
                    if (accountInputType != AccountInputType.UNUSE_ACCOUNT) {
                        throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
                    }
                    try {
                        int desMode = 0x31;
                        startPinInputRaw(desMode,minLen,maxLen, keyIndex, null, (int) unit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                }
            } else {
                if (type != KeyManageType.SM4) {
                    throw new UnsupportedOperationException("");
                }

                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        int desMode = 0x32;
                        startPinInputRaw(desMode,minLen,maxLen, keyIndex, cardNo, (int) unit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                } else {
                    if (accountInputType != AccountInputType.UNUSE_ACCOUNT) {
                        throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
                    }
                    try {
                        int desMode = 0x32;
                        startPinInputRaw(desMode,minLen,maxLen, keyIndex, null, (int) unit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                }

            }

        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

           startExternalPinInput(workingKey,type,accountInputType,cardNo,maxLen,panBlock,random,timeout,unit,keyIndex,listener);

        }
    }

    /**
     * Listener-based PIN entry. PP60 runs asynchronously. SP10 runs startPinInputRaw with a fixed
     * minimum of 4 and weakPwdFlag as the master key index. SP100_OVERSEAS sends command "32" and
     * waits for the result before returning. SP100_OVERSEAS errors are thrown as
     * DeviceRTException, except answer code "04", which reaches the listener as an empty event.
     */
    @Override
    public void startExternalPinInput(WorkingKey workingKey ,KeyManageType keyManageType ,AccountInputType accountInputType, String cardNoBlock, int maxInLen,
                                               byte[] arg5, boolean random, long timeout,
                                               TimeUnit timeUnit, int weakPwdFlag, final DeviceEventListener<PinInputEvent> listener) {

        if (pinpadType == ExternalPinpadType.PP60) {
            int timeoutInt = (int) timeUnit.toSeconds(timeout);
            final PinInputCommand request = new PinInputCommand(workingKey,keyManageType,accountInputType, cardNoBlock, maxInLen, arg5,random, timeoutInt,weakPwdFlag);

            // The converter maps each message to an event. Null gives an empty event. Notification
            // key 0x0D gives ENTER and 0x0A gives BACKSPACE; other keys give an error event.
            // Return code 6 gives an empty event, and any other result gives the length and PIN
            // block. Exceptions become error events.
            executeAsync(request, timeoutInt + 3, TimeUnit.SECONDS, listener, new AsyncCommandSupport.EventConverter() {
                @Override
                public DeviceEvent convert(DeviceMessage data) {
                    return toPinInputEvent(data);
                }
                public PinInputEvent toPinInputEvent(DeviceMessage e) {
                    PinInputEvent pinInputEvent;
                    try {

                        DeviceMessage response = ExternalPinpadDevice.this.execute(e);
                        if(response == null){
                            pinInputEvent = new PinInputEvent();
                        }else if (response instanceof PinInputCommand.Notification) {
                            PinInputCommand.Notification pinInputResult = (PinInputCommand.Notification) response;
                            if(pinInputResult.getKeyCode() == 0x0D){
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                            }else if(pinInputResult.getKeyCode() == 0x0A){
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                            }else {
                                DeviceInvokeException e1 = new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) pinInputResult.getKeyCode()}));
                                pinInputEvent = new PinInputEvent(e1);
                            }
                        }else{

                            PinInputCommand.Result pinInputResult = (PinInputCommand.Result) response;

                            if(6==pinInputResult.getReturnCode()) {
                                logger.debug("user cancel input:return code:" + pinInputResult.getReturnCode());
                                return new PinInputEvent();
                            }else{
                                pinInputEvent = new PinInputEvent(pinInputResult.getInputLength(),pinInputResult.getPinBlock(),null);
                            }
                        }
                    } catch (Exception ex) {
                        pinInputEvent = new PinInputEvent(ex);
                        return pinInputEvent;
                    }
                    return pinInputEvent;
                }

            });
           // pendingPinInput is set only after executeAsync returns, so a cancel during that call
           // has nothing to cancel.
           pendingPinInput = request;

        } else if (pinpadType == ExternalPinpadType.SP10) {

            if (keyManageType == KeyManageType.MKSK) {
                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        int desMode = 0x31;
                        startPinInputRaw(desMode,4,maxInLen, weakPwdFlag, cardNoBlock, (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                } else {
                    if (accountInputType != AccountInputType.UNUSE_ACCOUNT) {
                        throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
                    }
                    try {
                        int desMode = 0x31;
                        startPinInputRaw(desMode,4,maxInLen, weakPwdFlag, null, (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                }
            } else {
                if (keyManageType != KeyManageType.SM4) {
                    throw new UnsupportedOperationException("");
                }
                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        int desMode8 = 0x32;
                        startPinInputRaw(desMode8,4,maxInLen, weakPwdFlag, cardNoBlock, (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                } else {
                    if (accountInputType != AccountInputType.UNUSE_ACCOUNT) {
                        throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
                    }
                    try {
                        int desMode8 = 0x32;
                        startPinInputRaw(desMode8,4,maxInLen, weakPwdFlag, null, (int) timeUnit.toSeconds(timeout), listener);
                    } catch (Exception e) {
                        PinInputEvent pinInputEvent = new PinInputEvent(e);
                        listener.onEvent(pinInputEvent, null);
                    }
                }
            }


        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            // Payload layout: key index, 0, 0, the PAN characters, 0x1C, 0, 0, maxInLen, 0, the
            // timeout in seconds as one byte, 0, then four 0x1C bytes. That is 14 bytes plus the
            // PAN, so a 16-digit PAN makes 30 bytes. The cast keeps only the low byte of the
            // timeout, so values above 255 seconds are cut down.
            byte[] clearPan = cardNoBlock.getBytes();

            byte[] COMMAND = new byte[]{'3','2'};
            byte[] reqData = null;

            byte[] commandBuffer = new byte[14+clearPan.length];

            commandBuffer[0] = (byte)workingKey.getIndex();
            commandBuffer[1] = 0;
            commandBuffer[2] = 0;

            logger.debug("clearPan："+ISOUtils.hexString(clearPan));

            System.arraycopy(clearPan, 0, commandBuffer, 3, clearPan.length);
            commandBuffer[clearPan.length + 3] = 28;
            commandBuffer[clearPan.length +4] = 0;
            commandBuffer[clearPan.length +5] = 0;

            commandBuffer[clearPan.length +6] = (byte) maxInLen;
            commandBuffer[clearPan.length +7] = 0;

            int timeoutInt = (int) timeUnit.toSeconds(timeout);

            commandBuffer[clearPan.length +8] = (byte) timeoutInt;
            commandBuffer[clearPan.length +9] = 0;

            commandBuffer[clearPan.length +10] = 28;
            commandBuffer[clearPan.length +11] = 28;
            commandBuffer[clearPan.length +12] = 28;
            commandBuffer[clearPan.length +13] = 28;

            reqData = commandBuffer;

            // The 60 here is the read-attempt budget of sendAndReceive. It is independent of the
            // timeout written into the payload.
            byte[] resultTmp = sendAndReceive(COMMAND ,reqData,60);
            if (resultTmp == null || resultTmp[0] == NAK) {

                logger.error("输密码发起失败，响应结果" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                throw new DeviceRTException(-103, "start input pin failed,res=" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
            } else {
                logger.error("" + (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                sendAck();
                byte[] tmpCmd = new byte[2];
                tmpCmd[0] = resultTmp[0];
                tmpCmd[1] = resultTmp[1];
                if (!Arrays.equals(tmpCmd, new byte[0])) {
                    throw new DeviceRTException(-103, "input pin  failed,res=" +  (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                }
                byte[] answerCode = new byte[2];
                answerCode[0] = resultTmp[3];
                answerCode[1] = resultTmp[4];
                if (!Arrays.equals(answerCode, new byte[0])) {
                    logger.debug("");
                    String errorCode;
                    String answerCode1 = new String(answerCode);
                    if("02".equals(answerCode1) ){
                        errorCode = "General error";
                    }else if("04".equals(answerCode1)){
                        listener.onEvent(new PinInputEvent(), null);
                        return ;
                    }else if("42".equals(answerCode1)){
                        errorCode = " Bad Key Tag";
                    }else if("43".equals(answerCode1)){
                        errorCode = "Bad Key Index";
                    }else{
                        errorCode = "Error";
                    }
                    throw new DeviceRTException(-103, "input pin failed: AnswerCode = " + (answerCode == null?"null":answerCode1) +"ERROR = " + errorCode +",res="+ (resultTmp==null?"null" : ISOUtils.hexString(resultTmp)));
                } else {
                    logger.debug("输密码成功，键值" + (resultTmp[5]));
                    byte[] cnt = {resultTmp[5]};
                    if(Arrays.equals(cnt , new byte[0])){
                        logger.debug("");
                        listener.onEvent(new PinInputEvent(), null);
                    }else if(Arrays.equals(cnt , new byte[0]) && resultTmp[6] == 0){
                        logger.debug("");
                        listener.onEvent(new PinInputEvent(0,null,null), null);
                    } else {
                        // On the path that returns a PIN, reply byte 6 is the length passed to the
                        // listener, and the 8 bytes from offset 7 are the block.
                        byte len = resultTmp[6];
                        logger.debug(""+len);
                        byte[] cardNoBlock_res = new byte[8];
                        System.arraycopy(resultTmp,7,cardNoBlock_res,0,cardNoBlock_res.length);
                        logger.debug("" + (cardNoBlock_res==null?"null" : ISOUtils.hexString(cardNoBlock_res)));

                        listener.onEvent(new PinInputEvent(len,cardNoBlock_res,null), null);
                    }
                }
            }

        }

    }

    /**
     * Plain PIN entry that uses SP10-style commands whatever pinpadType is set. It sets the length
     * range, sends the start command, checks a status frame, then sends a second command. If that
     * status passes, it fetches the length and then the characters with a C0 02 request carrying
     * the timeout, and decodes the tail of the reply. A failed length setup, missing replies and
     * exceptions all reach the listener. A ProcessTimeoutException resets the pad twice, and other
     * exceptions reset it once.
     */
    @Override
    public void startExternalPlainPinInput(int minLen, int maxLen, int timeout, DeviceEventListener<PinInputEvent> listener) {
        if (setPinLengthRange(minLen, maxLen)) {
            if (sendAndReceive(null, new byte[]{}, timeout) == null) {
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            } else {
                try {
                    byte[] rspPinInputCode = sendAndReadResponse(new byte[]{}, timeout);
                    if (Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]}, new byte[0])) {
                        logger.debug("明文方式输密码正确");
                        if (sendAndReceive(null, new byte[]{}, timeout) == null) {
                            listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                        } else {
                            byte[] timeoutBytes = shortToBytes(timeout);
                            byte[] rspCode = sendAndReadResponse(new byte[]{}, timeout);
                            if (Arrays.equals(new byte[]{rspCode[rspCode.length - 1]}, new byte[0])) {
                                logger.debug("");
                                byte[] pinPotLength = sendAndReadResponse(new byte[]{}, timeout);
                                byte PIN_POT_LENGTH = pinPotLength[pinPotLength.length - 1];
                                logger.debug("" + PIN_POT_LENGTH);
                                byte[] commandIntToLength = shortToBytes(PIN_POT_LENGTH);
                                byte[] resPinpad = sendAndReadResponse(new byte[]{(byte)0xC0, 0x02, timeoutBytes[0], timeoutBytes[1], commandIntToLength[0], commandIntToLength[1]}, timeout);
                                logger.debug("" + (resPinpad == null ? "null" : ISOUtils.hexString(resPinpad)));

                                byte[] Pin_Block = new byte[PIN_POT_LENGTH];
                                System.arraycopy(resPinpad, (resPinpad.length - PIN_POT_LENGTH), Pin_Block, 0, PIN_POT_LENGTH);

                                listener.onEvent(new PinInputEvent(PIN_POT_LENGTH, asciiHexToBytes(Pin_Block, PIN_POT_LENGTH), null), null);
                                logger.debug("" + (asciiHexToBytes(Pin_Block, PIN_POT_LENGTH) == null ? "null" : ISOUtils.hexString(asciiHexToBytes(Pin_Block, PIN_POT_LENGTH))));
                            } else {
                                listener.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")), null);
                            }
                        }
                    } else if (Arrays.equals(new byte[]{rspPinInputCode[rspPinInputCode.length - 1]}, new byte[0])) {
                        logger.debug("");
                        listener.onEvent(new PinInputEvent(), null);
                    } else {
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                        resetPinpad();
                        resetPinpad();
                        listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
                    } else {
                        resetPinpad();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("" + e)), null);
                    }
                }
            }
        } else {
            logger.error("设置密码长度失败");
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")), null);
        }
    }

}

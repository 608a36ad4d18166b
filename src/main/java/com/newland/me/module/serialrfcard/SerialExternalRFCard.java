/*
 * Drives an external contactless card reader over a serial port by building request frames,
 * writing them and reading back one length-prefixed reply frame. The public operations (powerOn,
 * powerOff, communicate, getVersion, reset) pick a frame layout and command bytes by the
 * configured pinpad type, then call transceive. transceive opens the port with the baud rate and
 * config string set by pinPadPortInit, drains input, writes, waits for STX or NAK, reads the body
 * and closes the port again. The state shared across calls is baudrate, portConfig, pinpadType and
 * the one-shot needReset flag, so pinPadPortInit and setPinpadType should run before any command.
 */
package com.newland.me.module.serialrfcard;

import android.content.Context;

import com.newland.me.module.serial.SerialModuleImpl;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialExternalRFCard extends AbstractDeviceModule implements ExternalRFCard {

    private DeviceLogger logger = DeviceLoggerFactory
            .getLogger(SerialExternalRFCard.class);

    /**
     * Opened and closed around every transfer in transceive and sendAck; only the two-argument
     * constructor assigns it, so the one-argument constructor leaves it null.
     */
    private SerialModuleImpl serialPort;

    /**
     * Used on every port open; stays 115200 until pinPadPortInit maps a BaudrateType to a number.
     */
    private int baudrate = 115200;

    /**
     * Set by reset and cleared by the next transceive that is not in SP100_OVERSEAS mode, which
     * then sends buildResetFrame instead of frameData, so it affects exactly one such transfer.
     */
    private boolean needReset = false;

    public SerialExternalRFCard(DeviceSession executorHandler) {
        super(executorHandler);
    }

    public SerialExternalRFCard(DeviceSession session, Context context) {
        super(session);
        serialPort = new SerialModuleImpl(session, context);
        // Port type 0 is the default until setPinpadType selects the caller's port index.
        serialPort.selectSerialPortType(0);
    }

    /**
     * STX marks the start of both request and reply frames; transceive returns at once when it
     * reads NAK, and sendAck writes ACK after an SP100_OVERSEAS reply has been received.
     */
    private final static byte STX = 0x02;
    private final static byte ETX = 0x03;
    private final static byte ACK = 0x06;
    private final static byte NAK = 0x15;

    /**
     * XORs data[startIndex] through data[endIndex] inclusive; for {0x01, 0x02, 0x04} over 0..2 the
     * result is 0x07. The first element is read before the loop, so a zero-length array throws
     * ArrayIndexOutOfBoundsException and a null array throws after the log line.
     */
    private final byte computeXorRange(byte[] data, int startIndex, int endIndex) {
        logger.debug("" + (data == null ? "null" : ISOUtils.hexString(data)));
        byte lrc = data[startIndex];
        for (int i = startIndex + 1; i <= endIndex; i++) {
            lrc ^= data[i];
            lrc &= 0xFF;
        }
        return lrc;
    }

    /**
     * Uses its own open, configure, drain, write, close cycle because transceive has already
     * closed the port by the time callers decide to acknowledge a reply.
     */
    private void sendAck() {
        byte[] ack = {ACK};
        serialPort.open();
        serialPort.setconfig(baudrate, 0, portConfig.getBytes());
        serialPort.clearInputBuffer(new byte[]{0});
        serialPort.write(ack, ack.length, 0);
        serialPort.close();
    }

    /**
     * Big-endian low 16 bits of v; 300 becomes {0x01, 0x2C} and any higher bits are dropped.
     */
    private final byte[] shortToBytes(int v) {
        byte[] result = new byte[]{(byte) ((v >> 8) & 0xff),
                (byte) (v & 0xff)};
        return result;
    }

    // Frame: STX | BCD length | cmd(2) | '/' | body | ETX | LRC
    private byte[] packCommand(byte[] cmd, byte[] param) {

        int cmdLen = param == null ? 0 : param.length;
        // One byte each for STX, '/', ETX and LRC, plus two length bytes, two command bytes and
        // the body; a 4-byte param gives a 12-byte frame.
        int requestMsgLen = 1 + 2 + 1 + 2 + cmdLen + 1 + 1;
        byte[] requestMsg = new byte[requestMsgLen];
        logger.debug("start make request payload...");
        byte[] STX = {0x02};
        logger.debug("" + Dump.getHexDump(STX) + "]");
        System.arraycopy(STX, 0, requestMsg, 0, 1);
        if (param != null) {
            // The length field counts the two cmd bytes, the '/' and the body, written as four BCD
            // digits in two bytes; a 4-byte body gives 0007.
            byte[] lenBytes = ISOUtils.intToBCD(1 + 2 + param.length, 4, true);
            System.arraycopy(lenBytes, 0, requestMsg, 1, 2);
            logger.debug("pack up len[" + Dump.getHexDump(lenBytes) + "]");
        } else {
            byte[] lenBytes = ISOUtils.intToBCD(1 + 2, 4, true);
            System.arraycopy(lenBytes, 0, requestMsg, 1, 2);
            logger.debug("pack up len[" + Dump.getHexDump(lenBytes) + "]");
        }
        logger.debug("pack up cmd[" + Dump.getHexDump(cmd) + "]");
        // Exactly two bytes are taken from cmd at offset 3, so a shorter cmd throws and a longer
        // one is cut off; '/' follows at offset 5.
        System.arraycopy(cmd, 0, requestMsg, 1 + 2, 2);
        byte[] signedSymbol = {0x2f};
        logger.debug("pack up signedSymbol[" + Dump.getHexDump(signedSymbol)
                + "]");
        System.arraycopy(signedSymbol, 0, requestMsg, 1 + 2 + 2, 1);

        // Next free position after STX, length, cmd and '/'; it advances past the body and then
        // the ETX.
        int index = 1 + 2 + 2 + 1;
        if (param != null) {
            logger.debug("pack up body[" + Dump.getHexDump(param) + "]");
            System.arraycopy(param, 0, requestMsg, 1 + 2 + 2 + 1, param.length);
            index += param.length;
        }

        byte[] ETX = {0x03};

        logger.debug("" + Dump.getHexDump(ETX) + "]");
        System.arraycopy(ETX, 0, requestMsg, index, 1);

        index += 1;

        // The LRC covers everything between STX and the LRC slot: length, cmd, '/', body and ETX.
        byte[] tempDataToMakeLrc = new byte[requestMsg.length - 1 - 1];
        System.arraycopy(requestMsg, 1, tempDataToMakeLrc, 0,
                tempDataToMakeLrc.length);
        logger.debug("pack up lrcData["
                + Dump.getHexDump(tempDataToMakeLrc) + "]");
        byte[] lrcData = this.computeLrc(tempDataToMakeLrc);
        logger.debug("" + Dump.getHexDump(lrcData) + "]");

        // After the ETX step index equals requestMsg.length - 1, so the LRC lands in the last
        // byte.
        System.arraycopy(lrcData, 0, requestMsg, index, 1);

        logger.debug("make payload finish...["
                + Dump.getHexDump(requestMsg) + "],total len:"
                + requestMsg.length);

        return requestMsg;
    }

    /**
     * Returns the reply body, a one-byte array holding NAK, or null on timeout, short read or any
     * exception. The port is closed on every path. cmd is used only when the SP100_OVERSEAS frame
     * is built.
     */
    private byte[] transceive(byte[] cmd, byte[] param, int timeout) {
        // read timeout for each single byte while waiting for the frame start
        final int TIMEOUT_SEEP = 1;
        serialPort.open();
        // The setconfig result is only logged; the transfer continues whatever it returns.
        int flag = serialPort.setconfig(baudrate, 0, portConfig.getBytes());
        logger.debug("" + flag);
        try {
            byte[] readbyte = {0};
            // Draining stale input before writing keeps leftover bytes from an earlier exchange
            // out of the reply scan below.
            serialPort.clearInputBuffer(readbyte);

            byte[] requestData = null;
            // SP100_OVERSEAS frames carry a two-byte command and BCD length through packCommand.
            // Every other type sends param through frameData, or once through buildResetFrame
            // after reset.
            if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
                requestData = packCommand(cmd, param);
            } else {
                if (needReset) {
                    needReset = false;
                    requestData = buildResetFrame(param);
                } else {
                    requestData = frameData(param);
                }
            }

            logger.debug("send:" + ISOUtils.hexString(requestData));
            serialPort.write(requestData, requestData.length, 0);

            int chkSt = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // An empty param is written with no reply read, and control falls through to close and
            // return null; a null param is not equal to an empty array, so it does wait for a
            // reply.
            if (!Arrays.equals(param, new byte[]{})) {
                byte[] lengthb;
                byte[] rsp;
                int timeoutCnt = 0;
                while (true) {
                    rsp = new byte[1];

                    // Each attempt reads one byte with a timeout of 1, and timeout counts
                    // attempts. With timeout 60, the reply must begin within 60 reads, because the
                    // 61st attempt returns null even if it reads STX.
                    int res = serialPort.read(rsp, 1, TIMEOUT_SEEP);
                    timeoutCnt++;
                    if (timeoutCnt > timeout) {
                        logger.debug("read timeout");
                        serialPort.close();
                        return null;
                    }
                    // A negative result means no byte arrived. Bytes other than NAK or STX are
                    // discarded while waiting for the frame start.
                    if (res < 0) {
                        continue;
                    }
                    if (res == 1) {
                        // chkSt stays 0, so this tests the single byte just read; callers
                        // recognise the returned {NAK} by checking response[0].
                        if (rsp[chkSt] == NAK) {
                            serialPort.close();
                            return rsp;
                        }
                        if (rsp[chkSt] == STX) {
                            break;
                        }
                    }
                }

                try {
                    bos.write(rsp);
                } catch (IOException e1) {
                    logger.error("bos write excetion", e1);
                    serialPort.close();
                    return null;
                }

                // The two length bytes are read in one call with the caller's timeout and are
                // interpreted big-endian.
                lengthb = new byte[2];
                int len = serialPort.read(lengthb, 2, timeout);
                if (len != 2) {
                    serialPort.close();
                    return null;
                }
                try {
                    bos.write(lengthb);
                    // length counts the bytes after the length field excluding one trailing byte,
                    // so length + 1 more bytes are read; 00 05 makes the loop read 6 bytes.
                    int length = ((lengthb[0] & 0xFF) << 8)
                            + (lengthb[1] & 0xFF);

                    int total = 0;
                    while (total < (length + 1)) {
                        int tmplen;
                        // Reads are capped at 1024 bytes per call; a body with length 2047 is read
                        // as two chunks of 1024.
                        if ((length + 1 - total) >= 1024) {
                            tmplen = 1024;
                        } else {
                            tmplen = length + 1 - total;
                        }
                        byte[] tmp = new byte[tmplen];

                        len = serialPort.read(tmp, tmplen, timeout);

                        // Any short chunk aborts the whole reply with null rather than retrying.
                        if (len != tmplen) {
                            serialPort.close();
                            return null;
                        }
                        bos.write(tmp);
                        total += tmplen;
                    }

                    byte[] tmpcmd = bos.toByteArray();
                    if (tmpcmd == null) {
                        serialPort.close();
                        return null;
                    }
                    logger.debug("recv:" + ISOUtils.hexString(tmpcmd));
                    // The buffer starts with the STX written above, so this scan stops at index 0
                    // and the length is re-read from the same two bytes.
                    int iStx = 0;
                    while (iStx < tmpcmd.length) {
                        if (tmpcmd[iStx] != STX) {
                            iStx++;
                            continue;
                        }
                        break;
                    }
                    if (iStx + 2 + 1 > tmpcmd.length) {
                        serialPort.close();
                        return null;
                    }
                    int length_temp1 = (tmpcmd[iStx + 1] & 0xff) << 8;
                    int length_temp2 = tmpcmd[iStx + 2] & 0xff;
                    length = length_temp1 + length_temp2;
                    // Requires room for STX, both length bytes, the body and the trailing byte
                    // before copying.
                    if (iStx + 2 + length + 1 + 1 > tmpcmd.length) {
                        serialPort.close();
                        return null;
                    }

                    // Only the length bytes after the length field are returned; STX, the length
                    // field and the final byte read are dropped.
                    byte[] returnData = new byte[length];
                    System.arraycopy(tmpcmd, iStx + 2 + 1, returnData, 0,
                            length);
                    serialPort.close();
                    return returnData;
                } catch (IOException e1) {
                    logger.error("bos write excetion", e1);
                    serialPort.close();
                    return null;
                }
            }


        } catch (Exception e) {
            // Any exception, including one from building the frame, is printed and leads to the
            // close and null return below.
            e.printStackTrace();

        }
        serialPort.close();
        return null;
    }

    /**
     * Same outer shape as frameData, but the length field and the LRC also cover a three-byte
     * prefix; a 2-byte data array gives a 10-byte packet with length field 5.
     */
    private byte[] buildResetFrame(byte[] data) {

        int packetLength = 1 + 2 + 3 + data.length + 1 + 1;
        byte[] packet = new byte[packetLength];
        packet[0] = STX;
        System.arraycopy(shortToBytes(data.length + 3), 0, packet, 1, 2);
        System.arraycopy(new byte[]{}, 0,
                packet, 3, 3);
        System.arraycopy(data, 0, packet, 6, data.length);
        byte[] tmp = new byte[data.length + 3];
        System.arraycopy(new byte[]{}, 0, tmp,
                0, 3);
        System.arraycopy(data, 0, tmp, 3, data.length);
        byte lrc = computeXorRange(tmp, 0, tmp.length - 1);
        logger.debug("" + (tmp == null ? "null" : ISOUtils.hexString(tmp)));
        // LRC sits just before ETX here, the reverse of packCommand's order.
        packet[data.length + 6] = lrc;
        packet[data.length + 7] = ETX;
        return packet;
    }

    /**
     * XOR of every byte of data returned as a one-element array; {0x00, 0x07, 0x48} gives {0x4F}.
     * An empty array throws because data[0] is read first.
     */
    private byte[] computeLrc(byte[] data) {
        byte lrc = data[0];
        for (int i = 0; i < data.length - 1; i++) {
            lrc ^= data[i + 1];
        }
        return new byte[]{lrc};

    }

    // Frame: STX | length(2) | data | LRC | ETX
    public byte[] frameData(byte[] data) throws Exception {
        // Length field is data.length alone, and the LRC covers only the data, not the length
        // bytes; a 3-byte data array gives an 8-byte packet.
        byte[] packet = new byte[1 + 2 + data.length + 1 + 1];
        packet[0] = STX;
        System.arraycopy(shortToBytes(data.length), 0, packet, 1, 2);
        System.arraycopy(data, 0, packet, 3, data.length);
        // With zero-length data this throws inside computeXorRange; from transceive that exception
        // is caught and the call returns null.
        byte lrc = computeXorRange(data, 0, data.length - 1);
        packet[1 + 2 + data.length] = lrc;
        packet[1 + 2 + data.length + 1] = ETX;
        logger.debug(packet == null ? "Null" : ISOUtils.hexString(packet));
        return packet;
    }

    @Override
    public byte[] communicate(byte[] money) {

        if (money == null) {
            throw new DeviceInvokeException("apdu should not be null!");
        }

        if (pinpadType == ExternalPinpadType.SP10) {
//			apdu
            byte[] request = new byte[money.length + 3];
            System.arraycopy(new byte[]{}, 0, request,
                    0, 3);
            System.arraycopy(money, 0, request, 3, money.length);
            byte[] response = transceive(null, request, 60);
            logger.debug("--------------communicate:"
                    + (response == null ? "null"
                    : ISOUtils.hexString(response)));
            // When the first two reply bytes match the success status, they are stripped and the
            // rest is returned.
            if (response != null && response.length >= 2) {
                if (Arrays.equals(new byte[]{},
                        new byte[]{response[0], response[1]})) {
                    byte[] temp = new byte[response.length - 2];
                    System.arraycopy(response, 2, temp, 0,
                            response.length - 2);
                    logger.debug("--------------communicate rspData:"
                            + (temp == null ? "null"
                            : ISOUtils.hexString(temp)));
                    return temp;
                }
            }
            // Otherwise the two-byte status alone is returned, so the caller can read the failure
            // code; replies shorter than two bytes give null.
            if (response != null && response.length >= 2) {
                return new byte[]{response[0], response[1]};
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd = {'H', '0'};
            // param is 0x32, 0x81, a two-byte APDU length, then the APDU; a 5-byte APDU gives 9
            // bytes of param.
            byte[] param = new byte[money.length + 1 + 1 + 2];
            param[0] = 0x32;
            param[1] = (byte) 0x81;
            byte[] len = ISOUtils.intToBytes(money.length, 2, true);
            System.arraycopy(len, 0, param, 1 + 1, len.length);
            System.arraycopy(money, 0, param, 1 + 1 + 2, money.length);
            byte[] response = transceive(cmd, param, 60);
            logger.debug("--------------apdu  result:"
                    + (response == null ? "null"
                    : ISOUtils.hexString(response)));
            // A NAK reply is not acknowledged and gives null; any other reply is acknowledged
            // before it is parsed.
            if (response != null && response[0] != NAK) {
                sendAck();
                byte[] rspData = null;
                if (Arrays.equals(new byte[]{}, new byte[]{response[0],
                        response[1]})) {
                    if (Arrays.equals(new byte[]{}, new byte[]{
                            response[1 + 3],
                            response[1 + 4]})) {
                        // Reply layout: status in bytes 0 and 1, result code in bytes 4 and 5,
                        // data length in bytes 6 and 7, data from byte 8. A length of 00 04 copies
                        // bytes 8 to 11.
                        byte[] datalen = new byte[]{response[1 + 5],
                                response[1 + 6]};
                        rspData = new byte[ISOUtils.bytesToInt(datalen,
                                0, 2, true)];
                        System.arraycopy(
                                response,
                                1 + 7,
                                rspData,
                                0,
                                ISOUtils.bytesToInt(datalen, 0, 2, true));
                    } else {
                        // The result code is read as two text characters and only logged; rspData
                        // stays null, so the call returns null.
                        String errorInfo = new String(new byte[]{
                                response[1 + 3],
                                response[1 + 4]});
                        logger.error("apdu failed errorInfo:" + errorInfo);
                    }
                }
                return rspData;
            }
        }
        return null;
    }

    @Override
    public String getExModuleType() {
        return "RFCARD";
    }

    @Override
    public ModuleType getStandardModuleType() {
        // No standard ModuleType is reported, in line with isStandardModule returning false.
        return null;
    }

    @Override
    public byte[] getVersion() {
        byte[] response = null;
        if (pinpadType == ExternalPinpadType.SP10) {
            byte[] request = new byte[]{};
            response = transceive(null, request, 3);
            logger.debug("--------------getVersion:"
                    + (response == null ? "null"
                    : ISOUtils.hexString(response)));
        }
        return response;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    private String portConfig = "";

    @Override
    public void pinPadPortInit(BaudrateType baudrateType,
                               DataBitType dataBitType, OddEvenCheckType oddEvenCheckType,
                               StopBitType stopBitType) {
        // A baud rate type not listed here leaves the previous baudrate unchanged; a null argument
        // to any of these switches throws NullPointerException.
        switch (baudrateType) {
            case BPS115200:
                baudrate = 115200;
                break;
            case BPS19200:
                baudrate = 19200;
                break;
            case BPS300:
                baudrate = 300;
                break;
            case BPS1200:
                baudrate = 1200;
                break;
            case BPS2400:
                baudrate = 2400;
                break;
            case BPS4800:
                baudrate = 4800;
                break;
            case BPS7200:
                baudrate = 7200;
                break;
            case BPS9600:
                baudrate = 9600;
                break;
            case BPS38400:
                baudrate = 38400;
                break;
            case BPS57600:
                baudrate = 57600;
                break;
        }
        // Data bits default to "8" and stop bits to "1" when the enum value matches no case.
        String dataBit = "8";
        switch (dataBitType) {
            case DATA_BIT_5:
                dataBit = "5";
                break;
            case DATA_BIT_6:
                dataBit = "6";
                break;
            case DATA_BIT_7:
                dataBit = "7";
                break;
            case DATA_BIT_8:
                dataBit = "8";
                break;
        }
        String oddEven = "";
        switch (oddEvenCheckType) {
            case EVEN:
                oddEven = "";
                break;
            case NO_CHECK:
                oddEven = "";
                break;
            case ODD:
                oddEven = "";
                break;
        }
        String stopBit = "1";
        switch (stopBitType) {
            case STOP_BIT_ONE:
                stopBit = "1";
                break;
            case STOP_BIT_ONE_POINT_FIVE:
                stopBit = "1.5";
                break;
            case STOP_BIT_TWO:
                stopBit = "2";
                break;
        }
        // The data bits, parity text, stop bits and the "NN" suffix are joined into one string,
        // whose bytes are passed to every later setconfig call.
        portConfig = dataBit + oddEven + stopBit + "" + "NN";
        logger.debug(portConfig + "" + baudrate);
    }


    @Override
    public boolean powerOff() {
        if (pinpadType == ExternalPinpadType.SP10) {
            byte[] result = transceive(null, new byte[]{}, 60);
            logger.debug("--------------poweroff:"
                    + (result == null ? "null" : ISOUtils.hexString(result)));
            if (result != null && Arrays.equals(result, new byte[]{})) {
                return true;
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd = {};
            byte[] param = {};
            byte[] result = transceive(cmd, param, 60);
            logger.debug("--------------Deactivate Field Command result:"
                    + (result == null ? "null" : ISOUtils.hexString(result)));
            // Checks are applied in order: not NAK, status bytes 0 and 1, then the result code in
            // bytes 4 and 5.
            if (result != null && result[0] != NAK) {
                if (Arrays.equals(new byte[]{}, new byte[]{result[0],
                        result[1]})) {
                    if (Arrays.equals(new byte[]{},
                            new byte[]{result[1 + 3],
                                    result[1 + 4]})) {
                        return true;
                    } else {
                        String errorInfo = "Error";
                        String errorCode = new String(new byte[]{
                                result[1 + 3],
                                result[1 + 4]});
                        // Codes "01" and "02" get readable messages; any other code is logged as
                        // "Error".
                        if ("01".equals(errorCode)) {
                            errorInfo = "Invalid command parameters";
                        } else if ("02".equals(errorCode)) {
                            errorInfo = "Command Failed ";
                        }
                        logger.error("Deactivate Field Command failed errorInfo:" + errorInfo);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean powerOn(byte[] timeout) {
        if (pinpadType == ExternalPinpadType.SP10) {
            // The two timeout bytes are copied into the request unchanged, so any other length is
            // rejected before the port is opened.
            if (timeout == null || timeout.length != 2) {
                throw new DeviceInvokeException(
                        "timeout should not be null and timeout.length shoul be two");
            }
            byte[] param = {'2', '$', timeout[0], timeout[1]};
            byte[] result = transceive(null, param, 60);
            logger.debug("--------------poweron result:"
                    + (result == null ? "null" : ISOUtils.hexString(result)));
            if (result != null && result.length >= 2) {
                if (Arrays.equals(new byte[]{}, new byte[]{result[0], result[1]})) {
                    return true;
                }
            }
            // A second status value is mapped to ProcessTimeoutException instead of a false
            // return.
            if (result != null && result.length >= 2) {
                if (Arrays.equals(new byte[]{},
                        new byte[]{result[0], result[1]})) {
                    throw new ProcessTimeoutException("非接寻卡上电超时");
                }
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd = {'H', '0'};
            byte[] param = {};
            byte[] result = transceive(cmd, param, 60);
            logger.debug("--------------Init Reader  result:"
                    + (result == null ? "null" : ISOUtils.hexString(result)));
            if (result != null && result[0] != NAK) {
                if (Arrays.equals(new byte[]{}, new byte[]{result[0],
                        result[1]})) {
                    if (Arrays.equals(new byte[]{},
                            new byte[]{result[1 + 3],
                                    result[1 + 4]})) {
                        // Activation reuses the same cmd and param as initialisation; only this
                        // second reply is acknowledged with sendAck.
                        result = transceive(cmd, param, 60);
                        logger.debug("-------------Activate Field Command result:"
                                + (result == null ? "null" : ISOUtils.hexString(result)));
                        if (result != null && result[0] != NAK) {
                            sendAck();
                            if (Arrays.equals(new byte[]{}, new byte[]{result[0],
                                    result[1]})) {
                                if (Arrays.equals(new byte[]{},
                                        new byte[]{result[1 + 3],
                                                result[1 + 4]})) {
                                    return true;
                                } else {
                                    String errorInfo = "Error";
                                    String errorCode = new String(new byte[]{
                                            result[1 + 3],
                                            result[1 + 4]});
                                    if ("01".equals(errorCode)) {
                                        errorInfo = "Invalid command parameters";
                                    } else if ("02".equals(errorCode)) {
                                        errorInfo = "Command Failed ";
                                    }
                                    logger.error("Activate Field Command failed errorInfo:" + errorInfo);
                                }
                            }
                        }
                    } else {
                        // Initialisation failures also recognise code "03"; as with the other
                        // codes, the method logs and returns false.
                        String errorInfo = "Error";
                        String errorCode = new String(new byte[]{
                                result[1 + 3],
                                result[1 + 4]});
                        if ("01".equals(errorCode)) {
                            errorInfo = "Invalid command parameters";
                        } else if ("02".equals(errorCode)) {
                            errorInfo = "Command Failed ";
                        } else if ("03".equals(errorCode)) {
                            errorInfo = " Reader not configured";
                        }
                        logger.error("Init Reader 失败 errorInfo:" + errorInfo);
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void reset() {
        // The flag must be set before transceive so the next non-SP100_OVERSEAS frame is built by
        // buildResetFrame. In SP100_OVERSEAS mode the flag is not consumed and stays set. The
        // empty request means no reply is read.
        needReset = true;
        byte[] cmd = new byte[]{};
        logger.debug("");
        transceive(null, cmd, 5);
    }

    /**
     * With the default PP60, powerOn, powerOff, communicate and getVersion match none of their
     * branches and return false or null without any I/O.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    @Override
    public void setPinpadType(ExternalPinpadType pinpadType, int portIndex) {
        // Also switches the serial port to portIndex, which needs the port created by the
        // two-argument constructor.
        this.pinpadType = pinpadType;
        serialPort.selectSerialPortType(portIndex);
    }
}

/*
 * Drives an external signature pad over a serial port with framed request and reply exchanges.
 * Each public command builds its payload and calls transceive, which packs the frame, opens and
 * configures the port, writes the frame, reads the reply frame, checks its XOR checksum and closes
 * the port again. checkResp then confirms the reply's command code and length. Port settings
 * chosen by pinPadPortInit are kept in baudrate and serialConfig and only take effect at the next
 * exchange. A failed exchange surfaces as a null reply, which the commands turn into false or null
 * results.
 */
package com.newland.me.module.signature;

import android.content.Context;

import com.newland.me.module.serial.SerialModuleImpl;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.externalsignature.ExternalSignature;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 外置签字板
 */
public class SignatureBoard extends AbstractDeviceModule
        implements ExternalSignature {

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(SignatureBoard.class);

    /**
     * Created in the constructor on port type 0; setPinpadType can select another type later.
     */
    private SerialModuleImpl serialPort;

    /**
     * 数据协议
     * 帧格式  起始字 framehead 1byte  0x02
     *        长度字 framehead 2bytes (命令码+数据+结束字)
     *        命令码 command 1byte
     *        数据 data n byte
     *        结束字节 : 0x03
     *        异或校验 : 从长度字到结束字节，所有字节异或，定长为1byte
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;


    /**
     * 命令列表
     */
    //握手
    private static final byte CMD_HANDSHAKE = (byte) 0xA0;
    private static final byte CMD_HANDSHAKE_ACK = (byte) 0xB0;
    //签名输入
    private static final byte CMD_SIGN_INPUT = (byte) 0xA2;
    private static final byte CMD_SIGN_INPUT_ACK = (byte) 0xB2;
    //未使用
    private static final byte CMD_UNUSED_1 = (byte) 0xC2;
    //签名结束
    private static final byte CMD_SIGN_END = (byte) 0xA3;
    private static final byte CMD_SIGN_END_ACK = (byte) 0xB3;
    //****************未使用**************
    //取板上签名数据
    private static final byte CMD_UNUSED_2 = (byte) 0xA1;
    private static final byte CMD_UNUSED_3 = (byte) 0xB1;
    //****************未使用**************
    //设置签字板LED灯
    private static final byte CMD_LED = (byte) 0xF1;
    private static final byte CMD_LED_ACK = (byte) 0xF2;
    //设置签字板模式
    private static final byte CMD_MODE = (byte) 0xF3;
    private static final byte CMD_MODE_ACK = (byte) 0xF3;

    /**
     * Handed to setconfig as bytes on every exchange; stays empty until pinPadPortInit builds it.
     */
    private String serialConfig = "";
    /**
     * Speed used when pinPadPortInit is never called or gets a constant its switch does not list.
     */
    private int baudrate = 115200;
    /**
     * Upper bound on the size of a single read of the frame body in transceive.
     */
    private static final int BUFFER_SIZE = 1024;


    /**
     * 设备握手
     */
    public boolean handShake() {
        logger.debug("-----handShake------");

        // With an empty payload the frame carries only the command code between the length bytes
        // and ETX.
        byte[] result = transceive(CMD_HANDSHAKE, new byte[0]);
        if (!checkResp(CMD_HANDSHAKE_ACK, result, 1)) {
            return false;
        }

        // Index 0 holds the ack command; success here is 0x01 in the next byte, while the mode and
        // LED commands expect 0 there.
        return result[1] == 0x01;
    }


    public SignatureBoard(DeviceSession deviceSession, Context context) {
        super(deviceSession);
        serialPort = new SerialModuleImpl(deviceSession, context);
        // A port type is set before the first exchange, so transceive has a port even if
        // setPinpadType is never called.
        serialPort.selectSerialPortType(0);
    }

    /**
     * 设置签字板模式
     *
     * @param f
     */
    @Override
    public boolean setBordMode(boolean f) {
        logger.debug("-----setBordMode------" + f);

        // One flag byte: 0x01 when f is true, 0x00 otherwise.
        byte[] passData = new byte[]{(byte) (f ? 0x01 : 0x00)};
        byte[] resp = transceive(CMD_MODE, passData);

        if (!checkResp(CMD_MODE_ACK, resp, 1)) {
            return false;
        }

        // Any nonzero value after the ack command counts as failure.
        if (resp[1] != 0) {
            logger.error("setBoardLedBl resp fail:" + resp[1]);
            return false;
        }

        return true;
    }

    @Override
    public void pinPadPortInit(BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType oddEvenCheckType, StopBitType stopBit) {
        //串口设置监护数据位、检验位、停止位
        switch (baudrate) {
            // Maps the enum to its numeric speed; a constant not listed here leaves the earlier
            // baudrate in place.
            case BPS19200:
                this.baudrate = 19200;
                break;
            case BPS38400:
                this.baudrate = 38400;
                break;
            case BPS57600:
                this.baudrate = 57600;
                break;
            case BPS115200:
                this.baudrate = 115200;
                break;
            case BPS1200:
                this.baudrate = 1200;
                break;
            case BPS2400:
                this.baudrate = 2400;
                break;
            case BPS4800:
                this.baudrate = 4800;
                break;
            case BPS7200:
                this.baudrate = 7200;
                break;
            case BPS9600:
                this.baudrate = 9600;
                break;
            case BPS300:
                this.baudrate = 300;
                break;
        }

        // Stays 8 when the data bit type matches no case.
        String dataBitStr = "8";
        switch (dataBit) {
            case DATA_BIT_5:
                dataBitStr = "5";
                break;
            case DATA_BIT_6:
                dataBitStr = "6";
                break;
            case DATA_BIT_7:
                dataBitStr = "7";
                break;
            case DATA_BIT_8:
                dataBitStr = "8";
                break;
        }

        String oddEvenCheckTyp = "";
        switch (oddEvenCheckType) {
            case EVEN:
                oddEvenCheckTyp = "";
                break;
            case ODD:
                oddEvenCheckTyp = "";
                break;
            case NO_CHECK:
                oddEvenCheckTyp = "";
                break;
        }

        String stopBitStr = "1";
        switch (stopBit) {
            case STOP_BIT_ONE:
                stopBitStr = "1";
                break;
            case STOP_BIT_ONE_POINT_FIVE:
                stopBitStr = "1.5";
                break;
            case STOP_BIT_TWO:
                stopBitStr = "2";
                break;
        }

        // Example: DATA_BIT_8 with STOP_BIT_ONE gives "8" + "" + "1" + "NN" = "81NN"; this string
        // and the baudrate are only applied by the next transceive call.
        this.serialConfig = dataBitStr + oddEvenCheckTyp + stopBitStr + "NN";
        logger.debug(this.serialConfig + "" + this.baudrate);

    }

    /**
     * 签字板重新签名次数
     *
     * @param times
     */
    @Override
    public boolean setBordReSignTimes(int times) {
        logger.debug("-----setBordReSignTimes------" + times);

        // The count must fit in the single payload byte; 128 to 255 become negative Java bytes but
        // go out as 0x80 to 0xFF, so 200 is sent as 0xC8.
        if (times < 0 || times > 255) {
            throw new IllegalArgumentException("times between 0 and 255 !");
        }

        byte[] passData = new byte[1];
        passData[0] = (byte) times;
        // 0xF8 serves both as the request command and as the expected reply command.
        byte[] resp = transceive((byte) 0xF8, passData);

        if (!checkResp((byte) 0xF8, resp, 1)) {
            return false;
        }

        return resp[1] == 0;
    }

    /**
     * 签字板签名指令过期时间
     *
     * @param time
     */
    @Override
    public boolean setBordTimeout(int time) {
        logger.debug("-----setBordTimeout------" + time);

        // The upper bound keeps time * 10 inside the two-byte field: 6553 * 10 = 65530 fits under
        // 65535, while 6554 would give 65540 and lose its high bits.
        if (time <= 0 || time > 6553) {
            throw new IllegalArgumentException("timeout between 1 and 6553 !");
        }

        // The value is scaled by ten and sent big-endian, so time 5 becomes 50 and is packed as
        // 0x00 0x32.
        byte[] passData = shortToBytes(time * 10);

        byte[] resp = transceive((byte) 0xF9, passData);

        if (!checkResp((byte) 0xF9, resp, 1)) {
            return false;
        }

        return resp[1] == 0;
    }

    /**
     * 设置签字板灯是否常亮。
     *
     * @param f
     */
    @Override
    public boolean setBordLedBl(boolean f) {
        logger.debug(f + "");
        byte[] passData = new byte[]{(byte) (f ? 0x01 : 0x00)};
        byte[] resp = transceive(CMD_LED, passData);

        if (!checkResp(CMD_LED_ACK, resp, 1)) {
            return false;
        }

        if (resp[1] != 0) {
            logger.error("setBoardLedBl resp fail:" + resp[1]);
            return false;
        }

        return true;
    }

    /**
     * 等待签字板签名数据
     */
    @Override
    public byte[] signInput(String s) {
        logger.debug("-----signInput------" + s);
        byte[] inputData = s.getBytes();
        // The payload is always eight bytes: the string's bytes in the platform default charset,
        // cut after eight or padded with zeros, so "123" goes out as 31 32 33 followed by five
        // 0x00.
        byte[] passData = new byte[8];

        System.arraycopy(inputData, 0, passData, 0, Math.min(inputData.length, passData.length));

        byte[] resp = transceive(CMD_SIGN_INPUT, passData);
        if (!checkResp(CMD_SIGN_INPUT_ACK, resp, 1)) {
            // A missing or mismatched reply yields null rather than an empty array.
            return null;
        } else {
            // The reply holds the command, the signature and the frame's ETX.
            byte[] signature = new byte[resp.length - 2];
            System.arraycopy(resp, 1, signature, 0, resp.length - 2);

            return signature;
        }
    }

    /**
     * 结束用户对签字板的操作
     */
    @Override
    public boolean signEnd() {
        logger.debug("-----signEnd------");
        byte[] passData = new byte[0];
        byte[] resp = transceive(CMD_SIGN_END, passData);

        // Only the ack command code is required; no byte after it is checked.
        return checkResp(CMD_SIGN_END_ACK, resp, 0);
    }

    @Override
    public void setPinpadType(ExternalPinpadType externalPinpadType, int portType) {
        // Only portType is passed on to the serial module.
        serialPort.selectSerialPortType(portType);
    }

    /**
     * XORs data[begin] through data[end], both inclusive; callers pass the span from the first
     * length byte to ETX, so 00 02 A0 03 gives 0xA1.
     */
    private static final byte xorChecksum(byte[] data, int begin, int end) {
        byte chuh = data[begin];
        for (int i = begin + 1; i <= end; i++) {
            chuh = (byte) ((chuh ^ data[i]) & 0xff);
        }
        return chuh;
    }

    /**
     * 检查应答命令码及最小数据长度
     */
    private boolean checkResp(byte command, byte[] resp, int minDataLen) {
        // True only if resp is non-empty, starts with command and has at least minDataLen bytes
        // after it; resp is the body returned by transceive, which ends with ETX.
        boolean ok = false;
        logger.debug("-----checkResp------" + (int) command);
        if (resp != null && resp.length != 0) {
            logger.debug("-----resp------" + ISOUtils.hexString(resp) + "minDataLen" + minDataLen);
            if (resp[0] == command && resp.length >= minDataLen + 1) {
                ok = true;
            }
        }
        return ok;
    }

    private byte[] transceive(byte command, byte[] data) {
        logger.debug("-----boardTxn------");

        // The port is opened and configured anew for each exchange and closed before every return
        // below, so no open port carries over between commands.
        serialPort.open();


        serialPort.setconfig(this.baudrate, 0, this.serialConfig.getBytes());

        byte[] req = pack(command, data);
        logger.debug("send:" + ISOUtils.hexString(req));

        // Clears pending input so that bytes left from earlier traffic are not taken as part of
        // this reply.
        serialPort.clearInputBuffer(new byte[]{0});

        serialPort.write(req, req.length, 0);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int index = 0;

        byte[] a = new byte[1];

        int result = -1;
        // 逐字节读取直到收到起始字
        do {
            a = new byte[1];
            result = serialPort.read(a, 1, 1);
            index++;
            // Each attempt reads one byte and drops anything other than STX; after 60 attempts
            // without STX the exchange fails with null.
            if (index > 60) {
                logger.debug("read timeout");
                serialPort.close();
                return null;
            }
        } while (result < 0 || result != 1 || a[0] != STX);

        try {
            bos.write(a);
        } catch (IOException e) {
            logger.debug("bos write excetion", e);
            serialPort.close();
            return null;
        }

        byte[] b = new byte[2];

        // The two length bytes follow STX; anything other than exactly 2 bytes read fails the
        // exchange.
        result = serialPort.read(b, 2, 60);

        logger.debug("------result------" + result);

        if (result == 2) {

            try {
                bos.write(b);
            } catch (IOException e) {
                logger.debug("bos write excetion", e);
                serialPort.close();
                return null;
            }

            // Big-endian length covering command, data and ETX; one more byte is read for the
            // checksum, so 00 05 gives len2 5 and 6 bytes are read.
            int len2 = (((b[0] & 0xff) << 8) + (b[1] & 0xff));
            int i = 0;
            while (i < len2 + 1) {
                // Reads at most BUFFER_SIZE bytes per call, and a short read of any chunk aborts
                // with null; adding BUFFER_SIZE to i ends the loop after the last, shorter chunk.
                int readLen = (len2 + 1 - i) >= BUFFER_SIZE ? BUFFER_SIZE
                        : (len2 + 1 - i);
                byte[] c = new byte[readLen];
                result = serialPort.read(c, readLen, 60);

                if ((result) != readLen) {
                    serialPort.close();
                    return null;
                }
                try {
                    bos.write(c);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                i += BUFFER_SIZE;
            }
        } else {
            serialPort.close();
            return null;
        }


        byte[] resp = bos.toByteArray();
        if (resp == null) {
            serialPort.close();
            return null;
        }

        logger.debug("recv:" + ISOUtils.hexString(resp));

        // Since bos starts with the STX stored above, this search stops at index 0.
        int position = 0;
        for (; position < resp.length; position++) {
            if (resp[position] == STX) {
                break;
            }
        }

        if (((position + 2) + 1) > resp.length) {//check if len2b length is out of range
            serialPort.close();
            return null;
        }

        int len = (((resp[position + 1] & 0xff) << 8) + (resp[position + 2] & 0xff));
        // Requires len body bytes plus the checksum byte after the two length bytes.
        if (((position + 2) + len + 1 + 1) > resp.length) {//check if resp bytes length is out of range
            serialPort.close();
            return null;
        }
        logger.debug("position:" + position + "" + len);

        // The checksum spans the first length byte through ETX, the same range pack uses.
        byte lrc = xorChecksum(resp, position + 1, position + 2 + len);
        logger.debug("resp[position + 1]:" + ISOUtils.hexString(new byte[]{resp[position + 1]}));
        logger.debug("resp[position + 2 + len]:" + ISOUtils.hexString(new byte[]{resp[position + 2 + len]}));
        logger.debug("" + ISOUtils.hexString(new byte[]{lrc}));
        logger.debug("resp[position + 2 + len + 1]:" + ISOUtils.hexString(new byte[]{resp[position + 2 + len + 1]}));
        if (lrc != resp[position + 2 + len + 1]) {
            logger.debug("lrc not equal:" + lrc + " " + resp[position + 2 + len + 1]);
            serialPort.close();
            return null;
        }
        // Returns the body from the command code through ETX, without STX, length or checksum; a
        // reply 02 00 03 B0 01 03 B1 yields B0 01 03.
        byte[] data_resp = new byte[len];
        System.arraycopy(resp, position + 2 + 1, data_resp, 0, len);

        serialPort.close();
        return data_resp;
    }

    /**
     * Big-endian low 16 bits of value, higher bits dropped; 50 gives 00 32.
     */
    private static final byte[] shortToBytes(int value) {
        byte[] byteData = new byte[2];
        byteData[0] = (byte) ((value >> 8) & 0xff);
        byteData[1] = (byte) (value & 0xff);
        return byteData;
    }

    private byte[] pack(byte command, byte[] data) {
        logger.debug("-----boardPack------");

        // Frame size is STX + 2 length bytes + command + data + ETX + checksum, so an empty
        // payload gives 6 bytes.
        byte[] plainData = new byte[1 + 2 + 1 + data.length + 1 + 1];
        plainData[0] = STX;
        // The length counts command, data and ETX, that is data.length + 2.
        System.arraycopy(shortToBytes(1 + data.length + 1), 0, plainData, 1, 2);
        plainData[3] = command;
        System.arraycopy(data, 0, plainData, 4, data.length);
        plainData[1 + 2 + 1 + data.length] = ETX;


        // Example: CMD_HANDSHAKE with no data gives 02 00 02 A0 03, and the checksum 00^02^A0^03 =
        // 0xA1 completes the frame.
        byte lrcValue = xorChecksum(plainData, 1, 1 + 2 + 1 + data.length);
        plainData[1 + 2 + 1 + data.length + 1] = lrcValue;

        return plainData;
    }

    @Override
    public String getExModuleType() {
        // The module has no standard type and identifies itself by this extension name instead.
        return "SIGNATURE";
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }
}

// Stand-in for the Castles MP200 card reader (a device): answers the CTPay frames (length, command, data, XOR) with one test chip card presented.
package mpayreader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import static mpayreader.XacReader.concat;
import static mpayreader.XacReader.hex;
import static mpayreader.XacReader.tag;
import static mpayreader.XacReader.tlv;

/**
 * Plays the MP200's side of the Bluetooth link: give it the streams of the socket the app
 * connected. Device info (F2) reports a serial the SDK accepts; a payment (6A) presents a
 * Mastercard chip card with online PIN (PAN 5413330089010434, expiry 12/31) and asks to go
 * online ('Q'); the continue (6D) with the issuer's ARC ends it approved ('B', PIN) or declined.
 */
public class Mp200Reader implements Runnable {
    static final String PAN = "5413330089010434";
    static final String SERIAL = "8220310000012345";

    private final DataInputStream in;
    private final OutputStream out;
    private final Random random = new Random();

    public Mp200Reader(InputStream fromApp, OutputStream toApp) {
        in = new DataInputStream(fromApp);
        out = toApp;
    }

    public Thread start() {
        Thread t = new Thread(this, "mp200-reader");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        try {
            while (true) {
                int len;
                try {
                    len = in.readUnsignedShort();
                } catch (EOFException e) {
                    return;
                } catch (IOException e) {
                    // a pipe's "Write end dead" or "Pipe broken": the app thread that last wrote has ended, not the link; wait for the next command
                    pause(100);
                    continue;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                byte[] data = new byte[len - 2];
                System.arraycopy(body, 1, data, 0, data.length);
                answer(body[0] & 0xFF, data);
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** One frame: length of what follows, the body, a checksum byte; a pause (a device takes its time: the SDK marks its command pending after writing it), then one write, so the SDK reads frames one by one. */
    private void send(byte[] body) throws IOException {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) ((body.length + 1) >> 8);
        frame[1] = (byte) (body.length + 1);
        System.arraycopy(body, 0, frame, 2, body.length);
        byte chk = 0;
        for (byte b : body) chk ^= b;
        frame[frame.length - 1] = chk;
        pause(300);
        out.write(frame);
        out.flush();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answer(int cmd, byte[] data) throws IOException {
        switch (cmd) {
            case 0xF2: // device info
                byte[] info = new byte[58];
                System.arraycopy(hex("0102030405060708"), 0, info, 0, 8);
                System.arraycopy(SERIAL.getBytes(StandardCharsets.US_ASCII), 0, info, 24, 16);
                System.arraycopy("01.00.13".getBytes(StandardCharsets.US_ASCII), 0, info, 48, 8);
                info[56] = 0x01;
                info[57] = 100;
                send(concat(new byte[]{0, 0}, info));
                break;
            case 0x6A: // trigger payment: card presented, then the card data to go online
                send(hex("D201"));
                send(concat(new byte[]{'Q'}, cardData(tag(data, "9F02", new byte[6]))));
                break;
            case 0x6D: // continue with the issuer's answer
                byte[] arc = tag(data, "8A", new byte[2]);
                if (arc[0] == '0' && arc[1] == '0') {
                    send(concat(new byte[]{'B'}, hex("DF2801 00 DF2901 01"), tlv("9F27", hex("40")), tlv("9F26", randomBytes(8))));
                } else {
                    send(concat(new byte[]{'E'}, tlv("9F27", hex("00")), tlv("9F26", randomBytes(8))));
                }
                break;
            case 0x65: // cancel
                send(hex("0000"));
                break;
            default:
                send(hex("0000"));
        }
    }

    private byte[] cardData(byte[] amount) {
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        return concat(tlv("5A", hex(PAN)), tlv("5F24", hex("311231")), tlv("5F34", hex("00")),
                tlv("57", hex(PAN + "D31122010000000000")), tlv("82", hex("3900")), tlv("4F", hex("A0000000041010")),
                tlv("84", hex("A0000000041010")), tlv("95", hex("0000008000")), tlv("9A", hex(now.substring(0, 6))),
                tlv("9F21", hex(now.substring(6))), tlv("5F2A", hex("0458")), tlv("9F02", amount), tlv("9F03", new byte[6]),
                tlv("9F10", hex("0110A00000000000")), tlv("9F1A", hex("0458")), tlv("9F26", randomBytes(8)), tlv("9F27", hex("80")),
                tlv("9F33", hex("E0F8C8")), tlv("9F34", hex("420300")), tlv("9F35", hex("22")), tlv("9F36", hex("0002")),
                tlv("9F37", randomBytes(4)), tlv("9F0E", hex("0000000000")), tlv("9F0F", hex("F040008800")), tlv("9F0D", hex("F040008800")),
                tlv("9F42", hex("0458")), tlv("5F28", hex("0458")), tlv("9F09", hex("0002")), tlv("9F41", hex("00000002")),
                tlv("9B", hex("E800")), tlv("50", "MASTERCARD".getBytes(StandardCharsets.US_ASCII)),
                tlv("5F20", "TEST CARD/MASTER".getBytes(StandardCharsets.US_ASCII)),
                hex("DFAE03 0A FFFF9876543210E00003"), hex("DFAE04 08"), randomBytes(8), hex("DFAE05 0A FFFF9876543210E00004"));
    }

    private byte[] randomBytes(int n) {
        byte[] r = new byte[n];
        random.nextBytes(r);
        return r;
    }
}

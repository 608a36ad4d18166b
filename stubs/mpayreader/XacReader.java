// Stand-in for the XAC Bluetooth PIN pad (a device): answers the framed VNG commands (STX, ETX, LRC; ACK 06) with one test chip card inserted.
package mpayreader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Plays the reader's side of the Bluetooth link: give it the streams of the socket the app
 * connected (what the app writes, what the app reads). It acknowledges each frame with 06 and
 * answers it; the inserted card is a Visa chip card with PIN (PAN 4761739001010010, expiry 12/31).
 */
public class XacReader implements Runnable {
    static final String PAN = "4761739001010010";
    static final String TRACK2 = PAN + "D31122011000000000";
    static final String KSN = "FFFF9876543210E00001";

    private final InputStream in;
    private final OutputStream out;
    private final Random random = new Random();
    private final Map<String, byte[]> card = new LinkedHashMap<>();
    private byte[] amount = new byte[6], amountOther = new byte[6];

    public XacReader(InputStream fromApp, OutputStream toApp) {
        in = fromApp;
        out = toApp;
    }

    public Thread start() {
        Thread t = new Thread(this, "xac-reader");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        try {
            byte[] frame;
            while ((frame = readFrame()) != null) {
                out.write(0x06);
                out.flush();
                answer(frame);
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** The payload of the next frame the app sends (02 payload 03 LRC); stray ACK/NAK bytes are skipped. */
    private byte[] readFrame() throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != 0x02);
        java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
        while ((b = in.read()) != 0x03) {
            if (b < 0) return null;
            payload.write(b);
            if (b == 0x1E) {
                int len = (in.read() << 8) | in.read();
                payload.write(len >> 8);
                payload.write(len);
                for (int i = 0; i < len; i++) payload.write(in.read());
            }
        }
        in.read(); // LRC
        return payload.toByteArray();
    }

    private void send(byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = 0x02;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        frame[payload.length + 1] = 0x03;
        byte lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) lrc ^= frame[i];
        frame[frame.length - 1] = lrc;
        out.write(frame);
        out.flush();
    }

    private void send(String ascii) throws IOException {
        send(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    /** A "YM" EMV packet: cmd, type, P1, P2, TLV length, TLV. */
    private void sendEmv(int cmd, int p1, int p2, byte[] tlv) throws IOException {
        int bodyLen = 6 + tlv.length;
        byte[] p = new byte[5 + bodyLen];
        p[0] = 'Y';
        p[1] = 'M';
        p[2] = 0x1E;
        p[3] = (byte) (bodyLen >> 8);
        p[4] = (byte) bodyLen;
        p[5] = (byte) cmd;
        p[6] = 0x43;
        p[7] = (byte) p1;
        p[8] = (byte) p2;
        p[9] = (byte) (tlv.length >> 8);
        p[10] = (byte) tlv.length;
        System.arraycopy(tlv, 0, p, 11, tlv.length);
        send(p);
    }

    private void answer(byte[] p) throws IOException {
        String head = new String(p, 0, Math.min(p.length, 4), StandardCharsets.ISO_8859_1);
        if (head.startsWith("YM")) {
            emv(p);
        } else if (head.startsWith("KM4")) {
            send("KM40" + KSN);
        } else if (head.startsWith("KM5")) {
            send("KM50");
        } else if (head.startsWith("AR")) {
            // the card sits in the slot: powered on, answer to reset
            byte[] atr = hex("3B 68 00 00 80 66 B0 07 01 01 07 00");
            byte[] r = new byte[6 + atr.length];
            System.arraycopy("QSD0".getBytes(StandardCharsets.US_ASCII), 0, r, 0, 4);
            r[5] = (byte) atr.length;
            System.arraycopy(atr, 0, r, 6, atr.length);
            send(r);
        } else if (head.startsWith("EP1")) {
            // PIN entered on the pad: result, then the PIN-verified event and the PIN block
            send("EP10");
            pause();
            sendEmv(0x13, 13, 0, new byte[0]);
            pause();
            sendEmv(0x52, 0, 0, concat(hex("DF 43 12"), randomBytes(8), hex("FF FF 98 76 54 32 10 E0 00 02")));
        } else if (head.startsWith("EP4")) {
            send("EP40");
            pause();
            sendEmv(0x13, 13, 0, new byte[0]);
            pause();
            sendEmv(0x52, 0, 0, new byte[0]);
        } else if (head.startsWith("QM")) {
            send("QM10"); // no card in the slot any more
        } else if (head.startsWith("R0")) {
            send(String.format("R0%-16s%-8s%-8s%016d%4s", "xCE-25 E25M", "1.0.0", "0001", 12345678L, "0001"));
        } else if (head.startsWith("DP")) {
            // a display command shows its text on the pad and has no answer
        } else if (head.startsWith("DI")) {
            send("DI8x100");
        } else {
            send(head.substring(0, Math.min(2, head.length())) + "0");
        }
    }

    private void emv(byte[] p) throws IOException {
        int cmd = p[5] & 0xFF;
        byte[] tlv = new byte[Math.max(0, p.length - 11)];
        System.arraycopy(p, 11, tlv, 0, tlv.length);
        switch (cmd) {
            case 0x51: // PayStart: amounts from the terminal, then the selected application and the card's track block (E0: CC track 2, CE PAN; sent in clear)
                amount = tag(tlv, "9F02", amount);
                amountOther = tag(tlv, "9F03", amountOther);
                loadCard();
                sendEmv(0x51, 0, 0, concat(tlv("4F", card.get("4F")), tlv("50", "VISA CREDIT".getBytes(StandardCharsets.US_ASCII)),
                        tlv("5F20", "TEST CARD/VISA".getBytes(StandardCharsets.US_ASCII)),
                        tlv("E0", concat(tlv("CC", card.get("57")), tlv("CE", card.get("5A"))))));
                break;
            case 0x52: // PayAuth: online PIN wanted, masked PAN shown
                sendEmv(0x18, 1, 0, tlv("5A", hex("47 61 73 FF FF FF 00 10")));
                break;
            case 0x53: // first GenAC: ARQC and the card data in the order asked
                card.put("9F26", randomBytes(8));
                card.put("9F27", hex("80"));
                byte[] out = new byte[0];
                for (String t : new String[]{"5A", "5F24", "5F34", "57", "82", "4F", "84", "95", "9A", "9F21", "5F2A", "9F02", "9F03", "9F10",
                        "9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F0E", "9F0F", "9F0D", "9F42", "5F28", "9F09", "9F41", "9B"}) {
                    out = concat(out, tlv(t, card.get(t)));
                }
                sendEmv(0x53, 0, 0, out);
                break;
            case 0x54: // second GenAC: TC when the issuer approved (8A "00"), else AAC; the data in the order asked (DF41: 9B 95 9F26)
                byte[] arc = tag(tlv, "8A", new byte[2]);
                boolean approved = arc[0] == '0' && arc[1] == '0';
                sendEmv(0x54, approved ? 0 : 1, 0, concat(tlv("9B", card.get("9B")), tlv("95", card.get("95")), tlv("9F26", randomBytes(8))));
                break;
            default:
                sendEmv(cmd, 0, 0, new byte[0]);
        }
    }

    private void loadCard() {
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        card.put("5A", hex(PAN));
        card.put("5F24", hex("311231"));
        card.put("5F34", hex("01"));
        card.put("57", hex(TRACK2));
        card.put("82", hex("3C00"));
        card.put("4F", hex("A0000000031010"));
        card.put("84", hex("A0000000031010"));
        card.put("95", hex("0000008000"));
        card.put("9A", hex(now.substring(0, 6)));
        card.put("9F21", hex(now.substring(6)));
        card.put("5F2A", hex("0458"));
        card.put("9F02", amount);
        card.put("9F03", amountOther);
        card.put("9F10", hex("06010A03A00000"));
        card.put("9F1A", hex("0458"));
        card.put("9F33", hex("E0F8C8"));
        card.put("9F34", hex("420300"));
        card.put("9F35", hex("22"));
        card.put("9F36", hex("0001"));
        card.put("9F37", randomBytes(4));
        card.put("9F0E", hex("0000000000"));
        card.put("9F0F", hex("F040008800"));
        card.put("9F0D", hex("F040008800"));
        card.put("9F42", hex("0458"));
        card.put("5F28", hex("0458"));
        card.put("9F09", hex("008C"));
        card.put("9F41", hex("00000001"));
        card.put("9B", hex("E800"));
    }

    /** The value of tag in a TLV list (one or two tag bytes, short lengths), or def. */
    static byte[] tag(byte[] tlv, String tag, byte[] def) {
        byte[] want = hex(tag);
        int i = 0;
        while (i < tlv.length) {
            int tagLen = (tlv[i] & 0x1F) == 0x1F ? 2 : 1;
            if (i + tagLen >= tlv.length) break;
            int len = tlv[i + tagLen] & 0xFF;
            boolean match = tagLen == want.length;
            for (int k = 0; match && k < tagLen; k++) match = tlv[i + k] == want[k];
            if (match) {
                byte[] v = new byte[Math.min(len, tlv.length - i - tagLen - 1)];
                System.arraycopy(tlv, i + tagLen + 1, v, 0, v.length);
                return v;
            }
            i += tagLen + 1 + len;
        }
        return def;
    }

    static byte[] tlv(String tag, byte[] value) {
        return concat(hex(tag), new byte[]{(byte) value.length}, value);
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    static byte[] hex(String s) {
        s = s.replaceAll("\\s+", "");
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /** A pad takes its time between two events of its own. */
    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] randomBytes(int n) {
        byte[] r = new byte[n];
        random.nextBytes(r);
        return r;
    }
}

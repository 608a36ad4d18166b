// Stand-in replacement for the payment host that can't be had here: the payment kernel on a TLS 1.2 socket (frames 0x4C, length, "MPAY;..." text).
package mpayhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import static mpayhost.PaymentHost.*;

class Kernel {

    /** Every card transaction the kernel decided, for void, reversal and trace-number look-up. */
    static final List<JsonObject> trans = new ArrayList<>();
    /**
     * The trace counters and the trans list live only in memory, so each run restarts every
     * terminal at trace 000001 and forgets earlier transactions, which a real host would keep.
     */
    static final Map<String, Integer> traces = new HashMap<>();
    /** Request tag names, longest first, as values may start with capitals (MPAY-TIDT0000001). */
    private static final Pattern TAG = Pattern.compile("MPAY-(AMTOTHER|CARDHNAMELEN|CARDHNAME|EMVDATABMP|EMVTAGSLEN|ENCTRKLEN|ENCSTRLEN"
            + "|EMTOKENLEN|EMTOKEN|CVTOKENLEN|CVTOKEN|GIFTCODE|GQUANTITY|CHNAMELEN|CHNAME|LIMITCHECK|ORIGTRID|GOTTRACK|FORMATPB|PLANTYPE"
            + "|ICCPROTO|AATRLEN|ATRLEN|BATCHNUM|APPLABEL|APPLEN|MDKEYID|PRFCNT|STATUS|READER|GOTPIN|PBALGO|PBKSN|PBKID|TENURE|STRLEN"
            + "|STRIPE|BITMAP|AIDLEN|PANLEN|ISRLEN|MTRID|REFID|SUBTT|CBAMT|TRACK|PRKEY|SCODE|ISIPP|ISBI|ISCB|ACTY|PROJ|TRID|MODE|CONF"
            + "|BINR|KEYP|INFO|SEQ|PEP|KSN|TID|MID|AMT|ATR|AID|PAN|TVR|TSI|ISR|TT|PB|AC|[A-Z]+)");

    static SSLServerSocket start(SSLContext ctx, int port) throws IOException {
        // Bound to the loopback address only, so just processes on the same machine can connect,
        // unlike a host reached over the network.
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mpayhost-kernel");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first;
            while ((first = in.read()) >= 0) {
                int length = first == 0x4C ? in.readUnsignedShort() : (first << 8) | in.readUnsignedByte();
                byte[] payload = new byte[length];
                in.readFully(payload);
                String request = new String(payload, StandardCharsets.ISO_8859_1);
                // answer runs before the drop below, so a sale whose reply is withheld is still
                // stored in trans and a later reversal can find and mark it.
                String reply = answer(request);
                // a card sale whose cents are 99 is decided, but its answer is lost on the way
                if (reply != null && !request.matches("(?s).*MPAY-TT0200MPAY-SUBTT00MPAY-AMT\\d{10}99.*")) {
                    out.write(frame(reply));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the terminal closed the connection
        }
    }

    static byte[] frame(String text) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 3];
        frame[0] = 0x4C;
        frame[1] = (byte) (body.length >> 8);
        frame[2] = (byte) body.length;
        System.arraycopy(body, 0, frame, 3, body.length);
        return frame;
    }

    static JsonObject byMTrx(String mTrx) {
        synchronized (trans) {
            for (int i = trans.size() - 1; i >= 0; i--) {
                if (str(trans.get(i), "mtrx").equals(strip(mTrx))) {
                    return trans.get(i);
                }
            }
        }
        return null;
    }

    /** The reply to one request, or null for acknowledgements, confirmations and card data. */
    static String answer(String text) {
        if (!text.startsWith("MPAY;")) {
            return null;
        }
        Map<String, List<String>> f = fields(text);
        if (text.startsWith("MPAY;ACK;") || text.contains("MPAY-BITMAP")) {
            JsonObject tx = find(null, get(f, "TRID").replace(":", ""), strip(get(f, "MTRID") + get(f, "REFID")));
            if (tx != null) {
                tx.addProperty("confirmed", true);
            }
            return null;
        }
        Matcher cap = Pattern.compile("^MPAY;(MPAY-[A-Z]+;)").matcher(text);
        String header = cap.find() ? cap.group(1) : "";
        String tid = get(f, "TID"), mid = get(f, "MID");
        if (f.containsKey("PRFCNT") && f.get("TID").size() > 1) {
            tid = f.get("TID").get(1).substring(1);
            mid = f.get("MID").get(1).substring(1);
        }
        String mTrx = strip(f.containsKey("MTRID") ? get(f, "MTRID") : get(f, "REFID"));
        double amount = get(f, "AMT").isEmpty() ? 0 : Long.parseLong(get(f, "AMT")) / 100.0;
        // a stripe as read, or the reader's track block as the hex text of its bytes (separator "d")
        String track = (get(f, "STRIPE") + get(f, "TRACK")).toUpperCase();
        String pan = pan(track);
        String emv = get(f, "EMVTAGSLEN");
        if (pan.isEmpty() && emv.length() > 19 && get(f, "EMVDATABMP").matches("[89A-F].*") && emv.substring(3, 19).matches("\\d+")) {
            pan = emv.substring(3, 19); // tag 5A, bit 0 of the EMV bitmap, comes first
        }
        JsonObject merchant = merchantOf(tid);
        boolean ipp = "Y".equals(get(f, "ISIPP"));
        JsonObject plan = ipp && merchant != null ? plan(merchant, mid, get(f, "PLANTYPE"), get(f, "TENURE")) : null;

        JsonObject tx = new JsonObject();
        tx.addProperty("tid", tid);
        tx.addProperty("mtrx", mTrx);
        tx.addProperty("tt", get(f, "TT"));
        tx.addProperty("subtt", get(f, "SUBTT"));
        tx.addProperty("amount", amount);
        tx.addProperty("pan", pan);
        String[] result;
        JsonObject card = null;
        long redeemed = 0;
        if (merchant == null || !knownMid(merchant, mid)) {
            result = new String[]{"03", "INVALID MERCHANT"};
        } else if (get(f, "TT").equals("0400")) {
            JsonObject original = find(tid, get(f, "TRID"), mTrx);
            if (original != null) {
                original.addProperty("reversed", true);
            }
            tx = original != null ? original : tx;
            result = new String[]{"RR", "REVERSAL OK"};
        } else if (get(f, "SUBTT").equals("02") || get(f, "SUBTT").equals("42")) {
            JsonObject original = find(tid, get(f, "ORIGTRID"), null);
            if (original == null || !str(original, "code").equals("00") || original.has("voided") || original.has("reversed")
                    || Math.abs(original.get("amount").getAsDouble() - amount) > 0.001) {
                result = new String[]{"12", "INVALID TRANSACTION"};
            } else {
                original.addProperty("voided", true);
                result = new String[]{"00", "VOID APPROVED"};
            }
        } else if (!mTrx.equals("0") && !mTrx.isEmpty() && (orders.get(mTrx) == null || !str(orders.get(mTrx), "tid").equals(tid))) {
            result = new String[]{"12", "INVALID TRANSACTION"};
        } else if (!pan.isEmpty() && !luhn(pan)) {
            result = new String[]{"14", "INVALID CARD"};
        } else if (expired(track)) {
            result = new String[]{"54", "EXPIRED CARD"};
        } else if (header.equals("MPAY-REDEMPTION;")) {
            card = loyalty(pan);
            boolean inquiry = "Y".equals(get(f, "ISBI")) || !f.containsKey("CHNAME") && !f.containsKey("CARDHNAME");
            long before = card == null ? 0 : Long.parseLong(str(card, "points"));
            long after = before - (inquiry ? 0 : Math.round(amount * 10000));
            result = card == null ? new String[]{"14", "INVALID CARD"} : after < 0 ? new String[]{"51", "INSUFFICIENT POINTS"}
                    : new String[]{"00", inquiry ? "BALANCE" : "REDEEMED"};
            if (result[0].equals("00")) {
                redeemed = before - after;
                card.addProperty("points", String.valueOf(after));
            }
        } else if (ipp && plan == null) {
            result = new String[]{"12", "INVALID PLAN"};
        } else if ("Y".equals(get(f, "ISBI"))) {
            result = new String[]{"00", "BALANCE"};
        } else {
            result = decide(merchant, amount);
        }
        if (!tx.has("code")) {
            tx.addProperty("code", result[0]);
            tx.addProperty("trace", nextTrace(tid));
            tx.addProperty("mid", str(merchant == null ? null : merchant.getAsJsonObject("record"), "merchantID"));
            // The auth code and RRN are random digits and the batch is always 000001 here, not
            // values issued by an authorising bank or a real batch cycle.
            tx.addProperty("auth", result[0].equals("00") ? digits(6) : "");
            tx.addProperty("rrn", digits(12));
            tx.addProperty("batch", "000001");
            synchronized (trans) {
                trans.add(tx);
            }
        }
        JsonObject bank = merchant == null ? null : plan != null ? bank(merchant, "4") : bankFor(merchant, pan);
        String time = now("HHmmss"), date = now("MMdd");
        String status = "MPAY-STATUS" + result[0] + "MPAY-INFO:" + result[1] + ":";
        if (!header.isEmpty()) {
            StringBuilder sb = new StringBuilder("MPAY;" + header + "MPAY-TID" + tid + ":MPAY-MID" + mid + ":MPAY-BTID" + str(bank, "tid")
                    + ":MPAY-BMID" + str(bank, "mid") + ":MPAY-TRID" + str(tx, "trace") + ":MPAY-REFID" + pad15(mTrx)
                    + ":MPAY-BATCHNUM" + str(tx, "batch") + ":" + status + "MPAY-AUTHCODE:" + str(tx, "auth") + ":MPAY-BSTATUS:" + result[0]
                    + ":MPAY-BSTATUSINFO:" + result[1] + ":MPAY-BBM:7:MPAY-IADLEN:0:MPAY-IAD::MPAY-TT:" + time + ":MPAY-TD:" + date
                    + ":MPAY-RRN:" + str(tx, "rrn"));
            if (plan != null && result[0].equals("00")) {
                // instalments: the amount with the plan's flat interest over the tenure, the first month taking the remainder
                int months = Integer.parseInt(str(plan, "tenure"));
                double rate = Double.parseDouble(str(plan, "rate"));
                long total = Math.round(amount * (100 + rate)), month = total / months;
                sb.append(":MPAY-FIRSTAMT:").append(total - month * (months - 1)).append(":MPAY-LASTAMT:").append(month)
                        .append(":MPAY-INTRATE:").append(Math.round(rate * 100)).append(":MPAY-MONTHAMT:").append(month);
            }
            if (card != null) {
                long points = Long.parseLong(str(card, "points"));
                // balances, then for a redemption the points redeemed and held before (primary, supplementary, total)
                sb.append(":MPAY-RBM:").append(redeemed > 0 ? "111100001111110000" : "111100000000000000").append(":MPAY-TPRIPOIH:").append(points)
                        .append(":MPAY-TSECPOIH:0:MPAY-TPOIH:").append(points).append(":MPAY-TPEQVALRM:").append(points / 100);
                if (redeemed > 0) {
                    sb.append(":MPAY-PREDPRI:").append(redeemed).append(":MPAY-PREDSEC:0:MPAY-PREDTOT:").append(redeemed).append(":MPAY-PREVTPRIH:")
                            .append(points + redeemed).append(":MPAY-PREVTSECH:0:MPAY-PREVTOTH:").append(points + redeemed);
                }
            }
            return sb.toString();
        }
        if (get(f, "TT").equals("0400")) {
            return "MPAY;MPAY-TID" + tid + ":MPAY-MID" + mid + ":MPAY-TRID" + str(tx, "trace") + ":MPAY-MTRID" + pad15(mTrx) + ":" + status;
        }
        String label = pan.isEmpty() ? "" : pan.startsWith("4") ? "VISA CARD" : pan.startsWith("5") ? "MASTER CARD" : "CARD";
        // The AID, TVR, AC, TSI and ISR tags always go back empty and the application label is
        // inferred only from the PAN's first digit, rather than taken from the card's own data.
        return "MPAY;MPAY-TID" + tid + ":MPAY-MID" + mid + ":MPAY-BTID" + str(bank, "tid") + ":MPAY-BMID" + str(bank, "mid")
                + ":MPAY-TRID" + str(tx, "trace") + ":MPAY-MTRID" + pad15(mTrx) + ":MPAY-BATCHNUM" + str(tx, "batch") + ":" + status
                + "MPAY-BITMAP:" + (pan.isEmpty() ? 0 : 34) + ":MPAY-AID::MPAY-PAN:" + pan + ":MPAY-TVR::MPAY-AC::MPAY-TSI::MPAY-APPLABEL:"
                + label + ":MPAY-ISR::MPAY-AUTHCODE:" + str(tx, "auth") + ":MPAY-EMVCHECKSUM:" + sha256(text).substring(0, 8)
                + ":MPAY-KERNELVERSION:" + str(data.getAsJsonObject("kernel"), "version") + ":MPAY-BSTATUS:" + result[0]
                + ":MPAY-BSTATUSINFO:" + result[1] + ":MPAY-BBM:7:MPAY-TT:" + time + ":MPAY-TD:" + date + ":MPAY-RRN:" + str(tx, "rrn");
    }

    /** Tag name to its values in order (tags are run together: MPAY-TIDT0001MPAY-MID...). */
    private static Map<String, List<String>> fields(String text) {
        Map<String, List<String>> f = new HashMap<>();
        Matcher m = TAG.matcher(text);
        List<int[]> spans = new ArrayList<>();
        while (m.find()) {
            spans.add(new int[]{m.start(1), m.end()});
        }
        for (int i = 0; i < spans.size(); i++) {
            String name = text.substring(spans.get(i)[0], spans.get(i)[1]);
            String value = text.substring(spans.get(i)[1], i + 1 < spans.size() ? spans.get(i + 1)[0] - 5 : text.length());
            f.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return f;
    }

    private static String get(Map<String, List<String>> f, String name) {
        return f.containsKey(name) ? f.get(name).get(0) : "";
    }

    private static JsonObject find(String tid, String trace, String mTrx) {
        synchronized (trans) {
            for (int i = trans.size() - 1; i >= 0; i--) {
                JsonObject tx = trans.get(i);
                if ((tid == null || str(tx, "tid").equals(tid))
                        && (str(tx, "trace").equals(trace) && !trace.equals("000000") || mTrx != null && !mTrx.equals("0") && str(tx, "mtrx").equals(mTrx))) {
                    return tx;
                }
            }
        }
        return null;
    }

    private static synchronized String nextTrace(String tid) {
        int trace = traces.merge(tid, 1, Integer::sum);
        return String.format("%06d", trace);
    }

    private static boolean knownMid(JsonObject merchant, String mid) {
        if (str(merchant.getAsJsonObject("record"), "merchantID").equals(mid)) {
            return true;
        }
        for (JsonElement b : merchant.getAsJsonArray("banks")) {
            if (str(b.getAsJsonObject(), "mdexMid").equals(mid)) {
                return true;
            }
        }
        return false;
    }

    /** The merchant's Ezypay plan (bank 4) of that MPay MID, plan type (3 digits) and tenure (2 digits), or null. */
    private static JsonObject plan(JsonObject merchant, String mid, String planType, String tenure) {
        JsonObject bank = bank(merchant, "4");
        if (!str(bank, "bankID").equals("4") || !str(bank, "mdexMid").equals(mid)) {
            return null;
        }
        for (JsonElement p : bank.getAsJsonArray("plans")) {
            JsonObject plan = p.getAsJsonObject();
            if (String.format("%03d", Integer.parseInt(str(plan, "planType"))).equals(planType)
                    && String.format("%02d", Integer.parseInt(str(plan, "tenure"))).equals(tenure)) {
                return plan;
            }
        }
        return null;
    }

    /** The card bank whose BIN range holds the PAN, or the merchant's first bank. */
    private static JsonObject bankFor(JsonObject merchant, String pan) {
        for (JsonElement b : merchant.getAsJsonArray("banks")) {
            JsonObject bank = b.getAsJsonObject();
            String start = str(bank, "binRangeStart"), end = str(bank, "binRangeEnd");
            if (pan.length() >= start.length() && !start.isEmpty() && pan.substring(0, start.length()).compareTo(start) >= 0
                    && pan.substring(0, end.length()).compareTo(end) <= 0) {
                return bank;
            }
        }
        return bank(merchant, "");
    }

    private static JsonObject loyalty(String pan) {
        for (JsonElement c : data.getAsJsonArray("loyaltyCards")) {
            if (str(c.getAsJsonObject(), "card_no").equals(pan)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** The PAN of a plain track 2 (digits, then '=' or 'D'); "" when the track is absent or encrypted. */
    private static String pan(String track) {
        Matcher m = Pattern.compile("^;?(\\d{12,19})[=D]").matcher(track);
        return m.find() ? m.group(1) : "";
    }

    /** A plain track 2 whose YYMM after the separator lies before this month. */
    private static boolean expired(String track) {
        Matcher m = Pattern.compile("^;?\\d{12,19}[=D](\\d{4})").matcher(track);
        return m.find() && m.group(1).compareTo(now("yyMM")) < 0;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static String strip(String id) {
        String s = id.replace(":", "").replaceFirst("^0+(?=\\d)", "");
        return s;
    }

    private static String pad15(String id) {
        return ("000000000000000" + id).substring(id.length());
    }
}

// Stand-in replacement for the payment host that can't be had here: serves the SOAP, form, file and JSON calls over HTTPS (and HTTP) and starts the kernel socket.
package mpayhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Entry point: {@code PaymentHost.start()} reads host.json from the folder named by the system
 * property mpayhost.dir (default stubs/mpayhost), then listens on 127.0.0.1 only.
 */
public class PaymentHost {

    public static final String DIR = System.getProperty("mpayhost.dir", "stubs/mpayhost");
    static JsonObject data;
    static KeyStore keyStore;
    static AtomicLong nextMTrx;
    static final SecureRandom random = new SecureRandom();
    /** Orders from fncOrderProcessing, by master transaction id. */
    static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private static HttpServer[] servers;
    private static ServerSocket kernel;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Payment host replacement listening on 127.0.0.1 (https " + data.get("httpsPort")
                + ", http " + data.get("httpPort") + ", kernel " + data.getAsJsonObject("kernel").get("port") + ")");
    }

    /**
     * Starts the host (once; again after stop). While another process holds the ports, as when two
     * test runs share a machine, it waits up to three minutes for them.
     */
    public static synchronized void start() throws Exception {
        if (servers != null) {
            return;
        }
        data = JsonParser.parseReader(new FileReader(DIR + "/host.json")).getAsJsonObject();
        nextMTrx = new AtomicLong(data.get("firstMTrx").getAsLong());
        orders.clear();
        Json.store.clear();
        Json.invoices.clear();
        Json.outbox.clear();
        Kernel.trans.clear();
        Kernel.traces.clear();
        char[] pass = str(data, "keyPassword").toCharArray();
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/" + str(data, "keyStore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        for (long end = System.currentTimeMillis() + 180000; servers == null; ) {
            HttpServer https = null, http = null;
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", data.get("httpsPort").getAsInt()), 0);
                ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ctx));
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", data.get("httpPort").getAsInt()), 0);
                kernel = Kernel.start(ctx, data.getAsJsonObject("kernel").get("port").getAsInt());
                servers = new HttpServer[]{https, http};
            } catch (BindException e) {
                for (HttpServer server : new HttpServer[]{https, http}) {
                    if (server != null) {
                        server.stop(0);
                    }
                }
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        for (HttpServer server : servers) {
            server.createContext("/", PaymentHost::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Closes the ports; the next start reads the data file again and forgets what was stored. */
    public static synchronized void stop() throws IOException {
        if (servers != null) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            kernel.close();
            servers = null;
        }
    }

    /** One handler for every path: SOAP by body, forms and files by path, JSON by the last path segment. */
    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = null;
        String type = "application/json";
        int status = 200;
        try {
            if (body.contains("Envelope")) {
                reply = Soap.answer(body).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else if (path.endsWith("/resetPassword")) {
                reply = Soap.resetPassword(form(body)).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (path.startsWith("/files/cert/")) {
                reply = keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded();
                type = "application/x-x509-ca-cert";
            } else if (path.startsWith("/files/logo/") || path.endsWith(".png")) {
                reply = logo(path);
                type = "image/png";
            } else if (path.endsWith(".xml")) {
                reply = emvConfig(path.substring(path.lastIndexOf('/') + 1));
                type = "text/xml";
            } else if (path.endsWith("/systemMaintenance")) {
                // the POS screen's banner: the message for the maintenance account's SHA-256 of "user:password"; 204 when there is none
                JsonObject m = data.getAsJsonObject("maintenance");
                reply = str(m, "message").getBytes(StandardCharsets.UTF_8);
                status = !sha256(str(m, "user") + ":" + str(m, "password")).equals(ex.getRequestHeaders().getFirst("Authorization")) ? 401
                        : reply.length == 0 ? 204 : 200;
                type = "text/plain";
            } else if (path.endsWith("/tenureList")) {
                reply = Json.tenureList(JsonParser.parseString(body).getAsJsonObject()).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else if (path.startsWith("/paytext/pay/")) {
                reply = Json.payTextPay(path.substring("/paytext/pay/".length())).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (path.equals(URI.create(str(data.getAsJsonObject("appVersion"), "url")).getPath())) {
                reply = updatePackage();
                type = "application/vnd.android.package-archive";
            } else {
                String[] parts = path.split("/");
                JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                JsonObject answer = Json.answer(parts[parts.length - 1], request);
                reply = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            System.err.println("mpayhost: " + path + ": " + e);
            reply = null;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (reply == null) {
            byte[] msg = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, msg.length);
            ex.getResponseBody().write(msg);
        } else {
            ex.sendResponseHeaders(status, status == 200 ? reply.length : -1);
            ex.getResponseBody().write(status == 200 ? reply : new byte[0]);
        }
        ex.close();
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The update package at appVersion's url: a placeholder archive that the host makes (no APK is built here), one text entry. */
    static byte[] updatePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("PLACEHOLDER.txt"));
            zip.write(("Placeholder update package of the payment host replacement, version " + data.getAsJsonObject("appVersion").get("versionCode")
                    + ": no APK is built here.").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A plain solid image, its colour taken from the file name so that each logo looks different. */
    static byte[] logo(String path) throws IOException {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** XACC.xml / XACCL.xml: version and dates each on one line, as the app reads them line by line. */
    static byte[] emvConfig(String file) {
        JsonObject conf = data.getAsJsonObject("emvConfig");
        if (!conf.has(file)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<emvConfigMainObj>\n");
        sb.append("<version>").append(str(conf, "version")).append("</version>\n");
        sb.append("<enforcementDate>").append(str(conf, "enforcementDate")).append("</enforcementDate>\n");
        sb.append("<expiredDate>").append(str(conf, "expiredDate")).append("</expiredDate>\n");
        for (JsonElement p : conf.getAsJsonArray(file)) {
            JsonObject profile = p.getAsJsonObject();
            sb.append("<profile><profileName>").append(str(profile, "profileName")).append("</profileName>\n");
            for (Map.Entry<String, JsonElement> tag : profile.getAsJsonObject("tags").entrySet()) {
                sb.append("<data>").append(tag.getValue().getAsString()).append("</data><tag>").append(tag.getKey()).append("</tag>\n");
            }
            sb.append("</profile>\n");
        }
        return sb.append("</emvConfigMainObj>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- data look-ups shared by the handlers ----

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The merchant that owns the terminal id, or null. */
    static JsonObject merchantOf(String terminalId) {
        JsonObject[] found = terminals().get(terminalId);
        return found == null ? null : found[1];
    }

    /** The terminal entry with that id, or null. */
    static JsonObject terminal(String terminalId) {
        JsonObject[] found = terminals().get(terminalId);
        return found == null ? null : found[0];
    }

    /** Terminal id to {terminal, merchant}. */
    static Map<String, JsonObject[]> terminals() {
        Map<String, JsonObject[]> map = new HashMap<>();
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            for (JsonElement t : m.getAsJsonObject().getAsJsonArray("terminals")) {
                map.put(str(t.getAsJsonObject(), "terminalID"), new JsonObject[]{t.getAsJsonObject(), m.getAsJsonObject()});
            }
        }
        return map;
    }

    static JsonObject merchantById(String merchantId) {
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            if (str(m.getAsJsonObject().getAsJsonObject("record"), "merchantID").equals(merchantId)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** The bank of the merchant with that bank id (payment profile), or its first bank. */
    static JsonObject bank(JsonObject merchant, String bankId) {
        JsonObject first = null;
        for (JsonElement b : merchant.getAsJsonArray("banks")) {
            if (first == null) {
                first = b.getAsJsonObject();
            }
            if (str(b.getAsJsonObject(), "bankID").equals(bankId)) {
                return b.getAsJsonObject();
            }
        }
        return first;
    }

    static String url(String name) {
        return str(data, "base") + str(data.getAsJsonObject("urls"), name);
    }

    /**
     * The approval rule shared by every payment the host decides: an amount of zero or less is
     * refused (13), one over the merchant's limit is refused (61), one whose cents are 51 is refused
     * as insufficient funds (51); anything else is approved (00).
     */
    static String[] decide(JsonObject merchant, double amount) {
        long cents = Math.round(amount * 100);
        if (cents <= 0) {
            return new String[]{"13", "INVALID AMOUNT"};
        }
        if (amount > Double.parseDouble(str(merchant, "limit"))) {
            return new String[]{"61", "EXCEEDS LIMIT"};
        }
        if (cents % 100 == 51) {
            return new String[]{"51", "INSUFFICIENT FUNDS"};
        }
        return new String[]{"00", "APPROVED"};
    }

    static synchronized String newMTrx() {
        return String.valueOf(nextMTrx.getAndIncrement());
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** SHA-256 over ISO-8859-1 bytes, upper-case hex: the checksum the app computes. */
    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

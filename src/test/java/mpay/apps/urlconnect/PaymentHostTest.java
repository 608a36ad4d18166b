/*
 * Exercises the app's request and parsing code against a local PaymentHost: an activation, a QR
 * payment with its query, and a card sale over TLS. activate fetches the project list, picks the
 * project whose id sits in the activation code, posts the activation, and stores the merchant,
 * custom URL and kernel rows the parser returns. Later requests read their addresses from those
 * rows, so every test activates first. send wraps one ConnectUtil call and turns its asynchronous
 * callback into a return value by pumping the main looper. Each JSON request carries an upper-case
 * SHA-256 checksum over its fields plus a suffix particular to that request.
 */
package mpay.apps.urlconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import mpay.apps.kernel.KernelDriver;
import mpay.apps.messageformat.MessageParams;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectList;
import mpay.apps.xmlparser.MerchantInfoXMLParser;
import mpay.apps.xmlparser.ParserManager;
import mpayhost.PaymentHost;

/** The app's request code (ConnectUtil, ParserManager, KernelDriver) against the payment host replacement in stubs/mpayhost. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHostTest {

    /**
     * A SOAP 1.1 envelope with one %s placeholder; String.format puts each request's body element
     * there.
     */
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    /**
     * Sent as UDID or uuid in the requests and included in the profile and sale checksums.
     */
    private static final String UDID = "android-id-1";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before every test while stop runs only once after the class, so start is called
        // repeatedly within one run.
        PaymentHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void activationReplyBecomesMerchantAndCustomUrlRows() {
        // For MPAY0112000001, substring(6, 8) gives 12, the project id looked up in the project
        // list.
        assertTrue(activate("MPAY0112000001", "1111-2222-3333-4444"));

        Merchant merchant = new Merchant(context).getMerchantData().get(0);
        assertEquals("T0000001", merchant.getTerminalId());
        assertEquals("M000000001", merchant.getMerchantId());
        assertEquals("3", merchant.getStatus());
        assertEquals("https://payment.example/api/query",
                new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL));
        // The kernel address and port stored here are the ones the card sale test connects to.
        assertEquals("7443", new KernelConfig(context).getConfigData().get(0).getConfigPort());

        // a wrong PIN: the host answers no merchant record
        assertTrue(!activate("MPAY0112000002", "0000-0000-0000-0000"));
    }

    @Test
    public void qrPaymentPostedThenQueried() throws Exception {
        assertTrue(activate("MPAY0112000001", "1111-2222-3333-4444"));
        Merchant merchant = new Merchant(context).getMerchantData().get(0);
        String tid = merchant.getTerminalId();

        // Each payment needs its own master transaction id from the order service.
        String mTrx = order(merchant);

        JsonObject profileRequest = new JsonObject();
        profileRequest.addProperty("identity_code", "281234567890");
        profileRequest.addProperty("mpaytid", tid);
        profileRequest.addProperty("uuid", UDID);
        // Profile checksum: identity code, terminal id and device id concatenated in that order
        // with GETPAYMENTPROFILE, then hashed.
        profileRequest.addProperty("checksum", sha256("281234567890" + tid + UDID + "GETPAYMENTPROFILE"));
        JsonObject profile = (JsonObject) send(url(CustomUrl.customUrlLinkName.MPOSQRPaymentProfileURL), null, null, profileRequest);
        String profileId = profile.get("payment_profile_id").getAsString();
        assertEquals("11", profileId);

        JsonObject sale = new JsonObject();
        sale.addProperty("mastertrxid", mTrx);
        sale.addProperty("mpaytid", tid);
        sale.addProperty("payment_profile_id", profileId);
        sale.addProperty("transaction_type", "SALE");
        sale.addProperty("uuid", UDID);
        sale.addProperty("identity_code", "281234567890");
        sale.addProperty("identity_code_type", "qrcode");
        // The checksum order differs from the property order: master id, terminal id, profile id,
        // type and device id, then CENTRALIZEQRSERVICE; any change of order or content changes the
        // hash.
        sale.addProperty("checksum", sha256(mTrx + tid + profileId + "SALE" + UDID + "CENTRALIZEQRSERVICE"));
        JsonObject paid = (JsonObject) send(url(CustomUrl.customUrlLinkName.MPOSQRCentralizeQRURL), null, null, sale);
        assertEquals("00", paid.get("response_code").getAsString());

        JsonObject query = new JsonObject();
        query.addProperty("mastertrxid", mTrx);
        query.addProperty("transaction_type", "SALE");
        query.addProperty("payment_profile_id", profileId);
        // The query checksum leaves out terminal and device ids: master id, type and profile id,
        // then QUERY.
        query.addProperty("checksum", sha256(mTrx + "SALE" + profileId + "QUERY"));
        JsonObject found = (JsonObject) send(url(CustomUrl.customUrlLinkName.MPOSQRQueryURL), null, null, query);
        assertEquals("00", found.get("response_code").getAsString());
        // The sale request carries no amount, so 12.50 comes from the order's totalAmount of 12.5
        // shown with two decimals.
        assertEquals("12.50", found.get("amount1").getAsString());
        // A matching transaction id ties the query result to the payment just made.
        assertEquals(paid.get("transaction_id").getAsString(), found.get("transaction_id").getAsString());
    }

    @Test
    public void cardSaleBuiltByKernelDriverIsAnsweredAndReadBack() throws Exception {
        assertTrue(activate("MPAY0112000001", "1111-2222-3333-4444"));
        Merchant merchant = new Merchant(context).getMerchantData().get(0);
        MasterTrans sale = new MasterTrans(context);
        sale.setmTrxId(order(merchant));
        sale.setAmount(12.5);
        sale.setAmountOther(0);
        sale.setCashBack(0);
        sale.setTerminalId(merchant.getTerminalId());
        sale.setMerchantId(merchant.getMerchantId());
        sale.setTraceNo("000000");
        sale.setTranType("0200");
        sale.setSubType("00");
        sale.setReadMode("03");
        sale.setProtocol("0");
        sale.setConfigName("");
        KernelDriver driver = new KernelDriver(context);
        String track2 = "4111111111111111=30121010000000000";
        // buildMessageWithFormat builds the sale message from the card data, and
        // buildRequestHeader turns it into the byte frame written to the socket; track 2 is passed
        // both as text and as its length.
        byte[] frame = driver.buildRequestHeader(driver.buildMessageWithFormat(sale, MessageParams.SALE,
                "4111111111111111", track2, "123", false, "", track2.length(), "", 0), "");

        // the kernel address from the activation, trusted through the app's BKS store R.raw.mpay
        KernelConfig kernel = new KernelConfig(context).getConfigData().get(0);
        // The app's BKS store is the only trust source, so the host's certificate must chain to an
        // entry in it.
        KeyStore trust = KeyStore.getInstance("BKS");
        try (InputStream in = context.getResources().openRawResource(R.raw.mpay)) {
            trust.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        // TLS 1.2 with default key managers and randomness; only the trust managers are supplied.
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, factory.getTrustManagers(), null);
        String reply;
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(kernel.getConfigIp(), Integer.parseInt(kernel.getConfigPort()))) {
            socket.getOutputStream().write(frame);
            byte[] buffer = new byte[1000];
            // One read, up to 1000 bytes, is taken as the whole reply; substring(3) drops the
            // first three characters, which parseMessage is not given.
            int read = socket.getInputStream().read(buffer);
            reply = new String(buffer, 0, read, StandardCharsets.US_ASCII).substring(3);
        }

        // parseMessage fills the sale object in place, and the checks below read it.
        driver.parseMessage(reply, MessageParams.MPAY, MessageParams.SALE, sale);
        assertEquals("00", sale.getResponseCode());
        assertEquals(6, sale.getAuthCode().length());
        assertEquals(12, sale.getRrn().length());
        assertEquals("000001", sale.getBatch());
        // The masked number keeps only the last four digits of the card number.
        assertEquals("************1111", sale.getMaskedCardNo());
        assertEquals("VISA CARD", sale.getAppLabel());
    }

    /** An order as the payment screens place it; returns its master transaction id. */
    private String order(Merchant merchant) {
        String reply = (String) send(url(CustomUrl.customUrlLinkName.orderProcessURL), "http://webService/fncOrderProcessing",
                String.format(ENVELOPE, "<fncOrderProcessing xmlns=\"http://webService\"><mmid>" + merchant.getMerchantId()
                        + "</mmid><mtid>" + merchant.getTerminalId() + "</mtid><UDID>" + UDID + "</UDID><prodDesc>Coffee</prodDesc>"
                        + "<prodImg>null</prodImg><totalAmount>12.5</totalAmount><tipsAmount>0.0</tipsAmount>"
                        + "<customerInfo xsi:nil=\"true\"/></fncOrderProcessing>"), null);
        // MTrx is read from the parsed order reply and must be a positive integer.
        String mTrx = ParserManager.parseOrder(reply).get("MTrx");
        assertTrue(Integer.parseInt(mTrx) > 0);
        return mTrx;
    }

    /** As ReactivationActivity does: project list, activation at the project's URL, rows stored. */
    private boolean activate(String activationId, String pin) {
        // The project list comes from a fixed service address, since no CustomUrl rows exist
        // before activation.
        String list = (String) send("https://payment.example/mdex/services/EMVLV2Connect?wsdl", "http://webService/fncDownloadProjectList",
                String.format(ENVELOPE, "<fncDownloadProjectList xmlns=\"http://webService\"/>"), null);
        String projectUrl = null;
        // If several projects match, the last one wins; if none matches, projectUrl stays null.
        for (ProjectList project : ParserManager.parseProjectList(list)) {
            if (project.getProjectId() == Integer.parseInt(activationId.substring(6, 8))) {
                projectUrl = project.getProjectUrl();
            }
        }
        String reply = (String) send(projectUrl, "http://webService/fncActivateAccount", String.format(ENVELOPE,
                "<fncActivateAccount  xmlns=\"http://webService\"><ECPOSCode>" + activationId + "</ECPOSCode><pin>" + pin
                        + "</pin><udid>" + UDID + "</udid><deviceGroup>2</deviceGroup><deviceToken></deviceToken><opId>u1</opId>"
                        + "<opName>Cashier</opName></fncActivateAccount>"), null);
        ArrayList<Merchant> merchants = ParserManager.parseMerchantInfo(reply, false);
        // An empty list means the host returned no merchant record, as with a wrong PIN, and
        // nothing is stored then.
        if (merchants.isEmpty()) {
            return false;
        }
        // Earlier merchant rows are cleared so that get(0) in the tests reads this activation.
        new Merchant(context).deleteAllMerchantData();
        new Merchant(context).addMerchantData(merchants.get(0));
        // URLs and kernel config are read through MerchantInfoXMLParser's static getters right
        // after parseMerchantInfo; only the first config row is stored.
        for (CustomUrl url : MerchantInfoXMLParser.getCustomUrlData()) {
            new CustomUrl(context).addCustomUrl(url);
        }
        new KernelConfig(context).addKernelData(MerchantInfoXMLParser.getConfigData().get(0));
        return true;
    }

    private String url(CustomUrl.customUrlLinkName name) {
        return new CustomUrl(context).getWebServiceUrl(name);
    }

    /** One ConnectUtil request as the app chains it; waits for the callback on the main looper. */
    private Object send(String url, String soapAction, String soap, JsonObject json) {
        // Slot 0 holds the error and slot 1 the data; null data becomes an empty string so the
        // wait loop can tell a finished empty reply from no reply yet.
        final Object[] result = new Object[2];
        ConnectUtil request = new ConnectUtil().with(context).load(url);
        if (soapAction != null) {
            // A SOAP call gets its action and content-type headers with a string body, and
            // asString asks for text; otherwise the JSON body goes out and asJsonObject asks for a
            // JSON reply.
            request.addHeader("soapaction", soapAction).addHeader("Content-Type", "text/xml; charset=utf-8").setStringBody(soap).asString();
        } else {
            request.setJsonObjectBody(json).asJsonObject();
        }
        request.setCallback((e, data) -> {
            result[0] = e;
            result[1] = data == null ? "" : data;
        }).execute();
        // Waits up to 20 seconds, idling the main looper so a callback posted there can run; the
        // loop stops as soon as either slot is set.
        for (long end = System.currentTimeMillis() + 20000; result[1] == null && result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // An error becomes a test failure carrying the exception; on timeout both slots are still
        // null and null is returned.
        if (result[0] != null) {
            throw new AssertionError(result[0]);
        }
        return result[1];
    }

    /**
     * Upper-case hex of the SHA-256 of the ISO-8859-1 bytes, two digits per byte, so 32 bytes give
     * 64 characters.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("ISO-8859-1"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

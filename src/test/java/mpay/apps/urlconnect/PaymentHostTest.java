package mpay.apps.urlconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectList;
import mpay.apps.xmlparser.MerchantInfoXMLParser;
import mpay.apps.xmlparser.ParserManager;
import mpayhost.PaymentHost;

/** The app's request code (ConnectUtil, ParserManager) against the payment host replacement in stubs/mpayhost. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHostTest {

    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final String UDID = "android-id-1";

    private Context context;

    @Before
    public void setUp() throws Exception {
        PaymentHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void activationReplyBecomesMerchantAndCustomUrlRows() {
        assertTrue(activate("MPAY0112000001", "1111-2222-3333-4444"));

        Merchant merchant = new Merchant(context).getMerchantData().get(0);
        assertEquals("T0000001", merchant.getTerminalId());
        assertEquals("M000000001", merchant.getMerchantId());
        assertEquals("3", merchant.getStatus());
        assertEquals("https://payment.example/api/query",
                new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL));
        assertEquals("7443", new KernelConfig(context).getConfigData().get(0).getConfigPort());

        // a wrong PIN: the host answers no merchant record
        assertTrue(!activate("MPAY0112000002", "0000-0000-0000-0000"));
    }

    @Test
    public void qrPaymentPostedThenQueried() throws Exception {
        assertTrue(activate("MPAY0112000001", "1111-2222-3333-4444"));
        Merchant merchant = new Merchant(context).getMerchantData().get(0);
        String tid = merchant.getTerminalId();

        String order = (String) send(url(CustomUrl.customUrlLinkName.orderProcessURL), "http://webService/fncOrderProcessing",
                String.format(ENVELOPE, "<fncOrderProcessing xmlns=\"http://webService\"><mmid>" + merchant.getMerchantId()
                        + "</mmid><mtid>" + tid + "</mtid><UDID>" + UDID + "</UDID><prodDesc>Coffee</prodDesc><prodImg>null</prodImg>"
                        + "<totalAmount>12.5</totalAmount><tipsAmount>0.0</tipsAmount><customerInfo xsi:nil=\"true\"/></fncOrderProcessing>"), null);
        String mTrx = ParserManager.parseOrder(order).get("MTrx");
        assertTrue(Integer.parseInt(mTrx) > 0);

        JsonObject profileRequest = new JsonObject();
        profileRequest.addProperty("identity_code", "281234567890");
        profileRequest.addProperty("mpaytid", tid);
        profileRequest.addProperty("uuid", UDID);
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
        sale.addProperty("checksum", sha256(mTrx + tid + profileId + "SALE" + UDID + "CENTRALIZEQRSERVICE"));
        JsonObject paid = (JsonObject) send(url(CustomUrl.customUrlLinkName.MPOSQRCentralizeQRURL), null, null, sale);
        assertEquals("00", paid.get("response_code").getAsString());

        JsonObject query = new JsonObject();
        query.addProperty("mastertrxid", mTrx);
        query.addProperty("transaction_type", "SALE");
        query.addProperty("payment_profile_id", profileId);
        query.addProperty("checksum", sha256(mTrx + "SALE" + profileId + "QUERY"));
        JsonObject found = (JsonObject) send(url(CustomUrl.customUrlLinkName.MPOSQRQueryURL), null, null, query);
        assertEquals("00", found.get("response_code").getAsString());
        assertEquals("12.50", found.get("amount1").getAsString());
        assertEquals(paid.get("transaction_id").getAsString(), found.get("transaction_id").getAsString());
    }

    /** As ReactivationActivity does: project list, activation at the project's URL, rows stored. */
    private boolean activate(String activationId, String pin) {
        String list = (String) send("https://payment.example/mdex/services/EMVLV2Connect?wsdl", "http://webService/fncDownloadProjectList",
                String.format(ENVELOPE, "<fncDownloadProjectList xmlns=\"http://webService\"/>"), null);
        String projectUrl = null;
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
        if (merchants.isEmpty()) {
            return false;
        }
        new Merchant(context).deleteAllMerchantData();
        new Merchant(context).addMerchantData(merchants.get(0));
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
        final Object[] result = new Object[2];
        ConnectUtil request = new ConnectUtil().with(context).load(url);
        if (soapAction != null) {
            request.addHeader("soapaction", soapAction).addHeader("Content-Type", "text/xml; charset=utf-8").setStringBody(soap).asString();
        } else {
            request.setJsonObjectBody(json).asJsonObject();
        }
        request.setCallback((e, data) -> {
            result[0] = e;
            result[1] = data == null ? "" : data;
        }).execute();
        for (long end = System.currentTimeMillis() + 20000; result[1] == null && result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        if (result[0] != null) {
            throw new AssertionError(result[0]);
        }
        return result[1];
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("ISO-8859-1"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

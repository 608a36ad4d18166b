package mpay.apps.loyaltygiftcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mpay.apps.gui.TransFragment;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.paytext.PaytextProcessing;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.MerchantInfoXMLParser;
import mpay.apps.xmlparser.ParserManager;
import mpayhost.PaymentHost;

/** PayText, loyalty balance and gift-card redemption screens against the payment host replacement. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private static final String CARD = "6012340000000003";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PaymentHost.start();
        String reply = soap("https://payment.example/mdex/services/EMVLV2Connect", "fncActivateAccount",
                "<fncActivateAccount  xmlns=\"http://webService\"><ECPOSCode>MPAY0112000001</ECPOSCode><pin>1111-2222-3333-4444</pin>"
                        + "<udid>u1</udid><deviceGroup>2</deviceGroup><deviceToken></deviceToken><opId>u1</opId><opName>Cashier</opName></fncActivateAccount>");
        new Merchant(context).addMerchantData(ParserManager.parseMerchantInfo(reply, false).get(0));
        for (CustomUrl url : MerchantInfoXMLParser.getCustomUrlData()) {
            new CustomUrl(context).addCustomUrl(url);
        }
        new KernelConfig(context).addKernelData(MerchantInfoXMLParser.getConfigData().get(0));
        String banks = soap(new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL), "downloadBankInfo",
                "<downloadBankInfo xmlns=\"http://webService\"><terminalCode>T0000001</terminalCode><udid>u1</udid></downloadBankInfo>");
        for (Bank bank : ParserManager.parseBankInfo(banks)) {
            new Bank(context).addBankData(bank);
        }
        Util.currentTranObj = new MasterTrans();
        Util.currentTranObj.setTranType("0200");
        Util.currentTranObj.setSubType("00");
        Util.currentTranObj.setAmount(10.00);
    }

    @Test
    public void payTextLinkIsCreatedPaidAndQueried() throws Exception {
        PaytextProcessing screen = Robolectric.setupActivity(PaytextProcessing.class);
        screen.findViewById(R.id.paytextQRIB).performClick();
        screen.findViewById(R.id.paytextSubmitButton).performClick();
        waitFor(() -> !text(screen, R.id.paytextStatusTitleLabel).isEmpty());
        assertEquals("REQUEST LINK SUCCESS", text(screen, R.id.paytextStatusTitleLabel));
        MasterTrans link = new MasterTrans(context).getMasterTransDataByResponseCode("XX").get(0);
        assertTrue(link.getPaymentLink().endsWith("/" + link.getInvoiceNo()));

        assertEquals("APPROVED", get(link.getPaymentLink()));

        // the PAYTEXT view of the transaction log queries the pending link
        FragmentActivity log = Robolectric.setupActivity(FragmentActivity.class);
        log.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TransFragment.newInstance("")).commitNow();
        log.findViewById(R.id.button_logtype_paytext).performClick();
        waitFor(() -> new MasterTrans(context).getMasterTransDataByResponseCode("00").size() == 1);
        MasterTrans paid = new MasterTrans(context).getMasterTransDataByResponseCode("00").get(0);
        assertEquals(link.getInvoiceNo(), paid.getInvoiceNo());
        assertEquals(6, paid.getAuthCode().length());
    }

    @Test
    public void loyaltyBalanceIsCheckedByQr() {
        Activity screen = throughQrScan("loyaltycheckbal", CARD);
        waitFor(() -> "SUCCESS".equals(text(screen, R.id.tvProcessing)));
        assertEquals("LOYAL MEMBER", text(screen, R.id.lblUserName));
        assertEquals(CARD, text(screen, R.id.lblCardNo));
        assertTrue(text(screen, R.id.lblUserBalance).matches("\\d+points"));
    }

    @Test
    public void giftCardIsRedeemedByQr() {
        Activity screen = throughQrScan("giftcardredeem", CARD);
        waitFor(() -> "TRADE SUCCESS".equals(text(screen, R.id.summaryMessage)));
        MasterTrans stored = new MasterTrans(context).getMasterTransDataByResponseCode("00").get(0);
        assertEquals(6, stored.getTranNameType());
        assertEquals(CARD, stored.getMaskedCardNo());
        // 10.00 takes 1000 points off the card
        assertEquals(1000, Long.parseLong(stored.getExchangeRate2()) - Long.parseLong(stored.getExchangeRate1()));
    }

    /** Loyalty menu path: RedeemSelectActivity, its QR button, the ZXing scan, then the screen the scan hands on to. */
    private Activity throughQrScan(String transType, String code) {
        Activity select = start(new Intent(context, RedeemSelectActivity.class).putExtra("TransType", transType));
        select.findViewById(R.id.btn_redeem_qr).performClick();
        Activity scan = start(shadowOf(select).getNextStartedActivity());
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return start(shadowOf(scan).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and its delayed posts) while the requests go out on their own threads. */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static String soap(String url, String action, String function) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("soapaction", "http://webService/" + action);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soapenv:Body>" + function + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

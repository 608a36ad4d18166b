/*
 * Runs loyalty, gift-card and PayText jobs end to end on Robolectric against PaymentHost. setUp
 * starts the host, then AppRun activates the terminal and logs in. Each test clicks through
 * activities, building every started activity from its intent with start, answering the barcode
 * scanner with a fixed code, and polling with AppRun.waitFor until a status label shows a result.
 * Outcomes are then read back from stored MasterTrans rows by response code. Util.currentTranObj
 * is static, so setUp replaces it before every test with a fresh 10.00 transaction of type 0200,
 * subtype 00.
 */
package mpay.apps.loyaltygiftcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mpay.apps.gui.TransFragment;
import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.paytext.PaytextProcessing;
import mpay.apps.qr.QRProcessing;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;

/** From the program's start, against the payment host replacement: PayText, loyalty balance, gift-card redemption and loyalty void. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * This is scanned as the card's QR code. It is expected back unchanged on the balance screen
     * and as the stored gift-card row's masked card number.
     */
    private static final String CARD = "6012340000000003";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The logged-in master screen. redeem and the void test press its bottom-bar menus, its
     * transaction-log button and its list.
     */
    private MasterActivity master;

    @Before
    public void setUp() throws Exception {
        PaymentHost.start();
        master = AppRun.activateAndLogin();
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
        // The wait is for any title text at all, so every outcome ends the wait and the next line
        // reports which one it was.
        AppRun.waitFor(() -> !text(screen, R.id.paytextStatusTitleLabel).isEmpty());
        assertEquals("REQUEST LINK SUCCESS", text(screen, R.id.paytextStatusTitleLabel));
        // A link that is created but not yet paid is stored with response code XX, and the first
        // such row is the one just made.
        MasterTrans link = new MasterTrans(context).getMasterTransDataByResponseCode("XX").get(0);
        // The link's URL ends in a slash followed by the invoice number of the stored row.
        assertTrue(link.getPaymentLink().endsWith("/" + link.getInvoiceNo()));

        // Opening the link's URL over HTTP reads the host's answer, expected to be the body
        // APPROVED. After this, the log query below finds the link paid.
        assertEquals("APPROVED", get(link.getPaymentLink()));

        // the PAYTEXT view of the transaction log queries the pending link
        FragmentActivity log = Robolectric.setupActivity(FragmentActivity.class);
        // TransFragment is hosted in a bare FragmentActivity and committed with commitNow, so its
        // views exist before the PAYTEXT tab is clicked.
        log.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TransFragment.newInstance("")).commitNow();
        log.findViewById(R.id.button_logtype_paytext).performClick();
        // Polls until exactly one transaction carries response code 00.
        AppRun.waitFor(() -> new MasterTrans(context).getMasterTransDataByResponseCode("00").size() == 1);
        MasterTrans paid = new MasterTrans(context).getMasterTransDataByResponseCode("00").get(0);
        // The paid row keeps the link's invoice number, which ties it to the request made above.
        assertEquals(link.getInvoiceNo(), paid.getInvoiceNo());
        assertEquals(6, paid.getAuthCode().length());
    }

    @Test
    public void loyaltyBalanceIsCheckedByQr() {
        // The extra TransType=loyaltycheckbal selects the balance check. The select screen is then
        // driven through the QR scan with CARD.
        Activity screen = throughQrScan(start(new Intent(context, RedeemSelectActivity.class).putExtra("TransType", "loyaltycheckbal")), CARD);
        AppRun.waitFor(() -> "SUCCESS".equals(text(screen, R.id.tvProcessing)));
        assertEquals("LOYAL MEMBER", text(screen, R.id.lblUserName));
        assertEquals(CARD, text(screen, R.id.lblCardNo));
        // The balance label is digits directly followed by points, such as 2500points.
        assertTrue(text(screen, R.id.lblUserBalance).matches("\\d+points"));
    }

    @Test
    public void giftCardIsRedeemedFromTheGiftCardScreen() {
        redeem(R.id.btn_menu_giftCard, R.id.btn_giftRedemption, "1000");
        // The redemption is read back as the first approved row.
        MasterTrans stored = new MasterTrans(context).getMasterTransDataByResponseCode("00").get(0);
        assertEquals(6, stored.getTranNameType());
        assertEquals(CARD, stored.getMaskedCardNo());
        // 10.00 takes 1000 points off the card
        assertEquals(1000, Long.parseLong(stored.getExchangeRate2()) - Long.parseLong(stored.getExchangeRate1()));
    }

    @Test
    public void loyaltyRedemptionIsVoidedFromTheTransactionLog() {
        redeem(R.id.btn_menu_loyalty, R.id.btn_redemption, "500");
        // Its mTrxId is kept so the same transaction can be found again after the void.
        MasterTrans sale = new MasterTrans(context).getMasterTransDataByResponseCode("00").get(0);
        master.findViewById(R.id.btn_menu_transLog).performClick();
        // Idling the main looper lets the transaction-log screen finish showing before its voucher
        // tab is pressed.
        ShadowLooper.idleMainLooper();
        master.findViewById(R.id.button_logtype_voucher).performClick(); // loyalty and gift-card rows
        shadowOf((ListView) master.findViewById(R.id.tranListView)).performItemClick(0);
        // The row click starts the transaction detail by intent, and start builds and resumes it.
        Activity detail = start(shadowOf(master).getNextStartedActivity());
        // The void button must be visible before it is pressed, so a row without a void option
        // fails here.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnVoid).getVisibility());
        detail.findViewById(R.id.btnVoid).performClick();
        // Read this from the inside out. The intent the detail started for QRProcessing is built
        // first. Then the intent that screen starts for LoyaltyGiftProcessing is built in turn and
        // kept as voiding.
        Activity voiding = start(AppRun.started(start(AppRun.started(detail, QRProcessing.class)), LoyaltyGiftProcessing.class));
        AppRun.waitFor(() -> "VOID SUCCESS".equals(text(voiding, R.id.summaryMessage)));
        MasterTrans voided = new MasterTrans(context).getTransactionWithMtrxId(sale.getmTrxId()).get(0);
        // The voided transaction is found by mTrxId, and its subtype reads 02 after the void.
        assertEquals("02", voided.getSubType());
        // the 500 points the redemption took are back on the card
        assertEquals(sale.getExchangeRate2(), voided.getExchangeRate1());
    }

    /** From the bottom bar's menu, its redemption: the amount keyed on the numpad, the card's QR scanned, the result shown. */
    private void redeem(int menu, int button, String digits) {
        // The menu button must be on screen, because performClick on a hidden view would still
        // fire its listener.
        assertTrue(master.findViewById(menu).isShown());
        master.findViewById(menu).performClick();
        ShadowLooper.idleMainLooper();
        master.findViewById(button).performClick();
        // The numpad is the activity the master starts for numpadActivity, and AppRun.key enters
        // the digits (1000 or 500 here) on it.
        Activity numpad = start(AppRun.started(master, numpadActivity.class));
        AppRun.key(numpad, digits);
        numpad.findViewById(R.id.btnPay).performClick();
        Activity screen = throughQrScan(start(AppRun.started(numpad, RedeemSelectActivity.class)), CARD);
        // The job ends when the result screen's summary reads TRADE SUCCESS.
        AppRun.waitFor(() -> "TRADE SUCCESS".equals(text(screen, R.id.summaryMessage)));
    }

    /** RedeemSelectActivity's QR button, the ZXing scan, then the screen the scan hands on to. */
    private Activity throughQrScan(Activity select, String code) {
        select.findViewById(R.id.btn_redeem_qr).performClick();
        // The QR button starts the scan screen, which is built here from the next started intent.
        Activity scan = start(shadowOf(select).getNextStartedActivity());
        // The scan screen asks the scanner for a result, and that request's intent is taken so a
        // result can be returned against it.
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The code comes back as a RESULT_OK result with a SCAN_RESULT extra, the shape a ZXing
        // scan returns.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // Whatever the scan screen starts next with the code is built and returned.
        return start(shadowOf(scan).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component name, so an intent without an explicit
            // component fails here with a NullPointerException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the returned activity
            // is on screen with its views.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test as an AssertionError rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    private static String text(Activity screen, int id) {
        // The view must be a TextView; its text is turned into a plain String for comparison.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream once the whole body has been read and decoded as
        // UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

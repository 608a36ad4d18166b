package mpay.apps.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import mpay.apps.TablePay.BarcodeActivity;
import mpay.apps.TablePay.BillActivity;
import mpay.apps.TablePay.TablePayActivity;
import mpay.apps.bluetooth.BTService;
import mpay.apps.host.AppRun;
import mpay.apps.loyaltygiftcard.numpadActivity;
import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mbbors.MBBORSRedemption;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpayconnect.TranStatus;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.qr.QRProcessing;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;
import mpayreader.Mp200Reader;
import mpayreader.XacReader;

/**
 * The card jobs (mpay.apps.pinpad) from the program's start, on an activated, logged-in terminal with the XAC
 * Bluetooth PIN pad paired and chosen: a sale keyed on the Sales screen and paid by card (approved,
 * declined), the drawer's card void of the approved one, and the reversal of a pending one; an MBB ORS
 * point redemption from the bottom bar with the reader's card, a loyalty card of the host's; a
 * URL-scheme sale repeated and its status; a URL-scheme refund behind the login password; the URL-scheme Z report after a keyed QR sale and a card sale;
 * with the MP200 chosen instead (tests named mp200...), its sale.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {

    @Rule
    public final TestName test = new TestName();

    private MasterActivity master;

    @BeforeClass
    public static void startHost() throws Exception {
        PaymentHost.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Before
    public void salesScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        boolean mp200 = test.getMethodName().startsWith("mp200");
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName(mp200 ? "MP200-12345" : "XAC-E25M");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // what PinPadSettings stores when the user picks the paired reader
        RuntimeEnvironment.getApplication().getSharedPreferences(mp200 ? "mp200" : "xac", 0).edit().putString("device", reader.getName()).commit();
        // Robolectric hands every connect to the device the same socket: the reader sits on its other end
        ShadowBluetoothSocket socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        if (mp200) {
            new Mp200Reader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
        } else {
            new XacReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
        }

        master = AppRun.activateAndLogin();
        // the system runs the reader service MasterActivity started
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(BTService.class.getName()));
        Robolectric.buildIntentService(BTService.class, service).create().get().onStartCommand(service, 0, 1);
    }

    @After
    public void disconnectReader() {
        // a card or ORS screen goes on talking to the reader after its result shows; wait for that, as the user does before the next card
        AppRun.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("exchangeVngCmd")));
        // Connection's threads are not daemons: disconnect, or the forked JVM does not end
        Util.connection.disconnect();
        if (Util.castlesAPI != null) {
            Util.castlesAPI.ctpDisconnectDevice();
        }
    }

    /** Keys the amount on the Sales keypad, pays by card, and runs the card screen to its result. */
    private PinPadProcessing pay(String digits) {
        return result(card(digits));
    }

    /** Keys the amount, pays by card on the PaymentSelection screen; returns the card screen, running. */
    private ActivityController<PinPadProcessing> card(String digits) {
        AppRun.key(master, digits);
        master.findViewById(R.id.btnPay).performClick();
        return byCard(master);
    }

    /** On the PaymentSelection that screen started, pays by card; returns the card screen, running. */
    private static ActivityController<PinPadProcessing> byCard(Activity screen) {
        Activity selection = Robolectric.buildActivity(PaymentSelection.class, AppRun.started(screen, PaymentSelection.class)).setup().get();
        selection.findViewById(R.id.btn_credit).performClick();
        return Robolectric.buildActivity(PinPadProcessing.class, AppRun.started(selection, PinPadProcessing.class)).setup();
    }

    /** On the approved card screen: the receipt screen, its e-receipt, and what that screen starts then. */
    private static ReceiptEmail receipt(PinPadProcessing card) {
        card.findViewById(R.id.btnStartPay).performClick();
        return eReceipt(card);
    }

    /** The receipt screen that screen started: its e-receipt, and what the receipt screen starts then. */
    private static ReceiptEmail eReceipt(Activity screen) {
        ReceiptEmail receipt = Robolectric.buildActivity(ReceiptEmail.class, AppRun.started(screen, ReceiptEmail.class)).setup().get();
        receipt.findViewById(R.id.btnSkipReceipt).performClick();
        AppRun.waitFor(() -> "E-Receipt delivered".equals(AppRun.message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return receipt;
    }

    private static PinPadProcessing result(Intent cardScreen) {
        return result(Robolectric.buildActivity(PinPadProcessing.class, cardScreen).setup());
    }

    private static PinPadProcessing result(ActivityController<PinPadProcessing> controller) {
        PinPadProcessing card = controller.get();
        AppRun.waitFor(() -> card.findViewById(R.id.btnStartPay).getVisibility() == View.VISIBLE);
        return card;
    }

    private static String shown(Activity card) {
        return ((Button) card.findViewById(R.id.btnStartPay)).getText() + " / " + ((TextView) card.findViewById(R.id.message)).getText();
    }

    private static MasterTrans stored(String code) {
        return new MasterTrans(RuntimeEnvironment.getApplication()).getMasterTransDataByResponseCode(code).get(0);
    }

    @Test
    public void cardSaleIsApprovedAndStored() {
        // bank 1 allows preauth and refund: the first Sales screen after activation offers them
        assertTrue(master.findViewById(R.id.btnPreauth).isEnabled() && master.findViewById(R.id.btnRefund).isEnabled());
        PinPadProcessing card = pay("1200");
        assertEquals("PAYMENT APPROVED / ", shown(card));
        // a PIN pad sale asks for no CVV, and its result button lies within the screen
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, card.findViewById(R.id.tvCvv).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.btnSendTrack).getVisibility());
        int[] at = new int[2];
        card.findViewById(R.id.btnStartPay).getLocationInWindow(at);
        assertTrue(at[1] + card.findViewById(R.id.btnStartPay).getHeight() <= card.getWindow().getDecorView().getHeight());
        MasterTrans sale = stored("00");
        assertEquals(12.00, sale.getAmount(), 0.001);
        assertEquals("476173******0010", sale.getMaskedCardNo());
        // the PIN was verified: no signature, the receipt is next
        assertTrue(receipt(card).isFinishing());
    }

    @Test
    public void tablePayFromTheDrawerToTheBarcode() {
        Activity bill = bill("{\"RECEIPT_NO\":\"R0007\",\"STORE_ID\":\"S01\",\"POS_ID\":\"P01\",\"TABLE_NO\":\"7\",\"SUB_TTL\":\"20.00\","
                + "\"SVC\":\"2.00\",\"TAX_LABEL\":\"SST\",\"TAX_AMT\":\"1.20\",\"NET_AMT\":\"23.20\",\"ORDERS\":[\"Nasi Lemak x2\"]}");
        assertEquals("Total: 23.20", ((TextView) bill.findViewById(R.id.text_view_bill_net_amount)).getText().toString());
        PinPadProcessing card = result(byCard(bill));
        assertEquals("PAYMENT APPROVED / ", shown(card));
        MasterTrans sale = stored("00");
        assertEquals(23.20, sale.getAmount(), 0.001);
        Activity barcode = Robolectric.buildActivity(BarcodeActivity.class, AppRun.started(receipt(card), BarcodeActivity.class)).setup().get();
        assertEquals("Barcode : 4761730010" + sale.getAuthCode(), ((TextView) barcode.findViewById(R.id.tvBarcode)).getText().toString());
        // Confirm ends the paid bill, back to Sales
        barcode.findViewById(R.id.btnConfirmBC).performClick();
        AppRun.master().pause().resume();

        // the next bill, paid by WeChat Pay, reaches its barcode, its sale stored without the card's label
        Activity selection = Robolectric.buildActivity(PaymentSelection.class, AppRun.started(bill("{\"RECEIPT_NO\":\"R0008\",\"STORE_ID\":\"S01\","
                + "\"POS_ID\":\"P01\",\"TABLE_NO\":\"8\",\"SUB_TTL\":\"19.50\",\"SVC\":\"0.78\",\"TAX_LABEL\":\"SST\",\"TAX_AMT\":\"1.17\","
                + "\"NET_AMT\":\"21.45\",\"ORDERS\":[\"Teh Tarik x3\"]}"), PaymentSelection.class)).setup().get();
        selection.findViewById(R.id.btn_qrpay).performClick();
        QRProcessing qr = AppRun.scan(selection, "131234567890");
        Button done = qr.findViewById(R.id.summaryButton);
        AppRun.waitFor(() -> done.getText().toString().equals("PAYMENT DONE"));
        MasterTrans qrSale = new MasterTrans(qr).getMasterTransDataByResponseCode("00").get(1);
        assertEquals(21.45, qrSale.getAmount(), 0.001);
        assertNull(qrSale.getAppLabel());
        done.performClick();
        barcode = Robolectric.buildActivity(BarcodeActivity.class, AppRun.started(eReceipt(qr), BarcodeActivity.class)).setup().get();
        assertEquals("Barcode : ", ((TextView) barcode.findViewById(R.id.tvBarcode)).getText().toString());
    }

    /** Table Pay from the drawer: the scanner hands on the bill's QR code, and Pay bill is pressed on the bill screen. */
    private Activity bill(String qrCode) {
        AppRun.click(master, "Table Pay");
        TablePayActivity scan = Robolectric.buildActivity(TablePayActivity.class, AppRun.started(master, TablePayActivity.class)).setup().get();
        assertTrue(shadowOf(master).getNextStartedActivity() == null); // one scanner, not a second behind it
        scan.handleResult(new Result(qrCode, null, null, BarcodeFormat.QR_CODE));
        Activity bill = Robolectric.buildActivity(BillActivity.class, AppRun.started(scan, BillActivity.class)).setup().get();
        bill.findViewById(R.id.btnTablePay).performClick();
        return bill;
    }

    @Test
    public void zReportOfADayWithQrAndCardSales() {
        // an Alipay QR sale keyed on the Sales screen, stored without an app label
        QRProcessing qr = AppRun.scan(AppRun.qrPay(master, "950"), "281234567890");
        AppRun.waitFor(() -> !new MasterTrans(qr).getMasterTransDataByResponseCode("00").isEmpty());
        for (int i = 0; i < 3; i++) {
            master.findViewById(R.id.numberdelete).performClick();
        }
        pay("1200");
        assertEquals("responseCode=18&responseMessage=Invalid date sent with zReport request&zReportDate=&", zReport("shop://fail", ""));
        assertEquals("responseCode=18&responseMessage=Invalid date sent with zReport request&zReportDate=&", zReport("shop://fail", "&reconcileDate=2026-12-17"));
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertEquals("responseCode=00&responseMessage=Successful&zReportDate=" + day + "&Issuer=&SALE=9.50&PREAUTH=0.00&REFUND=0.00&VOIDSALE=0.00"
                + "&VOIDREFUND=0.00&TOTAL=9.50&Issuer=VISA CREDIT&SALE=12.00&PREAUTH=0.00&REFUND=0.00&VOIDSALE=0.00&VOIDREFUND=0.00"
                + "&TOTAL=12.00&Issuer=GRANDTOTAL&SALE=21.50&PREAUTH=0.00&REFUND=0.00&VOIDSALE=0.00"
                + "&VOIDREFUND=0.00&TOTAL=21.50", zReport("shop://ok", "&reconcileDate=" + day));
    }

    /** Another app asks for the Z report through the URL scheme; the reply it gets back from its response code on. */
    private static String zReport(String answerTo, String date) {
        Uri request = Uri.parse("mpayconnect://x-callback-url/zreport?x-source=shop&x-success=shop://ok&x-failure=shop://fail&x-cancel=shop://cancel" + date);
        MasterActivity called = Robolectric.buildActivity(MasterActivity.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();
        ShadowLooper.idleMainLooper();
        Uri reply = shadowOf(called).getNextStartedActivity().getData();
        assertTrue(reply.toString(), reply.toString().startsWith(answerTo + "/x-callback-url/zreport/1.0?"));
        String query = URLDecoder.decode(reply.getEncodedQuery(), StandardCharsets.UTF_8);
        return query.substring(query.indexOf("responseCode="));
    }

    @Test
    public void declinedSaleShowsTheBankReason() {
        PinPadProcessing card = pay("1251");
        assertEquals("BACK TO POS / INSUFFICIENT FUNDS", shown(card));
        assertEquals(12.51, stored("51").getAmount(), 0.001);
    }

    @Test
    public void drawerCardVoidOfTheApprovedSale() {
        pay("2000");
        MasterTrans sale = stored("00");
        AppRun.click(master, "Void");
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Choose Void Type".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Card Void
        AppRun.waitFor(() -> "Enter Trace No:".equals(AppRun.message()));
        AlertDialog trace = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(trace).getView()).setText(sale.getTraceNo());
        trace.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        PinPadProcessing card = result(AppRun.started(master, PinPadProcessing.class));
        assertEquals("DONE / ", shown(card));
        assertEquals("VS", new MasterTrans(card).selectMasterTransById(sale.getTraceNo()).getResponseCode());
    }

    @Test
    public void pendingSaleIsReversedBeforeTheNext() {
        // the kernel's answer to a sale of cents 99 is lost: the sale stays pending (99) and the cashier leaves the card screen
        ActivityController<PinPadProcessing> lost = card("3099");
        AppRun.waitFor(() -> !new MasterTrans(master).getMasterTransDataByResponseCode("99").isEmpty());
        lost.get().onBackPressed();
        lost.pause().stop().destroy();
        for (int i = 0; i < 4; i++) {
            master.findViewById(R.id.numberdelete).performClick();
        }
        assertEquals("PAYMENT APPROVED / ", shown(pay("1500")));
        assertEquals(30.99, stored("RR").getAmount(), 0.001);
        assertEquals(15.00, stored("00").getAmount(), 0.001);
    }

    @Test
    public void ezypaySaleFromTheDrawerTakesTheChosenTenure() {
        AppRun.click(master, "Ezypay");
        ShadowLooper.idleMainLooper();
        // the user drops the first sale at the tenure choice: no charge, back to the Sales screen
        ActivityController<PinPadProcessing> dropped = card("1200");
        tenures().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("BACK TO POS / Transaction Cancelled", shown(result(dropped)));
        assertTrue(new MasterTrans(master).getMasterTransDataByResponseCode("00").isEmpty());
        dropped.get().findViewById(R.id.btnStartPay).performClick();
        master.findViewById(R.id.btnPay).performClick();
        ActivityController<PinPadProcessing> card = byCard(master);
        // the host's plans for this order and card: 6 months (plan 1) and 12 months (plan 2, 3.50%)
        shadowOf(tenures()).clickOnItem(1);
        assertEquals("PAYMENT APPROVED / ", shown(result(card)));
        MasterTrans sale = stored("00");
        assertEquals("MD00000004", sale.getMerchantId());
        assertEquals("12", sale.getTenure());
        assertEquals("3.50", sale.getInterestRate());
        assertEquals("1.03", sale.getLastMonth()); // 12.42 over 12 months
    }

    /** The card screen's "Choose Tenure" dialog, once it shows. */
    private static AlertDialog tenures() {
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Choose Tenure".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void orsPointRedemptionFromTheBottomBarIsApproved() {
        master.findViewById(R.id.btn_menu_mbb_loyalty).performClick();
        ShadowLooper.idleMainLooper();
        master.findViewById(R.id.btn_redemption).performClick();
        Activity menu = Robolectric.buildActivity(MBBORSRedemption.class, AppRun.started(master, MBBORSRedemption.class)).setup().get();
        menu.findViewById(R.id.btn_pointRedemption).performClick();
        Activity keypad = Robolectric.buildActivity(numpadActivity.class, AppRun.started(menu, numpadActivity.class)).setup().get();
        AppRun.key(keypad, "1000");
        keypad.findViewById(R.id.btnPay).performClick();
        Activity ors = Robolectric.buildActivity(MBBORSProcessing.class, AppRun.started(keypad, MBBORSProcessing.class)).setup().get();
        AppRun.waitFor(() -> ors.findViewById(R.id.btnStartPay).getVisibility() == View.VISIBLE);
        assertEquals("CONTINUE", ((Button) ors.findViewById(R.id.btnStartPay)).getText().toString());
        assertEquals(10.00, stored("00").getAmount(), 0.001);
        assertEquals("1000.00 Point", ((TextView) ors.findViewById(R.id.totalRedeemPoint)).getText().toString());
        assertEquals("Total Point Redeemed", ((TextView) ors.findViewById(R.id.tvTotalRedeemPoint)).getText().toString());
        ors.findViewById(R.id.btnStartPay).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void urlSchemeRepeatAndStatusAreAnsweredFromTheStoredSale() {
        Uri request = Uri.parse("mpayconnect://x-callback-url/payment?amount=12.00&transactionType=0200"
                + "&subTranType=00&paymentMethod=card&reference=INV-9&x-success=shop://ok&x-failure=shop://fail&x-cancel=shop://cancel");
        MasterActivity called = Robolectric.buildActivity(MasterActivity.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();
        Activity selection = Robolectric.buildActivity(PaymentSelection.class, AppRun.started(called, PaymentSelection.class)).setup().get();
        PinPadProcessing card = result(AppRun.started(selection, PinPadProcessing.class));
        card.findViewById(R.id.btnStartPay).performClick();
        String paid = shadowOf(card).getNextStartedActivity().getData().getQuery();
        assertTrue(paid.contains("&reference=INV-9&"));
        // its status names the sale's ids as its payment reply does
        called = Robolectric.buildActivity(MasterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mpayconnect://x-callback-url/tranStatus?reference=INV-9"
                + "&x-success=shop://ok&x-failure=shop://fail&x-cancel=shop://cancel"))).setup().get();
        Activity status = Robolectric.buildActivity(TranStatus.class, AppRun.started(called, TranStatus.class)).setup().get();
        assertTrue(shadowOf(status).getNextStartedActivity().getData().getQuery().contains(paid.substring(paid.indexOf("&TID="), paid.indexOf("&ac="))));
        // the caller asks again with the same reference: the stored sale answers, no second charge,
        // and its amount reads the same on a device set to a decimal-comma language
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            called = Robolectric.buildActivity(MasterActivity.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();
        } finally {
            Locale.setDefault(locale);
        }
        Uri answer = shadowOf(called).getNextStartedActivity().getData();
        assertTrue(answer.getQuery(), answer.getQuery().contains("&amount=12.00&amountOther=0.00&"));
        assertEquals("shop", answer.getScheme());
        assertTrue(answer.getQuery().contains("&authCode=" + stored("00").getAuthCode() + "&"));
        assertTrue(answer.getQuery().contains("&responseCode=00&"));
    }

    @Test
    public void urlSchemeRefundGoesOnOnlyWithTheLoginPasswordWhenTheBankAsksForOne() {
        ArrayList<Bank> banks = new Bank(master).getBankData("A");
        new Bank(master).deleteAllBankData();
        for (Bank bank : banks) {
            bank.setRefundPass("Y");
            new Bank(master).addBankData(bank);
        }
        Uri request = Uri.parse("mpayconnect://x-callback-url/payment?amount=5.00&transactionType=0200"
                + "&subTranType=32&paymentMethod=card&reference=RF-1&x-success=shop://ok&x-failure=shop://fail&x-cancel=shop://cancel");
        for (String password : new String[] {"654321", AppRun.PASSWORD}) {
            MasterActivity called = Robolectric.buildActivity(MasterActivity.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please input password", String.valueOf(shadowOf(asked).getMessage()));
            ((EditText) shadowOf(asked).getView()).setText(password);
            asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (!password.equals(AppRun.PASSWORD)) {
                Uri refused = shadowOf(called).getNextStartedActivity().getData();
                assertEquals("fail", refused.getHost());
                assertTrue(refused.getQuery(), refused.getQuery().contains("&responseCode=16&"));
            } else {
                AppRun.started(called, QRProcessing.class);
            }
        }
    }

    @Test
    public void mp200SaleIsApprovedFromTheSalesKeypad() {
        AppRun.waitFor(() -> Util.isMP200Connected);
        // the amount (9F02) holds the text "50" of tag 50, the card's label
        PinPadProcessing card = pay("1550");
        assertEquals("PAYMENT APPROVED / ", shown(card));
        assertEquals("541333******0434", stored("00").getMaskedCardNo());
        assertEquals("MASTERCARD", stored("00").getAppLabel());
        card.findViewById(R.id.btnStartPay).performClick();
        AppRun.started(card, ReceiptEmail.class);
    }
}

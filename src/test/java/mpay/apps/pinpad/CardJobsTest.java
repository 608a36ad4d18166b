package mpay.apps.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import mpay.apps.bluetooth.BTService;
import mpay.apps.guidata.Item;
import mpay.apps.host.AppRun;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;
import mpayreader.XacReader;

/**
 * [pinpad]'s card jobs from the program's start, on an activated, logged-in terminal with the XAC
 * Bluetooth PIN pad paired and chosen: a sale keyed on the Sales screen and paid by card (approved,
 * declined), the drawer's card void of the approved one, and the reversal of a pending one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {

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
        BluetoothDevice xac = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(xac).setName("XAC-E25M");
        shadowOf(adapter).setBondedDevices(Collections.singleton(xac));
        // what PinPadSettings stores when the user picks the paired reader
        RuntimeEnvironment.getApplication().getSharedPreferences("xac", 0).edit().putString("device", "XAC-E25M").commit();
        // Robolectric hands every connect to the device the same socket: the reader sits on its other end
        ShadowBluetoothSocket socket = shadowOf(xac.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        new XacReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();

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
        // Connection's threads are not daemons: disconnect, or the forked JVM does not end
        Util.connection.disconnect();
    }

    /** Keys the amount on the Sales keypad, pays by card, and runs the card screen to its result. */
    private PinPadProcessing pay(String digits) {
        for (char c : digits.toCharArray()) {
            master.findViewById(master.getResources().getIdentifier("number" + c, "id", master.getPackageName())).performClick();
        }
        master.findViewById(R.id.btnPay).performClick();
        Activity selection = Robolectric.buildActivity(PaymentSelection.class, AppRun.started(master, PaymentSelection.class)).setup().get();
        selection.findViewById(R.id.btn_credit).performClick();
        return result(AppRun.started(selection, PinPadProcessing.class));
    }

    private static PinPadProcessing result(Intent cardScreen) {
        PinPadProcessing card = Robolectric.buildActivity(PinPadProcessing.class, cardScreen).setup().get();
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
        card.findViewById(R.id.btnStartPay).performClick();
        ReceiptEmail receipt = Robolectric.buildActivity(ReceiptEmail.class, AppRun.started(card, ReceiptEmail.class)).setup().get();
        receipt.findViewById(R.id.btnSkipReceipt).performClick();
        AppRun.waitFor(() -> "E-Receipt delivered".equals(AppRun.message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(receipt.isFinishing());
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
        ListView drawer = drawer(master.getWindow().getDecorView());
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((Item) drawer.getAdapter().getItem(i)).mTitle.equals("Void")) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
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
        // a sale the kernel never answered stays pending (99), as PinPadProcessing stores it before sending
        MasterTrans pending = new MasterTrans(master);
        pending.setTranType("0200");
        pending.setSubType("00");
        pending.setAmount(30.00);
        pending.setTerminalId("T0000001");
        pending.setMerchantId("MD00000001");
        pending.setConfigName("ACQUIRER");
        pending.setReadMode("01");
        pending.setTraceNo("000000");
        pending.setmTrxId("100099");
        pending.setResponseCode("99");
        pending.addMasterTransData(pending);
        assertEquals("PAYMENT APPROVED / ", shown(pay("1500")));
        assertEquals(30.00, stored("RR").getAmount(), 0.001);
        assertEquals(15.00, stored("00").getAmount(), 0.001);
    }

    private static ListView drawer(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof mpay.apps.guiadapter.DrawerAdapter) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = drawer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

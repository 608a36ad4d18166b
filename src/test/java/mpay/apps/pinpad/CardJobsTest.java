package mpay.apps.pinpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import mpay.apps.bluetooth.BTService;
import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;
import mpayreader.XacReader;

/**
 * [pinpad]'s card jobs from the program's start: a sale on the Sales keypad paid by card on the XAC
 * Bluetooth PIN pad (approved, declined), the drawer's card void, and the reversal of a pending one.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        PaymentHost.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Before
    public void pairReader() throws Exception {
        // the XAC reader paired and chosen as the terminal's PIN pad, Bluetooth on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice xac = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(xac).setName("XAC-E25M");
        shadowOf(adapter).setBondedDevices(Collections.singleton(xac));
        RuntimeEnvironment.getApplication().getSharedPreferences("xac", 0).edit().putString("device", "XAC-E25M").commit();
        // Robolectric hands every connect of the device the same socket: the reader sits on its other end
        ShadowBluetoothSocket socket = shadowOf(xac.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        new XacReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
    }

    @After
    public void unpairReader() {
        // Connection's threads are not daemons: disconnect, or the forked JVM does not end
        if (Util.connection != null) Util.connection.disconnect();
        Util.connection = null;
    }

    /** The program started on an activated terminal, logged in, with the system running its reader service. */
    private ActivityController<MasterActivity> salesScreen() {
        ActivityController<MasterActivity> master = TempSetup.activateAndLogin();
        final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(BTService.class, service).create().get().onStartCommand(service, 0, 1);
        return master;
    }

    /** Keys the amount on the Sales keypad, pays by card, and runs the card screen to its result. */
    private ActivityController<PinPadProcessing> pay(MasterActivity master, String digits) {
        for (char c : digits.toCharArray()) {
            master.findViewById(master.getResources().getIdentifier("number" + c, "id", master.getPackageName())).performClick();
        }
        master.findViewById(R.id.btnPay).performClick();
        Activity selection = Robolectric.buildActivity(mpay.apps.mpaybalance.PaymentSelection.class,
                shadowOf(master).getNextStartedActivity()).setup().get();
        selection.findViewById(R.id.btn_credit).performClick();
        return result(shadowOf(selection).getNextStartedActivity());
    }

    private ActivityController<PinPadProcessing> result(Intent card) {
        ActivityController<PinPadProcessing> c = Robolectric.buildActivity(PinPadProcessing.class, card).setup();
        Button done = c.get().findViewById(R.id.btnStartPay);
        AppRun.waitFor(() -> done.getVisibility() == View.VISIBLE);
        return c;
    }

    private static MasterTrans stored(String code) {
        return new MasterTrans(RuntimeEnvironment.getApplication()).getMasterTransDataByResponseCode(code).get(0);
    }

    @Test
    public void cardSaleIsApprovedAndStored() {
        MasterActivity master = salesScreen().get();
        PinPadProcessing card = pay(master, "1200").get();
        assertEquals(((TextView) card.findViewById(R.id.message)).getText().toString(), "PAYMENT APPROVED", ((Button) card.findViewById(R.id.btnStartPay)).getText().toString());
        MasterTrans t = stored("00");
        assertEquals(12.00, t.getAmount(), 0.001);
        assertEquals("476173******0010", t.getMaskedCardNo());
    }
}

/*
 * Drives a QR sale end to end through the app's own screens on a simulated WizarPOS device. The
 * local PaymentHost starts once for the class. The code the scan service returns comes from the
 * wizarpos.scan system property, which is cleared after each test. AppRun activates and logs in,
 * enters 1500 and hands the resulting intent to QRProcessing, and the test waits until the summary
 * reads TRADE SUCCESS. It then checks the stored approved sale, presses the summary button and
 * runs the printer service that press started to check the receipt lines.
 */
package mpay.apps.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.meltatia.jniinterface.PrinterInterface;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.printer.WizarPosPrinter;
import mpay.apps.qr.QRProcessing;
import mpayhost.PaymentHost;

/**
 * A QR sale on a WizarPOS terminal from the program's start: keyed on the Sales keypad, the customer's
 * code read by the terminal's scan service (stubs/com/meltatia/scanserver), approved and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WizarPosQrSaleTest {

    @BeforeClass
    public static void startHost() throws Exception {
        PaymentHost.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @After
    public void noCode() {
        System.clearProperty("wizarpos.scan");
    }

    @Test
    public void qrSaleIsScannedApprovedAndPrinted() throws Exception {
        // Manufacturer and brand are set before the app starts so that the app sees a WizarPOS
        // device.
        ShadowBuild.setManufacturer("wizarpos");
        ShadowBuild.setBrand("wizarpos");
        System.setProperty("wizarpos.scan", "131234567890123456"); // a WeChat Pay customer code (its receipt needs its bank active)
        // Earlier printer output is removed so the lines read at the end belong to this sale.
        PrinterInterface.printedFile().delete();
        MasterActivity master = AppRun.activateAndLogin();
        // QRProcessing is built from the intent the keypad step started it with, then taken
        // through setup so it begins processing.
        QRProcessing qr = Robolectric.buildActivity(QRProcessing.class, AppRun.started(AppRun.qrPay(master, "1500"), QRProcessing.class)).setup().get();
        // Blocks until the summary text turns to TRADE SUCCESS, so the scan, host call and
        // approval have all completed before the checks below.
        AppRun.waitFor(() -> "TRADE SUCCESS".equals(((TextView) qr.findViewById(R.id.summaryMessage)).getText().toString()));
        // The approved row is found by response code 00; the keypad entry 1500 is read as 15.00,
        // two decimal places.
        MasterTrans sale = new MasterTrans(RuntimeEnvironment.getApplication()).getMasterTransDataByResponseCode("00").get(0);
        assertEquals(15.00, sale.getAmount(), 0.001);

        qr.findViewById(R.id.summaryButton).performClick(); // PAYMENT DONE prints the merchant copy
        Intent printer;
        // Started intents are skipped until one targets WizarPosPrinter, because other services
        // may have been started before it.
        do {
            printer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (printer.getComponent() == null || !printer.getComponent().getClassName().equals(WizarPosPrinter.class.getName()));
        Robolectric.buildIntentService(WizarPosPrinter.class, printer).create().handleIntent().destroy();
        List<String> lines = PrinterInterface.textLines(PrinterInterface.printedFile());
        assertTrue(lines.toString(), lines.contains("CHANNEL: WeChat Pay") && lines.contains("AMOUNT: 15.00 MYR"));
    }
}

/*
 * Drives the terminal device through NewLandDevice: the print service writes a receipt and the
 * scanner hands back a code, each set up through a system property. Before each test,
 * "newland.receipt" points to a file in a temporary folder and the device is connected and kept in
 * the static Util.newLandDevice. The receipt test reads that file's print commands line by line,
 * and the scanner test records the listener's callbacks in order. Both properties are cleared
 * afterwards, so they do not carry over to other tests in the same JVM.
 */
package mpay.apps.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.newland.me.module.printer.HardwarePrinter;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.ScannerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.NewLandDevice;
import mpay.apps.util.Util;

/** The Newland terminal's jobs as the app drives them, on the stand-in terminal (com.newland.me.K21Driver). */
@RunWith(RobolectricTestRunner.class)
public class NewlandPrinterTest {
    /**
     * The folder and the receipt and logo files in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File receipt;

    @Before
    public void connect() {
        receipt = new File(tmp.getRoot(), "receipt.txt");
        // Set before connecting, so the device is connected with the receipt path already in
        // place.
        System.setProperty("newland.receipt", receipt.getPath());
        Util.newLandDevice = NewLandDevice.getInstance(context);
        assertTrue(Util.newLandDevice.connectDevice());
    }

    @After
    public void clear() {
        // Clearing a property that was never set, such as "newland.scan" after the print test,
        // just returns null.
        System.clearProperty("newland.receipt");
        System.clearProperty("newland.scan");
    }

    @Test
    public void qrReceiptIsPrintedByTheTerminalPrinter() throws Exception {
        assertTrue(Util.newLandDevice.getPrinter() instanceof HardwarePrinter);
        MasterTrans trans = new MasterTrans();
        trans.setTranType("0200");
        trans.setSubType("00");
        trans.setmTrxId("000123");
        trans.setSaleDateTime(new Date());
        trans.setAmount(12.5);
        trans.setTranCurrency1("MYR");
        trans.setUserAccID("6012****3456");
        trans.setPaymentProfileID("P7");
        // The transaction to print goes through the static Util.receiptTranObj, while the intent
        // carries only the transaction type and the copy label.
        Util.receiptTranObj = trans;

        NewlandPrinter service = Robolectric.setupService(NewlandPrinter.class);
        // onHandleIntent is called directly on the test thread, so the receipt file is complete
        // when it is read just below.
        service.onHandleIntent(new Intent(context, NewlandPrinter.class)
                .putExtra("TRANTYPE", 1).putExtra("COPYTYPE", "CUSTOMER COPY"));

        List<String> lines = Files.readAllLines(receipt.toPath());
        assertTrue(lines.contains("*TEXT l CUSTOMER COPY"));
        // The amount 12.5 is printed with two decimals, followed by the currency: "12.50 MYR".
        assertTrue(lines.contains("*text l AMOUNT: 12.50 MYR"));
        // The QR content is the payment profile id and the mTrxId joined by a semicolon:
        // "P7;000123".
        assertTrue(lines.contains("*qrcode c P7;000123"));
        assertTrue(lines.contains("*text c NO SIGNATURE REQUIRED"));
        // the logo, written by the printer module as a PNG, is kept beside the receipt
        String logo = lines.get(0);
        assertTrue(logo, logo.startsWith("*image c 350*110 path:receipt-"));
        // The logo path after "path:" (5 characters, hence the +5) is relative to the temporary
        // folder, and a non-zero length shows the image file was written.
        assertTrue(new File(tmp.getRoot(), logo.substring(logo.indexOf("path:") + 5)).length() > 0);
    }

    @Test
    public void scannerYieldsTheCodeGiven() {
        // Set before the scanner is fetched and started, so the scan returns this code.
        System.setProperty("newland.scan", "MPAY:QR:42");
        BarcodeScanner scanner = Util.newLandDevice.getBarcodeScanner();
        final List<String> events = new ArrayList<>();
        scanner.initScanner(context, null, 1);
        scanner.startScan(60, TimeUnit.SECONDS, new ScannerListener() {
            public void onResponse(String[] codes) {
                events.addAll(Arrays.asList(codes));
            }

            public void onFinish() {
                events.add("finish");
            }
        });
        // Idling the main looper delivers the listener callbacks posted there, and the expected
        // order is the scanned code first, then "finish".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("MPAY:QR:42", "finish"), events);
    }
}

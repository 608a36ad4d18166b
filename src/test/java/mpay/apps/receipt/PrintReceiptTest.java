/*
 * Prints receipts and a settlement report through PrintReceipt and checks the text that reaches
 * the printer output files. Each test points java.io.tmpdir at its own temporary folder before
 * asking PrinterInterface and SerialPort for their files, and tearDown restores the previous
 * value. setUp also stores parameters, a merchant and a MYR bank row, and places a card sale in
 * Util.currentTranObj for the print calls to use. PrintReceipt only starts an IntentService;
 * runStarted takes that intent and drives the service through create, handleIntent and destroy,
 * after which the printed lines are read back.
 */
package mpay.apps.receipt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.meltatia.jniinterface.PrinterInterface;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android_serialport_api.HDXPosPrinter;
import android_serialport_api.SerialPort;
import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.printer.WizarPosPrinter;
import mpay.apps.util.Util;

/** Receipts and the daily report, printed the way the app starts the printer services. */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The previous java.io.tmpdir, kept so tearDown can put it back for later tests.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private File wizarPaper;
    private File hdxPaper;

    @Before
    public void setUp() {
        // The printer stand-ins keep their paper under java.io.tmpdir: one folder per test.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Both files are resolved after the property change, so they land in this test's own
        // folder and never show output from another test.
        wizarPaper = PrinterInterface.printedFile();
        hdxPaper = SerialPort.streamFile("ttyS1");
        new ProjectParams(app).addProjectParamsData(new ProjectParams());
        Merchant merchant = new Merchant();
        merchant.setCompanyName("Corner Shop");
        new Merchant(app).addMerchantData(merchant);
        Bank bank = new Bank();
        bank.setBankId("1");
        bank.setStatus("A");
        bank.setCurrencyName("MYR");
        new Bank(app).addBankData(bank);

        MasterTrans sale = new MasterTrans();
        sale.setmTrxId("1001");
        sale.setTranType("0200");
        sale.setSubType("00");
        sale.setReadMode("05");
        sale.setAppLabel("VISA CREDIT");
        sale.setMaskedCardNo("411111******1111");
        sale.setAmount(12.5);
        sale.setMerchantId("M000000000001");
        sale.setTerminalId("T0000001");
        sale.setSaleDateTime(new Date());
        // The receipt tests edit this shared sale and read the printed result, so it must be in
        // place before any print call; Util.cvm is set alongside it.
        Util.currentTranObj = sale;
        Util.cvm = 1;
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Runs the printer service that PrintReceipt started, as Android would. */
    private <T extends IntentService> void runStarted(Class<T> service) {
        // Takes the next intent Robolectric recorded from a service start; it is null if
        // PrintReceipt started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the lifecycle is driven here and
        // the output file is written before this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    @Test
    public void saleReceiptPrintsOnWizarPos() throws Exception {
        Util.isWizarPOSTerminal = true;
        PrintReceipt.printWizarReceipt(app, PrintReceipt.CopyType.MERCHANT_COPY);
        runStarted(WizarPosPrinter.class);

        List<String> lines = PrinterInterface.textLines(wizarPaper);
        assertTrue(lines.toString(), lines.contains("TOTAL: MYR 12.50"));
        assertTrue(lines.contains("MERCHANT MID: M000000000001"));
        assertTrue(lines.contains("TERMINAL TID: T0000001"));
        assertTrue(lines.contains("SALE"));
        assertTrue(lines.contains("MERCHANT COPY"));
    }

    @Test
    public void receiptNamesTheKindOfTransaction() throws Exception {
        // Each row holds transaction type, sub-type, read mode and the heading the receipt must
        // show: for example 0200 with sub-type 00 and read mode 04 must print WAVE SALE, while
        // 0200 with sub-type 02 or 42 prints VOID.
        String[][] kinds = {{"0200", "00", "04", "WAVE SALE"}, {"0200", "02", "05", "VOID"},
                {"0200", "42", "05", "VOID"}, {"0200", "32", "05", "REFUND"}, {"0400", "00", "05", "VOID"}};
        for (String[] kind : kinds) {
            // The output file is removed each round, so the check sees only this receipt and not
            // headings left by earlier rounds.
            wizarPaper.delete();
            // The sale object from setUp is changed in place; only the three fields that pick the
            // heading differ between rounds.
            Util.currentTranObj.setTranType(kind[0]);
            Util.currentTranObj.setSubType(kind[1]);
            Util.currentTranObj.setReadMode(kind[2]);
            PrintReceipt.printWizarReceipt(app, PrintReceipt.CopyType.MERCHANT_COPY);
            runStarted(WizarPosPrinter.class);
            assertTrue(kind[3], PrinterInterface.textLines(wizarPaper).contains(kind[3]));
        }
    }

    @Test
    public void saleReceiptPrintsOnHdxThroughTheSerialPort() throws Exception {
        Util.isHDXPOSTerminal = true;
        // This path prints through the serial port, so its lines are read from the ttyS1 stream
        // file rather than the WizarPosPrinter output.
        PrintReceipt.printHDXPosReceipt(app, PrintReceipt.CopyType.CUSTOMER_COPY);
        runStarted(HDXPosPrinter.class);

        List<String> lines = PrinterInterface.textLines(hdxPaper);
        assertTrue(lines.toString(), lines.contains("TOTAL: MYR 12.50"));
        // This layout labels the ids MID and TID, without the MERCHANT and TERMINAL prefixes the
        // other receipt uses.
        assertTrue(lines.contains("MID: M000000000001"));
        assertTrue(lines.contains("TID: T0000001"));
        assertTrue(lines.contains("CUSTOMER COPY"));
    }

    @Test
    public void hdxReceiptFallsBackToTheBundledLogoWhenTheLogoServerIsDown() throws Exception {
        ProjectParams params = new ProjectParams();
        // Port 1 on localhost is expected to refuse the connection, so the logo download fails and
        // the receipt must still print.
        params.setLogoUrl("http://localhost:1/logo.png");
        // The row from setUp is deleted first so the row holding the unreachable logo address is
        // the one stored.
        new ProjectParams(app).deleteAllProjectParamsData();
        new ProjectParams(app).addProjectParamsData(params);
        Util.isHDXPOSTerminal = true;
        PrintReceipt.printHDXPosReceipt(app, PrintReceipt.CopyType.CUSTOMER_COPY);
        runStarted(HDXPosPrinter.class);

        assertTrue(PrinterInterface.textLines(hdxPaper).contains("TOTAL: MYR 12.50"));
    }

    @Test
    public void dailySettlementReportNetsVoidsAndRefunds() throws Exception {
        // The first list entry carries the title and address; the entry after it holds one host's
        // totals.
        DailyReportObject header = new DailyReportObject();
        header.setReportAddress("1 Main Street");
        header.setReportTitle("SETTLEMENT REPORT");
        DailyReportObject host = new DailyReportObject();
        host.setReportHost("VISA");
        host.setReportMID("M000000000001");
        host.setReportTID("T0000001");
        host.setCurrency("MYR");
        host.setSalesExist(true);
        host.setSalesCount(3);
        host.setTotalSale(100);
        host.setSalesVoidExist(true);
        host.setSalesVoidCount(1);
        host.setTotalSaleVoid(20);
        host.setRefundExist(true);
        host.setRefundCount(1);
        host.setTotalRefund(10);
        ArrayList<DailyReportObject> report = new ArrayList<>();
        report.add(header);
        report.add(host);

        PrintReceipt.printWizarDailySettlement(app, report);
        runStarted(WizarPosPrinter.class);

        List<String> lines = PrinterInterface.textLines(wizarPaper);
        assertTrue(lines.toString(), lines.contains("SETTLEMENT REPORT"));
        assertTrue(lines.contains("Host: VISA"));
        assertTrue(lines.contains("MERCHANT MID: M000000000001"));
        assertTrue(lines.contains("TERMINAL TID: T0000001"));
        // The TOTAL line adds counts, 3 + 1 + 1 = 5, but nets amounts, 100 - 20 - 10 = 70.00; the
        // exact spacing in this string must match what the printer writes.
        assertTrue(lines.contains("TOTAL          5  MYR      70.00"));
    }
}

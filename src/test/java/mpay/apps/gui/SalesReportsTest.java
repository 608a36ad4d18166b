/*
 * Seeds the transaction store before each test, then checks the week summary in SummaryFragment
 * and the per-host daily report in DailyReport against the seeded rows. The rows are a Visa sale,
 * a voided Visa sale, a Mastercard refund, a Boost QR sale, a failed Visa sale that must be
 * ignored, and a Visa sale from yesterday. The first test needs PaymentHost for activation and for
 * the Boost log refresh; the second stores its own banks and merchant instead.
 */
package mpay.apps.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.dailyreport.DailyReport;
import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpayhost.PaymentHost;

/** The weekly summary (SummaryFragment) and the daily report (DailyReport) it opens for a day. */
@RunWith(RobolectricTestRunner.class)
public class SalesReportsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void bank(String id, String name) {
        Bank bank = new Bank();
        bank.setBankId(id);
        bank.setBankName(name);
        bank.setStatus("A");
        new Bank(context).addBankData(bank);
    }

    /**
     * Stores one 0200 transaction. subType and the response code decide how it counts, nameType 1
     * with a payment profile marks a QR sale, and daysAgo moves the sale time back in whole days
     * of 86,400,000 ms, computed in long arithmetic.
     */
    private void tran(String id, String subType, String code, double amount, String label, int nameType, String profile, int daysAgo) {
        MasterTrans t = new MasterTrans();
        t.setmTrxId(id);
        t.setTranType("0200");
        t.setSubType(subType);
        t.setResponseCode(code);
        t.setAmount(amount);
        t.setAppLabel(label);
        t.setTranNameType(nameType);
        t.setPaymentProfileID(profile);
        t.setSaleDateTime(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        new MasterTrans(context).addMasterTransData(t);
    }

    @Before
    public void setUp() {
        tran("1", "00", "00", 10, "VISA", 0, null, 0);
        tran("2", "02", "00", 5, "VISA", 0, null, 0);      // a voided sale
        tran("3", "32", "00", 3, "MASTERCARD", 0, null, 0); // a refund
        tran("4", "00", "00", 20, "BOOST", 1, "16", 0);     // a QR sale
        tran("5", "00", "FF", 100, "VISA", 0, null, 0);     // failed: not counted
        tran("6", "00", "00", 4, "VISA", 0, null, 1);       // yesterday
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void weekSummaryTotalsSalesRefundsAndVoidsOfEachDay() throws Exception {
        // an activated terminal (its banks and merchant from the host) with the day's transactions
        PaymentHost.start();
        AppRun.activate();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SummaryFragment.newInstance("")).commitNow();
        ListView list = host.findViewById(R.id.list_summary);
        // Seven rows, one per day of the week, with today as row 0 and yesterday as row 1.
        assertEquals(7, list.getAdapter().getCount());
        HashMap<?, ?> today = (HashMap<?, ?>) list.getAdapter().getItem(0);
        HashMap<?, ?> yesterday = (HashMap<?, ?>) list.getAdapter().getItem(1);
        // sale 10 + QR sale 20 - refund 3; the void counts twice and adds nothing
        assertEquals("5", today.get("count"));
        assertEquals("27.00", today.get("sales"));
        assertEquals("1", yesterday.get("count"));
        assertEquals("4.00", yesterday.get("sales"));
        // The footer holds the week's sum: 27.00 for today plus 4.00 for yesterday.
        assertEquals("31.00", ((TextView) host.findViewById(R.id.txtTotal)).getText().toString());

        // the day's report opens once the Boost log is refreshed from the host, which knows no sale 4
        shadowOf(list).performItemClick(0);
        AppRun.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent report = shadowOf(host).getNextStartedActivity();
        assertEquals(DailyReport.class.getName(), report.getComponent().getClassName());
        assertEquals(0, new MasterTrans(context).getAllTransactionByType(MasterTrans.TRAN_NAME_TYPE_BOOST).size());
        // The day is passed to DailyReport as reportDate in d-M-yyyy form, with no zero padding on
        // the day or month.
        assertEquals(new SimpleDateFormat("d-M-yyyy").format(new Date()), report.getStringExtra("reportDate"));
    }

    @Test
    public void dailyReportHasARowPerHostForTheDaysCardAndQRTransactions() {
        // Bank 16 is the id that the QR sale carries as its payment profile.
        bank("1", "Card");
        bank("16", "Boost");
        Merchant merchant = new Merchant();
        merchant.setCompanyName("Corner Shop");
        new Merchant(context).addMerchantData(merchant);
        // No activation here, so the report works only from the banks and merchant stored just
        // above.
        Intent intent = new Intent(context, DailyReport.class)
                .putExtra("reportDate", new SimpleDateFormat("d-M-yyyy").format(new Date()));
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        ListView list = report.findViewById(R.id.dailyReportListView);
        assertEquals(4, list.getAdapter().getCount()); // header, Visa, Master, Boost

        DailyReportObject visa = (DailyReportObject) list.getAdapter().getItem(1);
        assertEquals("Visa", visa.getReportHost());
        // Visa counts the plain sale and the voided sale, 10 + 5 = 15, and lists the voided one
        // again among the voids. The failed sale and yesterday's sale are not in today's report.
        assertEquals(2, visa.getSalesCount());
        assertEquals(15.0, visa.getTotalSale(), 0.001);
        assertEquals(1, visa.getSalesVoidCount());
        assertEquals(5.0, visa.getTotalSaleVoid(), 0.001);

        DailyReportObject master = (DailyReportObject) list.getAdapter().getItem(2);
        assertEquals("Master", master.getReportHost());
        // The Mastercard transaction has subType 32, so it is counted only as a refund.
        assertEquals(1, master.getRefundCount());
        assertEquals(3.0, master.getTotalRefund(), 0.001);

        DailyReportObject boost = (DailyReportObject) list.getAdapter().getItem(3);
        assertEquals("Boost", boost.getReportHost());
        assertEquals(1, boost.getSalesCount());
        assertEquals(20.0, boost.getTotalSale(), 0.001);
    }
}

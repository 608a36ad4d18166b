/*
 * Tests the transaction log screen, the detail screen it opens, and the log-period cleanup against
 * records stored in the app's own database. Before each test, setUp stores the bank, kernel and
 * merchant rows that the screens read. Each test then stores its own MasterTrans rows through
 * tran. It opens the screens under Robolectric and checks what the list, the detail rows, the
 * buttons and the Util statics show afterwards. openLog and shown are shared by the tests to reach
 * the list view and to read the detail text.
 */
package mpay.apps.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

import mpay.apps.mpayconnect.ClearLogs;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.TransactionDetail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.util.Util;

/** The transaction log (TransFragment), its detail screen, and the log period that ClearLogs sets. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLogTest {

    /**
     * JUnit makes a new instance for each test, so this is read again for each test's application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The bank's currency name is the prefix the detail test expects in "Amount: MYR 12.50".
        // Its void and Alipay refund flags are set to "Y" alongside the visible Void button and
        // working Refund that the tests check.
        Bank bank = new Bank();
        bank.setBankId("1");
        bank.setStatus("A");
        bank.setCurrencyName("MYR");
        bank.setVoidTran("Y");
        bank.setVoidAlipay("Y");
        bank.setRefundAlipay("Y");
        new Bank(context).addBankData(bank);
        new KernelConfig(context).addKernelData(new KernelConfig());
        Merchant merchant = new Merchant();
        merchant.setMerchantId("M0001");
        new Merchant(context).addMerchantData(merchant);
    }

    /**
     * Stores the row before returning it, so a caller that changes the returned object must write
     * it back with updateMasterTransData. The trace number is always "T" plus the id, for example
     * "T5001".
     */
    static MasterTrans tran(Context context, String mTrxId, int daysAgo, String code, int nameType, double amount) {
        MasterTrans t = new MasterTrans();
        t.setmTrxId(mTrxId);
        t.setTraceNo("T" + mTrxId);
        t.setTranType("0200");
        t.setSubType("00");
        t.setResponseCode(code);
        t.setTranNameType(nameType);
        t.setAmount(amount);
        t.setAppLabel("VISA");
        t.setMaskedCardNo("411111******1111");
        // The long literal makes the product long. Forty days is 3,456,000,000 ms, which is past
        // the int maximum of 2,147,483,647.
        t.setSaleDateTime(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        new MasterTrans(context).addMasterTransData(t);
        return t;
    }

    /**
     * commitNow attaches the fragment synchronously, so the fragment's view, and the list inside
     * it, exists by the time findViewById runs.
     */
    private ListView openLog() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TransFragment.newInstance("")).commitNow();
        return host.findViewById(R.id.tranListView);
    }

    /**
     * Casts every child of detailRows to TextView and joins their texts, one per line. A child of
     * any other type would throw ClassCastException.
     */
    private String shown(TransactionDetail detail) {
        LinearLayout rows = detail.findViewById(R.id.detailRows);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            sb.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void logListsStoredTransactionsAndOpensTheDetailOfOne() {
        // Two sales, one with response code "00" and one with "FF".
        tran(context, "5001", 1, "00", 0, 12.5);
        tran(context, "5002", 2, "FF", 0, 3);

        ListView list = openLog();
        // Both rows are listed, whatever their response code.
        assertEquals(2, list.getAdapter().getCount());
        // The list's order is not assumed; the row holding 5001 is looked up first.
        int row = "5001".equals(((MasterTrans) list.getAdapter().getItem(0)).getmTrxId()) ? 0 : 1;
        shadowOf(list).performItemClick(row);
        Intent next = shadowOf((FragmentActivity) list.getContext()).getNextStartedActivity();
        assertEquals(TransactionDetail.class.getName(), next.getComponent().getClassName());
        // The extra named traceNo carries the mTrxId "5001", not the stored trace number "T5001".
        assertEquals("5001", next.getStringExtra("traceNo"));

        TransactionDetail detail = Robolectric.buildActivity(TransactionDetail.class, next).setup().get();
        String text = shown(detail);
        // With name type 0 and code "00", the row reads SALE and APPROVED; 12.5 is shown with two
        // decimals.
        assertTrue(text, text.contains("Type: SALE") && text.contains("Status: APPROVED")
                && text.contains("Amount: MYR 12.50") && text.contains("Trace No: T5001"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnVoid).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btnRefund).getVisibility());
    }

    @Test
    public void approvedQRSaleIsRefundedThroughTheRefundScreen() {
        // Name type 2, stored with today's date. The payment profile is set after storing, so it
        // is saved again on the next line.
        MasterTrans qr = tran(context, "6001", 0, "00", 2, 20);
        qr.setPaymentProfileID("17");
        new MasterTrans(context).updateMasterTransData(qr);
        // Opens the detail screen directly by id, without going through the list.
        Intent intent = new Intent(context, TransactionDetail.class).putExtra("traceNo", "6001");
        TransactionDetail detail = Robolectric.buildActivity(TransactionDetail.class, intent).setup().get();

        detail.findViewById(R.id.btnRefund).performClick();
        // The refund leaves its request in Util's static fields: subtype "32", the original's id
        // as origin, and the payment profile.
        assertTrue(detail.isFinishing() && Util.isRefundTriggered);
        assertEquals("17", Util.refundPaymentProfileID);
        assertEquals("32", Util.currentTranObj.getSubType());
        assertEquals("6001", Util.currentTranObj.getOriginId());
    }

    @Test
    public void clearLogsPeriodDecidesWhichRecordsTheLogKeeps() {
        // The records are 20, 40 and 0 days old.
        tran(context, "7001", 20, "00", 0, 1);
        tran(context, "7002", 40, "00", 0, 1);
        tran(context, "7003", 0, "00", 0, 1);

        ClearLogs clearLogs = Robolectric.setupActivity(ClearLogs.class);
        ((android.widget.Spinner) clearLogs.findViewById(R.id.spinner)).setSelection(1); // 30 days
        clearLogs.onOptionsItemSelected(new RoboMenuItem(R.id.action_Save));

        // Only 7002, at 40 days, is past the 30-day period, so two of three remain.
        assertEquals(2, openLog().getAdapter().getCount());
        assertTrue(new MasterTrans(context).getTransactionWithMtrxId("7002").isEmpty());

        // The clear button then removes every record, whatever its age.
        clearLogs.findViewById(R.id.clearRevYes).performClick();
        assertTrue(new MasterTrans(context).getAllTrans().isEmpty());
    }
}

/*
 * Builds and prints receipts and a daily settlement report on a Newland terminal's printer,
 * running as an IntentService so each request is handled on its worker thread, one at a time.
 * onHandleIntent sends a request either to the daily report, using a list carried in the intent,
 * or to one of three receipt layouts picked by the TRANTYPE extra, using the transaction held in
 * Util.receiptTranObj. processTransactionType must run before a receipt method, because the
 * cancel, refund and sale flags it sets decide labels, original-trace lines, QR codes and the
 * signature footer. The report method and the three receipt layouts each append a text script to a
 * StringBuffer and bind the logo bitmap under the name bmp0. Each sends both to printByScript with
 * a 60-second wait and posts a toast to the main thread when the result is not SUCCESS. Values
 * read from extras live in instance fields that every print method reads.
 */
package mpay.apps.newland;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.util.Util;

public class NewlandPrinter extends IntentService {
    private static String TAG = NewlandPrinter.class.getName();

    public NewlandPrinter() {
        // The name given to IntentService names the worker thread that runs onHandleIntent.
        super(NewlandPrinter.class.getName());
    }

    /**
     * Copied from intent extras in onHandleIntent; only a present extra overwrites a field, so
     * each keeps the value from an earlier intent otherwise. trxnCopyType is printed as the copy
     * label, and when it contains CUSTOMER the EMV receipt masks the card prefix and picks a
     * different footer; terminalUID is the QR receipt's fallback terminal number.
     */
    private String companyName = "";
    private String terminalUID = "";
    private String currencyCode = "";
    private String trxnCopyType = "";
    private String bankMID = "";
    /**
     * Picks the receipt layout: 1 for QR, 3 for the drawer receipt, any other value for EMV; it
     * stays 1 when no TRANTYPE extra ever arrives.
     */
    private int tranType = 1;
    /**
     * This is read when the service instance is built and read again from Util.receiptTranObj at
     * the start of each receipt intent.
     */
    private MasterTrans transObj = Util.receiptTranObj;
    /**
     * Filled only from the DAILY_SETTLEMENT_DATA extra; if none was ever sent it stays null, the
     * report loop throws, and the catch there only logs it.
     */
    private ArrayList<DailyReportObject> droList;

    /**
     * After processTransactionType runs on a non-null transaction, exactly one of the first three
     * flags is true; all three are false when the transaction is null. isReprint adds a DUPLICATE
     * heading to each receipt layout.
     */
    private boolean isCancelTran;
    private boolean isRefundTran;
    private boolean isSaleTran;
    private boolean isReprint;
    Merchant merchantObj;
    ArrayList<Merchant> merchantArrayList;

    /**
     * The print methods upper-case these phrases before adding them to the script, so the case
     * written here does not reach the paper.
     */
    private final String EMV_AGREEMENT_STRING = "I agree to pay the above total amount  according to the card issuer agreement";
    private final String NO_SIGN_STRING = "No Signature Required";
    private final String PIN_VERIFIED_STRING = "PIN Verified";
    private final String NO_PIN_VERIFIED = "NO PIN Required";
    private final String THANK_YOU_STRING = "Thank you. Have a nice day.";
    private final String SIGN_NEEDED = "SIGN:______________________________";

    /**
     * getExtras() must be non-null for every intent, since every branch calls it without a check.
     * Any ACTION extra selects the report branch, but only the value DAILY_SETTLEMENT_REPORT, in
     * any case, prints; any other ACTION value prints nothing. Intents without ACTION take the
     * receipt path.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Log.i("NewlandPrinter", "onHandleIntent");
        if (intent.getExtras().containsKey("ACTION")) {
            if (intent.getExtras().get("ACTION").toString().equalsIgnoreCase("DAILY_SETTLEMENT_REPORT")) {
                if (intent.getExtras().containsKey("DAILY_SETTLEMENT_DATA")) {
                    // The extra must hold an ArrayList of DailyReportObject; this cast runs
                    // outside the report method's try block.
                    droList = (ArrayList<DailyReportObject>) intent.getExtras().get("DAILY_SETTLEMENT_DATA");
                }
                // Runs even when DAILY_SETTLEMENT_DATA is absent, using whatever droList an
                // earlier intent left.
                printDailySettlementReport();
            }
        } else {
            // Re-read for each receipt intent so the latest Util.receiptTranObj is printed; it
            // must be assigned before processTransactionType classifies it.
            transObj = Util.receiptTranObj;
            processTransactionType();

            // get() is checked before getString so an absent key leaves the earlier value in place
            // rather than writing null.
            if (intent.getExtras().get("CURRENCY") != null) {
                currencyCode = intent.getExtras().getString("CURRENCY");
            }
            if (intent.getExtras().get("COMPANYNAME") != null) {
                companyName = intent.getExtras().getString("COMPANYNAME");
            }
            if (intent.getExtras().get("BANKMID") != null) {
                bankMID = intent.getExtras().getString("BANKMID");
            }
            if (intent.getExtras().get("COPYTYPE") != null) {
                trxnCopyType = intent.getExtras().getString("COPYTYPE");
            }
            if (intent.getExtras().get("TERMINALUID") != null) {
                terminalUID = intent.getExtras().getString("TERMINALUID");
            }


            if (intent.getExtras().get("TRANTYPE") != null) {
                // If TRANTYPE holds something other than an int, Bundle.getInt returns 0, which
                // falls through to the EMV receipt.
                tranType = intent.getExtras().getInt("TRANTYPE");
            }

            if (intent.getExtras().get("ISREPRINT") != null) {
                isReprint = intent.getExtras().getBoolean("ISREPRINT");
            }

            // With no transaction nothing prints; the toast is posted to the main looper so it is
            // shown from the UI thread rather than this worker thread.
            if (transObj == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No Receipt Data Found.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // For example TRANTYPE 3 prints the drawer layout, while 2 or any unlisted value
                // prints the EMV layout.
                if (tranType == 1) {
                    printQRReceipt();
                } else if (tranType == 3) {
                    printMpayDrawerReceipt();
                } else {
                    printEMVReceipt();
                }
            }

        }
    }

    /**
     * Clears all three flags first so a classification from an earlier intent never carries over,
     * then sets one of them from transObj's type codes.
     */
    private void processTransactionType() {

        isCancelTran = false;
        isRefundTran = false;
        isSaleTran = false;

        // No receipt data; the caller reports it
        if (transObj == null) {
            return;
        }

        // A 0200 with subtype 02 or 42, or a 0400 with subtype 00, is treated as a cancel, and a
        // 0200 with subtype 32 as a refund. Everything else counts as a sale. getTranType() and
        // getSubType() must be non-null.
        if ((transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") || transObj.getSubType().equals("42"))) || (transObj.getTranType().equals("0400") && transObj.getSubType().equals("00"))) {
            isCancelTran = true;
        } else if ((transObj.getTranType().equals("0200") && transObj.getSubType().equals("32"))) {
            isRefundTran = true;
        } else {
            isSaleTran = true;
        }
    }

    // X offset that right-aligns an amount of the given text length
    public String calculatePosition(String amount_text) {
        // Each character beyond four moves the start ten units left, so longer amounts begin
        // further left: "12.50" (5 characters) gets 335 and "1234.50" (7 characters) gets 315.
        // Four characters or fewer start at 345, the same x as the AMT header. Text longer than
        // ten characters gets an empty position.
        String position = "";
        if (amount_text.length() <= 4) {
            position = "345";
        } else if (amount_text.length() == 5) {
            position = "335";
        } else if (amount_text.length() == 6) {
            position = "325";
        } else if (amount_text.length() == 7) {
            position = "315";
        } else if (amount_text.length() == 8) {
            position = "305";
        } else if (amount_text.length() == 9) {
            position = "295";
        } else if (amount_text.length() == 10) {
            position = "285";
        }

        return position;
    }

    /**
     * Prints one block per host entry in droList (index 1 on; entry 0 is DailyReport's header). Each block shows the host, MID/TID, date
     * and time, then one row for every transaction kind whose exists flag is set, then a per-block
     * TOTAL row. Failures are reported by toast, while exceptions are only logged.
     */
    public void printDailySettlementReport() {
        // Printed between each block's kind rows and its TOTAL row.
        String line = "----------------------------------------------------------------";
        String font_style = "!NLFONT 1 1 3";
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm:ss");

            // Util.newLandDevice must already be set and connected; a null device or printer
            // throws into the catch below, so nothing prints and no toast appears.
            Printer printer = Util.newLandDevice.getPrinter();
            StringBuffer scriptBuffer = new StringBuffer();

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.mpay_receipt);

            // The image command names the logo as path:bmp0, so this map key and that name must
            // match for the logo to print.
            Map<String, Bitmap> map = new HashMap<>();
            map.put("bmp0", bitmap);
            scriptBuffer.append("*image c 350*110 path:bmp0\n");
            scriptBuffer.append("*feedline 1\n");

            // Only the first merchant record is printed; with no records the merchant lines are
            // skipped and the report title follows the logo.
            Merchant merchant_obj = new Merchant(getApplicationContext());
            ArrayList<Merchant> merchantArrayList = merchant_obj.getMerchantData();
            if (merchantArrayList != null && merchantArrayList.size() > 0) {
                Merchant merchantObj = merchantArrayList.get(0);
                scriptBuffer.append(font_style + "\n*text c " + merchantObj.getCompanyName() + "\n");
                scriptBuffer.append(font_style + "\n*text c " + merchantObj.getAddress() + "\n");
                scriptBuffer.append(font_style + "\n*text c " + merchantObj.getZip() + ", " + merchantObj.getCity() + ", " + merchantObj.getState() + "\n");
                scriptBuffer.append("*feedline 1\n");
            }

            scriptBuffer.append(font_style + "\n*text c Daily Transaction Report\n");
            // The report date comes from the device clock at print time, not from droList.
            scriptBuffer.append(font_style + "\n*text c for " + dateFormat.format(new Date()) + "\n");
            scriptBuffer.append("*feedline 1\n");

            int sales_count = 0;
            int void_count = 0, refund_count = 0, void_refund_count = 0;
            double sales_amount = 0, void_amount = 0, refund_amount = 0, void_refund_amount = 0;

            // Starts at 1 so entry 0 is never printed; a list with zero or one entries prints only
            // the header lines and the final feed.
            for (int x = 1; x < droList.size(); x++) {
                DailyReportObject dro = droList.get(x);

                scriptBuffer.append(font_style + "\n*text l Host: " + dro.getReportHost() + "\n");
                // Each of these lines pairs a left-aligned label with a right-aligned one, MID on
                // the left with TID on the right, and DATE with TIME below.
                scriptBuffer.append(font_style + "\n" + "*TEXT l " + "MID: " + dro.getReportMID() + "\n" + "!asc sn\n" + "*text r " + "TID: " + dro.getReportTID() + "\n");
                scriptBuffer.append(font_style + "\n" + "*TEXT l " + "DATE: " + dro.getReportDate() + "\n" + "!asc sn\n" + "*text r " + "TIME: " + dro.getReportTime() + "\n");

                // The column headers sit at x 01, 150, 230 and 345; every row below reuses those x
                // values so kind, count and currency line up under their headers.
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "TYPES\n");
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + "CNT\n");
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + "CUR\n");
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + "345" + " " + "AMT\n");

                // A kind row appears only when its exists flag is set, but that kind's count and
                // total still go into this block's TOTAL row whatever the flag says.
                if (dro.isSalesExist()) {
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "SALES\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + dro.getSalesCount() + "\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + dro.getCurrency() + "\n");

                    // Formatted to two decimals, then placed by text length: a total of 1500
                    // prints as "1500.00", 7 characters, at x 315.
                    String amount = String.format("%.2f", dro.getTotalSale());
                    String amount_position = calculatePosition(amount);
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + "" + amount_position + " " + amount + "\n");

                    sales_count = sales_count + dro.getSalesCount();
                    sales_amount = sales_amount + dro.getTotalSale();
                }

                if (dro.isRefundExist()) {
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "REFUND\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + dro.getRefundCount() + "\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + dro.getCurrency() + "\n");

                    String amount = String.format("%.2f", dro.getTotalRefund());
                    String amount_position = calculatePosition(amount);
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + amount_position + " " + amount + "\n");

                    refund_count = refund_count + dro.getRefundCount();
                    refund_amount = refund_amount + dro.getTotalRefund();
                }

                if (dro.isSalesVoidExist()) {
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "VOID-SALE\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + dro.getSalesVoidCount() + "\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + dro.getCurrency() + "\n");

                    String amount = String.format("%.2f", dro.getTotalSaleVoid());
                    String amount_position = calculatePosition(amount);
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + amount_position + " " + amount + "\n");

                    void_count = void_count + dro.getSalesVoidCount();
                    void_amount = void_amount + dro.getTotalSaleVoid();
                }

                if (dro.isRefundVoidExist()) {
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "VOID-REFUND\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + dro.getRefundVoidCount() + "\n");
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + dro.getCurrency() + "\n");

                    String amount = String.format("%.2f", dro.getTotalRefundVoid());
                    String amount_position = calculatePosition(amount);
                    scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + amount_position + " " + amount + "\n");

                    void_refund_count = void_refund_count + dro.getRefundVoidCount();
                    void_refund_amount = void_refund_amount + dro.getTotalRefundVoid();
                }

                scriptBuffer.append(font_style + "\n" + "*text c " + line + "\n");
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "01" + " " + "TOTAL\n");
                // The count is the plain sum of all four kinds, so voids and refunds add to it: 5
                // sales, 1 refund, 2 void sales and 0 void refunds print 8.
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "150" + " " + (dro.getSalesCount() + dro.getRefundCount() + dro.getSalesVoidCount() + dro.getRefundVoidCount()) + "\n");
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*TEXT x:" + "230" + " " + dro.getCurrency() + "\n");

                // Net amount is sales minus void sales minus refunds plus void refunds, e.g. 100 −
                // 20 − 10 + 5 prints 75.00. A negative result keeps its minus sign, which counts
                // as one more character when the position is chosen.
                String amount = String.format("%.2f", (dro.getTotalSale() - dro.getTotalSaleVoid() - dro.getTotalRefund() + dro.getTotalRefundVoid()));
                String amount_position = calculatePosition(amount);
                scriptBuffer.append("!hz sn\n" + "!asc s\n" + "*text x:" + amount_position + " " + amount + "\n");
                scriptBuffer.append("*feedline 1\n");
            }

            scriptBuffer.append("*feedline 2\n");
            // The whole report goes to the printer in one call with the bitmap map, waiting up to
            // 60 seconds for a result.
            PrinterResult printerResult = printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString(), map, 60, TimeUnit.SECONDS);

            // Only SUCCESS counts as printed; any other result is logged and its name is shown in
            // a toast posted to the main looper.
            if (printerResult.equals(PrinterResult.SUCCESS)) {
                Log.e(TAG, "PRINT SUCCESS");
            } else {
                Log.e(TAG, "FAIL - " + printerResult.toString());
                final String message = printerResult.toString();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Print failed! " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            // Any exception, such as a missing printer or a null droList, is only written to the
            // log; the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Prints the receipt for TRANTYPE 1 from transObj, which onHandleIntent has already checked
     * for null. The order is logo, optional DUPLICATE, copy label, merchant name, IDs, date and
     * time, type and trace, original trace, channel, account, one or two amounts, a QR code for
     * non-cancels, then reference lines and the no-signature footer.
     */
    public void printQRReceipt() {
        try {
            String qr_code = "";
            String line = "----------------------------------------------------------------";

            Printer printer = Util.newLandDevice.getPrinter();
            StringBuffer scriptBuffer = new StringBuffer();

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.mpay_receipt);

            Map<String, Bitmap> map = new HashMap<>();
            map.put("bmp0", bitmap);
            scriptBuffer.append("*image c 350*110 path:bmp0\n");
            scriptBuffer.append("*feedline 1\n");

            // DUPLICATE is printed between !gray 10 and !gray 5, so the lines after it use level
            // 5.
            if (isReprint) {
                scriptBuffer.append("!gray 10\n");
                scriptBuffer.append("!NLFONT 1 1 0\n" + "*text c " + "DUPLICATE" + "\n");
                scriptBuffer.append("!gray 5\n");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm:ss");
            // The COPYTYPE label is printed on the left and PLS KEEP on the right.
            scriptBuffer.append("!asc sn\n" + "*TEXT l " + trxnCopyType + "\n" + "!asc sn\n" + "*text r " + "PLS KEEP " + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            Merchant merchant_obj = new Merchant(getApplicationContext());
            ArrayList<Merchant> merchantArrayList = merchant_obj.getMerchantData();
            if (merchantArrayList != null && merchantArrayList.size() > 0) {
                Merchant merchantObj = merchantArrayList.get(0);

                scriptBuffer.append("!asc sn\n" + "*text l " + "MERCHANT  NAME: " + "\n");
                scriptBuffer.append("!asc sn\n" + "*text l " + merchantObj.getCompanyName() + "\n");
            }


            // A null or empty MID prints a dash instead.
            if (transObj.getMerchantId() != null && !transObj.getMerchantId().isEmpty()) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "MERCHANT MID: " + transObj.getMerchantId() + "\n");
            } else {
                scriptBuffer.append("!asc sn\n" + "*text l " + "MERCHANT MID: " + "-" + "\n");
            }

            // Falls back to the TERMINALUID extra when the transaction carries no terminal id.
            if (transObj.getTerminalId() != null && !transObj.getTerminalId().isEmpty()) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TERMINAL NO: " + transObj.getTerminalId() + "\n");
            } else {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TERMINAL NO: " + terminalUID + "\n");
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + "REF NO: " + transObj.getmTrxId() + "\n");
            // getSaleDateTime must be non-null; format throws otherwise and the whole receipt is
            // skipped.
            scriptBuffer.append("!asc sn\n" + "*text l " + "DATE: " + dateFormat.format(transObj.getSaleDateTime()) + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TIME: " + timeFormat.format(transObj.getSaleDateTime()) + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRANS TYPE: " + "\n");

            // Uses the same type codes as processTransactionType to give SALES, VOID or REFUND,
            // but a non-empty getTranTypeString replaces that label.
            String tranxType = "SALES";
            if ((transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") || transObj.getSubType().equals("42"))) || (transObj.getTranType().equals("0400") && transObj.getSubType().equals("00")))
                tranxType = "VOID";
            else if ((transObj.getTranType().equals("0200") && transObj.getSubType().equals("32")))
                tranxType = "REFUND";

            if (transObj.getTranTypeString() != null && !transObj.getTranTypeString().isEmpty()) {
                tranxType = transObj.getTranTypeString();
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + tranxType + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRACE NO: " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            // Cancels always print the original trace number; refunds print it only when
            // getOriginId is non-null.
            if (isCancelTran) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");
            }

            if (isRefundTran && transObj.getOriginId() != null) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");
            }

            // CHANNEL is printed only when getPaymentProfileID is non-null.
            if (transObj.getPaymentProfileID() != null) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "CHANNEL: " + transObj.getTransChannel() + "\n");
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + "ACCOUNT: " + transObj.getUserAccID() + "\n");
            // The main amount is formatted to two decimals and followed by the first currency.
            scriptBuffer.append("!asc sn\n" + "*text l " + "AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " " + transObj.getTranCurrency1() + "\n");


            // A second amount line appears only when getTranAmount2 is non-empty; that text must
            // parse as a number, or Double.parseDouble throws and nothing prints.
            if (transObj.getTranAmount2() != null && !transObj.getTranAmount2().isEmpty()) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "AMOUNT: " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount2())) + " " + transObj.getTranCurrency2() + "\n");
            }

            // Cancels get no QR code. For other kinds the code text is the payment profile id and
            // the transaction id joined by a semicolon, e.g. profile P1 and id 1001 give P1;1001.
            if (!isCancelTran) {
                scriptBuffer.append("*feedline 1\n");
                qr_code = transObj.getPaymentProfileID() + ";" + transObj.getmTrxId();
                scriptBuffer.append("!qrcode 250 1\n" + "*qrcode c " + qr_code + "\n");
                scriptBuffer.append("*feedline 1\n");
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + "NO. " + transObj.getRefNo() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRACE NO: " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "REF NO: " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");

            scriptBuffer.append("*feedline 2\n");

            PrinterResult printerResult = printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString(), map, 60, TimeUnit.SECONDS);

            if (printerResult.equals(PrinterResult.SUCCESS)) {
                Log.e(TAG, "PRINT SUCCESS");
            } else {
                Log.e(TAG, "FAIL - " + printerResult.toString());
                final String message = printerResult.toString();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Print failed! " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            // Exceptions are only logged; no toast is shown for them.
            e.printStackTrace();
        }
    }

    /**
     * Prints the receipt for TRANTYPE 3. Its layout follows the QR receipt, but it takes trace
     * numbers from getTraceNo, the channel from getAppLabel and the account from the masked card
     * number. It prints the currency as a fixed MYR and shows the terminal id with no fallback.
     */
    public void printMpayDrawerReceipt() {
        String line = "----------------------------------------------------------------";
        try {
            Printer printer = Util.newLandDevice.getPrinter();
            StringBuffer scriptBuffer = new StringBuffer();

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.mpay_receipt);

            Map<String, Bitmap> map = new HashMap<>();
            map.put("bmp0", bitmap);
            scriptBuffer.append("*image c 350*110 path:bmp0\n");
            scriptBuffer.append("*feedline 1\n");

            if (isReprint) {
                scriptBuffer.append("!gray 10\n");
                scriptBuffer.append("!NLFONT 1 1 0\n" + "*text c " + "DUPLICATE" + "\n");
                scriptBuffer.append("!gray 5\n");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm:ss");
            scriptBuffer.append("!asc sn\n" + "*TEXT l " + trxnCopyType + "\n" + "!asc sn\n" + "*text r " + "PLS KEEP " + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            Merchant merchant_obj = new Merchant(getApplicationContext());
            ArrayList<Merchant> merchantArrayList = merchant_obj.getMerchantData();
            if (merchantArrayList != null && merchantArrayList.size() > 0) {
                Merchant merchantObj = merchantArrayList.get(0);

                scriptBuffer.append("!asc sn\n" + "*text l " + "MERCHANT  NAME: " + "\n");
                scriptBuffer.append("!asc sn\n" + "*text l " + merchantObj.getCompanyName() + "\n");

            }

            scriptBuffer.append("!asc sn\n" + "*text l " + "TERMINAL NO: " + transObj.getTerminalId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "REF NO: " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "DATE: " + dateFormat.format(transObj.getSaleDateTime()) + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TIME: " + timeFormat.format(transObj.getSaleDateTime()) + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRANS TYPE: " + "\n");

            String tranxType = "SALES";
            if ((transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") || transObj.getSubType().equals("42"))) || (transObj.getTranType().equals("0400") && transObj.getSubType().equals("00")))
                tranxType = "VOID";
            else if ((transObj.getTranType().equals("0200") && transObj.getSubType().equals("32")))
                tranxType = "REFUND";

            if (transObj.getTranTypeString() != null && !transObj.getTranTypeString().isEmpty()) {
                tranxType = transObj.getTranTypeString();
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + tranxType + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRACE NO: " + transObj.getTraceNo() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            // Only cancels print the original trace number in this layout; refunds do not.
            if (isCancelTran) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");
            }

            scriptBuffer.append("!asc sn\n" + "*text l " + "CHANNEL: " + transObj.getAppLabel() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "ACCOUNT: " + transObj.getMaskedCardNo() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " MYR\n");

            if (!isCancelTran) {
                scriptBuffer.append("*feedline 1\n");
                // Non-cancels get a QR code built from the fixed prefix 10, a semicolon and the
                // trace number, e.g. trace 000123 gives 10;000123.
                String qr_code = "10" + ";" + transObj.getTraceNo();
                scriptBuffer.append("!qrcode 250 1\n" + "*qrcode c " + qr_code + "\n");
                scriptBuffer.append("*feedline 1\n");
            }

            // NO. carries getmTrxId here, whereas the QR receipt prints getRefNo on that line.
            scriptBuffer.append("!asc sn\n" + "*text l " + "NO. " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "TRACE NO: " + transObj.getTraceNo() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text l " + "REF NO: " + transObj.getmTrxId() + "\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + line + "\n");

            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");

            scriptBuffer.append("*feedline 2\n");

            PrinterResult printerResult = printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString(), map, 60, TimeUnit.SECONDS);

            if (printerResult.equals(PrinterResult.SUCCESS)) {
                Log.e(TAG, "PRINT SUCCESS");
            } else {
                Log.e(TAG, "FAIL - " + printerResult.toString());
                final String message = printerResult.toString();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Print failed! " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printLoyaltyReceipt() {

    }

    /**
     * Prints the card receipt for any TRANTYPE other than 1 and 3. getReadMode and getAppLabel
     * must be non-null, getBatch must parse as an int, and for customer copies getMaskedCardNo
     * needs at least six characters; otherwise an exception stops the print and is only logged.
     */
    public void printEMVReceipt() {
        try {

            Printer printer = Util.newLandDevice.getPrinter();
            StringBuffer scriptBuffer = new StringBuffer();

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mpay_receipt);

            Map<String, Bitmap> map = new HashMap<>();
            map.put("bmp0", bitmap);
            scriptBuffer.append("*image c 350*110 path:bmp0\n");
            scriptBuffer.append("*feedline 1\n");

            Merchant merchant_obj = new Merchant(getApplicationContext());
            ArrayList<Merchant> merchantArrayList = merchant_obj.getMerchantData();
            if (merchantArrayList != null && merchantArrayList.size() > 0) {
                Merchant merchantObj = merchantArrayList.get(0);
                scriptBuffer.append("!asc sn\n" + "*text c " + merchantObj.getCompanyName() + "\n");
                scriptBuffer.append("!asc sn\n" + "*text c " + merchantObj.getAddress() + "\n");
                scriptBuffer.append("!asc sn\n" + "*text c " + merchantObj.getZip() + ", " + merchantObj.getCity() + ", " + merchantObj.getState() + "\n");
            }

            // The label comes from the flags set by processTransactionType; under a sale both
            // read-mode branches give SALE, and with no flag set it stays empty.
            String tranxType = "";

            if (isSaleTran) {
                if (transObj.getReadMode().equals("04")) {
                    tranxType = "SALE";
                } else {
                    tranxType = "SALE";
                }
            } else if (isCancelTran) {
                tranxType = "VOID";
            } else if (isRefundTran) {
                tranxType = "REFUND";
            }

            // Read modes 01, 04, 03 and 02 map to the suffixes *-C, *-W, *-S and *-F, which are
            // appended to the card number; any other code adds nothing.
            String readmode = "";

            if (transObj.getReadMode().equals("01")) {
                readmode = "*-C";
            } else if (transObj.getReadMode().equals("04")) {
                readmode = "*-W";
            } else if (transObj.getReadMode().equals("03")) {
                readmode = "*-S";
            } else if (transObj.getReadMode().equals("02")) {
                readmode = "*-F";
            }

            // Unlike the other layouts, no !gray 5 follows DUPLICATE here, so the date and ID
            // lines keep level 10 until the !gray 5 after the card number.
            if (isReprint) {
                scriptBuffer.append("!gray 10\n");
                scriptBuffer.append("!NLFONT 1 1 0\n" + "*text c " + "DUPLICATE" + "\n");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm:ss");

            scriptBuffer.append("!asc sn\n" + "*TEXT l " + "DATE: " + dateFormat.format(transObj.getSaleDateTime()) + "\n" + "!asc sn\n" + "*text r " + "TIME: " + timeFormat.format(transObj.getSaleDateTime()) + "\n");
            // The batch is zero-padded to six digits, so 12 prints as 000012; it is shown on the
            // left and getTraceNo on the right.
            scriptBuffer.append("!asc sn\n" + "*TEXT l " + "BTH NO: " + String.format("%06d", Integer.parseInt(transObj.getBatch())) + "\n" + "!asc sn\n" + "*text r " + "TRXN #: " + transObj.getTraceNo() + "\n");
            scriptBuffer.append("!asc sn\n" + "*TEXT l " + "MID: " + transObj.getBmid() + "\n" + "!asc sn\n" + "*text r " + "TID: " + transObj.getBtid() + "\n");
            scriptBuffer.append("!asc sn\n" + "*TEXT l " + "MPAY MID: " + transObj.getMerchantId() + "\n" + "!asc sn\n" + "*text r " + "MPAY TID: " + transObj.getTerminalId() + "\n");

            scriptBuffer.append("!gray 10\n");
            // The type label gets its own font line, and the card number below is printed before
            // the gray level drops back to 5.
            scriptBuffer.append("!NLFONT 1 1 4\n" + "*text c " + tranxType + "\n");

            String masked_card = transObj.getMaskedCardNo();
            // Customer copies hide the first six characters: for a masked number 412345******6789
            // the prefix 412345 is replaced by six asterisks, leaving ************6789.
            if (trxnCopyType.contains("CUSTOMER")) {
                masked_card = masked_card.replace(masked_card.substring(0, 6), "******");
            }

            scriptBuffer.append("!asc l\n" + "*text l " + masked_card + readmode + "\n");

            scriptBuffer.append("*feedline 1\n");
            scriptBuffer.append("!gray 5\n");
            String card_type = "";
            // An app label containing mccs in any case is shown as MyDebit; any other label prints
            // as given. APP NAME below repeats the same mapping.
            if (transObj.getAppLabel().toLowerCase().contains("mccs"))
                card_type = "MyDebit";
            else
                card_type = transObj.getAppLabel();

            scriptBuffer.append("!asc sn\n" + "*text l " + "CARD TYPE: " + (card_type) + "\n");

            scriptBuffer.append("!asc l\n" + "*text l " + "APPR CODE: " + transObj.getAuthCode() + "\n");

            // Each EMV detail line is printed only when its value is non-null and non-empty.
            if (transObj.getRrn() != null && transObj.getRrn().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "RREF NUM: " + transObj.getRrn() + "\n");
            }
            if (transObj.getAc() != null && transObj.getAc().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TC: " + transObj.getAc() + "\n");
            }
            if (transObj.getTvr() != null && transObj.getTvr().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TVR: " + transObj.getTvr() + "\n");
            }
            if (transObj.getAppLabel() != null && transObj.getAppLabel().length() > 0) {
                card_type = "";
                if (transObj.getAppLabel().toLowerCase().contains("mccs"))
                    card_type = "MyDebit";
                else
                    card_type = transObj.getAppLabel();
                scriptBuffer.append("!asc sn\n" + "*text l " + "APP NAME: " + (card_type) + "\n");
            }
            if (transObj.getAid() != null && transObj.getAid().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "APP ID: " + transObj.getAid() + "\n");
            }
            if (transObj.getTsi() != null && transObj.getTsi().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TSI: " + transObj.getTsi() + "\n");
            }

            // Tenure and the first and later payment amounts print only when present; the payment
            // amounts are printed as stored text, not reformatted.
            if (transObj.getTenure() != null && transObj.getTenure().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*text l " + "TERM: " + transObj.getTenure() + "Month\n");
            }
            if (transObj.getFirstMonth() != null && transObj.getFirstMonth().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*TEXT l " + "1st PAYMENT AMT: " + "MYR " + "\n" + "!asc sn\n" + "*text r " + transObj.getFirstMonth() + "\n");
            }
            if (transObj.getLastMonth() != null && transObj.getLastMonth().length() > 0) {
                scriptBuffer.append("!asc sn\n" + "*TEXT l " + "SUB PAYMENT AMT: " + "MYR " + "\n" + "!asc sn\n" + "*text r " + transObj.getLastMonth() + "\n");
            }

            // The total is the amount plus getAmountOther, e.g. 100.00 + 5.50 prints 105.50; this
            // sum is also what the footer below compares with 250.
            double amount = transObj.getAmount() + transObj.getAmountOther();
            scriptBuffer.append("!asc l\n" + "*TEXT l TOTAL " + "MYR " + "\n" + "!asc l\n" + "*text r " + String.format("%.2f", amount) + "\n");

            // The footer depends on whether the app label contains mccs, the transaction kind, the
            // read mode, the copy type, the total and isHasData. For mccs cancels, read mode 01 or
            // a total above 250 gives customer copies NO SIGNATURE REQUIRED and other copies a
            // signature line after four feeds; any other case prints NO PIN REQUIRED and NO
            // SIGNATURE REQUIRED.
            if (transObj.getAppLabel().toLowerCase().contains("mccs")) {
                if (isCancelTran) {
                    if (transObj.getReadMode().equals("01")) {
                        if (trxnCopyType.contains("CUSTOMER")) {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        } else {
                            scriptBuffer.append("*feedline 4\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + SIGN_NEEDED.toUpperCase() + "\n");
                        }
                    } else {
                        if (amount > 250) {
                            if (trxnCopyType.contains("CUSTOMER")) {
                                scriptBuffer.append("*feedline 1\n");
                                scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                            } else {
                                scriptBuffer.append("*feedline 4\n");
                                scriptBuffer.append("!asc sn\n" + "*text c " + SIGN_NEEDED.toUpperCase() + "\n");
                            }
                        } else {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_PIN_VERIFIED.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        }
                    }
                } else {
                    // For mccs non-cancels only read modes 01 and 04 print a footer. Mode 01
                    // prints PIN VERIFIED when isHasData is true and a signature line otherwise;
                    // mode 04 prints PIN VERIFIED when the total exceeds 250 or isHasData is true,
                    // and only NO SIGNATURE REQUIRED otherwise.
                    if (transObj.getReadMode().equals("01")) {
                        if (transObj.isHasData()) {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + PIN_VERIFIED_STRING.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        } else {
                            scriptBuffer.append("*feedline 4\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + SIGN_NEEDED.toUpperCase() + "\n");
                        }
                    } else if (transObj.getReadMode().equals("04")) {
                        if (amount > 250 || transObj.isHasData()) {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + PIN_VERIFIED_STRING.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        } else {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        }
                    }
                }
            } else {
                // For other labels, read mode 01 with isHasData prints NO PIN REQUIRED for cancels
                // and PIN VERIFIED for other kinds, and without isHasData a signature line. With
                // mode 04, cancels print NO PIN REQUIRED; a sale of 300 prints PIN VERIFIED, and a
                // sale of 200 without isHasData prints NO PIN REQUIRED.
                if (transObj.getReadMode().equals("01")) {
                    if (transObj.isHasData()) {
                        if (isCancelTran) {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_PIN_VERIFIED.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        } else {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + PIN_VERIFIED_STRING.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        }
                    } else {
                        scriptBuffer.append("*feedline 4\n");
                        scriptBuffer.append("!asc sn\n" + "*text c " + SIGN_NEEDED.toUpperCase() + "\n");
                    }
                } else if (transObj.getReadMode().equals("04")) {
                    if (isCancelTran) {
                        scriptBuffer.append("*feedline 1\n");
                        scriptBuffer.append("!asc sn\n" + "*text c " + NO_PIN_VERIFIED.toUpperCase() + "\n");
                        scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                    } else {
                        if (amount > 250 || transObj.isHasData()) {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + PIN_VERIFIED_STRING.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        } else {
                            scriptBuffer.append("*feedline 1\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_PIN_VERIFIED.toUpperCase() + "\n");
                            scriptBuffer.append("!asc sn\n" + "*text c " + NO_SIGN_STRING.toUpperCase() + "\n");
                        }
                    }
                } else if (transObj.getReadMode().equals("03") || transObj.getReadMode().equals("02") || transObj.getReadMode().equals("02")) {
                    scriptBuffer.append("*feedline 4\n");
                    scriptBuffer.append("!asc sn\n" + "*text c " + SIGN_NEEDED.toUpperCase() + "\n");
                }
            }

            // The agreement text, the copy label and the thank-you line close every EMV receipt
            // whichever footer was chosen above.
            scriptBuffer.append("!asc sn\n" + "*text c " + EMV_AGREEMENT_STRING.toUpperCase() + "\n");
            scriptBuffer.append("*feedline 1\n");
            scriptBuffer.append("!asc sn\n" + "*text c " + trxnCopyType + "\n");
            scriptBuffer.append("*feedline 1\n");

            scriptBuffer.append("!asc sn\n" + "*text c " + THANK_YOU_STRING.toUpperCase() + "\n");
            scriptBuffer.append("*feedline 2\n");


            // The full receipt script and logo map are sent in one call that waits up to 60
            // seconds.
            PrinterResult printerResult = printer.printByScript(PrintContext.defaultContext(), scriptBuffer.toString(), map, 60, TimeUnit.SECONDS);

            if (printerResult.equals(PrinterResult.SUCCESS)) {
                Log.e(TAG, "PRINT SUCCESS");
            } else {
                Log.e(TAG, "FAIL - " + printerResult.toString());
                final String message = printerResult.toString();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Print failed! " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            // Exceptions, including a failed batch parse or a short masked card number, are only
            // logged, so the user gets no toast for them.
            e.printStackTrace();
        }
    }
}

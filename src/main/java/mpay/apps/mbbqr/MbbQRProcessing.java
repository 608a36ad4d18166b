/*
 * Runs a QR payment against a host: it copies the in-progress sale from shared static state into
 * its own transaction record, shows the total, and reads the scanned QR text from the launching
 * intent. Payment, void, refund and the two status queries each build a JSON body with a hex order
 * number and a SHA-256 checksum over a fixed field order, then post it through ConnectUtil to the
 * host query-order URL. Two request slots, one for payment-type calls and one for queries, share a
 * retry counter and a cancel flag. A null response schedules a delayed status query, while an
 * error or exhausted retries show the failure panel. Leaving the screen clears the shared sale
 * state and, when the sale came in through a URL scheme, answers the calling app with a result
 * URI.
 */
package mpay.apps.mbbqr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.session.SessionManager;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

public class MbbQRProcessing extends Activity {

    private final static String TAG = MbbQRProcessing.class.getName();
    /**
     * Delay before each status-query retry that a request callback schedules; every callback in
     * this class posts its retry with this value.
     */
    private static final long QUERY_START_DELAY_MS = 4000L; // 4 sec
    private static final long QUERY_RETRY_TIME_MS = 4000L; // 4 sec
    /**
     * Application context captured in onCreate; used only to open the SaleTranItems table when the
     * sale is cleared.
     */
    private Context mContext;
    private LinearLayout processingLayout, statusLayout, summaryLayout, transSummaryLayout;
    private LinearLayout voucherLayout;
    private ImageView processingImage, statusImage;
    private TextView tvAmount, tvSummarySubtitle, tvChannel, tvBuyerAccount, tvTrxnID, tvTrxnTime;
    private TextView tvRate1, tvRate2, tvAmt1, tvAmt2, tvAmt3, tvAmtText1, tvAmtText2, tvAmtText3;
    private TextView tvMessage, summaryMessage, statusMessage, tvVoucherList, tvVoucherTime;
    private Button summaryButton, statusButton;
    /**
     * Working copy of the sale built in setupData; requests read its trx id and amount, and
     * clearAndExit passes it to the URL-scheme response.
     */
    private MasterTrans currentTransaction;
    private AnimationDrawable startAnimation;
    private TelephonyManager telephonyManager;
    /**
     * Two request slots: payment, void and refund share PaymentReq, and both query kinds share
     * QueryReq. Each slot holds at most one live request because a new one cancels the old one
     * first, and callbacks check the slot to decide whether to act.
     */
    private ConnectUtil QueryReq = null, PaymentReq = null;
    /**
     * QR text from the qrScanResult extra; it stays null when the extra is absent, and
     * String.concat then throws NullPointerException while building the payment or refund
     * checksum.
     */
    private String scanResult = null;
    /**
     * Order number of the latest payment or refund request; status queries reuse it so they ask
     * about that same order, and build a fresh number only while it is null.
     */
    private String paymentOrderNo = null;
    /**
     * Text shown by TransactionFailed; each failure path sets it just before calling.
     */
    private String strResponseMessage;
    /**
     * Set by back press or destroy and never cleared here; after that every callback ignores its
     * result and both query methods return at once, which also stops any retry already posted.
     */
    private boolean isCancelQueryRequest = false;
    /**
     * Chooses between the approved and the failed URL-scheme answer in clearAndExit.
     */
    private boolean isSuccessfulTransaction = false;

    /**
     * Shared by all five request kinds. On a null response a count of 3 fails the sale; otherwise
     * it is incremented and a query retry is posted. Starting from 1: null gives 2 and a retry,
     * null gives 3 and a retry, the next null fails, so two retries. A non-null response resets it
     * to 0, which then allows three retries (0, 1, 2) before failing.
     */
    private int queryRetryCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbb_qrprocessing);
        setupView();
        setupData();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        isCancelQueryRequest = true;
        clearAndExit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Cancelling and nulling both requests also makes any later callback fail its null
        // check.
        isCancelQueryRequest = true;
        if (this.QueryReq != null) {
            this.QueryReq.cancel();
            this.QueryReq = null;
        }
        if (this.PaymentReq != null) {
            this.PaymentReq.cancel();
            this.PaymentReq = null;
        }
    }

    /**
     * Looks up every view once and keeps it in a field; the rest of the class only reads these
     * fields, so this must run before setupData or any request. The action-bar title is the first
     * merchant record's company name, or an empty string when that name is null.
     */
    private void setupView() {
        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());

        tvAmount = (TextView) findViewById(R.id.processingAmount);
        tvMessage = (TextView) findViewById(R.id.processingMessage);

        tvChannel = (TextView) findViewById(R.id.tvChannel_Value);
        tvBuyerAccount = (TextView) findViewById(R.id.tvBuyerAccount_Value);
        tvAmtText1 = (TextView) findViewById(R.id.tvAmount1);
        tvAmtText2 = (TextView) findViewById(R.id.tvAmount2);
        tvAmtText3 = (TextView) findViewById(R.id.tvAmount3);
        tvAmt1 = (TextView) findViewById(R.id.tvAmount1_Value);
        tvAmt2 = (TextView) findViewById(R.id.tvAmount2_Value);
        tvAmt3 = (TextView) findViewById(R.id.tvAmount3_Value);
        tvRate1 = (TextView) findViewById(R.id.tvRate_Value);
        tvRate2 = (TextView) findViewById(R.id.tvRate2_Value);
        tvTrxnID = (TextView) findViewById(R.id.tvTrxnID_Value);
        tvTrxnTime = (TextView) findViewById(R.id.tvTrxnTime_Value);


        summaryMessage = (TextView) findViewById(R.id.summaryMessage);
        statusMessage = (TextView) findViewById(R.id.statusMessage);
        tvSummarySubtitle = (TextView) findViewById(R.id.transSummarySubtitle);

        processingImage = (ImageView) findViewById(R.id.processingImage);
        statusImage = (ImageView) findViewById(R.id.statusImage);

        summaryButton = (Button) findViewById(R.id.summaryButton);
        statusButton = (Button) findViewById(R.id.statusButton);

        processingLayout = (LinearLayout) findViewById(R.id.transProcessingLayout);
        statusLayout = (LinearLayout) findViewById(R.id.transStatusLayout);
        transSummaryLayout = (LinearLayout) findViewById(R.id.transSummaryLayout);
        summaryLayout = (LinearLayout) findViewById(R.id.summaryLayout);
        voucherLayout = (LinearLayout) findViewById(R.id.voucherLayout);
        tvVoucherList = (TextView) findViewById(R.id.tvVoucherList);
        tvVoucherTime = (TextView) findViewById(R.id.tvVoucherTime);
    }

    /**
     * Copies the shared in-progress sale, Util.currentTranObj, field by field into a fresh
     * MasterTrans, adding merchant and terminal IDs from the first merchant record.
     * Util.currentTranObj must be set, otherwise the first getter call throws
     * NullPointerException.
     */
    private void setupData() {
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        currentTransaction = new MasterTrans(getApplicationContext());
        currentTransaction.setmTrxId(Util.currentTranObj.getmTrxId());
        currentTransaction.setTranNameType(Util.currentTranObj.getTranNameType());
        currentTransaction.setMerchantId(merchantObj.getMerchantId());
        currentTransaction.setTerminalId(merchantObj.getTerminalId());
        currentTransaction.setSignLocation(Util.currentTranObj.getSignLocation());
        currentTransaction.setSaleDateTime(Util.currentTranObj.getSaleDateTime());
        currentTransaction.setVoidDateTime(Util.currentTranObj.getVoidDateTime());
        currentTransaction.setTranType(Util.currentTranObj.getTranType());
        currentTransaction.setSubType(Util.currentTranObj.getSubType());
        currentTransaction.setAppLabel(Util.currentTranObj.getAppLabel());
        currentTransaction.setResponseCode("XX");
        currentTransaction.setResponseMessage("");
        currentTransaction.setAmount(Util.currentTranObj.getAmount());
        currentTransaction.setAmountOther(Util.currentTranObj.getAmountOther());
        currentTransaction.setCashBack(Util.currentTranObj.getCashBack());
        currentTransaction.setOrderId(Util.currentTranObj.getOrderId());
        currentTransaction.setOriginId(Util.currentTranObj.getOriginId());
        currentTransaction.setReadMode(Util.currentTranObj.getReadMode());
        currentTransaction.setReceiptEmail(Util.currentTranObj.getReceiptEmail());
        currentTransaction.setReference(Util.currentTranObj.getReference());
        currentTransaction.setRefNo(Util.currentTranObj.getRefNo());
        currentTransaction.setVoidRefNo(Util.currentTranObj.getVoidRefNo());
        currentTransaction.setTraceNo(Util.currentTranObj.getTraceNo());
        currentTransaction.setTranId(Util.currentTranObj.getTranId());
        currentTransaction.setAlipay(Util.currentTranObj.isAlipay());
        currentTransaction.setUserAccTag(Util.currentTranObj.getUserAccTag());
        currentTransaction.setUserAccID(Util.currentTranObj.getUserAccID());
        currentTransaction.setTranAmount1(Util.currentTranObj.getTranAmount1());
        currentTransaction.setExchangeRate1(Util.currentTranObj.getExchangeRate1());
        currentTransaction.setRefNo(Util.currentTranObj.getRefNo());
        // For a sale started through a URL scheme, the caller's reference replaces the one copied
        // from the shared sale.
        if (Util.isUrlScheme)
            currentTransaction.setReference(Util.urlSchemeRequest.getReference());
        // Shows the sum of amount, other amount and cash back with two decimals, e.g. 10.0 + 0.0 +
        // 5.5 shows MYR 15.50; the payment and refund requests send only the amount.
        tvAmount.setText(String.format("%s %.2f", "MYR",
                currentTransaction.getAmount()
                        + currentTransaction.getAmountOther()
                        + currentTransaction.getCashBack()
        ));
        // Kept for getDeviceId, which every request uses both as mac_id and inside its checksum.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

// Get Scan Result
        Bundle bundle = getIntent().getExtras();
        // Without extras or without the qrScanResult key, scanResult stays null.
        if (bundle != null) {
            if (bundle.containsKey("qrScanResult")) {
                this.scanResult = bundle.getString("qrScanResult");
            }
        }

    }

    /**
     * Posts a QR payment for the scanned code and the transaction amount to the host query-order
     * URL. It builds a new order number, stores it in paymentOrderNo for later status queries,
     * signs the body with a SHA-256 checksum, replaces any earlier payment-slot request and starts
     * the call; the outcome arrives in the callback below. It does not check the cancel flag
     * itself.
     */
    protected void sendPaymentRequest() {
        Log.i(TAG, "sendPaymentRequest REQUEST");
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        //data
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        //server
        String dateStamp = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.UK)
                .format(new Date());
        String createDateStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        // Each piece is read as base 36 and rewritten as lowercase hex. For time 093015: 9·36^4 +
        // 3·36^3 + 0·36^2 + 1·36 + 5 = 15256553, hex e8cbe9. The eight-character date needs long
        // because base-36 values of that length exceed int range. A terminal ID that is not
        // base-36 text or parses beyond int range makes parseInt throw NumberFormatException.
        String timeBase36 = Integer.toHexString(Integer.parseInt(timeStamp, 36));
        String dateBase36 = Long.toHexString(Long.parseLong(dateStamp, 36));
        String tidBase36 = Integer.toHexString(Integer.parseInt(merchantObj.getTerminalId(), 36));
        // Order number is terminal, date and time hex joined with no separator; it is rebuilt on
        // every payment, and a later status query reuses the payment's number.
        String order_no = tidBase36 + dateBase36 + timeBase36;
        // Stored so that a retry through sendQueryRequest asks about this same order.
        paymentOrderNo = order_no;
        String appID = "YOUR_APP_ID";
        String optIn = "Y";
        // Currency comes from the first bank record returned for A.
        Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
        String currency = bankObj.getCurrencyName();
        // Fixed terminal IP sent in every request; only the query-style checksums include it.
        String terminalIp = "8.8.8.8";
        String workingKey = "YOUR_WORKING_KEY";
        // Checksum input is the plain concatenation, with no separators, of app ID, QR text,
        // opt-in flag, order number, amount, currency, create time, terminal ID, device ID,
        // merchant ID and working key, in that order. Every part except the working key is also
        // sent in the body, so changing a body field means changing the matching part here.
        String checkSum = appID;
        checkSum = checkSum.concat(this.scanResult);
        checkSum = checkSum.concat(optIn);
        checkSum = checkSum.concat(order_no);
        // Double.toString gives the shortest decimal form, e.g. 15.5 stays 15.5, not 15.50; the
        // same call fills total_amount, so the hashed text and the sent text agree.
        checkSum = checkSum.concat(Double.toString(currentTransaction.getAmount()));
        checkSum = checkSum.concat(currency);
        checkSum = checkSum.concat(createDateStamp);
        checkSum = checkSum.concat(merchantObj.getTerminalId());
        checkSum = checkSum.concat(telephonyManager.getDeviceId());
        checkSum = checkSum.concat(merchantObj.getMerchantId());
        checkSum = checkSum.concat(workingKey);
        // Yields 64 lowercase hex characters, sent as chksum.
        String checkSumSHA256 = this.getSHA256(checkSum);
        //transaction
        jsonObj.addProperty("app_id", appID);
        jsonObj.addProperty("qr_code", this.scanResult);
        jsonObj.addProperty("opt_in", optIn);
        jsonObj.addProperty("order_no", order_no);
        jsonObj.addProperty("total_amount", Double.toString(currentTransaction.getAmount()));
        jsonObj.addProperty("currency", currency);
        jsonObj.addProperty("terminal_ip", terminalIp);
        jsonObj.addProperty("create_time", createDateStamp);
        jsonObj.addProperty("terminal_id", merchantObj.getTerminalId());
        jsonObj.addProperty("chksum", checkSumSHA256);
        jsonObj.addProperty("mac_id", telephonyManager.getDeviceId());
        jsonObj.addProperty("sub_mch_id" , merchantObj.getMerchantId());

        Log.i(TAG, "REQUEST = " + jsonObj.toString());
        // Cancels and clears any earlier payment-slot request, including a void or refund, before
        // the new one is stored.
        if (this.PaymentReq != null) {
            this.PaymentReq.cancel();
            this.PaymentReq = null;
        }
        // The callback reads the PaymentReq field when it fires, so it checks whichever request
        // occupies the slot at that moment.
        this.PaymentReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    // The result is acted on only while no cancel was flagged and a payment request
                    // exists and is not cancelled; any other callback is dropped silently.
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        // do stuff with the result or error
                        if (!isCancelQueryRequest && (PaymentReq != null) && (!PaymentReq.isCancelled())) {
                            // A transport error fails the sale at once, with no retry.
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else if (object == null) {
                                // No body: once the shared counter reaches 3 the sale fails;
                                // otherwise a status query for paymentOrderNo is posted after
                                // QUERY_START_DELAY_MS instead of repeating the payment.
                                if (queryRetryCount == 3) {
                                    strResponseMessage = "HOST ERROR";
                                    Log.i(TAG, "QUERY REQUEST FAILED");
                                    TransactionFailed();
                                } else {
                                    queryRetryCount++;
                                    // The Handler binds to the looper of the thread running this
                                    // callback, and the retry runs on that thread.
                                    Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                            sendQueryRequest();

                                        }
                                    };
                                    handler.postDelayed(r, QUERY_START_DELAY_MS);
                                }
                            } else {
                                // A body resets the shared counter to 0 and is handed to
                                // paymentResponse.
                                queryRetryCount = 0;
                                JsonObject result = (JsonObject) object;
                                paymentResponse(result);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Asks the host for the status of an order, using paymentOrderNo when a payment or refund has
     * set it and otherwise a number built from terminal, date and time. It is the retry target of
     * the payment and void callbacks, so the early return on the cancel flag is what ends a retry
     * chain after the user leaves. It replaces any earlier query in the QueryReq slot.
     */
    protected void sendQueryRequest() {
        Log.i(TAG, "sendQueryRequest REQUEST");
        if (isCancelQueryRequest) {
            return;
        }
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        //data
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        //server
        String dateStamp = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.UK)
                .format(new Date());
        String createDateStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String timeBase36 = Integer.toHexString(Integer.parseInt(timeStamp, 36));
        String dateBase36 = Long.toHexString(Long.parseLong(dateStamp, 36));
        String tidBase36 = Integer.toHexString(Integer.parseInt(merchantObj.getTerminalId(), 36));
        // Reusing paymentOrderNo keeps every query pointed at the order the last payment created;
        // the pieces computed above are used only when it is null.
        String order_no = (paymentOrderNo != null) ? paymentOrderNo : tidBase36 + dateBase36 + timeBase36;
        String appID = "YOUR_APP_ID";
        Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
        bankObj.getCurrencyName();
        String terminalIp = "8.8.8.8";
        String workingKey = "YOUR_WORKING_KEY";
        // Query checksum order: app ID, order number, terminal ID, terminal IP, create time,
        // device ID, merchant ID, working key. Unlike the payment checksum it includes the
        // terminal IP and has no QR text, amount or currency.
        String checkSum = appID;
        checkSum = checkSum.concat(order_no);
        checkSum = checkSum.concat(merchantObj.getTerminalId());
        checkSum = checkSum.concat(terminalIp);
        checkSum = checkSum.concat(createDateStamp);
        checkSum = checkSum.concat(telephonyManager.getDeviceId());
        checkSum = checkSum.concat(merchantObj.getMerchantId());
        checkSum = checkSum.concat(workingKey);
        String checkSumSHA256 = this.getSHA256(checkSum);
        //transaction
        jsonObj.addProperty("app_id", appID);
        jsonObj.addProperty("order_no", order_no);
        jsonObj.addProperty("terminal_id", merchantObj.getTerminalId());
        jsonObj.addProperty("terminal_ip", terminalIp);
        jsonObj.addProperty("create_time", createDateStamp);
        jsonObj.addProperty("chksum", checkSumSHA256);
        jsonObj.addProperty("mac_id", telephonyManager.getDeviceId());
        jsonObj.addProperty("sub_mch_id" , merchantObj.getMerchantId());

        Log.i(TAG, "REQUEST = " + jsonObj.toString());

        // Shares the QueryReq slot with refundQueryRequest, so a new status query cancels a
        // pending refund query too.
        if (this.QueryReq != null) {
            this.QueryReq.cancel();
            this.QueryReq = null;
        }
        this.QueryReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        // do stuff with the result or error
                        if (!isCancelQueryRequest && (QueryReq != null) && (!QueryReq.isCancelled())) {
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else if (object == null) {
                                // Same shared counter as the payment path, so retries already
                                // spent there count here as well.
                                if (queryRetryCount == 3) {
                                    strResponseMessage = "HOST ERROR";
                                    Log.i(TAG, "QUERY REQUEST FAILED");
                                    TransactionFailed();
                                } else {
                                    queryRetryCount++;
                                    Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                            // Each retry calls this method again, which builds a
                                            // new body with a new create time and checksum.
                                            sendQueryRequest();

                                        }
                                    };
                                    handler.postDelayed(r, QUERY_START_DELAY_MS);
                                }
                            } else {
                                // A body resets the counter and goes to paymentResponse.
                                queryRetryCount = 0;
                                JsonObject result = (JsonObject) object;
                                paymentResponse(result);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Builds a query-style body, with no QR text, amount or currency, around a newly built order
     * number and sends it in the payment slot, cancelling any payment or refund already there. It
     * does not store that number in paymentOrderNo, so a retry it schedules queries the number an
     * earlier payment stored, or a newly built one if none was stored.
     */
    protected void sendVoidRequest() {
        Log.i(TAG, "sendVoidRequest REQUEST");
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        //data
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        //server
        String dateStamp = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.UK)
                .format(new Date());
        String createDateStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String timeBase36 = Integer.toHexString(Integer.parseInt(timeStamp, 36));
        String dateBase36 = Long.toHexString(Long.parseLong(dateStamp, 36));
        String tidBase36 = Integer.toHexString(Integer.parseInt(merchantObj.getTerminalId(), 36));
        // A new number each call, built the same way as in sendPaymentRequest.
        String order_no = tidBase36 + dateBase36 + timeBase36;
        String appID = "YOUR_APP_ID";
        String terminalIp = "8.8.8.8";
        String workingKey = "YOUR_WORKING_KEY";
        // Same field order as the status-query checksum.
        String checkSum = appID;
        checkSum = checkSum.concat(order_no);
        checkSum = checkSum.concat(merchantObj.getTerminalId());
        checkSum = checkSum.concat(terminalIp);
        checkSum = checkSum.concat(createDateStamp);
        checkSum = checkSum.concat(telephonyManager.getDeviceId());
        checkSum = checkSum.concat(merchantObj.getMerchantId());
        checkSum = checkSum.concat(workingKey);
        String checkSumSHA256 = this.getSHA256(checkSum);
        //transaction
        jsonObj.addProperty("app_id", appID);
        jsonObj.addProperty("order_no", order_no);
        jsonObj.addProperty("terminal_id", merchantObj.getTerminalId());
        jsonObj.addProperty("terminal_ip", terminalIp);
        jsonObj.addProperty("create_time", createDateStamp);
        jsonObj.addProperty("chksum", checkSumSHA256);
        jsonObj.addProperty("mac_id", telephonyManager.getDeviceId());
        jsonObj.addProperty("sub_mch_id" , merchantObj.getMerchantId());

        Log.i(TAG, "REQUEST = " + jsonObj.toString());
        // Shares the payment slot, so starting a void cancels a pending payment or refund request.
        if (this.PaymentReq != null) {
            this.PaymentReq.cancel();
            this.PaymentReq = null;
        }
        this.PaymentReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        // do stuff with the result or error
                        if (!isCancelQueryRequest && (PaymentReq != null) && (!PaymentReq.isCancelled())) {
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else if (object == null) {
                                // A null body retries through sendQueryRequest, not through
                                // another void.
                                if (queryRetryCount == 3) {
                                    strResponseMessage = "HOST ERROR";
                                    Log.i(TAG, "QUERY REQUEST FAILED");
                                    TransactionFailed();
                                } else {
                                    queryRetryCount++;
                                    Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                            sendQueryRequest();

                                        }
                                    };
                                    handler.postDelayed(r, QUERY_START_DELAY_MS);
                                }
                            } else {
                                queryRetryCount = 0;
                                JsonObject result = (JsonObject) object;
                                paymentResponse(result);
                            }
                        }
                    }
                }).execute();
    }
    
    /**
     * Sends the same body and checksum as sendPaymentRequest, with a new order number stored in
     * paymentOrderNo, through the payment slot. The difference lies in the callback: a null
     * response retries through refundQueryRequest, which sends the stored number as refund_no.
     */
    protected void refundPaymentRequest() {
        Log.i(TAG, "refundPaymentRequest REQUEST");
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        //data
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        //server
        String dateStamp = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.UK)
                .format(new Date());
        String createDateStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String timeBase36 = Integer.toHexString(Integer.parseInt(timeStamp, 36));
        String dateBase36 = Long.toHexString(Long.parseLong(dateStamp, 36));
        String tidBase36 = Integer.toHexString(Integer.parseInt(merchantObj.getTerminalId(), 36));
        String order_no = tidBase36 + dateBase36 + timeBase36;
        // Stored so refundQueryRequest sends this number.
        paymentOrderNo = order_no;
        String appID = "YOUR_APP_ID";
        String optIn = "Y";
        Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
        String currency = bankObj.getCurrencyName();
        String terminalIp = "8.8.8.8";
        String workingKey = "YOUR_WORKING_KEY";
        String checkSum = appID;
        // Same concatenation order as the payment checksum; scanResult must be non-null here too.
        checkSum = checkSum.concat(this.scanResult);
        checkSum = checkSum.concat(optIn);
        checkSum = checkSum.concat(order_no);
        checkSum = checkSum.concat(Double.toString(currentTransaction.getAmount()));
        checkSum = checkSum.concat(currency);
        checkSum = checkSum.concat(createDateStamp);
        checkSum = checkSum.concat(merchantObj.getTerminalId());
        checkSum = checkSum.concat(telephonyManager.getDeviceId());
        checkSum = checkSum.concat(merchantObj.getMerchantId());
        checkSum = checkSum.concat(workingKey);
        String checkSumSHA256 = this.getSHA256(checkSum);
        //transaction
        jsonObj.addProperty("app_id", appID);
        jsonObj.addProperty("qr_code", this.scanResult);
        jsonObj.addProperty("opt_in", optIn);
        jsonObj.addProperty("order_no", order_no);
        jsonObj.addProperty("total_amount", Double.toString(currentTransaction.getAmount()));
        jsonObj.addProperty("currency", currency);
        jsonObj.addProperty("terminal_ip", terminalIp);
        jsonObj.addProperty("create_time", createDateStamp);
        jsonObj.addProperty("terminal_id", merchantObj.getTerminalId());
        jsonObj.addProperty("chksum", checkSumSHA256);
        jsonObj.addProperty("mac_id", telephonyManager.getDeviceId());
        jsonObj.addProperty("sub_mch_id" , merchantObj.getMerchantId());

        Log.i(TAG, "REQUEST = " + jsonObj.toString());
        // Replaces whatever payment, void or refund request occupied the slot.
        if (this.PaymentReq != null) {
            this.PaymentReq.cancel();
            this.PaymentReq = null;
        }
        this.PaymentReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        // do stuff with the result or error
                        if (!isCancelQueryRequest && (PaymentReq != null) && (!PaymentReq.isCancelled())) {
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else if (object == null) {
                                // Fails at a count of 3; otherwise schedules a refund query after
                                // the delay.
                                if (queryRetryCount == 3) {
                                    strResponseMessage = "HOST ERROR";
                                    Log.i(TAG, "QUERY REQUEST FAILED");
                                    TransactionFailed();
                                } else {
                                    queryRetryCount++;
                                    Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                            // Retries go to the refund query, which returns at
                                            // once after the cancel flag is raised.
                                            refundQueryRequest();

                                        }
                                    };
                                    handler.postDelayed(r, QUERY_START_DELAY_MS);
                                }
                            } else {
                                queryRetryCount = 0;
                                JsonObject result = (JsonObject) object;
                                paymentResponse(result);
                            }
                        }
                    }
                }).execute();


    }

    /**
     * Status query for a refund: same checksum as sendQueryRequest, but the number travels under
     * refund_no instead of order_no. It returns at once when the cancel flag is set, and each
     * retry it schedules calls it again with a new create time.
     */
    protected void refundQueryRequest() {
        Log.i(TAG, "refundQueryRequest REQUEST");
        if (isCancelQueryRequest) {
            return;
        }
        Merchant merchantObj = new Merchant(getApplicationContext())
                .getMerchantData().get(0);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        //data
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        //server
        String dateStamp = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.UK)
                .format(new Date());
        String createDateStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date());
        String timeBase36 = Integer.toHexString(Integer.parseInt(timeStamp, 36));
        String dateBase36 = Long.toHexString(Long.parseLong(dateStamp, 36));
        String tidBase36 = Integer.toHexString(Integer.parseInt(merchantObj.getTerminalId(), 36));
        // Uses the number stored by the last payment or refund, else a freshly built one.
        String order_no = (paymentOrderNo != null) ? paymentOrderNo : tidBase36 + dateBase36 + timeBase36;
        String appID = "YOUR_APP_ID";
        Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
        bankObj.getCurrencyName();
        String terminalIp = "8.8.8.8";
        String workingKey = "YOUR_WORKING_KEY";
        String checkSum = appID;
        checkSum = checkSum.concat(order_no);
        checkSum = checkSum.concat(merchantObj.getTerminalId());
        checkSum = checkSum.concat(terminalIp);
        checkSum = checkSum.concat(createDateStamp);
        checkSum = checkSum.concat(telephonyManager.getDeviceId());
        checkSum = checkSum.concat(merchantObj.getMerchantId());
        checkSum = checkSum.concat(workingKey);
        String checkSumSHA256 = this.getSHA256(checkSum);
        //transaction
        jsonObj.addProperty("app_id", appID);
        // refund_no carries the same value that was hashed as the order number.
        jsonObj.addProperty("refund_no", order_no);
        jsonObj.addProperty("terminal_id", merchantObj.getTerminalId());
        jsonObj.addProperty("terminal_ip", terminalIp);
        jsonObj.addProperty("create_time", createDateStamp);
        jsonObj.addProperty("chksum", checkSumSHA256);
        jsonObj.addProperty("mac_id", telephonyManager.getDeviceId());
        jsonObj.addProperty("sub_mch_id" , merchantObj.getMerchantId());

        Log.i(TAG, "REQUEST = " + jsonObj.toString());
        // Shares the QueryReq slot with sendQueryRequest, so either kind of query cancels the
        // other.
        if (this.QueryReq != null) {
            this.QueryReq.cancel();
            this.QueryReq = null;
        }
        this.QueryReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        // do stuff with the result or error
                        if (!isCancelQueryRequest && (QueryReq != null) && (!QueryReq.isCancelled())) {
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else if (object == null) {
                                // Fails at a count of 3, else re-posts this same refund query
                                // after the delay.
                                if (queryRetryCount == 3) {
                                    strResponseMessage = "HOST ERROR";
                                    Log.i(TAG, "QUERY REQUEST FAILED");
                                    TransactionFailed();
                                } else {
                                    queryRetryCount++;
                                    Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                            refundQueryRequest();

                                        }
                                    };
                                    handler.postDelayed(r, QUERY_START_DELAY_MS);
                                }
                            } else {
                                queryRetryCount = 0;
                                JsonObject result = (JsonObject) object;
                                // A body resets the counter and is handed to paymentResponse like
                                // every other request kind.
                                paymentResponse(result);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Puts the processing panel into its contacting-bank state: message, cleared background and
     * the connect animation started. The AnimationDrawable is kept in startAnimation so
     * TransactionFailed can stop it; the cast requires the drawable resource to be an animation
     * list.
     */
    private void startContactingQRProcess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText("Contacting Bank");
                processingImage.setBackgroundResource(0);
                processingImage
                        .setImageResource(R.drawable.pinpad_connectbank_anim);
                startAnimation = (AnimationDrawable) processingImage
                        .getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Ends the sale and closes the screen. A URL-scheme sale first answers the calling app, then
     * clears shared state, deletes the current SaleTranItems rows, logs the session out and closes
     * the whole task affinity; a normal sale only clears state and rows and closes this screen.
     */
    private void clearAndExit() {
        if (Util.isUrlScheme) {
            if (isSuccessfulTransaction) {
                // A successful URL-scheme sale that asks for a receipt hands over to ReceiptEmail
                // and returns early: the shared sale state, SaleTranItems rows and session are
                // left in place, and no response URI is sent here.
                if (Util.urlSchemeRequest.getSendReceipt()) {
                    Intent intent = new Intent(this, ReceiptEmail.class);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    // Approved answer goes to the caller's success target.
                    UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                    Uri responseUri = respFormat.sendUrlResponseForPayment(
                            this.currentTransaction,
                            ResponseCode.ResponseCodeType.APPROVED,
                            Util.urlSchemeRequest.getXSuccess());
                    sendResponse(responseUri);
                }
            } else {
                // Any sale not marked successful answers with PAYMENT_FAILED to the caller's
                // failure target.
                UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                Uri responseUri = respFormat.sendUrlResponseForPayment(
                        this.currentTransaction,
                        ResponseCode.ResponseCodeType.PAYMENT_FAILED,
                        Util.urlSchemeRequest.getXFailure());
                sendResponse(responseUri);
            }
            // Reset only after the response is sent; the response is built from
            // currentTransaction, which holds its own copied fields.
            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0;
            Util.sglCurrentTranItems = null;
            Util.isUrlScheme = false;
            // Deleting current transaction data in SaleTranItems table
            new SaleTranItems(mContext).deleteAllCurrentTranData("");
            // Logout
            new SessionManager(getApplicationContext()).logoutUser();
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
        } else {
            // clear Current Transaction when Back is pressed
            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0;
            Util.sglCurrentTranItems = null;
            Util.isUrlScheme = false;
            // Deleting current transaction data in SaleTranItems table
            new SaleTranItems(mContext).deleteAllCurrentTranData("");
            // Only this screen closes; the session stays logged in.
            finish();
        }
        return;
    }

    /**
     * Switches from the processing panel to the status panel with the declined icon and a BACK TO
     * POS button. It posts to the UI thread because request callbacks call it. The status text is
     * strResponseMessage upper-cased, with TRANSACTION FAILED as the fallback; every caller in
     * this class sets strResponseMessage first.
     */
    private void TransactionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops the animation only if startContactingQRProcess created one.
                if (startAnimation != null) {
                    startAnimation.stop();
                }
                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);
                processingImage.setBackgroundResource(0);
                statusImage.setImageResource(R.drawable.ico_payment_declined);
                statusButton.setText("BACK TO POS");
                if (strResponseMessage != "") {
                    statusMessage.setText((strResponseMessage.toUpperCase()));
                } else {
                    statusMessage.setText(("TRANSACTION FAILED"));
                }
            }
        });
    }

    /**
     * Opens the response URI with ACTION_VIEW so the calling app receives the result. If starting
     * it throws, for example when no app handles the URI, the stack trace is logged and an alert
     * is shown instead.
     */
    private void sendResponse(Uri responseUri) {
        try {
            Log.i(TAG, responseUri.toString());
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
            // If the target activity is already in the task, the activities above it are closed
            // and the intent goes to it.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    MbbQRProcessing.this);

            alert.setTitle("Receiver Not Found");
            alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
            alert.setNegativeButton("Ok",
                    new DialogInterface.OnClickListener() {
                        // The listener does nothing; the dialog closes on its own when OK is
                        // pressed.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            alert.show();
        }
    }

    /**
     * Hashes the US-ASCII bytes of the input with SHA-256 and returns lowercase hex. The digest is
     * read as a non-negative BigInteger and formatted with width magnitude.length << 1, i.e. 32 <<
     * 1 = 64, so leading zero bytes still give a 64-character string. If the platform lacks
     * SHA-256 the empty string is returned.
     */
    public static String getSHA256(String input) {

        String toReturn = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The byte count passed is input.length(), which equals the encoded length while each
            // character encodes to one ASCII byte.
            digest.update(input.getBytes(Charset.forName("US-ASCII")), 0, input.length());
            byte[] magnitude = digest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            toReturn = String.format("%0" + (magnitude.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Receives every non-null response from the five request kinds; it logs the JSON text and
     * changes no fields or views.
     */
    private void paymentResponse(JsonObject result) {
        Log.i(TAG, "RESPONSE: " +result.toString());
    }

}

package mpay.apps.qr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.util.Util;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import java.util.HashMap;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.xmlparser.ParserManager;
import android.content.Intent;
import mpay.apps.loyaltygiftcard.LoyaltyGiftProcessing;
import com.google.gson.JsonArray;
import mpay.apps.mpaypro.entity.Bank;
import java.text.DateFormat;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import mpay.apps.mpaybalance.MpayProcessing;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.scanner.WizarPosScanner;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.session.SessionManager;
import java.security.MessageDigest;
import java.text.ParseException;

/**
 * Activity that runs a QR payment. It obtains the code from the WizarPOS built-in scanner, the
 * ZXing camera scanner or manual entry, then routes it. Codes containing an MPay keyword go to
 * MpayProcessing. Profile "10" codes go to PinPadProcessing for a stored transaction. Everything
 * else goes to the ION requests, or to the offline demo.
 *
 * The payment is a chain of host calls: validation, then order processing, then payment, then
 * polling with query requests. Each step starts only from the success callback of the step before
 * it. Query responses update currentTransaction and are persisted through MasterTrans; every
 * result ends in TransactionSuccess(), TransactionFailed() or another query scheduled 4000 ms
 * later, and the final status is written into the transaction's MasterTrans record before success
 * or failure is reported.
 */
public class QRProcessing extends Activity {

    //Logging purpose
    private static final String TAG = QRProcessing.class.getName();

    private static final long QUERY_START_DELAY_MS = 4000L;
    private static final long QUERY_RETRY_TIME_MS = 4000L;
    /**
     * The SOAP 1.1 envelope. The single %s receives a function body such as FUNCTION_ORDER or
     * FUNCTION_VALIDATE.
     */
    private static final String SOAP_REQUEST_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";
    /**
     * Takes exactly thirty arguments, param1 through param30, in order.
     */
    private static final String FUNCTION_VALIDATE ="<fncValidation><param1>%s</param1><param2>%s</param2><param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6><param7>%s</param7><param8>%s</param8><param9>%s</param9><param10>%s</param10><param11>%s</param11><param12>%s</param12><param13>%s</param13><param14>%s</param14><param15>%s</param15><param16>%s</param16><param17>%s</param17><param18>%s</param18><param19>%s</param19><param20>%s</param20><param21>%s</param21><param22>%s</param22><param23>%s</param23><param24>%s</param24><param25>%s</param25><param26>%s</param26><param27>%s</param27><param28>%s</param28><param29>%s</param29><param30>%s</param30></fncValidation>";
    private static final String ARRAY_ORDER_LIST = "<OrderList><amount>%s</amount><discount>%s</discount><itemImg>%s</itemImg><name>%s</name><prodCode>%s</prodCode><prodID>%s</prodID><quantity>%s</quantity><uprice>%s</uprice></OrderList>";
    private static final String EMPTY_CUSTOMER_INFO = "<customerInfo xsi:nil=\"true\"/>";
    private static final String KSN = "012345678901234";
    /**
     * Takes nine arguments in order. The last two are inserted after tipsAmount as raw XML, for
     * example an OrderList block and EMPTY_CUSTOMER_INFO. String.format does no XML escaping, so
     * every argument must already be escaped.
     */
    private static final String FUNCTION_ORDER = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s</fncOrderProcessing>";

    /**
     * Uppercase hex digits indexed by nibble value 0 to 15, for example 0xA gives 'A'.
     */
    static final char[] HEX_TABLE = new char[]{'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private Context mContext;
    private ConnectUtil QueryReq = null;
    private ProgressDialog mProgressDialog;

    private MasterTrans currentTransaction;
    //mTrxID
    private String mTrxId;
    // Request Params
    private String scanResult = null;
    /**
     * Must be assigned before either summary method runs, since both call equals on it. If the ID
     * matches no branch in setupTransactionSummary, the views are left as they were.
     */
    private String paymentProfileID = null;
    //Logic Variables
    private String strResponseCode;
    private String strResponseMessage;
    /**
     * Counts null query responses. It starts at 1, not 0, so the first two null responses each
     * schedule another query 4000 ms later and the third ends the transaction: three requests in
     * all before "MPAY HOST ERROR".
     */
    private int queryRetryCount = 1;
    /**
     * isRefundTran picks the refund or sale branch in each handler. isCancelTran then decides,
     * inside that branch, whether the stored record is the void or the sale.
     */
    private boolean isCancelTran = false;
    private boolean isRefundTran = false;
    private boolean isQRIDRequired = false;
    private boolean isRetrieveOrigin = false;
    private boolean isCancelQueryRequest = false;
    // Handles which scanner was used
    private boolean isBypassWizarPos = false;
    private boolean isMPAYVoucher = false;
    private boolean isManualQueryRequired = false;
    private boolean isSuccessfulTransaction = false;
    private boolean isMPayProcessing = false;
    private String transType;

    private LinearLayout processingLayout, statusLayout, summaryLayout,
            voucherLayout, transSummaryLayout;
    private TextView tvAmount,tvChannel, tvBuyerAccount,
            tvAmtText1,tvAmt1, tvAmtText2,tvAmt2, tvAmtText3,tvAmt3,
            tvRate1, tvRate2, tvTrxnID, tvTrxnTime,
            statusMessage, summaryMessage, tvSummarySubtitle,
            tvMessage, tvVoucherList, tvVoucherTime;
    private ImageView processingImage, statusImage;
    private AnimationDrawable startAnimation;
    private Button statusButton, summaryButton;
    /**
     * Used only on the profile "10" path to build Util.gpsCoordinates.
     */
    private double lat, lng;

    private String demoTranTypeString = "";
    private double awardAmount = 0;

    /**
     * This one instance is shared by the WeChat Pay, Alipay and voucher parses. SimpleDateFormat is
     * not thread-safe, so those parses must not overlap. It expects milliseconds, unlike the TnG
     * and MBB formats below.
     */
    private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        mContext = getApplicationContext();

        // The orientation is requested before super.onCreate and before the layout is inflated.
        if (getResources().getBoolean(R.bool.landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_processing);

        setupView();
        setupData();

    }

    /*
    * START MENU ITEM
    * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // The cancel flag is raised before leaving.
        isCancelQueryRequest = true;
        clearAndExit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The cancel flag is set again here, because the activity can be destroyed without
        // onBackPressed.
        isCancelQueryRequest = true;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Cancels any outstanding request and drops the reference, so a later onDestroy does not
        // cancel it twice.
        if (QueryReq != null) {
            QueryReq.cancel();
            QueryReq = null;
        }
    }

    private void setupData() {

        // Expects at least one merchant row. The first row supplies the merchant and terminal IDs.
        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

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
        // The response code and message are reset to "XX" and empty instead of being copied from
        // Util.currentTranObj.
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

        // Runs after the reference copy from Util.currentTranObj, so a URL scheme request's
        // reference replaces it.
        if (Util.isUrlScheme) {
            /*
             * append scheme reference to master trans reference
             ***/
            currentTransaction.setReference(Util.urlSchemeRequest.getReference());
        }

        // The displayed total is amount + amountOther + cashBack. For example, 10 + 2.5 + 0 shows
        // "MYR 12.50".
        tvAmount.setText(String.format("%s %.2f", "MYR", (currentTransaction.getAmount() + currentTransaction.getAmountOther() + currentTransaction.getCashBack())));

        lat = getIntent().getDoubleExtra("lat", 0.00);
        lng = getIntent().getDoubleExtra("lng", 0.00);
        /* CREATE PRINTING GPS FROM LAT & LNG */
        if (lat != 0.00 && lng != 0.00) {
            // Two decimal places: 3.1390,101.6869 becomes "3.14,101.69".
            Util.gpsCoordinates = String.format("%.2f,%.2f", lat, lng);
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("qrScanResult")) {
            scanResult = extras.getString("qrScanResult");
        }

        // The profile comes from the intent extra first, then from Util.currentTranObj, and falls
        // back to "00" only when both are absent.
        if (extras != null && extras.containsKey("paymentProfileID")) {
            paymentProfileID = extras.getString("paymentProfileID");
        } else {
            if (Util.currentTranObj.getPaymentProfileID() != null) {
                paymentProfileID = Util.currentTranObj.getPaymentProfileID();
                Log.e(TAG, "currentTransaction.getPaymentProfileID() " + " " + Util.currentTranObj.getPaymentProfileID());
            } else {
                paymentProfileID = "00";
            }
        }

        if (extras != null && extras.containsKey("isQRIDRequired")) {
            isQRIDRequired = extras.getBoolean("isQRIDRequired");
        }

        if (extras != null && extras.containsKey("isMPAYVoucher")) {
            isMPAYVoucher = extras.getBoolean("isMPAYVoucher");
            // Runs after the profile lookup above, so a voucher request always ends with profile
            // 19, whatever the extras or the current transaction held.
            paymentProfileID = "19"; /*  SET PROFILE PAYMENT TO MPAY  */
        }

        initializeTranType();

        // A void (0200 with subtype 02 or 42) or a reversal (0400/00) is handled as a cancel. It
        // always sets isCancelTran and reports REVOKE in demo mode.
        if ((currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") || currentTransaction.getSubType().equals("42"))) ||
                (currentTransaction.getTranType().equals("0400") && (currentTransaction.getSubType().equals("00")))) {
            isCancelTran = true;
            demoTranTypeString = "REVOKE";


            if (Util.isNewlandTerminal) {
                /* NEWLAND QR SCAN CODE PROCESS */
                if (scanResult != null) {
                    /* SCAN RESULT MAY COME AS "PROFILE ID;ORIGIN ID" */
                    String[] splitData = scanResult.split(";");
                    // Only an exact two-part result is split, for example "19;12345" gives profile
                    // 19 and origin 12345. Any other count, such as "a;b;c", leaves scanResult
                    // whole and the profile unchanged.
                    if (splitData.length == 2) {
                        isQRIDRequired = false;
                        paymentProfileID = splitData[0];
                        scanResult = splitData[1];
                        currentTransaction.setOriginId(scanResult);
                    }

                    /* START FETCHING */
                    startContactingQRProcess();
                    scanResultProcessing();
                } else {
                    // With no scan result, the cancel request goes out using the origin ID already
                    // on the transaction.
                    startContactingQRProcess();
                    IONCancelRequest();
                }

            } else {


                /*  TRANSACTION NEED ORIGIN ID NUMBER */
                if (currentTransaction.getOriginId() == null) {
                    // Marks this scan as fetching the origin ID rather than a payment code.
                    isRetrieveOrigin = true;
                    startScanningCode();
                } else {

                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {
                        /* START FETCHING */
                        startContactingQRProcess();
                        IONCancelRequest();
                    }

                }
            }

        } else if (currentTransaction.getTranType().equals("0200") && currentTransaction.getSubType().equals("32")) {
            isRefundTran = true;
            demoTranTypeString = "REFUND";

            // A refund with no origin ID scans for it first, as a void does.
            if (currentTransaction.getOriginId() == null) {
                /* START SCANNING -> RETRIEVE ORIGIN ID */
                isRetrieveOrigin = true;
                startScanningCode();
            } else {
                if (Util.isDemo) {
                    QROfflineDemo();
                } else {
                    /* START FETCHING */
                    startContactingQRProcess();
                    IONValidateRequest();
                }
            }
        } else {

            demoTranTypeString = "SALE";

            // A sale with no scan result starts scanning. A non-empty result goes straight to
            // processing.
            if (scanResult != null && !scanResult.isEmpty()) {

                if (Util.isDemo) {
                    QROfflineDemo();
                } else {
                    if (Util.isNewlandTerminal) {

                        if (scanResult != null && !scanResult.isEmpty()) {
                            scanResultProcessing();
                        } else {
                            strResponseMessage = "INVALID QR CODE, PLEASE TRY AGAIN";
                            Log.e(TAG, "NEW LAND SCAN RESULT EMPTY");
                            TransactionFailed();
                        }

                    } else {
                        startContactingQRProcess();
                        IONValidateRequest();
                    }

                }

            } else {
                startScanningCode();
            }
        }
    }

    private void QROfflineDemo() {

        boolean isContinue;

        // Demo mode always forces profile "11", overriding any profile from the scan or the
        // extras.
        paymentProfileID = "11"; /* DEMO MODE */

        if (isCancelTran) {

            ArrayList<MasterTrans> mylist = new MasterTrans(getApplicationContext()).getTransactionWithMtrxId(currentTransaction.getOriginId());
            if (mylist.size() > 0) {
                // From here on, currentTransaction is the stored record, not the copy built in
                // setupData.
                currentTransaction = mylist.get(0);
                // The same test as the void check in setupData, now applied to the stored record.
                // A match means the stored record is already a void, so the flow stops.
                if ((currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") || currentTransaction.getSubType().equals("42"))) ||
                        (currentTransaction.getTranType().equals("0400") && (currentTransaction.getSubType().equals("00")))) {

                    isContinue = false; /* TRANSACTION HAVE BEEN VOIDED  */
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setCancelable(false);
                    alert.setTitle("Warning");
                    alert.setMessage("Transaction has been voided.");

                    Log.i(TAG, "onClick: void masuk sini kah 4");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearAndExit();
                            Log.i(TAG, "onClick: void masuk sini kah");
                        }
                    });
                    alert.show();

                    return;

                } else {
                    /* CHANGE SUBTYPE TO 02 OR 42 */

                    currentTransaction.setResponseCode("XX");
                    currentTransaction.setTranType("0200");
                    // The stored sale is turned into its void. Subtype "00" becomes "02" and every
                    // other subtype becomes "42". The type is forced to 0200.
                    currentTransaction.setSubType(currentTransaction.getSubType().equals("00") ? "02" : "42");
                    // The void points back at the stored sale through that sale's own mTrxId.
                    currentTransaction.setOriginId(currentTransaction.getmTrxId());

                    tvAmount.setText(String.format("%s %.2f", "MYR", (currentTransaction.getAmount() + currentTransaction.getAmountOther() + currentTransaction.getCashBack())));

                    Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
                    if (merchantObj != null) {
                        isContinue = true;
                    } else {
                        isContinue = false; /* STOP TRANSACTION */

                        strResponseMessage = "" +
                                "INVALID " +
                                "ATTEMPT. PLEASE TRY AGAIN";
                        Log.i(TAG, "No Merchant Profile");
                        TransactionFailed();
                    }

                }

            } else {
                isContinue = false; /* STOP TRANSACTION */
                AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                alert.setCancelable(false);
                alert.setTitle("Warning");
                alert.setMessage("Transaction not found.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearAndExit();
                    }
                });
                alert.show();
                return;

            }

        } else {
            // Post-increment: the sale takes the current counter and the next demo sale gets one
            // more. For example, 1000 is used here and 1001 comes next.
            mTrxId = String.valueOf(Util.demoMtrxID++);
            isContinue = true;

            currentTransaction.setTranId("000000");
            currentTransaction.setmTrxId(mTrxId);
            currentTransaction.setOrderId(mTrxId);
            currentTransaction.setSaleDateTime(new Date());
            currentTransaction.setTraceNo(mTrxId);

            new MasterTrans(getApplication()).addMasterTransData(currentTransaction);

        }

        if (isContinue) {
            startContactingQRProcess();

            /* SIMULATED QUERY RESPONSE FOR DEMO MODE */
            final JsonObject value = new JsonParser().parse("{\"alipay_trans_id\":\"2018071821001004610200629329\",\"error_msg\":\"\",\"alipay_buyer_login_id\":\"for*@alitest.*\",\"exchange_rate\":\"1.61632400\",\"trans_modified_time\":\"20180718151242\",\"alipay_action\":\"\",\"trans_amount\":\"1.0\",\"transaction_type\":\"ALIPAY-SALES\",\"result\":\"TRADE_SUCCESS\",\"is_manual_required\":false,\"alipay_trace_no\":\"\",\"bank_id\":\"11\",\"trans_amount_cny\":\""
                    + String.format("%.2f", (currentTransaction.getAmount() * 1.62))
                    + "\",\"alipay_buyer_user_id\":\"2088102181786617\"}").getAsJsonObject();

            // The canned reply goes to the same handler as a live query after a 3000 ms delay. The
            // Handler is created on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedAlipayQueryResponse(value);
                }
            }, 3000L);
        }
    }


    private void setupView() {

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        // A null company name is shown as an empty title.
        actionBar.setTitle(merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());

        tvAmount = (TextView) findViewById(R.id.processingAmount);
        tvMessage = (TextView) findViewById(R.id.processingMessage);


        /** START ALIPAY VIEW */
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

        /** END ALIPAY VIEW */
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
	 * paymentProfileID must be non-null here. An id that matches no branch leaves the type at -1
	 * with the Alipay flag cleared. Profile 11 sets only the Alipay flag and keeps type -1.
	 */
	private void initializeTranType(){
		currentTransaction.setTranNameType(-1);
		currentTransaction.setAlipay(false);

        if(paymentProfileID.equals("17")){
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_WECHAT);
        }else if(paymentProfileID.equals("11")){
            //Ali Transaction
            currentTransaction.setAlipay(true);
        }else if(paymentProfileID.equals("19")){
            //MPAY Voucher
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER);
        }else if(paymentProfileID.equals("16")){
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
        }else if(paymentProfileID.equals("20")){
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_TNG);
        }else if(paymentProfileID.equals("21")){
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MBBQRPAY);
        }else if(paymentProfileID.equals("34")){
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_SARAWAKPAY);
        }else if(paymentProfileID.equals("26")){
            currentTransaction.setTranNameType(26);
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_GRABPAY);
        }
	}
	
	/**
	 * Posted to the UI thread so it can be called from a network callback. Vouchers hide the
	 * amount and show a different message.
	 */
	private void startContactingQRProcess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isMPAYVoucher){
					tvAmount.setVisibility(View.GONE);
					tvMessage.setText("Redeeming Voucher");
				}else tvMessage.setText("Contacting Bank");
				
				// Clears the background so only the animation frames are visible.
				processingImage.setBackgroundResource(0);
				processingImage.setImageResource(R.drawable.pinpad_connectbank_anim);
				// The cast requires pinpad_connectbank_anim to be an animation-list drawable.
				startAnimation = (AnimationDrawable) processingImage.getDrawable();
				startAnimation.start();
			}
		});
	}
	
	private void IONValidateRequest() {
		
		// Sets the type before any request, so the record saved after order processing carries it.
		initializeTranType();
		
		Log.i(TAG, "IONValidateRequest");
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
		Log.i(TAG, "URL is " + urlString);

		// Profile 19 sends "QR" in param5. For every other profile it is empty.
		String 
			UDID = Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
            strParams = String.format("<fncValidation><param1>%s</param1>" 
								    + "<param2>%s</param2>"
								    + "<param3>%s</param3>"
								    + "<param4>%s</param4>"
								    + "<param5>%s</param5>"
								    + "<param6>%s</param6>"
								    + "<param7>%s</param7>"
								    + "<param8>%s</param8>"
								    + "<param9>%s</param9>"
								    + "<param10>%s</param10>"
								    + "<param11>%s</param11>"
								    + "<param12>%s</param12>"
								    + "<param13>%s</param13>"
								    + "<param14>%s</param14>"
								    + "<param15>%s</param15>"
								    + "<param16>%s</param16>"
								    + "<param17>%s</param17>"
								    + "<param18>%s</param18>"
								    + "<param19>%s</param19>"
								    + "<param20>%s</param20>"
								    + "<param21>%s</param21>"
								    + "<param22>%s</param22>"
								    + "<param23>%s</param23>"
								    + "<param24>%s</param24>"
								    + "<param25>%s</param25>"
								    + "<param26>%s</param26>"
								    + "<param27>%s</param27>"
								    + "<param28>%s</param28>"
								    + "<param29>%s</param29>"
								    + "<param30>%s</param30>"
								    + "</fncValidation>",
								    UDID,
								    KSN,
								    Util.gpsCoordinates, 
								    new Merchant(getApplicationContext()).getMerchantData().get(0).getTerminalId(),
								    paymentProfileID.equals("19") ? "QR" : "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    ""),
			param = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
					            + "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					            + "<soapenv:Body>"
					            + "%s" 
					            + "</soapenv:Body>"
					            + "</soapenv:Envelope>",
					            strParams);
	
		Log.i(TAG, "Request = " +param);
		new ConnectUtil()
		.with(getApplicationContext())
		.load(urlString)
		.addHeader("soapaction", "http://webService/fncValidation")
		.addHeader("Content-Type", "text/xml; charset=utf-8")
		.setStringBody(param)
		.asString()
		.setCallback(new ConnectUtilCallback() {
			
			@Override
			public void onCompleted(Exception e, Object data) {
				
				// A network error ends the transaction at once. Only null query data is retried.
				if(e!=null){
					e.printStackTrace();
					strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
					TransactionFailed();
				}else {
					String result = (String)data;
					Log.i(TAG, "Response = "+result);
					HashMap<String, String> ValidateResponse = ParserManager.parseValidate(result);
					
					// Boolean.valueOf(null) is false, so a response without validateCheck counts
					// as a failure.
					boolean validateResult = Boolean.valueOf(ValidateResponse.get("validateCheck"));
					if (validateResult) {
						Log.i(TAG, "Validate Success");
						// When a cancel has been flagged, the chain stops here without reporting a
						// failure.
						if(!isCancelQueryRequest) IONOrderProcessRequest();
					} else {
						Log.i(TAG, "Validate Failed");
						if(ValidateResponse.get("errorDesc")!=null) strResponseMessage = ValidateResponse.get("errorDesc");
						else strResponseMessage = "MPAY HOST ERROR";
						TransactionFailed();
					}
				}
			}
		})
		.execute();
	}
	
	protected void IONOrderProcessRequest() {
		Log.i(TAG, "IONOrderProcessRequest");
		
		String urlString = new CustomUrl(getApplicationContext())
				 			.getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
		Log.i(TAG, "URL is " + urlString);
		// get(0) needs at least one stored merchant row.
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		String 
			UDID = Settings.System.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID),
			param;
        
        Bitmap productBitmap = null;
        String  prodDesc = "";
        if(Util.sglCurrentTranItems != null){
            if(Util.sglCurrentTranItems.getProdImage() != null){
                byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                productBitmap= BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
            }
            prodDesc = Util.sglCurrentTranItems.getProdName();
            if(prodDesc != null){
                // & is escaped before < so the new &lt; is not escaped a second time.
                if(prodDesc.contains("&")) prodDesc = prodDesc.replace("&", "&amp;");
                if(prodDesc.contains("<")) prodDesc = prodDesc.replace("<", "&lt;");
            }
        }
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");
        String strXmlItemsList = "";
        if(Util.currentTranItems!= null){
            for(SaleTranItems items :Util.currentTranItems ){
                String strBase64 = "";
                if(items.getProdImage() != null) strBase64 = Base64.encodeToString(items.getProdImage(), Base64.DEFAULT);
                // Escaping order matters: & first, so the entities added for < and > stay intact.
                if(items.getProdName().contains("&")) items.setProdName(items.getProdName().replace("&", "&amp;"));
                if(items.getProdName().contains("<")) items.setProdName(items.getProdName().replace("<", "&lt;"));
                if(items.getProdName().contains(">")) items.setProdName(items.getProdName().replace(">", "&gt;"));

                strXmlItemsList += String.format("<OrderList><amount>%s</amount>"
                        +"<discount>%s</discount>"
                        +"<itemImg>%s</itemImg>"
                        +"<name>%s</name>"
                        + "<prodCode>%s</prodCode>"
                        + "<prodID>%s</prodID>"
                        + "<quantity>%s</quantity>"
                        + "<uprice>%s</uprice></OrderList>",
                        items.getTotalAmount(),
                        items.getDiscount(),
                        strBase64,
                        items.getProdName(),
                        items.getProdCode(),
                        items.getProdId(),
                        items.getQty(),
                        items.getUPrice(),
                        items.getUPrice());
            }
        }
		param = String.format("<fncOrderProcessing xmlns=\"http://webService\">"
								  	+"<mmid>%s</mmid>"
									+"<mtid>%s</mtid>"
									+"<UDID>%s</UDID>"
									+"<prodDesc>%s</prodDesc>"
									+"<prodImg>%s</prodImg>"
									+"<totalAmount>%s</totalAmount>"
									+"<tipsAmount>%s</tipsAmount>"
                                    + "%s"
                                    + "%s"
								  	+"</fncOrderProcessing>",
								  	merchantObj.getMerchantId(),
								  	merchantObj.getTerminalId(),
								  	UDID,
								  	prodDesc,
								  	(productBitmap == null) ? null : ProcessingManager.convertImageTo64Base(productBitmap),
							  		String.valueOf(currentTransaction.getAmount()),
								  	String.valueOf(currentTransaction.getAmountOther()),
                                    strXmlItemsList,
								  	"<customerInfo xsi:nil=\"true\"/>");
		
		String
			sendParam = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
								    + "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
								    + "<soapenv:Body>"
								    + "%s" 
								    + "</soapenv:Body>"
								    + "</soapenv:Envelope>",
								    param);
		
		Log.i(TAG, "Request = " + sendParam);
		
		
		new ConnectUtil()
		.with(getApplicationContext())
		.load(urlString)
		.addHeader("soapaction", "http://webService/fncOrderProcessing")
		.addHeader("Content-Type", "text/xml; charset=utf-8")
		.setStringBody(sendParam)
		.asString()
		.setCallback(new ConnectUtilCallback() {
			
			@Override
			public void onCompleted(Exception e, Object data) {
				if(e!=null){
					e.printStackTrace();
					strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
					TransactionFailed();
				}else {
					String result = (String) data;
					Log.i(TAG, "Response = "+result);
					HashMap<String, String> orderPrcoessResult = ParserManager.parseOrder(result);
					mTrxId = orderPrcoessResult.get("MTrx");
					// A missing MTrx is reported as a generic host error. An MTrx of "0" is a
					// rejection that carries the host's own error code and description.
					if(mTrxId!=null){
							if(mTrxId.equals("0")){
								Log.i(TAG, "Mtrx is 0");
								strResponseCode = orderPrcoessResult.get("errorCode");
								strResponseMessage = orderPrcoessResult.get("errorDesc");
								Log.i(TAG, "Order Processing Failed");
								TransactionFailed();
							}else{
								Log.i(TAG, "Mtrx is "+mTrxId);
								if(!isCancelQueryRequest){
									if(isRefundTran){
										// The record is saved with placeholder ids and response
										// code "XX" before payment. IONQueryRequest reads the
										// master transaction id back from currentTransaction.
										currentTransaction.setTranId("000000");
										currentTransaction.setmTrxId(mTrxId);
										currentTransaction.setOrderId(mTrxId);
										currentTransaction.setSaleDateTime(new Date());
										currentTransaction.setTraceNo(mTrxId);
										currentTransaction.setResponseCode("XX");
										new MasterTrans(getApplication()).addMasterTransData(currentTransaction);
										IONGeneralPaymentRequest();
									}else{
										// Only sales reset the origin id. A refund keeps the one
										// it already has.
										currentTransaction.setOriginId("000000");
										currentTransaction.setTranId("000000");
										currentTransaction.setmTrxId(mTrxId);
										currentTransaction.setOrderId(mTrxId);
										currentTransaction.setSaleDateTime(new Date());
										currentTransaction.setTraceNo(mTrxId);
										currentTransaction.setResponseCode("XX");
										new MasterTrans(getApplication()).addMasterTransData(currentTransaction);
										
										// Only profile 19 with the voucher flag set uses the QR
										// pay endpoint. All other cases, including every refund,
										// go through the general payment request.
										if(paymentProfileID.equals("19") && isMPAYVoucher) IONPaymentRequest();
										else IONGeneralPaymentRequest();
									}
								}
							} 
					}else {
						strResponseMessage = "MPAY HOST ERROR";
						Log.i(TAG, "Order Processing Failed");
						TransactionFailed();
					}
				}
			}
		})
		.execute();
	}
		
	private void IONPaymentRequest() {
		Log.i(TAG, "ION PAYMENT REQUEST");
		
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRPayURL);
		Log.i(TAG, "URL IS "+urlString);
		
		// get(0) needs at least one merchant row. The null check below only handles a null first
		// entry.
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		
		if(merchantObj!=null){
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
			jsonObj.addProperty("pymt_profile_id", paymentProfileID);
			jsonObj.addProperty("identity_code", scanResult);
			jsonObj.addProperty("identity_code_type", "qrcode");
			
			Log.i(TAG, "REQUEST = "+jsonObj.toString());
			
			// No callback is set, so the reply to this call is never read. The result is learned
			// by polling with IONQueryRequest.
			new ConnectUtil()
			.with(getApplicationContext())
			.load(urlString)
			.setJsonObjectBody(jsonObj)
			.asJsonObject()
			.execute();
			
			// Waits 4000 ms so the host has time to handle the payment before the first query.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "QUERY REQUEST START");
					IONQueryRequest();
				}
			}, QUERY_START_DELAY_MS);
		}else {
			strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
			Log.i(TAG, "No Merchant Profile");
			TransactionFailed();
		}
	}
	
	protected void IONQueryRequest() {
		Log.i(TAG, "ION QUERY REQUEST");
		String urlString;
		// The manual flag switches to a different query endpoint. The request body is the same for
		// both.
		if(isManualQueryRequired){
			urlString = new CustomUrl(getApplicationContext())
							.getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRManualQueryURL);
		}else urlString = new CustomUrl(getApplicationContext())
							.getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);
		Log.i(TAG, "URL IS "+urlString);
		
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
		jsonObj.addProperty("pymt_profile_id", paymentProfileID);
		// Refund takes precedence over void if both flags are set. Otherwise the query is sent as
		// a sale.
		if (isRefundTran) {
			jsonObj.addProperty("transaction_type", "refund");
		} else if (isCancelTran) {
			jsonObj.addProperty("transaction_type", "void");
		} else {
			jsonObj.addProperty("transaction_type", "sale");
		}

		
		Log.i(TAG, "REQUEST = "+jsonObj.toString());
		
		// Cancels any query still in flight so only one is outstanding. Its late callback is then
		// dropped by the guard below.
		if(QueryReq!=null){
			QueryReq.cancel();
			QueryReq = null;
		}
		
		QueryReq = new ConnectUtil()
				               		  .with(getApplicationContext())
				               		  .load(urlString)
				               		  .setJsonObjectBody(jsonObj)
				               		  .asJsonObject()
				               		  .setCallback(new ConnectUtilCallback() {
				               			   
				               			   @Override
				               			   public void onCompleted(Exception e,Object data) {
				               				   
				               				   // Responses are ignored once a cancel is flagged, or
				               				   // when the current request has been cancelled or
				               				   // cleared.
				               				   if(!isCancelQueryRequest && QueryReq!=null && !QueryReq.isCancelled()){
				               					   
				               					 if (e!=null) {
						               						e.printStackTrace();
						               						strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
						               						TransactionFailed();
				               					 }else {
				               						
				               						// This outer if has no braces. The first else pairs
				               						// with the retry-count check, and the final else
				               						// pairs with data == null.
				               						if (data==null)
				               							if (queryRetryCount == 3) {
				               								strResponseMessage = "MPAY HOST ERROR";
				               								Log.i(TAG, "QUERY REQUEST FAILED");
				               								TransactionFailed();
			               								}else{
			               									queryRetryCount++;
			               									//Repeat triggering query after a period of time
			               									new Handler().postDelayed(new Runnable() {
																	
																	@Override
																	public void run() {
																		Log.i(TAG, "4000 GONE, TRIGGER QUERY");
																		IONQueryRequest();
																	}
																}, QUERY_RETRY_TIME_MS);
			               								}
				               						else {
														// A non-null response resets the counter before the
														// result is handed to processQueryResponse.
														queryRetryCount = 0;
														JsonObject mJsonObj = (JsonObject) data;
														processQueryResponse(mJsonObj);
				               						}
				               					 }
				               					 
				               				   }
				               			   }
				               		  }).execute();
	}

    /**
     * Voids a QR sale by reloading its row through the origin id. A row that is already voided or
     * missing ends in a dialog that exits. Tran name types 5 and 6 go to LoyaltyGiftProcessing,
     * and all others are sent to the centralized QR URL.
     */
    private void IONCancelRequest() {
        initializeTranType();

        Log.i(TAG, "ION CANCEL REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRCentralizeQRURL);

        Log.i(TAG, "URL IS " + urlString);

        // Only the first matching row is used. An empty list shows "Transaction not found."
        ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithMtrxId(currentTransaction.getOriginId());

        if (transList.size() > 0) {
            currentTransaction = transList.get(0);

            // Sub types "02" and "42" are the ones this method writes when voiding, so such rows
            // are not voided a second time.
            if (
                    (currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") ||
                            currentTransaction.getSubType().equals("42"))) ||
                    (currentTransaction.getTranType().equals("0400") && currentTransaction.getSubType().equals("00"))
                    ) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(false);
                alert.setTitle("Warning");
                alert.setMessage("Transaction has been voided.");
                Log.i(TAG, "onClick: void masuk sini kah 3");
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                clearAndExit();
                            }
                        });
                alert.show();
            } else {
                if (currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY || currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD) {
                    if (currentTransaction.getSubType().equals("02")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setCancelable(false);
                        alert.setTitle("Warning");
                        alert.setMessage("Transaction has been voided.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        clearAndExit();
                                        Log.i(TAG, "onClick: void masuk sini kah 2");
                                    }
                                });
                        alert.show();
                    } else {
                        // The same object is handed over through Util.currentTranObj, so every
                        // edit made here is what LoyaltyGiftProcessing receives.
                        currentTransaction.setResponseCode("XX");

                        Intent intent = new Intent(this, LoyaltyGiftProcessing.class);
                        intent.putExtra("paymentProfileID", "19");
                        intent.putExtra("activity", "TranDetail");
                        intent.putExtra("TransType", "VOID");

                        Util.currentTranObj = currentTransaction;
                        // The void reuses the sale row. Its sub type becomes "02" and its origin
                        // id points to the sale's own mTrxId.
                        Util.currentTranObj.setSubType("02");
                        Util.currentTranObj.setOriginId(currentTransaction.getmTrxId());

                        String latitude = Double.toString(lat);
                        String longitude = Double.toString(lng);

                        // Passed as "lat,lng" with no rounding, e.g. 3.139 and 101.6869 give
                        // "3.139,101.6869".
                        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);

                        startActivity(intent);

                        finish();
                    }
                } else {
                    currentTransaction.setResponseCode("XX");
                    currentTransaction.setTranType("0200");
                    // Sub type "00" becomes "02" and any other sub type becomes "42". The row
                    // keeps its mTrxId, and its origin id is set to that same id.
                    currentTransaction.setSubType(currentTransaction.getSubType().equals("00") ? "02" : "42");
                    currentTransaction.setOriginId(currentTransaction.getmTrxId());
                    // Shows the full amount being voided, e.g. amount 10.00 plus other 2.50 plus
                    // cash back 0 gives "MYR 12.50".
                    tvAmount.setText(String.format("%s %.2f", "MYR", (currentTransaction.getAmount() + currentTransaction.getAmountOther() + currentTransaction.getCashBack())));

                    Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
                    // ANDROID_ID is used both inside the checksum and as the uuid field, so the
                    // two always match.
                    String UDID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
                    // The hash covers these values in exactly this order with no separators.
                    // Changing the order or any value changes the checksum that is sent.
                    String checkSum = currentTransaction.getmTrxId() + merchantObj.getTerminalId() + paymentProfileID + "VOID" + UDID + "CENTRALIZEQRSERVICE";
                    String checkSumHash = genSecureHash("SHA-256", checkSum);
                    if (merchantObj != null) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
                        jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
                        jsonObj.addProperty("payment_profile_id", paymentProfileID);
                        jsonObj.addProperty("transaction_type", "VOID");
                        jsonObj.addProperty("uuid", UDID);
                        // identity_code_type is added only when the transaction's own payment
                        // profile id is "11".
                        if ((currentTransaction.getPaymentProfileID() != null && !currentTransaction.getPaymentProfileID().isEmpty()) && currentTransaction.getPaymentProfileID().equals("11")) {
                            jsonObj.addProperty("identity_code_type", "qrcode");
                        }
                        jsonObj.addProperty("checksum", checkSumHash);

                        Log.i(TAG, "REQUEST = " + jsonObj.toString());

                        new ConnectUtil().with(getApplicationContext()).load(urlString)
                                .setJsonObjectBody(jsonObj)
                                .asJsonObject().setCallback(new ConnectUtilCallback() {
                            @Override
                            public void onCompleted(Exception e, Object data) {
                                // Once the query is cancelled, a late response is ignored entirely
                                // and nothing is saved or shown.
                                if (!isCancelQueryRequest) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                        TransactionFailed();
                                    } else {
                                        // A null body without an error does not fail the void.
                                        // Instead, a general query is made after 4 seconds.
                                        if (data == null) {
                                            new Handler().postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Log.i(TAG, "4000 GONE, TRIGGER QUERY");

                                                    IONGeneralQueryRequest();
                                                }
                                            }, QUERY_RETRY_TIME_MS);
                                        } else {
                                            JsonObject result = (JsonObject) data;

                                            Log.i(TAG, "RESPONSE = " + result.toString());

                                            // "00" goes to query response handling and "02" fails
                                            // the void. Any other code, including a missing one,
                                            // falls back to a general query.
                                            if (result.has("response_code") &&
                                                    result.get("response_code").getAsString().equals("00")) {

                                                proceedGeneralQueryResponse(result);
                                            } else if (result.has("response_code") &&
                                                    result.get("response_code").getAsString().equals("02")) {

                                                if (result.has("response_message"))
                                                    strResponseMessage = result.get("response_message").getAsString();
                                                else
                                                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";

                                                currentTransaction.setResponseCode("FF");
                                                currentTransaction.setResponseMessage(strResponseMessage);

                                                // During cancellation the row is saved as "00" after
                                                // resetVoidToDefault, so the sale keeps an approved
                                                // code rather than "FF".
                                                if (!isCancelTran)
                                                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                                                else {
                                                    currentTransaction.setResponseCode("00");
                                                    resetVoidToDefault();
                                                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                                                }
                                                TransactionFailed();
                                            } else {
                                                IONGeneralQueryRequest();
                                            }
                                        }
                                    }
                                }
                            }
                        }).execute();
                    } else {
                        strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

                        Log.i(TAG, "No Merchant Profile");

                        TransactionFailed();
                    }
                }
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("Warning");
            alert.setMessage("Transaction not found.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            clearAndExit();
                        }
                    });
            alert.show();
        }
    }

    /**
     * The submit response is never read, so the outcome always comes from IONQueryRequest 4
     * seconds later. This happens only when a merchant record exists.
     */
    private void IONRefundRequest() {
        Log.i(TAG, "ION REFUND REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRSubmitRefundURL);

        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        String UDID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);

        if (merchantObj != null) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
            jsonObj.addProperty("mpay_tid", merchantObj.getTerminalId());
            // Key names here (mpay_tid, pymt_profile_id, UUID) differ from the void request and
            // must match what this URL expects.
            jsonObj.addProperty("pymt_profile_id", paymentProfileID);
            jsonObj.addProperty("UUID", UDID);
            jsonObj.addProperty("original_mastertrxid", currentTransaction.getOriginId());

            Log.i(TAG, "REQUEST = " + jsonObj.toString());

            new ConnectUtil().with(getApplicationContext()).load(urlString)
                    .setJsonObjectBody(jsonObj)
                    .asJsonObject().execute();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "QUERY REQUEST START");
                    IONQueryRequest();
                }
            }, QUERY_START_DELAY_MS);
        } else {
            strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

            Log.i(TAG, "No Merchant Profile");

            TransactionFailed();
        }
    }

    /**
     * Routes a query response to a handler by bank_id. An unlisted or absent bank_id fails the
     * transaction, with any response_message appended in upper case.
     */
    private void processQueryResponse(JsonObject result) {
        Log.i(TAG, "RESPONSE: " + result.toString());

        // Once this flag is true it is not read from later responses, so a later false never
        // clears it.
        if(!isManualQueryRequired && result.has("is_manual_required"))
            isManualQueryRequired = result.get("is_manual_required").getAsBoolean();

        if((result.has("bank_id"))) {
            String bankID = result.get("bank_id").getAsString();

            if (bankID.equals("17")) {
                proceedWeChatPayQueryResponse(result);
            } else if (bankID.equals("11")) {
                proceedAlipayQueryResponse(result);
            } else if (bankID.equals("19")) {
                proceedMPAYVoucherQueryResponse(result);
            } else if (bankID.equals("16")) {
                proceedBoostQueryResponse(result);
            } else if (bankID.equals("20")) {
                proceedTnGQueryResponse(result);
            }
            else if (bankID.equals("21")) {
                proceedMBBQRPAYQueryResponse(result);
            }
            else {
                strResponseMessage = "UNHANDLED TRANSACTION";

                if (result.has("response_message"))
                    strResponseMessage = strResponseMessage + ". " + result.get("response_message").getAsString().toUpperCase();

                // The row is deleted only outside cancellation. While cancelling, it is kept.
                if (!isCancelTran) {
                    new MasterTrans(getApplicationContext()).deleteMasterTransData(currentTransaction.getmTrxId());
                }
                TransactionFailed();
            }
        }
        else {
            strResponseMessage = "UNKNOWN TRANSACTION";

            if (result.has("response_message"))
                strResponseMessage = strResponseMessage + ". " + result.get("response_message").getAsString().toUpperCase();

            if (!isCancelTran) {
                new MasterTrans(getApplicationContext()).deleteMasterTransData(currentTransaction.getmTrxId());
            }
            TransactionFailed();
        }
    }

	private void proceedWeChatPayQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_WECHAT);

		if(result.has("response_result"))
		{
			String responseResult = result.get("response_result").getAsString();

			if(isRefundTran)
			{
				if(responseResult.equals("SUCCESS"))
				{
					currentTransaction.setResponseCode("00");
					currentTransaction.setRefNo(result.get("transaction_id").getAsString());

					//Insert transaction time
					Date trans_date;
					try {
						trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
					} catch (Exception e) {
						trans_date = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(trans_date);

					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					if(result.has("openid"))
						currentTransaction.setUserAccID(result.get("openid").getAsString());

					if(result.has("total_fee_MYR"))
						currentTransaction.setTranAmount1(result.get("total_fee_MYR").getAsString());

					if(result.has("currency1"))
						currentTransaction.setTranCurrency1(result.get("currency1").getAsString());

					if(result.has("rate_USD"))
						currentTransaction.setExchangeRate1(result.get("rate_USD").getAsString());

					if(result.has("total_fee_USD"))
						currentTransaction.setTranAmount2(result.get("total_fee_USD").getAsString());

					if(result.has("currency2"))
						currentTransaction.setTranCurrency2(result.get("currency2").getAsString());

					if(result.has("rate_CNY"))
						currentTransaction.setExchangeRate2(result.get("rate_CNY").getAsString());

					if(result.has("total_fee_CNY"))
						currentTransaction.setTranAmount3(result.get("total_fee_CNY").getAsString());

					if(result.has("currency3"))
						currentTransaction.setTranCurrency3(result.get("currency3").getAsString());

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionSuccess();
				}
				else if(responseResult.equals("PROCESSING"))
				{
					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					//invoke query request after 4 seconds
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, QUERY_RETRY_TIME_MS);
				}
				else if(responseResult.equals("REFUNDCLOSE"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionFailed();
				}
				else if(responseResult.equals("CHANGE"))
				{
					strResponseMessage = "CHANGE REQUEST";

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionFailed();
				}
				else if(responseResult.equals("MPAYFAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR"))
				{
					strResponseMessage = responseResult;

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("FAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else
				{
					strResponseMessage = "VENDOR HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}

			}
			else
			{
				if(responseResult.equals("SUCCESS"))
				{
					currentTransaction.setResponseCode("00");
					currentTransaction.setRefNo(result.get("transaction_id").getAsString());

					//Insert transaction time
					Date trans_date;
					try {
						trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
					} catch (Exception e) {
						trans_date = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(trans_date);

					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					if(result.has("openid"))
						currentTransaction.setUserAccID(result.get("openid").getAsString());

					if(result.has("total_fee_MYR"))
						currentTransaction.setTranAmount1(result.get("total_fee_MYR").getAsString());

					if(result.has("currency1"))
						currentTransaction.setTranCurrency1(result.get("currency1").getAsString());

					if(result.has("rate_USD"))
						currentTransaction.setExchangeRate1(result.get("rate_USD").getAsString());

					if(result.has("total_fee_USD"))
						currentTransaction.setTranAmount2(result.get("total_fee_USD").getAsString());

					if(result.has("currency2"))
						currentTransaction.setTranCurrency2(result.get("currency2").getAsString());

					if(result.has("rate_CNY"))
						currentTransaction.setExchangeRate2(result.get("rate_CNY").getAsString());

					if(result.has("total_fee_CNY"))
						currentTransaction.setTranAmount3(result.get("total_fee_CNY").getAsString());

					if(result.has("currency3"))
						currentTransaction.setTranCurrency3(result.get("currency3").getAsString());

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionSuccess();
				}
				else if(responseResult.equals("REFUND") || responseResult.equals("NOTPAY"))
				{
					strResponseMessage = "TRANSACTION ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else if(responseResult.equals("USERPAYING"))
				{
					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							tvMessage.setText("Waiting Buyer Action");
						}
					});

					//invoke query request after 4 seconds
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, QUERY_RETRY_TIME_MS);

				}
				else if(responseResult.equals("CLOSED") || responseResult.equals("REVOKED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else if(responseResult.equals("MPAYFAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR"))
				{
					strResponseMessage = responseResult;

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("FAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else
				{
					strResponseMessage = "VENDOR HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
			}
		}
		else
		{
			strResponseMessage = "MPAY HOST ERROR";

			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
	}

	private void proceedBoostQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);

		Merchant MerchantDBObj = new Merchant(getApplicationContext());
		Merchant merchantObj = MerchantDBObj.getMerchantData().get(0);
		Bank BankDBObj = new Bank(getApplicationContext());
		Bank bankObj = BankDBObj.selectBankById("16");

		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");

		String mpayTranStatus = result.get("response_result").getAsString();

		if(mpayTranStatus.equalsIgnoreCase("success"))
		{
			currentTransaction.setResponseCode("00");
			currentTransaction.setResponseMessage("Approved");
			currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());

			if(isCancelTran)
			{
				currentTransaction.setTranTypeString("Boost-Void");
				currentTransaction.setVoidRefNo(result.get("boost_ref_num").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date voidConvertedDate;
				try {
					voidConvertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
				} catch (Exception e) {
					voidConvertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setVoidDateTime(voidConvertedDate);
			}
			else
			{
				currentTransaction.setTranTypeString("Boost-Sale");
				currentTransaction.setRefNo(result.get("boost_ref_num").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date convertedDate;
				try {
					convertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
				} catch (Exception e) {
					convertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setSaleDateTime(convertedDate);
			}

			if(result.has("transaction_type"))
				currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

			currentTransaction.setUserAccTag(result.get("customer_last4digit_msisdn").getAsString());

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionSuccess();
		}

		else if(mpayTranStatus.equalsIgnoreCase("fail") || mpayTranStatus.equalsIgnoreCase("failed"))
		{
			strResponseMessage = "TRADE FAILED";
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();

			currentTransaction.setResponseCode("FF");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

			if(!isCancelTran)
				MasterTransObj.updateMasterTransData(currentTransaction);
			else
			{
				currentTransaction.setResponseCode("00");
				resetVoidToDefault();
				MasterTransObj.updateMasterTransData(currentTransaction);
			}
			TransactionFailed();
		}
		else if(mpayTranStatus.equalsIgnoreCase("pending"))
		{
			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);

			//invoke query request after 4 seconds
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i(TAG, "4000 GONE, TRIGGER QUERY");
					IONQueryRequest();
				}
			}, QUERY_RETRY_TIME_MS);
		}
		else
		{
			strResponseMessage = "MPAY HOST ERROR";
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();

			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
	}

	private void proceedMPAYVoucherQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER);

		if(result.has("result"))
		{
			String responseResult = result.get("result").getAsString();

			if(responseResult.equalsIgnoreCase("REDEEMED"))
			{
				if(result.has("voucherlist"))
				{
					JsonArray voucherListData = result.get("voucherlist").getAsJsonArray();

					if(voucherListData.size() == 0)
					{
						strResponseCode = "ME";
						strResponseMessage = "INVALID HOST RESPONSE - 01";

						currentTransaction.setResponseCode("XX");

						MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
						MasterTransObj.updateMasterTransData(currentTransaction);
						TransactionFailed();
					}
					else
					{
						//Transaction date
						Date trans_date;
						try {
							trans_date = generalQuerySDF.parse(voucherListData.get(0).getAsJsonObject().get("redeem_date").getAsString());
						} catch (Exception e) {
							trans_date = currentTransaction.getSaleDateTime();
						}

						/*
						Voucher number	    : serial_no
						Voucher description : voucher_variant_name
						Voucher amount	    : price_amount
						Voucher currency	: price_currency
						 */
						String dataString = "";

						for(int x=0; x<voucherListData.size(); x++)
						{
							JsonObject voucherData = voucherListData.get(x).getAsJsonObject();
							//voucher number
							dataString = dataString + voucherData.get("serial_no").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("voucher_variant_name").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("price_amount").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("price_currency").getAsString() + "\u0003";
						}

						currentTransaction.setResponseCode("00");
						currentTransaction.setVoucherData(dataString);
						currentTransaction.setSaleDateTime(trans_date);

						MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
						MasterTransObj.updateMasterTransData(currentTransaction);
						TransactionSuccess();
					}
				}
				else
				{
					strResponseCode = "ME";
					strResponseMessage = "INVALID HOST RESPONSE - 02";

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
			}
			else if(responseResult.equalsIgnoreCase("PROCESSING") || responseResult.equalsIgnoreCase("PENDING"))
			{
				currentTransaction.setResponseCode("XX");

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);

				//invoke query request after 4 seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, QUERY_RETRY_TIME_MS);

			}
			else if(responseResult.equalsIgnoreCase("FAILED"))
			{
				strResponseCode = "ME";
				if(result.has("error_msg"))
					strResponseMessage = result.get("error_msg").getAsString();
				else
					strResponseMessage = "MPAY VOUCHER HOST ERROR";

				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
			else
			{
				strResponseCode = "ME";
				if(result.has("error_msg"))
					strResponseMessage = result.get("error_msg").getAsString();
				else
					strResponseMessage = "MPAY VOUCHER HOST ERROR";

				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}
		else
		{
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error";
			TransactionFailed();
		}
	}
	
	/**
	 * Alipay result codes are matched case-sensitively, except "Waiting Alipay" and
	 * "WAIT_BUYER_PAY", which ignore case.
	 */
	private void proceedAlipayQueryResponse(JsonObject result) {
		
		// This is set before the result is inspected, so it is stored even on failure paths that
		// persist the record.
		currentTransaction.setAlipay(true);
		
		// System got response
		if(result.has("result")){
			String responseResult = result.get("result").getAsString();
			Date trans_date;
			
			// Refund/Void transaction
			if(isRefundTran){
				// TRADE_SUCCESS
				if(responseResult.equals("TRADE_SUCCESS")){
					try{
						// A missing "alipay_pay_time" makes get() return null and getAsString()
						// throw. That is caught here too, so the time falls back to the existing
						// sale time.
						trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
					}catch(Exception ex){
						trans_date = currentTransaction.getSaleDateTime();
					}
					
					currentTransaction.setResponseCode("00");
					// These five fields are required. If any is absent the NullPointerException is
					// not caught, and nothing is persisted.
					currentTransaction.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
					currentTransaction.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
					currentTransaction.setExchangeRate1(result.get("exchange_rate").getAsString());
					currentTransaction.setTranAmount1(result.get("trans_amount_cny").getAsString());
					currentTransaction.setRefNo(result.get("alipay_trans_id").getAsString());
					currentTransaction.setSaleDateTime(trans_date);
					// Optional
					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					// The optional transaction_type above overrides any type string set earlier,
					// so it must stay after the other setters.
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					
					TransactionSuccess();
				}
				// TRADE_CLOSED
				else if(responseResult.equals("TRADE_CLOSED")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				// Waiting Alipay, query again later
				else if(responseResult.equalsIgnoreCase("Waiting Alipay")){
					currentTransaction.setResponseCode("XX");
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					// new Handler() binds to the calling thread's Looper and throws if that thread
					// has none. The shown code sets no limit on how often this re-query repeats.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, QUERY_RETRY_TIME_MS);
				}
				// FAILED / FAIL ( trade failed )
				else if(responseResult.equals("FAILED") || responseResult.equals("FAIL")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else{
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					TransactionFailed();
				}
			}
			// Sale transaction
			else{
				// TRADE_SUCCESS
				if(responseResult.equals("TRADE_SUCCESS")){
					try{
						trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
					}catch(Exception ex){
						trans_date = currentTransaction.getSaleDateTime();
					}
					
					currentTransaction.setResponseCode("00");
					currentTransaction.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
					currentTransaction.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
					currentTransaction.setExchangeRate1(result.get("exchange_rate").getAsString());
					currentTransaction.setTranAmount1(result.get("trans_amount_cny").getAsString());
					currentTransaction.setRefNo(result.get("alipay_trans_id").getAsString());
					currentTransaction.setSaleDateTime(trans_date);
					// Optional
					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					
					TransactionSuccess();
				}
				// TRADE_CLOSED
				else if(responseResult.equals("TRADE_CLOSED")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					// On a cancel, a closed trade means the void did not happen. The record is
					// stored as "00" after resetVoidToDefault() while the screen still reports
					// failure.
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}else{
						currentTransaction.setResponseCode("FF");
						currentTransaction.setResponseMessage(strResponseMessage);
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
				// Waiting Alipay, query again later
				else if(responseResult.equalsIgnoreCase("Waiting Alipay")){
					currentTransaction.setResponseCode("XX");
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, QUERY_RETRY_TIME_MS);
				}
				else if(responseResult.equalsIgnoreCase("WAIT_BUYER_PAY")){
					// tvMessage is a view, so it is updated on the UI thread. Unlike "Waiting
					// Alipay", this case neither sets "XX" nor persists before re-querying.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tvMessage.setText("Waiting Buyer Enter Pin");
						}
					});
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, QUERY_RETRY_TIME_MS);
				}
				// FAILED / FAIL ( trade failed )
				else if(responseResult.equals("FAILED") || responseResult.equals("FAIL")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}else{
						currentTransaction.setResponseCode("FF");
						currentTransaction.setResponseMessage(strResponseMessage);
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
				// UNKNOWN
				else{
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
			}
			
		}
		// No result attached in the response
		else{
			// Without "result" nothing is written to the stored record.
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error";
			TransactionFailed();
		}
	}
	
	private void proceedTnGQueryResponse(JsonObject result) {
		Log.i(TAG, "TnGQueryResponse");
		
		// The terminal id comes from the first merchant row, so get(0) throws if no merchant data
		// exists.
		currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_TNG);
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bankObj = new Bank(getApplicationContext()).selectBankById("20");
		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");
		
		// "response_result" is required. Without it get() returns null and getAsString() throws.
		String mpayTranStatus = result.get("response_result").getAsString();
		
		// The refund and sale branches below handle every status the same way.
		if(isRefundTran){
			if(mpayTranStatus.equalsIgnoreCase("SUCCESS")){

				currentTransaction.setResponseCode("00");
				currentTransaction.setResponseMessage("Approved");
				currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());
				
				if(isCancelTran){
					currentTransaction.setTranTypeString("TNG-Void");
					currentTransaction.setVoidRefNo(result.get("tng_ref_num").getAsString());
					// DateFormat.parse(String) reads only a leading match. Trailing text such as a
					// zone suffix is ignored, and the time is read in the device's zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date voidConvertedDate;
					try {
						voidConvertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						voidConvertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setVoidDateTime(voidConvertedDate);
				}
				else{
					currentTransaction.setTranTypeString("TNG-Sale");
					currentTransaction.setRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date convertedDate;
					try {
						convertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						convertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(convertedDate);
				}

				// Optional
				if(result.has("transaction_type"))
					currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
				
				// Optional
				if(result.has("tng_buyer_id"))
					currentTransaction.setUserAccTag(result.get("tng_buyer_id").getAsString());
				else currentTransaction.setUserAccTag("-");
				
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				
				TransactionSuccess();
			}
			else if(mpayTranStatus.equalsIgnoreCase("Failed")){
				
				strResponseMessage = "TRADE FAILED";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("FF");
				
				// A failed cancel keeps the original sale approved: "FF" is replaced by "00"
				// before saving. The failure message is not stored on the record.
				if(!isCancelTran){
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				else{
					currentTransaction.setResponseCode("00");
					resetVoidToDefault();
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				
				TransactionFailed();
			}
			else if (mpayTranStatus.equalsIgnoreCase("pending")){
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, QUERY_RETRY_TIME_MS);
			}
			else{
				
				strResponseMessage = "MPAY HOST ERROR";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				// An unrecognised status is stored as "XX", the same code a pending query uses,
				// yet the screen reports failure.
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}else{
			if(mpayTranStatus.equalsIgnoreCase("SUCCESS")){

				currentTransaction.setResponseCode("00");
				currentTransaction.setResponseMessage("Approved");
				currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());
				
				if(isCancelTran){
					currentTransaction.setTranTypeString("TNG-Void");
					currentTransaction.setVoidRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date voidConvertedDate;
					try {
						voidConvertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						voidConvertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setVoidDateTime(voidConvertedDate);
				}
				else{
					currentTransaction.setTranTypeString("TNG-Sale");
					currentTransaction.setRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date convertedDate;
					try {
						convertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						convertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(convertedDate);
				}

				// Optional
				if(result.has("transaction_type"))
					currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
				
				// Optional
				if(result.has("tng_buyer_id"))
					currentTransaction.setUserAccTag(result.get("tng_buyer_id").getAsString());
				else currentTransaction.setUserAccTag("-");
				
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				
				TransactionSuccess();
			}
			else if(mpayTranStatus.equalsIgnoreCase("Failed")){
				
				strResponseMessage = "TRADE FAILED";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("FF");
				
				if(!isCancelTran){
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				else{
					currentTransaction.setResponseCode("00");
					resetVoidToDefault();
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				
				TransactionFailed();
			}
			else if (mpayTranStatus.equalsIgnoreCase("pending")){
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, QUERY_RETRY_TIME_MS);
			}
			else{
				
				strResponseMessage = "MPAY HOST ERROR";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}
	}
	
	private void proceedMBBQRPAYQueryResponse(JsonObject result) {
		Log.i(TAG, "MBBQRPAYQueryResponse");
		
		// The terminal id comes from the first merchant row, so get(0) throws if no merchant data
		// exists.
		currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MBBQRPAY);
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bankObj = new Bank(getApplicationContext()).selectBankById("21");
		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");
		
		// "response_result" is required. Without it get() returns null and getAsString() throws.
		String mpayTranStatus = result.get("response_result").getAsString();
		
		// Both TRADE_SUCCESS and SUCCESS mean the trade succeeded
		if(mpayTranStatus.equalsIgnoreCase("TRADE_SUCCESS") || mpayTranStatus.equalsIgnoreCase("SUCCESS")){

			currentTransaction.setResponseCode("00");
			currentTransaction.setResponseMessage("Approved");
			// The full fee string, unit and all, is kept as TranAmount1.
			String amountStr = result.get("total_fee_MYR").getAsString();
			currentTransaction.setTranAmount1(amountStr);
			
			// The amount is the first token of the fee string
			String[] splitAmountStr = amountStr.trim().split("\\s+");
			// For example, "12.50 MYR" gives 12.50. A blank or non-numeric first token throws
			// NumberFormatException, because "".split yields [""].
			currentTransaction.setAmount(Double.parseDouble(splitAmountStr[0]));
			
			if(isCancelTran){
				currentTransaction.setTranTypeString("MBBQRPay -Void");
				currentTransaction.setVoidRefNo(result.get("transaction_id").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
			    Date voidConvertedDate;
				try {
					voidConvertedDate = dateFormat.parse(result.get("transaction_timestamp").getAsString());
				} catch (Exception e) {
					voidConvertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setVoidDateTime(voidConvertedDate);
			}
			else{
				currentTransaction.setTranTypeString("MBBQRPay-Sale");
				currentTransaction.setRefNo(result.get("transaction_id").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
			    Date convertedDate;
				try {
					convertedDate = dateFormat.parse(result.get("transaction_timestamp").getAsString());
				} catch (Exception e) {
					convertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setSaleDateTime(convertedDate);
			}

			// Optional
			if(result.has("transaction_type"))
				currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
			
			// save the card type
			if(result.has("channel")) {
				// The "channel" value is stored as the card type.
				currentTransaction.setCardType(result.get("channel").getAsString());
			}
			
			// Optional
			if(result.has("openid"))
				currentTransaction.setUserAccTag(result.get("openid").getAsString());
			else currentTransaction.setUserAccTag("-");
			
			if(result.has("rate1")) {
				currentTransaction.setExchangeRate1(result.get("rate1").getAsString());
			}
            if(result.has("total_fee1")) {
				// The indexes shift by one: TranAmount1 already holds total_fee_MYR, so total_fee1
				// goes to TranAmount2 and total_fee2 to TranAmount3. Exchange rates keep their own
				// numbers.
				currentTransaction.setTranAmount2(result.get("total_fee1").getAsString());
			}	
            if(result.has("rate2")) {
				currentTransaction.setExchangeRate2(result.get("rate2").getAsString());
			}
            if(result.has("total_fee2")) {
            	Log.i(TAG, result.get("total_fee2").getAsString());
				currentTransaction.setTranAmount3(result.get("total_fee2").getAsString());
			}	
            
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			
			TransactionSuccess();
		}
		else if(mpayTranStatus.equalsIgnoreCase("FAILED")){
			
			strResponseMessage = "TRADE FAILED";
			
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();
			
			currentTransaction.setResponseCode("FF");
			
			// A failed cancel keeps the original sale approved: "FF" is replaced by "00" before
			// saving.
			if(!isCancelTran){
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			}
			else{
				currentTransaction.setResponseCode("00");
				resetVoidToDefault();
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			}
			
			TransactionFailed();
		}
		else if (mpayTranStatus.equalsIgnoreCase("WAIT_BUYER_PAY")){
			// For MBB, WAIT_BUYER_PAY is the pending state. The record is stored as "XX" and
			// queried again.
			currentTransaction.setResponseCode("XX");
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "4000 GONE, TRIGGER QUERY");
					IONQueryRequest();
				}
			}, QUERY_RETRY_TIME_MS);
		}
		else{
			
			strResponseMessage = "MPAY HOST ERROR";
			
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();
			
			// An unrecognised status is stored as "XX", the same code as WAIT_BUYER_PAY, yet the
			// screen reports failure.
			currentTransaction.setResponseCode("XX");
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
		
	}

    /**
     * Handles only sub types 02 and 42. Each becomes tran type 0200, with sub type 00 or 32
     * respectively. Any other sub type leaves the transaction unchanged.
     */
    private void resetVoidToDefault() {
        if (currentTransaction.getSubType().equals("02")) {
            currentTransaction.setTranType("0200");
            currentTransaction.setSubType("00");
        } else if (currentTransaction.getSubType().equals("42")) {
            currentTransaction.setTranType("0200");
            currentTransaction.setSubType("32");
        }
    }

    /*
     * Display the appropriate transaction summary depending on the payment
     * profile/provider
     */
    private void setupTransactionSummary() {
        // WeChat
        if (paymentProfileID.equals("17")) {
            // Only the first and third amount rows stay visible. Both rate rows are hidden even
            // though their text is filled in below.
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            tvChannel.setText("WECHAT PAY");
            tvAmtText1.setText("Amount (MYR)");
            tvAmtText3.setText("Amount (CNY)");
            tvBuyerAccount.setText(currentTransaction.getUserAccID());
            tvAmt1.setText(currentTransaction.getTranAmount1());
            tvRate1.setText("1 MYR = " + currentTransaction.getExchangeRate1() + " USD");
            tvAmt2.setText(currentTransaction.getTranAmount2());
            tvRate2.setText("1 USD = " + currentTransaction.getExchangeRate2() + " CNY");
            tvAmt3.setText(currentTransaction.getTranAmount3());
            tvTrxnID.setText(currentTransaction.getRefNo());
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
        // AliPay
        else if (paymentProfileID.equals("11")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("ALIPAY");
            tvAmtText1.setText("Amount (MYR)");
            tvAmtText2.setText("Amount (CNY)");
            // The MYR amount comes from getAmount, formatted to two decimals: 12.5 shows as
            // "12.50". The CNY row shows TranAmount1 unchanged.
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));
            tvAmt2.setText(currentTransaction.getTranAmount1());
            tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            tvRate1.setText("1 MYR = " + currentTransaction.getExchangeRate1() + " CNY");
            tvTrxnID.setText(currentTransaction.getRefNo());
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
        // BOOST
        else if (paymentProfileID.equals("16")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("BOOST");
            tvAmtText1.setText("Amount (MYR)");
            // BOOST always prefixes the account tag with "*". TNG and QRPay show the tag as is, or
            // "-" when it is null.
            tvBuyerAccount.setText("*" + currentTransaction.getUserAccTag());
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            // A cancelled transaction shows the void reference and void time instead of the sale
            // reference and sale time. The same rule applies to the TNG and QRPay branches.
            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }

        }
        // MPAY VOUCHER
        else if (paymentProfileID.equals("19")) {
            summaryLayout.setVisibility(View.GONE);
            voucherLayout.setVisibility(View.VISIBLE);
            tvSummarySubtitle.setText("Voucher Summary");
            // Fields are split on the control character 3 and read four at a time. Each group
            // becomes three lines, with the fourth field printed before the third on the last
            // line. For example, "a","b","c","d" gives "a", "b" and "d c". Groups after the first
            // are set off by a blank line.
            String[] voucherData = currentTransaction.getVoucherData().split(String.valueOf((char) 3));
            String voucherListString = "";
            for (int x = 0; x < voucherData.length; x += 4) {
                if (x != 0)
                    voucherListString += "\n";
                voucherListString += voucherData[x] + "\n";
                voucherListString += voucherData[x+1] + "\n";
                voucherListString += voucherData[x+3] + " " + voucherData[x+2] + "\n";
            }
            tvVoucherList.setText(voucherListString);
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
            tvVoucherTime.setText(dateTime);
        }
        // MPAY TNG
        else if (paymentProfileID.equals("20")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("TNG eWallet");
            tvAmtText1.setText("Amount (MYR)");
            if (currentTransaction.getUserAccTag() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            else
                tvBuyerAccount.setText("-");
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }
        }
        // MPAY mBB QRPay
        else if (paymentProfileID.equals("21")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("MBB QRPay");
            tvAmtText1.setText("Amount (MYR)");
            if (currentTransaction.getUserAccTag() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            else
                tvBuyerAccount.setText("-");
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }
        }
    }

    /*
     * Setup the general transaction summary based on received data (if redeem voucher,
     * display the data differently)
     */
    private void setupGeneralTransactionSummary() {
        if (paymentProfileID.equals("19")) {
            summaryLayout.setVisibility(View.GONE);
            voucherLayout.setVisibility(View.VISIBLE);
            tvSummarySubtitle.setText("Voucher Summary");
            String[] voucherData = currentTransaction.getVoucherData().split(String.valueOf((char) 3));
            String voucherListString = "";
            // Same voucher layout as in setupTransactionSummary: four fields per group, three
            // lines out, the fourth field shown before the third, and a blank line between groups.
            for (int x = 0; x < voucherData.length; x += 4) {
                if (x != 0)
                    voucherListString += "\n";
                voucherListString += voucherData[x] + "\n";
                voucherListString += voucherData[x+1] + "\n";
                voucherListString += voucherData[x+3] + " " + voucherData[x+2] + "\n";
            }
            tvVoucherList.setText(voucherListString);
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
            tvVoucherTime.setText(dateTime);
        }
        else {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText(currentTransaction.getTransChannel());
            tvAmtText1.setText("Amount (MYR)");
            // TranAmount1 is parsed as a number and redrawn with two decimals, so "10" shows as
            // "10.00". A non-numeric value throws NumberFormatException here.
            tvAmt1.setText(String.format("%.2f", Double.parseDouble(currentTransaction.getTranAmount1())));
            tvAmtText2.setText("Amount (CNY)");
            tvAmt2.setText(currentTransaction.getTranAmount2());
            tvTrxnID.setText(currentTransaction.getRefNo());
            // The exchange rate is shown as received, without the "1 MYR = ..." wrapper used in
            // the per-profile summary.
            tvRate1.setText(currentTransaction.getExchangeRate1());
            // A null buyer account shows "-" rather than leaving the previous text in place.
            if (currentTransaction.getUserAccID() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccID());
            else
                tvBuyerAccount.setText("-");
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
    }

    private void TransactionSuccess() {
        // The flag is set on the calling thread before any UI work is queued, so it is already
        // true while the summary is still being drawn.
        isSuccessfulTransaction = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only run() of this Thread object is used, and runOnUiThread calls it on the UI
                // thread. It is never started as a separate thread, so the view calls below stay
                // on the UI thread.
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setupGeneralTransactionSummary();

                        if (startAnimation != null) {
                            startAnimation.stop();
                        }

                        if (isMPAYVoucher) {
                            summaryMessage.setText("REDEEMED SUCCESSFULLY");
                            summaryButton.setText("DONE");
                        }
                        else {
                            summaryMessage.setText("TRADE SUCCESS");
                            summaryButton.setText("PAYMENT DONE");
                        }

                        // This runs after the voucher/trade texts, so a void overwrites them. A
                        // void also takes precedence over a refund, because the refund text is set
                        // only when isCancelTran is false.
                        if (isCancelTran) {
                            summaryMessage.setText("VOID SUCCESS");
                            summaryButton.setText("DONE");
                        } else {
                            if (isRefundTran) {
                                summaryMessage.setText("REFUND SUCCESS");
                                summaryButton.setText("DONE");
                            }
                        }

                        processingLayout.setVisibility(View.GONE);
                        // A resource ID of 0 clears the background, which drops the processing
                        // animation drawable from the view.
                        processingImage.setBackgroundResource(0);

                        // When Util.isUrlScheme is set, the summary is drawn but kept invisible,
                        // and clearAndExit is called straight away.
                        if (Util.isUrlScheme) {
                            transSummaryLayout.setVisibility(View.INVISIBLE);
                            Log.i(TAG, "run: notion masuk sini?");
                            clearAndExit();
                        }
                        else {
                            transSummaryLayout.setVisibility(View.VISIBLE);
                            Log.i(TAG, "run: notion 2 masuk sini?");
                        }
                    }
                }));
            }
        }).start();
    }

    private void TransactionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation is stopped only if one was created, so this path works even when
                // processing never started it.
                if (startAnimation != null) {
                    startAnimation.stop();
                }

                // The status layout replaces the processing layout. The summary layout is not made
                // visible on this path.
                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);
                processingImage.setBackgroundResource(0);

                statusImage.setImageResource(R.drawable.ico_payment_declined);
                statusButton.setText("BACK TO POS");
                // A non-empty response message is shown in upper case. An empty or missing message
                // falls back to the generic redeem or transaction failure text.
                if (strResponseMessage != null && !"".equals(strResponseMessage))
                    statusMessage.setText(strResponseMessage.toUpperCase());
                else {
                    if (isMPAYVoucher)
                        statusMessage.setText("REDEEM FAILED");
                    else
                        statusMessage.setText("TRANSACTION FAILED");
                }
            }
        });
    }

    /**
     * Called again from every retry prompt. A non-null scanResult skips scanning and goes straight
     * to processing.
     */
    private void startScanningCode() {
        //A result is already available, process it
        if (this.scanResult != null) {

            //Retrieving the origin transaction
            if (this.isRetrieveOrigin) {
                // The flag is cleared before use, so only one scan is taken as the origin.
                // setOriginId needs currentTransaction to be set beforehand for cancel and refund.
                this.isRetrieveOrigin = false;
                if (isCancelTran || isRefundTran) {
                    currentTransaction.setOriginId(this.scanResult);
                }
            }

            //If its a demo, bypass
            if (Util.isDemo) {
                // Demo mode skips startContactingQRProcess and all ION requests.
                QROfflineDemo();
            } else {

                //Starting the contacting QR Process
                startContactingQRProcess();

                // With isQRIDRequired set, the payment profile is fetched first, and cancel or
                // validate is not sent from here.
                if (this.isQRIDRequired) {
                    IONGetPaymentProfile();
                } else {
                    // If its a cancel transaction
                    if (isCancelTran)
                        IONCancelRequest();
                    else
                        IONValidateRequest();
                }
            }
            //Using the WizarPOS built-in scanner
        } else if (Util.isWizarPOSTerminal && !isBypassWizarPos) {
            //Calling the wizar pos scanner
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The progress dialog is dismissed first and the scanner opens 100 ms later. The scan
            // result comes back synchronously from getQRScanResult.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Bring up the popup window
                    WizarPosScanner.ScanObject scanObject;
                    //Display MPAYVoucher text for MPAYVoucher process
                    if (isMPAYVoucher) {
                        scanObject = Util.wizarScanner.getQRScanResult("Scan MPayVoucher QR to Redeem");
                    } else {
                        scanObject = Util.wizarScanner.getQRScanResult("Scan QR Code Within the Frame");
                    }

                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                    }
                    // The text is stored in the field because the no-argument overload reads it
                    // from there.
                    if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.SUCCESS) {
                        scanResult = scanObject.getTextResult();
                        scanResultProcessing();
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.DENIED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                                alert.setCancelable(true);
                                alert.setMessage("Do you want to cancel the scan?");
                                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish() only schedules closing, so clearAndExit still
                                        // runs after it.
                                        finish();
                                        clearAndExit();
                                        Log.i(TAG, "onClick: jalan sini kah 2");
                                    }
                                });
                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.i(TAG, "onClick: jalan sini kah 3");
                                        startScanningCode();
                                    }
                                });
                                alert.show();
                            }
                        });
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.UNKNOWN) {
                        Log.i(TAG, "Bypassing WZ Scanner");
                        // From now on startScanningCode skips the WizarPOS branch and opens ZXing,
                        // because scanResult is still null here. The flag is never cleared in this
                        // class.
                        isBypassWizarPos = true;
                        startScanningCode();
                    } else if (scanObject.getScanResult() == WizarPosScanner.ScanStatusCode.ERROR) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                                // Not cancelable, so the user must choose either to retry or to
                                // close.
                                alert.setCancelable(false);
                                alert.setMessage("Error occurred while scanning. Do you want to try again?");
                                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startScanningCode();
                                    }
                                });
                                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }

                }
            }, 100);
        } else {
            //Using ZXing scanner
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt("Scan QR Here");
            integrator.setCameraId(0); // Set default to rear camera
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(true);
            // The result arrives in onActivityResult.
            integrator.initiateScan();
        }
    }

    /**
     * Manual entry path. An empty entry gives "" rather than null, so it is processed as a code
     * and never reaches the "Scan cancelled" prompt.
     */
    public void barCodeScanner() {
        //Bring up the popup window
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Input QR Code");

        //Input box
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        //Click positive button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanResult = input.getText().toString();
                scanResultProcessing(scanResult);
            }
        });

        //Click negative button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Dismiss the dialog
                dialog.cancel();
                // Cancel closes the activity directly without offering a rescan.
                finish();
            }
        });

        //Show the dialog
        builder.show();
    }

    public void scanResultProcessing(String scanResult) {
        if (scanResult != null) {
            Log.i(TAG, "WZ Scan Data: " + scanResult);
            // Matches are case-sensitive substrings found anywhere in the text, and they are
            // checked before any ';' split.
            if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H") || scanResult.contains("Drawer")) {
                Intent intent = new Intent(QRProcessing.this, MpayProcessing.class);
                intent.putExtra("qrScanResult", scanResult);
                isMPayProcessing = true;
                startActivity(intent);
                finish();
            }
            else {
                // Retrieving data
                String[] splitData = scanResult.split(";");
                if (splitData.length == 2) {
                    isQRIDRequired = false;
                    paymentProfileID = splitData[0];
                    // The parameter hides the field, so both are reduced to the payload. The local
                    // copy is what reaches the trace lookup and setOriginId below.
                    scanResult = splitData[1];
                    this.scanResult = splitData[1];
                }
                // Written this way so that a null paymentProfileID simply fails the match.
                if ("10".equals(paymentProfileID)) {
                    Log.i(TAG, "MPAY profile: " + paymentProfileID);
                    // Only the first matching trace number is used. If none match, nothing more
                    // happens on this path: no dialog is shown and the activity stays open.
                    ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithTraceNo(scanResult);
                    //If there are tran in db, extract the data
                    if (transList.size() > 0) {
                        currentTransaction = transList.get(0);

                        //Setting global variables
                        Util.currentTranObj = currentTransaction;
                        Util.isMpayBalance = true;
                        Util.isMPBuyerVoid = true;

                        Intent intent = new Intent(QRProcessing.this, PinPadProcessing.class);
                        // The original tran type must be read into the extra before the next line
                        // overwrites it with "0200"; swapping the two lines would send "0200" as
                        // tranMode.
                        intent.putExtra("tranMode", Util.currentTranObj.getTranType());
                        Util.currentTranObj.setTranType("0200");
                        Util.currentTranObj.setTraceNo(scanResult);
                        Log.i("", "subtype is trans detail " + Util.currentTranObj.getSubType() + " traceno " + Util.currentTranObj.getTraceNo() + " tran type " + Util.currentTranObj.getTranType());

                        //Map subtype 00 to 02 and 32 to 42
                        if (Util.currentTranObj.getSubType().equals("00") || Util.currentTranObj.getSubType().equals("32")) {
                            Util.currentTranObj.setSubType(Util.currentTranObj.getSubType().replace(" ", "").equals("00") ? "02"
                                    : Util.currentTranObj.getSubType().replace(" ", "").equals("32") ? "42" : "NS");
                        }

                        String latitude = Double.toString(lat);
                        String longitude = Double.toString(lng);

                        //Full coordinates
                        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);

                        startActivity(intent);
                        finish();
                    }
                } else {

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(scanResult);
                        }
                    }

                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            }
        } else {
            //Scan cancelled
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setMessage("Scan cancelled. Do you want to try again?");
                    alert.setCancelable(true);
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    /**
     * Same routing as the String overload but on the field, which the WizarPOS path fills before
     * calling.
     */
    public void scanResultProcessing() {
        if (scanResult != null) {
            Log.i(TAG, "WZ Scan Data: " + scanResult);
            if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H") || scanResult.contains("Drawer")) {
                Intent intent = new Intent(QRProcessing.this, MpayProcessing.class);
                intent.putExtra("qrScanResult", scanResult);
                isMPayProcessing = true;
                startActivity(intent);
                finish();
            }
            else {
                // Retrieving data
                String[] splitData = scanResult.split(";");
                if (splitData.length == 2) {
                    isQRIDRequired = false;
                    paymentProfileID = splitData[0];
                    // This writes the field itself, as the String overload now also does, so later
                    // reads of this.scanResult here and in the request calls see only the payload part.
                    scanResult = splitData[1];
                }
                if ("10".equals(paymentProfileID)) {
                    Log.i(TAG, "MPAY profile: " + paymentProfileID);
                    ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithTraceNo(scanResult);
                    //If there are tran in db, extract the data
                    if (transList.size() > 0) {
                        currentTransaction = transList.get(0);

                        //Setting global variables
                        Util.currentTranObj = currentTransaction;
                        Util.isMpayBalance = true;
                        Util.isMPBuyerVoid = true;

                        Intent intent = new Intent(QRProcessing.this, PinPadProcessing.class);
                        intent.putExtra("tranMode", Util.currentTranObj.getTranType());
                        Util.currentTranObj.setTranType("0200");
                        Util.currentTranObj.setTraceNo(scanResult);
                        Log.i("", "subtype is trans detail " + Util.currentTranObj.getSubType() + " traceno " + Util.currentTranObj.getTraceNo() + " tran type " + Util.currentTranObj.getTranType());

                        //Map subtype 00 to 02 and 32 to 42
                        if (Util.currentTranObj.getSubType().equals("00") || Util.currentTranObj.getSubType().equals("32")) {
                            Util.currentTranObj.setSubType(Util.currentTranObj.getSubType().replace(" ", "").equals("00") ? "02"
                                    : Util.currentTranObj.getSubType().replace(" ", "").equals("32") ? "42" : "NS");
                        }

                        String latitude = Double.toString(lat);
                        String longitude = Double.toString(lng);

                        //Full coordinates
                        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);

                        startActivity(intent);
                        finish();
                    }
                } else {

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(this.scanResult);
                        }
                    }

                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            }
        } else {
            //Scan cancelled
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setMessage("Scan cancelled. Do you want to try again?");
                    alert.setCancelable(true);
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult");
        //Processing using scanner result
        IntentResult result = IntentIntegrator
                .parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for any request code that is not the integrator's, so
        // any other result arriving here also shows the scan error prompt.
        if (result != null) {
            scanResult = result.getContents();
            // A null content means the user left the ZXing scanner without reading a code.
            if (scanResult != null) {
                Log.i(TAG, "Camera Scan Data: " + scanResult);
                // Keyword codes go to MpayProcessing. After the split, profile "10" codes are
                // handed to scanResultProcessing; every other code goes to origin capture and
                // validation.
                if (scanResult.contains("mpay888") || scanResult.contains("MPay") || scanResult.contains("KA$H") || scanResult.contains("Drawer")) {
                    Intent mIntent = new Intent(QRProcessing.this, MpayProcessing.class);
                    isMPayProcessing = true;
                    mIntent.putExtra("qrScanResult", scanResult);
                    startActivity(mIntent);
                    finish();
                } else {
                    // Retrieving data
                    String[] splitData = scanResult.split(";");
                    if (splitData.length == 2) {
                        isQRIDRequired = false;
                        paymentProfileID = splitData[0];
                        scanResult = splitData[1];
                    }
                    if ("10".equals(paymentProfileID)) {
                        scanResultProcessing();
                        return;
                    }

                    //Retrieving the origin transaction
                    if (this.isRetrieveOrigin) {
                        this.isRetrieveOrigin = false;
                        if (isCancelTran || isRefundTran) {
                            currentTransaction.setOriginId(this.scanResult);
                        }
                    }


                    //If its a demo, bypass
                    if (Util.isDemo) {
                        QROfflineDemo();
                    } else {

                        //Starting the contacting QR Process
                        startContactingQRProcess();

                        if (this.isQRIDRequired) {
                            IONGetPaymentProfile();
                        } else {
                            // If its a cancel transaction
                            if (isCancelTran)
                                IONCancelRequest();
                            else
                                IONValidateRequest();
                        }
                    }
                }
            } else {
                //Scan cancelled
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                        alert.setCancelable(true);
                        alert.setMessage("Scan cancelled. Do you want to try again?");
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startScanningCode();
                            }
                        });
                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Sending url response
                                if (Util.isUrlScheme) {
                                    // The URL scheme caller gets PAYMENT_FAILED at its failure
                                    // URL. The scheme flag is then cleared and wasUrlScheme set
                                    // before the whole task is closed.
                                    UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                                    Uri responseUri = respFormat.sendUrlResponseForPayment(currentTransaction,
                                            ResponseCode.ResponseCodeType.PAYMENT_FAILED,
                                            Util.urlSchemeRequest.getXFailure());
                                    sendResponse(responseUri);
                                    Util.isUrlScheme = false;
                                    Util.wasUrlScheme = true;
                                    finishAffinity();
                                }
                                finish();
                            }
                        });

                        alert.show();
                    }
                });

            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRProcessing.this);
                    alert.setCancelable(false);
                    alert.setMessage("Error occurred while scanning. Do you want to try again?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startScanningCode();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();
                }
            });
        }
    }

    private void IONQRIDRequest() {

        Log.i(TAG,"ION QRID REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryPaymentProfileURL);

        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("identity_code", scanResult);
        jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());

        Log.i(TAG,"REQUEST = " + jsonObj.toString());

        new ConnectUtil().with(getApplicationContext()).load(urlString).setJsonObjectBody(jsonObj).asJsonObject().setCallback(new ConnectUtilCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if(e != null){
                    e.printStackTrace();
                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                    TransactionFailed();
                } else if(result == null){
                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                    TransactionFailed();
                } else {
                    JsonObject jsonObj = (JsonObject) result;
                    Log.i(TAG,"RESPONSE = " + jsonObj.toString());

                    if(jsonObj.has("response_code") && jsonObj.get("response_code").getAsString().equals("00")){

                        if(jsonObj.has("payment_profile_id")){

                            paymentProfileID = jsonObj.get("payment_profile_id").getAsString();

                            if(paymentProfileID.equals("19") && !isMPAYVoucher){
                                strResponseMessage = "INVALID REDEMPTION PROCESS";
                                TransactionFailed();
                            } else {
                                if(isCancelTran){
                                    IONCancelRequest();
                                } else {
                                    IONValidateRequest();
                                }
                            }

                        } else {
                            strResponseMessage = "HOST QR ID ERROR";
                            if(jsonObj.has("response_message")){
                                strResponseMessage = jsonObj.get("response_message").getAsString().toUpperCase();
                            }
                            TransactionFailed();

                        }

                    } else {
                        strResponseMessage = "INVALID QR";
                        if(jsonObj.has("response_message")){
                            strResponseMessage = jsonObj.get("response_message").getAsString().toUpperCase();
                        }
                        TransactionFailed();
                    }
                }
            }
        }).execute();
    }

    private void sendResponse(Uri responseUri) {

        try {
            Log.i(TAG, responseUri.toString());

            Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Receiver Not Found");
            alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alert.show();
        }
    }

    private void printWizarCustomerReceipt(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false);

        alert.setMessage("Print Customer Copy?");

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);

                clearAndExit();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearAndExit();
            }
        });

        alert.show();
    }

    private void printHDXPosCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false);

        alert.setMessage("Print Customer Copy?");

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);

                clearAndExit();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearAndExit();
            }
        });

        alert.show();
    }

    private void printNLCustomerReceipt(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false);

        alert.setMessage("Print Customer Copy?");

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY,1,false);

                clearAndExit();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                clearAndExit();
            }
        });

        alert.show();
    }

    private void clearAndExit(){

        if(Util.isUrlScheme){
            if(Util.urlSchemeRequest.getSendReceipt()){

                if(isSuccessfulTransaction) {
                    Log.i(TAG,"clearAndExit: shocking sales 99");

                    UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                    Uri responseUri = respFormat.sendUrlResponseForPayment(currentTransaction, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
                    sendResponse(responseUri);

                } else {

                    UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                    Uri responseUri = respFormat.sendUrlResponseForPayment(currentTransaction, ResponseCode.ResponseCodeType.PAYMENT_FAILED, Util.urlSchemeRequest.getXFailure());
                    sendResponse(responseUri);
                }

                finishAffinity();

                new SessionManager(getApplicationContext()).logoutUser();

            } else {
                finish();
            }

            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0.00;
            Util.sglCurrentTranItems = null;

            Util.isUrlScheme = false;

            new SaleTranItems(mContext).deleteAllCurrentTranData("");

        } else {

            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0.00;
            Util.sglCurrentTranItems = null;

            Util.isUrlScheme = false;

            new SaleTranItems(mContext).deleteAllCurrentTranData("");

            Log.i(TAG,"clearAndExit: ada masuk sini notion?");

            finish();
        }
    }

    public void onClick(View v) {

        Button btn = (Button) v;

        if (btn.getText().equals("BACK TO POS")) {

            if(Util.isUrlScheme){
                UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                Uri responseUri = respFormat.sendUrlResponseForPayment(currentTransaction, ResponseCode.ResponseCodeType.PAYMENT_FAILED, Util.urlSchemeRequest.getXFailure());
                sendResponse(responseUri);

                Util.isUrlScheme = false;

                Util.wasUrlScheme = true;

                finishAffinity();
            }

            finish();

        } else if (btn.getText().equals("PAYMENT DONE")) {

            if(Util.isUrlScheme){
                Util.wasUrlScheme = true;
            }

            Util.currentTranObj = currentTransaction;
            Util.cvm = 3;

            if(Util.isWizarPOSTerminal){

                if(!Util.isUrlScheme){
                    PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                    printWizarCustomerReceipt();
                } else {
                    clearAndExit();
                }


            } else {
                if(Util.isHDXPOSTerminal){

                    if(!Util.isUrlScheme){
                        PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printHDXPosCustomerReceipt();
                    } else {
                        clearAndExit();
                    }

                } else {
                    if(Util.isNewlandTerminal){

                        if(!Util.isUrlScheme){
                            PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY,1,false);
                            printNLCustomerReceipt();
                        } else {
                            clearAndExit();
                        }

                    } else {

                        if(!Util.isUrlScheme){
                            Intent intent = new Intent(this, ReceiptEmail.class);
                            startActivity(intent);
                            finish();
                        } else {
                            clearAndExit();
                        }

                    }
                }
            }
        } else if(btn.getText().equals("DONE")) {

            if(Util.isUrlScheme){
                Util.wasUrlScheme = true;
            }

            Util.currentTranObj = currentTransaction;
            Util.cvm = 3;

            if(Util.isWizarPOSTerminal){

                if(!Util.isUrlScheme){
                    PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                    printWizarCustomerReceipt();
                } else {
                    clearAndExit();
                }


            } else {
                if(Util.isHDXPOSTerminal){

                    if(!Util.isUrlScheme){
                        PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printHDXPosCustomerReceipt();
                    } else {
                        clearAndExit();
                    }

                } else {
                    if(Util.isNewlandTerminal){

                        if(!Util.isUrlScheme){
                            PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY,1,false);
                            printNLCustomerReceipt();
                        } else {
                            clearAndExit();
                        }

                    } else {

                        Intent intent = new Intent(this, ReceiptEmail.class);
                        startActivity(intent);
                        finish();

                    }
                }
            }
        }
    }

    private void IONGetPaymentProfile(){

        Log.i(TAG,"ION IONGetPaymentProfile REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRPaymentProfileURL);

        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        String UUID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String checkSum = scanResult + merchantObj.getTerminalId() + UUID + "GETPAYMENTPROFILE";
        String checkSumHash = genSecureHash("SHA-256",checkSum);

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("identity_code", scanResult);
        jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
        jsonObj.addProperty("uuid",UUID);
        jsonObj.addProperty("checksum",checkSumHash);

        Log.i(TAG,"REQUEST = " + jsonObj.toString());

        new ConnectUtil().with(getApplicationContext()).load(urlString).setJsonObjectBody(jsonObj).asJsonObject().setCallback(new ConnectUtilCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {

                if(e != null){
                    e.printStackTrace();
                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                    TransactionFailed();
                } else if(result == null){
                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                    TransactionFailed();
                } else {
                    JsonObject jsonObj = (JsonObject) result;
                    Log.i(TAG,"RESPONSE = " + jsonObj.toString());

                    if(jsonObj.has("response_code") && jsonObj.get("response_code").getAsString().equals("00")) {

                        if(jsonObj.has("payment_profile_id")){

                            paymentProfileID = jsonObj.get("payment_profile_id").getAsString();

                            if(!paymentProfileID.equals("19")){
                                currentTransaction.setPaymentProfileID(paymentProfileID);
                            }

                            if(paymentProfileID.equals("19") && !isMPAYVoucher){
                                strResponseMessage = "INVALID REDEMPTION PROCESS";
                                TransactionFailed();
                            } else {
                                if(isCancelTran){
                                    IONCancelRequest();
                                } else {
                                    IONValidateRequest();
                                }
                            }

                        } else {
                            strResponseMessage = "HOST QR ID ERROR";
                            if(jsonObj.has("response_message")){
                                strResponseMessage = jsonObj.get("response_message").getAsString().toUpperCase();
                            }
                            TransactionFailed();
                        }

                    } else {
                        strResponseMessage = "INVALID QR";
                        if(jsonObj.has("response_message")){
                            strResponseMessage = jsonObj.get("response_message").getAsString().toUpperCase();
                        }
                        TransactionFailed();
                    }
                }
            }
        }).execute();
    }

    private void IONGeneralPaymentRequest() {

        Log.i(TAG,"ION IONGeneralPaymentRequest REQUEST");

        currentTransaction.setReadMode("08");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRCentralizeQRURL);

        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        String transaction_type;

        if(isRefundTran){
            transaction_type = "REFUND";
        } else {
            if(isCancelTran){
                transaction_type = "VOID";
            } else {
                transaction_type = "SALE";
            }
        }

        String UDID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        String checkSum = mTrxId + merchantObj.getTerminalId() + paymentProfileID + transaction_type + UDID + "CENTRALIZEQRSERVICE";
        String checkSumHash = genSecureHash("SHA-256",checkSum);

        if (merchantObj != null) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("mastertrxid", mTrxId);
            jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
            jsonObj.addProperty("payment_profile_id",paymentProfileID);
            jsonObj.addProperty("transaction_type",transaction_type);
            jsonObj.addProperty("uuid",UDID);

            if(transaction_type.equals("SALE")){
                jsonObj.addProperty("identity_code",scanResult);
            }

            if(paymentProfileID.equals("11") || paymentProfileID.equals("19")){
                jsonObj.addProperty("identity_code_type","qrcode");
            }

            if(isRefundTran){
                jsonObj.addProperty("original_mastertrxid",currentTransaction.getOriginId());
            }

            jsonObj.addProperty("checksum",checkSumHash);

            Log.i(TAG,"REQUEST = " + jsonObj.toString());

            new ConnectUtil().with(getApplicationContext()).load(urlString).setJsonObjectBody(jsonObj).asJsonObject().setTimeout(30000, 60000).setCallback(new ConnectUtilCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {

                    if(!isCancelQueryRequest){
                        if(e != null){
                            e.printStackTrace();
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else if(result == null){
                            // No response yet: query the transaction status after a short delay
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i(TAG,"4000 GONE, TRIGGER QUERY");

                                    IONGeneralQueryRequest();

                                }
                            }, QUERY_RETRY_TIME_MS);
                        } else {
                            JsonObject jsonObj = (JsonObject) result;
                            Log.i(TAG,"RESPONSE = " + jsonObj.toString());

                            if(jsonObj.has("response_code") && jsonObj.get("response_code").getAsString().equals("00")) {

                                proceedGeneralQueryResponse(jsonObj);

                            } else if(jsonObj.has("response_code") && jsonObj.get("response_code").getAsString().equals("02")){

                                if(jsonObj.has("response_message")){
                                    strResponseMessage = jsonObj.get("response_message").getAsString();
                                } else {
                                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                }

                                if(!paymentProfileID.equals("19")){
                                    currentTransaction.setPaymentProfileID(paymentProfileID);
                                }
                                currentTransaction.setResponseCode("FF");
                                currentTransaction.setResponseMessage(strResponseMessage);
                                new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);

                                TransactionFailed();

                            } else {

                                IONGeneralQueryRequest();

                            }
                        }
                    }
                }
            }).execute();
        }else {
            strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
            Log.i(TAG,"No Merchant Profile");
            TransactionFailed();
        }
    }

    /**
     * Builds a signed status query and sends it. It is re-entered from delayed retries, so it
     * reads the current flags each time rather than capturing them.
     */
    protected void IONGeneralQueryRequest() {
        Log.i(TAG, "IONGeneralQueryRequest REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).
                getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL);
        Log.i(TAG, "URL IS " + urlString);

        Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
        // Refund takes precedence over void, and void over sale, if more than one flag is set.
        String transaction_type;
        if (isRefundTran) {
            transaction_type = "REFUND";
        } else if (isCancelTran) {
            transaction_type = "VOID";
        } else {
            transaction_type = "SALE";
        }
        // The checksum input is the plain concatenation of trx id, type, profile id and the
        // literal "QUERY", with no separators. The host must rebuild it in exactly this order.
        String checkSum = currentTransaction.getmTrxId() + transaction_type + paymentProfileID + "QUERY";
        String checkSumHash = genSecureHash("SHA-256", checkSum);

        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        jsonObj.addProperty("transaction_type", transaction_type);
        jsonObj.addProperty("payment_profile_id", paymentProfileID);
        jsonObj.addProperty("checksum", checkSumHash);
        Log.i(TAG, "REQUEST = " + jsonObj.toString());

        // Only one query may be in flight. The previous one is cancelled first so its callback is
        // dropped by the isCancelled check below.
        if(QueryReq != null) {
            QueryReq.cancel();
            QueryReq = null;
        }
        QueryReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object o) {
                        // Late callbacks are ignored once the query is cancelled by the screen or
                        // superseded by a newer request.
                        if(!isCancelQueryRequest) {
                            if(QueryReq != null && !QueryReq.isCancelled()) {
                                if (e != null) {
                                    e.printStackTrace();
                                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                    TransactionFailed();
                                } else if (o == null) {
                                    if (queryRetryCount == 3) {
                                        strResponseMessage = "MPAY HOST ERROR";
                                        Log.i(TAG, "QUERY REQUEST FAILED");
                                        TransactionFailed();
                                    } else {
                                        queryRetryCount++;
                                        // new Handler() binds to the looper of the thread running
                                        // this callback, and the retry runs there after 4000 ms.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                                IONGeneralQueryRequest();
                                            }
                                        }, QUERY_RETRY_TIME_MS);
                                    }
                                } else {
                                    // A reply that parses resets the counter, so a later empty
                                    // reply starts a fresh run of retries.
                                    queryRetryCount = 0;
                                    JsonObject result = (JsonObject) o;
                                    Log.i(TAG, "RESPONSE = " + result.toString());
                                    proceedGeneralQueryResponse(result);
                                }
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Response codes: "00" approved, "01" still pending and re-queried after 4 s, "02" rejected by
     * the MPAY host, any other code rejected by the vendor host. Refunds and sale/void are handled
     * in separate but parallel branches.
     */
    private void proceedGeneralQueryResponse(JsonObject result) {
        if(result.has("response_code")) {
            String responseResult = result.get("response_code").getAsString();
            if(isRefundTran) {
                if(responseResult.equals("00")) {
                    currentTransaction.setResponseCode("00");
                    if(result.has("date") && result.has("time")) {
                        String transDate = result.get("date").getAsString();
                        String transTime = result.get("time").getAsString();
                        String transDateTime = transDate + " " + transTime;
                        Date trans_date;
                        try {
                            // The host sends date and time separately. They are joined with a
                            // space to match this pattern. If either fails to parse, the stored
                            // sale time is kept.
                            trans_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(transDateTime);
                        } catch (ParseException pe) {
                            trans_date = currentTransaction.getSaleDateTime();
                        }
                        currentTransaction.setSaleDateTime(trans_date);
                    }
                    // Only the refund branch writes the payment profile on approval.
                    currentTransaction.setPaymentProfileID(paymentProfileID);
                    if(result.has("bank_mid")) {
                        currentTransaction.setMerchantId(result.get("bank_mid").getAsString());
                        // The bank ids fill both the merchant/terminal fields and the Bmid/Btid
                        // copies.
                        currentTransaction.setBmid(result.get("bank_mid").getAsString());
                    }
                    if(result.has("bank_tid")) {
                        currentTransaction.setTerminalId(result.get("bank_tid").getAsString());
                        currentTransaction.setBtid(result.get("bank_tid").getAsString());
                    }
                    if(result.has("merchant_name")) {
                        currentTransaction.setMerchantName(result.get("merchant_name").getAsString());
                    }
                    if(result.has("transaction_type")) {
                        currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
                    }
                    if(result.has("channel")) {
                        currentTransaction.setTransChannel(result.get("channel").getAsString());
                        // In URL-scheme mode the channel and account also become the app label and
                        // AID.
                        if (Util.isUrlScheme) {
                            currentTransaction.setAppLabel(result.get("channel").getAsString());
                        }
                    }
                    if(result.has("account")) {
                        currentTransaction.setUserAccID(result.get("account").getAsString());
                        if (Util.isUrlScheme) {
                            currentTransaction.setAid(result.get("account").getAsString());
                        }
                    }
                    if(result.has("amount1")) {
                        currentTransaction.setTranAmount1(result.get("amount1").getAsString());
                    }
                    if(result.has("amount2")) {
                        currentTransaction.setTranAmount2(result.get("amount2").getAsString());
                    }
                    if(result.has("currency1")) {
                        currentTransaction.setTranCurrency1(result.get("currency1").getAsString());
                    }
                    if(result.has("currency2")) {
                        currentTransaction.setTranCurrency2(result.get("currency2").getAsString());
                    }
                    if(result.has("rate1")) {
                        currentTransaction.setExchangeRate1(result.get("rate1").getAsString());
                    }
                    if(result.has("transaction_id")) {
                        currentTransaction.setRefNo(result.get("transaction_id").getAsString());
                    }
                    if(result.has("ori_transaction_id")) {
                        // For refunds the original transaction id goes to OriginId. The sale/void
                        // branch stores it as VoidRefNo instead.
                        currentTransaction.setOriginId(result.get("ori_transaction_id").getAsString());
                    }
                    if(result.has("voucherlist")) {
                        JsonArray voucherListData = result.get("voucherlist").getAsJsonArray();
                        if(voucherListData.size() == 0) {
                            strResponseCode = "ME";
                            strResponseMessage = "INVALID HOST RESPONSE - 01";
                            currentTransaction.setResponseCode("XX");
                            new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                            TransactionFailed();
                        } else {
                            Date trans_date;
                            try {
                                // The sale time comes from the first voucher only. If redeem_date
                                // is missing, getAsString on the null Gson element throws and is
                                // caught, keeping the stored sale time.
                                trans_date = generalQuerySDF.parse(voucherListData.get(0).getAsJsonObject().get("redeem_date").getAsString());
                            } catch (Exception e) {
                                trans_date = currentTransaction.getSaleDateTime();
                            }
                            // Voucher fields are joined with the ETX (0x03) separator
                            String dataString = "";
                            // Each voucher adds four fields, each followed by its own separator,
                            // including the last. Two vouchers give eight separators.
                            for(int x=0;x<voucherListData.size();x++) {
                                JsonObject voucherData = voucherListData.get(x).getAsJsonObject();
                                dataString += voucherData.get("serial_no").getAsString() + (char)(3);
                                dataString += voucherData.get("voucher_variant_name").getAsString() + (char)(3);
                                dataString += voucherData.get("price_amount").getAsString() + (char)(3);
                                dataString += voucherData.get("price_currency").getAsString() + (char)(3);
                            }
                            currentTransaction.setResponseCode("00");
                            currentTransaction.setVoucherData(dataString);
                            currentTransaction.setSaleDateTime(trans_date);
                        }
                    }
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    TransactionSuccess();
                } else if(responseResult.equals("01")) {
                    // A pending reply is persisted as "XX" before re-querying. This path does not
                    // touch queryRetryCount.
                    currentTransaction.setResponseCode("XX");
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                            IONGeneralQueryRequest();
                        }
                    }, QUERY_RETRY_TIME_MS);
                } else if(responseResult.equals("02")) {
                    strResponseMessage = "MPAY HOST ERROR";
                    if(result.has("response_message")) {
                        // The host message, upper-cased, replaces the default text when present.
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    // Profile "19" is never written onto the record here.
                    if(!paymentProfileID.equals("19")) {
                        currentTransaction.setPaymentProfileID(paymentProfileID);
                    }
                    if(!isCancelTran) {
                        new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    } else {
                        // For a rejected void, the record is stored as "00" after
                        // resetVoidToDefault rather than keeping "FF".
                        currentTransaction.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    }
                    TransactionFailed();
                } else {
                    strResponseMessage = "VENDOR HOST ERROR";
                    if(result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    TransactionFailed();
                }
            } else {
                if (responseResult.equals("00")) {
                    Log.i(TAG, "IM HERE in 0000");
                    currentTransaction.setResponseCode("00");
                    if (result.has("date") && result.has("time")) {
                        String transDate = result.get("date").getAsString();
                        String transTime = result.get("time").getAsString();
                        String transDateTime = transDate + " " + transTime;
                        Date trans_date;
                        try {
                            trans_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(transDateTime);
                        } catch (ParseException pe) {
                            trans_date = currentTransaction.getSaleDateTime();
                        }
                        currentTransaction.setSaleDateTime(trans_date);
                    }
                    if (result.has("bank_mid")) {
                        currentTransaction.setMerchantId(result.get("bank_mid").getAsString());
                        currentTransaction.setBmid(result.get("bank_mid").getAsString());
                    }
                    if (result.has("bank_tid")) {
                        currentTransaction.setTerminalId(result.get("bank_tid").getAsString());
                        currentTransaction.setBtid(result.get("bank_tid").getAsString());
                    }
                    if (result.has("merchant_name")) {
                        currentTransaction.setMerchantName(result.get("merchant_name").getAsString());
                    }
                    if (result.has("transaction_type")) {
                        currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
                    }
                    if (result.has("channel")) {
                        currentTransaction.setTransChannel(result.get("channel").getAsString());
                        if (Util.isUrlScheme) {
                            currentTransaction.setAppLabel(result.get("channel").getAsString());
                        }
                    }
                    if (result.has("account")) {
                        currentTransaction.setUserAccID(result.get("account").getAsString());
                        if (Util.isUrlScheme) {
                            currentTransaction.setAid(result.get("account").getAsString());
                        }
                    }
                    if (result.has("amount1")) {
                        currentTransaction.setTranAmount1(result.get("amount1").getAsString());
                    }
                    if (result.has("amount2")) {
                        currentTransaction.setTranAmount2(result.get("amount2").getAsString());
                    }
                    if (result.has("currency1")) {
                        currentTransaction.setTranCurrency1(result.get("currency1").getAsString());
                    }
                    if (result.has("currency2")) {
                        currentTransaction.setTranCurrency2(result.get("currency2").getAsString());
                    }
                    if (result.has("rate1")) {
                        currentTransaction.setExchangeRate1(result.get("rate1").getAsString());
                    }
                    if (result.has("transaction_id")) {
                        currentTransaction.setRefNo(result.get("transaction_id").getAsString());
                    }
                    if (result.has("ori_transaction_id")) {
                        currentTransaction.setVoidRefNo(result.get("ori_transaction_id").getAsString());
                    }
                    if (isCancelTran) {
                        // The void timestamp uses a 'T' between date and time, a different format
                        // from the date and time fields. A missing transaction_timestamp throws
                        // inside the try and falls back to the sale time.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date voidConvertedDate;
                        try {
                            voidConvertedDate = dateFormat.parse(result.get("transaction_timestamp").getAsString());
                        } catch (Exception e) {
                            voidConvertedDate = currentTransaction.getSaleDateTime();
                        }
                        currentTransaction.setVoidDateTime(voidConvertedDate);
                    }
                    if (result.has("voucherlist")) {
                        JsonArray voucherListData = result.get("voucherlist").getAsJsonArray();
                        if (voucherListData.size() == 0) {
                            strResponseCode = "ME";
                            strResponseMessage = "INVALID HOST RESPONSE - 01";
                            currentTransaction.setResponseCode("XX");
                            new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                            TransactionFailed();
                        } else {
                            Date trans_date;
                            try {
                                trans_date = generalQuerySDF.parse(voucherListData.get(0).getAsJsonObject().get("redeem_date").getAsString());
                            } catch (Exception e) {
                                trans_date = currentTransaction.getSaleDateTime();
                            }
                            // Voucher fields are joined with the ETX (0x03) separator
                            String dataString = "";
                            for (int x = 0; x < voucherListData.size(); x++) {
                                JsonObject voucherData = voucherListData.get(x).getAsJsonObject();
                                dataString += voucherData.get("serial_no").getAsString() + (char) (3);
                                dataString += voucherData.get("voucher_variant_name").getAsString() + (char) (3);
                                dataString += voucherData.get("price_amount").getAsString() + (char) (3);
                                dataString += voucherData.get("price_currency").getAsString() + (char) (3);
                            }
                            currentTransaction.setResponseCode("00");
                            currentTransaction.setVoucherData(dataString);
                            currentTransaction.setSaleDateTime(trans_date);
                        }
                    }
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    TransactionSuccess();
                } else if (responseResult.equals("01")) {
                    currentTransaction.setResponseCode("XX");
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                            IONGeneralQueryRequest();
                        }
                    }, QUERY_RETRY_TIME_MS);
                } else if (responseResult.equals("02")) {
                    strResponseMessage = "MPAY HOST ERROR";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    if (!paymentProfileID.equals("19")) {
                        currentTransaction.setPaymentProfileID(paymentProfileID);
                    }
                    if (!isCancelTran) {
                        new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    } else {
                        currentTransaction.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    }
                    TransactionFailed();
                } else {
                    strResponseMessage = "VENDOR HOST ERROR";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    TransactionFailed();
                }
            }
        } else {
            // A reply without response_code is treated as a host error, stored as "XX", and not
            // retried.
            strResponseMessage = "MPAY HOST ERROR";
            currentTransaction.setResponseCode("XX");
            new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
            TransactionFailed();
        }
    }

    /**
     * Hashes the string's ISO-8859-1 bytes and returns upper-case hex. SHA-256 yields 32 bytes, so
     * 64 characters. Characters outside Latin-1 are encoded as '?' before hashing.
     */
    public static String genSecureHash(String mdInstance, String originalString) {
        byte data[] = null;
        try {
            MessageDigest md = MessageDigest.getInstance(mdInstance);
            data = md.digest(originalString.getBytes("ISO-8859-1"));
        } catch (Exception e) {
        }
        return hex(data);
    }

    /**
     * Emits two upper-case hex digits per byte, high nibble first. The output is always twice the
     * input length.
     */
    static String hex(byte[] input){
        StringBuffer sb = new StringBuffer(input.length * 2);
        for (int i = 0; i < input.length; i++){
            // The mask undoes sign extension. For byte 0xAB (-85), -85 >> 4 is -6, and -6 & 0xf is
            // 10, giving 'A'. The low nibble, -85 & 0xf, is 11, giving 'B'.
            sb.append(HEX_TABLE[(input[i] >> 4) & 0xf]);
            sb.append(HEX_TABLE[ input[i]       & 0xf]);
        }
        return sb.toString();
    }
}

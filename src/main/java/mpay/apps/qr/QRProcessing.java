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

public class QRProcessing extends Activity {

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
    private String mTrxId;
    private String scanResult = null;
    private String paymentProfileID = null;
    private String strResponseCode;
    private String strResponseMessage;
    /**
     * The retry counter starts at 1, not 0.
     */
    private int queryRetryCount = 1;
    private boolean isCancelTran = false;
    private boolean isRefundTran = false;
    private boolean isQRIDRequired = false;
    private boolean isRetrieveOrigin = false;
    private boolean isCancelQueryRequest = false;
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
    private double lat, lng;

    private String demoTranTypeString = "";
    private double awardAmount = 0;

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
        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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

        lat = (double) getIntent().getDoubleExtra("lat", 0.00);
        lng = (double) getIntent().getDoubleExtra("lng", 0.00);
        /* CREATE PRINTING GPS FROM LAT & LNG */
        if (lat != 0.00 && lng != 0.00) {
            // Two decimal places: 3.1390,101.6869 becomes "3.14,101.69".
            Util.gpsCoordinates = String.format("%.2f,%.2f", lat, lng);
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("qrScanResult")) {
            scanResult = (String) extras.getString("qrScanResult");
        }

        // The profile comes from the intent extra first, then from Util.currentTranObj, and falls
        // back to "00" only when both are absent.
        if (extras != null && extras.containsKey("paymentProfileID")) {
            paymentProfileID = (String) extras.getString("paymentProfileID");
        } else {
            if (Util.currentTranObj.getPaymentProfileID() != null) {
                paymentProfileID = Util.currentTranObj.getPaymentProfileID();
                Log.e(TAG, "currentTransaction.getPaymentProfileID() " + " " + Util.currentTranObj.getPaymentProfileID());
            } else {
                paymentProfileID = "00";
            }
        }

        if (extras != null && extras.containsKey("isQRIDRequired")) {
            isQRIDRequired = (boolean) extras.getBoolean("isQRIDRequired");
        }

        if (extras != null && extras.containsKey("isMPAYVoucher")) {
            isMPAYVoucher = (boolean) extras.getBoolean("isMPAYVoucher");
            // Runs after the profile lookup above, so a voucher request always ends with profile
            // 19, whatever the extras or the current transaction held.
            paymentProfileID = "19"; /*  SET PROFILE PAYMENT TO MPAY  */
        }

        initializeTranType();

        // A sale (subtype 02 or 42) of type 0200 is handled as a void. It always sets isCancelTran
        // and reports REVOKE in demo mode.
        if ((currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") || currentTransaction.getSubType().equals("42"))) ||
                (currentTransaction.getTranType().equals("0400") && (currentTransaction.getTranType().equals("00")))) {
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
                        (currentTransaction.getTranType().equals("0400") && (currentTransaction.getTranType().equals("00")))) {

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

                    Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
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

        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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


}

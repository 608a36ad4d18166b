/*
 * Runs one loyalty or gift-card redemption, award or void on screen and reports the result.
 * onCreate reads the intent and copies the shared Util.currentTranObj into currentTransaction. It
 * then starts either the void path or the sale path. A sale validates the device over SOAP,
 * registers the order over SOAP to get a master transaction id, sends a JSON payment request and
 * then polls a JSON query endpoint every four seconds until the host gives a final result. Network
 * callbacks and delayed handlers share the activity's fields, and isCancelQueryRequest, set on
 * back or destroy, stops the chain; the outcome is saved through MasterTrans and shown by
 * TransactionFailed or TransactionSuccess, whose button label decides what onClick does.
 */
package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.ParserManager;

public class LoyaltyGiftProcessing extends Activity{

    private static final String TAG = LoyaltyGiftProcessing.class.getName();

    /**
     * Placed right after the order list in every order request, so the order always carries a nil
     * customerInfo element.
     */
    private static final String EMPTY_CUSTOMER_INFO = "<customerInfo xsi:nil=\"true\"/>";

    /**
     * Delay between status polls, used both after an empty query result and while the host reports
     * PENDING or PROCESSING.
     */
    private static final long QUERY_RETRY_TIME_MS = 4 * 1000;
    /**
     * Wait between sending the payment or void request and the first status query. The send itself
     * has no callback, so that query is the only way its result is learned.
     */
    private static final long QUERY_START_DELAY_MS = 4 * 1000;
    /**
     * SOAP body for order registration. The two adjacent %s after tipsAmount receive the joined
     * OrderList elements and then the customerInfo element, and tranType receives currentTransType
     * (MPAYLOYALTY or MPAYGIFTCARD).
     */
    private static final String FUNCTION_ORDER3 = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s<tranType>%s</tranType></fncOrderProcessing>";
    /**
     * One OrderList element per cart item, filled in OrderProcessing and appended in cart order.
     */
    private static final String ARRAY_ORDER_LIST = "<OrderList><amount>%s</amount><discount>%s</discount><itemImg>%s</itemImg><name>%s</name><prodCode>%s</prodCode><prodID>%s</prodID><quantity>%s</quantity><uprice>%s</uprice></OrderList>";
    /**
     * Validation body with thirty positional parameters. IONValidateRequest fills param1 to param4
     * with the device id, KSN, GPS coordinates and terminal id, puts "QR" in param5 for profile
     * 19, and leaves the rest blank.
     */
    private static final String FUNCTION_VALIDATE = "<fncValidation><param1>%s</param1><param2>%s</param2><param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6><param7>%s</param7><param8>%s</param8><param9>%s</param9><param10>%s</param10><param11>%s</param11><param12>%s</param12><param13>%s</param13><param14>%s</param14><param15>%s</param15><param16>%s</param16><param17>%s</param17><param18>%s</param18><param19>%s</param19><param20>%s</param20><param21>%s</param21><param22>%s</param22><param23>%s</param23><param24>%s</param24><param25>%s</param25><param26>%s</param26><param27>%s</param27><param28>%s</param28><param29>%s</param29><param30>%s</param30></fncValidation>";
    /**
     * Envelope that each SOAP body is placed inside before it is posted with SOAP_CONTENT_TYPE and
     * a matching soapaction header.
     */
    private static final String SOAP_REQUEST_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";
    /**
     * Sent as param2 of every validation request.
     */
    private static final String KSN = "012345678901234";


    private Context mContext;
    private LinearLayout statusLayout;
    private LinearLayout processingLayout;
    private LinearLayout summaryLayout;
    private LinearLayout transSummaryLayout;
    private LinearLayout voucherLayout;
    private ImageView statusImage;
    private TextView statusMessage;
    private TextView summaryMessage;
    private Button summaryButton;
    private ImageView processingImage;
    private Button statusButton;

    /**
     * When true, failure and success texts switch to voucher wording: REDEEM FAILED, or REDEEMED
     * SUCCESSFULLY with a DONE button.
     */
    private boolean isMPAYVoucher = false;
    /**
     * Becomes true once a query reply sets is_manual_required. From then on QueryProcessing posts
     * to the manual query URL, and the flag is not read from later replies.
     */
    private boolean isManualQueryRequired = false;
    /**
     * Set by onBackPressed and onDestroy. The validation, order and query callbacks check it, so
     * no further step starts after the user has left the screen.
     */
    private boolean isCancelQueryRequest = false;

    /**
     * The status query in flight. It is kept so that a newer query or onDestroy can cancel it, and
     * the callback checks it so results arriving after cancellation are dropped.
     */
    private ConnectUtil QueryReq = null;

    /**
     * Counts query attempts that returned no result. It starts at 1, and QueryProcessing fails the
     * transaction when a null result arrives while it equals 3.
     */
    private int queryRetryCount = 1;
    /**
     * True when the incoming transaction has sub type "02". It selects IONCancelRequest instead of
     * the sale flow and changes the query type, the failure handling and the success labels.
     */
    private boolean isCancelTran = false;
    /**
     * Fallback for the processing amount label when Util.currentTranObj has no positive amount.
     * With its initial 0.0 the label reads "MYR 0.00".
     */
    private double amount = 0.0;
    private boolean isSuccessfulTransaction = false;
    /**
     * Payment profile sent in every JSON request. setupData assigns "19", which also gates the
     * "QR" validation flag and the summary panel.
     */
    private String paymentProfileID = null;
    /**
     * Scanned identity code from the intent, sent as identity_code in PayRequest.
     */
    private String scanResult;


    private TextView tvMessage;
    private TextView tvAmount;

    /**
     * Failure text shared between the network callbacks and TransactionFailed, which upper-cases
     * it for display.
     */
    private String strResponseMessage;

    /**
     * Master transaction id returned by order processing. The value "0" means the host rejected
     * the order.
     */
    private String mTrxId;

    /**
     * Parses the host's alipay_pay_time. A value without milliseconds does not match this pattern
     * and causes the sale time to be kept.
     */
    private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String transType;
    /**
     * Started in setupData before any request is sent, and stopped when either result screen is
     * shown.
     */
    AnimationDrawable processAnimation;

    /**
     * Working copy of the transaction. It is saved with response code XX while pending and updated
     * with the final code. On the void path it is replaced by the stored original.
     */
    private MasterTrans currentTransaction;
    private String strResponseCode;

    ImageView imgProcessing;

    /**
     * Either MPAYLOYALTY or MPAYGIFTCARD, sent as the tranType of the order request. It stays null
     * if transType matches none of the four known values.
     */
    private String currentTransType;
    /**
     * REDEEM for tran type 0200 and AWARD for 001. Sent as redemption_type in payment and query
     * requests and shown in the summary.
     */
    private String currentSubTransType;
    /**
     * Name of the launching screen. Only QRRedeem and cardRedeem cause the scan result to be read.
     */
    private String preActivity;

    private TextView tvSummarySubtitle;

    private TextView tvTrxnTime;
    private TextView tvAmt1;

    private TextView tvChannel;

    private TextView tvTrxnID;

    private TextView tvBalance;
    private TextView tvBalanceValue;

    private TextView tvTransType;
    private TextView tvTransTypeValue;

    private TextView tvUserName;
    private TextView tvUserNameValue;

    private TextView tvCardNo;
    private TextView tvCardNoValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrredeem_processing);

        // setupValue must run first because setupData reads transType and ends by sending the
        // first network request.
        setupValue();

        setupData();
    }

    @Override
    public void onBackPressed(){
        Log.i(TAG,"onBackPressed");
        // The flag is set before clearAndExit, so any callback still pending drops its result
        // instead of starting the next step or changing the finished screen.
        isCancelQueryRequest = true;
        clearAndExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled, and it behaves like back. Every item is reported
        // as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Log.i(TAG,"onDestroy");
        // Delayed runnables already posted are not removed here. A query they start afterwards
        // still has its result ignored, because its callback checks this flag.
        isCancelQueryRequest = true;
        if(QueryReq != null){
            QueryReq.cancel();
            QueryReq = null;
        }
    }

    public void setupValue() {
        final Intent intent = getIntent();
        transType = intent.getStringExtra("TransType");
        preActivity = intent.getStringExtra("activity");
        // Both launch sources read the scan result the same way. With any other activity value,
        // scanResult stays null.
        if(preActivity.equals("QRRedeem")){
            scanResult = intent.getStringExtra("ScanResult");
        }
        else if(preActivity.equals("cardRedeem")){
            scanResult = intent.getStringExtra("ScanResult");
        }
    }

    private void setupData() {
        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        // A new MasterTrans is filled field by field from Util.currentTranObj, with merchant and
        // terminal ids taken from the first stored merchant. setupData itself only reads the
        // shared object.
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
        Log.i(TAG,"app label = "+currentTransaction.getAppLabel());
        // Response code XX marks the transaction as not yet settled. Later steps replace it with
        // 00 on success or FF on a declined sale.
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

        paymentProfileID = "19";
        currentTransaction.setPaymentProfileID(paymentProfileID);

        // A missing sub type or tran type defaults to a plain sale: sub type 00 and tran type
        // 0200.
        if (currentTransaction.getSubType() == null){
            currentTransaction.setSubType("00");
        }
        if (currentTransaction.getTranType() == null){
            currentTransaction.setTranType("0200");
        }

        // Sub type 02 marks a void request. It is recorded in isCancelTran before the transType
        // mapping below, which resets the sub type to 00 for every known transType.
        if(currentTransaction.getSubType().equals("02")){
            Log.i(TAG,"cancel trans is true");
            Log.i(TAG,currentTransaction.getTranType());
            currentTransaction.setSubType("02");
            isCancelTran = true;
        }

        // Each transType sets the channel, the name type and the tran type: 0200 for loyaltyredeem
        // and giftcardredeem, 001 for loyaltyaward and giftcardtopup. For example, giftcardtopup
        // gives MPAYGIFTCARD with 001, so currentSubTransType below becomes AWARD.
        if(transType.equals("loyaltyredeem")){
            currentTransType = "MPAYLOYALTY";
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_LOYALTY);
            currentTransaction.setTranType("0200");
            currentTransaction.setSubType("00");
        }
        else if(transType.equals("giftcardredeem")){
            currentTransType = "MPAYGIFTCARD";
            currentTransaction.setTranType("0200");
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_GIFTCARD);
            currentTransaction.setSubType("00");
        }
        else if(transType.equals("loyaltyaward")){
            currentTransType = "MPAYLOYALTY";
            currentTransaction.setTranType("001");
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_LOYALTY);
            currentTransaction.setSubType("00");
        }
        else if(transType.equals("giftcardtopup")){
            currentTransType = "MPAYGIFTCARD";
            currentTransaction.setTranType("001");
            currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_GIFTCARD);
            currentTransaction.setSubType("00");
        }

        // Derived from the final tran type. Any other value leaves currentSubTransType null.
        if(currentTransaction.getTranType().equals("0200")){
            currentSubTransType = "REDEEM";
        }
        else if(currentTransaction.getTranType().equals("001")){
            currentSubTransType = "AWARD";
        }

        tvMessage = (TextView) findViewById(R.id.processingMessage);
        tvMessage.setText("TRANSACTION PROCESSING");

        tvAmount = (TextView) findViewById(R.id.processingAmount);
        // For example, an amount of 12.5 shows as "MYR 12.50". A zero or negative amount falls
        // back to the amount field.
        if (Util.currentTranObj.getAmount() > 0.0) {
            tvAmount.setText(String.format("%s %.2f", "MYR", Util.currentTranObj.getAmount()));
        }
        else {
            tvAmount.setText(String.format("%s %.2f", "MYR", amount));
        }

        statusLayout = (LinearLayout) findViewById(R.id.transStatusLayout);
        summaryLayout = (LinearLayout) findViewById(R.id.summaryLayout);
        transSummaryLayout = (LinearLayout) findViewById(R.id.transSummaryLayout);
        processingLayout = (LinearLayout) findViewById(R.id.transProcessingLayout);

        statusImage = (ImageView) findViewById(R.id.statusImage);
        statusButton = (Button) findViewById(R.id.statusButton);
        summaryButton = (Button) findViewById(R.id.summaryButton);
        statusMessage = (TextView) findViewById(R.id.statusMessage);
        tvSummarySubtitle = (TextView) findViewById(R.id.transSummarySubtitle);
        summaryMessage = (TextView) findViewById(R.id.summaryMessage);

        tvTrxnTime = (TextView) findViewById(R.id.tvTrxnTime_Value);
        tvAmt1 = (TextView) findViewById(R.id.tvAmount1_Value);
        tvChannel = (TextView) findViewById(R.id.tvChannel_Value);
        tvTrxnID = (TextView) findViewById(R.id.tvTrxnID_Value);
        tvBalance = (TextView) findViewById(R.id.tvRate);
        tvBalanceValue = (TextView) findViewById(R.id.tvRate_Value);
        tvTransType = (TextView) findViewById(R.id.tvBuyerAccount);
        tvTransTypeValue = (TextView) findViewById(R.id.tvBuyerAccount_Value);
        tvUserName = (TextView) findViewById(R.id.tvBuyerAccount);
        tvUserNameValue = (TextView) findViewById(R.id.tvBuyerAccount_Value);
        tvCardNo = (TextView) findViewById(R.id.tvAmount2);
        tvCardNoValue = (TextView) findViewById(R.id.tvAmount2_Value);

        imgProcessing = (ImageView) findViewById(R.id.loadingImage);
        // The cast below needs this drawable to be an animation list. The animation keeps running
        // until TransactionFailed or TransactionSuccess stops it.
        imgProcessing.setBackgroundResource(R.drawable.pinpad_connectbank_anim);

        //get the background, which has been compiled to an AnimationDrawable
        // object
        processAnimation = (AnimationDrawable) imgProcessing.getBackground();

        //start the animation
        processAnimation.start();

        // A void goes straight to the void request. Every other transaction starts with device
        // validation.
        if(isCancelTran){
            IONCancelRequest();
        }
        else {
            IONValidateRequest();
        }
    }

    /**
     * First step of the sale flow. It posts the validation SOAP request and, on success, moves on
     * to OrderProcessing; otherwise it shows the failure screen.
     */
    private void IONValidateRequest() {

        Log.i(TAG,"IONValidateRequest");

        String UDID;
        String urlString;

        urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
        Log.i(TAG,"URL is "+urlString);

        String validateRequest;
        // The Android device id serves as the UDID in both the validation and the order request.
        UDID = Settings.System.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        // Profile 19 adds "QR" as param5. The other branch differs only in leaving param5 blank,
        // so both bodies fill all thirty parameters.
        if(paymentProfileID.equals("19")){
            validateRequest = String.format(FUNCTION_VALIDATE, UDID,KSN,Util.gpsCoordinates,merchantObj.getTerminalId(),"QR",
                    "","","","","","","","","","","","","","","","","","","","","","","","","");
        }
        else {
            validateRequest = String.format(FUNCTION_VALIDATE, UDID,KSN,Util.gpsCoordinates,merchantObj.getTerminalId(),
                    "","","","","","","","","","","","","","","","","","","","","","","","","","");
        }
        // The validation body is wrapped in the SOAP envelope and posted to the validate URL with
        // the fncValidation soapaction.
        String soapMessage = String.format(SOAP_REQUEST_FORMAT, validateRequest);
        Log.i(TAG,"Request = "+soapMessage);

        new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .addHeader("soapaction","http://webService/fncValidation")
                .addHeader("Content-Type", SOAP_CONTENT_TYPE)
                .setStringBody(soapMessage)
                .asString()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        // Any transport error ends the transaction at once. This step is not
                        // retried.
                        if (e != null) {
                            e.printStackTrace();
                            strResponseMessage ="CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            String response = (String) result;
                            Log.i(TAG,"Response = "+response);
                            HashMap<String, String> ValidateResponse = ParserManager.parseValidate(response);

                            // Boolean.valueOf returns false for a missing or non-"true" value. An
                            // absent validateCheck therefore counts as a failure and shows
                            // errorDesc, or MPAY HOST ERROR when that is missing.
                            boolean validateResult = Boolean.valueOf(ValidateResponse.get("validateCheck"));

                            if (validateResult) {
                                Log.i(TAG,"Validate Success");
                                // The next step is skipped if the user left while validation was
                                // in flight.
                                if(!isCancelQueryRequest){
                                    OrderProcessing();
                                }

                            } else {
                                Log.i(TAG,"Validate Failed");
                                if(ValidateResponse.get("errorDesc") != null){
                                    strResponseMessage = ValidateResponse.get("errorDesc");
                                }
                                else {
                                    strResponseMessage = "MPAY HOST ERROR";
                                }
                                TransactionFailed();
                            }
                        }
                    }
                })
                .execute();
    }

    /**
     * Second step. It registers the order over SOAP. When the host returns a non-zero master
     * transaction id, it saves the pending transaction and calls PayRequest.
     */
    public void OrderProcessing() {
        Log.i(TAG,"IONOrderProcessRequest test");
        String urlString;
        urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
        Log.i(TAG,"URL is "+urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
        String UDID = Settings.System.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Bitmap bitmap = null;
        String productDesc = "";
        // The single product in Util.sglCurrentTranItems supplies the description and the image.
        // Without it the description stays empty and no image is encoded.
        if(Util.sglCurrentTranItems != null){
            if(Util.sglCurrentTranItems.getProdImage() != null){
                byte[] arrBytes =  Util.sglCurrentTranItems.getProdImage();
                bitmap = BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
            }

            productDesc = Util.sglCurrentTranItems.getProdName();
            if(productDesc != null){
                // & must be escaped before < so the & inside &lt; is not escaped again. "a<b&c"
                // becomes "a&lt;b&amp;c"; the other order would give "a&amp;lt;b&amp;c". Only &
                // and < are escaped in the description.
                if(productDesc.contains("&")){
                    productDesc = productDesc.replace("&","&amp;");
                }
                if(productDesc.contains("<")){
                    productDesc = productDesc.replace("<","&lt;");
                }
            }
        }


        // Cart items are loaded by the empty order id, the same key clearAndExit deletes, and are
        // kept in Util.currentTranItems.
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");
        String strOrderList = "";
        if(Util.currentTranItems != null){
            for(SaleTranItems item : Util.currentTranItems){
                String imgBase64 = "";
                if(item.getProdImage() != null){
                    imgBase64 = Base64.encodeToString(item.getProdImage(),Base64.DEFAULT);
                }
                // Item names are escaped in the same order as the description, with > added. Each
                // escaped name is written back into its item object.
                if(item.getProdName().contains("&")){
                    item.setProdName(item.getProdName().replace("&","&amp;"));
                }
                if(item.getProdName().contains("<")){
                    item.setProdName(item.getProdName().replace("<","&lt;"));
                }
                if(item.getProdName().contains(">")){
                    item.setProdName(item.getProdName().replace(">","&gt;"));
                }
                // Amounts, discount and quantity come straight from each item, and each element is
                // appended in cart order. An empty cart leaves the list empty.
                strOrderList += String.format(ARRAY_ORDER_LIST, item.getTotalAmount(),  item.getDiscount(),imgBase64,item.getProdName(), item.getProdCode(), item.getProdId(),
                        item.getQty(), item.getUPrice(), item.getUPrice());
            }
        }

        Log.i(TAG,"Current amount = "+String.valueOf(currentTransaction.getAmount()));

        // totalAmount is the transaction amount and tipsAmount is amountOther, both as
        // String.valueOf text; for example, 12.5 becomes "12.5".
        String orderRequest = String.format(FUNCTION_ORDER3, merchantObj.getMerchantId(), merchantObj.getTerminalId(),
                UDID,productDesc,(bitmap == null) ? null : ProcessingManager.convertImageTo64Base(bitmap),String.valueOf(currentTransaction.getAmount()),
                String.valueOf(currentTransaction.getAmountOther()), strOrderList,EMPTY_CUSTOMER_INFO,currentTransType);
        String soapMessage = String.format(SOAP_REQUEST_FORMAT, orderRequest);
        Log.i(TAG,"Request = "+soapMessage);

        new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .addHeader("soapaction","http://webService/fncOrderProcessing")
                .addHeader("Content-Type", SOAP_CONTENT_TYPE)
                .setStringBody(soapMessage)
                .asString()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        if (e != null) {
                            e.printStackTrace();
                            strResponseMessage ="CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            String response = (String) result;
                            Log.i(TAG,"Response = "+response);
                            HashMap<String, String> OrderProcessResponse = ParserManager.parseOrder(response);
                            mTrxId = OrderProcessResponse.get("MTrx");
                            // There are three outcomes. No MTrx is a host error. "0" is a
                            // rejection carrying the host's errorCode and errorDesc. Any other
                            // value is the new master transaction id.
                            if (mTrxId != null) {
                                if(mTrxId.equals("0")){
                                    Log.i(TAG,"Mtrx is 0");
                                    strResponseCode = OrderProcessResponse.get("errorCode");
                                    strResponseMessage = OrderProcessResponse.get("errorDesc");
                                    Log.i(TAG,"Order Processing Failed");
                                    TransactionFailed();
                                }
                                else {
                                    Log.i(TAG,"Mtrx is "+mTrxId);
                                    if(!isCancelQueryRequest){
                                        // The pending record uses the master id as mTrxId, order
                                        // id and trace number, with "000000" for the origin and
                                        // tran ids and response code XX. It is inserted before
                                        // payment, and the query steps later update this same
                                        // record.
                                        currentTransaction.setOriginId("000000");
                                        currentTransaction.setTranId("000000");
                                        currentTransaction.setmTrxId(mTrxId);
                                        currentTransaction.setOrderId(mTrxId);
                                        currentTransaction.setSaleDateTime(new Date());
                                        currentTransaction.setTraceNo(mTrxId);
                                        currentTransaction.setResponseCode("XX");
                                        new MasterTrans(getApplication()).addMasterTransData(currentTransaction);
                                        PayRequest();
                                    }
                                }
                            } else {
                                strResponseMessage ="MPAY HOST ERROR";
                                Log.i(TAG,"Order Processing Failed");
                                TransactionFailed();
                            }
                        }
                    }
                })
                .execute();
    }

    /**
     * Third step. It sends the payment request without waiting for its reply, then starts polling
     * after QUERY_START_DELAY_MS. Without a merchant it fails at once.
     */
    public void PayRequest(){
        Log.i(TAG, "ION PAYMENT REQUEST test");
        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRPayURL);
        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        if (merchantObj != null) {
            JsonObject jsonObj = new JsonObject();
            // identity_code carries the scanned value. crm_type is left out when the name type is
            // neither loyalty nor gift card.
            jsonObj.addProperty("pymt_profile_id", paymentProfileID);
            jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
            jsonObj.addProperty("identity_code",scanResult);
            jsonObj.addProperty("identity_code_type","qrcode");
            jsonObj.addProperty("mastertrxid", mTrxId);
            jsonObj.addProperty("redemption_type",currentSubTransType);
            if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY){
                jsonObj.addProperty("crm_type","LOYALTY");
            }
            else if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD){
                jsonObj.addProperty("crm_type","GIFTCARD");
            }
            Log.i(TAG, "REQUEST = " + jsonObj.toString());
            // No callback is set, so the reply is not read here. The outcome is learned only
            // through QueryProcessing.
            new ConnectUtil()
                    .with(getApplicationContext())
                    .load(urlString)
                    .setJsonObjectBody(jsonObj)
                    .asJsonObject()
                    .execute();
            // new Handler() binds to the calling thread's Looper, and the first query runs on that
            // thread four seconds later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "QUERY REQUEST START");
                    QueryProcessing();
                }
            },QUERY_START_DELAY_MS);
        }
        else {
            strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
            Log.i(TAG, "No Merchant Profile");
            TransactionFailed();
        }
    }

    /**
     * Polls the order or void status and passes any non-null reply to processQueryResponse. It is
     * entered again from delayed runnables for retries and pending results.
     */
    public void QueryProcessing() {

        Log.i(TAG, "ION QUERY REQUEST");
        String urlString;

        // Once a reply has set isManualQueryRequired, every later poll goes to the manual query
        // URL.
        if(isManualQueryRequired){
            urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRManualQueryURL);
        }
        else{
            urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);
        }

        Log.i(TAG, "URL IS " + urlString);

        JsonObject jsonObj = new JsonObject();

        // Voids query with transaction_type "void" and sales with "sale". mastertrxid comes from
        // currentTransaction, which on the void path is the stored original.
        if(isCancelTran){
            jsonObj.addProperty("transaction_type", "void");
        }
        else {
            jsonObj.addProperty("transaction_type","sale");
        }

        jsonObj.addProperty("redemption_type", currentSubTransType);
        jsonObj.addProperty("pymt_profile_id", paymentProfileID);
        jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
        if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY){
            jsonObj.addProperty("crm_type","LOYALTY");
        }
        else if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD){
            jsonObj.addProperty("crm_type","GIFTCARD");
        }
        Log.i(TAG, "REQUEST = " + jsonObj.toString());

        // Only one query is kept in flight: the previous one is cancelled and dropped first.
        if(QueryReq != null){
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
                    public void onCompleted(Exception e, Object result) {
                        // Results are ignored once the user has left, or once the current request
                        // has been cancelled or cleared.
                        if(!isCancelQueryRequest && QueryReq != null && !QueryReq.isCancelled()){
                            if (e != null) {
                                e.printStackTrace();
                                strResponseMessage ="CONNECTION REFUSED. PLEASE TRY AGAIN";
                                TransactionFailed();
                            } else {
                                if(result == null){
                                    // Null results are retried every four seconds. Starting from
                                    // 1, the count goes 1, 2, 3, so the third null in a row fails
                                    // the transaction. After a non-null reply resets the count to
                                    // 0, it takes four nulls in a row.
                                    if(queryRetryCount == 3){
                                        strResponseMessage ="MPAY HOST ERROR";
                                        Log.i(TAG, "QUERY REQUEST FAILED");
                                        TransactionFailed();
                                    }
                                    else{
                                        queryRetryCount++;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                                                QueryProcessing();
                                            }
                                        },QUERY_RETRY_TIME_MS);
                                    }
                                }
                                else{
                                    // Resetting here gives later polls, such as those after
                                    // PENDING, a fresh retry budget.
                                    queryRetryCount = 0;
                                    JsonObject response = (JsonObject) result;
                                    Log.i(TAG,"Response = "+response);
                                    processQueryResponse(response);
                                }
                            }
                        }
                    }
                })
                .execute();
    }

    /**
     * Maps the host's result to the stored response code and the screen: SUCCESS completes,
     * PENDING or PROCESSING polls again, and any other value fails.
     */
    private void processQueryResponse(JsonObject response){
        if(response.has("result")){

            Date trans_date;


            // Manual mode is latched. Once it is true, later replies cannot switch it back.
            if(!isManualQueryRequired){
                if(response.has("is_manual_required")){
                    isManualQueryRequired = response.get("is_manual_required").getAsBoolean();
                }
            }

            String responseResult = response.get("result").getAsString();


            if (responseResult.equals("SUCCESS")) {
                // A missing or unparsable alipay_pay_time throws here and keeps the sale time set
                // when the order was saved.
                try {
                    trans_date = generalQuerySDF.parse(response.get("alipay_pay_time").getAsString());
                } catch (Exception ee) {
                    trans_date = currentTransaction.getSaleDateTime();
                }

                JsonArray jsoArray = response.get("loyalty_list").getAsJsonArray();

                // only the first entry of the list is used
                int numList = 0;
                // An empty list leaves the card details as they were, and the success path still
                // continues.
                if (numList < jsoArray.size()) {
                    JsonObject jsoNest=jsoArray.get(numList).getAsJsonObject();

                    // Each field is copied only if present. current_balance goes into
                    // ExchangeRate1, which the summary shows as Balance Points; previous_balance
                    // goes into ExchangeRate2 and point_amount into TranAmount2.
                    if(jsoNest.has("user_name")){
                        currentTransaction.setCardName(jsoNest.get("user_name").getAsString());
                    }

                    if(jsoNest.has("user_card_no")){
                        currentTransaction.setMaskedCardNo(jsoNest.get("user_card_no").getAsString());
                    }

                    if(jsoNest.has("amount")){
                        currentTransaction.setTranAmount1(jsoNest.get("amount").getAsString());
                    }

                    if(jsoNest.has("current_balance")){
                        currentTransaction.setExchangeRate1(jsoNest.get("current_balance").getAsString());
                    }

                    if(jsoNest.has("currency_code")){
                        currentTransaction.setTranCurrency1(jsoNest.get("currency_code").getAsString());
                    }

                    if(jsoNest.has("point_amount")){
                        currentTransaction.setTranAmount2(jsoNest.get("point_amount").getAsString());
                    }

                    if(jsoNest.has("previous_balance")){
                        currentTransaction.setExchangeRate2(jsoNest.get("previous_balance").getAsString());
                    }
                }

                // The stored record becomes 00 with the host's time before the success screen is
                // shown.
                currentTransaction.setResponseCode("00");
                currentTransaction.setSaleDateTime(trans_date);
                if (response.has("transaction_type")) {
                    currentTransaction.setTranTypeString(response.get("transaction_type").getAsString());
                }
                new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);

                TransactionSuccess();
            }
            else if(responseResult.equals("PENDING") || responseResult.equals("PROCESSING")) {
                // The record stays XX. This branch keeps polling every four seconds, without
                // touching queryRetryCount, for as long as the host reports a pending state.
                currentTransaction.setResponseCode("XX");
                new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "4000 GONE, TRIGGER QUERY");
                        QueryProcessing();
                    }
                },QUERY_RETRY_TIME_MS);
            }
            else if(responseResult.equals("TRADE_CLOSED")){
                // For a void, a closed trade restores the original as a settled sale, with
                // response 00 and sub type 00. A sale is marked FF with the host message. Either
                // way, the failure screen shows error_msg or HOST ERROR.
                strResponseCode = "ME";
                strResponseMessage = (response.has("error_msg")) ? response.get("error_msg").getAsString() : "HOST ERROR";
                if(isCancelTran) {
                    currentTransaction.setResponseCode("00");
                    resetVoidToDefault();
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                }
                else{
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                }
                TransactionFailed();

            }
            else if(responseResult.equals("FAILED") || responseResult.equals("FAIL")){
                // Same handling as TRADE_CLOSED, for the FAILED and FAIL results.
                strResponseCode = "ME";
                Log.i(TAG,"FAILED");
                strResponseMessage = (response.has("error_msg")) ? response.get("error_msg").getAsString() : "HOST ERROR";
                if(isCancelTran) {
                    currentTransaction.setResponseCode("00");
                    resetVoidToDefault();
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                }
                else{
                    currentTransaction.setResponseCode("FF");
                    currentTransaction.setResponseMessage(strResponseMessage);
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                }
                TransactionFailed();
            }
            else{
                // For an unrecognised result, a void restores the original record as with
                // TRADE_CLOSED. A sale's stored record keeps its XX code and only the failure
                // screen changes.
                strResponseCode = "ME";
                strResponseMessage = (response.has("error_msg")) ? response.get("error_msg").getAsString() : "HOST ERROR";
                if(isCancelTran){
                    currentTransaction.setResponseCode("00");
                    resetVoidToDefault();
                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                }
                TransactionFailed();
            }
        }
        else{
            // A reply without a result field fails without updating the stored record.
            strResponseCode = "ME";
            strResponseMessage = "MPay Host Error";
            TransactionFailed();
        }
    }

    /**
     * Shows the declined status panel. Network callbacks call this, so the view changes are posted
     * to the UI thread.
     */
    private void TransactionFailed() {


        runOnUiThread(new Runnable() {
            public void run() {

                if (processAnimation != null) {
                    processAnimation.stop();
                }

                imgProcessing.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);

                statusImage.setImageResource(R.drawable.ico_payment_declined);
                // The label also serves as the command onClick checks, so it must match "BACK TO
                // POS" exactly.
                statusButton.setText("BACK TO POS");

                // Host text takes priority, upper-cased. A null or empty message falls back to a
                // generic line.
                if (strResponseMessage != null && !strResponseMessage.equals("")) {
                    statusMessage.setText(strResponseMessage.toUpperCase());
                } else {
                    if (isMPAYVoucher) {
                        statusMessage.setText("REDEEM FAILED");
                    } else {
                        statusMessage.setText("TRANSACTION FAILED");
                    }
                }

            }
        });

    }

    /**
     * Acts on a button by its label, so the labels set in TransactionFailed and TransactionSuccess
     * must match the strings compared here.
     */
    public void onClick(View v) {
        Button buttonClicked = (Button) v;

        if (buttonClicked.getText().equals("BACK TO POS")) {
            // In URL scheme mode, a UrlSchemeRespFormat is constructed and the scheme flags are
            // switched before the whole task is finished. finish() then runs in both cases. This
            // path does not call clearAndExit.
            if (Util.isUrlScheme) {
                new UrlSchemeRespFormat();
                Util.isUrlScheme = false;
                Util.wasUrlScheme = true;
                finishAffinity();
            }

            finish();
        } else if (buttonClicked.getText().equals("PAYMENT DONE") || buttonClicked.getText().equals("AWARD DONE") ||  buttonClicked.getText().equals("REDEEM DONE")) {
            if (Util.isUrlScheme) {
                Util.wasUrlScheme = true;
            }

            // The finished transaction is published to Util.currentTranObj, with cvm set to 3,
            // before printing or the receipt email screen.
            Util.currentTranObj = currentTransaction;
            Util.cvm = 3;

            // On a WizarPOS terminal outside URL scheme mode, the merchant copy prints and the
            // customer is asked about a copy. Other terminals open ReceiptEmail unless in URL
            // scheme mode, where the activity just clears and exits.
            if (Util.isWizarPOSTerminal) {
                if (!Util.isUrlScheme) {
                    PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                    printWizarCustomerReceipt();
                } else {
                    clearAndExit();
                }
            } else {
                if (!Util.isUrlScheme) {
                    Intent intent = new Intent(this, ReceiptEmail.class);
                    startActivity(intent);
                    finish();
                } else {
                    clearAndExit();
                }
            }
        } else if (buttonClicked.getText().equals("DONE")) {
            if (Util.isUrlScheme) {
                Util.wasUrlScheme = true;
            }

            Util.currentTranObj = currentTransaction;
            Util.cvm = 3;

            if (Util.isWizarPOSTerminal){
                if (!Util.isUrlScheme) {
                    PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                    printWizarCustomerReceipt();
                } else {
                    clearAndExit();
                }
            }
            else {
                // Unlike the done labels above, DONE on a non-Wizar terminal opens ReceiptEmail
                // even in URL scheme mode.
                Intent intent = new Intent(this, ReceiptEmail.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Asks whether to print the customer copy. The dialog cannot be dismissed, and both answers
     * end in clearAndExit.
     */
    private void printWizarCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The log reads Util.currentTranObj, so it must run before clearAndExit sets that
                // field to null.
                Log.i("trans null",Util.currentTranObj.getSubType() );
                PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);
                clearAndExit();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAndExit();
            }
        });
        alert.show();
    }

    /**
     * Same prompt as printWizarCustomerReceipt, printing through the HDX receipt routine instead.
     */
    private void printHDXPosCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);
                clearAndExit();
            }
        });
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAndExit();
            }
        });
        alert.show();
    }

    /**
     * Resets the shared transaction state in Util, deletes the cart rows stored under the empty
     * order id, and finishes the activity.
     */
    private void clearAndExit() {
        Util.currentTranItems = null;
        Util.currentTranObj = null;
        Util.multipleProdTotal = 0.0;
        Util.sglCurrentTranItems = null;
        Util.isUrlScheme = false;
        // The empty order id matches the key OrderProcessing used to load the cart.
        new SaleTranItems(mContext).deleteAllCurrentTranData("");

        this.finish();
    }

    /**
     * Turns a void marker (sub type 02) back to 00, so the stored record is saved with sub type 00
     * again.
     */
    private void resetVoidToDefault(){
        if(currentTransaction.getSubType().equals("02")){
            Log.i(TAG,"RESET");
            currentTransaction.setSubType("00");
        }
    }

    /**
     * Switches to the summary panel. The worker thread does nothing except post the work to the UI
     * thread.
     */
    private void TransactionSuccess() {
        isSuccessfulTransaction = true;

        Thread waitForTransactionThread = new Thread(new Runnable(){
            public void run(){
                runOnUiThread(new Thread(new Runnable(){
                    public void run() {
                        setupTransactionSummary();
                        if (processAnimation != null) {
                            processAnimation.stop();
                        }

                        // The labels set here decide which onClick branch runs: REDEEM DONE for
                        // tran type 0200, AWARD DONE for 001, and PAYMENT DONE otherwise. A void
                        // overrides both the message and the label with VOID SUCCESS and DONE.
                        if (isMPAYVoucher) {
                            summaryMessage.setText("REDEEMED SUCCESSFULLY");
                            summaryButton.setText("DONE");
                        } else {
                            summaryMessage.setText("TRADE SUCCESS");
                            if(currentTransaction.getTranType().equals("0200")){
                                summaryButton.setText("REDEEM DONE");
                            }
                            else if(currentTransaction.getTranType().equals("001")){
                                summaryButton.setText("AWARD DONE");
                            }
                            else{
                                summaryButton.setText("PAYMENT DONE");
                            }
                        }

                        if (isCancelTran) {
                            summaryMessage.setText("VOID SUCCESS");
                            summaryButton.setText("DONE");
                        }

                        imgProcessing.setVisibility(View.GONE);
                        processingLayout.setVisibility(View.GONE);
                        transSummaryLayout.setVisibility(View.VISIBLE);

                    }
                }));
            }
        });
        waitForTransactionThread.start();
    }

    /**
     * Fills the summary panel from currentTransaction. Nothing is filled unless the profile is 19.
     */
    private void setupTransactionSummary(){

        if (paymentProfileID.equals("19"))
        {

            summaryLayout.setVisibility(View.VISIBLE);

            tvSummarySubtitle.setText("Transaction Summary");

            // The amount shows two decimals without a currency, for example 12.5 as "12.50".
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY){
                tvChannel.setText("LOYALTY");
            }
            else if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD){
                tvChannel.setText("GIFTCARD");
            }

            tvTransType.setText("TRANS TYPE");
            tvTransTypeValue.setText(currentSubTransType.toUpperCase());
            tvTrxnID.setText(currentTransaction.getmTrxId());
            tvBalance.setText("Balance Points");
            tvBalanceValue.setText(currentTransaction.getExchangeRate1());
            tvUserName.setText("Name");
            tvUserNameValue.setText(currentTransaction.getCardName());
            tvCardNo.setText("Card No");
            tvCardNoValue.setText(currentTransaction.getMaskedCardNo());

            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);

            DateFormat dateFormatter;
            dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Needs a non-null sale time, which comes from the order step, the query reply or the
            // stored original.
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
    }

    /**
     * Marks the transaction as a non-Alipay MPAY voucher before a void. If the original is found,
     * it then replaces currentTransaction with its own name type.
     */
    private void initializeTranType() {
        currentTransaction.setTranNameType(-1);
        currentTransaction.setAlipay(false);
        currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER);
    }

    private void IONCancelRequest() {

        initializeTranType();

        Log.i(TAG, "ION CANCEL REQUEST");
        String urlString;
        Merchant merchantObj;

        urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRVoidURL);
        Log.i(TAG, "URL IS " + urlString);
        // The original is looked up by the origin id copied from Util.currentTranObj. The first
        // match replaces currentTransaction, so all later fields come from the stored record.
        ArrayList<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithMtrxId(currentTransaction.getOriginId());

        if (transList.size() > 0) {
            currentTransaction = transList.get(0);
            Log.i(TAG, "getSubType = " + currentTransaction.getSubType());
            // Only redeem (0200) and award (001) records are voided.
            if (currentTransaction.getTranType().equals("001") || currentTransaction.getTranType().equals("0200")) {
                currentTransaction.setResponseCode("XX");
                // Sub type 02 and response XX mark the record as a pending void, and the origin id
                // is set to its own master id.
                currentTransaction.setSubType("02");
                currentTransaction.setOriginId(currentTransaction.getmTrxId());

                // The label shows the sum of amount, amountOther and cash back; for example, 10.00
                // + 2.00 + 0.00 shows as "MYR 12.00".
                tvAmount.setText(String.format("%s %.2f", "MYR", currentTransaction.getAmount() + currentTransaction.getAmountOther() + currentTransaction.getCashBack()));

                merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

                String UDID = Settings.System.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                if (merchantObj != null) {
                    JsonObject jsonObj = new JsonObject();

                    jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
                    jsonObj.addProperty("pymt_profile_id", paymentProfileID);
                    jsonObj.addProperty("UUID", UDID);
                    jsonObj.addProperty("mpay_tid", merchantObj.getTerminalId());
                    if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY){
                        jsonObj.addProperty("crm_type","LOYALTY");
                    }
                    else if(currentTransaction.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD){
                        jsonObj.addProperty("crm_type","GIFTCARD");
                    }
                    // redemption_type is taken from the stored tran type here. QueryProcessing
                    // sends currentSubTransType, which was set in setupData.
                    if(currentTransaction.getTranType().equals("0200")){
                        jsonObj.addProperty("redemption_type","REDEEM");
                    }
                    else if(currentTransaction.getTranType().equals("001")){
                        jsonObj.addProperty("redemption_type","AWARD");
                    }

                    Log.i(TAG, "REQUEST = " + jsonObj.toString());

                    // Sent without a callback. The record is saved as a pending void, and the void
                    // result is then learned by polling after QUERY_START_DELAY_MS.
                    new ConnectUtil()
                            .with(getApplicationContext())
                            .load(urlString)
                            .setJsonObjectBody(jsonObj)
                            .asJsonObject()
                            .execute();

                    new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "QUERY REQUEST START");
                            QueryProcessing();
                        }
                    }, QUERY_START_DELAY_MS);
                } else {
                    strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
                    Log.i(TAG, "No Merchant Profile");
                    TransactionFailed();
                }
            } else {
                // Any other stored tran type shows this warning, and clearAndExit runs once OK is
                // pressed.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(false);
                alert.setTitle("Warning");
                alert.setMessage("Transaction has been voided.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAndExit();
                    }
                });

                alert.show();
            }
        } else {
            // When no stored record has that id, a warning is shown and clearAndExit runs once OK
            // is pressed.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("Warning");
            alert.setMessage("Transaction not found.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearAndExit();
                }
            });
            alert.show();
        }
    }
}

/*
 * Runs a Boost QR sale or a Boost void on the terminal, driven by the transaction already held in
 * Util.currentTranObj. setupView reads the transaction's type and subtype and picks a path. A sale
 * first sends a SOAP validation call, then a SOAP order call, then a JSON request that returns a
 * QR image; the sale is saved as pending and the QR is shown. A void sends one JSON cancel request
 * and updates the stored record. Network callbacks share the trxn, strResponseCode and
 * strResponseMessage fields with the UI methods, and the text on the status and summary buttons
 * decides what onClick does next.
 */
package mpay.apps.boost;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.session.SessionManager;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.ParserManager;

/**
 * Uses the static Util state (current transaction, items, URL-scheme flags) as both input and
 * output, and clears it in clearAndExit when the screen closes.
 */
public class BoostProcessing extends Activity {
    private static final String TAG = BoostProcessing.class.getName();

    /**
     * Three panels on one layout: processing is shown while requests run, status shows either a
     * failure or the QR code, and summary shows a finished void.
     */
    private LinearLayout processingLayout, statusLayout, summaryLayout;
    private TextView tvAmount, tvMessage, statusMessage, summaryMessage;
    private Button summaryButton, statusButton;
    private ImageView processingImage, statusImage;
    /**
     * Set by the two start methods and stopped by every result screen, which check it for null
     * because the failed path (subtype 32) never starts it.
     */
    private AnimationDrawable startAnimation;

    /**
     * Filled from the "lat" and "lng" intent extras, which default to 0.0 when absent.
     */
    private double lat, lng;
    /**
     * Callbacks set the response code and message just before calling TransactionFailed, which
     * shows the message.
     */
    private String strResponseCode, strResponseMessage, tranxType;
    /**
     * Refers to the same object as Util.currentTranObj at setup, so every setter called on it also
     * changes the shared static transaction.
     */
    private MasterTrans trxn;

    /**
     * Wraps one SOAP body element; the single %s receives an already formatted function call such
     * as the validation or order request.
     */
    private static final String SOAP_REQUEST_FORMAT =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
                    "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";
    /**
     * Holds thirty %s slots; IONValidateRequest fills the first four (device id, KSN, GPS,
     * terminal id) and passes empty strings for the other twenty-six.
     */
    private static final String FUNCTION_VALIDATE =
            "<fncValidation>" +
                    "<param1>%s</param1>" +
                    "<param2>%s</param2>" +
                    "<param3>%s</param3>" +
                    "<param4>%s</param4>" +
                    "<param5>%s</param5>" +
                    "<param6>%s</param6>" +
                    "<param7>%s</param7>" +
                    "<param8>%s</param8>" +
                    "<param9>%s</param9>" +
                    "<param10>%s</param10>" +
                    "<param11>%s</param11>" +
                    "<param12>%s</param12>" +
                    "<param13>%s</param13>" +
                    "<param14>%s</param14>" +
                    "<param15>%s</param15>" +
                    "<param16>%s</param16>" +
                    "<param17>%s</param17>" +
                    "<param18>%s</param18>" +
                    "<param19>%s</param19>" +
                    "<param20>%s</param20>" +
                    "<param21>%s</param21>" +
                    "<param22>%s</param22>" +
                    "<param23>%s</param23>" +
                    "<param24>%s</param24>" +
                    "<param25>%s</param25>" +
                    "<param26>%s</param26>" +
                    "<param27>%s</param27>" +
                    "<param28>%s</param28>" +
                    "<param29>%s</param29>" +
                    "<param30>%s</param30>" +
                    "</fncValidation>";

    /**
     * Sent unchanged as param2 of every validation request.
     */
    private static final String KSN = "012345678901234";

    /**
     * mTrxId keeps the MTrx value returned by the order call and is reused by the QR request and
     * the pending record; the templates after it are filled by IONOrderProcessRequest, one
     * OrderList element per item and one fncOrderProcessing body whose last two %s take the item
     * list and the nil customer info.
     */
    private String mTrxId,
            ARRAY_ORDER_LIST = "<OrderList>" +
                    "<amount>%s</amount>" +
                    "<discount>%s</discount>" +
                    "<itemImg>%s</itemImg>" +
                    "<name>%s</name>" +
                    "<prodCode>%s</prodCode>" +
                    "<prodID>%s</prodID>" +
                    "<quantity>%s</quantity>" +
                    "<uprice>%s</uprice>" +
                    "</OrderList>",
            FUNCTION_ORDER =
                    "<fncOrderProcessing xmlns=\"http://webService\">" +
                            "<mmid>%s</mmid>" +
                            "<mtid>%s</mtid>" +
                            "<UDID>%s</UDID>" +
                            "<prodDesc>%s</prodDesc>" +
                            "<prodImg>%s</prodImg>" +
                            "<totalAmount>%s</totalAmount>" +
                            "<tipsAmount>%s</tipsAmount>" +
                            "%s" +
                            "%s" +
                            "</fncOrderProcessing>",
            EMPTY_CUSTOMER_INFO = "<customerInfo xsi:nil=\"true\"/>";

    /**
     * Application context kept for receipt printing and for deleting item rows in clearAndExit,
     * which can run after the activity starts finishing.
     */
    private Context mContext;

    /**
     * isCancelRequest is raised in onDestroy so late JSON callbacks do nothing; isCancelTran marks
     * the void path and stops the sale chain from placing an order.
     */
    private boolean isCancelRequest = false,
            isCancelTran = false, isRefundTran = false;
    /**
     * Handles of the two JSON requests, kept so onDestroy can cancel them and their callbacks can
     * check they are still live.
     */
    private ConnectUtil cancelRequest = null,
            qrRequest = null;

    /**
     * Summary-panel rows, looked up and filled only in setupTranxSummary.
     */
    private TextView tvChannel, tvBuyerAccount, tvMYRAmt, tvMYRValue, tvTrxnID, tvTrxnTime, tvRate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        // The orientation comes from a boolean resource and is requested before super.onCreate and
        // before the layout is inflated.
        if (getResources().getBoolean(R.bool.landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // The generic QR processing layout holds all three panels used here.
        setContentView(R.layout.activity_qr_processing);
        setupView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home button is handled; it exits like the back key, and true is
        // returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                clearAndExit();
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Raising isCancelRequest and cancelling both handles means any JSON callback that arrives
        // afterwards fails its guard and touches no view.
        Log.i(TAG, "onDestroy");
        isCancelRequest = true;
        if (cancelRequest != null) {
            cancelRequest.cancel();
            cancelRequest = null;
        }
        if (qrRequest != null) {
            qrRequest.cancel();
            qrRequest = null;
        }
    }

    public void setupView() {
        // Requires Util.currentTranObj to be set by the caller; its read mode "07" and label
        // "Boost" are also copied onto the pending record saved later.
        trxn = Util.currentTranObj;
        trxn.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
        trxn.setReadMode("07");
        trxn.setAppLabel("Boost");

        Merchant merchantObj = null;

        ArrayList<Merchant> merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
        // Only the first merchant row is used; the terminal id and company name come from it.
        if (merchantArrayList != null && merchantArrayList.size() > 0) {
            merchantObj = merchantArrayList.get(0);
        }

        //set dynamic title in action bar (merchant name)
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());

        trxn.setTerminalId(merchantObj.getTerminalId());

        this.tvAmount = findViewById(R.id.processingAmount);
        this.tvMessage = findViewById(R.id.processingMessage);
        this.statusMessage = findViewById(R.id.statusMessage);
        this.processingImage = findViewById(R.id.processingImage);
        this.statusImage = findViewById(R.id.statusImage);
        this.summaryMessage = findViewById(R.id.summaryMessage);
        this.summaryButton = findViewById(R.id.summaryButton);
        this.statusButton = findViewById(R.id.statusButton);

        // Displays the sum of the three amounts, for example amount 10.00, other 2.50 and cashback
        // 0 give "MYR 12.50".
        this.tvAmount.setText(String.format("%s %.2f", "MYR",
                trxn.getAmount() + trxn.getAmountOther() + trxn.getCashBack()));

        this.processingLayout = findViewById(R.id.transProcessingLayout);
        this.statusLayout = findViewById(R.id.transStatusLayout);
        this.summaryLayout = findViewById(R.id.transSummaryLayout);
        this.lat = getIntent().getDoubleExtra("lat", 0.0);
        this.lng = getIntent().getDoubleExtra("lng", 0.0);

        // Updates the shared GPS string only when both coordinates are non-zero; lat 3.1390 and
        // lng 101.6869 give "3.14,101.69", otherwise Util.gpsCoordinates keeps whatever value it
        // already had.
        if (lat != 0.0 && lng != 0.0) {
            Util.gpsCoordinates = String.format("%.2f,%.2f", lat, lng);
        }

        // Type 0200 with subtype 02 or 42, or type 0400 with subtype 00, is a void; type 0200 with
        // subtype 32 is rejected at once without any request; everything else is treated as a
        // sale.
        if ((trxn.getTranType().equals("0200") && (trxn.getSubType().equals("02") || trxn.getSubType().equals("42")))
                || (trxn.getTranType().equals("0400") && trxn.getSubType().equals("00"))) {
            tranxType = "BOOST-VOID";
            isCancelTran = true;
            startVoidQRProcess();
            // The void path skips validation and goes straight to the cancel request after the
            // animation is queued on the UI thread.
            IONCancelRequest();
        } else if (trxn.getTranType().equals("0200") && trxn.getSubType().equals("32")) {
            strResponseCode = "ME";
            strResponseMessage = "INVALID BOOST REQUEST (01)";
            TransactionFailed();
        } else {
            tranxType = "BOOST-SALES";
            startContactingQRProcess();
            // The sale path is a chain: validation on success calls the order request, which on
            // success calls the QR request.
            IONValidateRequest();
        }
    }

    /**
     * Builds a fncValidation SOAP call; its only result is whether the order step may proceed.
     */
    private void IONValidateRequest() {
        Log.i(TAG, "IONValidateRequest");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
        Log.i(TAG, "URL IS " + urlString);

        // The device id is read from the ANDROID_ID setting and is sent again as UDID in the order
        // request.
        String UDID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Requires at least one merchant row; get(0) throws on an empty list.
        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        String validateRequest = String.format(FUNCTION_VALIDATE, UDID, KSN, Util.gpsCoordinates, merchantObj.getTerminalId(),
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "");

        String soapMessage = String.format(SOAP_REQUEST_FORMAT, validateRequest);
        Log.i(TAG, "REQUEST = " + soapMessage);

        // The soapaction header must name the same function as the body element, fncValidation
        // here.
        new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .addHeader("soapaction", "http://webService/fncValidation")
                .addHeader("Content-Type", SOAP_CONTENT_TYPE)
                .setStringBody(soapMessage)
                .asString()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        if (e != null) {
                            e.printStackTrace();
                            strResponseCode = "ME";
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            String result = object.toString();
                            Log.i(TAG, "RESPONSE = " + result);
                            HashMap<String, String> ValidateResponse = ParserManager.parseValidate(result);
                            // Boolean.valueOf gives true only for the text "true" in any case, so
                            // a missing validateCheck key counts as a failed validation.
                            boolean validateResult = Boolean.valueOf(ValidateResponse.get("validateCheck"));
                            String valueCheck = ValidateResponse.get("errorDesc");
                            if (validateResult) {
                                // A non-empty errorDesc alongside a true check is only logged; the
                                // flow still continues to the order call.
                                if (valueCheck != null && valueCheck.length() > 0) {
                                    // validate successfully with error from function
                                    Log.i(TAG, "Validate success with error " + ValidateResponse.get("errorDesc"));
                                }
                                // The order is placed only on the sale path; on a void the
                                // validation result ends here.
                                if (!isCancelTran) {
                                    IONOrderProcessRequest();
                                }
                            } else {
                                Log.i(TAG, "Validate failed");
                                strResponseCode = "ME";
                                // Uses the host's error text when present, otherwise the fixed
                                // "MPAY HOST ERROR (01)".
                                if (ValidateResponse.get("errorDesc") != null) {
                                    strResponseMessage = ValidateResponse.get("errorDesc");
                                } else {
                                    strResponseMessage = "MPAY HOST ERROR (01)";
                                }
                                TransactionFailed();
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Builds the fncOrderProcessing SOAP call from the merchant, the device id, the single-product
     * fields and every stored item, then hands a successful MTrx on to the QR request.
     */
    protected void IONOrderProcessRequest() {
        Log.i(TAG, "IONOrderProcessRequest");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
        Bitmap bitmap = null;
        String productDesc = "";

        // The single-product description and image come from Util.sglCurrentTranItems; when it is
        // null the description stays empty and no image is sent.
        if (Util.sglCurrentTranItems != null) {
            if (Util.sglCurrentTranItems.getProdImage() != null) {
                byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                bitmap = BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
            }
            productDesc = Util.sglCurrentTranItems.getProdName();
            if (productDesc != null) {
                // The ampersand is replaced before the angle bracket so the new entities are not
                // escaped again; "Fish & Chips <L>" becomes "Fish &amp; Chips &lt;L>".
                if (productDesc.contains("&")) {
                    productDesc = productDesc.replace("&", "&amp;");
                }
                if (productDesc.contains("<")) {
                    productDesc = productDesc.replace("<", "&lt;");
                }
            }
        }
        String UDID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Reloads the current items stored with an empty order id and keeps them in
        // Util.currentTranItems, the same rows clearAndExit deletes.
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");

        String strOrderList = "";
        if (Util.currentTranItems != null) {
            for (SaleTranItems item : Util.currentTranItems) {
                String imgBase64 = "";
                // Base64.DEFAULT wraps its output with line breaks, and that wrapped text is
                // placed directly inside itemImg.
                if (item.getProdImage() != null) {
                    imgBase64 = Base64.encodeToString(item.getProdImage(), Base64.DEFAULT);
                }

                // The escaped name is written back onto the item object, so the item in
                // Util.currentTranItems keeps the escaped form; "A&B" is stored as "A&amp;B".
                if (item.getProdName().contains("&")) {
                    item.setProdName(item.getProdName().replace("&", "&amp;"));
                }
                if (item.getProdName().contains("<")) {
                    item.setProdName(item.getProdName().replace("<", "&lt;"));
                }
                if (item.getProdName().contains(">")) {
                    item.setProdName(item.getProdName().replace(">", "&gt;"));
                }

                // Each item is appended as one OrderList element, and the joined text fills the
                // first of the two trailing %s slots in FUNCTION_ORDER.
                strOrderList += String.format(ARRAY_ORDER_LIST,
                        item.getTotalAmount(), item.getDiscount(), imgBase64, item.getProdName(), item.getProdCode(),
                        item.getProdId(), item.getQty(), item.getUPrice(), item.getUPrice());
            }
        }

        // The amounts go through String.valueOf(double), so 12.5 is sent as "12.5" rather than
        // with two fixed decimals.
        String orderRequest = String.format(FUNCTION_ORDER,
                merchantObj.getMerchantId(), merchantObj.getTerminalId(), UDID, productDesc,
                bitmap == null ? null : ProcessingManager.convertImageTo64Base(bitmap),
                String.valueOf(trxn.getAmount()), String.valueOf(trxn.getAmountOther()), strOrderList, EMPTY_CUSTOMER_INFO);

        String soapMessage = String.format(SOAP_REQUEST_FORMAT, orderRequest);

        Log.i(TAG, "REQUEST = " + soapMessage);

        new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
                .addHeader("soapaction", "http://webService/fncOrderProcessing")
                .addHeader("Content-Type", SOAP_CONTENT_TYPE)
                .setStringBody(soapMessage)
                .asString()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object object) {
                        if (e != null) {
                            e.printStackTrace();
                            strResponseCode = "ME";
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            String result = object.toString();
                            Log.i(TAG, "RESPONSE = " + result);

                            HashMap<String, String> OrderProcessResponse = ParserManager.parseOrder(result);

                            // MTrx decides the outcome: missing gives "MPAY HOST ERROR (02)", "0"
                            // passes on the host's errorCode and errorDesc, and any other value is
                            // taken as the order id.
                            mTrxId = OrderProcessResponse.get("MTrx");
                            //MTrx = 0 means failed
                            if (mTrxId == null) {
                                strResponseCode = "ME";
                                strResponseMessage = "MPAY HOST ERROR (02)";

                                Log.i(TAG, "Order Processing Failed");
                                TransactionFailed();
                            } else if (mTrxId.equals("0")) {
                                Log.i(TAG, "mtrx 0");
                                strResponseCode = OrderProcessResponse.get("errorCode");
                                strResponseMessage = OrderProcessResponse.get("errorDesc");

                                Log.i(TAG, "Order Processing Failed");
                                TransactionFailed();
                            } else {
                                Log.i(TAG, "mTrxId is " + mTrxId);
                                // On a sale, placeholder ids of "000000" and response code "99"
                                // are set on trxn, and the MTrx becomes both its mTrxId and order
                                // id before the QR request.
                                if (!isCancelTran) {
                                    if (isRefundTran) {
                                        strResponseCode = "ME";
                                        strResponseMessage = "INVALID BOOST REQUEST (02)";
                                        TransactionFailed();
                                    } else {
                                        trxn.setOriginId("000000");
                                        trxn.setTranId("000000");
                                        trxn.setmTrxId(mTrxId);
                                        trxn.setOrderId(mTrxId);
                                        trxn.setSaleDateTime(new Date());
                                        trxn.setTraceNo("000000");
                                        trxn.setResponseCode("99");

                                        IONBoostQRRequest();
                                    }
                                }
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Asks the payment host for a QR image for the order, using the Boost bank profile and the
     * first merchant row, and records the sale as pending once a QR arrives.
     */
    protected void IONBoostQRRequest() {
        Log.i(TAG, "IONBoostQRRequest");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.boostPayRequestURL);
        Log.i(TAG, "URL IS " + urlString);

        // Bank row id "16" supplies the MdexMid sent as mpaymid.
        Bank boostBank = new Bank(getApplicationContext()).selectBankById("16");

        Merchant merchantObj = null;

        ArrayList<Merchant> merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
        if (merchantArrayList != null && merchantArrayList.size() > 0) {
            merchantObj = merchantArrayList.get(0);
        }

        // Both the bank profile and a merchant row must exist; otherwise no request is sent and
        // "INVALID ATTEMPT" is shown.
        if (boostBank != null && merchantObj != null) {
            final String mpay_mid = boostBank.getMdexMid();
            final String mpay_tid = merchantObj.getTerminalId();

            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("mastertrxid", mTrxId);
            jsonObj.addProperty("mpaymid", mpay_mid);
            jsonObj.addProperty("mpaytid", mpay_tid);

            Log.i(TAG, "REQUEST = " + jsonObj.toString());

            // The returned handle is kept in qrRequest so onDestroy can cancel it and the callback
            // can check it.
            qrRequest = new ConnectUtil()
                    .with(getApplicationContext())
                    .load(urlString)
                    .setJsonObjectBody(jsonObj)
                    .asJsonObject()
                    .setCallback(new ConnectUtilCallback() {
                        @Override
                        public void onCompleted(Exception e, Object object) {
                            // Drops the result when the activity has been destroyed, the handle
                            // was cleared, or the request was cancelled.
                            if (!isCancelRequest && qrRequest != null && !qrRequest.isCancelled()) {
                                if (e != null) {
                                    e.printStackTrace();
                                    strResponseCode = "ME";
                                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                    TransactionFailed();
                                } else {
                                    JsonObject result = (JsonObject) object;
                                    Log.i(TAG, "RESPONSE = " + result);
                                    // Response code "00" with a qr_code shows the QR; "00" without
                                    // one gives "(03)"; another code shows the host message or
                                    // "(03)"; no code at all shows the host message or "(04)".
                                    if (result.has("response_code")) {
                                        String responseCode = result.get("response_code").getAsString();
                                        if (responseCode.equalsIgnoreCase("00")) {
                                            if (result.has("qr_code")) {
                                                String qrString = result.get("qr_code").getAsString();

                                                // save the pending transaction
                                                MasterTrans transObj = new MasterTrans(getApplicationContext());
                                                // The pending row uses the order id as trace number,
                                                // response code "XX" and the summed amount, so
                                                // amount 10.00 plus other 2.50 is saved as 12.5.
                                                transObj.setTranId("000000");
                                                transObj.setTraceNo(mTrxId);
                                                transObj.setmTrxId(mTrxId);
                                                transObj.setAmount(trxn.getAmount() + trxn.getAmountOther());
                                                transObj.setSaleDateTime(new Date());
                                                transObj.setTranTypeString("Boost-Sale");
                                                transObj.setTranType("0200");
                                                transObj.setSubType("00");
                                                transObj.setResponseCode("XX");
                                                transObj.setAppLabel("Boost");
                                                transObj.setOriginId("000000");
                                                transObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                                transObj.setReadMode("07");

                                                MasterTrans transDb = new MasterTrans(getApplicationContext());
                                                transDb.addMasterTransData(transObj);

                                                // qr_code is Base64 image data; BitmapFactory
                                                // returns null when the bytes are not a decodable
                                                // image, and that null is passed on to the status
                                                // image.
                                                byte[] decodedString = Base64.decode(qrString, Base64.DEFAULT);
                                                Bitmap qrBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                QRRequestSuccess(qrBitmap);
                                            } else {
                                                // no QR string in response
                                                strResponseCode = "ME";
                                                strResponseMessage = "INVALID BOOST RESPONSE (03)";
                                                TransactionFailed();
                                            }
                                        } else {
                                            // The host's own response code is kept so the failure
                                            // screen reflects it.
                                            strResponseCode = responseCode;
                                            if (result.has("response_message")) {
                                                strResponseMessage = result.get("response_message").getAsString();
                                            } else {
                                                strResponseMessage = "MPAY HOST ERROR (03)";
                                            }
                                            TransactionFailed();
                                        }
                                    } else {
                                        // In this branch strResponseCode is not assigned, so it
                                        // keeps whatever value it held before.
                                        if (result.has("response_message")) {
                                            strResponseMessage = result.get("response_message").getAsString();
                                        } else {
                                            strResponseMessage = "MPAY HOST ERROR (04)";
                                        }
                                        TransactionFailed();
                                    }
                                }
                            }
                        }
                    }).execute();

        } else {
            strResponseCode = "ME";
            strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
            Log.i(TAG, "No Boost Profile");
            TransactionFailed();
        }
    }

    /**
     * Sends the Boost void for trxn, identified by its mTrxId, Boost reference number and terminal
     * id, and saves the outcome on the stored record.
     */
    private void IONCancelRequest() {
        // Setting the flag here as well keeps the validation callback from placing an order if
        // this method is reached without setupView setting it.
        isCancelTran = true;

        // The amount label is refreshed on the UI thread with the same three-part sum shown in
        // setupView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvAmount.setText(String.format("%s %.2f", "MYR",
                        trxn.getAmount() + trxn.getAmountOther() + trxn.getCashBack()));
            }
        });

        Log.i(TAG, "ION BOOST CANCEL REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.boostVoidRequestURL);
        Log.i(TAG, "URL IS " + urlString);

        Bank bankObj = new Bank(getApplicationContext()).selectBankById("16");
        // Requires at least one merchant row, like the validation request.
        Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

        if (bankObj != null) {
            // The stored record is marked "XX" before the request goes out, so it carries that
            // code until a response updates it.
            trxn.setResponseCode("XX");
            MasterTrans mTrans = new MasterTrans(getApplicationContext());
            mTrans.updateMasterTransData(trxn);

            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("mastertrxid", trxn.getmTrxId());
            jsonObj.addProperty("boost_ref_num", trxn.getRefNo());
            jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());

            Log.i(TAG, "REQUEST = " + jsonObj.toString());
            cancelRequest = new ConnectUtil()
                    .with(getApplicationContext())
                    .load(urlString)
                    .setJsonObjectBody(jsonObj)
                    .asJsonObject()
                    .setCallback(new ConnectUtilCallback() {
                        @Override
                        public void onCompleted(Exception e, Object object) {
                            // Same guard as the QR callback: nothing is done after onDestroy or
                            // cancellation.
                            if (!isCancelRequest && cancelRequest != null && !cancelRequest.isCancelled()) {
                                if (e != null) {
                                    e.printStackTrace();
                                    strResponseCode = "ME";
                                    strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                                    TransactionFailed();
                                } else if (object != null) {
                                    JsonObject result = (JsonObject) object;
                                    Log.i(TAG, "RESPONSE = " + result);
                                    if (result.has("response_code")) {
                                        String responseCode = result.get("response_code").getAsString();
                                        // On "00" the record becomes "Boost-Void" with the host's
                                        // void reference and void time, is saved, and the summary
                                        // panel is shown.
                                        if (responseCode.equalsIgnoreCase("00")) {
                                            trxn.setResponseCode("00");
                                            trxn.setTranTypeString("Boost-Void");
                                            trxn.setVoidRefNo(result.get("void_boost_ref_num").getAsString());

                                            // Expects a time such as year-month-day, a literal T,
                                            // then hours:minutes:seconds, read in the device's
                                            // default time zone.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                            //CONVERT VOID DATE STRING TO DATETIME
                                            Date voidConvertedDate = new Date();
                                            // When the time is missing or unparsable,
                                            // voidConvertedDate keeps the current device time set
                                            // just above.
                                            try {
                                                voidConvertedDate = dateFormat.parse(result.get("void_boost_transaction_time").getAsString());
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }

                                            trxn.setVoidDateTime(voidConvertedDate);

                                            MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                                            masterTrans.updateMasterTransData(trxn);
                                            TransactionSuccess();

                                        } else {
                                            // A refused void restores code "00" and the pre-void
                                            // type and subtype, then saves, so the stored sale
                                            // looks as it did before the attempt.
                                            trxn.setResponseCode("00");
                                            resetVoidToDefault();

                                            MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                                            masterTrans.updateMasterTransData(trxn);

                                            strResponseCode = responseCode;
                                            if (result.has("response_message")) {
                                                strResponseMessage = result.get("response_message").getAsString();
                                            } else {
                                                strResponseMessage = "MPAY HOST ERROR (03)";
                                            }
                                            TransactionFailed();
                                        }
                                    }
                                } else {
                                    // Reached only when both the exception and the response object
                                    // are null.
                                    strResponseCode = "ME";
                                    strResponseMessage = "MPAY HOST ERROR (02)";

                                    Log.i(TAG, "BOOST VOID REQUEST FAILED");
                                    TransactionFailed();
                                }
                            }
                        }
                    }).execute();
        } else {
            strResponseCode = "ME";
            strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

            Log.i(TAG, "No Boost Profile");
            TransactionFailed();
        }
    }

    /**
     * Maps a void request back to the sale it targets: subtype "02" becomes 0200/00 and "42"
     * becomes 0200/32; any other subtype, such as the 0400/00 case, is left unchanged.
     */
    private void resetVoidToDefault() {
        if (trxn.getSubType().equals("02")) {
            trxn.setTranType("0200");
            trxn.setSubType("00");
        } else if (trxn.getSubType().equals("42")) {
            trxn.setTranType("0200");
            trxn.setSubType("32");
        }
    }

    /**
     * Shows "Getting QR" with the bank animation; the cast requires the drawable resource to be an
     * AnimationDrawable.
     */
    private void startContactingQRProcess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText("Getting QR");

                processingImage.setBackgroundResource(0);
                processingImage.setImageResource(R.drawable.pinpad_connectbank_anim);
                startAnimation = (AnimationDrawable) processingImage.getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Same animation as the sale path, with the void's "Contacting Bank" text.
     */
    private void startVoidQRProcess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText("Contacting Bank");

                processingImage.setBackgroundResource(0);
                processingImage.setImageResource(R.drawable.pinpad_connectbank_anim);
                startAnimation = (AnimationDrawable) processingImage.getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Shows the declined icon on the status panel; the "BACK TO POS" text is what onClick matches
     * to exit without printing.
     */
    private void TransactionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startAnimation != null) {
                    startAnimation.stop();
                }

                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);
                processingImage.setBackgroundResource(0);
                statusImage.setImageResource(R.drawable.ico_payment_declined);
                statusButton.setText("BACK TO POS");

                if (strResponseMessage != "") {
                    statusMessage.setText(strResponseMessage);
                } else {
                    statusMessage.setText("PAYMENT FAILED");
                }
            }
        });
    }

    /**
     * Fills the summary panel from the void data on trxn; it hides the rate and extra-amount rows
     * that this flow never uses.
     */
    private void setupTranxSummary() {
        //hide the rate and extra amount rows
        findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
        findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
        findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
        findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);

        tvChannel = findViewById(R.id.tvChannel_Value);
        tvBuyerAccount = findViewById(R.id.tvBuyerAccount_Value);
        tvMYRAmt = findViewById(R.id.tvAmount1);
        tvMYRValue = findViewById(R.id.tvAmount1_Value);
        tvTrxnID = findViewById(R.id.tvTrxnID_Value);
        tvTrxnTime = findViewById(R.id.tvTrxnTime_Value);

        tvChannel.setText("Boost");
        // Only the base amount is shown here, without the other amount or cashback.
        tvMYRValue.setText(String.format("%.2f", trxn.getAmount()));
        tvBuyerAccount.setText(trxn.getUserAccTag());
        tvTrxnID.setText(trxn.getVoidRefNo());

        DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Needs getVoidDateTime to be set, which the void success path always does before calling
        // this; the output looks like year/month/day hours:minutes:seconds.
        String dateTime = dateFormatter.format(trxn.getVoidDateTime());
        tvTrxnTime.setText(dateTime);
    }

    private void TransactionSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The summary views are filled first so the panel has content when it becomes
                // visible below.
                setupTranxSummary();

                if (startAnimation != null) {
                    startAnimation.stop();
                }
                // Only the void path leads here, so in practice the "VOID SUCCESS" branch is the
                // one used.
                if (isCancelTran) {
                    summaryMessage.setText("VOID SUCCESS");
                } else if (isRefundTran) {
                    summaryMessage.setText("REFUND SUCCESS");
                }

                processingLayout.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);
                processingImage.setBackgroundResource(0);
                // "DONE" makes onClick take the receipt path for a void.
                summaryButton.setText("DONE");
            }
        });
    }

    /**
     * Reuses the status panel to show the QR image instead of an icon, with a "DONE" button and
     * the amount to pay.
     */
    private void QRRequestSuccess(final Bitmap qrImage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startAnimation != null) {
                    startAnimation.stop();
                }

                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);
                processingImage.setBackgroundResource(0);
                statusImage.setImageBitmap(qrImage);

                //QR image view is fixed to 300px
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, 300);
                statusImage.setLayoutParams(layoutParams);

                statusButton.setText("DONE");
                // The label already ends in a space, so 12.5 is shown as "MYR  12.50" with two
                // spaces.
                statusMessage.setText(String.format("%s %.2f", "MYR ", trxn.getAmount() + trxn.getAmountOther()));
                statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            }
        });
    }

    //****************************************
    //* RECEIPT PRINTING
    //****************************************
    private void sendResponse(Uri responseUri) {
        // Hands the result URI to whichever app handles it via ACTION_VIEW; when no app can open
        // it, startActivity throws and a notice dialog is shown instead.
        try {
            Log.i(TAG, responseUri.toString());
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(BoostProcessing.this);
            alert.setTitle("Receiver Not Found");
            String message = "The Receiver App is not installed. It must be installed to send data.";
            alert.setMessage(message);
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                }
            });

            alert.show();
        }
    }

    /**
     * Ends the screen and resets every static field of the current sale; in URL-scheme mode it
     * first returns an APPROVED response to the caller's success URL, closes the whole task and
     * logs the user out.
     */
    private void clearAndExit() {
        if (Util.isUrlScheme) {
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            Uri responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
            sendResponse(responseUri);

            finishAffinity();
            new SessionManager(getApplicationContext()).logoutUser();
        } else {
            finish();
        }

        // These resets run on both branches, after finish or finishAffinity has been requested.
        Util.currentTranItems = null;
        Util.currentTranObj = null;
        Util.multipleProdTotal = 0.00d;
        Util.sglCurrentTranItems = null;
        Util.isUrlScheme = false;

        // Removes the stored item rows with an empty order id, the same rows
        // IONOrderProcessRequest loaded.
        SaleTranItems saleTranItems = new SaleTranItems(mContext);
        saleTranItems.deleteAllCurrentTranData("");
    }

    /**
     * The merchant copy is printed before this is called; this asks for the customer copy, cannot
     * be dismissed without a choice, and both answers end with clearAndExit.
     */
    private void printWizarCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(BoostProcessing.this);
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

    /**
     * Same prompt as the Wizar version, printing on the HDX printer instead.
     */
    private void printHDXPosCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(BoostProcessing.this);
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

    //****************************************
    //* Sys. Button
    //****************************************
    @Override
    public void onBackPressed() {
        // Back always exits at once without printing, by the same path as the home button.
        clearAndExit();
    }

    /**
     * Called with a button as v and chooses the action by its text, which TransactionFailed,
     * QRRequestSuccess and TransactionSuccess set.
     */
    public void onClick(View v) {
        Button button = (Button) v;

        if (button.getText().equals("BACK TO POS")) {
            if (Util.isUrlScheme) {
                // wasUrlScheme is recorded here because clearAndExit resets isUrlScheme.
                Util.wasUrlScheme = true;
            }
            clearAndExit();
        } else if (button.getText().equals("DONE")) {
            if (Util.isUrlScheme) {
                Util.wasUrlScheme = true;
            }
            // Puts trxn back into Util.currentTranObj because the receipt printer reads the
            // current transaction from there.
            Util.currentTranObj = trxn;
            Util.cvm = 3;
            // Receipts print only for a void on a Wizar or HDX terminal outside URL-scheme mode:
            // merchant copy first, then the customer prompt.
            if (isCancelTran) {
                if (Util.isWizarPOSTerminal) {
                    if (!Util.isUrlScheme) {
                        PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printWizarCustomerReceipt();
                    } else {
                        clearAndExit();
                    }
                } else if (Util.isHDXPOSTerminal) {
                    if (!Util.isUrlScheme) {
                        PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printHDXPosCustomerReceipt();
                    } else {
                        clearAndExit();
                    }
                }
            } else {
                // On a sale, "DONE" after the QR is shown exits without printing.
                clearAndExit();
            }
        }
    }
}

package mpay.apps.qr;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;

/**
 * Activity that polls the QR host for the final status of one transaction and writes the outcome
 * into its MasterTrans record before reporting success or failure.
 */
public class QRProcessing extends Activity {

    private static final String TAG = QRProcessing.class.getName();
    private ConnectUtil QueryReq = null;
    private String mTrxId;
    private MasterTrans currentTransaction;
    private String paymentProfileID = null;
    private String strResponseCode;
    private String strResponseMessage;
    /**
     * Starts at 1, so an empty host reply is retried until the count reaches 3: three requests in
     * all before "MPAY HOST ERROR".
     */
    private int queryRetryCount = 1;
    private boolean isCancelTran = false;
    private boolean isRefundTran = false;
    static final char[] HEX_TABLE = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private boolean isCancelQueryRequest = false;
    /**
     * Used only for a voucher's redeem_date, which carries milliseconds, unlike the date and time
     * fields parsed elsewhere.
     */
    private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Builds a signed status query and sends it. It is re-entered from delayed retries, so it
     * reads the current flags each time rather than capturing them.
     */
    protected void IONGeneralQueryRequest() {
        Log.i(TAG, "IONGeneralQueryRequest REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).
                getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL);
        Log.i(TAG, "URL IS " + urlString);

        Merchant merchant = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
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
        String checkSum = mTrxId + transaction_type + paymentProfileID + "QUERY";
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
                                        }, 4000);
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
                    }, 4000);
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
                    }, 4000);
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

/*
 * Builds the x-callback-url replies that the app returns to a calling app after payment,
 * reconciliation report, transaction status, cancel and activation requests. Each public send
 * method turns its inputs into a query string, either through one of the private prepare methods
 * or from a fixed template. It then appends a path header and the URL-encoded query to the
 * caller's base URL and parses the result into a Uri. The prepare methods read a MasterTrans
 * record and fill positional String.format templates, so argument order must match the template
 * fields exactly. Several steps read shared static state in Util: the pending urlSchemeRequest and
 * the isParcelpay flag.
 */
package mpay.apps.urlscheme;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.gc.android.market.api.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.mpaypro.entity.ZReportEntity;
import mpay.apps.util.Util;

public class UrlSchemeRespFormat {

    private String PAYMENT_HEADER = "/x-callback-url/payment/1.0?";
    /**
     * Positional template with 40 %s slots, zero-based: responseCode is slot 22, responseMessage
     * 23, receipt_logo 33, isQR 34 and qrTranID 39. Both the full argument list and the emptyArgs
     * shortcut depend on this order, so inserting a field means shifting every later index. Values
     * are inserted raw, and a null value appears as the text null.
     */
    private String PAYMENT_RESPONSE = "x-source=mpayconnect&TID=%s&MID=%s&bankMid=%s&bankTid=%s&ac=%s&aid=%s&amount=%s&amountOther=%s&appLabel=%s&" +
            "authCode=%s&bankStatus=%s&bankStatusInfo=%s&batchNo=%s&cardName=%s&configName=%s&isr=%s&maskedCardNo=%s&mTrxId=%s&traceNo=%s&readMode=%s&" +
            "cvmMode=%s&receiptEmail=%s&responseCode=%s&responseMessage=%s&rrn=%s&saleDateTime=%s&tranType=%s&subTranType=%s&tsi=%s&tvr=%s&signImage=%s&signLocation=%s&reference=%s&receipt_logo=%s&" +
            "isQR=%s&qrType=%s&qrStatus=%s&qrBuyerID=%s&qrCNYAmount=%s&qrTranID=%s";
    /**
     * Same 40 slots as PAYMENT_RESPONSE plus specialParam as slot 40, giving 41; chosen when
     * Util.isParcelpay is set.
     */
    private String PARCEL_PAY_PAYMENT_RESPONSE = "x-source=mpayconnect&TID=%s&MID=%s&bankMid=%s&bankTid=%s&ac=%s&aid=%s&amount=%s&amountOther=%s&appLabel=%s&" +
            "authCode=%s&bankStatus=%s&bankStatusInfo=%s&batchNo=%s&cardName=%s&configName=%s&isr=%s&maskedCardNo=%s&mTrxId=%s&traceNo=%s&readMode=%s&" +
            "cvmMode=%s&receiptEmail=%s&responseCode=%s&responseMessage=%s&rrn=%s&saleDateTime=%s&tranType=%s&subTranType=%s&tsi=%s&tvr=%s&signImage=%s&signLocation=%s&reference=%s&receipt_logo=%s&" +
            "isQR=%s&qrType=%s&qrStatus=%s&qrBuyerID=%s&qrCNYAmount=%s&qrTranID=%s&specialParam=%s";
    private String RECONCILE_HEADER = "/x-callback-url/zreport/1.0?";
    /**
     * The last %s takes the prebuilt per-issuer block after a fixed &, so with no issuers the
     * query ends in a bare &.
     */
    private String RECONCILE_RESPONSE = "x-source=mpayconnect&TID=%s&MID=%s&responseCode=%s&responseMessage=%s&zReportDate=%s&%s";
    /**
     * Cancel replies carry only the reference from the pending request, under either the payment
     * or the tranStatus header.
     */
    private String CANCEL_RESPONSE = "reference=%s";
    private String ACTIVATE_HEADER = "/x-callback-url/activation/1.0?";
    private String ACTIVATE_RESPONSE = "x-source=mpayconnect";
    private String TRANSTATUS_HEADER = "/x-callback-url/tranStatus/1.0?";
    /**
     * Starts with Status in slot 0, so each field sits one index later than in PAYMENT_RESPONSE
     * until receipt_logo, which this template lacks; isQR is therefore slot 34 here too, and there
     * are 40 slots in total.
     */
    private String TRANSTATUS_RESPONSE = "x-source=mpayconnect&Status=%s&TID=%s&MID=%s&bankMid=%s&bankTid=%s&ac=%s&aid=%s&amount=%s&amountOther=%s&appLabel=%s&" +
            "authCode=%s&bankStatus=%s&bankStatusInfo=%s&batchNo=%s&cardName=%s&configName=%s&isr=%s&maskedCardNo=%s&mTrxId=%s&traceNo=%s&readMode=%s&" +
            "cvmMode=%s&receiptEmail=%s&responseCode=%s&responseMessage=%s&rrn=%s&saleDateTime=%s&tranType=%s&subTranType=%s&tsi=%s&tvr=%s&signImage=%s&signLocation=%s&reference=%s&" +
            "isQR=%s&qrType=%s&qrStatus=%s&qrBuyerID=%s&qrCNYAmount=%s&qrTranID=%s";

    /**
     * Returns the unencoded payment query. Unless the type is PAYMENT_FAILED, the code and message
     * come from ResponseCode.getResponse, and the record is then read for every field, so a record
     * is expected on those paths. Util.urlSchemeRequest must hold the current request, because the
     * signature and specialParam choices read it.
     */
    private String prepareResponseForPayment(MasterTrans currentTransaction, ResponseCode.ResponseCodeType responseCodeType)
    {

        ResponseCode response = new ResponseCode();
        if (responseCodeType == ResponseCode.ResponseCodeType.PAYMENT_FAILED)
        {
            if (currentTransaction != null)
            {
                // A failed payment with a record reports 05 joined by a comma to the record's own
                // code, e.g. record code 12 gives responseCode=05,12, and passes the record's
                // message through unchanged.
                response.setResponseCode("05," + currentTransaction.getResponseCode());
                response.setResponseMsg(currentTransaction.getResponseMessage());
            }
            else
            {
                response.setResponseCode("01");
                response.setResponseMsg("Failed");
                // Without a record there is nothing to fill, so every slot is empty except code
                // 01, message Failed, isQR F and, for ParcelPay, specialParam; the indices follow
                // the template slot order.
                Object[] args = emptyArgs(Util.isParcelpay ? 41 : 40);
                args[22] = response.getResponseCode();
                args[23] = response.getResponseMsg();
                args[34] = "F";
                if (Util.isParcelpay)
                    args[40] = Util.urlSchemeRequest.getSpecialParam();
                return String.format(Util.isParcelpay ? PARCEL_PAY_PAYMENT_RESPONSE : PAYMENT_RESPONSE, args);
            }

        }
        else
        {

            response = new ResponseCode().getResponse(responseCodeType);
        }

        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String transactionDateTime = "";
        if (sdf != null)
        {
            try
            {
                // Formats as yyyy-MM-dd HH:mm:ss; if formatting throws, saleDateTime is sent empty
                // rather than failing the reply.
                transactionDateTime = sdf.format(currentTransaction.getSaleDateTime());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String merchantId=currentTransaction.getMerchantId();
        String terminalId=currentTransaction.getTerminalId();

        //Bank merchant id (@bmid) and bank terminal id (@btid) :
        String bankMid = currentTransaction.getBmid();
        String bankTid = currentTransaction.getBtid();

        String signImage64 = "";
        // The signature bytes are Base64-encoded only when the request asked for them; otherwise
        // signImage is sent empty, as it is when the record has no image.
        if(Util.urlSchemeRequest.isSendSign()) {
            signImage64 = currentTransaction.getSignImage() == null ? "": Base64.encodeBytes(currentTransaction.getSignImage());
        }

        String receipt_url = "";
        try
        {

            // The logo URL comes from the first project params row, and the context is found
            // through reflection because this class holds none. Any failure there, including an
            // empty row list, leaves receipt_logo empty.
            receipt_url = new ProjectParams(getApplicationUsingReflection().getApplicationContext()).getProjectParamsData().get(0).getLogoUrl();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String isQR = "F";
        String qrType = "";
        String qrStatus = "";
        String qrBuyerID = "";
        String qrCNYAmount = "";
        String qrTranID = "";

        // QR fields default to a card reply (isQR F, others empty). Alipay is checked first;
        // otherwise any positive tranNameType marks a QR payment. Only WeChat Pay and Boost fill
        // type, buyer and transaction id, so another positive type sends isQR T with an empty
        // qrType.
        if(currentTransaction.isAlipay()){
            isQR = "T";
            qrType = "Alipay";
            qrBuyerID = currentTransaction.getUserAccTag();
            qrCNYAmount = currentTransaction.getTranAmount1();
            qrTranID = currentTransaction.getRefNo();
            // qrStatus maps record codes 00, XX and FF to APPROVED, PENDING and FAILED; any other
            // code leaves it empty.
            if("00".equals(currentTransaction.getResponseCode())){
                qrStatus = "APPROVED";
            }else if("XX".equals(currentTransaction.getResponseCode())){
                qrStatus = "PENDING";
            }else if("FF".equals(currentTransaction.getResponseCode())){
                qrStatus = "FAILED";
            }
        }else if(currentTransaction.getTranNameType()>0){
            isQR = "T";
            if(currentTransaction.getTranNameType()==MasterTrans.TRAN_NAME_TYPE_WECHAT){
                qrType = "WeChat Pay";
                qrCNYAmount = currentTransaction.getTranAmount3();
                qrTranID = currentTransaction.getRefNo();
                qrBuyerID = currentTransaction.getUserAccID();
            }else if(currentTransaction.getTranNameType()==MasterTrans.TRAN_NAME_TYPE_BOOST){
                qrType = "Boost";
                qrBuyerID = currentTransaction.getUserAccTag();
                // For Boost, tranType 0200 with subType 02 or 42 reports the void reference
                // instead of the reference; Boost sets no qrCNYAmount.
                if(currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") || currentTransaction.getSubType().equals("42"))){
                    qrTranID =currentTransaction.getVoidRefNo();
                }else{
                    qrTranID =currentTransaction.getRefNo();
                }
            }
            if("00".equals(currentTransaction.getResponseCode())){
                qrStatus = "APPROVED";
            }else if("XX".equals(currentTransaction.getResponseCode())){
                qrStatus = "PENDING";
            }else if("FF".equals(currentTransaction.getResponseCode())){
                qrStatus = "FAILED";
            }
        }


        String cvmMode = "";
        // cvmMode is 01 when isHasData is true, even if a signature exists; 02 when only a
        // signature image exists; 00 otherwise.
        if (currentTransaction.isHasData()) {
            cvmMode = "01";
        } else if (currentTransaction.getSignImage() != null) {
            cvmMode = "02";
        } else {
            cvmMode = "00";
        }

        String responseString = "";
        // Both branches pass the same 40 values in template order, and the ParcelPay branch adds
        // specialParam last, so a change to one argument list must be made in both. Amounts use
        // Locale.US so the decimal separator is always a dot, e.g. 12.5 becomes 12.50.
        if (Util.isParcelpay) {
            responseString = String.format(PARCEL_PAY_PAYMENT_RESPONSE,
                    terminalId,
                    merchantId ,
                    bankMid ,
                    bankTid ,
                    currentTransaction.getAc(),
                    currentTransaction.getAid(),
                    String.format(Locale.US, "%.2f", currentTransaction.getAmount()),
                    String.format(Locale.US, "%.2f", currentTransaction.getAmountOther()),
                    currentTransaction.getAppLabel(),
                    currentTransaction.getAuthCode(),
                    currentTransaction.getBankStatus(),
                    currentTransaction.getBankStatusInfo(),
                    currentTransaction.getBatch(),
                    currentTransaction.getCardName(),
                    currentTransaction.getConfigName(),
                    currentTransaction.getIsr(),
                    currentTransaction.getMaskedCardNo(),
                    currentTransaction.getmTrxId(),
                    currentTransaction.getTraceNo(),
                    currentTransaction.getReadMode(),
                    cvmMode,
                    currentTransaction.getReceiptEmail(),
                    response.getResponseCode(),
                    response.getResponseMsg(),
                    currentTransaction.getRrn(),
                    transactionDateTime,
                    currentTransaction.getTranType(),
                    currentTransaction.getSubType(),
                    currentTransaction.getTsi(),
                    currentTransaction.getTvr(),
                    signImage64,
                    currentTransaction.getSignLocation(),
                    currentTransaction.getReference(),
                    receipt_url,
                    isQR,
                    qrType,
                    qrStatus,
                    qrBuyerID,
                    qrCNYAmount,
                    qrTranID,
                    Util.urlSchemeRequest.getSpecialParam());
        } else {
            responseString = String.format(PAYMENT_RESPONSE,
                    terminalId,
                    merchantId ,
                    bankMid ,
                    bankTid ,
                    currentTransaction.getAc(),
                    currentTransaction.getAid(),
                    String.format(Locale.US, "%.2f", currentTransaction.getAmount()),
                    String.format(Locale.US, "%.2f", currentTransaction.getAmountOther()),
                    currentTransaction.getAppLabel(),
                    currentTransaction.getAuthCode(),
                    currentTransaction.getBankStatus(),
                    currentTransaction.getBankStatusInfo(),
                    currentTransaction.getBatch(),
                    currentTransaction.getCardName(),
                    currentTransaction.getConfigName(),
                    currentTransaction.getIsr(),
                    currentTransaction.getMaskedCardNo(),
                    currentTransaction.getmTrxId(),
                    currentTransaction.getTraceNo(),
                    currentTransaction.getReadMode(),
                    cvmMode,
                    currentTransaction.getReceiptEmail(),
                    response.getResponseCode(),
                    response.getResponseMsg(),
                    currentTransaction.getRrn(),
                    transactionDateTime,
                    currentTransaction.getTranType(),
                    currentTransaction.getSubType(),
                    currentTransaction.getTsi(),
                    currentTransaction.getTvr(),
                    signImage64,
                    currentTransaction.getSignLocation(),
                    currentTransaction.getReference(),
                    receipt_url,
                    isQR,
                    qrType,
                    qrStatus,
                    qrBuyerID,
                    qrCNYAmount,
                    qrTranID);
        }

        return responseString;

    }

    /**
     * Fills with empty strings so unset template slots format as nothing instead of the text null.
     */
    private static Object[] emptyArgs(int count) {
        Object[] args = new Object[count];
        Arrays.fill(args, "");
        return args;
    }

    // Obtains the running Application without a Context via the hidden AppGlobals class
    public static Application getApplicationUsingReflection() throws Exception {
        // The method is static, so invoke gets a null receiver; any lookup or invocation failure
        // propagates to the caller as an Exception.
        return (Application) Class.forName("android.app.AppGlobals")
            .getMethod("getInitialApplication").invoke(null, (Object[]) null);
    }

    /**
     * Builds the unencoded report query. TID and MID are sent as empty strings here, and the code
     * and message come from ResponseCode.getResponse for the given type.
     */
    private String prepareResponseForZReport(ArrayList<ZReportEntity> ZReportArray, Date transactionDate, ResponseCode.ResponseCodeType responseCodeType)
    {

        ResponseCode response = new ResponseCode().getResponse(responseCodeType);
        String merchantId="";
        String terminalId="";
        String dateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String transactionDateTime = "";
        try
        {
            // Uses dd-MM-yyyy; if formatting throws, as with the null date
            // sendUrlResponseForZReport may pass, zReportDate is sent empty.
            transactionDateTime = sdf.format(transactionDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String zReportData ="";
        float count=0;
        // Each entity adds Issuer, then SALE, PREAUTH, REFUND, VOIDSALE, VOIDREFUND and TOTAL as
        // two-decimal Locale.US amounts; a null issuer is sent empty. Entries are joined by & with
        // none after the last, so issuers A and B give
        // Issuer=A&SALE=...&TOTAL=...&Issuer=B&...&TOTAL=...; keys repeat once per issuer and only
        // their order ties each group together.
        for (int i=0;i<ZReportArray.size();i++){
            ZReportEntity reportObj = new ZReportEntity();
            reportObj = ZReportArray.get(i);
            zReportData = zReportData.concat("Issuer");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(reportObj.getIssuer() == null ? "" : reportObj.getIssuer());
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("SALE");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getSaleTotal()));
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("PREAUTH");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getPreauthTotal()));
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("REFUND");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getRefundTotal()));
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("VOIDSALE");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getVoidSaleTotal()));
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("VOIDREFUND");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getVoidRefundTotal()));
            zReportData = zReportData.concat("&");
            zReportData = zReportData.concat("TOTAL");
            zReportData = zReportData.concat("=");
            zReportData = zReportData.concat(String.format(Locale.US, "%.2f", reportObj.getTotalAmount()));
            count++;
            // count is incremented before this check, so the separator is skipped only after the
            // final entity.
            if ( count < ZReportArray.size()){
                zReportData = zReportData.concat("&");
            }
        }


        String responseString = String.format(RECONCILE_RESPONSE,
                        terminalId,
                        merchantId,
                        response.getResponseCode(),
                        response.getResponseMsg(),
                        transactionDateTime,
                        zReportData);


        return responseString;

    }

    /**
     * Returns the unencoded status query for a stored transaction. Unlike the payment reply,
     * responseCode and responseMessage come straight from the record, appLabel is the transaction
     * channel and aid carries the user account id. The signature is included whenever the record
     * has one, whatever the request asked.
     */
    private String prepareResponseForTranStatus(MasterTrans currentTransaction, ResponseCode.ResponseCodeType responseCodeType) {

        Log.i("ContentValues", "prepareResponseForTranStatus: xxx "+currentTransaction);
        // With no record, the reply has Status Fail and isQR F (slot 34), and every other slot is
        // empty.
        if (currentTransaction == null) {
            Object[] args = emptyArgs(40);
            args[0] = "Fail";
            args[34] = "F";
            return String.format(TRANSTATUS_RESPONSE, args);
        }
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String transactionDateTime = "";
        try {
            if (sdf!=null)
                transactionDateTime = sdf.format(currentTransaction.getSaleDateTime());
            Log.i("ContentValues", "prepareResponseForTranStatus: masuk di sini");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String status = "";
        // Status is Success only for record code 00 (case ignored) and Fail for anything else.
        if (currentTransaction.getResponseCode().equalsIgnoreCase("00")){
            status = "Success";
        }else{
            status = "Fail";
        }

        String merchantId = currentTransaction.getMerchantId();
        String terminalId = currentTransaction.getTerminalId();

        String bankMid = currentTransaction.getBmid();
        String bankTid = currentTransaction.getBtid();

        String isQR = "F";
        String qrType = "";
        String qrStatus = "";
        String qrBuyerID = "";
        String qrCNYAmount = "";
        String qrTranID = "";
        String appLabel = currentTransaction.getTransChannel() ;
        String qrAid = currentTransaction.getUserAccID();

        // Same Alipay, WeChat Pay and Boost mapping as the payment reply, including the qrStatus
        // codes.
        if(currentTransaction.isAlipay()){
            isQR = "T";
            qrType = "Alipay";
            qrBuyerID = currentTransaction.getUserAccTag();
            qrCNYAmount = currentTransaction.getTranAmount1();
            qrTranID = currentTransaction.getRefNo();
            if("00".equals(currentTransaction.getResponseCode())){
                qrStatus = "APPROVED";
            }else if("XX".equals(currentTransaction.getResponseCode())){
                qrStatus = "PENDING";
            }else if("FF".equals(currentTransaction.getResponseCode())){
                qrStatus = "FAILED";
            }
        }else if(currentTransaction.getTranNameType()>0){
            isQR = "T";
            if(currentTransaction.getTranNameType()==MasterTrans.TRAN_NAME_TYPE_WECHAT){
                qrType = "WeChat Pay";
                qrCNYAmount = currentTransaction.getTranAmount3();
                qrTranID = currentTransaction.getRefNo();
                qrBuyerID = currentTransaction.getUserAccID();
            }else if(currentTransaction.getTranNameType()==MasterTrans.TRAN_NAME_TYPE_BOOST){
                qrType = "Boost";
                qrBuyerID = currentTransaction.getUserAccTag();
                if(currentTransaction.getTranType().equals("0200") && (currentTransaction.getSubType().equals("02") || currentTransaction.getSubType().equals("42"))){
                    qrTranID =currentTransaction.getVoidRefNo();
                }else{
                    qrTranID =currentTransaction.getRefNo();
                }
            }
            if("00".equals(currentTransaction.getResponseCode())){
                qrStatus = "APPROVED";
            }else if("XX".equals(currentTransaction.getResponseCode())){
                qrStatus = "PENDING";
            }else if("FF".equals(currentTransaction.getResponseCode())){
                qrStatus = "FAILED";
            }
        }

        // A payment profile id overrides the QR type, amount, transaction id and buyer with
        // channel-based values after the mapping above, but keeps any qrStatus already set; the
        // amount here comes from tranAmount2.
        if(currentTransaction.getPaymentProfileID()!=null){
            isQR = "T";
            qrType = currentTransaction.getTransChannel();
            qrCNYAmount = currentTransaction.getTranAmount2();
            qrTranID = currentTransaction.getRefNo();
            qrBuyerID = currentTransaction.getUserAccID();
        }

        String cvmMode = "";
        if (currentTransaction.isHasData()) {
            cvmMode = "01";
        } else if (currentTransaction.getSignImage() != null) {
            cvmMode = "02";
        } else {
            cvmMode = "00";
        }

        // The signature is encoded with android.util.Base64 DEFAULT, which wraps its output in
        // lines, unlike the encoder the payment reply uses; the line breaks are percent-encoded
        // with the rest of the query.
        String responseString = String.format(TRANSTATUS_RESPONSE,
                status,
                terminalId,
                merchantId,
                bankMid,
                bankTid,
                currentTransaction.getAc(),
                qrAid,
                String.format(Locale.US, "%.2f", currentTransaction.getAmount()),
                String.format(Locale.US, "%.2f", currentTransaction.getAmountOther()),
                appLabel,
                currentTransaction.getAuthCode(),
                currentTransaction.getBankStatus(),
                currentTransaction.getBankStatusInfo(),
                currentTransaction.getBatch(),
                currentTransaction.getCardName(),
                currentTransaction.getConfigName(),
                currentTransaction.getIsr(),
                currentTransaction.getMaskedCardNo(),
                currentTransaction.getmTrxId(),
                currentTransaction.getTraceNo(),
                currentTransaction.getReadMode(),
                cvmMode,
                currentTransaction.getReceiptEmail(),
                currentTransaction.getResponseCode(),
                currentTransaction.getResponseMessage(),
                currentTransaction.getRrn(),
                transactionDateTime,
                currentTransaction.getTranType(),
                currentTransaction.getSubType(),
                currentTransaction.getTsi(),
                currentTransaction.getTvr(),
                currentTransaction.getSignImage() == null ? ""
                        : android.util.Base64.encodeToString(currentTransaction.getSignImage(), android.util.Base64.DEFAULT),
                currentTransaction.getSignLocation(),
                currentTransaction.getReference(),
                isQR,
                qrType,
                qrStatus,
                qrBuyerID,
                qrCNYAmount,
                qrTranID);


        Log.i("ContentValues", "prepareResponseForTranStatus: xxx "+responseString);
        return responseString;

    }

    /**
     * Returns null if building the URI throws. The whole query, separators included, is
     * URL-encoded as one piece, so x-source=mpayconnect&TID=... is appended as
     * x-source%3Dmpayconnect%26TID%3D... and spaces become +.
     */
    public Uri sendUrlResponseForPayment(MasterTrans currentTransaction, ResponseCode.ResponseCodeType responseCodeType, String urlString)
    {
        String responseString = prepareResponseForPayment(currentTransaction, responseCodeType);
        Uri completeUri = null;
        try
        {
            completeUri = Uri.parse(urlString + PAYMENT_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;
    }

    /**
     * The database read, formatting and encoding share one try, so a failure at any step returns
     * null.
     */
    public Uri sendUrlResponseForZReport(Date reconcileDate, ResponseCode.ResponseCodeType responseCodeType, String urlString)
    {
        Uri completeUri = null;
        try
        {
            // Without a date there is no day to report: the reply carries the response code alone.
            ArrayList<ZReportEntity> transactionsToReport = reconcileDate == null ? new ArrayList<ZReportEntity>()
                    : new MasterTrans(getApplicationUsingReflection()).getZReportForDate(reconcileDate);
            String responseString = prepareResponseForZReport(transactionsToReport, reconcileDate, responseCodeType);
            completeUri = Uri.parse(urlString + RECONCILE_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;
    }

    /**
     * Same URI building as the payment reply, but under the tranStatus header.
     */
    public Uri sendUrlResponseForTranStatus(MasterTrans currentTransaction, ResponseCode.ResponseCodeType responseCodeType, String urlString)
    {
        String responseString = prepareResponseForTranStatus(currentTransaction, responseCodeType);
        Uri completeUri = null;
        try
        {
            completeUri = Uri.parse(urlString + TRANSTATUS_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;
    }


    public Uri sendUrlResponseForCancel(String urlString)
    {
        // Reads the reference from Util.urlSchemeRequest, which must already hold the request
        // being cancelled.
        String responseString = String.format(CANCEL_RESPONSE, Util.urlSchemeRequest.getReference());
        Uri completeUri = null;
        try
        {
            completeUri = Uri.parse(urlString + PAYMENT_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;

    }

    public Uri sendUrlResponseForTranStatusCancel(String urlString)
    {
        // Same reference-only reply as sendUrlResponseForCancel, addressed under the tranStatus
        // header.
        String responseString = String.format(CANCEL_RESPONSE, Util.urlSchemeRequest.getReference());
        Uri completeUri = null;
        try
        {
            completeUri = Uri.parse(urlString + TRANSTATUS_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;

    }

    public Uri sendUrlResponseForActivation(String urlString)
    {
        // The template has no placeholders, so formatting returns it unchanged and the reply is
        // only x-source=mpayconnect, encoded.
        String responseString = String.format(ACTIVATE_RESPONSE);
        Uri completeUri = null;
        try
        {
            completeUri = Uri.parse(urlString + ACTIVATE_HEADER + URLEncoder.encode(responseString, "utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return completeUri;
    }

}

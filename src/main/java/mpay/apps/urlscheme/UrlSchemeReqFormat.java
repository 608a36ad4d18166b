/*
 * Parses a URL scheme link into the shared request object held in Util.urlSchemeRequest. The
 * constructor replaces that object with a fresh UrlRequest. getPaymentRequest then names the
 * method from the URI path and copies each recognised query parameter into the matching field,
 * comparing keys without regard to case. Construct first and parse afterwards, because parsing
 * writes into whatever object the shared field holds at that moment. Unknown keys are ignored, and
 * for a repeated text key the last occurrence wins.
 */
package mpay.apps.urlscheme;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import mpay.apps.util.Util;

public class UrlSchemeReqFormat {

    /**
     * These are the key names as they appear in the link. They are compared with equalsIgnoreCase,
     * so "AMOUNT" and "amount" both match AMOUNT.
     */
    String X_SOURCE = "x-source";
    String API_KEY = "api-key";
    String AMOUNT = "amount";
    String AMOUNT_OTHER = "amountOther";
    String CURRENCYCODE = "currencyCode";
    String CURRENCYNUM = "currencyNum";
    String TRANS_TYPE = "transactionType";
    String SUBTRAN_TYPE = "subTranType";
    String TRID = "traceNo";
    String PROD_IMAGE = "image";
    String DESC = "description";
    String REFERENCE = "reference";
    String MASKEDCARDNO = "maskedCardNo";
    String SEND_RECEIPT = "sendReceipt";
    String SEND_NOTIFICATION = "sendNotification";
    String SEND_SIGN = "sendSign";
    String RECEIPTMAIL = "receiptMail";
    String TEST_MODE = "testMode";
    String X_SUCCESS = "x-success";
    String X_FAILURE = "x-failure";
    String X_CANCEL = "x-cancel";
    String OP_ID = "userId";
    String OP_NAME = "userName";
    String PAYMENT_METHOD = "paymentMethod";
    String SPECIAL_PARAM = "specialParam";
    String PROJECT_CODE = "projectCode";
    String E_RETAILER = "mpayId";
    String ETAILER_EMAIL = "etailerEmail";
    String RECONCILE_DATE = "reconcileDate";

    /**
     * Each new instance replaces any request parsed earlier, so code reading Util.urlSchemeRequest
     * sees only defaults until getPaymentRequest runs on it.
     */
    public UrlSchemeReqFormat() {

        Util.urlSchemeRequest = new UrlRequest();
    }

    /**
     * Writes into Util.urlSchemeRequest rather than returning a value. A path that matches none of
     * the four names leaves methodName unchanged, which is "" on a freshly constructed request.
     */
    public void getPaymentRequest(Uri uri) {
        String urlPath = uri.getPath();

        // The tests run in this order and match substrings, so a path such as /zreport/payment is
        // taken as "payment", and /tranStatus must not also contain any of the three earlier
        // names.
        if (urlPath.contains("payment")) {
            Util.urlSchemeRequest.setMethodName("payment");
        } else if (urlPath.contains("zreport")) {
            Util.urlSchemeRequest.setMethodName("zreport");
        } else if (urlPath.contains("activation")) {
            Util.urlSchemeRequest.setMethodName("activation");
        } else if (urlPath.contains("tranStatus")) {
            Util.urlSchemeRequest.setMethodName("tranStatus");
        }

        // A URI without a query returns null here, and is then read as an empty query.
        String urlQuery = uri.getEncodedQuery();
        if (urlQuery == null) {
            urlQuery = "";
        }

        try {
            // The query is split before each key and value is decoded, so a percent-encoded & or =
            // inside a value stays part of it, and '+' turns into a space.
            String[] params = urlQuery.split("&");
            String key,value;
            Log.i("Testing 2222", "" + params.length);
            for (String temp : params) {
                Log.i("Testing temp length", "" + temp.length());
                // Only the first = separates key and value: "reference=a=b" gives "a=b", and
                // "amount=" gives key "amount" with value "".
                String[] keyValue = temp.split("=", 2);
                key = "";
                value = "";
                Log.i("3333", "" + keyValue.length);
                if (keyValue.length > 0) {
                    // A malformed escape such as "%G1" makes decode throw
                    // IllegalArgumentException. Only UnsupportedEncodingException is caught below,
                    // so that exception leaves this method, and the fields already set stay set.
                    key = URLDecoder.decode(keyValue[0], "utf-8");
                }
                if (keyValue.length > 1) {
                    value = URLDecoder.decode(keyValue[1], "utf-8");
                }
                // An empty piece, such as the one between the two & in "a&&b", or an empty query,
                // yields key "" and value "", which match no branch and are skipped.
                if (key.equalsIgnoreCase(X_SOURCE)) {
                    Util.urlSchemeRequest.setXSource(value);

                } else if (key.equalsIgnoreCase(API_KEY)) {
                    Util.urlSchemeRequest.setApiKey(value);

                } else if (key.equalsIgnoreCase(AMOUNT)) {
                    // An empty value leaves the amount as it was. A value that does not parse,
                    // such as "12,50", is caught and stored as 0. Double.parseDouble also accepts
                    // forms such as "1e3", which gives 1000.0.
                    if (!value.equalsIgnoreCase("")) {
                        try {
                            Util.urlSchemeRequest.setAmount(Double.parseDouble(value));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.urlSchemeRequest.setAmount(0);
                        }
                    }

                } else if (key.equalsIgnoreCase(AMOUNT_OTHER)) {
                    if (!value.equalsIgnoreCase("")) {
                        try {
                            Util.urlSchemeRequest.setAmountOther(Double.parseDouble(value));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.urlSchemeRequest.setAmountOther(0);
                        }
                    }

                } else if (key.equalsIgnoreCase(TRANS_TYPE)) {
                    Util.urlSchemeRequest.setTranType(value);

                } else if (key.equalsIgnoreCase(SUBTRAN_TYPE)) {
                    Util.urlSchemeRequest.setSubTranType(value);

                } else if (key.equalsIgnoreCase(TRID)) {
                    Util.urlSchemeRequest.setTraceNo(value);

                } else if (key.equalsIgnoreCase(PROD_IMAGE)) {
                    // An empty value clears any image that an earlier image key in the same query
                    // had set.
                    if (value.length() > 0) {
                        // Malformed Base64 makes decode throw IllegalArgumentException, and the
                        // image is then set to null.
                        try {
                            Util.urlSchemeRequest.setProdImage(Base64.decode(value, android.util.Base64.DEFAULT));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            Util.urlSchemeRequest.setProdImage(null);
                        }
                    } else {
                        Util.urlSchemeRequest.setProdImage(null);
                    }
                } else if (key.equalsIgnoreCase(DESC)) {
                    Util.urlSchemeRequest.setDescription(value);

                } else if (key.equalsIgnoreCase(REFERENCE)) {
                    Util.urlSchemeRequest.setReference(value);

                } else if (key.equalsIgnoreCase(PAYMENT_METHOD)) {
                    Util.urlSchemeRequest.setPaymentMethod(value);

                } else if (key.equalsIgnoreCase(MASKEDCARDNO)) {
                    Util.urlSchemeRequest.setMaskedCardNo(value);

                } else if (key.equalsIgnoreCase(RECEIPTMAIL)) {
                    Util.urlSchemeRequest.setReceiptMail(value);

                } else if (key.equalsIgnoreCase(SEND_RECEIPT)) {
                    // Only the text "1" turns the flag on. Values such as "true" or "0" leave it
                    // unchanged, so a flag already set by an earlier key stays set.
                    if (value.equalsIgnoreCase("1")) {
                        Util.urlSchemeRequest.setSendReceipt(true);
                    }

                } else if (key.equalsIgnoreCase(SEND_NOTIFICATION)) {
                    if (value.equalsIgnoreCase("1")) {
                        Util.urlSchemeRequest.setSendNotification(true);
                    }
                } else if (key.equalsIgnoreCase(SEND_SIGN)) {
                    if (value.equalsIgnoreCase("1")) {
                        Util.urlSchemeRequest.setSendSign(true);
                    }
                } else if (key.equalsIgnoreCase(TEST_MODE)) {
                    if (value.equalsIgnoreCase("1")) {
                        Util.urlSchemeRequest.setTestMode(true);
                    }

                } else if (key.equalsIgnoreCase(X_SUCCESS)) {
                    Util.urlSchemeRequest.setXSuccess(value);

                } else if (key.equalsIgnoreCase(X_FAILURE)) {
                    Util.urlSchemeRequest.setXFailure(value);

                } else if (key.equalsIgnoreCase(X_CANCEL)) {
                    Util.urlSchemeRequest.setXCancel(value);

                } else if (key.equalsIgnoreCase(OP_ID)) {
                    Util.urlSchemeRequest.setUserId(value);

                } else if (key.equalsIgnoreCase(OP_NAME)) {
                    Util.urlSchemeRequest.setUserName(value);

                } else if (key.equalsIgnoreCase(PROJECT_CODE)) {
                    Util.urlSchemeRequest.setProjectCode(value);
                    // Project code "168" also raises the shared Util.isParcelpay flag. Nothing in
                    // this method sets it back to false, so it stays true across later parses.
                    if (value.equals("168")) {
                        Util.isParcelpay = true;
                    }

                } else if (key.equalsIgnoreCase(SPECIAL_PARAM)) {
                    Util.urlSchemeRequest.setSpecialParam(value);

                } else if (key.equalsIgnoreCase(E_RETAILER)) {
                    Util.urlSchemeRequest.setMpayId(value);

                } else if (key.equalsIgnoreCase(ETAILER_EMAIL)) {
                    Util.urlSchemeRequest.setEtailerEmail(value);

                } else if (key.equalsIgnoreCase(RECONCILE_DATE)) {
                    // The Z report's day, dd-MM-yyyy as its reply names it; a date that does not parse stays unset.
                    try {
                        // Without a time zone set, the format uses the device's default locale and
                        // time zone, so the stored Date is midnight local time on that day.
                        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
                        // Strict parsing rejects a day such as 31 in February instead of rolling
                        // it into March.
                        day.setLenient(false);
                        Util.urlSchemeRequest.setReconcileDate(day.parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Only the charset name passed to URLDecoder can raise this, and UTF-8 is a charset
            // every Java platform must support.
            e.printStackTrace();
        }
    }
}

package mpay.apps.qr;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import mpay.apps.loyaltygiftcard.LoyaltyGiftProcessing;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;

public class QRProcessing extends Activity {
    private static final String TAG = QRProcessing.class.getName();
    private TextView tvAmount;

    private MasterTrans currentTransaction;

    private String paymentProfileID = null;
    private String strResponseMessage;

    private boolean isCancelTran = false;
    private boolean isCancelQueryRequest = false;
    private boolean isManualQueryRequired = false;

    private double lat;
    private double lng;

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
                    (currentTransaction.getTranType().equals("0400") && currentTransaction.getTranType().equals("00"))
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
                if (currentTransaction.getTranNameType() == 5 || currentTransaction.getTranNameType() == 6) {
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

                    Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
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
                                            }, 4000);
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

        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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
            }, 4000);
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
}

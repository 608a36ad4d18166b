package mpay.apps.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.google.gson.JsonObject;
import mpay.apps.mpayconnect.ReceiptEmail;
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

public class QRProcessing extends Activity {

    private static final String TAG = QRProcessing.class.getName();

    private String mTrxId;
    private Context mContext;
    private MasterTrans currentTransaction;

    private String scanResult = null;

    private String strResponseMessage;

    private String paymentProfileID = null;

    private boolean isCancelTran = false;
    private boolean isRefundTran = false;

    private boolean isCancelQueryRequest = false;
    private boolean isMPAYVoucher = false;

    private void IONQRIDRequest() {

        Log.i(TAG,"ION QRID REQUEST");

        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryPaymentProfileURL);

        Log.i(TAG, "URL IS " + urlString);

        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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

    private boolean isSuccessfulTransaction = false;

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

        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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

        Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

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
                            }, 4000);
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

}

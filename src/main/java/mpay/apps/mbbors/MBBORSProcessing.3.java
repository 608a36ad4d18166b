package mpay.apps.mbbors;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.util.HashMap;
import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.socket.TCPClient;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

/**
 * Activity that runs a pin-pad payment on screen and builds and sends reversals for earlier
 * transactions. Pin-pad commands go out through the shared connection, and replies come back
 * through dataSync.
 */
public class MBBORSProcessing extends Activity implements View.OnClickListener {
    private static final String TAG = MBBORSProcessing.class.getName();
    private String configIP;
    private String configPort;
    private MasterTrans trans;
    private String pinBlockFormat;
    protected String totalAmount;
    private int reversal_counter;
    private boolean clearScreen;
    private boolean isReversalMade;
    private MasterTrans tranToReverse;
    private boolean isCardCheck;
    private boolean isPaySecGenAC;
    private boolean isPayFirstGenAC = false;
    private double mpayCashBack;
    private AnimationDrawable statusAD;
    private ImageView statusIV;
    private TextView statusTV, amountTV;
    private Button btnStartPay;
    private TCPClient mTcpClient;

    /**
     * Static and read from Util once, when the class loads, so every instance shares the same
     * pin-pad connection and the same dataSync.
     */
    private static Connection mConnection = Util.connection;
    private static DataSync dataSync = new DataSync();
    private boolean isContinue = true;

    /**
     * Only one field is set per event. onEvent uses a null errorMsg to tell data events from error
     * events.
     */
    private static class PinPadEvent{
        public String errorMsg;
        public byte[] emvData;

        public PinPadEvent(byte[] data) {
            this.emvData = data;
        }

        public PinPadEvent(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Asks the web service for this terminal's kernel IP and port, keyed by the first merchant's
     * terminal id and the device id. The kernel connection starts only once both values have
     * arrived.
     */
    private void IONConfigIPPortRequest (){
        Log.i(TAG, "IONConfigIPPortRequest");
        CustomUrl mConfigUrl = new CustomUrl(getApplicationContext());
        String mUrl = mConfigUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.iPPorturl);
        Log.i(TAG,"URL IS "+mUrl);
        Merchant merchant = new Merchant(getApplicationContext());
        Merchant merchantObj = (Merchant) merchant.getMerchantData().get(0);

        String UDID = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObject json = new JsonObject();
        json.addProperty("mpaytid", merchantObj.getTerminalId());
        json.addProperty("UUID",UDID);
        Log.i(TAG,"REQUEST = "+json.toString());
        new ConnectUtil()
                .with(getApplicationContext())
                .load(mUrl)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object response) {
                        if (e != null){
                            e.printStackTrace();
                            transactionFailed("CONNECTION REFUSED. PLEASE TRY AGAIN");
                        } else {
                            if (response == null){
                                transactionFailed("CONNECTION REFUSED. PLEASE TRY AGAIN");
                            } else {
                                JsonObject json = (JsonObject) response;
                                Log.i(TAG, "RESPONSE = " + json.toString());
                                // Both keys must be present. If either one is missing, the whole
                                // response is treated as invalid.
                                if (json.has("configIP") && json.has("configPort")){
                                    configIP = json.get("configIP").getAsString();
                                    configPort = json.get("configPort").getAsString();
                                    connecToKernel();
                                } else transactionFailed("INVALID CONFIG RESPONSE");
                            }
                        }
                    }
                })
                .execute();
    }

    // fetch the trace number from the web service before reversing
    private void initGetTraceNo(){
        // The lookup runs on a worker thread because the web call blocks. If the URL is null or
        // empty, the thread ends without reversing or reporting anything.
        Thread initGetTraceNoThread =
                new Thread() {
                    @Override
                    public void run() {
                        CustomUrl customUrl = new CustomUrl(getApplicationContext());
                        String url = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.getTraceNoURL);
                        Log.i(TAG, "url is " + url);

                        if ((url != null) && (url.length() > 0)){
                            Log.i(TAG, "tran is " + trans + " with subtype " + Util.currentTranObj.getSubType());

                            HashMap<String, String> func = WebServiceManager.getTraceNo(tranToReverse.getmTrxId(), url);
                            // Any non-null trace number goes ahead, even an empty one. An empty
                            // trace number later becomes "000000" in the reversal fields.
                            if (func.get("trace_number") != null){
                                if (func.get("trace_number").length() > 0)
                                    Log.i(TAG, "traceNo is " + func.get("trace_number"));
                                tranToReverse.setMerchantId(func.get("mpay_mid"));
                                prepareReversalMessage(func.get("trace_number"));
                            } else{
                                Log.i(TAG, "getTraceNo failed");
                                // "RR" marks a failed lookup. In foreground mode the record is
                                // saved, the TCP client is closed and the kernel connection is
                                // reopened. In background mode only the flag is cleared.
                                tranToReverse.setResponseCode("RR");
                                if (Util.isBackgroudReversalMode == false){
                                    MasterTrans tr = new MasterTrans(getApplicationContext());
                                    tr.updateMasterTransData(tranToReverse);
                                    close();
                                    connecToKernel();
                                }
                                else
                                    Util.isBackgroudReversalMode = false;
                            }
                        }
                    }
                };
        initGetTraceNoThread.start();
    }

    private void prepareReversalMessage(String traceNo){
        // A null merchant id sends the flow back to the trace lookup, so a reversal is built only
        // after a merchant id has been set.
        if(tranToReverse.getMerchantId() == null){
            initGetTraceNo();
        } else {
            // Both values are set before sending. The delayed check below reads isReversalMade
            // 120000 ms later.
            ++reversal_counter;
            isReversalMade = true;

            tranToReverse.setTraceNo(traceNo);
            HashMap<String, String> listParam = ParseReversalMessage();

            RequestBuilder requestBuilder = new RequestBuilder(listParam);
            requestBuilder.setPosEntryMode("103");
            requestBuilder.isAPDUEncrypted(false);
            if(Util.isMP200 == true)
                requestBuilder.setReaderType("02");
            else
                requestBuilder.setReaderType("01");
            String sRequestIso8583 = requestBuilder.buildMessage();
            Log.i(TAG, "Request Message: " + convertHexToString(sRequestIso8583));

            // The length passed to the header is cast to short, so the message must stay under
            // 32768 characters.
            sendMessage(requestBuilder.buildEncRequestHeader(sRequestIso8583, (short) sRequestIso8583.length(), ""));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created on the UI thread, so the delayed check runs on the
                    // main looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(isReversalMade){
                                //UPDATE CURRENT OBJECT TO DECLINED
                                trans.setResponseCode("99");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag is set before the exchange, so it is already
                                        // true while the pin pad's reply is awaited.
                                        isPaySecGenAC = true;
                                        VngCmd req = new VngCmd();
                                        req.AddData(Utility.hex2Byte("59 4D 1E 00 13 54 43 00 00 00 0D DF 41 06 9B 95 9F 26 9F 5B 8A 02 5A 33 "));
                                        exchangeVngCmd(req, 3000);
                                    }
                                }).start();

                                if (trans.getAppLabel() != null) {
                                    // The label is matched case-insensitively as a substring. The
                                    // background reversal then takes the current transaction as
                                    // tranToReverse.
                                    if (trans.getAppLabel().toLowerCase().contains("mccs")) { //brief scenario failed transaction, it will make reversal immediately
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE FAILED REVERSAL");
                                                //reversal here
                                                Util.isBackgroudReversalMode = true;
                                                tranToReverse = trans;
                                                // Re-entering here increments reversal_counter again
                                                // and schedules another 2-minute check.
                                                prepareReversalMessage(tranToReverse.getTraceNo());
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }, 120000); // 2 minutes
                }
            });
        }
    }

    /**
     * Builds the field map for RequestBuilder. tranToReverse and its app label must be non-null.
     * The label chooses between the two MPAY-CAP values by exact, case-insensitive match.
     */
    public HashMap<String, String> ParseReversalMessage(){
        HashMap<String, String> hashField = new HashMap<String, String>();
        hashField.put("MPAY-CAP;",  tranToReverse.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" :"MPAY-REDEMPTION;");
        hashField.put("MPAY-SEQ", "001");
        hashField.put("MPAY-PROJ", "00000");
        hashField.put("MPAY-KSN", null);
        hashField.put("MPAY-TID", (tranToReverse.getTerminalId() != null)? tranToReverse.getTerminalId() : "000000-0-000");
        // A null or empty merchant id becomes the all-zero placeholder.
        hashField.put("MPAY-MID", (tranToReverse.getMerchantId() != null)? ((tranToReverse.getMerchantId().equals(""))? "000000-00-00-00" : tranToReverse.getMerchantId()): "000000-00-00-00");
        // Only an empty trace number becomes "000000". A null one passes through as null.
        hashField.put("MPAY-TRID", (!"".equals(tranToReverse.getTraceNo()))? tranToReverse.getTraceNo() : "000000");
        hashField.put("MPAY-REFID", tranToReverse.getmTrxId());
        hashField.put("MPAY-ORIGTRID", (tranToReverse.getOriginId() != null)? tranToReverse.getOriginId() : "000000");
        hashField.put("MPAY-TT", "0400");
        hashField.put("MPAY-SUBTT", (tranToReverse.getSubType() != null)? tranToReverse.getSubType() : null);
        // Amounts use two decimals in the default locale; for example 12.5 becomes "12.50".
        hashField.put("MPAY-AMT", String.format("%.2f", tranToReverse.getAmount()));
        // Other amount plus cashback, for example 1.00 + 5.00 gives "6.00".
        hashField.put("MPAY-AMTOTHER", String.format("%.2f", tranToReverse.getAmountOther()+tranToReverse.getCashBack()));
        Log.i(TAG, "accountType: " +  tranToReverse.getAccountType());
        hashField.put("MPAY-ACTY", (tranToReverse.getAccountType() != null)? tranToReverse.getAccountType() : "00");
        // "Y" whenever the amount is zero or negative.
        hashField.put("MPAY-ISBI", (tranToReverse.getAmount() > 0) ? "N" : "Y");
        hashField.put("MPAY-ISCB", (tranToReverse.getCashBack() > 0) ? "Y" : "N");
        // The cashback amount comes from mpayCashBack, not from the transaction, and is sent only
        // when the transaction's cashback is above zero.
        hashField.put("MPAY-CBAMT", (tranToReverse.getCashBack() > 0) ? String.format("%.2f", mpayCashBack) : "");
        hashField.put("MPAY-STATUS","99");
        hashField.put("MPAY-MODE", "41");
        hashField.put("MPAY-GOTPIN", "N");

        hashField.put("MPAY-FORMATPB", (pinBlockFormat != null)? pinBlockFormat : null);
        hashField.put("MPAY-PB", null);
        hashField.put("MPAY-PBKID", "00000000");
        hashField.put("MPAY-PBALGO", "0");
        hashField.put("MPAY-PBKSN", null);
        hashField.put("MPAY-CARDHNAME", (tranToReverse.getCardName() != null)? tranToReverse.getCardName() : " ");
        hashField.put("MPAY-EMVTAGSLEN","000");
        hashField.put("MPAY-ISIPP","N");

        // Gift fields are read from trans, not tranToReverse, so trans and its subtype must be
        // non-null here. Only subtypes 33 and 43 carry a gift code and quantity.
        if(trans.getSubType().equalsIgnoreCase("33") || trans.getSubType().equalsIgnoreCase("43") ){
            hashField.put("MPAY-GIFTCODE", trans.getGiftCode());
            hashField.put("MPAY-GQUANTITY", trans.getQuantity());
        } else {
            hashField.put("MPAY-GIFTCODE", "000000000");
            hashField.put("MPAY-GQUANTITY", "00");
        }

        return hashField;
    }

    /**
     * The flag is set on the calling thread before the worker starts.
     */
    public void PayFirstGenAC() {
        Log.i(TAG, "payfirstgenac");
        isPayFirstGenAC = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd req = new VngCmd();

                req.Clear();
                req.AddData(Utility.hex2Byte("59 4D 1E 00 3D 53 43 00 00 00 37 DF 41 34 5A 5F 24 5F 34 57 82 4F 84 95 9A 9F 21 5F 2A 9F 02 9F 03 9F 10 9F 1A 9F 26 9F 27 9F 33 9F 34 9F 35 9F 36 9F 37 9F 0E 9F 0F 9F 0D 9F 42 5F 28 9F 09 9F 41 9B"));
                exchangeVngCmd(req,3000);
            }
        }).start();
    }

    private void close(){
        Log.i(TAG, "mtcpclient is" + mTcpClient);
        if(mTcpClient != null ) {
            mTcpClient.stopClient();
            mTcpClient = null;
        }
    }

    private void startConnectingDeviceAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusIV.setImageResource(R.drawable.pinpad_connect_anim);
                statusAD = (AnimationDrawable) statusIV.getDrawable();
                statusAD.start();
            }
        });
    }

    private void startInsertCardAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusIV.setImageResource(R.drawable.pinpad_cardinsert_anim);
                statusAD = (AnimationDrawable) statusIV.getDrawable();
                statusAD.start();
            }
        });
    }

    private void startProcessingCardAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusIV.setImageResource(R.drawable.pinpad_connect2_anim);
                statusAD = (AnimationDrawable) statusIV.getDrawable();
                statusAD.start();
            }
        });
    }

    private void startContactBankAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusIV.setImageResource(R.drawable.pinpad_connectbank_anim);
                statusAD = (AnimationDrawable) statusIV.getDrawable();
                statusAD.start();
            }
        });
    }

    /**
     * Runs on the UI thread. A null or empty message shows the default failure text.
     */
    private void transactionFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(statusAD != null) statusAD.stop();

                statusIV.setImageResource(R.drawable.ico_payment_declined);
                amountTV.setVisibility(View.GONE);
                btnStartPay.setVisibility(View.VISIBLE);
                btnStartPay.setText("BACK TO POS");
                if(message != null && !message.isEmpty()){
                    statusTV.setText(message);
                } else {
                    statusTV.setText("TRANSACTION FAILED");
                }
            }
        });
    }

    public void promptInsertCard(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VngCmd req = new VngCmd();
                    // The amount is sent as the hex of its characters; for example "10.00" gives
                    // "31302e3030". totalAmount must be non-null.
                    req.AddData(Utility.hex2Byte("44 50 30 1A " + String.format("%x ", new BigInteger(1, totalAmount.getBytes()))+ "1C 49 4e 53 45 52 54 20 43 41 52 44"));
                    exchangeVngCmd(req, 3000);
                    // Set only after the first exchange has returned or timed out, before the
                    // card-reader command goes out.
                    isCardCheck = true;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 3C"));
                    exchangeVngCmd(req, 3000);
                }
            }).start();

        // Passing a Thread to runOnUiThread only runs its run() on the UI thread. No new thread is
        // started.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                startInsertCardAnimation();
                statusTV.setText("Insert Card");
            }
        }));
    }

    /**
     * Blocks the calling thread for up to timeout ms, so callers run it on worker threads. It
     * returns null when there is no connection, on a send error, on no reply, or when isContinue
     * is false.
     */
    private VngCmd exchangeVngCmd(VngCmd req, int timeout) {
        VngCmd response = null;
        byte[] bData = req.BuildCmdBuffer(false);
        int ret;

        if (mConnection != null) {
            ret = mConnection.sendData(bData, bData.length);
            if (ret != 0) {
                Log.i(TAG, "Send Error: " + ret);
            } else {
                Log.i(TAG, "[SND] " + Utility.byte2hex(bData));
                if (isContinue) {
                    // Replies reach dataSync through dispatchMessages.
                    byte[] rData = dataSync.waitData(timeout);
                    if (rData != null) {
                        response = new VngCmd();
                        response.AddData(rData);
                    } else {
                        Log.i(TAG, "Command No Response");
                    }
                }
            }
        }
        return response;
    }

    /**
     * The four commands run one after another with 1500 ms timeouts each, so this can take up to 6
     * seconds.
     */
    private void clearScreen (){
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd req = new VngCmd();
                req.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
                exchangeVngCmd(req, 1500);

                req.Clear();
                req.AddData(Utility.hex2Byte("44 50 32 57 45 4c 43 4f 4d 45 1c 4d 50 41 59 1c 4f"));
                exchangeVngCmd(req, 1500);
                exchangeVngCmd(new VngCmd("QM00"), 1500);
                exchangeVngCmd(new VngCmd("72"), 1500);
            }
        }).start();
    }

    // post pin pad data to the event bus
    public static void PostData (byte[] rsp){
        // Static, so the connection layer can post without an instance. Posting happens on a new
        // thread, and onEvent receives the event on subscribers registered with the default bus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(rsp));
            }
        }).start();
    }

    public static void PostData (String rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(rsp));
            }
        }).start();
    }

    public void onEvent(PinPadEvent event){
        if(event.errorMsg == null)
            checkResp(event.emvData);
        else
            checkResp(event.errorMsg);
    }

    /**
     * Codes 5 and 7 both feed response bytes into dataSync. Codes 0 and 4 are ignored.
     */
    private void dispatchMessages(Message msg) { //handler
        if (msg.what == 0) {
        } else if (msg.what == 1) {
            Log.i(TAG, (String) msg.obj);
        } else if (msg.what == 2) {
            Log.i(TAG, (String) msg.obj);
        } else if (msg.what == 5) {
            // -- [RCV] Response Data --
            byte[] bRsp = (byte[]) msg.obj;

            dataSync.dataIn(bRsp);
        } else if (msg.what == 7) {
            // -- [RCV] Response Data --
            byte[] bRsp = (byte[]) msg.obj;

            dataSync.dataIn(bRsp);
        }  else if (msg.what == 6) {
            Log.i(TAG, (String) msg.obj);
            // Code 6 logs its text and hands null to dataSync in place of response bytes.
            dataSync.dataIn(null);
        } else if (msg.what == 4) {
        }
    }

    public void checkResp (String message){
        transactionFailed(message);
    }
}

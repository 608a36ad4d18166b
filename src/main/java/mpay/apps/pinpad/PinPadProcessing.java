/*
 * Drives one card transaction from the reader to the host and back, on the XAC reader over
 * Bluetooth or on the Castles MP200 (Util.isMP200). On the XAC path, onStart waits for Bluetooth,
 * reads the reader's KSN, validates the device with the web service, waits for the card, then runs
 * application selection and PIN entry before opening the kernel socket. The kernel's "reversal"
 * greeting first settles any pending transaction; then an order is created, the first GenAC data
 * goes out as the sale, and the host reply is fed to the second GenAC before a confirmation is
 * sent. Reader replies reach checkResp through btHandler, a single-thread executor and EventBus,
 * and the step flag that is set routes them. Kernel replies arrive through the TCPClient callback
 * and are routed in kernelMessage. Most state is in fields shared by worker threads, EventBus
 * callbacks and the UI thread, while Util statics carry the current transaction in and out.
 */
package mpay.apps.pinpad;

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
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mpay.apps.bluetooth.BTService;
import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.EMV;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.signature.DrawingBrush;
import mpay.apps.socket.TCPClient;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;
import tw.com.dravarel.ctpaylibrary.ErrorClass;

/**
 * The live card-payment screen: sale, preauth, refund and balance inquiry on the XAC Bluetooth
 * PIN pad or the Castles MP200, void of a stored card sale, and reversal of a pending (99/88)
 * transaction. Card data goes to the MPay kernel over TCPClient; validate and order go through
 * WebServiceManager. PinpadOffline is the offline copy of this screen.
 */
public class PinPadProcessing extends Activity implements View.OnClickListener {
    //TAG
    private static final String TAG = PinPadProcessing.class.getName();

    /**
     * Shared Bluetooth link, taken from Util.connection when the class loads and re-read in
     * onCreate; null until some screen has created one.
     */
    private static Connection mConnection = Util.connection;
    /**
     * Static, so one instance serves every screen of this class. btHandler stores each reader
     * reply in it, and exchangeVngCmd blocks on it waiting for that reply.
     */
    private static DataSync dataSync = new DataSync();

    //VIEWS
    ImageView pinpadStatus;
    ImageView pinpadProcessing;
    RelativeLayout pinpadLayout;
    TextView tvAmount, tvMessage;
    LinearLayout TranxSummary;
    Button btnStartPay;

    private Context mContext;
    String appLabel, cardHolderName, strResponseMessage;
    String amount, hexAmount, mTrxId, configIP, configPort;
    String track2, pinBlock, pinBlockFormat, pbKsn, fullKsn, ksn, aid, field55;
    /**
     * keyslot goes into the KSN and PIN-block commands, and onCreate switches it to "5A" when
     * Util.isEMVProduction is set; magstripeEnable goes into the card-wait command.
     */
    String keyslot = "59", magstripeEnable = "00";
    String tranType, tranMode, paymentType, paymentProfileID;
    /**
     * Read from the extras and true when the extra is absent.
     */
    boolean isNRProfileExist;
    int atr_length, configRetries;
    /**
     * clearScreen records that the reader display was already reset after card removal, so
     * onDestroy does not reset it again. isConnected marks a started reader session and keeps
     * onStart from starting a second flow. isApduEncrypted is decided by the validate reply and
     * passed into the sale request.
     */
    boolean clearScreen, isConnected, isVoid, isApduEncrypted = true;
    boolean isCardRemove, isPinSuccess, backClicked;
    /**
     * Step flags for reader replies: each is set when its command goes out and cleared when its
     * final reply arrives. checkResp tests them in declaration order, so only one of the EMV step
     * flags should be set at a time.
     */
    boolean isPayStart, isPayAuth, isCardCheck, isPayFirstGenAC, isPaySecGenAC, getKSN;
    /**
     * isSaleMade, isVoidMade and isReversalMade tell kernelMessage which request the next kernel
     * reply answers. isOnline lets a socket error fail the screen only while the kernel is in use.
     * The MP200 flags select the phase in ProcessMP200Response.
     */
    boolean isOnline, isSaleMade, isVoidMade, isReversalMade, isMP200PaymentRequest, isContinuePayment;
    /**
     * Copied from Util.currentTranObj in setupView. Only mpayTotalAmount is displayed; the reader
     * and host get mpayAmount, with cash back or the other amount sent alongside.
     */
    double mpayTotalAmount, mpayAmount, mpayAmountOther, mpayCashBack;
    AnimationDrawable startAnimation;
    /**
     * trans is the transaction this screen builds and stores. tranToReverse is a stored
     * transaction to reverse, set by a reversal request, by runReversal, or by the pending lookup
     * when the kernel greets.
     */
    private MasterTrans trans, tranToReverse;
    private TCPClient mTcpClient;
    private KernelDriver driver;
    /**
     * A single worker thread, so reader replies are posted and handled one at a time in arrival
     * order; it is shut down in onDestroy.
     */
    private final ExecutorService rspExecutor = Executors.newSingleThreadExecutor();
    Intent intent;
    /**
     * Field map of the sale request, built by ParseChipAndPinMessage from the first GenAC data and
     * handed to RequestBuilder.
     */
    HashMap<String, String> hashMapChipAndPin;

    /**
     * Posted on the EventBus: reader bytes (emvData) or, from PostData(String), a kernel error.
     */
    public static class PinPadEvent {
        /**
         * Exactly one of the two fields is set; onEvent checks errorMsg first.
         */
        public byte[] emvData;
        public String errorMsg;

        public PinPadEvent(byte[] emv_data) {
            emvData = emv_data;
        }

        public PinPadEvent(String errMsg) {
            errorMsg = errMsg;
        }
    }

    /**
     * Posted when the MP200 has a first result and the card data is to go online.
     */
    public static class MP200ResponseEvent {
        public MP200ResponseEvent() {
        }
    }

    /**
     * Created with no looper argument, so it runs on the thread that builds the activity, the main
     * thread. Data is first posted for checkResp, and then every message also goes to
     * dispatchMessages.
     */
    public Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 5: data read, 6: send failed
            if (msg.what == Connection.MESSAGE_BT_DATA) {
                byte[] bRsp = (byte[]) msg.obj;
                Log.i(TAG, "[RCV] " + bRsp.length + " bytes");
                PostData(bRsp);
            } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
                Log.i(TAG, "BT Send Error");
            }
            // This call is what wakes the thread blocked in exchangeVngCmd. Without it, every
            // command would wait out its full timeout even though the reply still reaches
            // checkResp.
            dispatchMessages(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Application context, used for the database classes, the web calls and the TCP client.
        mContext = getApplicationContext();
        // Only the XAC path needs Bluetooth. The first screen to run creates the shared Connection
        // and starts BTService; later screens reuse it and only point its messages at btHandler
        // and this activity.
        if (!Util.isMP200) {
            if (Util.connection == null) {
                Util.connection = new Connection(this, new Handler());
                Util.connection.setMasterContext(this);
                startService(new Intent(this, BTService.class));
            }
            mConnection = Util.connection;
            mConnection.setHandler(btHandler);
            mConnection.setContext(this);
        }

        // The orientation is fixed from a resource flag before super.onCreate and the layout.
        if (this.getResources().getBoolean(R.bool.landscape)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_processing);

        if (Util.isEMVProduction) {
            keyslot = "5A";
        }
        // setupView reads Util.currentTranObj without a null check, so the calling screen must set
        // it before starting this activity.
        readExtras();
        setupView();
    }

    private void readExtras() {
        // With no extras an empty Bundle is used, so every string field is null and
        // isNRProfileExist is true.
        Bundle data = getIntent().getExtras();
        if (data == null) {
            data = new Bundle();
        }
        tranType = data.getString("tranType");
        tranMode = data.getString("tranMode");
        paymentType = data.getString("paymentType");
        paymentProfileID = data.getString("paymentProfileID");
        isNRProfileExist = data.getBoolean("isNRProfileExist", true);
        Log.i(TAG, "tranType " + tranType + " tranMode " + tranMode + " paymentType " + paymentType
                + " paymentProfileID " + paymentProfileID + " NR " + isNRProfileExist);
    }

    private void setupView() {
        // The first merchant row names the action bar; with no row, or no company name, the title
        // is empty.
        Merchant merchantObj = merchant(mContext);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(merchantObj == null || merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());
        }

        tvAmount = (TextView) findViewById(R.id.amount);
        tvMessage = (TextView) findViewById(R.id.message);
        pinpadProcessing = (ImageView) findViewById(R.id.pinpadProcessing);
        pinpadStatus = (ImageView) findViewById(R.id.pinpadStatus);
        pinpadLayout = (RelativeLayout) findViewById(R.id.pinpadLayout);
        btnStartPay = (Button) findViewById(R.id.btnStartPay);
        TranxSummary = (LinearLayout) findViewById(R.id.tranxSummary);

        // A fresh transaction copied field by field from Util.currentTranObj. Its sale time is
        // now, and sendSaleRequest or sendVoidRequest overwrites it when the request goes out.
        trans = new MasterTrans(mContext);
        trans.setAmount(Util.currentTranObj.getAmount());
        trans.setAmountOther(Util.currentTranObj.getAmountOther());
        trans.setCashBack(Util.currentTranObj.getCashBack());
        trans.setCustomerName(Util.currentTranObj.getCustomerName());
        trans.setTranType(Util.currentTranObj.getTranType());
        trans.setSubType(Util.currentTranObj.getSubType());
        trans.setTerminalId(Util.currentTranObj.getTerminalId());
        trans.setSignLocation(Util.currentTranObj.getSignLocation());
        trans.setSpecialparam(Util.currentTranObj.getSpecialparam());
        trans.setSaleDateTime(new Date());
        // For a URL-scheme request the caller's reference is carried into the stored transaction.
        if (Util.isUrlScheme) {
            trans.setReference(Util.urlSchemeRequest.getReference());
        }

        mpayAmount = trans.getAmount();
        mpayAmountOther = trans.getAmountOther();
        mpayCashBack = trans.getCashBack();
        // Example: amount 10.00, other 0 and cash back 5.00 give 15.00, shown as "MYR 15.00" under
        // the default currency.
        mpayTotalAmount = mpayAmount + mpayAmountOther + mpayCashBack;

        // MYR unless a non-Parcelpay terminal has an "A" bank row with a currency name; in that
        // case the first such row's name is used.
        String currency = "MYR";
        if (!Util.isParcelpay) {
            ArrayList<Bank> arrayBanks = new Bank(mContext).getBankData("A");
            if (arrayBanks != null && arrayBanks.size() > 0 && arrayBanks.get(0).getCurrencyName() != null) {
                currency = arrayBanks.get(0).getCurrencyName();
            }
        }
        amount = String.format("%s %.2f", currency, mpayTotalAmount);
        // Only the purchase amount goes to the reader here; PayStart encodes cash back or the
        // other amount separately.
        hexAmount = Utility.double2Hex(mpayAmount);
        // Sent as MPAY-FORMATPB in the sale request.
        pinBlockFormat = "00";
        tvAmount.setText(amount);
        pinpadLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "the trans type is " + trans.getTranType() + " and  subtype is " + trans.getSubType());
        // Registered here and unregistered in onDestroy. The two onEvent methods receive reader
        // bytes, kernel socket errors and the MP200 first result.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // onStart runs again whenever the screen returns to the foreground. These flags show that
        // a flow already began, so it is not started twice.
        if (isConnected || isVoid || tranToReverse != null) {
            return;
        }
        // Type 0200 with subtype 02 or 42 is a void: no card is read, and sendVoidRequest takes
        // the original sale from Util.currentTranObj.
        if (trans.getTranType().equals("0200") && (trans.getSubType().equals("02") || trans.getSubType().equals("42"))) {
            //VOID TRAN: no card, straight to the kernel
            isVoid = true;
            tvMessage.setText("Processing");
            startContactBankAnimation();
            connecToKernel();
        } else if (trans.getTranType().equals("0400") && trans.getSubType().equals("00")) {
            //REVERSAL OF THE CURRENT TRANSACTION
            tranToReverse = Util.currentTranObj;
            // tranToReverse was just set from Util.currentTranObj. Because it is set, the kernel's
            // reversal greeting reverses this transaction instead of looking up a pending one.
            tvMessage.setText("Processing");
            startContactBankAnimation();
            connecToKernel();
        } else if (Util.isMP200) {
            // The MP200 path has no Bluetooth or KSN step, so validation starts at once and sends
            // an empty KSN.
            isConnected = true;
            initValidateChecking();
        } else {
            //RUN BLUETOOTH CHECKING, SCAN CARD FLOW
            bluetoothChecking();
        }
    }

    @Override
    public void onBackPressed() {
        // Marks a user cancel so that onDestroy can tell a URL-scheme caller the payment was
        // cancelled.
        backClicked = true;
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a back press or BACK TO POS sends the cancel URL; an approved URL-scheme payment
        // answers from clearAndExit instead.
        if (Util.isUrlScheme && backClicked) {
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            sendResponse(respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel()));
            Util.isUrlScheme = false;
        }
        EventBus.getDefault().unregister(this);
        // After shutdown, PostData drops reader bytes, so no reply is handled once the screen is
        // gone.
        rspExecutor.shutdown();
        // A payment still in ProcessMP200Response's first phase is cancelled on the reader.
        if (isMP200PaymentRequest && Util.castlesAPI != null) {
            Util.castlesAPI.ctpCancelPayment();
        }
        // Resets the XAC display unless the card-removal reply already did.
        if (!clearScreen && isConnected && !Util.isMP200) {
            clearScreen();
        }
        if (mTcpClient != null) {
            mTcpClient.stopClient();
            mTcpClient = null;
        }
    }

    /**
     * Opens the caller's response URL. If no app handles it, the launch throws and an alert says
     * the receiving app is missing.
     */
    private void sendResponse(Uri responseUri) {
        try {
            Intent sendIntent = new Intent("android.intent.action.VIEW", responseUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Receiver Not Found");
            alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
            alert.setNegativeButton("Ok", null);
            alert.show();
        }
    }

    @Override
    public void onClick(View view) {
        // The button's label, set by the result screens, decides the action. BACK TO POS follows a
        // failed sale, PAYMENT APPROVED a sale, DONE a void or reversal, and BACK TO LOG a failed
        // void or reversal.
        if (btnStartPay.getText().equals("BACK TO POS")) {
            backClicked = true;
            this.finish();
        } else if (btnStartPay.getText().equals("PAYMENT APPROVED")) {
            Util.currentTranObj = trans;
            // hasData records whether a PIN was verified.
            trans.setHasData(isPinSuccess);
            if (Util.isMP200) {
                // the MP200 result set Util.cvm: 1 PIN, 0 signature
            } else {
                // On the XAC a verified PIN gives cvm 1, which means no signature; otherwise cvm
                // is 0.
                Util.cvm = isPinSuccess ? 1 : 0;
            }
            // No signature is asked for after a PIN, for a balance inquiry, or for a zero amount.
            // In that case WizarPOS and HDX terminals print the merchant copy and offer the
            // customer copy, URL-scheme calls go back to the caller, and other terminals open the
            // e-mail receipt.
            if (Util.cvm != 0 || Util.isBalanceInquiry || mpayAmount <= 0) {
                if (Util.isWizarPOSTerminal || Util.isHDXPOSTerminal) {
                    if (Util.isUrlScheme) {
                        clearAndExit();
                        return;
                    }
                    printReceipt(PrintReceipt.CopyType.MERCHANT_COPY);
                    printCustomerReceipt();
                    return;
                } else if (Util.isUrlScheme) {
                    clearAndExit();
                    return;
                }
                intent = new Intent(this, ReceiptEmail.class);
            } else {
                //cvm = 0 means the cardholder signs
                intent = new Intent(this, DrawingBrush.class);
            }
            startActivity(intent);
            finish();
        } else if (btnStartPay.getText().equals("DONE")) {
            //VOID DONE, GO TO SIGNATURE
            Util.currentTranObj = trans;
            Util.cvm = 3;
            startActivity(new Intent(this, DrawingBrush.class));
            finish();
        } else if (btnStartPay.getText().equals("BACK TO LOG")) {
            finish();
        }
    }

    private void printReceipt(PrintReceipt.CopyType copy) {
        // onClick prints only on WizarPOS or HDX terminals, so every non-Wizar call here is an HDX
        // one.
        if (Util.isWizarPOSTerminal) {
            PrintReceipt.printWizarReceipt(mContext, copy);
        } else {
            PrintReceipt.printHDXPosReceipt(mContext, copy);
        }
    }

    private void printCustomerReceipt() {
        // Not cancelable, so the dialog ends only through YES or NO, and both end in clearAndExit.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printReceipt(PrintReceipt.CopyType.CUSTOMER_COPY);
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
     * Sends the approved result to a URL-scheme caller, then clears every Util field holding the
     * current sale. It also deletes the item rows under the empty order id, so the next sale
     * starts empty.
     */
    private void clearAndExit() {
        if (Util.isUrlScheme) {
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            // Must run before Util.currentTranObj is cleared below, because the response is built
            // from it.
            sendResponse(respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess()));
        }
        Util.currentTranItems = null;
        Util.currentTranObj = null;
        Util.multipleProdTotal = 0.00;
        Util.sglCurrentTranItems = null;
        Util.isUrlScheme = false;
        new SaleTranItems(mContext).deleteAllCurrentTranData("");
        finish();
    }

    //--------------------------------------------------------------- XAC READER

    private void bluetoothChecking() {
        // Runs off the UI thread because it can block up to 15 s for the Bluetooth service, then
        // up to 3 s for each reader reply.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Normally already set by onCreate; it is only created here, with btHandler, when
                // still null.
                if (mConnection == null) {
                    mConnection = new Connection(PinPadProcessing.this, btHandler);
                }
                // Set before the wait so that onStart cannot start a second check. It is cleared
                // again if no device is found, which also keeps TransactionFailed from sending
                // remove-card commands.
                isConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startConnectingAnimation();
                        tvMessage.setText("Connecting Device");
                    }
                });
                // The wait happens once, for at most 15 s; the second check below decides whether
                // to go on.
                if (mConnection.getServiceStatus() != Connection.STATE_CONNECTED) {
                    BTService.waitConnection(15000);
                }
                if (mConnection.getServiceStatus() != Connection.STATE_CONNECTED) {
                    strResponseMessage = "Device not found";
                    isConnected = false;
                    TransactionFailed();
                    return;
                }
                DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
                // Sends the sale time as 14 digits (yyyyMMddHHmmss) and waits up to 3 s for the
                // reply before asking for the KSN.
                exchangeVngCmd(new VngCmd("S4" + dateFormatter.format(trans.getSaleDateTime())), 3000);
                getKSN();
            }
        }).start();
    }

    /**
     * Sends one command and blocks up to iTimeOut ms for the next reply, returning it as a VngCmd,
     * or null on a send error or timeout. dataSync is cleared first so that a reply left over from
     * an earlier command is not taken as this one's. The same reply also reaches checkResp through
     * btHandler, and the step logic works only from there.
     */
    private VngCmd exchangeVngCmd(VngCmd cmd, int iTimeOut) {
        VngCmd resp = null;
        byte[] bData = cmd.BuildCmdBuffer(false);
        dataSync.clear();
        int iRet = mConnection.sendData(bData, bData.length);
        if (iRet != 0) {
            Log.i(TAG, "Send Error: " + iRet);
        } else {
            Log.i(TAG, "[SND] " + Utility.byte2hex(bData));
            byte[] rData = dataSync.waitData(iTimeOut);
            if (rData != null) {
                resp = new VngCmd();
                resp.AddData(rData);
            }
        }
        return resp;
    }

    /**
     * Fire-and-forget: the exchange runs on a new thread and its return value is dropped, so
     * checkResp alone acts on the reply.
     */
    private void sendVng(final String hex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte(hex));
                exchangeVngCmd(cmd, 3000);
            }
        }).start();
    }

    /**
     * Reader bytes, including by-pass data, go to dataSync for the thread blocked in
     * exchangeVngCmd. A send error is handed over as null, and toast and service messages are only
     * logged.
     */
    public void dispatchMessages(Message msg) {
        if (msg.what == Connection.MESSAGE_BT_DATA || msg.what == Connection.MESSAGE_BT_BY_PASS) {
            dataSync.dataIn((byte[]) msg.obj);
        } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
            dataSync.dataIn(null);
        } else if (msg.what == Connection.MESSAGE_TOAST || msg.what == Connection.MESSAGE_BT_SERVICE) {
            Log.i(TAG, (String) msg.obj);
        }
    }

    /**
     * getKSN makes checkResp take the next reply starting with KM4 as the KSN answer; that answer
     * is what starts validation.
     */
    public void getKSN() {
        getKSN = true;
        sendVng("4b 4d 34 " + keyslot);
    }

    /**
     * isCardCheck routes the reader's card-status replies to the QSD/AR1 branch of checkResp. The
     * thread shows the amount and a prompt on the reader, then arms card detection, waiting up to
     * 3 s for each of the two commands.
     */
    public void CardChecking() {
        isCardCheck = true;
        runOnUiThread(new Runnable() {
            public void run() {
                startInsertCardAnimation();
                tvMessage.setText("Insert Card");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                // The displayed amount text, such as "MYR 15.00", goes to the reader as the hex of
                // its characters.
                cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                        + String.format("%x ", new BigInteger(1, amount.getBytes()))
                        + "1C 49 4e 53 45 52 54 20 43 41 52 44"));
                exchangeVngCmd(cmd, 3000);
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 " + magstripeEnable + " 01 00 3C"));
                exchangeVngCmd(cmd, 3000);
            }
        }).start();
    }

    /**
     * Starts application selection. Its replies, up to cmdID 81 or a non-zero P1, are handled in
     * checkResp under isPayStart.
     */
    public void PayStart() {
        isPayStart = true;
        // 9C: 20 refund, 09 cash back, 00 goods
        sendVng("59 4D 1E 00 27 51 43 00 00 00 21 9F 02 06 " + hexAmount
                + "9F 03 06" + Utility.double2Hex(mpayCashBack > 0 ? mpayCashBack : mpayAmountOther)
                + "9C 01 " + (trans.getSubType().equals("32") ? "20" : (mpayCashBack > 0 ? "09" : "00"))
                + " DF 46 02 00 02 DF 41 04 4F 50 5F 20");
    }

    /**
     * Requests the PIN block under keyslot, then starts cardholder verification. The PIN prompts
     * and the final cmdID 82 reply are handled in checkResp under isPayAuth.
     */
    public void PayAuth() {
        isPayAuth = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));
                exchangeVngCmd(cmd, 3000);
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 52 43 00 00 00 00"));
                exchangeVngCmd(cmd, 3000);
            }
        }).start();
    }

    /**
     * Requests the first cryptogram with a fixed tag list. ParseChipAndPinMessage reads the cmdID
     * 83 reply in the same tag order, so the two lists must change together.
     */
    public void PayFirstGenAC() {
        isPayFirstGenAC = true;
        sendVng("59 4D 1E 00 3D 53 43 00 00 00 37 DF 41 34 5A 5F 24 5F 34 57 82 4F 84 95 9A 9F 21 5F 2A 9F 02 9F 03 9F 10 9F 1A 9F 26 9F 27 9F 33 9F 34 9F 35 9F 36 9F 37 9F 0E 9F 0F 9F 0D 9F 42 5F 28 9F 09 9F 41 9B");
    }

    /**
     * Hands the host's answer (ARC, auth code, date, time, issuer data, scripts) to the card.
     */
    public void PaySecGenAC() {
        DateFormat df = new SimpleDateFormat("yyMMdd");
        DateFormat tf = new SimpleDateFormat("HHmmss");
        // The ARC for the card is the bank status if present, else the response code; any value
        // that is not exactly two characters becomes "05".
        String arcCode = trans.getBankStatus() != null ? trans.getBankStatus() : trans.getResponseCode();
        if (arcCode == null || arcCode.length() != 2) {
            arcCode = "05";
        }
        // The ARC characters go as their character codes in hex, so "00" becomes 3030.
        String ARC = "8A 02 " + convertStringToHex(arcCode) + " ";
        String authCode = "";
        // An approval code is added only for a "00" response with a six-character code.
        if ("00".equals(trans.getResponseCode()) && trans.getAuthCode() != null && trans.getAuthCode().length() == 6) {
            authCode = "89 06 " + convertStringToHex(trans.getAuthCode()) + " ";
        }
        // Issuer data and scripts come from Util.hashData as hex. Each one is added only when
        // non-empty, with its byte count as two hex digits: for example, 16 hex characters give
        // length 08.
        String iad = hashValue("MPAY-IAD");
        String script1 = hashValue("MPAY-ISCRIPTTEMPLATE1");
        String script2 = hashValue("MPAY-ISCRIPTTEMPLATE2");
        String tlv = ARC + authCode + "9A 03 " + df.format(trans.getSaleDateTime()) + " 9F 21 03 " + tf.format(trans.getSaleDateTime()) + " "
                + (iad.length() > 0 ? "91" + convertDectoHex(iad.length() / 2) + iad : "")
                + (script1.length() > 0 ? "71" + convertDectoHex(script1.length() / 2) + script1 : "")
                + (script2.length() > 0 ? "72" + convertDectoHex(script2.length() / 2) + script2 : "");
        isPaySecGenAC = true;
        // The MP200 receives only the ARC, issuer data and scripts, without approval code, date or
        // time. A return of 0 from ctpContinuePayment goes on to poll for the card's final result;
        // any other value ends as a card refusal.
        if (Util.isMP200) {
            String mp200Tlv = ARC + (iad.length() > 0 ? "91" + convertDectoHex(iad.length() / 2) + iad : "")
                    + (script1.length() > 0 ? "71" + convertDectoHex(script1.length() / 2) + script1 : "")
                    + (script2.length() > 0 ? "72" + convertDectoHex(script2.length() / 2) + script2 : "");
            byte[] data = Utility.hex2Byte(mp200Tlv);
            // Set before the call so that ProcessMP200Response takes its second-phase branch.
            isContinuePayment = true;
            if (Util.castlesAPI.ctpContinuePayment((short) data.length, data) == 0) {
                ProcessMP200Response();
            } else {
                FinishCardResult(false);
            }
        } else {
            // TLV length: DF41 with its six tag bytes (9 bytes) and the host's answer
            int tlvLength = Utility.hex2Byte(tlv).length + 9;
            // Example: a 20-byte answer gives tlvLength 29, so the outer length is 23 (29 + 6 in
            // hex) and the inner one 1d. The card's cmdID 84 reply is read in checkResp under
            // isPaySecGenAC.
            String secGenAC = "59 4D 1E 00 " + convertDectoHex(tlvLength + 6) + " 54 43 01 00 00 " + convertDectoHex(tlvLength)
                    + " DF 41 06 9B 95 9F 26 9F 5B " + tlv;
            sendVng(secGenAC);
        }
    }

    /**
     * A missing map or key gives "", which PaySecGenAC treats as no block.
     */
    private String hashValue(String key) {
        return Util.hashData != null && Util.hashData.get(key) != null ? Util.hashData.get(key) : "";
    }

    /**
     * Replies that parse as EMV packages are routed by whichever EMV step flag is set. Other
     * replies are checked for card removal, then for the KSN answer, then for card detection. This
     * runs on the executor thread through onEvent, so screen changes go through runOnUiThread.
     */
    private void checkResp(final byte[] emvByte) {
        VngCmd response = new VngCmd();
        response.AddData(emvByte);
        EMV emv = EMV.TryToParseEmvPkg(response.buffer, response.cmdSize);
        if (emv != null) {
            if (isPayStart) {
                if (emv.cmdID == 20) {
                    // one candidate list: take the first application
                    sendVng("59 4D 1E 00 06 14 52 00 00 00 00");
                } else if (emv.cmdID == 22) {
                    sendVng("59 4D 1E 00 06 16 52 00 01 00 00");
                } else if (emv.cmdID == 81 && emv.P1 == 0 && emv.P2 == 0) {
                    // On success, the AID, label and cardholder name are read from the reply's
                    // TLVs, with label and name turned from hex character codes into text.
                    isPayStart = false;
                    String payStartData = Utility.byte2hex(emv.tlv.ToByteArray());
                    aid = GetTag(payStartData, "4f");
                    appLabel = convertHexToString(GetTag(payStartData, "50"));
                    cardHolderName = convertHexToString(GetTag(payStartData, "5f20"));
                    trans.setCardName(cardHolderName);
                    trans.setAid(aid);
                    trans.setAppLabel(appLabel);
                    setMessage("Processing");
                    PayAuth();
                } else if (emv.P1 != 0) {
                    // Any other reply with a non-zero P1 ends the step, while replies with P1 0
                    // and an unhandled cmdID are ignored.
                    isPayStart = false;
                    strResponseMessage = "Card Not Supported";
                    TransactionFailed();
                }
            } else if (isPayAuth) {
                // Prompts from the reader only change the message; the step stays open until cmdID
                // 82 or a non-zero P1.
                if (emv.cmdID == 19 && emv.P1 == 9) {
                    setMessage("Enter PIN");
                } else if (emv.cmdID == 24) {
                    // the reader asks for the PIN: online PIN (1) or offline PIN (2, 3)
                    if (emv.P1 == 1) {
                        sendVng("45 50 31 59 30 30 34 31 32 32 35 35 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46");
                    } else if (emv.P1 == 2 || emv.P1 == 3) {
                        sendVng("45 50 34 30 34 31 32 32 35 35");
                    }
                } else if (emv.cmdID == 19 && emv.P1 == 13 && emv.P2 == 0) {
                    // A verified PIN sets cvm 1 here, so no signature is asked for later.
                    Util.cvm = 1;
                    isPinSuccess = true;
                    sendVng("44 50 30 1A 50 49 4e 20 4f 4b");//PIN OK
                } else if (emv.cmdID == 19 && emv.P1 == 10 && emv.P2 == 0) {
                    sendVng("44 50 30 1A 49 4e 43 4f 52 52 45 43 54 20 50 49 4e");//INCORRECT PIN
                } else if (emv.cmdID == 82 && emv.P1 == 0 && emv.P2 == 0) {
                    isPayAuth = false;
                    // The reply hex is flattened and lowercased, then characters 6 to 21 are taken
                    // as the 16-digit PIN block and everything after them as its KSN. Without df43
                    // both stay unset, and the sale then carries MPAY-GOTPIN N and the reader KSN
                    // as PIN KSN.
                    String auth = Utility.byte2hex(emv.tlv.ToByteArray()).replaceAll("\\s+", "").toLowerCase();
                    if (auth.contains("df43")) {
                        isPinSuccess = true;
                        pbKsn = auth.substring(22);
                        pinBlock = auth.substring(6, 22);
                    }
                    setMessage("Contacting Bank");
                    startContactBankAnimation();
                    // The kernel is contacted before the first GenAC, which runs only after the
                    // order has been created (continueSale).
                    connecToKernel();
                } else if (emv.P1 != 0) {
                    isPayAuth = false;
                    strResponseMessage = "PIN Entry Failed";
                    TransactionFailed();
                }
            } else if (isPayFirstGenAC) {
                if (emv.cmdID == 21) {
                    sendVng("59 4D 1E 00 06 15 52 00 01 00 00");
                } else if (emv.cmdID == 83 && emv.P1 == 0) {
                    isPayFirstGenAC = false;
                    field55 = Utility.byte2hex(emv.tlv.ToByteArray());
                    // The first GenAC data becomes the sale request fields, and the request goes
                    // out at once.
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);
                    sendSaleRequest();
                } else if (emv.P1 != 0) {
                    isPayFirstGenAC = false;
                    strResponseMessage = "Card Declined";
                    TransactionFailed();
                }
            } else if (isPaySecGenAC) {
                // Any EMV reply ends this step; only cmdID 84 with P1 0 counts as the card
                // accepting the host's answer.
                isPaySecGenAC = false;
                FinishCardResult(emv.cmdID == 84 && emv.P1 == 0);
            }
        } else if (isCardRemove) {
            // This is the reply to the QM01 sent by removeCard. A "0" status resets the display
            // and sets clearScreen, so onDestroy does not repeat the reset.
            if (response.ParseString(3).equals("QM1") && response.ParseString(1).equals("0")) {
                isCardRemove = false;
                clearScreen = true;
                clearScreen();
            }
        } else if (getKSN && new String(emvByte).startsWith("KM4")) {
            // replies to the exchanges before it (S4) come this way too: only KM4 answers it
            getKSN = false;
            if (response.ParseString(4).equals("KM40")) {
                fullKsn = response.ParseString();
                // ksn, the full KSN without its last five characters, goes to validation; the full
                // KSN goes into the sale request.
                ksn = fullKsn.substring(0, fullKsn.length() - 5);
                initValidateChecking();
            } else {
                strResponseMessage = "Reader Key Error";
                TransactionFailed();
            }
        } else if (isCardCheck) {
            // QSD with status "0" stores the ATR length and protocol "0" and starts application
            // selection, while any other status fails with Card Error. AR1 fails as a timeout, and
            // other replies leave the step open.
            String rsp = response.ParseString(3);
            if (rsp.equals("QSD")) {
                isCardCheck = false;
                if (response.ParseString(1).equals("0")) {
                    atr_length = response.ParseValue(2);
                    trans.setProtocol("0");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startProcessingCardAnimation();
                            tvMessage.setText("Processing");
                        }
                    });
                    PayStart();
                } else {
                    strResponseMessage = "Card Error";
                    TransactionFailed();
                }
            } else if (rsp.equals("AR1")) {
                isCardCheck = false;
                strResponseMessage = "Timeout";
                TransactionFailed();
            }
        }
    }

    //--------------------------------------------------------------- MP200 READER

    private void MP200StartPayment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        startInsertCardAnimation();
                        tvMessage.setText("Present Card");
                    }
                });
                // The type byte follows the same rule as the 9C value in PayStart: refund subtype
                // 32, then cash back, then goods.
                byte type = (byte) (trans.getSubType().equals("32") ? 0x20 : (mpayCashBack > 0 ? 0x09 : 0x00));
                isMP200PaymentRequest = true;
                // With no reader object, the not-connected error code is used without a call. The
                // amount goes in cents, rounded, because 0.29 * 100 is 28.999999999999996 in
                // double arithmetic and rounds to 29.
                int ret = Util.castlesAPI == null ? ErrorClass.ErrorCode.ERR_NO_CONNECT_DEVICE.ordinal()
                        : Util.castlesAPI.ctpTriggerPayment(type, Math.round(mpayAmount * 100), false);
                if (ret != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                    isMP200PaymentRequest = false;
                    strResponseMessage = "Reader Not Connected";
                    TransactionFailed();
                    return;
                }
                ProcessMP200Response();
            }
        }).start();
    }

    /**
     * Polls the MP200 for its result: in the first phase 0x10/0x30 means go online; after
     * ctpContinuePayment 0x10-0x13 means the card approved (0x11 and 0x13 want a signature).
     */
    private void ProcessMP200Response() {
        // The phase comes from the flags: isMP200PaymentRequest for the first result after
        // ctpTriggerPayment, isContinuePayment after ctpContinuePayment.
        byte result = 0;
        long end = System.currentTimeMillis() + 90000;
        // Polls every 100 ms for up to 90 s, where 0 means no result yet; the loop also stops when
        // the screen is finishing. An interrupt ends the method with no result screen.
        while (result == 0 && System.currentTimeMillis() < end && !isFinishing()) {
            result = Util.castlesAPI.ctpCbTxnResult();
            if (result == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (isMP200PaymentRequest) {
            isMP200PaymentRequest = false;
            if (result == MessageParams.TXN_ONLINE || result == MessageParams.TXN_APPROVAL_NONE) {
                // Reads the same card tags as the XAC first GenAC, plus the tags read below as
                // label and name, KSN, PIN block and PIN KSN.
                byte[] tags = Utility.hex2Byte("5A 5F 24 5F 34 57 82 4F 84 95 9A 9F 21 5F 2A 9F 02 9F 03 9F 10 9F 1A 9F 26 9F 27 9F 33 9F 34 9F 35 9F 36 9F 37 9F 0E 9F 0F 9F 0D 9F 42 5F 28 9F 09 9F 41 9B 50 5F 20 DF AE 03 DF AE 04 DF AE 05");
                byte[] tlv = Util.castlesAPI.ctpReadData(tags.length, tags);
                field55 = tlv == null ? "" : Utility.byte2hex(tlv);
                String data = field55.replaceAll("\\s+", "").toLowerCase();
                aid = GetTag(data, "4f");
                appLabel = convertHexToString(GetTag(data, "50"));
                cardHolderName = convertHexToString(GetTag(data, "5f20"));
                fullKsn = GetTag(data, "dfae03");
                // The MP200 path uses one value for both ksn and fullKsn.
                ksn = fullKsn;
                pinBlock = GetTag(data, "dfae04");
                pbKsn = GetTag(data, "dfae05");
                // An empty DFAE04 value means no PIN, which also makes the sale request send
                // MPAY-GOTPIN N.
                isPinSuccess = pinBlock.length() > 0;
                trans.setCardName(cardHolderName);
                trans.setAid(aid);
                trans.setAppLabel(appLabel);
                // Posted rather than called, so the kernel connection starts from onEvent, which
                // first checks that the screen is alive and card data was read.
                EventBus.getDefault().post(new MP200ResponseEvent());
            } else {
                // A result of 0 means the 90 s ran out; any other result means the reader ended
                // the payment.
                strResponseMessage = result == 0 ? "Timeout" : "Terminated";
                TransactionFailed();
            }
        } else if (isContinuePayment) {
            isContinuePayment = false;
            // cvm is 0, meaning signature, for the two signature results and 1 for all others.
            Util.cvm = (result == MessageParams.TXN_APPROVAL_SIG || result == MessageParams.TXN_APPROVAL_SIG_PIN) ? 0 : 1;
            FinishCardResult(result >= 0x10 && result <= 0x13);
        }
    }

    /**
     * Runs on the posting thread, the MP200 worker, and contacts the kernel only while the screen
     * is alive and field55 holds card data.
     */
    public void onEvent(MP200ResponseEvent event) {
        if (isFinishing() || trans == null || field55 == null) {
            return;
        }
        setMessage("Contacting Bank");
        startContactBankAnimation();
        connecToKernel();
    }

    //--------------------------------------------------------------- WEB SERVICES

    private void initValidateChecking() {
        // Validation needs a validate URL and a merchant row; without either the screen fails with
        // a configuration message before any web call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = new CustomUrl(mContext).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
                Merchant md = merchant(mContext);
                if (urlString == null || urlString.length() == 0 || md == null) {
                    strResponseMessage = "Invalid Configuration Setting";
                    TransactionFailed();
                    return;
                }
                String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // The XAC path sends the KSN read earlier, while the MP200 path sends "" because
                // ksn is still unset at this point.
                HashMap<String, String> result = WebServiceManager.validateRequest(ANDROID_ID, ksn == null ? "" : ksn,
                        Util.gpsCoordinates, urlString, md.getTerminalId());
                if (result != null && Boolean.valueOf(result.get("validateCheck"))) {
                    // an error text with a valid reply means the card data goes unencrypted
                    isApduEncrypted = result.get("errorDesc") == null || result.get("errorDesc").length() == 0;
                    if (Util.isMP200) {
                        MP200StartPayment();
                    } else {
                        CardChecking();
                    }
                } else {
                    // A failed validation shows the host's errorDesc when it has one.
                    strResponseMessage = result != null && result.get("errorDesc") != null ? result.get("errorDesc") : "MPay Host Error";
                    TransactionFailed();
                }
            }
        }).start();
    }

    /**
     * Creates the MPay order for a sale or void and keeps its MTrx id as order id; the next step
     * is the void request, the tenure choice, or the sale.
     */
    private void initOrderProcessing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Merchant merchantObj = merchant(mContext);
                String urlString = new CustomUrl(mContext).getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
                Bitmap photo = null;
                // The single product's stored image, if any, is decoded to a bitmap and sent as
                // Base64.
                if (Util.sglCurrentTranItems != null && Util.sglCurrentTranItems.getProdImage() != null) {
                    byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                    photo = BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
                }
                String image = photo == null ? null : ProcessingManager.convertImageTo64Base(photo);
                String prodName = Util.sglCurrentTranItems == null ? "" : Util.sglCurrentTranItems.getProdName();
                // Item rows under the empty order id; ParseChipAndPinMessage later stamps them
                // with mTrxId.
                Util.currentTranItems = new SaleTranItems(mContext).getTranItemDataWithOrderId("");
                // In production the merchant ID gets the suffix "$2". Otherwise it gets the stored
                // port_indicator, or "$99" when that is unset.
                String portIndicator = "2";
                if (!Util.isProduction) {
                    portIndicator = mContext.getSharedPreferences("port_indicator", Context.MODE_PRIVATE).getString("port_indicator", "");
                    if (portIndicator.equals(""))
                        portIndicator = "99";
                }
                String mid = merchantObj.getMerchantId() + "$" + portIndicator;
                HashMap<String, String> result;
                // A void of an MPay balance payment sends the bare merchant ID and no cash back.
                // Util.isMpayBalance is cleared first, so only this void takes that call.
                if (isVoid && Util.isMpayBalance) {
                    Util.isMpayBalance = false;
                    result = WebServiceManager.orderRequestforMpaybalanceVoid(urlString, merchantObj.getTerminalId(), merchantObj.getMerchantId(),
                            prodName, trans.getAmount(), trans.getAmountOther(), Util.currentTranItems, image);
                } else if (isVoid) {
                    result = WebServiceManager.orderRequestForVoid(urlString, merchantObj.getTerminalId(), mid,
                            prodName, trans.getAmount(), trans.getAmountOther(), Util.currentTranItems, image, trans.getCashBack());
                } else {
                    result = WebServiceManager.orderRequest(urlString, merchantObj.getTerminalId(), mid,
                            prodName, trans.getAmount(), trans.getAmountOther(), Util.currentTranItems, image, trans.getCashBack());
                }
                // No reply or no MTrx is a host error, and "0" is a refusal carrying the host's
                // own text.
                mTrxId = result == null ? null : result.get("MTrx");
                if (mTrxId == null) {
                    strResponseMessage = "MPay Host Error.";
                    TransactionFailed();
                } else if (mTrxId.equals("0")) {
                    strResponseMessage = result.get("errorDesc");
                    TransactionFailed();
                } else {
                    trans.setOrderId(mTrxId);
                    trans.setmTrxId(mTrxId);
                    if (isVoid) {
                        sendVoidRequest();
                    } else if (Util.isEasyPay) {
                        chooseTenure();
                    } else {
                        continueSale();
                    }
                }
            }
        }).start();
    }

    /**
     * The MP200 already has its card data from the first result, so the sale is built and sent at
     * once; the XAC must still ask the card for its first GenAC.
     */
    private void continueSale() {
        if (Util.isMP200) {
            hashMapChipAndPin = ParseChipAndPinMessage(field55);
            sendSaleRequest();
        } else {
            PayFirstGenAC();
        }
    }

    /**
     * Ezypay: the host's plans for this order (MTrx) and the card's AID; the one the user chooses,
     * with its MPay MID, goes into the sale as Util.easyPayData.
     */
    private void chooseTenure() {
        // Runs on the order thread because the web call blocks. Each plan map needs tenure and
        // planType for the list, and mpaymid for the sale request.
        final ArrayList<HashMap<String, String>> plans = WebServiceManager.getMpayMIDTenureListJSON(mTrxId, aid,
                new CustomUrl(mContext).getWebServiceUrl(CustomUrl.customUrlLinkName.getTenureListURL));
        if (plans == null || plans.isEmpty()) {
            strResponseMessage = "No Instalment Plan";
            TransactionFailed();
            return;
        }
        final String[] items = new String[plans.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = plans.get(i).get("tenure") + " months (plan " + plans.get(i).get("planType") + ")";
        }
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(PinPadProcessing.this).setTitle("Choose Tenure").setCancelable(false)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ParseChipAndPinMessage reads the chosen plan. continueSale runs
                                // on a new thread so that reader and socket traffic stay off the
                                // UI thread.
                                Util.easyPayData = plans.get(which);
                                new Thread(new Runnable() {
                                    public void run() {
                                        continueSale();
                                    }
                                }).start();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                strResponseMessage = "Transaction Cancelled";
                                TransactionFailed();
                            }
                        }).show();
            }
        });
    }

    //--------------------------------------------------------------- KERNEL

    private void connecToKernel() {
        // Without a kernel address, the address is fetched first and the callback calls back here.
        // The counter allows three fetches per screen, and the fourth call without an address
        // fails.
        if (configIP == null || configPort == null || configIP.isEmpty() || configPort.isEmpty()) {
            if (configRetries++ >= 3) {
                strResponseMessage = "CONFIG RETRIES EXCEEDED";
                TransactionFailed();
            } else {
                IONConfigIPPortRequest();
            }
            return;
        }
        // From here on, a socket error posted through PostData(String) fails the screen.
        isOnline = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The client blocks in run on this new thread. Each received message loses its
                // first three characters before kernelMessage sees it.
                mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String message, byte[] temp) {
                        kernelMessage(message.substring(3));
                    }
                }, configIP, configPort, mContext);
                mTcpClient.run();
            }
        }).start();
    }

    /**
     * Asks the web service for this terminal's kernel IP and port.
     */
    private void IONConfigIPPortRequest() {
        // The body names the terminal and the device's ANDROID_ID. An exception, an empty reply,
        // or a reply lacking configIP or configPort fails the screen.
        String mUrl = new CustomUrl(mContext).getWebServiceUrl(CustomUrl.customUrlLinkName.iPPorturl);
        Merchant merchantObj = merchant(mContext);
        JsonObject json = new JsonObject();
        json.addProperty("mpaytid", merchantObj == null ? "" : merchantObj.getTerminalId());
        json.addProperty("UUID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        new ConnectUtil()
                .with(mContext)
                .load(mUrl)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object response) {
                        if (e != null || response == null) {
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            JsonObject json = (JsonObject) response;
                            if (json.has("configIP") && json.has("configPort")) {
                                configIP = json.get("configIP").getAsString();
                                configPort = json.get("configPort").getAsString();
                                connecToKernel();
                            } else {
                                strResponseMessage = "INVALID CONFIG RESPONSE";
                                TransactionFailed();
                            }
                        }
                    }
                })
                .execute();
    }

    /**
     * Ignored when there is no socket, for example after stopKernel.
     */
    private void sendMessage(byte[] message) {
        if (mTcpClient != null) {
            mTcpClient.sendMessage(message);
        }
    }

    /**
     * The literal "reversal" starts the exchange; any other message is the reply to the request
     * whose flag is set. Each flag is cleared before parsing, so a second reply to the same
     * request falls through unhandled.
     */
    private void kernelMessage(String s) {
        Log.i(TAG, "kernel message: " + s.length() + " chars");
        // A new driver for each message; driver() reuses it for the request sent in response.
        driver = new KernelDriver(mContext);
        if (s.equals("reversal")) {
            // the kernel is reached: pending transactions are reversed first
            if (tranToReverse == null) {
                // Only when no reversal was requested: the first stored transaction still marked
                // 99, else one marked 88.
                tranToReverse = pendingTransaction(mContext);
            }
            if (tranToReverse != null) {
                sendReversalRequest();
            } else {
                proceedOnline();
            }
        } else if (isReversalMade) {
            isReversalMade = false;
            driver.parseMessage(s, MessageParams.MPAY, MessageParams.REVERSAL, tranToReverse);
            // A reversal counts when the kernel answers RR or 00; it is then recorded as RR and
            // acknowledged, while any other code is stored as returned.
            if (tranToReverse.getResponseCode().equals("RR") || tranToReverse.getResponseCode().equals("00")) {
                tranToReverse.setResponseCode("RR");
                sendMessage(driver.buildRequestHeader(driver.buildMessageWithFormat(tranToReverse, MessageParams.ACK, "", "", "", false, "", 0, "", 0), ""));
            }
            new MasterTrans(mContext).updateMasterTransData(tranToReverse);
            boolean reversed = tranToReverse.getResponseCode().equals("RR");
            // Background runs (Util.isBackgroudReversalMode, or no screen) only record whether a
            // reversal is still outstanding and close the socket.
            if (Util.isBackgroudReversalMode || pinpadLayout == null) {
                Util.isBackgroudReversalMode = false;
                Util.isReversalExist = !reversed;
                stopKernel();
            } else if (trans.getTranType().equals("0400")) {
                trans = tranToReverse;
                strResponseMessage = tranToReverse.getResponseMessage();
                if (reversed) ProcessSuccess();
                else ProcessFailed();
            } else {
                proceedOnline();
            }
        } else if (isVoidMade) {
            isVoidMade = false;
            trans = driver.parseMessage(s, MessageParams.MPAY, MessageParams.VOID, trans);
            // On 00 the original sale is marked VS, the void is stored as a new row, and the
            // kernel gets an acknowledgement.
            if (trans.getResponseCode().equals("00")) {
                MasterTrans origMasTran = new MasterTrans(mContext).selectMasterTransById(trans.getOriginId());
                if (origMasTran != null) {
                    origMasTran.setResponseCode("VS");
                    new MasterTrans(mContext).updateMasterTransData(origMasTran);
                }
                new MasterTrans(mContext).addMasterTransData(trans);
                sendMessage(driver.buildRequestHeader(driver.buildMessageWithFormat(trans, MessageParams.ACK, "", "", "", false, "", 0, "", 0), ""));
                ProcessSuccess();
            } else {
                strResponseMessage = trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : trans.getResponseMessage();
                ProcessFailed();
            }
        } else if (isSaleMade) {
            isSaleMade = false;
            trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);
            // The row stored by sendSaleRequest keeps its pending 99 code here, which is what
            // pendingTransaction looks for on the next kernel contact.
            if (trans.getResponseCode() == null || trans.getResponseCode().equals("99")) {
                strResponseMessage = "No Reply From Bank";
                TransactionFailed();
                return;
            }
            // The host's verdict is stored before the card is asked, so the row holds it even if
            // the second GenAC never answers.
            new MasterTrans(mContext).updateMasterTransData(trans);
            PaySecGenAC();
        }
    }

    /** After the reversal check: a void goes to the order service; a card sale too. */
    private void proceedOnline() {
        // Every void and every type other than 0400 goes to order processing. A 0400 reaches here
        // only when no transaction to reverse was found, and it ends as done.
        if (isVoid || trans.getTranType().equals("0400") == false) {
            initOrderProcessing();
        } else {
            ProcessSuccess();
        }
    }

    private void sendSaleRequest() {
        // The row is stored with the pending code 99 set by ParseChipAndPinMessage before the
        // request goes out. A sale lost in transit is then found as pending and reversed the next
        // time the kernel is reached.
        trans.setSaleDateTime(new Date());
        new MasterTrans(mContext).addMasterTransData(trans);
        RequestBuilder requestBuilder = new RequestBuilder(hashMapChipAndPin);
        // Entry mode 01; reader type 01 for the XAC and 02 for the MP200.
        requestBuilder.setPosEntryMode("01");
        requestBuilder.isAPDUEncrypted(isApduEncrypted);
        requestBuilder.setReaderType(Util.isMP200 ? "02" : "01");
        String request = requestBuilder.buildMessage();
        isSaleMade = true;
        // The request's character count goes in the header as a short.
        sendMessage(requestBuilder.buildEncRequestHeader(request, (short) request.length(), ""));
    }

    private void sendVoidRequest() {
        // Copies amounts, IDs, card and application data from the sale being voided. The
        // original's trace number becomes the origin id, which lets the reply handler mark that
        // sale VS.
        MasterTrans original = Util.currentTranObj;
        trans.setAmount(original.getAmount());
        trans.setAmountOther(original.getAmountOther());
        trans.setMerchantId(original.getMerchantId());
        trans.setTerminalId(original.getTerminalId());
        trans.setConfigName(original.getConfigName() != null ? original.getConfigName() : "ACQUIRER");
        trans.setReadMode(original.getReadMode() != null ? original.getReadMode() : "01");
        trans.setCardName(original.getCardName());
        trans.setMaskedCardNo(original.getMaskedCardNo());
        // A paymentType passed in the extras replaces the original's application label.
        trans.setAppLabel(paymentType != null ? paymentType : original.getAppLabel());
        trans.setAid(original.getAid());
        trans.setOriginId(original.getTraceNo());
        trans.setTraceNo("000000");
        trans.setSaleDateTime(new Date());
        isVoidMade = true;
        sendMessage(driver().buildRequestHeader(driver().buildMessageWithFormat(trans, MessageParams.VOID, "", "", "", false, "", 0, "", 0), ""));
    }

    /**
     * Fills the defaults the message builder gets for a transaction that never got that far: read
     * mode 01, trace 000000 and order 0. The code becomes 99 when there is none or when it was
     * already RR.
     */
    private void sendReversalRequest() {
        isReversalMade = true;
        if (tranToReverse.getReadMode() == null) tranToReverse.setReadMode("01");
        if (tranToReverse.getTraceNo() == null) tranToReverse.setTraceNo("000000");
        if (tranToReverse.getmTrxId() == null) tranToReverse.setmTrxId("0");
        if (tranToReverse.getResponseCode() == null || tranToReverse.getResponseCode().equals("RR")) tranToReverse.setResponseCode("99");
        sendMessage(driver().buildRequestHeader(driver().buildMessageWithFormat(tranToReverse, MessageParams.REVERSAL, "", "", "", false, "", 0, "", 0), ""));
    }

    /**
     * kernelMessage replaces the driver on every reply, so this only creates one when none exists
     * yet.
     */
    private KernelDriver driver() {
        if (driver == null) driver = new KernelDriver(mContext);
        return driver;
    }

    /** The first stored transaction still pending (99), else one to retry (88). */
    private static MasterTrans pendingTransaction(Context context) {
        // Transactions marked 99 are always chosen before those marked 88, and within a list the
        // first returned.
        MasterTrans mobj = new MasterTrans(context);
        ArrayList<MasterTrans> list = mobj.getMasterTransDataByResponseCode("99");
        if (list == null || list.size() == 0) {
            list = mobj.getMasterTransDataByResponseCode("88");
        }
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Background reversal (MasterActivity.RunReversal): reverses tran through the kernel without a
     * screen.
     */
    public void runReversal(MasterTrans tran, Context context) {
        // On an instance whose onCreate never ran, pinpadLayout stays null, so the reversal reply
        // and TransactionFailed take their no-screen branches.
        mContext = context.getApplicationContext();
        tranToReverse = tran;
        trans = tran;
        connecToKernel();
    }

    private void stopKernel() {
        if (mTcpClient != null) {
            mTcpClient.stopClient();
            mTcpClient = null;
        }
    }

    /**
     * The card's last word after the host reply: approved only when the host said "00" and the
     * card accepted it.
     */
    private void FinishCardResult(boolean cardAccepted) {
        // Example: a host 00 with the card refusing at second GenAC becomes CD "DECLINED FINAL",
        // while a host decline stays as the host sent it.
        if ("00".equals(trans.getResponseCode()) && !cardAccepted) {
            trans.setResponseCode("CD");
            trans.setResponseMessage("DECLINED FINAL");
        }
        // The final result is stored and the confirmation sent whatever the outcome, and the
        // confirmation is always marked encrypted.
        new MasterTrans(mContext).updateMasterTransData(trans);
        HashMap<String, String> confirm = ParseConfirmMessage(trans);
        RequestBuilder requestBuilder = new RequestBuilder(confirm);
        requestBuilder.setPosEntryMode("emvconfirm");
        requestBuilder.isAPDUEncrypted(true);
        String msg = requestBuilder.buildMessage();
        sendMessage(requestBuilder.buildEncRequestHeader(msg, (short) msg.length(), ""));
        if ("00".equals(trans.getResponseCode())) {
            TransactionSuccess();
        } else {
            strResponseMessage = trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : trans.getResponseMessage();
            TransactionFailed();
        }
    }

    /**
     * The layout "01" fields from the first GenAC data (tags in the order PayFirstGenAC asked).
     */
    public HashMap<String, String> ParseChipAndPinMessage(String rcv) {
        // Walks the flattened hex once through the tag list, taking a tag only if it sits at the
        // current position; otherwise that tag is skipped and the next one tried. Absent tags are
        // passed over, but a tag out of list order is not found. Each entry keeps tag, length byte
        // and upper-case value, and the text left after the last match is searched for 9B.
        String temp = rcv.replaceAll("\\s+", "");
        String emvTagData = "";
        HashMap<String, String> hashField55 = new HashMap<>();
        String[] tag = new String[]{"5A", "5F24", "5F34", "57", "82", "4F", "84", "95", "9A", "9F21", "5F2A", "9F02", "9F03", "9F10", "9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F0E", "9F0F", "9F0D", "9F42", "5F28", "9F09", "9F41"};
        for (int i = 0; i < tag.length && temp.length() >= tag[i].length() + 2; i++) {
            if (temp.substring(0, tag[i].length()).equalsIgnoreCase(tag[i])) {
                String tlvData = temp.substring(tag[i].length());
                String tlvHexLength = tlvData.substring(0, 2);
                // The length byte counts bytes; doubling gives hex characters, so 06 means 12
                // characters of value.
                int length = Integer.parseInt(tlvHexLength, 16) * 2;
                hashField55.put(tag[i], tag[i] + tlvHexLength + tlvData.substring(2, length + 2).toUpperCase());
                emvTagData += hashField55.get(tag[i]);
                temp = tlvData.substring(length + 2);
            }
        }
        trans.setTsi(GetTag(temp, "9b"));
        if (hashField55.get("57") != null) {
            // track 2 equivalent data without its padding
            track2 = hashField55.get("57").substring(4).replaceAll("F+$", "");
        }

        Merchant merchantObj = merchant(mContext);
        if (hashField55.get("5A") != null) {
            // Example: a 16-digit PAN keeps its first six and last four digits, and the middle six
            // become asterisks; ten digits or fewer stay as they are.
            String masked = hashField55.get("5A").substring(4).replaceAll("F+$", "");
            trans.setMaskedCardNo(masked.length() > 10 ? masked.substring(0, 6) + masked.substring(6, masked.length() - 4).replaceAll(".", "*") + masked.substring(masked.length() - 4) : masked);
        }
        // TVR is the value after two tag characters and two length characters; AC skips six
        // because its tag 9F26 has four characters.
        trans.setTvr(hashField55.get("95") != null ? hashField55.get("95").substring(4) : "");
        trans.setAc(hashField55.get("9F26") != null ? hashField55.get("9F26").substring(6) : "");
        trans.setIsr("");
        trans.setConfigName("ACQUIRER");
        trans.setReadMode("01");
        // Marks the transaction pending until the host answers; sendSaleRequest stores it in that
        // state.
        trans.setResponseCode("99");
        trans.setResponseMessage("Pending");
        trans.setTerminalId(merchantObj.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo("000000");
        trans.setOriginId("000000");

        // Product rows are tied to the order: existing cart rows are updated, while a single item
        // is inserted with the order id.
        if (!Util.isBalanceInquiry) {
            if (Util.currentTranItems != null && Util.currentTranItems.size() > 0) {
                for (SaleTranItems item : Util.currentTranItems) {
                    item.setOrderId(mTrxId);
                    new SaleTranItems(mContext).updateTranItemsData(item);
                }
            } else if (Util.sglCurrentTranItems != null) {
                Util.sglCurrentTranItems.setOrderId(mTrxId);
                new SaleTranItems(mContext).addSaleTranData(Util.sglCurrentTranItems);
            }
        }

        // balance inquiry (zero amount) and MCCS cards go with the MCCS header, which carries ISBI
        boolean mccs = Util.isBalanceInquiry || mpayAmount <= 0 || (appLabel != null && appLabel.equalsIgnoreCase("mccs"));
        // The key stays "MPAY-CAP;" and only its value switches to the MCCS form.
        hashField55.put("MPAY-CAP;", mccs ? "MPAY-MCCS;" : "MPAY-CAP;");
        hashField55.put("MPAY-SEQ", "001");
        hashField55.put("MPAY-KSN", fullKsn);
        if (Util.isParcelpay) {
            hashField55.put("MPAY-MID", "000000-00-00-00");
            hashField55.put("MPAY-PROJ", "02000");
        } else {
            hashField55.put("MPAY-PROJ", "00000");
            ArrayList<Bank> banks = new Bank(mContext).getBankData("A");
            // The MID is the first active bank's MDEX MID, or the merchant's own ID when there is
            // no bank row.
            hashField55.put("MPAY-MID", banks != null && banks.size() > 0 ? banks.get(0).getMdexMid() : merchantObj.getMerchantId());
        }
        hashField55.put("MPAY-TID", merchantObj.getTerminalId());
        hashField55.put("MPAY-TRID", "000000");
        hashField55.put("MPAY-REFID", mTrxId != null && !mTrxId.isEmpty() ? mTrxId : "00");
        hashField55.put("MPAY-ORIGTRID", "000000");
        hashField55.put("MPAY-TT", trans.getTranType());
        hashField55.put("MPAY-SUBTT", trans.getSubType());
        hashField55.put("MPAY-AMT", String.format("%.2f", mpayAmount));
        hashField55.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
        hashField55.put("MPAY-ACTY", "00");
        // Y for a zero or negative amount, matching the balance-inquiry case above.
        hashField55.put("MPAY-ISBI", mpayAmount > 0 ? "N" : "Y");
        hashField55.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
        hashField55.put("MPAY-CBAMT", mpayCashBack > 0 ? String.format("%.2f", mpayCashBack) : "");
        hashField55.put("MPAY-STATUS", "00");
        hashField55.put("MPAY-MODE", "01");
        hashField55.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
        // Two digits of the track's character count: 37 gives "37", 9 gives "09".
        hashField55.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
        hashField55.put("MPAY-TRACK", track2);
        boolean gotPin = pinBlock != null && pinBlock.length() > 1;
        hashField55.put("MPAY-GOTPIN", gotPin ? "Y" : "N");
        // With no PIN block this entry is null rather than empty.
        hashField55.put("MPAY-PB", gotPin ? pinBlock : null);
        hashField55.put("MPAY-FORMATPB", pinBlockFormat);
        hashField55.put("MPAY-PBKID", "00000000");
        hashField55.put("MPAY-PBALGO", "0");
        // Falls back to the reader KSN when the PIN step returned no PIN KSN.
        hashField55.put("MPAY-PBKSN", pbKsn != null && pbKsn.length() > 0 ? pbKsn : fullKsn);
        hashField55.put("MPAY-CARDHNAME", cardHolderName != null && cardHolderName.length() > 0 ? cardHolderName : " ");
        // Character count of the joined tag text in three digits: 186 gives "186", 90 gives "090".
        hashField55.put("MPAY-EMVTAGSLEN", String.format("%03d", emvTagData.length()));
        hashField55.put("MPAY-ISIPP", Util.isEasyPay ? "Y" : "N");
        // Ezypay replaces the MID chosen above with the plan's, and pads its plan type and tenure:
        // planType 6 becomes "006" and tenure 6 becomes "06". A non-numeric value throws
        // NumberFormatException.
        if (Util.isEasyPay) {
            hashField55.put("MPAY-MID", Util.easyPayData.get("mpaymid"));
            hashField55.put("MPAY-PLANTYPE", String.format("%03d", Integer.parseInt(Util.easyPayData.get("planType"))));
            hashField55.put("MPAY-TENURE", String.format("%02d", Integer.parseInt(Util.easyPayData.get("tenure"))));
        }
        // The MID actually sent is also stored on the transaction.
        trans.setMerchantId(hashField55.get("MPAY-MID"));
        return hashField55;
    }

    /**
     * The confirmation (sequence "003") sent after the card's final answer.
     */
    public HashMap<String, String> ParseConfirmMessage(MasterTrans tran) {
        // Built only from the stored transaction, after FinishCardResult has set its final code.
        HashMap<String, String> hashField = new HashMap<String, String>();
        hashField.put("MPAY-CAP;", tran.getAppLabel() != null && tran.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" : "MPAY-CAP;");
        hashField.put("MPAY-SEQ", "003");
        hashField.put("MPAY-TRID", tran.getTraceNo());
        hashField.put("MPAY-REFID", tran.getmTrxId());
        hashField.put("MPAY-BATCHNUM", tran.getBatch() != null ? tran.getBatch() : "000000");
        hashField.put("MPAY-STATUS", tran.getResponseCode());
        // Padded with spaces to 24 characters: "APPROVED" becomes 8 letters and 16 spaces, and
        // longer text is left unchanged.
        String info = tran.getResponseMessage() != null ? tran.getResponseMessage() : "";
        while (info.length() < 24) info += " ";
        hashField.put("MPAY-INFO", info);
        // Marks which of the optional fields below are present.
        hashField.put("MPAY-BITMAP", calculateBitMap(tran));
        // The AID fields are left out when there is no AID, while the other card fields are sent
        // empty.
        if (tran.getAid() != null && tran.getAid().length() > 0) {
            hashField.put("MPAY-AIDLEN", String.format("%02d", tran.getAid().length()));
            hashField.put("MPAY-AID", tran.getAid());
        }
        hashField.put("MPAY-PANLEN", tran.getMaskedCardNo() != null ? String.format("%02d", tran.getMaskedCardNo().length()) : "00");
        hashField.put("MPAY-PAN", tran.getMaskedCardNo() != null ? tran.getMaskedCardNo() : "");
        hashField.put("MPAY-TVR", tran.getTvr() != null ? tran.getTvr() : "");
        hashField.put("MPAY-AC", tran.getAc() != null ? tran.getAc() : "");
        hashField.put("MPAY-TSI", tran.getTsi() != null ? tran.getTsi() : "");
        hashField.put("MPAY-APPLEN", tran.getAppLabel() != null ? String.format("%02d", tran.getAppLabel().length()) : "00");
        hashField.put("MPAY-APPLABEL", tran.getAppLabel() != null ? tran.getAppLabel() : "");
        boolean isr = tran.getIsr() != null && tran.getIsr().length() > 0;
        hashField.put("MPAY-ISRLEN", isr ? String.format("%02d", tran.getIsr().length()) : "");
        hashField.put("MPAY-ISR", isr ? tran.getIsr() : "");
        return hashField;
    }

    /**
     * One bit per value, in this order, set when the value is non-empty, then padded to 32 bits
     * and written as 8 hex digits. Example: everything present but ISR gives 1111110 and zeros,
     * which is FC000000.
     */
    private String calculateBitMap(MasterTrans tran) {
        String[] values = {tran.getAid(), tran.getMaskedCardNo(), tran.getTvr(), tran.getAc(), tran.getTsi(), tran.getAppLabel(), tran.getIsr()};
        String bitMap = "";
        for (String value : values) {
            bitMap += (value != null && value.length() > 0) ? "1" : "0";
        }
        while (bitMap.length() < 32) bitMap += "0";
        return String.format("%08X", Long.parseLong(bitMap, 2));
    }

    //--------------------------------------------------------------- RESULT SCREENS

    private void setMessage(final String text) {
        // Callers are worker threads, so the text is set on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                tvMessage.setText(text);
            }
        });
    }

    public void TransactionSuccess() {
        isOnline = false;
        // The approved transaction becomes Util.currentTranObj for the receipt and signature
        // screens that onClick opens.
        Util.currentTranObj = trans;
        runOnUiThread(new Runnable() {
            public void run() {
                tvMessage.setText("");
                setupTranxSummary();
                if (startAnimation != null) startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_accepted);
                btnStartPay.setText("PAYMENT APPROVED");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                TranxSummary.setVisibility(View.VISIBLE);
            }
        });
        if (!Util.isMP200) {
            removeCard("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64");//Approved, Remove card
        }
    }

    /**
     * isCardRemove is set just before the last command, so only the reply to that command reaches
     * the removal branch of checkResp, which then resets the display.
     */
    private void removeCard(final String display) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
                exchangeVngCmd(cmd, 3000);
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte(display));
                exchangeVngCmd(cmd, 3000);
                isCardRemove = true;
                exchangeVngCmd(new VngCmd("QM01"), 3000);
            }
        }).start();
    }

    /**
     * Result screen for a void or reversal: no summary and no card removal, and the DONE label
     * sends onClick to the signature screen.
     */
    public void ProcessSuccess() {
        isOnline = false;
        Util.currentTranObj = trans;
        runOnUiThread(new Runnable() {
            public void run() {
                tvMessage.setText("");
                if (startAnimation != null) startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_accepted);
                btnStartPay.setText("DONE");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
            }
        });
    }

    public void setupTranxSummary() {
        String tranxType = trans.getTranType();
        // A balance inquiry, or a zero amount, takes precedence over the type. Type 0200 shows
        // REFUND for subtype 32, VOID for 02 or 42, and SALE otherwise, while unknown types are
        // shown as their code.
        if (Util.isBalanceInquiry || mpayAmount <= 0)
            tranxType = "BALANCE INQUIRY";
        else if (tranxType.equals("0200") && trans.getSubType().equals("32"))
            tranxType = "REFUND";
        else if (tranxType.equals("0200") && (trans.getSubType().equals("02") || trans.getSubType().equals("42")))
            tranxType = "VOID";
        else if (tranxType.equals("0200"))
            tranxType = "SALE";
        else if (tranxType.equals("0100"))
            tranxType = "PREAUTH";
        else if (tranxType.equals("0400"))
            tranxType = "REVERSAL";
        ((TextView) findViewById(R.id.tranxType)).setText(tranxType);
        ((TextView) findViewById(R.id.tranxDatetime)).setText(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(trans.getSaleDateTime()));
        ((TextView) findViewById(R.id.cardType)).setText(trans.getAppLabel());
        ((TextView) findViewById(R.id.cardNo)).setText(trans.getMaskedCardNo());
        ((TextView) findViewById(R.id.cardName)).setText(trans.getCardName());
        ((TextView) findViewById(R.id.totalAmount)).setText(tvAmount.getText());
        ((TextView) findViewById(R.id.apprCode)).setText(trans.getAuthCode());
    }

    public void TransactionFailed() {
        isOnline = false;
        // pinpadLayout is set only in setupView, so null means no screen exists, as in a
        // background reversal.
        if (pinpadLayout == null) {
            // background reversal: no screen
            Util.isBackgroudReversalMode = false;
            stopKernel();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (startAnimation != null) startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_declined);
                btnStartPay.setText("BACK TO POS");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                if (strResponseMessage != null && !strResponseMessage.isEmpty()) tvMessage.setText(strResponseMessage);
                else tvMessage.setText("PAYMENT FAILED");
            }
        });
        // Removal commands go only to an XAC reader whose session started; isConnected is false
        // after "Device not found".
        if (isConnected && !Util.isMP200) {
            removeCard("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64");//Failed, Remove card
        }
    }

    /**
     * The failure screen for a void or reversal: its BACK TO LOG label makes onClick just close
     * the screen.
     */
    public void ProcessFailed() {
        isOnline = false;
        runOnUiThread(new Runnable() {
            public void run() {
                if (startAnimation != null) startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_declined);
                btnStartPay.setText("BACK TO LOG");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                if (strResponseMessage != null && !strResponseMessage.isEmpty()) tvMessage.setText(strResponseMessage);
                else tvMessage.setText("FAILED");
            }
        });
    }

    //--------------------------------------------------------------- ANIMATIONS

    private void startAnimation(final int drawable) {
        // Keeps the running AnimationDrawable so that the result screens can stop it; a drawable
        // that is not an animation is just shown.
        runOnUiThread(new Runnable() {
            public void run() {
                pinpadProcessing.setBackgroundResource(drawable);
                if (pinpadProcessing.getBackground() instanceof AnimationDrawable) {
                    startAnimation = (AnimationDrawable) pinpadProcessing.getBackground();
                    startAnimation.start();
                }
            }
        });
    }

    public void startConnectingAnimation() {
        startAnimation(R.drawable.pinpad_connect_anim);
    }

    public void startProcessingCardAnimation() {
        startAnimation(R.drawable.pinpad_connect2_anim);
    }

    public void startInsertCardAnimation() {
        startAnimation(R.drawable.pinpad_cardinsert_anim);
    }

    public void startContactBankAnimation() {
        startAnimation(R.drawable.pinpad_connectbank_anim);
    }

    /**
     * Returns the reader to its idle display. Called after the card-removal reply and from
     * onDestroy.
     */
    public void clearScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 32 57 45 4c 43 4f 4d 45 1c 4d 50 41 59 1c 4f"));//WELCOME, MPAY
                exchangeVngCmd(cmd, 3000);
                exchangeVngCmd(new VngCmd("QM00"), 3000);
            }
        }).start();
    }

    //--------------------------------------------------------------- HELPERS

    private static Merchant merchant(Context context) {
        // The first merchant row, or null when the table is empty or the read failed.
        ArrayList<Merchant> arrayMerchants = new Merchant(context).getMerchantData();
        return arrayMerchants != null && arrayMerchants.size() > 0 ? arrayMerchants.get(0) : null;
    }

    /**
     * The value (hex) of the first TLV with this tag among the BER-TLVs of hex text, read tag by tag:
     * a tag goes on past its first byte when that byte's low five bits are all set, and past each next
     * byte with its high bit set; a length is one byte, or 81/82 and one or two bytes.
     */
    public String GetTag(String rcv, String tagName) {
        // Example: in "5f2003414243", 5F has its low five bits set, so the tag runs on to 5F20,
        // the length is 03, and the value is "414243". Each TLV that does not match is skipped
        // whole, and a truncated item ends the search with "".
        String temp = rcv.replaceAll("\\s+", "").toLowerCase();
        int index = 0;
        while (index + 4 <= temp.length()) {
            int end = index + 2;
            if ((Integer.parseInt(temp.substring(index, end), 16) & 0x1f) == 0x1f) {
                while (end + 2 <= temp.length() && (Integer.parseInt(temp.substring(end, end + 2), 16) & 0x80) != 0) end += 2;
                end += 2;
            }
            if (end + 2 > temp.length()) return "";
            int length = Integer.parseInt(temp.substring(end, end + 2), 16);
            // Example: a length byte 81 followed by 90 makes start skip two more characters, and
            // the length becomes 0x90 bytes, or 288 characters.
            int start = end + 2 + (length > 0x80 ? (length - 0x80) * 2 : 0);
            if (start > temp.length()) return "";
            length = (start > end + 2 ? Integer.parseInt(temp.substring(end + 2, start), 16) : length) * 2;
            if (start + length > temp.length()) return "";
            if (temp.substring(index, end).equals(tagName.toLowerCase())) {
                return temp.substring(start, start + length);
            }
            index = start + length;
        }
        return "";
    }

    /**
     * Two digits for values up to 255: 9 gives "09", 200 gives "c8".
     */
    public String convertDectoHex(int d) {
        String hex = Integer.toHexString(d);
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * Each character becomes two lowercase hex digits of its code, so "00" becomes "3030".
     */
    public String convertStringToHex(String str) {
        StringBuilder hex = new StringBuilder();
        for (char c : str.toCharArray()) {
            hex.append(String.format("%02x", (int) c));
        }
        return hex.toString();
    }

    /**
     * Pairs of hex digits become characters and a trailing odd digit is dropped, so "41424"
     * becomes "AB".
     */
    public String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    //--------------------------------------------------------------- EVENT BUS

    private void PostData(final byte[] bRsp) {
        // After onDestroy shuts the executor, bytes are dropped, because execute on a shut-down
        // executor throws RejectedExecutionException.
        if (rspExecutor.isShutdown()) {
            return;
        }
        rspExecutor.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(bRsp));
            }
        });
    }

    /**
     * The kernel socket failed (TCPClient): the screen waiting on the kernel shows the message.
     */
    public static void PostData(final String errorMsg) {
        // Static, so TCPClient can call it without an instance; every registered screen of this
        // class receives the event.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(errorMsg));
            }
        }).start();
    }

    public void onEvent(PinPadEvent event) {
        if (event.errorMsg != null) {
            // Errors outside the kernel phase are ignored. Inside it, all request flags are
            // cleared so a late reply is not processed, and a void fails with the BACK TO LOG
            // screen.
            if (isOnline) {
                isOnline = isSaleMade = isVoidMade = isReversalMade = false;
                strResponseMessage = event.errorMsg;
                if (isVoid) ProcessFailed();
                else TransactionFailed();
            }
        } else {
            checkResp(event.emvData);
        }
    }

    //--------------------------------------------------------------- MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}

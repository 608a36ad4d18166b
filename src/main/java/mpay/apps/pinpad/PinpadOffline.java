/*
 * Runs one card payment against a Bluetooth card reader and records the result in the local
 * transaction tables. setupView copies the pending sale from Util.currentTranObj into trans.
 * onStart then either writes a void record directly or connects to the reader and sends card-check
 * commands. Every reply reaching btHandler both wakes the blocking exchangeVngCmd through dataSync
 * and is posted through EventBus to checkResp. checkResp advances a state machine held in boolean
 * flags (card check, pay start, PIN and auth, first and second GenAC, card removal), fills trans,
 * and ends in TransactionSuccess or TransactionFailed. onClick then hands trans on to receipt
 * printing, email or the signature screen.
 */
package mpay.apps.pinpad;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import mpay.apps.bluetooth.BTService;
import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.EMV;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.signature.DrawingBrush;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

/**
 * Screen for one card payment. Reader commands go out from short-lived worker threads because
 * exchangeVngCmd blocks. Replies are handled on EventBus posting threads, and views are changed
 * through runOnUiThread. The stage flags and card fields below are therefore read and written from
 * several threads.
 */
public class PinpadOffline extends Activity implements View.OnClickListener {

    //TAG
    private static final String TAG = PinPadProcessing.class.getName();
    /**
     * Taken from Util.connection when the class is loaded. When it is still null, onCreate builds
     * a new Connection and stores it in both places, so every instance of this screen talks
     * through the same link.
     */
    private static Connection mConnection = Util.connection;
    /**
     * Hand-off point between btHandler and exchangeVngCmd. exchangeVngCmd clears it, sends, then
     * waits on it. dispatchMessages pushes each received frame into it, or null after a send error
     * so the wait ends early. Being static, it is shared by all instances.
     */
    private static DataSync dataSync = new DataSync();

    //VIEWS
    ImageView pinpadStatus;
    /**
     * pinpadProcessing shows the animated drawable that the start*Animation methods swap in.
     * pinpadStatus shows the approved or declined icon at the end.
     */
    ImageView pinpadProcessing;
    RelativeLayout pinpadLayout;
    /**
     * tvMessage carries the step text (Present Card, Enter PIN, Processing, Swipe Card) and, on
     * failure, strResponseMessage.
     */
    TextView tvAmount, tvMessage;
    /**
     * TranxSummary becomes visible only on success, after setupTranxSummary has filled its fields.
     * PickerView is shown by SelectApp while the user picks an EMV application.
     */
    LinearLayout TranxSummary, PickerView;
    TextView tvTranxType, tvTranxDatetime, tvCardType, tvCardNo, tvCardholderName, tvTotalAmount, tvApprCode;
    /**
     * The text of btnStartPay decides what onClick does: BACK TO POS, PAYMENT APPROVED, DONE or
     * BACK TO LOG, as set by the failure, success and process-success methods. PickerButton sends
     * the picked application index, and SendCvvButton completes a swiped payment.
     */
    Button btnStartPay, PickerButton, SendCvvButton;
    /**
     * Shown only after a swipe. Its text is read into cvv when SendCvvButton is pressed and is
     * sent on as MPAY-SCODE.
     */
    EditText CvvEditText;
    /**
     * Filled by SelectApp with candidate labels. Its zero-based value is sent to the reader as two
     * decimal digits.
     */
    NumberPicker np;
    /**
     * Kept invisible with a number input type; setupView uses its window token to hide the soft
     * keyboard.
     */
    private EditText tvCvv;

    /**
     * Application context, used for receipt printing and for the sale item tables after trans has
     * been handed on.
     */
    private Context mContext;
    /**
     * strResponseMessage is shown by TransactionFailed and ProcessFailed. When it is null or
     * empty, both fall back to a fixed failure text.
     */
    String atrString, appLabel, cardHolderName, strResponseMessage;
    /**
     * amount is the display text, a currency name plus two decimals such as "MYR 12.50", and its
     * bytes are also sent to the reader display. hexAmount encodes mpayAmount only, without
     * amount-other or cashback. traceNo and mTrxId hold the same counter value.
     */
    String amount, hexAmount, traceNo, mTrxId;
    /**
     * Card data gathered as the flow runs. track2 and pan come from the reader's encrypted data
     * blocks, and pinBlock and pbKsn from the PIN reply. fullKsn comes from a 'ca0a' block or a
     * KM40 reply, and maskedTrack2 from a swipe or tag 57. Each stays null until the path that
     * sets it has run.
     */
    String track2, pan, pinBlock, pinBlockFormat, pbKsn, fullKsn, maskedPan, ksn, aid, maskedTrack2, field55;
    /**
     * keyslot is appended to the key commands logged as KM4Y and KM5, and becomes "5A" when
     * Util.isEMVProduction is set. magstripeEnable fills one byte of the contact and dual
     * card-check commands.
     */
    String keyslot = "59", magstripeEnable = "01", cvv;

    //INTEGER
    int atr_length, fallback_counter, appSelection = 2, retry = 0;

    //BOOLEAN
    boolean clearScreen, isConnected, isContactless;
    /**
     * isCardRemove routes the next plain reply to the card-position check in checkResp.
     * isPinSuccess makes onClick skip the signature screen.
     */
    boolean isCardRemove, isPinSuccess, magswipeResponse;
    /**
     * Set by a back press or by BACK TO POS, so that onDestroy can send the cancel response to an
     * app that opened this screen by URL scheme.
     */
    private boolean backClicked = false;

    /**
     * Copied from trans in setupView. mpayTotalAmount is amount plus amount-other plus cashback.
     * It is what the screen shows and what onClick compares against the 100.00 contactless limit.
     */
    double mpayTotalAmount, mpayAmount, mpayAmountOther, mpayCashBack;
    /**
     * Stage flags for EMV replies. checkResp tests isPayStart, isPayAuth, isPayFirstGenAC and
     * isPaySecGenAC in that order, so the first true flag picks the branch. Each successful step
     * clears its own flag before calling the method that raises the next one. isCardCheck marks
     * that a card-check reply is awaited.
     */
    boolean isPayStart, isPayAuth, isCardCheck, isPayStop;
    /**
     * Keeps onStart from running the flow again when the activity returns to the foreground, which
     * would send card commands twice or write a second void record.
     */
    boolean isFlowStarted;

    //ADDITIONAL
    HashMap<String, String> contactlessData;
    /**
     * Holds the drawable last started by a start*Animation method, so the success and failure
     * handlers stop whichever one is currently running.
     */
    AnimationDrawable startAnimation;
    /**
     * Record built up for this payment. It is added by addMasterTransData once card data is in and
     * updated after the final step. onClick hands it to Util.currentTranObj and then sets this
     * field to null.
     */
    private MasterTrans trans;
    Intent intent;
    /**
     * isPayFirstGenAC and isPaySecGenAC are the later checkResp stages. getKSN makes checkResp
     * read the next plain reply as a key serial number. PayFirstGenACResponse is set once the
     * first GenAC reply has been stored.
     */
    boolean isPayFirstGenAC, isPaySecGenAC, PayFirstGenACResponse, multipleApplication, getKSN;
    /**
     * Result maps built by ParseChipAndPinMessage and ParseMagSwipe; each holds tag strings plus
     * the MPAY-* keys.
     */
    HashMap<String, String> hashMapChipAndPin, hashMapMagSwipe;
    /**
     * Set by ParseContactlessData when slicing a tag runs past the end of the data.
     * ContactlessFlow then stops before updating the record, because TransactionFailed has already
     * run.
     */
    boolean contactlessParseFailed;

    /**
     * Carries one raw reader frame through EventBus. With greenrobot EventBus's default delivery,
     * onEvent runs on the posting thread, which PostData makes a fresh worker thread.
     */
    public static class PinPadEvent {
        public byte[] emvData;

        public PinPadEvent(byte[] emv_data) {
            emvData = emv_data;
        }
    }

    /**
     * Bound to the main looper, because the activity is constructed on the main thread. Each
     * received frame takes two routes. PostData sends it to checkResp through EventBus, and
     * dispatchMessages gives it to dataSync so that a blocked exchangeVngCmd returns it. The same
     * reply is therefore seen both by the sender and by checkResp.
     */
    public Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 5: data read, 6: send failed
            if (msg.what == Connection.MESSAGE_BT_DATA) {
                byte[] bRsp = (byte[]) msg.obj;
                Log.i("TEST", "[RCV] " + bRsp.length + " bytes");

                final PinPadEvent pin = new PinPadEvent(bRsp);

                pin.emvData = bRsp;
                PostData(bRsp);
            } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
                Log.i("TEST", "BT Send Error");
            }

            // Runs for every message type, including the data case just posted, so dataSync also
            // receives each frame.
            dispatchMessages(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Application context kept for printing and database helpers called from dialog callbacks
        // after trans is gone.
        mContext = getApplicationContext();

        // Only a screen that finds no shared Connection creates it and starts BTService; later
        // screens reuse the existing link.
        if (mConnection == null) {
            Util.connection = new Connection(this, new Handler());
            Util.connection.setMasterContext(this);
            mConnection = Util.connection;

            Intent btIntent = new Intent(this, BTService.class);
            startService(btIntent);
        }

        // Repointing the handler and context makes reader replies arrive at this instance instead
        // of the screen that used the link before.
        mConnection.setHandler(btHandler);
        mConnection.setContext(this);

        // The orientation comes from a boolean resource and is requested before super.onCreate and
        // setContentView run.
        if (this.getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_processing);

        // Production builds use key slot "5A" in place of the default "59" in every key command.
        if (Util.isEMVProduction) {
            keyslot = "5A";
        }
        setupView();
    }

    /**
     * Loads merchant and bank rows, copies the pending sale from Util.currentTranObj into a new
     * trans, computes the amounts and display text, and advances the stored trace counter.
     * Util.currentTranObj must be set before this screen opens; if it is null, the first getter
     * throws.
     */
    private void setupView() {
        //Get DB data
        Merchant merchant = new Merchant(getApplicationContext());
        ArrayList<Merchant> arrayMerchants = merchant.getMerchantData();
        Merchant merchantObj = null;
        // An empty merchant table leaves merchantObj null, and the action bar title then becomes
        // empty.
        if (arrayMerchants != null && arrayMerchants.size() > 0) {
            merchantObj = arrayMerchants.get(0);
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(merchantObj == null || merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());

        tvAmount = (TextView) findViewById(R.id.amount);
        tvMessage = (TextView) findViewById(R.id.message);

        pinpadProcessing = (ImageView) findViewById(R.id.pinpadProcessing);
        pinpadStatus = (ImageView) findViewById(R.id.pinpadStatus);
        pinpadLayout = (RelativeLayout) findViewById(R.id.pinpadLayout);


        np = (NumberPicker) findViewById(R.id.numberPicker);
        PickerView = (LinearLayout) findViewById(R.id.PickerView);
        PickerButton = (Button) findViewById(R.id.PickerButton);

        SendCvvButton = (Button) findViewById(R.id.btnSendCVV);
        CvvEditText = (EditText) findViewById(R.id.etCvv);
        btnStartPay = (Button) findViewById(R.id.btnStartPay);


        tvCvv = (EditText) findViewById(R.id.tvCvv);
        tvCvv.setVisibility(View.INVISIBLE);
        tvCvv.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        TranxSummary = (LinearLayout) findViewById(R.id.tranxSummary);
        // Only amounts, customer, type, subtype, terminal and sign location are copied here. The
        // void path copies the remaining fields of the original in buildVoidMessage.
        trans = new MasterTrans(getApplicationContext());
        trans.setAmount(Util.currentTranObj.getAmount());
        trans.setAmountOther(Util.currentTranObj.getAmountOther());
        trans.setCashBack(Util.currentTranObj.getCashBack());
        Log.i(TAG, "Amoun is %.2f" +
                trans.getAmount() +
                " with subtype " + Util.currentTranObj.getSubType() +
                " with tran type " + Util.currentTranObj.getTranType()
        );

        trans.setCustomerName(Util.currentTranObj.getCustomerName());
        trans.setTranType(Util.currentTranObj.getTranType());
        trans.setSubType(Util.currentTranObj.getSubType());
        trans.setTerminalId(Util.currentTranObj.getTerminalId());
        trans.setSignLocation(Util.currentTranObj.getSignLocation());

        hashMapChipAndPin = new HashMap<>();
        hashMapMagSwipe = new HashMap<>();
        contactlessData = new HashMap<>();

        // Example: amount 10.00, amount-other 0.00 and cashback 5.00 give 15.00 on screen, while
        // hexAmount below encodes only the 10.00.
        mpayTotalAmount =
                (trans.getAmount()
                        + trans.getAmountOther()
                        + trans.getCashBack());
        mpayAmount = trans.getAmount();
        mpayAmountOther = trans.getAmountOther();
        mpayCashBack = trans.getCashBack();

        // Parcelpay sales always show MYR. Otherwise the currency name comes from the first bank
        // row of type "A", and an empty result makes get(0) throw.
        if (Util.isParcelpay) {
            amount = String.format("%s %.2f", "MYR", mpayTotalAmount);
        } else {
            Bank bank = new Bank(getApplicationContext());
            ArrayList<Bank> arrayBanks = bank.getBankData("A");
            Bank bankObj = arrayBanks.get(0);
            amount = String.format("%s %.2f", bankObj.getCurrencyName(), mpayTotalAmount);
        }

        // This encoded sale amount is spliced into the contactless, dual and PayStart commands.
        hexAmount = Utility.double2Hex(mpayAmount);

        // Reported as MPAY-FORMATPB in every result map.
        pinBlockFormat = "00";

        // The counter lives in shared preferences under "trace" and advances by one per screen,
        // padded to five digits: a stored "00041" becomes "00042". With nothing stored, it starts
        // at "00000". A non-numeric stored value makes Integer.parseInt throw, and values past
        // 99999 grow to six digits.
        if (getTrace() != null && getTrace() != "") {
            Log.i(TAG, "Trace no: " + traceNo);
            traceNo = getTrace();
            traceNo = String.format("%05d", Integer.parseInt(traceNo) + 1);
            setTrace(traceNo);
        } else {
            traceNo = "00000";
            setTrace(traceNo);
        }

        // The same number serves as order id and mTrxId. In the parse methods it also becomes the
        // order id of the sale items.
        mTrxId = traceNo;

        trans.setOrderId(mTrxId);
        trans.setmTrxId(mTrxId);

        tvAmount.setText(amount);

        // Loads sale items still stored with an empty order id; the parse methods later stamp them
        // with mTrxId.
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");

        pinpadLayout.setVisibility(View.VISIBLE);

        // Hides any soft keyboard left open by the previous screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tvCvv.getWindowToken(), 0);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFlowStarted) {
            return;
        }
        isFlowStarted = true;

        Log.i(TAG, "the trans type is " + trans.getTranType() + " and  subtype is " + trans.getSubType());

        // Type 0200 with subtype 02 or 42, or type 0400 with subtype 00, is handled without the
        // card reader. After a fixed delay, the record is built from the stored original and
        // written. Every other case goes through the reader flow.
        if (trans.getTranType().equals("0200") && (trans.getSubType().equals("02") || trans.getSubType().equals("42")) || (trans.getTranType().equals("0400") && trans.getSubType().equals("00"))) {
            //VOID TRAN
            Log.i(TAG, "void transaction");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMessage.setText("Processing");
                }
            });
            startContactBankAnimation();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created on the main thread, so the 2000 ms delayed lookup and
                    // database writes also run there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // buildVoidMessage must run first. It sets trans's origin id to the
                            // original's trace number, which the lookup below uses to find the
                            // original record.
                            buildVoidMessage();

                            MasterTrans mastranObj = new MasterTrans(getApplicationContext());

                            MasterTrans origMasTran = mastranObj.selectMasterTransById(trans.getOriginId());

                            // The original sale is marked "VS" and updated in place, while the
                            // void itself is added as a new record.
                            origMasTran.setResponseCode("VS");

                            MasterTrans mastran = new MasterTrans(getApplication());
                            mastran.addMasterTransData(trans);

                            MasterTrans mastran2 = new MasterTrans(getApplicationContext());
                            mastran2.updateMasterTransData(origMasTran);

                            // Shows the DONE state, whose button sends the void on to the
                            // signature screen.
                            ProcessSuccess();
                        }
                    }, 2000L);
                }
            });
        } else if ((trans.getTranType().equals("0400") && trans.getSubType().equals("00"))) {
            Log.i(TAG, "reversal tran");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvMessage.setText("Processing");
                }
            });
            startContactBankAnimation();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //This code for minimum 3 seconds loading time
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            trans.setOriginId(Util.currentTranObj.getTraceNo());
                            MasterTrans mastranObj = new MasterTrans(getApplicationContext());
                            MasterTrans origMasTran = mastranObj.selectMasterTransById(trans.getOriginId());
                            origMasTran.setResponseCode("RR");
                            MasterTrans mastran2 = new MasterTrans(getApplicationContext());
                            mastran2.updateMasterTransData(origMasTran);
                            ProcessSuccess();
                        }
                    }, 3000L);
                }
            });
        } else {
            //RUN BLUETOOTH CHECKING, SCAN CARD FLOW
            bluetoothChecking();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag lets onDestroy send the URL-scheme cancel response.
        backClicked = true;
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a screen opened by URL scheme and left by back press or BACK TO POS replies with
        // the caller's cancel URL. Util.isUrlScheme is then cleared, so no later screen replies
        // again.
        if (Util.isUrlScheme) {
            if (backClicked) {
                UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                Uri responseUri = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
                sendResponse(responseUri);
                Util.isUrlScheme = false;
            }
        }
        EventBus.getDefault().unregister(this);
        pinpadLayout.setVisibility(View.GONE);

        // The reader display is reset here only when it was not already reset after card removal
        // and the reader link was used.
        if (clearScreen == false) {
            if (isConnected) {
                clearScreen();
            }
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null) {
                }
            }
        }, 500);
    }

    /**
     * Opens the reply URI with a VIEW intent and CLEAR_TOP. If no installed app handles it,
     * startActivity throws ActivityNotFoundException, which is caught here and reported in a
     * dialog with only an Ok button.
     */
    private void sendResponse(Uri responseUri) {
        try {
            Log.i("", responseUri.toString());
            Intent sendIntent = new Intent("android.intent.action.VIEW", responseUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(PinpadOffline.this);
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

    @Override
    public void onClick(View view) {
        // Dispatches on the button's current label. finishAffinity also closes the activities
        // below this one in the task, returning to the caller, and backClicked makes onDestroy
        // send the cancel reply under URL scheme.
        if (btnStartPay.getText().equals("BACK TO POS")) {
            backClicked = true;
            this.finishAffinity();
        } else if (btnStartPay.getText().equals("PAYMENT APPROVED")) {
            //INITIALIZE INTERFACE OBJECT
            Util.currentTranObj = trans;
            // Handing trans to Util.currentTranObj before clearing the field lets the receipt,
            // email and signature screens, and clearAndExit, read the finished record.
            trans = null;

            // Cardholder verification is recorded in Util.cvm: 1 after a verified PIN, 2 for a
            // contactless total up to 100.00, and otherwise 0, which sends the user to
            // DrawingBrush for a signature. Example: a 100.00 tap skips the signature, while a
            // 100.01 tap goes to DrawingBrush.
            if (isPinSuccess) {
                Util.cvm = 1;
                // On Wizar and HDX terminals the merchant copy prints at once, and a dialog then
                // offers the customer copy. Under URL scheme nothing prints and clearAndExit
                // replies straight away. Other devices go to ReceiptEmail.
                if (Util.isWizarPOSTerminal) {
                    if (!Util.isUrlScheme) {
                        PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printWizarCustomerReceipt();
                        return;
                    } else {
                        clearAndExit();
                        return;
                    }

                } else if (Util.isHDXPOSTerminal) {
                    if (!Util.isUrlScheme) {
                        PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                        printHDXPosCustomerReceipt();
                        return;
                    } else {
                        clearAndExit();
                        return;
                    }

                } else {
                    intent = new Intent(this, ReceiptEmail.class);
                }
            } else if (isContactless) {

                if (mpayTotalAmount <= 100.00) {
                    //cvm = 2 means no pin for contactless tranx
                    Util.cvm = 2;
                    if (Util.isWizarPOSTerminal) {
                        if (!Util.isUrlScheme) {
                            PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                            printWizarCustomerReceipt();
                            return;
                        } else {
                            clearAndExit();
                            return;
                        }

                    } else if (Util.isHDXPOSTerminal) {
                        if (!Util.isUrlScheme) {
                            PrintReceipt.printHDXPosReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
                            printHDXPosCustomerReceipt();
                            return;
                        } else {
                            clearAndExit();
                            return;
                        }

                    } else {
                        intent = new Intent(this, ReceiptEmail.class);
                    }
                } else {

                    Util.cvm = 0;
                    intent = new Intent(this, DrawingBrush.class);
                }
            } else {
                //cvm = 0 means need signature for transaction
                Util.cvm = 0;
                intent = new Intent(this, DrawingBrush.class);
            }
            // Only paths that did not return reach here, so intent is ReceiptEmail or DrawingBrush
            // at this point.
            startActivity(intent);
            finish();
        } else if (btnStartPay.getText().equals("DONE")) {
            //SALE TRAN VOID AND SIGNATURE
            Util.currentTranObj = trans;
            // A finished void also goes to the signature screen, with trans handed on the same way
            // as an approved sale.
            trans = null;
            intent = new Intent(this, DrawingBrush.class);
            startActivity(intent);
            finish();
        } else if (btnStartPay.getText().equals("BACK TO LOG")) {
            finish();
            finish();
            finish();
        }
    }

    /**
     * Non-cancelable, so one of the two buttons must be pressed. Both end in clearAndExit; YES
     * prints the customer copy first.
     */
    private void printWizarCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //IF PRINT CUSTOMER COPY = TRUE,  PRINT CUSTOMER COPY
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
     * Same choice as the Wizar variant, printing through the HDX receipt routine.
     */
    private void printHDXPosCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //IF PRINT CUSTOMER COPY = TRUE,  PRINT CUSTOMER COPY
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
     * Clears the shared sale state (current transaction, item lists, multi-product total,
     * URL-scheme flag) and deletes current items stored with an empty order id, so the next sale
     * starts empty.
     */
    private void clearAndExit() {

        if (Util.isUrlScheme) {
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();

            // Built from Util.currentTranObj, so the approved response must be sent before the
            // clearing below sets it to null.
            Uri responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
            sendResponse(responseUri);

            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0.00;
            Util.sglCurrentTranItems = null;
            Util.isUrlScheme = false;
            SaleTranItems saleTranItems = new SaleTranItems(mContext);
            saleTranItems.deleteAllCurrentTranData("");

            // Under URL scheme the whole task closes so the calling app comes back; otherwise only
            // this screen finishes.
            finishAffinity();
        } else {
            Util.currentTranItems = null;
            Util.currentTranObj = null;
            Util.multipleProdTotal = 0.00;
            Util.sglCurrentTranItems = null;
            Util.isUrlScheme = false;
            SaleTranItems saleTranItems = new SaleTranItems(mContext);
            saleTranItems.deleteAllCurrentTranData("");

            finish();
        }

    }


    /**
     * Runs on a new thread because each exchangeVngCmd call blocks for up to 3 s waiting for the
     * reader.
     */
    private void bluetoothChecking() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fallback for when no shared link is available; the new Connection is not stored
                // in Util.connection.
                if (mConnection == null) {
                    mConnection = new Connection(PinpadOffline.this, btHandler);
                }

                int iRet = 0;
                // Marks that the reader link is in use, which lets onDestroy reset the reader
                // display later.
                PinpadOffline.this.isConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startConnectingAnimation();
                    }
                });

                // The sale time is set here, just before it is sent to the reader as "S4" followed
                // by fourteen digits, from year down to second.
                trans.setSaleDateTime(new Date());
                DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateTime = dateFormatter.format(trans.getSaleDateTime());
                exchangeVngCmd(
                        new VngCmd("S4" + dateTime),
                        3000, false);

                // The Thread object is used only as a Runnable: runOnUiThread calls its run method
                // and no new thread starts. The Handler made inside it belongs to the main looper,
                // so TransactionFlow runs on the main thread 500 ms later.
                PinpadOffline.this.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TransactionFlow();
                            }
                        }, 500L);
                    }
                }));

                if (iRet >= 3) {
                    strResponseMessage = "Device not found";
                    TransactionFailed();
                }
            }
        }).start();


    }

    /**
     * EventBus registration comes before any card command, so the first reply already reaches
     * onEvent.
     */
    public void TransactionFlow() {
        EventBus.getDefault().register(this);
        CardChecking();
    }

    /**
     * Shows the card prompt and sends the card-check commands for Util.paymentMethod from a worker
     * thread.
     */
    public void CardChecking() {
        CardCheckingUIUpdate();
        Log.i(TAG, "AR");
        // Set before sending so checkResp routes the reply to the card-check branch. Any payment
        // method other than the three tested below sends nothing, and the screen stays on Present
        // Card.
        isCardCheck = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                // Contact mode first writes to the reader display: the amount text, as one hex
                // number made from its bytes, followed by a fixed prompt. It then starts card
                // checking with magstripeEnable in its option byte.
                if (Util.paymentMethod.equals("contact")) {
                    cmd.Clear();
                    cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                                    + String.format("%x ", new BigInteger(1, amount.getBytes()))
                                    + "1C 49 4e 53 45 52 54 20 43 41 52 44"
                    ));
                    exchangeVngCmd(cmd, 3000, false);

                    cmd.Clear();
                    cmd.AddData(Utility.hex2Byte("41 52 1e 00 04" +
                            " " + magstripeEnable + " 01 00 3C"));
                    exchangeVngCmd(cmd, 3000, false);
                } else if (Util.paymentMethod.equals("contactless")) {
                    // Contactless mode sends a single command carrying hexAmount.
                    cmd.AddData(Utility.hex2Byte("51 52 1E 00 15 55 00 12 00 9F 02 06 " + hexAmount + " DF 15 01 01 DF 20 01 3C "));
                    exchangeVngCmd(cmd, 3000, false);
                } else if (Util.paymentMethod.equals("dual")) {
                    // Dual mode sends a fixed setup command, then a card-check command that
                    // carries both magstripeEnable and hexAmount.
                    cmd.AddData(Utility.hex2Byte("51 52 1E 00 12 23 00 0F C0 01 01 01 9F 1D 08 28 B0 00 00 00 00 00 00"));
                    exchangeVngCmd(cmd, 3000, false);

                    cmd.Clear();
                    cmd.AddData(Utility.hex2Byte("41 52 1e 00 15" +
                            " " + magstripeEnable + " 01 01 00 9F 02 06 " +
                            hexAmount +
                            " DF 15 01 01 DF 20 01 3C"
                    ));
                    exchangeVngCmd(cmd, 3000, false);
                }

            }
        }).start();
    }

    /**
     * Shows the insert-card animation and text. The Thread wrapper serves only as a Runnable.
     */
    public void CardCheckingUIUpdate() {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                startInsertCardAnimation();
                tvMessage.setText("Present Card");
            }
        }));
    }

    //----------------------------------

    private VngCmd exchangeVngCmd(VngCmd cmd, int iTimeOut, boolean dumpData) {
        // Sends one framed command and blocks the calling thread for up to iTimeOut ms, waiting
        // for the next frame that dispatchMessages puts into dataSync. Returns null when the send
        // fails, the wait times out, or a send error pushed null; dumpData is not read. Every
        // caller here runs it off the main thread, since the reply itself is delivered through the
        // main-thread btHandler.
        VngCmd resp = null;
        String sndStr;

        byte[] bData = cmd.BuildCmdBuffer(false);
        // Cleared before sending, so a frame left over from an earlier command is not returned as
        // this reply.
        dataSync.clear();
        int iRet = mConnection.sendData(bData, bData.length);
        if (iRet != 0) {
            Log.i(TAG, "Send Error: " + iRet);
        } else {
            sndStr = "[SND] " + Utility.byte2hex(bData);
            Log.i("TEST", sndStr);

            byte[] rData = dataSync.waitData(iTimeOut);
            if (rData != null) {
                resp = new VngCmd();
                resp.AddData(rData);
            } else {
                Log.i(TAG, "Command No Response");
            }
        }
        return resp;
    }

    /**
     * Feeds dataSync with data and bypass frames; only data frames are also posted to checkResp by
     * btHandler. State changes are ignored. A send error pushes null, so a waiting exchangeVngCmd
     * returns at once.
     */
    public void dispatchMessages(Message msg) {
        if (msg.what != Connection.MESSAGE_STATE_CHANGE) {
            if (msg.what == Connection.MESSAGE_TOAST) {
                Log.i(TAG, (String) msg.obj);
            } else if (msg.what == Connection.MESSAGE_BT_SERVICE) {
                Log.i(TAG, (String) msg.obj);
            } else if (msg.what == Connection.MESSAGE_BT_DATA) {
                byte[] bRsp = (byte[]) msg.obj;
                dataSync.dataIn(bRsp);
            } else if (msg.what == Connection.MESSAGE_BT_BY_PASS) {
                byte[] bRsp = (byte[]) msg.obj;
                dataSync.dataIn(bRsp);
            } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
                Log.i(TAG, (String) msg.obj);
                dataSync.dataIn(null);
            } else if (msg.what == Connection.MESSAGE_BT_FINISH) {
            }
        }
    }
    //----------------------------------

    public void getKSN() {
        // Sends the command logged as KM4Y with getKSN set. On a reply beginning "KM40", checkResp
        // then stores fullKsn and ksn and starts CardChecking.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                Log.i(TAG, "getKSN - KM4Y");
                getKSN = true;
                cmd.AddData(Utility.hex2Byte("4b 4d 34 " + keyslot));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();
    }

    /**
     * Sends the pay-start command carrying hexAmount and the encoded amount-other; the replies go
     * to checkResp while isPayStart is set.
     */
    public void PayStart() {
        Log.i(TAG, "paystart");
        // The flag is raised before the command goes out, so the first reply is routed to the
        // pay-start branch.
        isPayStart = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 27 51 43 01 00 00 21 9F 02 06 " + hexAmount +
                        "9F 03 06" + Utility.double2Hex(mpayAmountOther) +
                        "9C 01 00 DF 46 02 00 02 DF 41 04 4F 50 5F 20"));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();
    }


    /**
     * Sends the command logged as the KM5 KSN sync, then the auth command. Both run on one worker
     * thread, so the second waits for the first reply or its 3 s timeout.
     */
    public void PayAuth() {
        isPayAuth = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                // The reply to the sync command is not an EMV package, so checkResp hands it to
                // its plain isPayAuth branch, where only the EP10 to EP13 statuses act.
                Log.i(TAG, "KM5 - Sync DUKPT KSN");
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));
                exchangeVngCmd(cmd, 3000, false);

                Log.i(TAG, "payauth");
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 52 43 00 00 00 00"));
                exchangeVngCmd(cmd, 3000, false);

            }
        }).start();
    }

    /**
     * Sends the first GenAC command. Its cmdID 83 reply is read by ParseChipAndPinMessage, which
     * picks up tags only in the order of its own tag list.
     */
    public void PayFirstGenAC() {
        Log.i(TAG, "payfirstgenac");
        isPayFirstGenAC = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 39 53 43 00 00 00 33 DF 41 30 5A 5F 24 5F 34 57 82 4F 84 95 9A 9F 21 5F 2A 9F 02 9F 03 9F 10 9F 1A 9F 26 9F 27 9F 33 9F 34 9F 35 9F 36 9F 37 9F 0E 9F 0F 9F 0D 9F 42 5F 28 9B"));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();
    }

    /**
     * Step sent once the first GenAC reply has been stored. Under isPaySecGenAC, checkResp fails
     * the payment on any reply other than command 84 with P1 0.
     */
    public void PaySecGenAC() {
        Log.i(TAG, "paysecgenac");
        isPaySecGenAC = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 1D 54 43 01 00 00 17 8A 02 30 30 89 06 11 22 33 44 55 66 9A 03 14 05 01 9F 21 03 18 47 01 "));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();
    }

    /**
     * Sends the same bytes that TransactionSuccess sends first; isPayStop is set only here.
     */
    public void PayStop() {
        Log.i(TAG, "paystop");
        isPayStop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();
    }

    /**
     * Interprets one reader frame on the EventBus posting thread. If the frame parses as an EMV
     * package, the first set stage flag picks the branch. Otherwise it is a plain reply, checked
     * in turn against card removal, key serial number, card check and PIN entry. Sleeping or
     * calling exchangeVngCmd here holds only this posting thread, but views must be changed
     * through runOnUiThread.
     */
    private void checkResp(final byte[] emvByte) {
        VngCmd response = new VngCmd();
        response.AddData(emvByte);
        EMV emv = EMV.TryToParseEmvPkg(response.buffer, response.cmdSize);
        if (emv != null) {
            if (isPayStart) {
                //CANDIDATE LIST
                if (emv.cmdID == 20) {
                    // Candidate list reply. appSelection starts at 2, so by default a fixed
                    // candidate index, chosen by retry, is sent back.
                    Log.i(TAG, "CB_SELECTAPP");
                    multipleApplication = true;
                    String applicationCanditate = Utility.byte2hex(emv.tlv.ToByteArray());
                    HashMap<String, String> applicationSelection = new HashMap<>();
                    applicationSelection = ParseApplicationCanditate(applicationCanditate);
                    //SELECT FROM PICKER
                    if (appSelection == 0) {
                        // appSelection 0 shows the picker and waits for the user's choice.
                        SelectApp(applicationSelection);
                        //PICK MCCS AUTOMATICALLY
                    } else if (appSelection == 1) {
                        // appSelection 1 answers with the first candidate labelled "mccs" in any
                        // case, scanning keys c1, c2 and so on. The index sent is zero-based as
                        // two decimal digits, so the third candidate gives "02". If none matches,
                        // it answers "00". A P2 other than 1 ends the payment as Card Blocked.
                        if (emv.P2 == 1) {
                            boolean picked = false;
                            for (int i = 0; i < applicationSelection.size() && picked == false; i++) {
                                if (applicationSelection.get("c" + (i + 1)).equalsIgnoreCase("mccs")) {
                                    picked = true;
                                    final String candidateIndexHex = String.format("%02d", i);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            VngCmd cmd = new VngCmd();
                                            cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 " + candidateIndexHex + " 00 00"));
                                            exchangeVngCmd(cmd, 3000, false);
                                        }
                                    }).start();
                                }
                            }
                            if (picked == false) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VngCmd cmd = new VngCmd();
                                        cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                        exchangeVngCmd(cmd, 3000, false);
                                    }
                                }).start();
                            }

                        } else {
                            isPayStart = false;
                            strResponseMessage = "Card Blocked";
                            TransactionFailed();
                        }

                    } else if (appSelection == 2) {
                        // appSelection 2 answers index "00" when retry is 0 and "01" when retry is
                        // 1; any other retry value sends nothing.
                        if (retry == 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    VngCmd cmd = new VngCmd();
                                    cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                    exchangeVngCmd(cmd, 3000, false);
                                }
                            }).start();
                        } else if (retry == 1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    VngCmd cmd = new VngCmd();
                                    cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 01 00 00"));
                                    exchangeVngCmd(cmd, 3000, false);
                                }
                            }).start();
                        }
                    }
                } else if (emv.cmdID == 22) {
                    // Answered with a fixed reply so the reader can carry on.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VngCmd cmd = new VngCmd();
                            cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 16 52 00 01 00 00"));
                            exchangeVngCmd(cmd, 3000, false);
                        }
                    }).start();
                } else if (emv.cmdID == 81 && emv.P1 == 0 && emv.P2 == 0) {
                    // Successful pay start. The flag is cleared before PayAuth raises isPayAuth,
                    // so the next replies go to the auth branch.
                    isPayStart = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvMessage.setText("Processing");
                        }
                    });

                    final String payStartData = Utility.byte2hex(emv.tlv.ToByteArray());
                    Log.i(TAG, "paystart data: " + payStartData);

                    // AID, application label and cardholder name are read from the TLV hex and
                    // stored on trans before any further step.
                    aid = GetAID(payStartData);
                    appLabel = GetAppLabel(payStartData);
                    cardHolderName = GetCardHolderName(payStartData);

                    trans.setCardName(cardHolderName);
                    trans.setAid(aid);
                    trans.setAppLabel(appLabel);

                    // Encrypted track and PAN are looked for only when the hex text contains "e0"
                    // anywhere.
                    if (payStartData.contains("e0")) {
                        track2 = GetTrack2(payStartData);
                        pan = GetPanNumber(payStartData);

                        Log.i(TAG, "Encrypted track2: " + track2);
                        Log.i(TAG, "Encrypted pan: " + pan);

                    }
                    PayAuth();
                } else if (emv.P1 != 0 && emv.P2 != 0) {
                    // A reply with both P1 and P2 nonzero counts as a failed read.
                    // fallback_counter is shared with the power-on failure branch, so failures of
                    // either kind add up. The first two failures re-prompt for the card after a 1
                    // s pause on this thread; the third switches to MagSwipe.
                    Log.i(TAG, "PayStart failed");
                    ++fallback_counter;
                    if (fallback_counter >= 3) {
                        isPayStart = false;
                        MagSwipe();
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VngCmd cmd = new VngCmd();
                                cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                                                + String.format("%x ", new BigInteger(1, amount.getBytes()))
                                                + "1C 49 4e 53 45 52 54 20 43 41 52 44"
                                ));
                                exchangeVngCmd(cmd, 3000, false);
                                cmd.Clear();
                                isCardCheck = true;
                                // Same bytes as the contact card-check command in CardChecking
                                // with the default magstripeEnable.
                                cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 01 01 00 3C"));
                                exchangeVngCmd(cmd, 3000, false);
                            }
                        }).start();

                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                startInsertCardAnimation();
                                tvMessage.setText("Insert Card");
                            }
                        }));
                    }

                }
            } else if (isPayAuth) {
                Log.i(TAG, "PayAuth Call");
                // The reader asks for the PIN; only the screen text changes here.
                if (emv.cmdID == 19 && emv.P1 == 9) {
                    Log.i(TAG, "PIN Entry Call");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvMessage.setText("Enter PIN");
                        }
                    });
                } else if (emv.cmdID == 24) {
                    // Reads the masked PAN, then sends one of two fixed commands, chosen by P1:
                    // one for 1, the other for 2 or 3. Any other P1 sends nothing.
                    maskedPan = GetMaskedPan(Utility.byte2hex(emv.tlv.ToByteArray()));
                    Log.i(TAG, "masked pan: " + maskedPan);
                    if (emv.P1 == 1) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VngCmd cmd = new VngCmd();
                                cmd.AddData(Utility.hex2Byte("45 50 31 59 30 30 34 31 32 32 35 35 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46"));
                                exchangeVngCmd(cmd, 3000, false);
                            }
                        }).start();
                    } else if (emv.P1 == 2 || emv.P1 == 3) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VngCmd cmd = new VngCmd();
                                cmd.AddData(Utility.hex2Byte("45 50 34 30 34 31 32 32 35 35"));
                                exchangeVngCmd(cmd, 3000, false);
                            }
                        }).start();
                    }
                } else if (emv.cmdID == 19 && emv.P1 == 13 && emv.P2 == 0) {
                    // Verified PIN. Util.cvm 1 and isPinSuccess make onClick skip the signature
                    // screen; the reader is only told to show a message.
                    Log.i(TAG, "PIN OK");
                    Util.cvm = 1;
                    isPinSuccess = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VngCmd cmd = new VngCmd();
                            cmd.AddData(Utility.hex2Byte("44 50 30 1A 50 49 4e 20 4f 4b"));//PIN OK
                            exchangeVngCmd(cmd, 3000, false);
                        }
                    }).start();

                } else if (emv.cmdID == 19 && emv.P1 == 10 && emv.P2 == 0) {
                    // A wrong PIN only shows a message on the reader; the flow waits for the
                    // reader's next reply.
                    Log.i(TAG, "PIN INCORRECT");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VngCmd cmd = new VngCmd();
                            cmd.AddData(Utility.hex2Byte("44 50 30 1A 49 4e 43 4f 52 52 45 43 54 20 50 49 4e"));//INCORRECT PIN
                            exchangeVngCmd(cmd, 3000, false);
                        }
                    }).start();

                } else if (emv.cmdID == 82 && emv.P1 == 0 && emv.P2 == 0) {
                    // Auth done. The flag is cleared before PayFirstGenAC raises the next one.
                    isPayAuth = false;
                    Log.i(TAG, "Payauth Success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvMessage.setText("Processing");
                        }
                    });
                    // With spaces removed and "df43" present, characters 6 to 21 are taken as the
                    // 16-digit PIN block and the rest as its KSN, which holds when the tag starts
                    // the string. Example: "df4308" plus 16 hex digits plus 20 more gives a
                    // 16-digit pinBlock and a 20-digit pbKsn.
                    pinBlock = Utility.byte2hex(emv.tlv.ToByteArray()).replaceAll("\\s+", "");
                    if (pinBlock.contains("df43")) {
                        Log.i(TAG, "pinblock df43: " + pinBlock);
                        isPinSuccess = true;
                        pbKsn = pinBlock.substring(22);
                        pinBlock = pinBlock.substring(6, 22);
                    }
                    PayFirstGenAC();
                } else if (emv.P1 != 0 && emv.P2 != 0) {
                    // P1 0xF5 with P2 3 shows Timeout. Any other nonzero pair shows the failure
                    // screen, with any reason the PIN-entry branch left in strResponseMessage.
                    if (emv.P1 == (byte) 0xF5 && emv.P2 == 3) {
                        Log.i(TAG, "PayAuth Timeout");
                        TransactionTimeout();
                    } else {
                        Log.i(TAG, "PayAuth Failed");
                        TransactionFailed();
                    }
                }
            } else if (isPayFirstGenAC) {
                // Answered with a fixed reply so the reader can move on toward the first GenAC
                // result.
                if (emv.cmdID == 21) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VngCmd cmd = new VngCmd();
                            cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 15 52 00 01 00 00"));
                            exchangeVngCmd(cmd, 3000, false);
                        }
                    }).start();
                } else if (emv.cmdID == 83 && emv.P1 == 0) {
                    // First GenAC result. ParseChipAndPinMessage fills trans as a side effect, so
                    // the record is added only after it; the second GenAC step later updates that
                    // same record.
                    isPayFirstGenAC = false;
                    field55 = Utility.byte2hex(emv.tlv.ToByteArray());
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);

                    MasterTrans mastran = new MasterTrans(getApplication());
                    mastran.addMasterTransData(trans);


                    PayFirstGenACResponse = true;
                    PaySecGenAC();
                } else if (emv.P1 != 0) {
                    Log.i(TAG, "PayFirstGenAC Failed");
                    TransactionFailed();
                }
            } else if (isPaySecGenAC) {
                Log.i(TAG, "emvdata.p: " + (int) emv.P2);
                // Every EMV reply in this stage other than command 84 with P1 0 ends the payment,
                // including any intermediate one.
                if (emv.cmdID == 84 && emv.P1 == 0) {
                    isPaySecGenAC = false;
                    Log.i(TAG, "PaySecGenAC Success, update database");

                    MasterTrans mastran = new MasterTrans(getApplicationContext());
                    mastran.updateMasterTransData(trans);


                    TransactionSuccess();
                } else {
                    TransactionFailed();
                }
            }
        } else if (isCardRemove) {
            // Card-position replies after success or failure. A "QM1" reply followed by "0" means
            // the card is out. EventBus is then unregistered, so this screen handles no more
            // replies, and clearScreen is marked done so onDestroy does not reset the display a
            // second time.
            if (response.ParseString(3).equals("QM1")) {
                Log.i(TAG, "Checking Card position");
                String position = response.ParseString(1);
                if (position.equals("0")) {
                    Log.i(TAG, "Card Pull out");
                    EventBus.getDefault().unregister(this);
                    isCardRemove = false;
                    clearScreen = true;
                    clearScreen();
                }
            }
        } else if (getKSN) {
            // The flag is cleared first, so only one reply is taken as the key serial number. A
            // "KM40" reply keeps the whole string, GetKSN drops its last five characters, and card
            // checking starts.
            getKSN = false;
            Log.i(TAG, "getKSN");
            if (response.ParseString(4).equals("KM40")) {
                fullKsn = response.ParseString();
                ksn = GetKSN(fullKsn);
                CardChecking();
            }
        } else if (isCardCheck) {
            // The first three characters of the plain reply name the event. The exact "AR1" test
            // comes before the "QR" and "AR" substring tests, so it takes precedence.
            String rsp = response.ParseString(3);
            final VngCmd req = new VngCmd();
            //CONTACT POWER ON
            if (rsp.equals("QSD")) {
                // Contact power-on result; "0" in the next character means success.
                String error = response.ParseString(1);
                if (error.equals("0")) {
                    isCardCheck = false;
                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            startProcessingCardAnimation();
                            tvMessage.setText("Processing");
                        }
                    }));
                    error = response.ParseString(1);

                    // The length field is read as a number, written back as decimal text and
                    // parsed as hex. A value of 12 therefore gives 0x12, so 18 bytes of ATR are
                    // read.
                    atr_length = Integer.parseInt(Integer.toString(response.ParseValue(2)), 16);
                    atrString = GetATR(Utility.byte2hex(response.ParseBytes(atr_length)));
                    PayStart();

                } else {
                    // A power-on failure uses the same retry rule and counter as the pay-start
                    // failure.
                    Log.i(TAG, "Poweron failed");
                    ++fallback_counter;
                    if (fallback_counter >= 3) {
                        isCardCheck = false;
                        MagSwipe();
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                VngCmd cmd = new VngCmd();
                                cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                                                + String.format("%x ", new BigInteger(1, amount.getBytes()))
                                                + "1C 49 4e 53 45 52 54 20 43 41 52 44"
                                ));
                                exchangeVngCmd(cmd, 3000, false);
                                isCardCheck = true;
                                cmd.Clear();
                                cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 01 01 00 3C"));
                                exchangeVngCmd(cmd, 3000, false);
                            }
                        }).start();

                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                startInsertCardAnimation();
                                tvMessage.setText("Insert Card");
                            }
                        }));
                    }
                }
            }
            //MAG SWIPE
            else if (rsp.equals("81.")) {
                // Swipe data arrived during card check. The frame is read again from a fresh
                // VngCmd so parsing starts at its first bytes. This yields the track 1, 2 and 3
                // strings, each followed by one separator byte.
                isCardCheck = false;
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        tvMessage.setText("Processing");
                    }
                }));
                VngCmd cmd = new VngCmd();
                cmd.AddData(emvByte);
                if (cmd.ParseString(3).equals("81.")) {
                    String tk1 = cmd.ParseString();
                    cmd.ParseByte();
                    String tk2 = cmd.ParseString();
                    cmd.ParseByte();
                    String tk3 = cmd.ParseString();

                    Log.i("MagSwipe", "TK1 : " + tk1);
                    Log.i("MagSwipe", "TK2 : " + tk2);
                    Log.i("MagSwipe", "TK3 : " + tk3);

                    if (tk2.length() > 1) {
                        maskedTrack2 = tk2;
                        Log.i(TAG, "maskedTrack2: " + maskedTrack2);

                        // The first four characters must be digits, or Integer.parseInt throws.
                        // The bounds are exclusive: a prefix of exactly 4000 or 4999 sets no
                        // label, and appLabel keeps its previous value.
                        int first_four = Integer.parseInt(maskedTrack2.substring(0, 4));

                        if (first_four > Integer.parseInt("4000") && first_four < Integer.parseInt("4999"))
                            appLabel = "VISA CARD";
                        else if (first_four > Integer.parseInt("5000") && first_four < Integer.parseInt("5999"))
                            appLabel = "MASTER CARD";
                        else if (first_four > Integer.parseInt("3700") && first_four < Integer.parseInt("3799"))
                            appLabel = "AMEX CARD";
                        else if (first_four > Integer.parseInt("3400") && first_four < Integer.parseInt("3499"))
                            appLabel = "AMEX CARD";

                        // Skips the separator and four more characters, then takes three: for
                        // "=xxxx201..." the service code is "201".
                        String serviceCode = maskedTrack2.substring(maskedTrack2.indexOf("="));
                        serviceCode = serviceCode.substring(5, 8); // get the service code from track2
                        Log.i(TAG, "service code: " + serviceCode);

                        // A first digit of 2 or 6 marks a chip card in the magnetic stripe service
                        // code. The swipe is then refused, and promptInsertCard asks for the chip
                        // instead.
                        if (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(PinpadOffline.this);
                                    alert.setTitle("Message");
                                    alert.setMessage(MessageParams.RESTRICT_MAG_STRIP);
                                    alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            promptInsertCard();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        } else {
                            // Fetches the encrypted swipe data synchronously: the KM4Y key
                            // command, then QZ3. A "QZ30" reply carries one skipped character, a
                            // length, and that many bytes holding track2 and the 'ca0a' KSN block.
                            // Because isCardCheck was cleared above, the copies of these replies
                            // that reach checkResp fall through every branch.
                            req.Clear();
                            response.Clear();
                            Log.i(TAG, "KM4Y");
                            req.AddData(Utility.hex2Byte("4b 4d 34 " + keyslot));
                            exchangeVngCmd(req, 3000, false);

                            Log.i(TAG, "QZ3");
                            req.Clear();
                            req.AddData(Utility.hex2Byte("51 5a 33"));
                            response = exchangeVngCmd(req, 3000, false);

                            if (response != null) {
                                if (response.ParseString(4).equals("QZ30")) {
                                    response.ParseString(1);

                                    int ead_length = Integer.parseInt(Integer.toString(response.ParseValue(2)), 16);
                                    String ead = Utility.byte2hex(response.ParseBytes(ead_length));

                                    track2 = GetTrack2(ead);
                                    fullKsn = GetFullKsn(ead);

                                    Log.i("MagSwipe", "track2: " + track2);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvAmount.setVisibility(View.GONE);
                                            tvMessage.setVisibility(View.GONE);
                                            SendCvvButton.setVisibility(View.VISIBLE);
                                            CvvEditText.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    // The payment completes only when SendCvvButton is pressed.
                                    // The CVV is kept, ParseMagSwipe fills trans and the record is
                                    // added. Two seconds later a final reader command is sent and
                                    // TransactionSuccess runs.
                                    SendCvvButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cvv = CvvEditText.getText().toString();
                                            Log.i(TAG, "CVV entered");

                                            startContactBankAnimation();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvMessage.setVisibility(View.VISIBLE);
                                                    SendCvvButton.setVisibility(View.GONE);
                                                    CvvEditText.clearFocus();
                                                    CvvEditText.setVisibility(View.GONE);
                                                    hideKeyboard();
                                                    //Data pack for swipe and bitmap
                                                    hashMapMagSwipe = ParseMagSwipe();

                                                    MasterTrans mastran = new MasterTrans(getApplication());
                                                    mastran.addMasterTransData(trans);
                                                    //wait 2 seconds then trigger the update reply
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    VngCmd cmd = new VngCmd();
                                                                    cmd.AddData(Utility.hex2Byte("51 52 1E 00 04 51 00 01 01"));
                                                                    exchangeVngCmd(cmd, 3000, false);
                                                                }
                                                            }).start();

                                                            TransactionSuccess();
                                                        }
                                                    }, 2000L);

                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Log.i("MagSwipe", "No encrypted data");
                                    strResponseMessage = "Swipe Failed";
                                    TransactionFailed();
                                }
                            }

                            // This sync runs whether or not QZ3 replied, and before the user has
                            // typed the CVV.
                            Log.i(TAG, "KM5 - Sync DUKPT KSN");
                            req.Clear();
                            req.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));

                            exchangeVngCmd(req, 3000, false);
                        }
                        // The pause and the "72" frame also follow the chip-card refusal path. The
                        // frame is sent without waiting for a reply.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] closeData = new VngCmd("72").BuildCmdBuffer(false);
                        int closeRet = mConnection.sendData(closeData, closeData.length);
                        if (closeRet != 0) {
                            Log.i("MagSwipe", "Send Error: " + closeRet);
                        }


                    } else {
                        Log.i("MagSwipe", "No track2");
                        strResponseMessage = "Swipe Failed";
                        TransactionFailed();
                    }

                } else {
                    Log.i("MagSwipe", "Unexpected response");
                    strResponseMessage = "Swipe Failed";
                    TransactionFailed();
                }

            } else if (rsp.equals("AR1")) {
                // "AR1" ends the payment as Time Out.
                isCardCheck = false;
                strResponseMessage = "Time Out";
                TransactionFailed();
            } else if (rsp.contains("QR")) {
                // Contactless result. ProcessContactlessData splits the frame; an "e2" block means
                // the tap succeeded, so the record is added and ContactlessFlow finishes it.
                // Without that block, the customer is asked to insert the card and card checking
                // starts again.
                isCardCheck = false;
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        startProcessingCardAnimation();
                        tvMessage.setText("Processing");
                    }
                }));

                //touchless
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VngCmd cmd = new VngCmd();
                        cmd.AddData(Utility.hex2Byte("44 50 30 1A 50 72 6f 63 65 73 73 69 6e 67 1C"));//Processing
                        exchangeVngCmd(cmd, 3000, false);
                    }
                }).start();
                contactlessData = ProcessContactlessData(Utility.byte2hex(emvByte));
                Log.i(TAG, "contactlessData: " + contactlessData);
                if (contactlessData.containsKey("e2")) {
                    isContactless = true;
                    MasterTrans mastran = new MasterTrans(getApplication());
                    mastran.addMasterTransData(trans);
                    ContactlessFlow();
                } else {
                    Log.i(TAG, "Tap failed");

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VngCmd cmd = new VngCmd();
                            cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                                            + String.format("%x ", new BigInteger(1, amount.getBytes()))
                                            + "1C 49 4e 53 45 52 54 20 43 41 52 44"
                            ));
                            exchangeVngCmd(cmd, 3000, false);
                        }
                    }).start();

                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            startInsertCardAnimation();
                            tvMessage.setText("Insert Card");
                        }
                    }));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isCardCheck = true;
                            VngCmd req = new VngCmd();
                            req.AddData(Utility.hex2Byte("41 52 1e 00 04 01 01 00 3C"));
                            exchangeVngCmd(req, 3000, false);
                        }
                    }).start();
                }
            } else if (rsp.contains("AR")) {
                // Drops the first five bytes (ten hex digits), so a reply one byte longer leaves
                // just that byte. "01" fails with the default text, "02" as Time out and "03" as
                // Terminated; any other value is ignored.
                String arResponse = Utility.byte2hex(emvByte).replaceAll("\\s+", "");
                arResponse = arResponse.substring(10);
                if (arResponse.equals("01")) {
                    TransactionFailed();
                }
                if (arResponse.equals("02")) {
                    strResponseMessage = "Time out";
                    TransactionFailed();
                }
                if (arResponse.equals("03")) {
                    strResponseMessage = "Terminated";
                    TransactionFailed();
                }
            }
        } else if (isPayAuth) {
            // Plain PIN-entry status, received while isPayAuth is set. "EP10" carries a
            // two-character PIN length, a 16-character encrypted block and a 20-character KSN. A
            // length of "00" sends the cancel reply. Otherwise the block is passed back under tag
            // DF43 08, and the reader's next EMV reply goes to the auth branch.
            Log.i(TAG, "pin entry response");
            String status = response.ParseString(4);
            if (status.equals("EP10")) {
                Log.i(TAG, "Pin entry success");
                String pinLength = response.ParseString(2);
                String encryptedPinBlock = response.ParseString(16);
                pbKsn = response.ParseString(20);
                VngCmd cmd = new VngCmd();
                Log.i(TAG, "pinLength: " + pinLength);
                if (!pinLength.equals("00")) {
                    isPinSuccess = true;
                    cmd.AddData(Utility.hex2Byte("59 4D 1E 00 11 18 52 00 00 00 0B DF 43 08" + encryptedPinBlock));
                    exchangeVngCmd(cmd, 3000, false);
                } else {
                    //Cancel Pinentry via HK CMD (59 4D 1E 00 06 18 52 00 03 00 00)
                    isPinSuccess = false;
                    cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 03 00 00"));
                    exchangeVngCmd(cmd, 3000, false);
                }
            } else if (status.equals("EP11")) {
                // EP11, EP12 and EP13 all send the same reply bytes. strResponseMessage keeps the
                // reason for the failure screen that follows the reader's EMV error.
                Log.i(TAG, "Invalid parameter on EP command");
                strResponseMessage = "Invalid parameter";
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                exchangeVngCmd(cmd, 3000, false);
            } else if (status.equals("EP12")) {
                Log.i(TAG, "Pin entry cancelled by user");
                strResponseMessage = "Transaction Cancelled";
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                exchangeVngCmd(cmd, 3000, false);
            } else if (status.equals("EP13")) {
                Log.i(TAG, "Pin entry timeout");
                strResponseMessage = "Pin Timeout";
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                exchangeVngCmd(cmd, 3000, false);
            }
        }

    }

    /**
     * Finishes a successful tap. On a worker thread it fetches the encrypted track and KSN with
     * QZ3. One second later, on the main thread, it parses the 'e2' block into trans, updates the
     * saved record, sends the final reader command and shows success.
     */
    public void ContactlessFlow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "QZ3");
                new VngCmd();
                // A missing or non-"QZ30" reply leaves track2 and fullKsn unchanged, and the
                // payment still goes on.
                VngCmd resp = exchangeVngCmd(new VngCmd("QZ3"), 3000, false);
                if (resp != null && resp.ParseString(4).equals("QZ30")) {
                    resp.ParseString(1);

                    int ead_length = Integer.parseInt(Integer.toString(resp.ParseValue(2)), 16);
                    String ead = Utility.byte2hex(resp.ParseBytes(ead_length));

                    track2 = GetTrack2(ead);
                    fullKsn = GetFullKsn(ead);
                }
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        //wait 1 seconds then trigger the update reply
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ParseContactlessData(contactlessData.get("e2"));
                                // ParseContactlessData has already shown the failure screen, so
                                // the record stays as it was added.
                                if (contactlessParseFailed) {
                                    return;
                                }
                                //update contactless tranx in db
                                MasterTrans mastran = new MasterTrans(getApplicationContext());
                                mastran.updateMasterTransData(trans);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VngCmd cmd = new VngCmd();
                                        cmd.AddData(Utility.hex2Byte("51 52 1E 00 04 51 00 01 01"));
                                        exchangeVngCmd(cmd, 3000, false);
                                    }
                                }).start();
                                TransactionSuccess();
                            }
                        }, 1000L);
                    }
                }));
            }
        }).start();
    }

    /**
     * Swipe fallback, called after three failed chip reads. Q40 is sent without waiting, then Q1X
     * waits up to 60 s on this thread for a swipe. The stage flags were cleared before this call,
     * so the copy of the swipe frame that reaches checkResp falls through every branch.
     */
    public void MagSwipe() {
        Log.i(TAG, "MagSwipe");
        new Thread(new Runnable() {
            @Override
            public void run() {

                byte[] bData = new VngCmd("Q40").BuildCmdBuffer(false);
                int iRet = mConnection.sendData(bData, bData.length);

                if (iRet != 0) {
                    Log.i("MagSwipe", "Send Error: " + iRet);
                    TransactionFailed();
                } else {
                    // dataSync is cleared just before Q1X, so the wait below takes the first frame
                    // after it.
                    bData = new VngCmd("Q1X").BuildCmdBuffer(false);
                    dataSync.clear();
                    iRet = mConnection.sendData(bData, bData.length);
                    if (iRet != 0) {
                        Log.i("MagSwipe", "Send Error: " + iRet);
                    } else {
                        PinpadOffline.this.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                tvMessage.setText("Swipe Card");
                            }
                        }));
                        Log.i("MagSwipe", "Please Swipe Card");

                        // Gives the customer 60 seconds to swipe; null means no frame arrived in
                        // time or a send error was pushed.
                        byte[] rData = dataSync.waitData(60000L);

                        if (rData != null) {
                            PinpadOffline.this.runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    tvMessage.setText("Processing");
                                }
                            }));

                            String rcvStr = "[RCV] " + Utility.byte2hex(rData);
                            Log.i("MagSwipe", rcvStr);

                            VngCmd cmd = new VngCmd();
                            cmd.AddData(rData);
                            if (cmd.ParseString(3).equals("81.")) {
                                String tk1 = cmd.ParseString();
                                cmd.ParseByte();
                                String tk2 = cmd.ParseString();
                                cmd.ParseByte();
                                String tk3 = cmd.ParseString();

                                Log.i("MagSwipe", "TK1 : " + tk1);
                                Log.i("MagSwipe", "TK2 : " + tk2);
                                Log.i("MagSwipe", "TK3 : " + tk3);

                                if (tk2.length() > 1) {
                                    maskedTrack2 = tk2;
                                    Log.i(TAG, "maskedTrack2: " + maskedTrack2);

                                    // Same brand ranges as the card-check swipe branch in
                                    // checkResp; this path has no service-code check.
                                    int first_four = Integer.parseInt(maskedTrack2.substring(0, 4));
                                    if (first_four > Integer.parseInt("4000") && first_four < Integer.parseInt("4999"))
                                        appLabel = "VISA CARD";
                                    else if (first_four > Integer.parseInt("5000") && first_four < Integer.parseInt("5999"))
                                        appLabel = "MASTER CARD";
                                    else if (first_four > Integer.parseInt("3700") && first_four < Integer.parseInt("3799"))
                                        appLabel = "AMEX CARD";
                                    else if (first_four > Integer.parseInt("3400") && first_four < Integer.parseInt("3499"))
                                        appLabel = "AMEX CARD";

                                    // send KM4Y before QZ3
                                    VngCmd req = new VngCmd();
                                    new VngCmd();
                                    // Same KM4Y then QZ3 sequence as the swipe branch in
                                    // checkResp, with each reply taken from the return value.
                                    Log.i(TAG, "KM4Y");
                                    req.AddData(Utility.hex2Byte("4b 4d 34 " + keyslot));
                                    exchangeVngCmd(req, 3000, false);

                                    //GET QZ3 INFO
                                    Log.i(TAG, "QZ3");
                                    req.Clear();
                                    req.AddData(Utility.hex2Byte("51 5a 33"));
                                    VngCmd resp = exchangeVngCmd(req, 3000, false);

                                    if (resp != null) {
                                        if (resp.ParseString(4).equals("QZ30")) {
                                            resp.ParseString(1);

                                            int ead_length = Integer.parseInt(Integer.toString(resp.ParseValue(2)), 16);
                                            String ead = Utility.byte2hex(resp.ParseBytes(ead_length));

                                            track2 = GetTrack2(ead);
                                            fullKsn = GetFullKsn(ead);

                                            Log.i("MagSwipe", "track2: " + track2);

                                            PinpadOffline.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvAmount.setVisibility(View.GONE);
                                                    tvMessage.setVisibility(View.GONE);
                                                    SendCvvButton.setVisibility(View.VISIBLE);
                                                    CvvEditText.setVisibility(View.VISIBLE);
                                                }
                                            });

                                            // As in checkResp, the payment completes only after
                                            // SendCvvButton is pressed.
                                            SendCvvButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    cvv = CvvEditText.getText().toString();
                                                    Log.i(TAG, "CVV entered");

                                                    startContactBankAnimation();
                                                    PinpadOffline.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            tvMessage.setVisibility(View.VISIBLE);
                                                            SendCvvButton.setVisibility(View.GONE);
                                                            CvvEditText.clearFocus();
                                                            CvvEditText.setVisibility(View.GONE);
                                                            hideKeyboard();
                                                            //Data pack for swipe and bitmap
                                                            hashMapMagSwipe = ParseMagSwipe();

                                                            MasterTrans mastran = new MasterTrans(getApplication());
                                                            mastran.addMasterTransData(trans);
                                                            //wait 2 seconds then trigger the update reply
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            VngCmd cmd = new VngCmd();
                                                                            cmd.AddData(Utility.hex2Byte("51 52 1E 00 04 51 00 01 01"));
                                                                            exchangeVngCmd(cmd, 3000, false);
                                                                        }
                                                                    }).start();
                                                                    TransactionSuccess();
                                                                }
                                                            }, 2000L);

                                                        }
                                                    });
                                                }
                                            });

                                        }

                                        // Sent whenever QZ3 replied, whatever the reply's status.
                                        Log.i(TAG, "KM5 - Sync DUKPT KSN");
                                        req.Clear();
                                        req.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));
                                        exchangeVngCmd(req, 3000, false);
                                    }

                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    bData = new VngCmd("72").BuildCmdBuffer(false);
                                    iRet = mConnection.sendData(bData, bData.length);
                                    if (iRet != 0) {
                                        Log.i("MagSwipe", "Send Error: " + iRet);
                                    }

                                } else {
                                    Log.i("MagSwipe", "No track2");
                                    strResponseMessage = "Swipe Failed";
                                    TransactionFailed();
                                }

                            } else {
                                Log.i("MagSwipe", "Unexpected response");
                                strResponseMessage = "Swipe Failed";
                                TransactionFailed();
                            }

                        } else {
                            // No swipe arrived within 60 s, or a send error pushed null.
                            strResponseMessage = "Swipe Failed";
                            TransactionFailed();
                            Log.i("MagSwipe", "Command No Response");
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Hides the keyboard opened for the CVV field.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(CvvEditText.getWindowToken(), 0);
    }



    /**
     * Shows the approved state, then tells the reader and starts watching for card removal.
     */
    public void TransactionSuccess() {
        // Set before the summary is built, so Util.currentTranObj holds the record even before
        // onClick hands it on.
        Util.currentTranObj = trans;

        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                tvMessage.setText("");
                setupTranxSummary();
                startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_accepted);
                btnStartPay.setText("PAYMENT APPROVED");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                TranxSummary.setVisibility(View.VISIBLE);
            }
        }));

        // On the reader: the same bytes PayStop sends, then a message. isCardRemove is set before
        // QM01 goes out, so its position replies reach the card-removal branch of checkResp.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
                exchangeVngCmd(cmd, 3000, false);

                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));//Approved, Remove card
                exchangeVngCmd(cmd, 3000, false);

                isCardRemove = true;
                exchangeVngCmd(new VngCmd("QM01"), 3000, false);
            }
        }).start();
    }

    /**
     * Result screen for the void path; nothing is sent to the reader.
     */
    public void ProcessSuccess() {
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                tvMessage.setText("");
                startAnimation.stop();
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_accepted);
                btnStartPay.setText("DONE");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Fills the summary from trans, or from Util.currentTranObj once trans has been handed on.
     * Code 0200 shows SALE, 0100 PREAUTH and 0400 REVERSAL; any other code is shown as it is.
     */
    public void setupTranxSummary() {
        tvTranxType = (TextView) findViewById(R.id.tranxType);
        tvTranxDatetime = (TextView) findViewById(R.id.tranxDatetime);
        tvCardType = (TextView) findViewById(R.id.cardType);
        tvCardNo = (TextView) findViewById(R.id.cardNo);
        tvCardholderName = (TextView) findViewById(R.id.cardName);
        tvTotalAmount = (TextView) findViewById(R.id.totalAmount);
        tvApprCode = (TextView) findViewById(R.id.apprCode);

        MasterTrans currentTranx = null;
        if (trans != null) {
            currentTranx = trans;
        } else {
            currentTranx = Util.currentTranObj;
        }

        String tranxType = currentTranx.getTranType();
        if (tranxType.equals("0200"))
            tranxType = "SALE";
        else if (tranxType.equals("0200"))
            tranxType = "VOID";
        else if (tranxType.equals("0100"))
            tranxType = "PREAUTH";
        else if (tranxType.equals("0200"))
            tranxType = "REFUND";
        else if (tranxType.equals("0400"))
            tranxType = "REVERSAL";

        tvTranxType.setText(tranxType);

        // saleDateTime must already be set, as bluetoothChecking does, before this runs.
        DateFormat dateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateTime = dateFormatter.format(currentTranx.getSaleDateTime());
        tvTranxDatetime.setText(dateTime);
        tvCardType.setText(currentTranx.getAppLabel());
        tvCardNo.setText(currentTranx.getMaskedCardNo());
        tvCardholderName.setText(currentTranx.getCardName());
        // Copies the display text, currency included, rather than a recomputed value.
        tvTotalAmount.setText(tvAmount.getText());
        tvApprCode.setText(currentTranx.getAuthCode());
    }

    /**
     * Shows the declined state with strResponseMessage or a fixed text. Then, like
     * TransactionSuccess, it shows a message on the reader and watches for card removal.
     */
    public void TransactionFailed() {
        runOnUiThread(new Runnable() {
            public void run() {

                // startAnimation is null until the first start*Animation runnable has run on the
                // main thread.
                if (startAnimation != null) {
                    startAnimation.stop();
                }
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));//Failed, Remove card
                exchangeVngCmd(cmd, 3000, false);
                isCardRemove = true;
                exchangeVngCmd(new VngCmd("QM01"), 3000, false);
            }
        }).start();
    }

    /**
     * Declined state with BACK TO LOG, whose onClick branch just finishes; nothing is sent to the
     * reader.
     */
    public void ProcessFailed() {
        runOnUiThread(new Runnable() {
            public void run() {

                if (startAnimation != null) {
                    startAnimation.stop();
                }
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

    /**
     * Unregisters from EventBus first, so no later reply reaches checkResp, then shows Timeout.
     * Two seconds after a reader message it resets the reader display. Unlike TransactionSuccess
     * and TransactionFailed, it starts no card-removal watch.
     */
    public void TransactionTimeout() {
        EventBus.getDefault().unregister(this);
        runOnUiThread(new Runnable() {
            public void run() {
                pinpadProcessing.setBackgroundResource(0);
                pinpadProcessing.setVisibility(View.GONE);
                pinpadStatus.setVisibility(View.VISIBLE);
                pinpadStatus.setImageResource(R.drawable.ico_payment_declined);
                btnStartPay.setText("BACK TO POS");
                btnStartPay.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText("Timeout");
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                //HANDLE TIME OUT HERE
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 30 1A 54 69 6d 65 6f 75 74 1C 52 65 6d 6f 76 65 20 43 61 72 64"));//Timeout, Remove card
                exchangeVngCmd(cmd, 3000, false);
                try {
                    Thread.sleep(2000);
                    clearScreen();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Lets the user pick an EMV application. Labels come from the map's values, the picker spans 0
     * to count minus 1, and the chosen value is sent as two decimal digits, so value 1 gives "01".
     */
    public void SelectApp(HashMap<String, String> applicationCandidate) {
        Log.i(TAG, "SelectApp");
        //PREPARE CANDIDATE LIST FOR PICKER VIEW
        List<String> valueList = new ArrayList<String>(applicationCandidate.values());
        final String[] candidateList = new String[valueList.size()];
        for (int i = 0; i < candidateList.length; i++) {
            candidateList[i] = valueList.get(i);
        }
        Log.i(TAG, "ValueList: " + valueList);
        PinpadOffline.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMessage.setText("");
                pinpadProcessing.setVisibility(View.GONE);
                PickerView.setVisibility(View.VISIBLE);
            }
        });

        np.setWrapSelectorWheel(true);
        np.setMaxValue(candidateList.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(candidateList);

        // Tells the reader display that application selection is happening on the phone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 30 1A 41 50 50 4c 49 43 41 54 49 4f 4e 1C 53 45 4c 45 43 54 49 4f 4e"));//APPLICATION SELECTION on MPOS
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();


        // The listener is replaced on each call, so only the latest candidate list is answered.
        PickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinpadOffline.this.pinpadProcessing.setVisibility(View.VISIBLE);
                PinpadOffline.this.PickerView.setVisibility(View.GONE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String candidateIndexHex = String.format("%02d", np.getValue());
                        Log.i(TAG, "candidate Index: " + candidateIndexHex);
                        VngCmd cmd = new VngCmd();
                        cmd.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 " + candidateIndexHex + " 00 00"));
                        exchangeVngCmd(cmd, 3000, false);

                    }
                }).start();
            }
        });
    }

    //EMVCO FUNCTION
    public String GetAID(String rcv) {
        // Strips spaces, lower-cases, finds the first textual '4f', reads the next byte as a
        // length and returns that many bytes as hex: "4f03aabbcc" gives "aabbcc". Returns empty
        // when the tag is absent; a length that runs past the end throws.
        Log.i(TAG, "Get AID");
        String temp = rcv.replaceAll("\\s+", "").toLowerCase();
        String tagName = "4f";
        int length = 0;
        String aid = "";

        if (temp.contains(tagName)) {
            int aid_index = temp.indexOf(tagName);
            aid_index += tagName.length();
            String aidLength = temp.substring(aid_index, aid_index + 2);
            length = Integer.parseInt(aidLength, 16) * 2;
            aid = temp.substring(aid_index + 2, aid_index + 2 + length);
        }

        return aid;
    }

    public String GetAppLabel(String rcv) {
        // Finds the first '50' in the text as given, reads the length byte and the value, and
        // converts the hex pairs to characters: "5002" followed by two bytes yields two
        // characters. Unlike GetAID, the input is not lower-cased.
        Log.i(TAG, "Get App Label");
        String temp, tagName;
        int length;
        String appLabel = "";

        tagName = "50";

        if (rcv.contains(tagName)) {
            temp = rcv.substring(rcv.indexOf(tagName)).replaceAll("\\s+", "");
            int app_index = temp.indexOf(tagName);
            app_index += tagName.length();
            String appLabelLength = temp.substring(app_index, app_index + 2);
            length = Integer.parseInt(appLabelLength, 16) * 2;
            appLabel = temp.substring(app_index + 2, app_index + 2 + length);

            //Convert appLabel to ASCII
            appLabel = convertHexToString(appLabel);
        }

        return appLabel;
    }

    public String GetTsi(String rcv) {
        // Same length-then-value reading for tag '9b' in the lower-cased text; the value is
        // returned as hex.
        Log.i(TAG, "Get Tsi");
        String tsi = "";
        String temp = rcv.toLowerCase();
        String tagName = "9b";
        int length;

        if (temp.contains(tagName)) {
            temp = temp.substring(temp.indexOf(tagName)).replaceAll("\\s+", "");

            int tsi_index = temp.indexOf(tagName);
            tsi_index += tagName.length();
            String tsiLength = temp.substring(tsi_index, tsi_index + 2);
            length = Integer.parseInt(tsiLength, 16) * 2;
            tsi = temp.substring(tsi_index + 2, tsi_index + 2 + length);
        }

        return tsi;
    }

    public String GetMaskedPan(String rcv) {
        // Cuts the text at the first '5a', so the tag sits at index 0 and the length byte at
        // characters 2 and 3.
        Log.i(TAG, "GetMaskedPan");
        String temp, tagName;
        int length;
        String maskedPan = "";

        tagName = "5a";

        if (rcv.contains(tagName)) {
            temp = rcv.substring(rcv.indexOf(tagName)).replaceAll("\\s+", "");
            int app_index = temp.indexOf(tagName);

            String maskedPanLength = temp.substring(app_index + 2, app_index + 4);
            length = Integer.parseInt(maskedPanLength, 16) * 2;
            maskedPan = temp.substring(app_index + 4, app_index + 4 + length);
        }

        return maskedPan;

    }

    public String GetPanNumber(String rcv) {
        // Before 'ce' is searched, any 'ca' block and then any 'cc' block are skipped. Each skip
        // reads the block's length byte and drops tag, length and value. Example: "ca02aabb..."
        // loses six characters before the next search.
        Log.i(TAG, "Get PAN Number");
        String temp, tagName;
        int length;
        String panNo = "";

        tagName = "ce";

        //Tricky way here just to avoid parse error on ca
        if (rcv.contains("ca")) {
            temp = rcv.substring(rcv.indexOf("ca")).replaceAll("\\s+", "");
            String panLength = temp.substring(2, 4);
            length = Integer.parseInt(panLength, 16) * 2;
            rcv = temp.substring(4 + length);
        }

        //Tricky way here just to avoid parse error on cc
        if (rcv.contains("cc")) {
            temp = rcv.substring(rcv.indexOf("cc")).replaceAll("\\s+", "");
            String panLength = temp.substring(2, 4);
            length = Integer.parseInt(panLength, 16) * 2;
            rcv = temp.substring(4 + length);
        }

        if (rcv.contains(tagName)) {
            temp = rcv.substring(rcv.indexOf(tagName)).replaceAll("\\s+", "");
            int app_index = temp.indexOf(tagName);

            String panLength = temp.substring(app_index + tagName.length(), app_index + tagName.length() + 2);
            length = Integer.parseInt(panLength, 16) * 2;
            panNo = temp.substring(app_index + tagName.length() + 2, app_index + tagName.length() + 2 + length);
        }

        return panNo;
    }

    public String GetTrack2(String rcv) {
        // Skips any 'ca' block the same way GetPanNumber does, then returns the value of the first
        // 'cc' block.
        Log.i(TAG, "Get Track2");
        String temp, tagName;
        int length;
        String track2 = "";

        tagName = "cc";

        //Tricky way here just to avoid parse error on ca
        if (rcv.contains("ca")) {
            temp = rcv.substring(rcv.indexOf("ca")).replaceAll("\\s+", "");
            String panLength = temp.substring(2, 4);
            length = Integer.parseInt(panLength, 16) * 2;
            rcv = temp.substring(4 + length);
        }

        if (rcv.contains(tagName)) {
            temp = rcv.substring(rcv.indexOf(tagName)).replaceAll("\\s+", "");
            int app_index = temp.indexOf(tagName);

            String track2Length = temp.substring(app_index + tagName.length(), app_index + tagName.length() + 2);
            length = Integer.parseInt(track2Length, 16) * 2;
            track2 = temp.substring(app_index + tagName.length() + 2, app_index + tagName.length() + 2 + length);
        }

        return track2;
    }

    public String GetFullKsn(String rcv) {
        // The block after 'ca0a' has length 0x0a, ten bytes, so exactly 20 hex digits are
        // returned. The result is empty when the marker is absent.
        Log.i(TAG, "Get Full KSN");

        String rawKsn = rcv.replaceAll("\\s+", "");
        String ksnString = "";
        String tagName = "ca0a";
        int length;

        if (rawKsn.contains(tagName)) {
            int app_index = rawKsn.indexOf(tagName);
            int ksn_index = app_index + tagName.length();
            length = 20;
            ksnString = rawKsn.substring(ksn_index, ksn_index + length);
        }

        return ksnString;
    }

    public String GetCardHolderName(String rcv) {
        // Reads tag '5f20' from the lower-cased text and converts its hex value to characters.
        Log.i(TAG, "Get CardHolderName");
        String temp = rcv.replaceAll("\\s+", "").toLowerCase();
        String tagName = "5f20";
        int length = 0;
        String cardHolderName = "";

        if (temp.contains(tagName)) {
            int name_index = temp.indexOf(tagName);
            name_index += tagName.length();
            String nameLength = temp.substring(name_index, name_index + 2);
            length = Integer.parseInt(nameLength, 16) * 2;
            cardHolderName = temp.substring(name_index + 2, name_index + 2 + length);

            // Convert cardHolderName to ASCII
            cardHolderName = convertHexToString(cardHolderName);
        }

        return cardHolderName;
    }

    public String GetKSN(String rcv) {
        // Drops the last five characters of the reply string; a string shorter than five
        // characters throws StringIndexOutOfBoundsException.
        Log.i(TAG, "KSN raw: " + rcv);
        String ksnString = "";
        ksnString = rcv.substring(0, rcv.length() - 5);
        Log.i(TAG, "KSN cut off: " + ksnString);
        return ksnString;
    }

    public String GetATR(String rcv) {
        // Only removes whitespace; the ATR is kept as received.
        Log.i(TAG, "raw ATR: " + rcv);
        String temp = rcv.replaceAll("\\s+", "");
        return temp;
    }

    public String getXacDevice() {
        // Reads the "device" entry of the "xac" preferences, which is empty when never written.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        return sharedPref.getString("device", "");
    }


    //----------------------------------------------------------------ANIMATION HANDLING
    public void startConnectingAnimation() {
        // Each start*Animation method sets a new animated drawable, casts it, starts it and keeps
        // it in startAnimation, so a later stop affects the current animation. runOnUiThread lets
        // worker threads call these methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinpadProcessing.setImageResource(R.drawable.pinpad_connect_anim);
                startAnimation = (AnimationDrawable) pinpadProcessing.getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Used once a card is powered on or tapped.
     */
    public void startProcessingCardAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinpadProcessing.setImageResource(R.drawable.pinpad_connect2_anim);
                startAnimation = (AnimationDrawable) pinpadProcessing.getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Used for card prompts and for the re-prompts after failed reads.
     */
    public void startInsertCardAnimation() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinpadProcessing.setImageResource(R.drawable.pinpad_cardinsert_anim);
                startAnimation = (AnimationDrawable) pinpadProcessing.getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Used on the void path and after CVV entry on a swipe.
     */
    public void startContactBankAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinpadProcessing.setImageResource(R.drawable.pinpad_connectbank_anim);
                startAnimation = (AnimationDrawable) pinpadProcessing.getDrawable();
                startAnimation.start();
            }
        });
    }

    //----------------------------------------------------------------PROCESS MPOS DATA HANDLING
    public HashMap<String, String> ParseChipAndPinMessage(String rcv) {
        // Walks the first GenAC TLV hex against a fixed tag list, in that order only. When the
        // remaining text starts with a tag, it stores tag, length and value under that tag and
        // moves past them. A missing or out-of-order tag is skipped, and whatever is not consumed
        // stays in temp for the extra tags below. Also fills trans and the MPAY-* result keys.
        String temp, tlvData, tlvHexLength, totalTagLength = "";
        int length;
        temp = rcv.replaceAll("\\s+", "");
        HashMap<String, String> hashField55 = new HashMap<>();
        String[] tag = new String[]{"5A", "5F24", "5F34", "57", "82", "4F", "84", "95", "9A", "9F21", "5F2A", "9F02", "9F03", "9F10", "9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F0E", "9F0F", "9F0D", "9F42", "5F28"};
        tlvData = "";

        for (int i = 0; i < tag.length; i++) {
            if (temp.substring(0, tag[i].length()).equalsIgnoreCase(tag[i])) {

                tlvData = temp.substring(tag[i].length());
                tlvHexLength = tlvData.substring(0, 2);
                length = Integer.parseInt(tlvHexLength, 16) * 2;
                // Example: remaining text "5a08" followed by 16 hex digits is stored under "5A" as
                // "5A08" plus those digits, and temp moves past them.
                hashField55.put(tag[i], tag[i].toUpperCase() + tlvHexLength + tlvData.substring(2, length + 2));

                totalTagLength += hashField55.get(tag[i]);
                temp = tlvData.substring(length + 2);
            }
        }

        // totalTagLength becomes the number of characters across all stored TLV strings, in three
        // digits: 58 characters give "058".
        totalTagLength = String.format("%03d", totalTagLength.length());
        // Spaces go between byte pairs because GetTrack2, GetPanNumber and GetTsi search this
        // spaced text.
        StringBuilder str = new StringBuilder(temp);
        for (int i = str.length() - 2; i > 0; i -= 2) {
            str.insert(i, " ");
        }

        //Extra tag here
        if (str.toString().contains("e0")) {
            track2 = GetTrack2(str.toString());
            pan = GetPanNumber(str.toString());

            Log.i(TAG, "Encrypted track2: " + track2);
            Log.i(TAG, "Encrypted pan: " + pan);

        }

        trans.setTsi(GetTsi(str.toString()));
        Log.i(TAG, "Tsi: " + trans.getTsi());


        if (pan != null) {
            hashField55.put("pan", pan);
        } else {
            hashField55.put("pan", "");
        }

        //Data pack for MPOS result
        Merchant merchant = new Merchant(getApplicationContext());
        ArrayList<Merchant> arrayMerchants = merchant.getMerchantData();
        Merchant merchantObj = arrayMerchants.get(0);

        // Drops the "5A" tag and length, shows 'f' padding as '*', then removes one trailing '*':
        // "5A08" plus fifteen digits plus "f" leaves the fifteen digits. Tags 5A, 95 and 9F26 must
        // have been found, or get returns null and substring throws.
        trans.setMaskedCardNo(hashField55.get("5A").substring(4).replaceAll("f", "*"));
        //Drop a trailing padding mask from shorter card numbers
        if (trans.getMaskedCardNo().substring(trans.getMaskedCardNo().length() - 1).equals("*")) {
            trans.setMaskedCardNo(trans.getMaskedCardNo().substring(0, trans.getMaskedCardNo().length() - 1));
        }
        Log.i(TAG, "maskedCardNo: " + trans.getMaskedCardNo());
        // TVR and AC are stored as values only: 4 characters skip "95" and its length byte, 6 skip
        // "9F26" and its length byte.
        trans.setTvr(hashField55.get("95").substring(4));
        trans.setAc(hashField55.get("9F26").substring(6));
        trans.setIsr("");
        trans.setConfigName("ACQUIRER");
        trans.setReadMode("01");
        trans.setResponseCode("00");
        trans.setResponseMessage("Approved");
        trans.setTerminalId(merchantObj.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo(mTrxId);
        trans.setmTrxId(mTrxId);
        trans.setProtocol("0");
        trans.setOriginId("000000");
        // The approval fields are set locally: response code "00", message "Approved", and a
        // random five-digit auth code from getAuth.
        trans.setAuthCode(getAuth());
        trans.setBmid("-");
        trans.setBtid("-");


        // A non-empty item list is re-stamped with mTrxId and updated row by row. An empty list
        // means a single product, whose item is added under mTrxId. A null list stores nothing.
        if (Util.currentTranItems != null) {
            if (Util.currentTranItems.size() > 0) {
                Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
                for (SaleTranItems saleTranItemObj : Util.currentTranItems) {
                    saleTranItemObj.setOrderId(mTrxId);
                    SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                    saleTranItems.updateTranItemsData(saleTranItemObj);
                    Log.i("Return value", "Return: " + String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(saleTranItemObj)));

                }
            } else {
                Log.i(TAG, "insert single product");
                Util.sglCurrentTranItems.setOrderId(mTrxId);
                SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                saleTranItems.addSaleTranData(Util.sglCurrentTranItems);

            }
        }

        //MPOS RESULT TLV INDICATOR
        hashField55.put("MPAY-SEQ", "001");
        // MPAY-* entries make up the result message. Amounts use two decimals (10 gives "10.00"),
        // MPAY-ISCB is "Y" only for positive cashback, and MPAY-ENCTRKLEN is the track2 length in
        // two digits. MPAY-PBKSN prefers pbKsn and falls back to fullKsn.
        hashField55.put("MPAY-KSN", fullKsn != null ? fullKsn : null);

        // Parcelpay uses fixed MID and project values; other setups take the MID from the first
        // bank row of type "A".
        if (Util.isParcelpay) {
            hashField55.put("MPAY-MID", "000000-00-00-00");
            hashField55.put("MPAY-PROJ", "02000");
        } else {
            hashField55.put("MPAY-PROJ", "00000");
            Bank bank = new Bank(getApplicationContext());
            ArrayList<Bank> arrayBanks = bank.getBankData("A");
            Bank bankObj = arrayBanks.get(0);
            hashField55.put("MPAY-MID", bankObj.getMdexMid() != null ? bankObj.getMdexMid() : null);
        }
        hashField55.put("MPAY-TID", merchantObj.getTerminalId() != null ? merchantObj.getTerminalId() : null);
        hashField55.put("MPAY-TRID", trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
        hashField55.put("MPAY-REFID", mTrxId != "" ? mTrxId : "00");
        hashField55.put("MPAY-ORIGTRID", trans.getOriginId() != null ? trans.getOriginId() : "000000");
        hashField55.put("MPAY-TT", trans.getTranType() != null ? trans.getTranType() : null);
        hashField55.put("MPAY-SUBTT", trans.getSubType() != null ? trans.getSubType() : null);
        hashField55.put("MPAY-AMT", String.format("%.2f", mpayAmount));
        hashField55.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
        hashField55.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
        hashField55.put("MPAY-CBAMT", mpayCashBack > 0 ? String.format("%.2f", mpayCashBack) : "");
        hashField55.put("MPAY-STATUS", "00");
        hashField55.put("MPAY-MODE", "01");
        hashField55.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
        hashField55.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
        hashField55.put("MPAY-TRACK", track2 != null ? track2 : null);
        if (pinBlock != null) {
            hashField55.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
            hashField55.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock : null);
        } else {
            hashField55.put("MPAY-GOTPIN", "N");
            hashField55.put("MPAY-PB", null);
        }
        hashField55.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
        hashField55.put("MPAY-PBKID", "00000000");
        hashField55.put("MPAY-PBALGO", "0");
        hashField55.put("MPAY-PBKSN", pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn);
        hashField55.put("MPAY-CARDHNAME", cardHolderName != null ? cardHolderName : null);
        hashField55.put("MPAY-EMVTAGSLEN", totalTagLength != "" ? totalTagLength : null);

        return hashField55;
    }

    /**
     * Turns trans into a void of Util.currentTranObj. The original's card and amount fields are
     * copied, the ids become this screen's mTrxId, and the origin id becomes the original's trace
     * number. A new auth code and time are also set.
     */
    public void buildVoidMessage() {

        trans.setAmount(Util.currentTranObj.getAmount());
        trans.setAmountOther(Util.currentTranObj.getAmountOther());
        trans.setCashBack(Util.currentTranObj.getCashBack());
        trans.setTerminalId(Util.currentTranObj.getTerminalId());
        trans.setMerchantId(Util.currentTranObj.getMerchantId());
        trans.setConfigName(Util.currentTranObj.getConfigName());
        trans.setCardName(Util.currentTranObj.getCardName());
        trans.setAppLabel(Util.currentTranObj.getAppLabel());
        trans.setTvr(Util.currentTranObj.getTvr());
        trans.setTsi(Util.currentTranObj.getTsi());
        trans.setIsr(Util.currentTranObj.getIsr());
        trans.setAc(Util.currentTranObj.getAc());
        trans.setAid(Util.currentTranObj.getAid());
        trans.setReadMode(Util.currentTranObj.getReadMode());
        trans.setRrn(Util.currentTranObj.getRrn());
        trans.setMaskedCardNo(Util.currentTranObj.getMaskedCardNo());
        trans.setmTrxId(mTrxId);
        trans.setBatch(Util.currentTranObj.getBatch());
        trans.setTranId(mTrxId);
        trans.setTraceNo(mTrxId);
        trans.setOriginId(Util.currentTranObj.getTraceNo());
        trans.setResponseCode("00");
        trans.setResponseMessage("Approved");
        trans.setAuthCode(getAuth());
        trans.setSaleDateTime(new Date());

        // The original's items, found by its mTrxId, are added again as new rows under the void's
        // mTrxId.
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());

        if (Util.currentTranItems != null) {
            for (SaleTranItems currentTranItem : Util.currentTranItems) {
                if (currentTranItem != null) {
                    currentTranItem.setOrderId(mTrxId);
                    SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                    saleTranItems.addSaleTranData(currentTranItem);
                }
            }

        }


        // URL-scheme voids carry the caller's reference.
        if (Util.isUrlScheme) {
            trans.setReference(Util.urlSchemeRequest.getReference());
        }
    }

    /**
     * Re-prompts for the chip after a refused swipe and restarts card checking, passing "00" where
     * CardChecking passes magstripeEnable.
     */
    public void promptInsertCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 30 1A "
                                + String.format("%x ", new BigInteger(1, amount.getBytes()))
                                + "1C 49 4e 53 45 52 54 20 43 41 52 44"
                ));
                exchangeVngCmd(cmd, 3000, false);
                isCardCheck = true;
                cmd.Clear();
                cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 3C"));
                exchangeVngCmd(cmd, 3000, false);
            }
        }).start();

        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                startInsertCardAnimation();
                tvMessage.setText("Insert Card");
            }
        }));
    }


    /**
     * Fills trans for a swiped card (read mode "03") and builds the swipe result map. maskedTrack2
     * must hold at least 16 characters; its first 16, with 'f' shown as '*', become the masked
     * card number. Most keys get an empty string when a value is missing.
     */
    public HashMap<String, String> ParseMagSwipe() {
        HashMap<String, String> hashMagSwipe = new HashMap<>();

        //Data pack for MPOS result
        Merchant merchant = new Merchant(getApplicationContext());
        ArrayList<Merchant> arrayMerchants = merchant.getMerchantData();
        Merchant merchantObj = arrayMerchants.get(0);

        Bank bank = new Bank(getApplicationContext());
        ArrayList<Bank> arrayBanks = bank.getBankData("A");
        Bank bankObj = arrayBanks.get(0);

        if (maskedTrack2 != null && maskedTrack2.length() > 1)
            trans.setMaskedCardNo(maskedTrack2.substring(0, 16).replaceAll("f", "*"));
        trans.setAppLabel(appLabel);
        trans.setIsr("");
        trans.setConfigName("ACQUIRER");
        trans.setReadMode("03");
        trans.setResponseCode("00");
        trans.setResponseMessage("Approved");
        trans.setTerminalId(merchantObj.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo("000000");
        trans.setmTrxId(mTrxId);
        trans.setProtocol("0");
        trans.setOriginId("000000");
        trans.setAuthCode(getAuth());
        trans.setBmid("-");
        trans.setBtid("-");


        // Same item handling as in ParseChipAndPinMessage.
        if (Util.currentTranItems != null) {
            if (Util.currentTranItems.size() > 0) {
                Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
                for (SaleTranItems saleTranItemObj : Util.currentTranItems) {
                    saleTranItemObj.setOrderId(mTrxId);
                    SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                    saleTranItems.updateTranItemsData(saleTranItemObj);
                    Log.i("Return value", "Return: " + String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(saleTranItemObj)));

                }
            } else {
                Log.i(TAG, "insert single product");
                Util.sglCurrentTranItems.setOrderId(mTrxId);
                SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                saleTranItems.addSaleTranData(Util.sglCurrentTranItems);

            }
        }

        //MPOS RESULT TLV INDICATOR
        hashMagSwipe.put("MPAY-SEQ", "001");
        hashMagSwipe.put("MPAY-PROJ", "00000");
        hashMagSwipe.put("MPAY-KSN", fullKsn != null ? fullKsn : "");
        hashMagSwipe.put("MPAY-TID", merchantObj.getTerminalId() != null ? merchantObj.getTerminalId() : "");
        hashMagSwipe.put("MPAY-MID", bankObj.getMdexMid() != null ? bankObj.getMdexMid() : "");
        hashMagSwipe.put("MPAY-TRID", trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
        hashMagSwipe.put("MPAY-REFID", mTrxId != "" ? mTrxId : "00");
        hashMagSwipe.put("MPAY-ORIGTRID", trans.getOriginId() != null ? trans.getOriginId() : "000000");
        hashMagSwipe.put("MPAY-TT", trans.getTranType() != null ? trans.getTranType() : "");
        hashMagSwipe.put("MPAY-SUBTT", trans.getSubType() != null ? trans.getSubType() : "");
        hashMagSwipe.put("MPAY-AMT", String.format("%.2f", mpayAmount));
        hashMagSwipe.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
        hashMagSwipe.put("MPAY-ISCB", mpayCashBack != 0.0 ? "Y" : "N");
        hashMagSwipe.put("MPAY-CBAMT", mpayCashBack != 0.0 ? String.format("%.2f", mpayCashBack) : "");
        hashMagSwipe.put("MPAY-STATUS", "00");
        hashMagSwipe.put("MPAY-MODE", "03");
        // Lengths are two-digit counts of each string's characters.
        hashMagSwipe.put("MPAY-STRLEN", maskedTrack2 != "" ? String.format("%02d", maskedTrack2.length()) : "");
        hashMagSwipe.put("MPAY-ENCSTRLEN", track2 != "" ? String.format("%02d", track2.length()) : "");
        hashMagSwipe.put("MPAY-STRIPE", track2 != null ? track2 : "");
        // The typed CVV travels as MPAY-SCODE.
        hashMagSwipe.put("MPAY-SCODE", cvv != null ? cvv : "");
        // Example: the label "VISA CARD" has 9 characters, giving "09".
        hashMagSwipe.put("MPAY-APPLEN", appLabel != null && !appLabel.isEmpty() ? String.format("%02d", appLabel.length()) : "");
        hashMagSwipe.put("MPAY-APPLABEL", appLabel != null ? appLabel : "");
        if (pinBlock != null) {
            hashMagSwipe.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
            hashMagSwipe.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock : null);
        } else {
            hashMagSwipe.put("MPAY-GOTPIN", "N");
            hashMagSwipe.put("MPAY-PB", null);
        }
        hashMagSwipe.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : "");
        hashMagSwipe.put("MPAY-PBKID", "00000000");
        hashMagSwipe.put("MPAY-PBALGO", "0");
        hashMagSwipe.put("MPAY-PBKSN", pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn);
        return hashMagSwipe;
    }

    /**
     * Splits a contactless result frame. Everything after the first '3a', up to the first '1e', is
     * track_data. From that '1e' onward, minus its first six characters, is xac_data, whose first
     * block becomes 'e0'; that block's length byte sits at characters 2 and 3. Both markers must
     * be present, or substring throws.
     */
    public HashMap<String, String> ProcessContactlessData(String rcv) {
        HashMap<String, String> processData = new HashMap<>();
        String temp = rcv.replaceAll("\\s+", "");
        temp = temp.substring(temp.indexOf("3a")).substring(2);

        processData.put("track_data", temp.substring(0, temp.indexOf("1e")));
        processData.put("xac_data", temp.substring(temp.indexOf("1e")).substring(6));

        String tempData = processData.get("xac_data");
        // Example: xac_data "e005" followed by ten hex digits stores those ten digits as 'e0'.
        int length = Integer.parseInt(tempData.substring(2, 4), 16) * 2;
        tempData = tempData.substring(4, length + 4);
        processData.put("e0", tempData);
        String tempData1 = processData.get("e0");
        // Each listed tag is taken at its first textual match inside 'e0', with its own length
        // byte; tags not found are left out.
        String[] tag1 = {"c0", "c1", "c2", "c3", "c7", "c8", "c9"};
        for (int i = 0; i < tag1.length; i++) {
            if (tempData1.contains(tag1[i])) {
                int start = tempData1.indexOf(tag1[i]);
                length = Integer.parseInt(tempData1.substring(start + 2, start + 4), 16) * 2;
                processData.put(tag1[i], tempData1.substring(start + 4, start + 4 + length));
            }
        }

        String tempData2 = processData.get("xac_data");
        // 'e2' keeps everything from its first match to the end, minus six characters;
        // ParseContactlessData reads the EMV tags from it.
        if (tempData2.contains("e2")) {
            tempData2 = tempData2.substring(tempData2.indexOf("e2")).substring(6);
            processData.put("e2", tempData2);
        }

        return processData;
    }

    /**
     * Reads EMV tags from the 'e2' hex, fills trans for a contactless read (mode "04") and builds
     * the result map. If a tag's slice runs past the end, it fails the payment and sets
     * contactlessParseFailed.
     */
    public HashMap<String, String> ParseContactlessData(String rcv) {
        HashMap<String, String> hashData = new HashMap<>();
        String tagName;
        rcv = rcv.replaceAll("\\s+", "");
        // An odd digit count gets a leading zero: "abc" becomes "0abc".
        if (rcv.length() % 2 != 0) {
            rcv = "0" + rcv;
        }
        // The spaced copy is used only for the contains tests, so a tag matches on whole bytes;
        // positions are then taken from the unspaced rcv.
        StringBuilder str = new StringBuilder(rcv);
        for (int i = str.length() - 2; i > 0; i -= 2) {
            str.insert(i, " ");
        }
        Log.i(TAG, "contactless str: " + str);
        // Values are stored as tag, length and value, keyed by the tag without spaces, and are
        // added to totalTagLength.
        final String[] tag = new String[]{"5A", "5F 24", "5F 34", "57", "4F", "84", "9F 21", "5F 2A", "9F 02", "9F 03", "9F 10", "9F 1A", "9F 26", "9F 27", "9F 33", "9F 34", "9F 35", "9F 36", "9F 37", "9F 0E", "9F 0F", "9F 0D", "9F 42", "5F 28"};
        // 82, 95 and 9A are looked up together with their expected length byte and keyed by the
        // two-character tag.
        final String[] shortTag = new String[]{"82 02", "95 05", "9A 03"};
        String tagLength, totalTagLength = "";
        int length;

        //Normal handling here
        tagName = "50";
        if (str.toString().contains(tagName.toLowerCase())) {
            tagName = tagName.replaceAll("\\s+", "");
            int tag_index = rcv.indexOf(tagName.toLowerCase());
            tagLength = rcv.substring(tag_index + tagName.length(), tag_index + tagName.length() + 2);
            length = Integer.parseInt(tagLength, 16) * 2;
            hashData.put(tagName, tagName + tagLength + rcv.substring(tag_index + tagName.length() + 2, tag_index + tagName.length() + 2 + length));
        }

        //Normal handling here
        tagName = "5F 20";
        if (str.toString().contains(tagName.toLowerCase())) {
            tagName = tagName.replaceAll("\\s+", "");
            int tag_index = rcv.indexOf(tagName.toLowerCase());
            tagLength = rcv.substring(tag_index + tagName.length(), tag_index + tagName.length() + 2);
            length = Integer.parseInt(tagLength, 16) * 2;
            hashData.put(tagName, tagName + tagLength + rcv.substring(tag_index + tagName.length() + 2, tag_index + tagName.length() + 2 + length));
        }

        //Normal handling here
        tagName = "9B";
        if (str.toString().contains(tagName.toLowerCase())) {
            tagName = tagName.replaceAll("\\s+", "");
            int tag_index = rcv.indexOf(tagName.toLowerCase());
            tagLength = rcv.substring(tag_index + tagName.length(), tag_index + tagName.length() + 2);
            length = Integer.parseInt(tagLength, 16) * 2;
            hashData.put(tagName, tagName + tagLength + rcv.substring(tag_index + tagName.length() + 2, tag_index + tagName.length() + 2 + length));
        }

        try {
            //Normal handling here
            for (int i = 0; i < tag.length; i++) {
                if (str.toString().contains(tag[i].toLowerCase())) {
                    tag[i] = tag[i].replaceAll("\\s+", "");
                    int tag_index = rcv.indexOf(tag[i].toLowerCase());
                    tagLength = rcv.substring(tag_index + tag[i].length(), tag_index + tag[i].length() + 2);
                    length = Integer.parseInt(tagLength, 16) * 2;
                    hashData.put(tag[i], tag[i] + tagLength + rcv.substring(tag_index + tag[i].length() + 2, tag_index + tag[i].length() + 2 + length));
                    totalTagLength += hashData.get(tag[i]);
                }
            }

            //Simple short handling here
            for (int i = 0; i < shortTag.length; i++) {
                if (str.toString().contains(shortTag[i].toLowerCase())) {
                    shortTag[i] = shortTag[i].replaceAll("\\s+", "");
                    int tag_index = rcv.indexOf(shortTag[i].toLowerCase());
                    tagLength = rcv.substring(tag_index + 2, tag_index + 4);
                    length = Integer.parseInt(tagLength, 16) * 2;
                    hashData.put(shortTag[i].substring(0, 2), shortTag[i] + rcv.substring(tag_index + 4, tag_index + 4 + length));
                    totalTagLength += hashData.get(shortTag[i].substring(0, 2));
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            // Only slicing errors are caught; a bad hex length still throws NumberFormatException.
            e.printStackTrace();

            contactlessParseFailed = true;
            strResponseMessage = "Contactless Failed";
            TransactionFailed();
            return hashData;
        }

        //Add the total tag length for TLV
        totalTagLength = String.format("%03d", totalTagLength.length());

        //Prepare track2 bitmap data and mode
        maskedTrack2 = hashData.get("57") != null ? hashData.get("57").substring(4) : "";
        appLabel = hashData.get("50") != null ? GetAppLabel(hashData.get("50")) : "";
        aid = hashData.get("4F") != null ? GetAID(hashData.get("4F")) : null;

        Merchant merchant = new Merchant(getApplicationContext());
        ArrayList<Merchant> arrayMerchants = merchant.getMerchantData();
        Merchant merchantObj = arrayMerchants.get(0);

        Bank bank = new Bank(getApplicationContext());
        ArrayList<Bank> arrayBanks = bank.getBankData("A");
        Bank bankObj = arrayBanks.get(0);

        trans.setCardName(hashData.get("5F20") != null ? GetCardHolderName(hashData.get("5F20")) : null);
        trans.setAid(aid);
        trans.setAppLabel(appLabel);
        trans.setTsi(hashData.get("9B") != null ? GetTsi(hashData.get("9B")) : null);
        // Tag 57 without its tag and length is the track; its first 16 digits, with 'f' shown as
        // '*', become the masked card number.
        trans.setMaskedCardNo(hashData.get("57") != null ? hashData.get("57").substring(4, 20).replaceAll("f", "*") : "");
        trans.setTvr(hashData.get("95") != null ? hashData.get("95").substring(4) : "");
        trans.setAc(hashData.get("9F26") != null ? hashData.get("9F26").substring(6) : "");
        trans.setIsr("");
        trans.setConfigName("ACQUIRER");
        trans.setReadMode("04");
        trans.setResponseCode("00");
        trans.setResponseMessage("Approved");
        trans.setTerminalId(merchantObj.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo("000000");
        trans.setmTrxId(mTrxId);
        trans.setProtocol("0");
        trans.setOriginId("000000");
        trans.setAuthCode(getAuth());
        trans.setBmid("-");
        trans.setBtid("-");

        // Same item handling as the chip path.
        if (Util.currentTranItems != null) {
            if (Util.currentTranItems.size() > 0) {
                Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
                for (SaleTranItems saleTranItemObj : Util.currentTranItems) {
                    saleTranItemObj.setOrderId(mTrxId);
                    SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                    saleTranItems.updateTranItemsData(saleTranItemObj);
                    Log.i("Return value", "Return: " + String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(saleTranItemObj)));

                }
            } else {
                Log.i(TAG, "insert single product");
                Util.sglCurrentTranItems.setOrderId(mTrxId);
                SaleTranItems saleTranItems = new SaleTranItems(getApplicationContext());
                saleTranItems.addSaleTranData(Util.sglCurrentTranItems);

            }
        }

        //Data pack for MPOS result
        hashData.put("MPAY-SEQ", "001");
        // Same result keys as the chip path, with mode "04". MPAY-ISCB is "Y" for positive
        // cashback, and MPAY-CBAMT is filled for any nonzero cashback.
        hashData.put("MPAY-PROJ", "00000");
        hashData.put("MPAY-KSN", fullKsn != "" ? fullKsn : "");
        hashData.put("MPAY-TID", merchantObj.getTerminalId() != null ? merchantObj.getTerminalId() : null);
        hashData.put("MPAY-MID", bankObj.getMdexMid() != null ? bankObj.getMdexMid() : null);
        hashData.put("MPAY-TRID", trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
        hashData.put("MPAY-REFID", mTrxId != "" ? mTrxId : "00");
        hashData.put("MPAY-ORIGTRID", trans.getOriginId() != null ? trans.getOriginId() : "000000");
        hashData.put("MPAY-TT", trans.getTranType() != null ? trans.getTranType() : null);
        hashData.put("MPAY-SUBTT", trans.getSubType() != null ? trans.getSubType() : null);
        hashData.put("MPAY-AMT", String.format("%.2f", mpayAmount));
        hashData.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
        hashData.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
        hashData.put("MPAY-CBAMT", mpayCashBack != 0.0 ? String.format("%.2f", mpayCashBack) : "");
        hashData.put("MPAY-STATUS", "00");
        hashData.put("MPAY-MODE", "04");
        hashData.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
        hashData.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
        hashData.put("MPAY-TRACK", track2 != null ? track2 : null);
        if (pinBlock != null) {
            hashData.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
            hashData.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock : null);
        } else {
            hashData.put("MPAY-GOTPIN", "N");
            hashData.put("MPAY-PB", null);
        }
        hashData.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
        hashData.put("MPAY-PBKID", "00000000");
        hashData.put("MPAY-PBALGO", "0");
        hashData.put("MPAY-PBKSN", pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn);
        hashData.put("MPAY-CARDHNAME", trans.getCardName() != null ? trans.getCardName() : null);
        hashData.put("MPAY-EMVTAGSLEN", totalTagLength != "" ? totalTagLength : null);

        return hashData;
    }

    /**
     * Splits the candidate-list hex at each 'c1'. Each later piece loses its first nine characters
     * and is split on '00', and clean removes lone-space parts. The second remaining part, without
     * spaces, is converted to text. Keys are c1, c2 and so on, in list order. A piece with fewer
     * than two parts left throws.
     */
    public HashMap<String, String> ParseApplicationCanditate(String rcv) {
        Log.i(TAG, "Original ApplicationCanditate: " + rcv);
        HashMap<String, String> applicationCandidate = new HashMap<>();
        String temp = rcv;
        String[] candidate = temp.split("c1");

        for (int i = 1; i < candidate.length; i++) {
            candidate[i] = candidate[i].substring(9);

            String[] candidateParse = candidate[i].split("00");
            candidateParse = clean(candidateParse);
            candidateParse[1] = candidateParse[1].replaceAll("\\s+", "");
            applicationCandidate.put("c" + i, convertHexToString(candidateParse[1]));
        }

        Log.i(TAG, "ApplicationCandidate: " + applicationCandidate);

        return applicationCandidate;
    }


    /**
     * Lower-case hex padded to two digits: 10 gives "0a"; 256 and above give three or more digits.
     */
    public String convertDectoHex(int d) {
        String hex = Integer.toHexString(d);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }


    /**
     * No padding per character: 'A' gives "41", but a character below 16 gives a single digit, so
     * output widths vary.
     */
    public String convertStringToHex(String str) {
        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }

    /**
     * Pairs of hex digits become characters; a trailing odd digit is ignored, so "41424" yields
     * two characters.
     */
    public String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * Splits the binary text into halves, parses each as base 2 and prints it as four upper-case
     * hex digits: "0000000100000010" gives "0001" and "0002", so "00010002".
     */
    public String convertBinaryToHex(String tvr) {
        String hex = "";
        String[] part = {
                tvr.substring(0, (tvr.length()) / 2),
                tvr.substring(tvr.length() / 2)
        };

        String tmp = "";
        for (int i = 0; i < 2; i++) {
            tmp = part[i];

            long incomingIn = Long.parseLong(tmp, 2);
            hex += String.format("%04X", incomingIn);
        }
        return hex;
    }

    /**
     * Builds a 32-character flag string: one '1' or '0' for each of aid, masked card number, TVR,
     * AC, TSI, application label and ISR, in that order, then 25 zeros. With every field but ISR
     * set, it starts "1111110".
     */
    private String calculateBitMap(MasterTrans trans) {
        Log.i("TAG", "calculate bitmap");

        boolean condition1, condition2, condition3, condition4, condition5, condition6, condition7;
        String bitMap = "";

        condition1 = (trans.getAid() != "" && trans.getAid() != null) ? true : false;
        if (condition1) bitMap += "1";
        else bitMap += "0";
        condition2 = (trans.getMaskedCardNo() != "" && trans.getMaskedCardNo() != null) ? true : false;
        if (condition2) bitMap += "1";
        else bitMap += "0";
        condition3 = (trans.getTvr() != "" && trans.getTvr() != null) ? true : false;
        if (condition3) bitMap += "1";
        else bitMap += "0";
        condition4 = (trans.getAc() != "" && trans.getAc() != null) ? true : false;
        if (condition4) bitMap += "1";
        else bitMap += "0";
        condition5 = (trans.getTsi() != "" && trans.getTsi() != null) ? true : false;
        if (condition5) bitMap += "1";
        else bitMap += "0";
        condition6 = (trans.getAppLabel() != "" && trans.getAppLabel() != null) ? true : false;
        if (condition6) bitMap += "1";
        else bitMap += "0";
        condition7 = (trans.getIsr() != "" && trans.getIsr() != null) ? true : false;
        if (condition7) bitMap += "1";
        else bitMap += "0";

        for (int i = 0; i < 25; i++) {
            bitMap += "0";
        }

        return bitMap;
    }

    /**
     * Shows the welcome text on the reader and then sends QM00, from a worker thread since both
     * exchanges block.
     */
    public void clearScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd cmd = new VngCmd();
                cmd.AddData(Utility.hex2Byte("44 50 32 57 45 4c 43 4f 4d 45 1c 4d 50 41 59 1c 4f"));//WELCOME, MPAY
                exchangeVngCmd(cmd, 3000, false);
                exchangeVngCmd(new VngCmd("QM00"), 3000, false);
            }
        }).start();
    }

    /**
     * Random value from 0 to 99999, zero-padded: 427 gives "00427".
     */
    private String getAuth() {
        Random rand = new Random();
        int n = rand.nextInt(100000);
        return String.format("%05d", n);
    }

    /**
     * apply writes to disk asynchronously, but updates the in-memory preferences at once, so
     * getTrace sees the new value immediately.
     */
    public void setTrace(String key) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("dummy", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("trace", key);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing has been stored yet.
     */
    public String getTrace() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("dummy", Context.MODE_PRIVATE);
        return pref.getString("trace", "");
    }

    /**
     * Removes entries that are exactly one space; empty strings and other whitespace stay.
     */
    public static String[] clean(String[] v) {
        List<String> list = new ArrayList<String>(Arrays.asList(v));
        list.removeAll(Collections.singleton(" "));
        return list.toArray(new String[list.size()]);
    }

//--------------------------------------------------------------- EVENT BUS

    private void PostData(final byte[] bRsp) {
        // A new thread per frame keeps checkResp, which sleeps and blocks on reader commands, off
        // the main thread. Separate frames can therefore be processed at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(bRsp));
            }
        }).start();
    }

    /**
     * Found by greenrobot EventBus through its name onEvent and parameter type once
     * TransactionFlow has registered this screen.
     */
    public void onEvent(PinPadEvent event) {
        checkResp(event.emvData);
    }

//--------------------------------------------------------------- MENU

    // Method to create overflow menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the debug_log menu into the action bar overflow.
        getMenuInflater().inflate(R.menu.debug_log, menu);
        return true;
    }

    // Method to handle menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled, and nothing else happens.
        switch (item.getItemId()) {
            default:
                return true;
        }
    }
}

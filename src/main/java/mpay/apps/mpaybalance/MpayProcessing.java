/*
 * Runs one QR payment through the gateway. It takes a scanned or passed-in QR payload, checks the
 * device with a web service, fetches the socket host and port, and talks to the gateway over a TCP
 * client. The client's replies are routed by the flags isReversalMade, isVoidMade and
 * processingResponse. After connecting, the gateway may first ask for a pending record to be
 * reversed; the code then reconnects, places an order, builds the sale request from the QR fields
 * and waits up to 90 seconds for the reply. Results are stored in the local transaction table and
 * confirmed to the gateway, and the screen switches to a success or failure state whose button
 * label drives printing, receipts, a loyalty award or a URL-scheme response, with state shared
 * with other screens through static fields on Util, above all currentTranObj.
 */
package mpay.apps.mpaybalance;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.helper.Utility;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.loyaltygiftcard.RedeemSelectActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.session.SessionManager;
import mpay.apps.socket.TCPClient;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

public class MpayProcessing extends Activity {
    private static final String TAG = MpayProcessing.class.getName();
    /**
     * Working copy of the sale. initView builds it from Util.currentTranObj, and the QR parsers
     * and gateway replies fill it in. onClick hands it back to Util.currentTranObj and then sets
     * it to null.
     */
    private MasterTrans trans;
    /**
     * True when the QR extra contains "Drawer". Together with an approved sale, it lets the
     * customer-copy dialog offer a loyalty award instead of exiting.
     */
    boolean isDrawerBal = false;
    /**
     * contents holds the raw QR text that buildMpayBalMessage parses. mTrxId starts at "00" and is
     * replaced by the order reference returned in initOrderProcessing, which then goes into the
     * request and the stored record.
     */
    String contents, amount, hexAmount, mTrxId, ksn,pinBlockFormat;
    Button btnDone;
    EditText edtQRData;
    ImageView paymentProcessing,
            paymentStatus;
    TextView tvAmount,
            tvMessage,
            tvTranxType,
            tvTranxDatetime,
            tvCardType,
            tvCardNo,
            tvCardholderName,
            tvTotalAmount,
            tvApprCode;
    AnimationDrawable startAnimation;
    Intent intent;
    /**
     * Field map produced by the QR parser for the sale request; an empty map means the payload
     * could not be parsed.
     */
    HashMap<String, String> hashMapQR;
    TCPClient mTcpClient;
    KernelDriver driver;
    LinearLayout TranxSummary;
    /**
     * Most recent confirm field set, built by ParseConfirmMessage inside the socket handler before
     * each confirm is sent.
     */
    HashMap<String, String> hashMapConfirm;
    /**
     * startProcess keeps initView from running twice on the same instance. isApduEncrypted records
     * whether the validate call came back with an empty error description.
     */
    boolean startProcess, isApduEncrypted;
    String strResponseCode, strResponseMessage;
    double lat, lng;
    double mpayTotalAmount, mpayAmount, mpayAmountOther, mpayCashBack;
    KernelConfig config;
    private String transType;
    /**
     * Counts the config requests connecToKernel makes while no host or port is known. It is never
     * reset, so the limit covers the whole life of this screen.
     */
    private int configRetries = 0;
    Context mContext;
    private double awardAmount = 0;
    /**
     * Gateway host and port from the config web service. Both must be non-empty before
     * connecToKernel opens a socket.
     */
    private String configIP;
    private String configPort;
    /**
     * Stored record being reversed. buildReversalMessage picks it, and the gateway's reversal
     * reply updates it.
     */
    private MasterTrans tranToReverse;
    /**
     * isReversalMade and isVoidMade mark which reply the socket handler expects next and are
     * cleared once it arrives. isConnected and isVoid decide whether a finished reversal
     * reconnects and goes on to the order. isVirtualMOTO is set when the QR contains "mpay888" and
     * selects the other order service, parser and entry mode.
     */
    boolean isReversalMade, isReversalAvailable, isConnected, isVirtualMOTO, isVoidMade, isVoid;

    /**
     * Set just before the sale request is sent and cleared when its reply is parsed. The 90-second
     * timeout in buildMpayBalMessage fails the payment only while it is still true.
     */
    boolean processingResponse, isSaleSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation comes from a boolean resource, so layouts can choose it per device. It is
        // requested before super.onCreate and before the layout is set.
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.activity_mpay_processing);
        // initView runs only once per instance. startProcess is a plain field, so a recreated
        // activity starts with it false and runs initView again.
        if (!startProcess) {
            startProcess = true;
            initView();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        finish();
    }

    /**
     * Builds the screen and the working transaction, then picks a path. A QR passed in the
     * "qrScanResult" extra starts processing at once; otherwise the camera scanner opens and the
     * flow resumes in onActivityResult. In demo mode no network call is made: a dummy approved
     * record is stored and ProcessSuccess runs after five seconds.
     */
    private void initView() {
        Merchant merchantObj = null;

        /* To retrieve Merchant Name to labelled in Action Bar */
        Merchant mer = new Merchant(this.getApplicationContext());
        ArrayList<Merchant> merchantArrayList = mer.getMerchantData();
        // With an empty merchant table merchantObj stays null, and the title line below
        // dereferences it, so at least one merchant row is expected.
        if (merchantArrayList != null && merchantArrayList.size() > 0) {
            merchantObj = merchantArrayList.get(0);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());

        // init views
        tvAmount = (TextView) findViewById(R.id.amount);
        tvMessage = (TextView) findViewById(R.id.message);
        edtQRData = (EditText) findViewById(R.id.edtQRData);
        edtQRData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        paymentProcessing = (ImageView) findViewById(R.id.paymentProcessing);
        paymentStatus = (ImageView) findViewById(R.id.paymentStatus);
        btnDone = (Button) findViewById(R.id.btnDone);
        TranxSummary = (LinearLayout) findViewById(R.id.tranxSummary);

        // Tapping the background clears focus from the QR text field and hides the soft keyboard.
        findViewById(R.id.rlMpayProcessing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtQRData.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(edtQRData.getWindowToken(), 0);
            }
        });

        // initialize variable
        hashMapQR = new HashMap<String, String>();
        // Only the amounts, customer name, type codes, terminal id and sign location are copied
        // from the shared transaction. Card, trace and response fields are filled later by a QR
        // parser or a gateway reply.
        trans = new MasterTrans(getApplicationContext());
        trans.setAmount(Util.currentTranObj.getAmount());
        trans.setAmountOther(Util.currentTranObj.getAmountOther());
        trans.setCashBack(Util.currentTranObj.getCashBack());
        trans.setCustomerName(Util.currentTranObj.getCustomerName());
        trans.setTranType(Util.currentTranObj.getTranType());
        trans.setSubType(Util.currentTranObj.getSubType());
        trans.setTerminalId(Util.currentTranObj.getTerminalId());
        trans.setSignLocation(Util.currentTranObj.getSignLocation());

        // retrieve config
        config = new KernelConfig(getApplicationContext()).getConfigData().get(0);
        // The driver is used only inside the socket handler, to parse gateway replies back into
        // MasterTrans objects.
        driver = new KernelDriver(getApplicationContext());
        // The displayed total adds base amount, other amount and cash back. For example, 10.00 +
        // 0.00 + 2.50 gives 12.50. The request fields send mpayAmount and mpayAmountOther
        // separately.
        mpayTotalAmount = (trans.getAmount() + trans.getAmountOther() + trans.getCashBack());
        mpayAmount = trans.getAmount();
        mpayAmountOther = trans.getAmountOther();
        mpayCashBack = trans.getCashBack();

        // The label is a currency name followed by the total to two decimals. The Parcelpay flag
        // uses a fixed code; other setups read the currency name from the first bank record of
        // type "A".
        if (Util.isParcelpay) {
            amount = String.format("%s %.2f", "MYR", mpayTotalAmount);
        } else {
            Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
            amount = String.format("%s %.2f", bankObj.getCurrencyName(), mpayTotalAmount);
        }

        hexAmount = Utility.double2Hex(mpayAmount);
        // These start values are placeholders until the order call returns a real reference.
        // ParseConfirmMessage and parseQrMessage both read mTrxId at the moment they run.
        pinBlockFormat = "00";
        mTrxId = "00";
        trans.setOrderId(mTrxId);
        trans.setmTrxId(mTrxId);
        tvAmount.setText(amount);
        ksn = "012345678901234";

        // Coordinates come from the "lat" and "lng" extras, defaulting to 0. Util.gpsCoordinates
        // is replaced only when both are non-zero, so 3.1412 and 101.6865 become "3.14,101.69";
        // otherwise any earlier value is kept for the validate call.
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        if (lat != 0 && lng != 0) {
            Util.gpsCoordinates = String.format("%.2f,%.2f", lat, lng);
        }

        Bundle bundle = getIntent().getExtras();

        // Substring checks on the payload set two modes. "mpay888" anywhere turns on the virtual
        // MOTO path, and "Drawer" turns on the award offer.
        if(bundle != null && bundle.containsKey("qrScanResult")) {
            contents = bundle.getString("qrScanResult");
            if(contents.contains("mpay888")) {
                isVirtualMOTO = true;
            }
            if(contents.contains("Drawer")) {
              isDrawerBal = true;
            } else {
                isDrawerBal = false;
            }


            if (Util.isDemo) {
                // The demo record is added first and updated after setupDummyTrans fills it, so
                // the stored row carries the dummy card and approval fields.
                new MasterTrans(getApplication()).addMasterTransData(trans);
                setupDummyTrans();
                new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

                startContactBankAnimation();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ProcessSuccess();
                    }
                }, 5000);
            } else {
                // isConnected is set before validation. After a reversal finishes, this makes the
                // handler reconnect and lets buildReversalMessage go on to place the order.
                startContactBankAnimation();
                isConnected = true;
                initValidateChecking();
            }

        } else {
            // With no payload, the scan starts and this method ends; the result is handled in
            // onActivityResult.
            qrCallingThroughCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Handler for the result button, chosen by the label the success and failure methods set:
     * "BACK TO POS" after a failure, "PAYMENT DONE" after TransactionSuccess and "DONE" after
     * ProcessSuccess.
     */
    public void onClick(View view) {

        // After a failure, a URL-scheme caller gets a payment-failed response at its failure link.
        // The two flags turn URL-scheme mode off and record that it was used, and finishAffinity
        // closes this task's activities.
        if (btnDone.getText().equals("BACK TO POS")) {
            if (Util.isUrlScheme) {

                UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
                Uri responseUri = respFormat.sendUrlResponseForPayment(trans, ResponseCode.ResponseCodeType.PAYMENT_FAILED, Util.urlSchemeRequest.getXFailure());
                sendResponse(responseUri);
                Util.isUrlScheme = false;
                Util.wasUrlScheme = true;
                finishAffinity();
            } else {
                finish();
            }
        } else if (btnDone.getText().equals("PAYMENT DONE")) {
            if (Util.isUrlScheme) {
                Util.wasUrlScheme = true;
            }
            // trans moves into Util.currentTranObj, which the print calls and dialogs read. It is
            // then nulled, so setupTranxSummary falls back to the shared object.
            Util.currentTranObj = trans;
            trans = null;

            // Printing terminals print the merchant copy at once and then ask about a customer
            // copy. Other devices open the email receipt screen with cvm set to 3. In URL-scheme
            // mode no receipt is produced, and clearAndExit sends the approved response instead.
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
            } else if (Util.isNewlandTerminal) {
                if (!Util.isUrlScheme) {
                    PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY, 3, false);
                    printNLCustomerReceipt();
                } else {
                    clearAndExit();
                }
            } else {
                if (!Util.isUrlScheme) {
                    Util.cvm = 3;
                    intent = new Intent(this, ReceiptEmail.class);
                    this.startActivity(intent);
                    finish();
                } else {
                    clearAndExit();
                }
            }
        } else if (btnDone.getText().equals("DONE")) {
            if (Util.isUrlScheme) {
                Util.wasUrlScheme = true;
            }
            Util.currentTranObj = trans;
            trans = null;

            Util.cvm = 3;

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
            } else if (Util.isNewlandTerminal) {
                if (!Util.isUrlScheme) {
                    PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY, 3, false);
                    printNLCustomerReceipt();
                } else {
                    clearAndExit();
                }
            } else {
                if (!Util.isUrlScheme) {
                    Util.cvm = 3;
                    intent = new Intent(this, ReceiptEmail.class);
                    this.startActivity(intent);
                    finish();
                } else {
                    clearAndExit();
                }
            }
        }
    }

    /**
     * Asks whether to print the customer copy. Either answer then offers a loyalty award if the
     * sale qualifies, or else clears state and exits. The dialog cannot be cancelled, so one of
     * the two buttons always runs.
     */
    private void printWizarCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);
                Bank bankDB = new Bank(getApplicationContext()).selectBankById("19");
                // The award is offered only when all of these hold: an approved ("00") sale of
                // type "0200" and subtype "00", no URL-scheme mode, a bank record with id "19",
                // and isDrawerBal set.
                if (Util.isWizarPOSTerminal && Util.currentTranObj.getResponseCode().equals("00") && Util.currentTranObj.getSubType().equals("00") && Util.currentTranObj.getTranType().equals("0200") && !Util.isUrlScheme && bankDB != null && isDrawerBal) {
                    Log.i(TAG, "awardOnPurchase");
                    awardOnPurchase();
                } else {
                    clearAndExit();
                }
            }
        });
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bank bankDB = new Bank(getApplicationContext()).selectBankById("19");
                if (Util.isWizarPOSTerminal && Util.currentTranObj.getResponseCode().equals("00") && Util.currentTranObj.getSubType().equals("00") && Util.currentTranObj.getTranType().equals("0200") && !Util.isUrlScheme && bankDB != null && isDrawerBal) {
                    Log.i(TAG, "awardOnPurchase");
                    awardOnPurchase();
                } else {
                    clearAndExit();
                }
            }
        });
        alert.show();
    }

    /**
     * Customer-copy prompt for the second printing terminal type. Both buttons end in
     * clearAndExit; YES prints first.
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
     * Customer-copy prompt for the third printing terminal type. It uses the same print arguments
     * as the merchant copy apart from the copy type.
     */
    private void printNLCustomerReceipt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Print Customer Copy?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrintReceipt.printNLReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY, 3, false);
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
     * Final step after a successful payment. A URL-scheme caller gets an approved response built
     * from Util.currentTranObj, its activities are finished and the user session is logged out;
     * otherwise only this screen finishes. Either way, the shared transaction, item lists and
     * product total are reset and the current item rows deleted.
     */
    private void clearAndExit() {
        if (Util.isUrlScheme) {
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            // Util.currentTranObj must still hold the finished sale here, because the response is
            // built from it before the reset below.
            Uri responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
            sendResponse(responseUri);
            finishAffinity();

            /**
             *  Clear user session
             */
            SessionManager sessionManager = new SessionManager(getApplicationContext());
            sessionManager.logoutUser();
        } else {
            finish();
        }
        Util.currentTranItems = null;
        Util.currentTranObj = null;
        Util.multipleProdTotal = 0.00;
        Util.sglCurrentTranItems = null;
        Util.isUrlScheme = false;
        SaleTranItems tranitems = new SaleTranItems(mContext);
        tranitems.deleteAllCurrentTranData("");
    }

    /**
     * Opens the caller's response URI with ACTION_VIEW. Any failure to start it is caught and
     * shown as a receiver-not-found dialog whose OK button does nothing.
     */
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

    /**
     * Stops the socket client when the screen goes away, so no reader keeps running against a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }

    /**
     * Fills trans with fixed demo card, batch and approval values and response code "00". The
     * terminal id set first is overwritten with the first merchant's terminal id.
     */
    public void setupDummyTrans() {
        Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);

        trans.setAppLabel("MPAY");
        trans.setMaskedCardNo("123456******1234");
        trans.setCardName("demo_user_1234");
        trans.setCardType("");
        trans.setConfigName("ACQUIRER");
        trans.setBatch("000000");
        trans.setMerchantId("123456");
        trans.setTerminalId("123456");
        trans.setBmid("123456");
        trans.setBtid("123456");
        trans.setAuthCode("23684");
        trans.setTvr("1734124125");
        trans.setIsr("");
        trans.setAid("A0000123132");
        trans.setReadMode("05");
        trans.setResponseCode("00");
        trans.setResponseMessage("00");
        trans.setTerminalId(merchant.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo("000000");
        trans.setSaleDateTime(new Date());
        trans.setmTrxId("123456");
        trans.setProtocol("0");
        trans.setOriginId("000000");
    }

    /**
     * Receives the scanner result. In demo mode the result is ignored and the dummy approved flow
     * runs. Otherwise a payload starts the same validate path as a passed-in QR, an empty scan
     * shows a dialog that closes the screen, and a result that is not a scan closes it at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult");
        IntentResult result = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);

        if (Util.isDemo) {
            new MasterTrans(getApplication()).addMasterTransData(trans);
            setupDummyTrans();
            new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

            startContactBankAnimation();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    ProcessSuccess();
                }
            }, 5000);
        } else {
            if (result != null) {

                contents = result.getContents();

                // Only the MOTO flag is derived here. Unlike the extra-based path in initView, a
                // scanned payload never sets isDrawerBal.
                if (contents != null && contents.contains("mpay888")) {
                    isVirtualMOTO = true;
                }

                if (contents != null) {
                    // process scan result
                    Log.i("scan contents is ", contents);
                    startContactBankAnimation();
                    isConnected = true;
                    initValidateChecking();
                } else {
                    // Posting through runOnUiThread keeps dialog creation on the main thread.
                    // onActivityResult already runs there, so the post only defers the dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    MpayProcessing.this);
                            alert.setTitle("");
                            alert.setMessage("Wrong QR Format. Please try again.");
                            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alert.show();
                        }
                    });
                }

            } else {
                Log.i(TAG, "result null");
                finish();
            }
        }

    }

    /**
     * Takes the QR text typed into edtQRData and starts the same validate path as a scanned code.
     */
    private void validateInput() {
        contents = edtQRData.getText().toString();
        Log.i("scan contents is ", contents);
        startContactBankAnimation();
        isConnected = true;
        initValidateChecking();
    }

    /**
     * Opens the QR-only scanner on camera 0 with the beep off and orientation locked. The result
     * comes back through onActivityResult.
     */
    private void qrCallingThroughCamera() {
        IntentIntegrator integrator = new IntentIntegrator(MpayProcessing.this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan a barcode");
        integrator.setCameraId(0); // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Uploads Util.transToUpload to the URL given as the first parameter, off the main thread. It
     * only logs whether the upload worked.
     */
    private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {
        boolean returnData;

        @Override
        protected Void doInBackground(String... params) {
            returnData = WebServiceManager.uploadLog(params[0], Util.transToUpload);
            Log.i("Upload Log", "Upload Status: " + returnData);
            return null;
        }
    }

    /*
     * Contacting Bank
     */
    public void startContactBankAnimation() {
        // Posted to the UI thread because background threads also call it. It swaps in the
        // animated drawable and starts it.
        runOnUiThread(new Runnable() {
            public void run() {
                tvMessage.setText("Contacting Bank");
                paymentProcessing.setBackgroundResource(0);
                paymentProcessing
                        .setImageResource(R.drawable.pinpad_connectbank_anim);
                startAnimation = (AnimationDrawable) paymentProcessing
                        .getDrawable();
                startAnimation.start();
            }
        });
    }

    /**
     * Success after a sale reply. On the UI thread it fills the summary, stops the animation,
     * shows the accepted icon and sets the button to "PAYMENT DONE". The outer thread only posts
     * the update.
     */
    public void TransactionSuccess() {

        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        tvMessage.setText("");
                        setupTranxSummary();
                        if (startAnimation != null) {
                            startAnimation.stop();
                        }
                        paymentProcessing.setBackgroundResource(0);
                        paymentProcessing.setVisibility(View.GONE);
                        paymentStatus.setVisibility(View.VISIBLE);
                        paymentStatus
                                .setImageResource(R.drawable.ico_payment_accepted);
                        btnDone.setText("PAYMENT DONE");
                        btnDone.setVisibility(View.VISIBLE);
                        tvAmount.setVisibility(View.GONE);
                        TranxSummary.setVisibility(View.VISIBLE);
                    }
                }));
            }
        }).start();
    }

    /**
     * Success after a demo run, reversal or void. Works like TransactionSuccess, but the button
     * reads "DONE" and paymentStatus visibility is left unchanged.
     */
    public void ProcessSuccess() {
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        tvMessage.setText("");
                        setupTranxSummary();
                        if (startAnimation != null) {
                            startAnimation.stop();
                        }

                        paymentProcessing.setBackgroundResource(0);
                        paymentProcessing.setVisibility(View.GONE);
                        paymentStatus
                                .setImageResource(R.drawable.ico_payment_accepted);
                        btnDone.setText("DONE");
                        btnDone.setVisibility(View.VISIBLE);
                        tvAmount.setVisibility(View.GONE);
                        TranxSummary.setVisibility(View.VISIBLE);
                    }
                }));
            }
        }).start();
    }

    /**
     * trans is null once the done button has been handled, so the summary reads
     * Util.currentTranObj instead. Type codes without a label are shown as they are. The time uses
     * a 24-hour clock.
     */
    public void setupTranxSummary() {
        // init textview
        tvTranxType = (TextView) this.findViewById(R.id.tranxType);
        tvTranxDatetime = (TextView) this.findViewById(R.id.tranxDatetime);
        tvCardType = (TextView) this.findViewById(R.id.cardType);
        tvCardNo = (TextView) this.findViewById(R.id.cardNo);
        tvCardholderName = (TextView) this.findViewById(R.id.cardName);
        tvTotalAmount = (TextView) this.findViewById(R.id.totalAmount);
        tvApprCode = (TextView) this.findViewById(R.id.apprCode);
        // initView copies the sale into trans, so trans is used while the result is on screen.
        // Once onClick nulls it, the shared object is read instead.
        MasterTrans currentTranx = trans != null ? trans : Util.currentTranObj;
        String tranxType = currentTranx.getTranType();

        if (tranxType.equals("0200")) {
            tranxType = "SALE";
        } else if (tranxType.equals("0200")) {
            tranxType = "VOID";
        } else if (tranxType.equals("0100")) {
            tranxType = "PREAUTH";
        } else if (tranxType.equals("0200")) {
            tranxType = "REFUND";
        } else if (tranxType.equals("0400")) {
            tranxType = "REVERSAL";
        }

        tvTranxType.setText(tranxType);
        // Prints month/day/year followed by 24-hour time, so 2:07:09 pm shows as 14:07:09.
        DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateTime = dateFormatter.format(currentTranx.getSaleDateTime());
        tvTranxDatetime.setText(dateTime);
        tvCardType.setText(currentTranx.getAppLabel());
        tvCardNo.setText(currentTranx.getMaskedCardNo());
        tvCardholderName.setText(currentTranx.getCardName());
        // The total is copied from the amount label set in initView, so it includes other amount
        // and cash back and carries the currency name.
        tvTotalAmount.setText(tvAmount.getText());
        tvApprCode.setText(currentTranx.getAuthCode());
    }

    /*
     * Payment Failed UI
     */
    public void TransactionFailed() {
        // Failure screen, built on the UI thread: stops the animation, shows the declined icon and
        // sets the button to "BACK TO POS". The message is strResponseMessage, except that the
        // empty literal set by initOrderProcessing for an "MTrx" of "0" shows "PAYMENT FAILED".
        runOnUiThread(new Runnable() {
            public void run() {
                if (startAnimation != null) {
                    startAnimation.stop();
                }
                paymentProcessing.setBackgroundResource(0);
                paymentProcessing.setVisibility(View.GONE);

                paymentStatus.setVisibility(View.VISIBLE);
                paymentStatus
                        .setImageResource(R.drawable.ico_payment_declined);
                btnDone.setText("BACK TO POS");
                btnDone.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);

                if (strResponseMessage != "") {
                    tvMessage.setText(strResponseMessage);
                } else {
                    tvMessage.setText("PAYMENT FAILED");
                }
            }
        });
    }

    /**
     * Failure after a reversal or void reply. Same screen as TransactionFailed, with "FAILED" as
     * the fallback text.
     */
    public void ProcessFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (startAnimation != null) {
                    startAnimation.stop();
                }
                paymentProcessing.setBackgroundResource(0);
                paymentProcessing.setVisibility(View.GONE);

                paymentStatus.setVisibility(View.VISIBLE);
                paymentStatus
                        .setImageResource(R.drawable.ico_payment_declined);
                btnDone.setText("BACK TO POS");
                btnDone.setVisibility(View.VISIBLE);
                tvAmount.setVisibility(View.GONE);

                if (strResponseMessage != "") {
                    tvMessage.setText(strResponseMessage);
                } else {
                    tvMessage.setText("FAILED");
                }
            }
        });
    }

    /**
     * Builds the "003" confirm fields sent to the gateway after each reply, from the given record
     * and mTrxId. Status prefers the MPAY-STATUS value in Util.hashData over the record's response
     * code. Info prefers the record's bank status info, then Util.hashData, then an empty string.
     */
    public HashMap<String, String> ParseConfirmMessage(MasterTrans trans) {
        HashMap<String, String> hashField = new HashMap<String, String>();
        hashField.put("MPAY-SEQ", "003");
        hashField.put("MPAY-TID", trans.getTerminalId());
        hashField.put("MPAY-MID", trans.getMerchantId());
        hashField.put("MPAY-TRID", trans.getTraceNo());
        hashField.put("MPAY-REFID", mTrxId);
        hashField.put("MPAY-BATCHNUM", (trans.getBatch() != null) ? trans.getBatch() : "000000");
        hashField.put("MPAY-STATUS", (Util.hashData.get("MPAY-STATUS") != null) ? Util.hashData.get("MPAY-STATUS") : trans.getResponseCode());

        if(trans.getBankStatusInfo() != null) {
            hashField.put("MPAY-INFO", trans.getBankStatusInfo());
        } else {
            if(Util.hashData != null) {
                hashField.put("MPAY-INFO", Util.hashData.get("MPAY-INFO"));
            } else {
                hashField.put("MPAY-INFO", "");
            }
        }

        // MPAY-INFO is right-padded with spaces to at least 24 characters; longer text is left as
        // is. For example, "APPROVED" (8 characters) gets 16 spaces.
        while (hashField.get("MPAY-INFO").length() < 24)
            hashField.put("MPAY-INFO", hashField.get("MPAY-INFO") + " ");

        // The bitmap is the 32-bit presence map from calculateBitMap written as 8 hex digits.
        hashField.put("MPAY-BITMAP", convertBinaryToHex(calculateBitMap(trans)));
        // Each length field holds the two-digit length of the value that follows, so an
        // 11-character AID gives "11". A missing AID or app label gives null entries; a missing
        // ISR gives empty strings.
        hashField.put("MPAY-AIDLEN", (trans.getAid() != null) ? String.format("%02d", trans.getAid().length()) : null);
        hashField.put("MPAY-AID", (trans.getAid() != null) ? trans.getAid() : null);
        hashField.put("MPAY-PANLEN", (trans.getMaskedCardNo() != null) ? String.format("%02d", trans.getMaskedCardNo().length()) : null);
        hashField.put("MPAY-PAN", (trans.getMaskedCardNo() != null) ? trans.getMaskedCardNo() : "");
        hashField.put("MPAY-TVR", (trans.getTvr() != null) ? trans.getTvr() : "");
        hashField.put("MPAY-AC", (trans.getAc() != null) ? trans.getAc() : "");
        hashField.put("MPAY-TSI", (trans.getTsi() != null) ? trans.getTsi() : "");
        hashField.put("MPAY-APPLEN", (trans.getAppLabel() != null) ? String.format("%02d", trans.getAppLabel().length()) : null);
        hashField.put("MPAY-APPLABEL", (trans.getAppLabel() != null) ? trans.getAppLabel() : null);
        hashField.put("MPAY-ISRLEN", (trans.getIsr() != null) ? String.format("%02d", trans.getIsr().length()) : "");
        hashField.put("MPAY-ISR", (trans.getIsr() != null) ? trans.getIsr() : "");

        Log.i(TAG, "bitmap: " + hashField.get("MPAY-BITMAP"));

        return hashField;
    }

    /**
     * Builds the "001" reversal request for tranToReverse: type "0400", status "99", mode "41", no
     * token, track or PIN data, and the MID from the first bank record of type "A". tranToReverse
     * must already hold the trace number set by prepareReversalMessage.
     */
    public HashMap<String, String> ParseReversalMessage() {
        HashMap<String, String> hashField = new HashMap<String, String>();

        Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);

        hashField.put("MPAY-SEQ", "001");
        hashField.put("MPAY-PROJ", "00000");
        hashField.put("MPAY-KEYP", "N");

        hashField.put("MPAY-EMTOKENLEN", "000");
        hashField.put("MPAY-EMTOKEN", "");

        hashField.put("MPAY-KSN", null);
        hashField.put("MPAY-TID", (tranToReverse.getTerminalId() != null) ? tranToReverse.getTerminalId() : null);
        hashField.put("MPAY-MID", (bank.getMdexMid() != null) ? bank.getMdexMid() : null);
        // An empty trace number is sent as "000000".
        hashField.put("MPAY-TRID", (!"".equals(tranToReverse.getTraceNo())) ? tranToReverse.getTraceNo() : "000000");
        hashField.put("MPAY-REFID", tranToReverse.getmTrxId());
        hashField.put("MPAY-ORIGTRID", (tranToReverse.getOriginId() != null) ? tranToReverse.getOriginId() : "000000");
        hashField.put("MPAY-TT", "0400");
        hashField.put("MPAY-SUBTT", (tranToReverse.getSubType() != null) ? tranToReverse.getSubType() : null);
        // Amounts go out as two-decimal strings, so 12.5 becomes "12.50". Cash back is sent only
        // as a Y/N flag.
        hashField.put("MPAY-AMT", String.format("%.2f", tranToReverse.getAmount()));
        hashField.put("MPAY-AMTOTHER", String.format("%.2f", tranToReverse.getAmountOther()));
        hashField.put("MPAY-ISCB", (tranToReverse.getCashBack() > 0) ? "Y" : "N");
        hashField.put("MPAY-STATUS", "99");
        hashField.put("MPAY-MODE", "41");
        hashField.put("MPAY-GOTTRACK", "N");
        hashField.put("MPAY-ENCTRKLEN", "");
        hashField.put("MPAY-TRACK", null);
        hashField.put("MPAY-GOTPIN", "N");
        hashField.put("MPAY-PB", null);
        hashField.put("MPAY-PBKID", "00000000");
        hashField.put("MPAY-PBALGO", "0");
        hashField.put("MPAY-PBKSN", null);
        hashField.put("MPAY-CARDHNAME", tranToReverse.getCardName());

        hashField.put("MPAY-EMVTAGSLEN", "000");

        return hashField;
    }

    private String calculateBitMap(MasterTrans trans) {
        Log.i("TAG", "calculate bitmap");
        // Builds a 32-character binary string. The first seven bits mark which fields are present,
        // in the order AID, PAN, TVR, AC, TSI, app label, ISR, and 25 zero bits follow. With only
        // AID, PAN and TVR set, the string starts "1110000" and is zeros after that.
        String bitMapString = "";

        // Byte 1
        if (trans.getAid() != "" && trans.getAid() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getMaskedCardNo() != "" && trans.getMaskedCardNo() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getTvr() != "" && trans.getTvr() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getAc() != "" && trans.getAc() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getTsi() != "" && trans.getTsi() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getAppLabel() != "" && trans.getAppLabel() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }
        if (trans.getIsr() != "" && trans.getIsr() != null) {
            bitMapString += "1";
        } else {
            bitMapString += "0";
        }

        // Byte 2-4
        for (int bitIndex = 0; bitIndex < 25; bitIndex++) {
            bitMapString += "0";
        }

        return bitMapString;
    }

    /**
     * Splits the binary string in half and writes each half as at least four uppercase hex digits.
     * For the 32 bits from calculateBitMap, "1110000000000000" plus sixteen zeros gives "E000" and
     * "0000", so the result is "E0000000".
     */
    public String convertBinaryToHex(String binary) {

        int midpoint = binary.length() / 2;

        String[] binaryPart = {binary.substring(0, midpoint), binary.substring(midpoint)};

        String hex = "";
        for (int i = 0; i < binaryPart.length; i++) {
            hex += String.format("%04X", Long.parseLong(binaryPart[i], 2));
        }
        return hex;
    }

    public String convertHexToString(String hex) {

        // Reads the string two hex digits at a time and appends each value as a char, so "4142"
        // gives "AB". A trailing odd digit is dropped because the loop stops at length - 1. It is
        // used only to log built requests.
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        // 49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            // grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            // convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            // convert the decimal to character
            sb.append((char) decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * On a new thread, checks the device against the validate URL and, if accepted, goes on to
     * connecToKernel. A missing URL or a rejection fails the payment on screen; a rejection also
     * sets response code "ME".
     */
    protected void initValidateChecking() {
        Log.i(TAG, "initValidateChecking");
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
                Log.i(TAG, "url is " + url);

                if (url == null || url.length() == 0) {
                    strResponseMessage = "MPay Host Error";
                    TransactionFailed();
                } else {
                    Merchant m = new Merchant(getApplicationContext()).getMerchantData().get(0);

                    if (Util.sglCurrentTranItems != null
                            && Util.sglCurrentTranItems.getProdImage() != null) {
                        byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                        BitmapFactory.decodeByteArray(arrBytes, 0,
                                arrBytes.length);
                    }

                    Log.i(TAG, "tran is " + trans + " with subtype " + Util.currentTranObj
                            .getSubType());

                    // The device id is read through Settings.System with the Secure ANDROID_ID
                    // key. It is sent as the UDID together with the key serial, the GPS text, the
                    // terminal id and channel "QR".
                    String UDID = android.provider.Settings.System.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);

                    HashMap<String, String> hashResult = WebServiceManager
                            .validateRequest(UDID, ksn, Util.gpsCoordinates, url, m.getTerminalId(), "QR");
                    // A missing "validateCheck" parses as false and counts as a rejection.
                    boolean validateResult = Boolean.valueOf(hashResult.get("validateCheck"));
                    String valueCheck = hashResult.get("errorDesc");

                    // Acceptance with an empty error description marks APDUs as encrypted.
                    // Acceptance with a description still proceeds but clears the flag.
                    if (validateResult) {
                        if (valueCheck != null && valueCheck.length() > 0) {

                            Log.i("PinpadProcessing", "validate true, but error desc not empty " + hashResult.get("errorDesc"));
                            isApduEncrypted = false;
                        } else {
                            Log.i("PinpadProcessing", "error desc is empty");
                            isApduEncrypted = true;
                        }
                        connecToKernel();
                    } else {
                        Log.i(TAG, "validate failed");
                        strResponseCode = "ME";
                        if (hashResult.get("errorDesc") != null) {
                            strResponseMessage = hashResult.get("errorDesc");
                        } else {
                            strResponseMessage = "MPay Host Error";
                        }
                        Log.i(TAG, "Validate Checking Failed");
                        TransactionFailed();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Runs on a new thread when buildReversalMessage finds nothing to reverse. It asks the order
     * service for a transaction reference, using the MOTO service when isVirtualMOTO is set, and
     * on success builds and sends the sale request.
     */
    protected void initOrderProcessing() {
        Log.i(TAG, "initorderprocessing");
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = new CustomUrl(getApplicationContext())
                        .getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);

                Merchant m = new Merchant(getApplicationContext())
                        .getMerchantData().get(0);
                Bitmap bitmap = null;
                if (Util.sglCurrentTranItems != null
                        && Util.sglCurrentTranItems.getProdImage() != null) {

                    byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                    bitmap = BitmapFactory.decodeByteArray(arrBytes, 0,
                            arrBytes.length);
                }

                Log.i(TAG, "tran is " + trans);
                // The current item rows are the ones stored with an empty order id. parseQrMessage
                // later stamps them with the returned reference.
                Util.currentTranItems = new SaleTranItems(
                        getApplicationContext()).getTranItemDataWithOrderId("");
                // The MID field is the merchant id, a '$' and a port indicator, for example
                // "123456$2" in production. Outside production the indicator comes from the saved
                // preference, and "99" is used when none is saved.
                String delimeter = Character.toString((char) 36);
                String portIndicator = "2";

                if (!Util.isProduction) {
                    portIndicator = getPortIndicator();
                    if (portIndicator.equals("")) {
                        portIndicator = "99";
                    }
                }

                HashMap<String, String> hashResult = null;
                if (isVirtualMOTO) {
                    hashResult = WebServiceManager.orderProcessForMPaySPOF(url, m.getTerminalId(), m.getMerchantId() + delimeter + portIndicator,
                            (Util.sglCurrentTranItems != null) ? Util.sglCurrentTranItems
                                    .getProdName() : "", trans.getAmount(), trans.getAmountOther(), Util.currentTranItems,
                            (bitmap == null) ? null : ProcessingManager.convertImageTo64Base(bitmap));
                } else {
                    hashResult = WebServiceManager.orderRequest(url, m.getTerminalId(), m.getMerchantId() + delimeter + portIndicator,
                            (Util.sglCurrentTranItems != null) ? Util.sglCurrentTranItems
                                    .getProdName() : "", trans.getAmount(), trans.getAmountOther(), Util.currentTranItems,
                            (bitmap == null) ? null : ProcessingManager.convertImageTo64Base(bitmap));
                }

                // An "MTrx" of "0" is a refusal, and its error code is kept in strResponseCode. A
                // missing value is reported as host error "ME". Any other value becomes mTrxId.
                mTrxId = hashResult.get("MTrx");

                if (mTrxId != null) {
                    if (mTrxId.equals("0")) {
                        Log.i(TAG, "mtrx 0");
                        strResponseCode = hashResult.get("errorCode");
                        strResponseMessage = "";

                        Log.i(TAG, "Order Processing Failed");
                        TransactionFailed();
                    } else {
                        Log.i(TAG, "mTrxId is " + mTrxId);
                        buildMpayBalMessage();
                    }
                } else {
                    strResponseCode = "ME";
                    strResponseMessage = "MPay Host Error.";

                    Log.i(TAG, "Order Processing Failed");
                    TransactionFailed();
                }

            }
        });
        thread.start();
    }

    /**
     * Fetches the gateway trace number for tranToReverse on a new thread. A reply goes to
     * prepareReversalMessage. No reply marks the record "RR", stores it and reconnects, so the
     * gateway handshake starts over.
     */
    private void initGetTraceNo() {
        Thread thread = new Thread() {
            public void run() {
                String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.getTraceNoURL);
                Log.i(TAG, "url is " + url);

                if (url == null || url.length() == 0) {
                    strResponseMessage = "MPay Host Error";
                    TransactionFailed();
                } else {
                    Log.i(TAG, "tran is " + trans + " with subtype " + Util.currentTranObj.getSubType());

                    android.provider.Settings.System.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);

                    // The lookup key is the stored reference of the record being reversed, so
                    // buildReversalMessage must set tranToReverse before this runs.
                    HashMap<String, String> hashResult = WebServiceManager.getTraceNo(tranToReverse.getmTrxId(), url);

                    if (hashResult.get("retrieveTraceNumberReturn") != null) {
                        if (hashResult.get("retrieveTraceNumberReturn").length() > 0) {
                            Log.i("", "traceNo is " + hashResult.get("retrieveTraceNumberReturn"));
                        }

                        // An empty trace number is still passed on; ParseReversalMessage then
                        // sends "000000".
                        prepareReversalMessage(hashResult.get("retrieveTraceNumberReturn"));
                    } else {
                        Log.i("", "getTraceNo failed");
                        tranToReverse.setResponseCode("RR");

                        // update status and move on
                        new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

                        // make sure have another socket running
                        close();

                        connecToKernel();
                    }
                }
            }

        };
        thread.start();
    }

    /**
     * Reads the "port_indicator" string from the private preference file of the same name, or ""
     * when it is unset.
     */
    public String getPortIndicator() {
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("port_indicator", Context.MODE_PRIVATE);
        return preferences.getString("port_indicator", "");
    }

    /**
     * Posts the terminal id and device id as JSON to the IP/port config URL. A reply holding both
     * "configIP" and "configPort" stores them and calls connecToKernel again. An error, an empty
     * reply or a missing key fails the payment.
     */
    private void IONConfigIPPortRequest() {
        Log.i(TAG, "ION Config IP Port REQUEST");
        String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.iPPorturl);
        Log.i(TAG, "URL IS " + url);

        Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
        String UDID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        JsonObject json = new JsonObject();

        json.addProperty("mpaytid", merchant.getTerminalId());
        json.addProperty("UUID", UDID);

        Log.i(TAG, "REQUEST = " + json.toString());

        // The request runs asynchronously, so its callback can run after this method has returned;
        // the next connection attempt is made from the callback.
        new ConnectUtil()
                .with(getApplicationContext())
                .load(url)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        if (e != null) {
                            e.printStackTrace();
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else if (result == null) {
                            strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
                            TransactionFailed();
                        } else {
                            JsonObject jsonObject = (JsonObject) result;
                            Log.i(TAG, "RESPONSE = " + jsonObject.toString());

                            if (jsonObject.has("configIP") &&
                                    jsonObject.has("configPort")) {
                                configIP = jsonObject.get("configIP").getAsString();
                                configPort = jsonObject.get("configPort").getAsString();
                                connecToKernel();
                            } else {
                                strResponseMessage = "INVALID CONFIG RESPONSE";
                                TransactionFailed();
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Opens the gateway socket once a host and port are known; the TCPClient callback routes each
     * reply by the flags set when its request went out. Without config it requests one, retrying
     * until configRetries reaches the limit.
     */
    protected void connecToKernel() {
        Log.i(TAG, "connectokernel");


        if (configIP != null && configPort != null &&
                !configIP.isEmpty() && !configPort.isEmpty()) {
            Log.i(TAG, "Config Setup Complete. IP = " + configIP + ", Port = " + configPort);
            Thread thread = new Thread() {
                public void run() {

                    // The client is created and run on this thread, so mTcpClient.run() keeps the
                    // thread busy with the connection. Replies arrive through messageReceived.
                    mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {

                        @Override
                        public void messageReceived(String localMessage, byte[] byteMesssage) {
                            Log.i(TAG, "gateway message: " + localMessage);

                            // The first three characters of each reply are dropped before
                            // matching, so the checks below see only the body.
                            final String message = localMessage.substring(3);
                            // A "reversal" prompt from the gateway starts buildReversalMessage,
                            // which reverses a pending record or, if there is none, places the
                            // order.
                            if (message.equals("reversal")) {
                                Log.i(TAG, "call reversal");
                                buildReversalMessage();
                            } else if (isReversalMade) {
                                // Reversal reply. Codes "00" and "RR" both store the record and
                                // send a confirm; "00" is first rewritten to "RR". Any other code
                                // stores the record, shows failure, confirms and uploads the log.
                                // After a confirmed reversal, isConnected or isVoid triggers a
                                // reconnect so the gateway can prompt again and the sale
                                // continues.
                                Log.i(TAG, "Reversal response");
                                tranToReverse = driver.parseMessage(message, MessageParams.MPAY, 0, tranToReverse);
                                isReversalMade = false;

                                if (tranToReverse.getResponseCode().equals("00")) {
                                    tranToReverse.setResponseCode("RR");
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

                                    hashMapConfirm = ParseConfirmMessage(tranToReverse);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));

                                    // Here the confirm is sent directly on the socket thread.
                                    // Other branches use sendMessage, which starts a new thread.
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    if (mTcpClient != null) {
                                        mTcpClient.sendMessage(full_message);
                                    }

                                    // close followed by connecToKernel drops this socket and opens
                                    // a fresh one with the stored host and port. Without either
                                    // flag, the flow ends on the success screen.
                                    if (isConnected || isVoid) {
                                        close();
                                        connecToKernel();
                                    } else {
                                        ProcessSuccess();
                                    }

                                } else if (tranToReverse.getResponseCode().equals("RR")) {
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

                                    hashMapConfirm = ParseConfirmMessage(tranToReverse);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    if (mTcpClient != null) {
                                        mTcpClient.sendMessage(full_message);
                                    }

                                    if (isConnected || isVoid) {
                                        close();
                                        connecToKernel();
                                    } else {
                                        ProcessSuccess();
                                    }


                                } else {
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

                                    strResponseMessage = (tranToReverse.getBankStatusInfo() != null) ? tranToReverse.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
                                    ProcessFailed();

                                    hashMapConfirm = ParseConfirmMessage(tranToReverse);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    sendMessage(full_message);

                                    // The failed record is kept for upload. The upload starts 1.5
                                    // seconds later on the main looper, after the confirm has been
                                    // queued.
                                    Util.transToUpload = tranToReverse;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    initUploadLog();
                                                }
                                            }, 1500);
                                        }
                                    });
                                }
                            } else if (isVoidMade) {
                                Log.i(TAG, "Void response");
                                // Void reply. On "00" or "VS", the original sale (found by the
                                // void's origin id) is marked "VS", and both records are stored
                                // before the confirm is sent.
                                trans = driver.parseMessage(message, MessageParams.MPAY, 0, trans);
                                isVoidMade = false;

                                if (trans.getResponseCode().equals("00") || trans.getResponseCode().equals("VS")) {
                                    MasterTrans saleTran = new MasterTrans(getApplicationContext()).selectMasterTransById(trans.getOriginId());
                                    saleTran.setResponseCode("VS");
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(saleTran);
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

                                    hashMapConfirm = ParseConfirmMessage(trans);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");

                                    ProcessSuccess();

                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header,
                                            (short) header.length(), "");
                                    sendMessage(full_message);
                                } else {
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

                                    strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
                                    ProcessFailed();

                                    hashMapConfirm = ParseConfirmMessage(trans);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    sendMessage(full_message);

                                    Util.transToUpload = trans;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    initUploadLog();
                                                }
                                            }, 1500);
                                        }
                                    });
                                }

                            } else if (processingResponse) {
                                Log.i(TAG, "mpaybalance response from gateway");
                                // Sale reply. Clearing processingResponse here stops the 90-second
                                // timeout from failing the sale later. Both outcomes store the
                                // record and send an encrypted confirm.
                                trans = driver.parseMessage(message, MessageParams.MPAY, 0, trans);
                                processingResponse = false;

                                if (trans.getResponseCode().equals("00")) {
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

                                    hashMapConfirm = ParseConfirmMessage(trans);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    requestBuilder.isAPDUEncrypted(true);
                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    sendMessage(full_message);

                                    // Only approved sales are uploaded on this path. The upload
                                    // runs 1.5 seconds later, while the success screen is shown
                                    // right away.
                                    Util.transToUpload = trans;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    initUploadLog();
                                                }
                                            }, 1500);
                                        }
                                    });

                                    TransactionSuccess();
                                } else {
                                    new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

                                    hashMapConfirm = ParseConfirmMessage(trans);
                                    RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                                    requestBuilder.setPosEntryMode("mpayconfirm");
                                    requestBuilder.isAPDUEncrypted(true);

                                    String header = requestBuilder.buildMessage();
                                    Log.i(TAG, "Request Message: " + convertHexToString(header));
                                    byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
                                    sendMessage(full_message);

                                    // The failure text is the bank status info or, if that is
                                    // null, the MPAY-INFO value in Util.hashData.
                                    strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
                                    TransactionFailed();
                                }

                            }
                        }
                    }, configIP, configPort, getApplicationContext());

                    // connect to the server
                    mTcpClient.run();

                }

            };
            thread.start();
        } else {
            // The post-increment compares the old count. Calls that see 0, 1 and 2 request config;
            // the fourth call without config fails with "CONFIG RETRIES EXCEEDED".
            if((configRetries++) >= 3) {
                Log.i(TAG, "Config Request Retries Exceeded.");
                strResponseMessage = "CONFIG RETRIES EXCEEDED";
                TransactionFailed();
            } else {
                Log.i(TAG, "No Config. Requesting New Config. " + configRetries);
                IONConfigIPPortRequest();
            }
        }
    }

    /**
     * Sends on a new thread, so callers on the main thread do no network work. If mTcpClient is
     * null, the NullPointerException is caught and the message is dropped.
     */
    protected void sendMessage(final byte[] message) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // sends the message to the server
                    mTcpClient.sendMessage(message);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /**
     * Stops the client and clears the field. A later connecToKernel builds a new client, and
     * sendMessage drops anything sent in between.
     */
    protected void close() {
        Log.i(TAG, "mtcpclient is" + mTcpClient);
        if (mTcpClient != null) {
            mTcpClient.stopClient();
            mTcpClient = null;
        }

    }

    /**
     * Parses a virtual MOTO QR of the form "mpay888;token;maskedpan;name;cardtype;key". The prefix
     * and its ';' (char 59) are removed first. With fewer than five fields remaining, an empty map
     * is returned. The entries from split are never null, so each field
     * takes the element as it is.
     */
    private HashMap parseVirtualMoto(String content) {
        HashMap<String, String> hash = new HashMap<String, String>();

        String delimeter = Character.toString((char) 59);

        // Every occurrence of the prefix followed by ';' is removed, so the split below starts at
        // the token field.
        content = content.replace("mpay888" + delimeter, "");
        String[] message = content.split(delimeter);
        if (message.length < 5) {
            return hash;
        }
        hash.put("token", (message[0] != null) ? message[0] : "");
        hash.put("maskedpan", (message[1] != null) ? message[1] : "");
        hash.put("customername", (message[2] != null) ? message[2] : "");
        hash.put("cardtype", (message[3] != null) ? message[3] : "");
        hash.put("key", (message[4] != null) ? message[4] : "");

        // The CV token wraps the stripped payload as "MPAY-CVTOKEN;<payload>;", and its length is
        // sent as text. The value is at least 14 characters long, so the single zero added below
        // always gives three digits up to 999; a length of 45 becomes "045".
        String cvtoken_value = "MPAY-CVTOKEN" + delimeter + content + delimeter;
        String cvtoken_len = Integer.toString(cvtoken_value.length());

        if (cvtoken_len.length() < 3)
            cvtoken_len = "0" + cvtoken_len;

        String.format("%012.0f", trans.getAmount() * 100);
        String.format("%012.0f", trans.getAmountOther() * 100);

        // prkey is the fifth field, read again and left-padded with zeros to 20 characters, so
        // "12345" becomes fifteen zeros followed by "12345". Longer keys are left as they are.
        String prkey = "";

        try {
            prkey = content.split(delimeter)[4];
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        while (prkey.length() < 20)
            prkey = "0" + prkey;

        Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
        Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);

        String cardtype = "";
        // Card code "VC" selects the first label, and any other code selects the second. The
        // chosen label is used for both app label and card type.
        if (hash.get("cardtype").equals("VC"))
            cardtype = "VISA CREDIT";
        else
            cardtype = "MASTER CREDIT";

        // EMV fields are set to "-", so calculateBitMap counts them as present in the confirm
        // message.
        trans.setAid("-");
        trans.setAccountType("-");
        trans.setAc("-");
        trans.setTvr("-");
        trans.setAppLabel(cardtype);
        trans.setMaskedCardNo(hash.get("maskedpan"));
        // Each X in the masked PAN becomes '*', so "123456XXXXXX1234" becomes "123456******1234".
        trans.setMaskedCardNo(trans.getMaskedCardNo().replace("X", "*"));
        trans.setCardName(hash.get("customername"));
        trans.setCardType(cardtype);
        trans.setConfigName("ACQUIRER");
        trans.setIsr("");

        trans.setReadMode("05");
        // Response code "99" marks the record as pending. When the gateway asks,
        // buildReversalMessage reverses a record with "99", so a sale whose reply never arrives is
        // reversed on a later connection.
        trans.setResponseCode("99");
        trans.setResponseMessage("Pending");
        trans.setTerminalId(merchant.getTerminalId());
        trans.setTranId("000000");
        trans.setTraceNo("000000");
        trans.setSaleDateTime(new Date());
        trans.setmTrxId(mTrxId);
        trans.setProtocol("0");
        trans.setOriginId("000000");

        // The virtual MOTO request fixes type "0200", subtype "00" and mode "07". It carries the
        // CV token and padded key in place of the token and PAN fields that parseQrMessage sends.
        hash.put("MPAY-SEQ", "001");
        hash.put("MPAY-PRKEY", prkey);
        hash.put("MPAY-CVTOKENLEN", cvtoken_len);
        hash.put("MPAY-CVTOKEN", cvtoken_value);
        hash.put("MPAY-TID", (merchant.getTerminalId() != null) ? merchant.getTerminalId() : null);
        hash.put("MPAY-MID", (bank.getMdexMid() != null) ? bank.getMdexMid() : null);
        hash.put("MPAY-TRID", "000000");
        hash.put("MPAY-REFID", mTrxId);
        hash.put("MPAY-ORIGTRID", "000000");
        hash.put("MPAY-TT", "0200");
        hash.put("MPAY-SUBTT", "00");
        hash.put("MPAY-AMT", String.format("%.2f", mpayAmount));
        hash.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
        hash.put("MPAY-STATUS", "00");
        hash.put("MPAY-MODE", "07");

        return hash;
    }

    /**
     * Parses a regular QR "token;maskedpan;name;cardtype;key", fills trans and builds the "001"
     * sale request with mode "05". On a parse error it shows a dialog that restarts the camera
     * scan and returns an empty map.
     */
    private HashMap parseQrMessage(String content) {
        HashMap<String, String> hash = new HashMap<String, String>();

        try {
            // With fewer than five fields, message[4] throws and control lands in the catch below.
            String[] message = content.split(";");
            hash.put("token", (message[0] != null) ? message[0] : "");
            hash.put("maskedpan", (message[1] != null) ? message[1] : "");
            hash.put("customername", (message[2] != null) ? message[2] : "");
            hash.put("cardtype", (message[3] != null) ? message[3] : "");
            hash.put("key", (message[4] != null) ? message[4] : "");

            // The token sent on is the first four fields, each followed by ';', for example
            // "T;P;N;C;". The key goes separately as MPAY-PRKEY, padded to 20 digits.
            String emToken = hash.get("token") + ";" + hash.get("maskedpan") + ";" + hash.get("customername") + ";" + hash.get("cardtype") + ";";

            String prkey = hash.get("key");
            while (prkey.length() < 20)
                prkey = "0" + prkey;

            // A non-empty item list is saved again with the new order id. An empty list stores the
            // single-product item with it instead. When the list is null, nothing is stored.
            if (Util.currentTranItems != null) {
                if (Util.currentTranItems.size() > 0) {
                    Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
                    for (SaleTranItems item : Util.currentTranItems) {
                        item.setOrderId(mTrxId);
                        new SaleTranItems(getApplicationContext()).updateTranItemsData(item);
                        Log.i("Return value", "Return: " + new SaleTranItems(getApplicationContext()).updateTranItemsData(item));
                    }
                } else {
                    Log.i(TAG, "insert single product");
                    // This branch expects Util.sglCurrentTranItems to be set whenever the item
                    // list is empty.
                    Util.sglCurrentTranItems.setOrderId(mTrxId);
                    new SaleTranItems(getApplicationContext()).addSaleTranData(Util.sglCurrentTranItems);

                }
            }

            Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
            Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);

            trans.setAppLabel(hash.get("cardtype"));
            trans.setMaskedCardNo(hash.get("maskedpan"));
            trans.setCardName(hash.get("customername"));
            trans.setCardType(hash.get("cardtype"));
            trans.setConfigName("ACQUIRER");
            trans.setIsr("");

            trans.setReadMode("05");
            trans.setResponseCode("99");
            trans.setResponseMessage("Pending");
            trans.setTerminalId(merchant.getTerminalId());
            trans.setTranId("000000");
            trans.setTraceNo("000000");
            trans.setSaleDateTime(new Date());
            trans.setmTrxId(mTrxId);
            trans.setProtocol("0");
            trans.setOriginId("000000");

            hash.put("MPAY-SEQ", "001");
            hash.put("MPAY-PROJ", "03004");
            // The key is non-null once parsing reaches this point, so MPAY-KEYP is "Y" on this
            // path.
            hash.put("MPAY-KEYP", (hash.get("key") != null) ? "Y" : "N");
            hash.put("MPAY-PRKEY", (prkey != null) ? prkey : null);
            hash.put("MPAY-MDKEYID", "00");
            // The token length is three zero-padded digits, so a 24-character token gives "024".
            hash.put("MPAY-EMTOKENLEN", (emToken != null) ? String.format("%03d", emToken.length()) : "000");
            hash.put("MPAY-EMTOKEN", (emToken != null) ? emToken : null);
            hash.put("MPAY-TID", (merchant.getTerminalId() != null) ? merchant.getTerminalId() : null);
            hash.put("MPAY-MID", (bank.getMdexMid() != null) ? bank.getMdexMid() : null);
            hash.put("MPAY-TRID", (trans.getTraceNo() != null) ? trans.getTraceNo() : "000000");
            hash.put("MPAY-REFID", (mTrxId != "") ? mTrxId : "00");
            hash.put("MPAY-ORIGTRID", (trans.getOriginId() != null) ? trans.getOriginId() : "000000");
            // Type and subtype come from the shared transaction copied in initView.
            hash.put("MPAY-TT", (trans.getTranType() != null) ? trans.getTranType() : null);
            hash.put("MPAY-SUBTT", (trans.getSubType() != null) ? trans.getSubType() : null);
            hash.put("MPAY-AMT", String.format("%.2f", mpayAmount));
            hash.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther));
            hash.put("MPAY-STATUS", "00");
            hash.put("MPAY-MODE", "05");
        } catch (Exception ex) {
            Log.e("", "exception caught" + ex.toString());
            // Partly filled entries are removed, so the caller sees an empty map and reports a
            // wrong QR format. The dialog's OK button reopens the scanner.
            hash.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            MpayProcessing.this);
                    alert.setTitle("");
                    alert.setMessage("Wrong QR Format. Please try again.");
                    alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            qrCallingThroughCamera();
                        }
                    });
                    alert.show();
                }
            });

        }
        return hash;
    }

    /**
     * Parses the QR, stores the pending record, builds and sends the encrypted sale request, and
     * arms a 90-second timeout. An empty parse result fails the payment with "WRONG QR FORMAT" and
     * sends nothing.
     */
    private void buildMpayBalMessage() {
        if (isVirtualMOTO) {
            hashMapQR = parseVirtualMoto(this.contents);
        } else {
            hashMapQR = parseQrMessage(this.contents);
        }

        if (hashMapQR != null && !hashMapQR.isEmpty()) {
            // The record is added with the parser's response code "99" before sending, so it can
            // be found and reversed if no reply arrives.
            new MasterTrans(getApplication()).addMasterTransData(trans);
            RequestBuilder requestBuilder = new RequestBuilder(hashMapQR);

            if (isVirtualMOTO) {
                requestBuilder.setPosEntryMode("07");
            } else {
                requestBuilder.setPosEntryMode("05");
            }

            requestBuilder.isAPDUEncrypted(true);
            String header = requestBuilder.buildMessage();
            Log.i(TAG, "Request Message: " + convertHexToString(header));

            byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
            // The flag is set before the send, so a fast reply is still routed to the sale branch
            // of the socket handler.
            processingResponse = true;
            sendMessage(full_message);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If no sale reply has cleared processingResponse after 90 seconds, the sale
                    // is marked "99" and shown as "Unable to go online". The flag itself stays
                    // set.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (processingResponse) {
                                trans.setResponseCode("99");
                                strResponseMessage = "Unable to go online";
                                TransactionFailed();
                            }
                        }
                    }, 90000);
                }
            });
        } else {
            trans.setResponseCode("99");
            strResponseMessage = "WRONG QR FORMAT";
            TransactionFailed();
        }
    }

    /**
     * Sets isReversalMade so the next reply is handled as a reversal, stores the trace number on
     * tranToReverse, and sends the unencrypted reversal request with entry mode "05".
     */
    private void prepareReversalMessage(String traceNo) {
        isReversalMade = true;
        tranToReverse.setTraceNo(traceNo);

        RequestBuilder requestBuilder = new RequestBuilder(ParseReversalMessage());
        requestBuilder.setPosEntryMode("05");
        requestBuilder.isAPDUEncrypted(false);
        String header = requestBuilder.buildMessage();
        Log.i(TAG, "Request Message: " + convertHexToString(header));

        byte[] full_message = requestBuilder.buildEncRequestHeader(header, (short) header.length(), "");
        sendMessage(full_message);
    }

    /**
     * Decides what happens when the gateway sends "reversal". The first stored record with
     * response code "99" is reversed, or else the first with "88", and a trace of "000000" is
     * looked up first. With no such record the order is placed, but only when isConnected or
     * isVoid is set.
     */
    private void buildReversalMessage() {
        tranToReverse = new MasterTrans(getApplicationContext());

        // The lookup runs twice, once for the count and once to fetch the record.
        if (tranToReverse.getMasterTransDataByResponseCode("99").size() > 0) {
            Log.i(TAG, "99 trans");
            isReversalAvailable = true;
            tranToReverse = tranToReverse.getMasterTransDataByResponseCode("99").get(0);

            // check if have trace no or not
            if (tranToReverse.getTraceNo().equals("000000")) {
                Log.i(TAG, "getTraceNo");
                initGetTraceNo();
            } else {
                Log.i(TAG, "prepare reversal message");
                prepareReversalMessage(tranToReverse.getTraceNo());
            }

        } else if (tranToReverse.getMasterTransDataByResponseCode("88").size() > 0) {
            Log.i(TAG, "88 trans");
            isReversalAvailable = true;
            tranToReverse = tranToReverse.getMasterTransDataByResponseCode("88").get(0);

            // check if have trace no or not
            if (tranToReverse.getTraceNo().equals("000000")) {
                Log.i(TAG, "getTraceNo");
                initGetTraceNo();
            } else {
                Log.i(TAG, "prepare reversal message");
                prepareReversalMessage(tranToReverse.getTraceNo());
            }

        } else {
            Log.i(TAG, "trans flow");
            if (isConnected || isVoid) {
                initOrderProcessing();
            }
        }
    }

    /**
     * Starts the upload of Util.transToUpload when it has a reference and the kernel status URL is
     * configured; otherwise it only logs.
     */
    private void initUploadLog() {
        if (Util.transToUpload != null && Util.transToUpload.getmTrxId() != null) {
            Log.i("Upload Log", Util.transToUpload.getmTrxId());
            String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.kernelStatusInfoURL);

            if (url != null) {
                new WebServiceDownloadTask().execute(url);
            } else {
                Log.i("Upload Log", "Failed. URL Not Found.");
            }

        }
    }

    /**
     * Offers a loyalty award after an approved sale. YES keeps the sale amount, clears the shared
     * sale state, starts a new shared transaction of type "001" with the loyalty name type, and
     * opens RedeemSelectActivity with "TransType" set to "loyaltyaward". NO ends with
     * clearAndExit.
     */
    public void awardOnPurchase() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage("Do you want to proceed award?");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The amount is read before Util.currentTranObj is cleared just below.
                awardAmount = Util.currentTranObj.getAmount();

                Util.currentTranItems = null;
                Util.currentTranObj = null;
                Util.multipleProdTotal = 0.00;
                Util.sglCurrentTranItems = null;
                Util.isUrlScheme = false;
                SaleTranItems tranitems = new SaleTranItems(mContext);
                tranitems.deleteAllCurrentTranData("");

                // The new shared transaction holds only the amount and type codes; the next screen
                // works from it.
                Util.currentTranObj = new MasterTrans();
                Util.currentTranObj.setAmount(awardAmount);
                Util.currentTranObj.setTranType("001");
                Util.currentTranObj.setSubType("00");
                Util.currentTranObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_LOYALTY);

                transType = "loyaltyaward";
                Intent intent = new Intent(MpayProcessing.this, RedeemSelectActivity.class);
                intent.putExtra("TransType", transType);
                startActivity(intent);
                finish();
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
}

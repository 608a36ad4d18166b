/*
 * Runs one MBB ORS transaction across the screen, the Bluetooth card reader and the host link. The
 * transaction is a balance check, a redemption with subtype 01, 12, 22, 33 or 43, or a void.
 * onCreate reads the intent extras. A worker thread then waits for the reader, fetches the KSN and
 * asks the validate web service for the application-selection mode. The card then goes through
 * power-on, application selection, PIN, and the first and second GENERATE AC commands. Each reader
 * reply travels two ways: btHandler pushes it into dataSync, releasing the exchangeVngCmd waiting
 * on a worker thread, and posts it on the EventBus so onEvent hands it to checkResp. Host traffic
 * goes through the TCPClient that connecToKernel opens, and stored transactions left with response
 * code 99 or 88 are reversed before order processing starts. The boolean stage flags, trans,
 * tranToReverse and strResponseMessage are shared by all these threads, and each flag must be set
 * before the command whose reply it claims is sent.
 */
package mpay.apps.mbbors;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.bluetooth.BTService;
import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.signature.DrawingBrush;
import mpay.apps.socket.TCPClient;
import mpay.apps.util.Util;
import android.provider.Settings;
import java.math.BigInteger;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.webservices.WebServiceManager;
import com.google.gson.JsonObject;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.helper.EMV;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.SaleTranItems;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.util.StringTokenizer;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.pinpad.PinPadProcessing;
import java.util.Random;
import mpay.apps.helper.CTPayDataHandler;
import android.net.Uri;
import android.os.AsyncTask;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;

/**
 * Activity that runs an MBB ORS card payment on either the MP200 reader (Util.isMP200) or the
 * VngCmd link, and builds and sends the void, confirm and reversal messages for the host. Pin-pad
 * commands go out through the shared connection, and replies come back through dataSync. Which
 * stage is active is tracked by the boolean flags below, and checkResp routes each reader reply
 * by those flags.
 */
public class MBBORSProcessing extends Activity implements View.OnClickListener{
	
	/**
	 * Application context used when printing receipts. initData sets it only when a tranType extra
	 * was passed, and the time-out and decline reversal threads set it again before reversing.
	 */
	Context mContext;
	private LinearLayout TranxSummary;
	/**
	 * isConnect turns true once the reader answers the KSN request. The reversal-reply handler
	 * reads it, together with isVoid, to choose between showing the summary and closing and
	 * reopening the host link.
	 */
	private boolean isConnect, isProcessing;
	
	/**
	 * transaction info
	 */
	private TextView  amountTV, statusTV;
	private ImageView statusIV;
	private AnimationDrawable statusAD;
	private Button btnStartPay;
	
	
	/**
	 * The dialog last shown by onOptionsItemSelected, kept so the next menu press dismisses it
	 * before building another one.
	 */
	private AlertDialog alert;
	/**
	 * Static, so every instance shares one link. It starts as Util.connection when the class
	 * loads; deviceChecking builds a new Connection with btHandler only when it is still null.
	 */
	private static Connection mConnection = Util.connection;
	
	/**
	 * Replaces the static gift code that all instances share. initData overwrites it from the
	 * "code" extra, or with null when that extra is missing, so a value set before the activity
	 * starts does not survive onCreate.
	 */
	public static void setCode(String code) {
		MBBORSProcessing.code = code;
	}

	public static String getCode() {
		return code;
	}
	
	/**
	 * Static hand-off point between the main-looper handler and exchangeVngCmd. Each exchange
	 * clears it before sending, and dispatchMessages pushes the next reader bytes, or null on a
	 * send error, into it.
	 */
	private static DataSync dataSync = new DataSync();
	/**
	 * Card data taken from the reader TLV. A non-null track2 is what turns MPAY-GOTTRACK to "Y" in
	 * the request maps. The pinBlock field is filled from the 0x52 pay-auth reply, not from the
	 * EP10 PIN reply, which only fills a local of the same name.
	 */
	private String pan, track2, pinBlock;
	private static String code;
	
	/**
	 * Amount text from the "totalAmount" extra. It is shown as given and parsed with
	 * Double.parseDouble into the transaction amount, so text that is not a number throws at that
	 * point.
	 */
	protected String totalAmount;
	/**
	 * These three are only ever set to zero, in initTransaction. hexAmount therefore encodes zero,
	 * and every cash-back test in this class takes its no-cash-back branch.
	 */
	private double mpayAmount, mpayAmountOther, mpayCashBack;

	/**
	 * Set by the two-minute online timer when no host reply came. A declining 0x54 reply then
	 * skips the confirm message and shows TIME OUT, and that display clears the flag again.
	 */
	private boolean isTimeOut;
	/**
	 * True from sending the online request of an mbbors sale until its host reply arrives. The
	 * host handler clears it before parsing, so the two-minute timer can tell a reply that came
	 * from one that never did.
	 */
	private boolean PayFirstGenACResponse;
	private Intent intent;
	// for KernelDriver
	protected KernelDriver driver;
	/**
	 * The transaction being built and stored. initData may swap it for Util.currentTranObj, and
	 * each host reply replaces it with the object returned by KernelDriver.parseMessage.
	 */
	private MasterTrans trans;

	private static final String TAG = MBBORSProcessing.class.getName();

	//For Transaction Log
	private ArrayList<MasterTrans> Tracelog;
	private String aid;
	private LinearLayout amountLL;
	private String appLabel;
	private String atrString;
	private int atr_length;
	/**
	 * Set when the online request is a balance check, so the next host line is parsed as its
	 * answer rather than as a sale reply.
	 */
	private boolean balanceInquiry;
	private String cardHolderName;
	private boolean clearScreen;
	private String configIP;
	private String configPort;
	/**
	 * When set, the next non-EMV reader reply is read as a contactless entry-mode report, and the
	 * flag is cleared on that reply.
	 */
	private boolean contactlessFlow;
	private boolean contactlessParseFailed;
	/**
	 * Hex text of the TLV data in the first GENERATE AC reply, handed to ParseChipAndPinMessage to
	 * build the online request.
	 */
	private String field55;
	/**
	 * The text after the KM40 prefix of the KSN reply. It is sent as MPAY-KSN and is the fallback
	 * for MPAY-PBKSN when no PIN KSN was captured.
	 */
	private String fullKsn;
	/**
	 * Routes the next non-EMV reply to the KSN branch of checkResp. The flag shares its name with
	 * the two getKSN methods.
	 */
	private boolean getKSN;
	private LinearLayout giftCodeLL;
	private HashMap<String, String> hashMapChipAndPin;
	private HashMap<String, String> hashMapConfirm;
	private HashMap<String, String> hashMapMagSwipe;
	private String hexAmount;
	/**
	 * Turned on when validation succeeds with an empty errorDesc, and off when the errorDesc holds
	 * text.
	 */
	private boolean isApduEncrypted;
	private boolean isCardCheck;
	/**
	 * While set, non-EMV replies are read as card-position reports. A report of position "0"
	 * unregisters this activity and resets the reader screen.
	 */
	private boolean isCardRemove;
	private boolean isCheckBalance;
	private boolean isContactless;
	private boolean isContactless_MS;
	/**
	 * With isMP200PaymentRequest, selects which branch of ProcessMP200Response interprets the
	 * polled result. PaySecGenAC sets it before continuing the payment.
	 */
	private boolean isContinuePayment;
	private boolean isKSNProcessing;
	private boolean isMP200PaymentRequest;
	/**
	 * isPayAuth, isPayStart and the GENERATE AC flags mark the card stage in progress. Each is set
	 * before its command is sent and cleared by the reply that ends the stage.
	 */
	private boolean isPayAuth;
	private boolean isPaySecGenAC;
	private boolean isPayStart;
	/**
	 * Records that a PIN was entered. onClick uses it to give Util.cvm the value 1 and open the
	 * e-mail receipt screen instead of the signature screen.
	 */
	private boolean isPinSuccess;
	private boolean isReversalAvailable;
	/**
	 * True from sending a reversal until its host reply arrives. The reply handler and the
	 * two-minute reversal timer both test it.
	 */
	private boolean isReversalMade;
	/**
	 * isVoid selects the void path, set in initTransaction. isVoidMade is raised just before the
	 * void request is sent, so the host handler parses the next line as its answer.
	 */
	private boolean isVoid;
	private boolean isVoidMade;
	/**
	 * Set for a void when the first project's logo URL contains the substring checked in
	 * initTransaction.
	 */
	private boolean isVoidNeedSendLocation;
	private boolean isWaitingMP200Response;
	/**
	 * KSN text passed to the validate web service: fullKsn without its last five characters.
	 */
	private String ksn;
	/**
	 * One client per connecToKernel call. close() and onDestroy stop it and set it to null, and
	 * sendMessage reads it from its own threads.
	 */
	private TCPClient mTcpClient;
	/**
	 * Order id returned by order processing. It goes into MPAY-REFID, onto the sale items, and is
	 * the id used by uploadLocation.
	 */
	private String mTrxId;
	private boolean magswipeResponse;
	private boolean multipleApplication;
	private String pbKsn;
	/**
	 * PIN block format placed in MPAY-FORMATPB; initData sets it to "00".
	 */
	private String pinBlockFormat;
	private LinearLayout priRedeemPointLL;
	private LinearLayout quantityLL;
	private LinearLayout redeemValueLL;
	/**
	 * Raised by each reversal sent. Once a failed reversal reply finds it above 3, the record is
	 * marked RR and the flow moves on.
	 */
	private int reversal_counter;
	private LinearLayout suppRedeemPointLL;
	private LinearLayout totalRedeemPointLL;
	/**
	 * The stored transaction currently being reversed. It is loaded by buildReversalMessage or set
	 * to trans by the immediate-reversal threads.
	 */
	private MasterTrans tranToReverse;
	private LinearLayout tranxTypeLL;
	private TextView tvAmount;
	private TextView tvAmountDisplay;
	private TextView tvApprCode;
	private TextView tvCardNo;
	private TextView tvCardholderName;
	private TextView tvGiftCode;
	private TextView tvPriPoint;
	private TextView tvPriRedeemPoint;
	private TextView tvPriRedeemPointDisplay;
	private TextView tvQuantity;
	private TextView tvRedeemValue;
	private TextView tvRedeemValueDisplay;
	private TextView tvSuppPoint;
	private TextView tvSuppRedeemPoint;
	private TextView tvSuppRedeemPointDisplay;
	private TextView tvTotalPoint;
	private TextView tvTotalRedeemPoint;
	private TextView tvTotalRedeemPointDisplay;
	private TextView tvTranxDatetime;
	private TextView tvTranxTitle;
	private TextView tvTranxType;
	private TextView tvValue;
	private LinearLayout valueLL;
	/**
	 * Text shown on the reader while it waits for the card. beginTransaction chooses it from the
	 * tranType and subtype.
	 */
	private String xacAmountString;
	/**
	 * Cleared by onDestroy. After that exchangeVngCmd sends without waiting, and neither
	 * startConnectXAC nor getKSN starts further work.
	 */
	private boolean isContinue = true;
	private boolean isPayFirstGenAC = false;
	/**
	 * Set when a void went through the balance-void service. TransactionFailed then sends nothing
	 * to the reader.
	 */
	private boolean wasMPayBalance = false;
	/**
	 * Defaults to 2. A validate reply whose optInOut is neither empty, "In" nor "Out" leaves this
	 * value unchanged.
	 * 1 picks the candidate whose label is "mccs"; 2 picks a candidate by the retry index.
	 */
	private int appSelection = 2;
	/**
	 * Counts failed power-ons and 0x51 F5/06 replies. The first two failures re-run cardChecking
	 * after a 500 pause; the third sends the transaction to the host without a card read.
	 */
	private int fallback_counter = 0;
	/**
	 * With appSelection 2, a value of 0 answers application selection with index 00 and 1 with
	 * index 01. Nothing in this class changes it from 0.
	 */
	private int retry = 0;
	/**
	 * Compared before it is incremented, so calls that see 0, 1 and 2 each request the host
	 * config, and the call that sees 3 fails with CONFIG RETRIES EXCEEDED.
	 */
	private int configRetries = 0;
	private String cvv = "";
	
	/**
	 * Holds either EMV data or an error message; the other field stays null. onEvent uses a null
	 * errorMsg to tell data events from error events.
	 */
	private static class PinPadEvent {
		public String errorMsg;
		public byte[] emvData;

		/**
		 * Constructor with an error message
		 */
		public PinPadEvent(String errMsg) {
			errorMsg = errMsg;
		}

		/**
		 * Constructor with byte array as a parameter
		 */
		public PinPadEvent(byte[] data) {
			emvData = data;
		}
	}

	/**
	 * Built on the main thread together with the activity, so it runs on the main looper.
	 * Connection delivers reader traffic to it once onCreate has called setHandler.
	 */
	private Handler btHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Connection.MESSAGE_BT_DATA) { // data received from the device
				byte[] bRsp = (byte[]) msg.obj;
				Log.i(TAG, "[RCV] " + bRsp.length + " bytes");
				PinPadEvent pin = new PinPadEvent(bRsp);
				pin.emvData = bRsp;
				// PostData posts the bytes from a new thread, so checkResp runs off the main
				// thread and must go through runOnUiThread to touch views.
				PostData(bRsp);
			} else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
				Log.i(TAG, "BT Send Error");
			}
			// Every message, data or not, also passes through dispatchMessages. That call pushes
			// data bytes into dataSync so a waiting exchangeVngCmd returns.
			dispatchMessages(msg);
		}
	};

 /**
  * Sets the orientation from the landscape resource and wires the shared connection to this
  * activity. It switches the key slot to "5A" when either production flag is set; otherwise the
  * slot stays "59". initData, initView and initTransaction must run in that order, because the
  * later two read tranType and subTranType, which initData fills.
  */
 @Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (getResources().getBoolean(R.bool.landscape)) {
		// Use the tablet/landscape layout
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	} else {
		// Use the portrait/phone layout
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	 ActionBar actionBar = getActionBar();
		actionBar.setTitle("MBB ORS");
	actionBar.setDisplayHomeAsUpEnabled(true);
	setContentView(R.layout.activity_mbbors_processing);
	// The handler is replaced before any command goes out, so reader replies reach this instance's
	// btHandler rather than one left by an earlier activity.
	if (mConnection != null) {
		mConnection.setHandler(btHandler);
		mConnection.setContext(this);
	}
	if (Util.isEMVProduction) { // EMV Config - Production
		keyslot = "5A";
	}
	if (Util.isProduction) { // MP200 Config - Production
		keyslot = "5A";
	}
	initData();
	initView();
	initTransaction();
}
 /**
  * The button's text acts as its state. BACK TO POS only finishes; CONTINUE follows a card sale or
  * balance check; DONE follows a successful void. Under CONTINUE, a URL-scheme launch just
  * finishes. Otherwise isPinSuccess, then the contactless flags, then the fallback decide Util.cvm
  * and the next screen.
  */
 @Override
 public void onClick(View v) {
	 // Published before anything else, because the receipt, e-mail and signature screens read the
	 // shared transaction object.
	 Util.currentTranObj = trans;
	 if(btnStartPay.getText().equals("BACK TO POS")){
		 finish();
	 }else if(btnStartPay.getText().equals("CONTINUE")){
		 // A balance check opens no receipt screen and only offers the customer printout.
		 if(tranType.equalsIgnoreCase("checkbalance")){
			 printWizarCustomerReceipt();
		 }else{
			 if(Util.isUrlScheme){
				 Util.wasUrlScheme = true;
				 finish();
			 }else{
				 // Worked cases without the isMP200 reader: an entered PIN gives cvm 1 and
				 // ReceiptEmail, contactless gives cvm 2 and ReceiptEmail, and neither gives cvm 0
				 // and DrawingBrush for a signature.
				 if(isPinSuccess){
					 if(!Util.isMP200){
						 Util.cvm = 1;
					 }
					 // On a terminal with Util.isWizarPOSTerminal set, the merchant copy prints
					 // here and the customer-copy dialog finishes the activity later. The method
					 // therefore returns before reaching startActivity.
					 if(Util.isWizarPOSTerminal){
						 if(!Util.isUrlScheme){
							 PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
							 printWizarCustomerReceipt();
							 return;
						 }
						 finish();
						 return;
					 } else {
							// With the isMP200 reader, cvm was already set by
							// ProcessMP200Response. A value of 1 or 2 leads to ReceiptEmail and
							// any other value to the signature screen.
							if (Util.isMP200) {
								if (Util.cvm == 1||Util.cvm == 2) {
									intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
								} else {
									intent = new Intent(MBBORSProcessing.this,DrawingBrush.class);
								}
							}else{
								intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
							}
					 }
				 }else if(isContactless || isContactless_MS ){
					 if(!Util.isMP200){
						 Util.cvm = 2;
					 }
					 if(Util.isWizarPOSTerminal){
						 if(!Util.isUrlScheme){
							 PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
							 printWizarCustomerReceipt();
							 return;
						 }
						 finish();
						 return;
					 } else {
					if (Util.isMP200) {
						if (Util.cvm == 1||Util.cvm == 2) {
							intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
						} else {
							intent = new Intent(MBBORSProcessing.this,DrawingBrush.class);
						}
					}else{
						intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
					}
					 }
				 }else{
					 if (Util.isMP200) {
						if (Util.cvm == 1||Util.cvm == 2) {
							intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
						} else {
							intent = new Intent(MBBORSProcessing.this,DrawingBrush.class);
						}
					}else{
						Util.cvm = 0;
						intent = new Intent(MBBORSProcessing.this,DrawingBrush.class);
					}
				 }
				 // intent is assigned on every path that reaches this call; the terminal branches
				 // above return first.
				 startActivity(intent);
				 finish();
			 }
			
		 }
	 }else if(btnStartPay.getText().equals("DONE")){
		 if(Util.isUrlScheme){
			 Util.wasUrlScheme = true;
		 }
		 Util.currentTranObj = trans;
		 Util.cvm = 3;
		 if(Util.isWizarPOSTerminal){
			 if(!Util.isUrlScheme){
				 PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.MERCHANT_COPY);
				 printWizarCustomerReceipt();
			 }else{
				 finish();
			 }
			 
		 }else{
			 Intent intent = new Intent(MBBORSProcessing.this,ReceiptEmail.class);
			 startActivity(intent);
			 finish();
		 }
		
	 }
 }
 /**
  * isContinue is cleared first. Exchanges started by clearScreen then send without waiting, and
  * any connect or KSN step still pending stops.
  */
 @Override
protected void onDestroy() {
	super.onDestroy();
	isContinue = false;
	isProcessing = false;
	// The card-removal branch and TransactionTimeout may already have unregistered this object, so
	// this can be a second call; any exception is only printed.
	try{
		EventBus.getDefault().unregister(this);
	}catch(Exception ex){
		ex.printStackTrace();
	}
	
	try {
		clearScreen();
		
	}catch(Exception ex){
		ex.printStackTrace();
	}
	

	// The host client is stopped one second later on the main looper rather than at once, so
	// sendMessage threads started just before still find it.
	new Handler().postDelayed(new Runnable() {
		@Override
		public void run() {
			if(mTcpClient!=null){
				mTcpClient.stopClient();
				mTcpClient = null;
			}

		}
	},1000);
}
 /**
  * Home acts as Back. Any other item shows a non-cancelable "Not Supported" dialog after
  * dismissing the previous one, and every item is reported as handled.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     switch (item.getItemId()) {
     case android.R.id.home:
     	 onBackPressed();
         break;
     default:
     	if(alert!=null)
         {
             alert.dismiss();
         }
     	
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
     	builder.setCancelable(false); // dialog won't disappear if click outside
     	builder.setTitle("Not Supported");
         builder.setMessage("This feature is currently under development.");
         
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 // Do nothing but close the dialog
             }
         });
         
         alert = builder.show();
     	break;   
     }
     return true;
 }

	/**
	 * "checkbalance", "mbbors" and "void" each drive a flow, a null value fails at once, and any
	 * other value fails as under development.
	 */
	private String tranType;
	private String subTranType;
	private String quantity;
	
   /**
    * Copies the five optional extras, with missing ones becoming null, and builds a fresh
    * MasterTrans. checkbalance maps to type 0100 subtype 00. mbbors maps to 0200, and the subtype
    * is copied only when it is 01, 12, 22, 33 or 43. A void sets neither type nor subtype here.
    */
   private void initData(){
	   Bundle data = getIntent().getExtras();
		if(data.containsKey("tranType")){
			tranType = data.getString("tranType");
		}else{
			tranType = null;
		}
		if(data.containsKey("subTranType")){
			subTranType = data.getString("subTranType");
		}else{
			subTranType = null;
		}
		if(data.containsKey("totalAmount")){
			totalAmount = data.getString("totalAmount");
		}else{
			totalAmount = null;
		}
		if(data.containsKey("code")){
			code = data.getString("code");
		}else{
			code = null;
		}
		if(data.containsKey("quantity")){
			quantity = data.getString("quantity");
		}else{
			quantity = null;
		}
		// Format code sent as MPAY-FORMATPB in every request map.
		pinBlockFormat = "00";
		trans = new MasterTrans(getApplicationContext());
		if(tranType != null){
			if(tranType.equalsIgnoreCase("checkbalance")){
				trans.setTranType("0100");
				trans.setSubType("00");
			}else if(tranType.equalsIgnoreCase("mbbors")){
				trans.setTranType("0200");
				if(subTranType.equalsIgnoreCase("01")){
					trans.setSubType("01");
				}else if(subTranType.equalsIgnoreCase("12")){
					trans.setSubType("12");
				}else if(subTranType.equalsIgnoreCase("22")){
					trans.setSubType("22");
				}else if(subTranType.equalsIgnoreCase("33")){
					trans.setSubType("33");
				}else if(subTranType.equalsIgnoreCase("43")){
					trans.setSubType("43");
				}
			}
			trans.setTranNameType(MasterTrans.TRAN_NAME_TYPE_MBBORS);
			if(totalAmount != null){
				trans.setAmount(Double.parseDouble(totalAmount));
			}
			
			// When the shared current transaction has type 2200, it becomes this activity's trans
			// and later steps write into that same object. Otherwise the new object is published
			// as current. Util.currentTranObj must not be null at this point.
			if ("2200".equals(Util.currentTranObj.getTranType()))
				trans = Util.currentTranObj;
			else
				Util.currentTranObj = trans;
			
			// Set only inside this block, so mContext stays null when no tranType extra was given.
			mContext = getApplicationContext();
		}
		
   }
	
	/**
	 * Binds the status views and the button, then writes the amount label for the subtype.
	 * Subtypes 01 and 22 show MYR and the amount, 12 shows points, and 33 and any other subtype
	 * show fixed labels.
	 */
	private void initView() {
		TranxSummary = (LinearLayout) findViewById(R.id.tranxSummary);
		amountTV = (TextView) findViewById(R.id.mbb_ors_processing_amount_label);
		statusTV = (TextView) findViewById(R.id.mbb_ors_processing_status_label);
		statusIV = (ImageView) findViewById(R.id.mbb_ors_processing_status_iv);
		btnStartPay = (Button) findViewById(R.id.btnStartPay);
		
		if(tranType != null){
			if(tranType.equalsIgnoreCase("checkbalance")){
				amountTV.setText("Check Balance");
			}else if(tranType.equalsIgnoreCase("mbbors")){
				if(subTranType.equalsIgnoreCase("01")){
					amountTV.setText("MYR "+totalAmount);
				}else if(subTranType.equalsIgnoreCase("12")){
					amountTV.setText(totalAmount+" POINT");
				}else if(subTranType.equalsIgnoreCase("22")){
					amountTV.setText("MYR "+totalAmount);
				}else if(subTranType.equalsIgnoreCase("33")){
					amountTV.setText("Gift Code");
				}else{
					amountTV.setText("Hot Deal");
				}
			}
		}
		
	}
	/**
	 * Registers for reader events before anything is sent, so no reply can arrive before onEvent
	 * is reachable. checkbalance and mbbors wait for the reader first. A void skips the reader and
	 * opens the host link, from which buildReversalMessage and initOrderProcessing lead to
	 * buildVoidMessage.
	 */
	private void initTransaction() {

		if(EventBus.getDefault()!=null){
			try{
				EventBus.getDefault().register(this);
			}catch(Exception ex){
				ex.printStackTrace();
			}

		mpayAmount = 0;
		mpayAmountOther = 0;
		mpayCashBack = 0;
		hexAmount = Utility.double2Hex(mpayAmount + mpayAmountOther + mpayCashBack);

		if (tranType == null) {
			transactionFailed("Invalid Transaction Type");
		} else if (tranType.equalsIgnoreCase("checkbalance")) {
			isCheckBalance = true;
			deviceChecking();
		} else if(tranType.equalsIgnoreCase("mbbors")){
			deviceChecking();
		} else if (tranType.equalsIgnoreCase("void")) {
			Log.i(TAG, "void transaction");
			// The label and status for a void come from the subtype, amount and gift code of
			// trans, which initData may have taken over from the shared current transaction.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(trans.getSubType().equalsIgnoreCase("01")){
						amountTV.setText("MYR "+String.format("%.2f",trans.getAmount()));
						statusTV.setText("Voiding Instant Reward");
					}else if(trans.getSubType().equalsIgnoreCase("12")){
						amountTV.setText(String.format("%.2f",trans.getAmount())+" Point");
						statusTV.setText("Voiding Point Redemption");
					}else if(trans.getSubType().equalsIgnoreCase("22")){
						amountTV.setText("MYR "+String.format("%.2f",trans.getAmount()));
						statusTV.setText("Voiding Value Redemption");
					}else if(trans.getSubType().equalsIgnoreCase("33")){
						amountTV.setText(trans.getGiftCode());
						statusTV.setText("Voiding Gift Code Redemption");
					}else{
						amountTV.setText("MYR "+String.format("%.2f",trans.getAmount())+"\n"+trans.getGiftCode());
						statusTV.setText("Voiding Hot Deal Redemption");
					}
				}
			});
			startContactBankAnimation();
			isVoid = true;
			// Only the first ProjectParams row is read. When its logo URL contains the checked
			// substring, the hasData flag of the shared current transaction is copied and
			// isVoidNeedSendLocation is set.
			ProjectParams projectParamsDB = new ProjectParams(MBBORSProcessing.this);
			if(projectParamsDB.getProjectParamsData().get(0).getLogoUrl().contains("mpayocbcmy")){
				trans.setHasData(Util.currentTranObj.isHasData());
				isVoidNeedSendLocation = true;
			}
			connecToKernel();
		} else {
			transactionFailed("Still Under Development");
		}
		}else{
			transactionFailed("Initialization Failed");
		}
	}
	
	/**
	 * Called from the validate thread after a successful check. It picks the text the reader shows
	 * while waiting for the card, then starts the card check. An mbbors subtype outside the five
	 * known ones leaves xacAmountString as it was.
	 */
	private void beginTransaction() {
		if (tranType == null) {
			transactionFailed("Invalid Transaction Type");
		}else if (tranType.equalsIgnoreCase("checkbalance")) {
			xacAmountString = "Check Balance";
			cardChecking();
		}else if (tranType.equalsIgnoreCase("mbbors")) {
			
			if(subTranType.equalsIgnoreCase("01")){
				xacAmountString = "MYR "+totalAmount;
			}else if(subTranType.equalsIgnoreCase("12")){
				xacAmountString = totalAmount+" POINT";
			}else if(subTranType.equalsIgnoreCase("22")){
				xacAmountString = "MYR "+totalAmount;
			}else if(subTranType.equalsIgnoreCase("33")){
				xacAmountString = "Gift Code";
			}else if(subTranType.equalsIgnoreCase("43")){
				xacAmountString = "Hot Deal";
			}
			cardChecking();
		}else
			transactionFailed("Still Under Development");

	}

	/**
	 * Waiting for the link blocks, so it runs on its own thread. The connecting text and animation
	 * are posted to the main thread before the wait of up to 15000 begins.
	 */
	private void deviceChecking() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				if (mConnection == null) {
					mConnection = new Connection(MBBORSProcessing.this, btHandler);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusTV.setText("Connecting Device");
					}
				});
				startConnectingDeviceAnimation();
				startConnectXAC(15000);
			}
		}).start();

	}
	protected String strResponseMessage="";
	/**
	 * Blocks in BTService.waitConnection while the link is down, then reads the state again. If
	 * still unconnected, a dialog lets the user retry on a new thread or leave. Once connected,
	 * the sale time is stamped and three setup commands go out in turn, each waiting up to 1500,
	 * before the KSN request is scheduled.
	 */
	private void startConnectXAC(long timeout) {
		// 3 is the connected state of the Bluetooth service
		if (mConnection.getServiceStatus() != Connection.STATE_CONNECTED) {
			BTService.waitConnection(timeout);
		}
		// After onDestroy, isContinue is false, so a link that comes up late starts nothing.
		if (isContinue) {
			if (mConnection.getServiceStatus() != Connection.STATE_CONNECTED) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(MBBORSProcessing.this).setTitle("Device Not Found").setMessage("Unable to connect XAC, kindly check your XAC or restart XAC.").setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										startConnectXAC(15000);
									}
								}).start();
							}
						}).setNegativeButton("Back to POS", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setCancelable(false).show();
					}
				});

			} else {

				
				// The sale time is stamped here, at connection, and sent to the reader as fourteen
				// digits in yyyyMMddHHmmss form. PaySecGenAC later reformats the same timestamp
				// for the card, and the summary screen shows it.
				trans.setSaleDateTime(new Date());
				DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String dateTime = dateFormatter.format(trans.getSaleDateTime());
				
				exchangeVngCmd(new VngCmd("72"), 1500);
				exchangeVngCmd(new VngCmd("EP51"), 1500);
				exchangeVngCmd(new VngCmd("S4" + dateTime), 1500); // send the sale timestamp
				// runOnUiThread only calls run on the Thread object, on the main thread. The
				// Handler below is therefore bound to the main looper, and getKSN starts 500 later
				// there; getKSN then moves its request to a new thread.
				this.runOnUiThread(new Thread(
						 new Runnable() {
						      @Override
						      public void run() {
						    	  new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											getKSN();
										}
									}, 500); 
						      }
							 }));
			
			}
		}
	}

	/**
	 * Key slot placed in the KM4 and KM5 commands. onCreate switches it to "5A" when
	 * Util.isEMVProduction or Util.isProduction is set.
	 */
	private String keyslot = "59";
	/**
	 * Error code from order processing. It becomes "ME" when the service returned no MTrx value at
	 * all.
	 */
	private String strResponseCode = "";
	/**
	 * The getKSN flag is raised before the request goes out, so checkResp reads the reply as the
	 * KSN answer. The exchange runs on a new thread because it waits up to 3000 for that reply.
	 */
	private void getKSN() {
		if (isContinue) {
			getKSN = true;
			isKSNProcessing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					VngCmd req = new VngCmd();
					Log.i(TAG, "getKSN - KM4-" + keyslot);
					req.AddData(Utility.hex2Byte("4b 4d 34 " + keyslot)); // "KM4" request for the key slot
					exchangeVngCmd(req, 3000);
				}
			}).start();
		}
	}

	private String maskedPan;
	private String maskedTrack2;

	/**
	 * Calls the validate web service on a new thread. validateCheck goes through Boolean.valueOf,
	 * so a missing value or any text other than "true" counts as failure; the screen then shows
	 * errorDesc, or "MPay Host Error" when that is missing too. On success, optInOut picks the
	 * application-selection mode before beginTransaction starts the card read. When no validate
	 * URL is configured, nothing further is called from here.
	 */
	private void initValidateChecking() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String urlString = new CustomUrl(getApplicationContext())
						.getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
				Log.i(TAG, "URL is " + urlString);

				boolean hasValidateUrl = (urlString != null) && (urlString.length() > 0);

				if (hasValidateUrl) {
					// Only the first merchant row is used, and its terminal id goes to the
					// validate request together with the Android ID, the KSN and the GPS text.
					Merchant md = new Merchant(getApplicationContext()).getMerchantData().get(0);
					String ANDROID_ID = Settings.System.getString(getContentResolver(), "android_id");

					HashMap<String, String> result = WebServiceManager.validateRequest(
							ANDROID_ID, ksn, Util.gpsCoordinates, urlString, md.getTerminalId(), tranType);

					boolean validateResult = Boolean.valueOf(result.get("validateCheck"));
					String valueCheck = result.get("errorDesc");

					String optFlow = result.get("optInOut");
					Log.i(TAG, "optFlow: " + optFlow);
					if (optFlow == null)
						optFlow = "";

					if (validateResult) {
						if (valueCheck != null && valueCheck.length() > 0) {
							Log.i("PinpadProcessing", "validate true, but error desc not empty " + result.get("errorDesc"));
							isApduEncrypted = false;
						} else {
							Log.i("PinpadProcessing", "error desc is empty");
							isApduEncrypted = true;
						}

						// opt-in / opt-out decides the application selection
						if (optFlow.length() == 0) {
							if (Util.isDemo)
								appSelection = 1;
							else {
								transactionFailed("Invalid Configuration Setting");
								return;
							}
						} else if (optFlow.equalsIgnoreCase("In"))
							appSelection = 1;
						else if (optFlow.equalsIgnoreCase("Out"))
							appSelection = 2;

						beginTransaction();
					} else {
						String strResponseMessage;
						if (result.get("errorDesc") != null)
							strResponseMessage = result.get("errorDesc");
						else
							strResponseMessage = "MPay Host Error";

						transactionFailed(strResponseMessage);
					}
				}
			}
		});

		t.start();
	}

	/**
	 * isCardCheck must be set before the commands go out, because checkResp reads the power-on and
	 * card-type reports through that flag. Both commands run in turn on a new thread, each waiting
	 * up to 3000.
	 */
	private void cardChecking() {
		isCardCheck = true;

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				statusTV.setText("Insert Card");
				startInsertCardAnimation();
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				VngCmd cmd;

				cmd = new VngCmd();
				// The display text's bytes become one run of hex digits through BigInteger with
				// signum 1 and %x, placed between fixed framing bytes; for example, "AB" becomes
				// "4142 ".
				cmd.AddData(Utility.hex2Byte("44 50 30 1A " + String.format("%x ", new BigInteger(1,
						xacAmountString.getBytes())) + "1C 49 4e 53 45 52 54 20 43 41 52 44"));
				exchangeVngCmd(cmd, 3000);

				cmd.Clear();
				cmd.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 3C"));
				exchangeVngCmd(cmd, 3000);
			}
		}).start();
	}

	/**
	 * isPayStart is raised before sending, so the application-selection and final-select replies
	 * are routed to it. The command carries EMV tags: 9F02 takes hexAmount and 9F03 the cash-back
	 * or other amount. 9C is 20 for subtype 32, 09 with cash-back and 00 otherwise. One DF46 byte
	 * is 08 with cash-back and 02 otherwise. With the zero amounts from initTransaction, 9C is 00
	 * and the DF46 byte is 02.
	 */
	private void payStart() {
		isPayStart = true;

		new Thread(new Runnable() {

			@Override
			public void run() {

				VngCmd req;
				req = new VngCmd();
				req.AddData(Utility.hex2Byte(
						"59 4D 1E 00 27 51 43 00 00 00 21 9F 02 06 " + hexAmount + "9F 03 06" +
								((mpayCashBack > 0) ? Utility.double2Hex(mpayCashBack) : Utility.double2Hex(mpayAmountOther)) + "9C 01 " + (trans.getSubType().equalsIgnoreCase("32")? "20":((mpayCashBack > 0) ?"09":"00")) +" DF 46 02 00 "+  ((mpayCashBack > 0) ?"08":"02")+" DF 41 04 4F 50 5F 20"
				));
				exchangeVngCmd(req, 3000);
			}
		}).start();
	}

	/**
	 * isPayAuth is raised before the first command, so the PIN-entry and pay-auth replies that
	 * follow reach both isPayAuth branches of checkResp. The KSN-sync command and the pay-auth
	 * command go out in that order on one thread, each waiting up to 3000.
	 */
	private void PayAuth() {
		isPayAuth = true;

		new Thread(new Runnable() {

			@Override
			public void run() {

				VngCmd req;

				Log.i(TAG, "KM5 - Sync DUKPT KSN");
				req = new VngCmd();
				req.Clear();
				req.AddData(Utility.hex2Byte("4B 4D 35 " + keyslot + " " +
						"30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30 30"));
				exchangeVngCmd(req, 3000);

				Log.i(TAG, "payauth");
				req.Clear();
				req.AddData(Utility.hex2Byte("59 4D 1E 00 06 52 43 00 00 00 00"));
				exchangeVngCmd(req, 3000);

			}
		}).start();

	}

	/**
	 * Without a host address, it asks the config web service, whose callback calls this method
	 * again. With an address, a new TCPClient is built and run on its own thread. Each gateway
	 * line loses its first three characters and goes to the first matching case: the "reversal"
	 * text, then a reversal reply, a balance reply, an online-authorization reply, then a void
	 * reply. A line that matches none is dropped.
	 */
	private void connecToKernel() {
		Log.i(TAG, "connectokernel");
		if (configIP == null || configPort == null || configIP.isEmpty() || configPort.isEmpty()) {
			if (configRetries++ >= 3) {
				Log.i(TAG, "Config Request Retries Exceeded.");
				transactionFailed("CONFIG RETRIES EXCEEDED");
			} else {
				Log.i(TAG, "No Config. Requesting New Config. " + configRetries);
				IONConfigIPPortRequest();
			}
		} else {
			Log.i(TAG, "Config Setup Complete. IP = " + configIP + ", Port = " + configPort);

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					mTcpClient = new TCPClient(
							new TCPClient.OnMessageReceived() {
								@Override
								public void messageReceived(String message, byte[] temp) {
									Log.i(TAG, "gateway message: " + message);

									String s = message.substring(3);
									// buildReversalMessage is the only route from a host
									// connection into order processing and the online request, so
									// a sale or void moves on only after this text arrives.
									if (s.equals("reversal")) {
										Log.i(TAG, "call reversal - bypass");
										buildReversalMessage();
									} else if (isReversalMade) {
										Log.i(TAG, "Reversal response");

										// The reply is parsed onto tranToReverse, and the flag is
										// cleared so the two-minute reversal timer does nothing.
										driver = new KernelDriver(getApplicationContext());
										tranToReverse = driver.parseMessage(s, MessageParams.MPAY, 0, tranToReverse);

										isReversalMade = false;

										// "00" means the reversal was accepted. The stored record
										// becomes RR, so buildReversalMessage will not pick it
										// again, and an encrypted confirm goes out. In background
										// mode only the flag is cleared. Otherwise, when no KSN
										// reply came and this is not a void, the summary is shown;
										// in every other case the link is closed and reopened
										// after 3000.
										if (tranToReverse.getResponseCode().equals("00")) {
											tranToReverse.setResponseCode("RR");
											new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);
											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);

											requestBuilder.setPosEntryMode("emvconfirm");
											requestBuilder.isAPDUEncrypted(true);
											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											if (!Util.isBackgroudReversalMode) {
												if (!isConnect && !isVoid)
													ProcessSuccess();
												else
													MBBORSProcessing.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new Handler().postDelayed(new Runnable() {

																@Override
																public void run() {

																	close();
																	connecToKernel();
																}
															}, 3000);
														}
													});

											} else Util.isBackgroudReversalMode = false;
										} else if (tranToReverse.getResponseCode().equals("RR")) {
											new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);

											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											if (!Util.isBackgroudReversalMode) {
												if (!isConnect && !isVoid)
													ProcessSuccess();
												else
													MBBORSProcessing.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new Handler().postDelayed(new Runnable() {

																@Override
																public void run() {
																	close();
																	connecToKernel();
																}
															}, 3000);
														}
													});
											} else Util.isBackgroudReversalMode = false;

										} else {
											hashMapConfirm = ParseConfirmMessage(tranToReverse);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											if (reversal_counter > 3) {
												tranToReverse.setResponseCode("RR");
												new MasterTrans(getApplicationContext()).updateMasterTransData(tranToReverse);
												if (!Util.isBackgroudReversalMode) {
													if (!isConnect && !isVoid)
														ProcessSuccess();
													else
														MBBORSProcessing.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																new Handler().postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		close();
																		connecToKernel();
																	}
																}, 3000);
															}
														});
												} else Util.isBackgroudReversalMode = false;
											} else if (!Util.isBackgroudReversalMode) {
												MBBORSProcessing.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														new Handler().postDelayed(new Runnable() {

															@Override
															public void run() {
																close();
																connecToKernel();
															}
														}, 3000);
													}
												});
											} else prepareReversalMessage(tranToReverse.getTraceNo());
										}
									} else if (balanceInquiry) {
										balanceInquiry = false;

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										if (trans.getResponseCode().equals("00")) {
											new Thread(new Runnable() {

												@Override
												public void run() {
													MBBORSProcessing.this.runOnUiThread(new Thread(new Runnable() {

														@Override
														public void run() {
															statusTV.setBackgroundResource(0);
															statusTV.setVisibility(View.GONE);
															setupTranxSummary();

															statusAD.stop();
															amountTV.setBackgroundResource(0);
															amountTV.setVisibility(View.GONE);
															statusIV.setVisibility(View.GONE);

															btnStartPay.setText("CONTINUE");
															btnStartPay.setVisibility(View.VISIBLE);

															TranxSummary.setVisibility(View.VISIBLE);
														}
													}));
												}
											}).start();

											VngCmd rsp = new VngCmd();
											rsp.AddData(Utility.hex2Byte(
													"59 4D 1E 00 06 55 43 00 00 00 " +
															"00"));
											exchangeVngCmd(rsp, 3000);
											rsp.Clear();
											rsp.AddData(Utility.hex2Byte(
													"44 50 30 1a 43 68 65 63 6b 65 64 1c 52 65 6d 6f 76 65 20 43 61 72 64 0d 0a"));
											exchangeVngCmd(rsp, 3000);
											isCardRemove = true;
											exchangeVngCmd(new VngCmd("QM01"), 3000);
										} else {
											strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");

											TranFailed();
										}
									} else if(PayFirstGenACResponse){
										PayFirstGenACResponse = false;

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										PaySecGenAC();
									}else if (isVoidMade) {
										Log.i(TAG, "Void response");

										driver = new KernelDriver(getApplicationContext());
										trans = driver.parseMessage(s, MessageParams.MPAY, 0, trans);

										isVoidMade = false;

										if (trans.getResponseCode().equals("00") || trans.getResponseCode().equals("VS")) {
											MasterTrans saleTran=new MasterTrans(getApplicationContext()).getMasterTransWithSpecialParam(trans.getOriginId(),trans.getAppLabel(),trans.getMerchantId());
											saleTran.setResponseCode("VS");
											new MasterTrans(getApplicationContext()).updateMasterTransData(saleTran);
											new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

											hashMapConfirm = ParseConfirmMessage(trans);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("mbborsconfirm");
											ProcessSuccess();

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											// transToUpload is the record that initUploadLog sends
											// to the kernel status service.
											Util.transToUpload = trans;
											MBBORSProcessing.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
														}
													}, 1500);
												}
											});

										} else {
											new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

											strResponseMessage = (trans.getBankStatusInfo() != null) ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
											if (trans.getResponseCode().equals("VV"))
												strResponseMessage = "RECORD SETTLED / NOT FOUND";

											ProcessFailed();

											hashMapConfirm = ParseConfirmMessage(trans);
											RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
											requestBuilder.setPosEntryMode("emvconfirm");
											requestBuilder.isAPDUEncrypted(true);

											String DE62MSG = requestBuilder.buildMessage();
											byte[] requestMessage = requestBuilder.buildEncRequestHeader(DE62MSG, (short) DE62MSG.length(), "");
											sendMessage(requestMessage);

											Util.transToUpload = trans;
											MBBORSProcessing.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
														}
													}, 1500);
												}
											});
										}
									}
								}
							},
							configIP,
							configPort,
							getApplicationContext()
					);

					// run is called on this worker thread, which keeps the client off the main
					// thread.
					mTcpClient.run();
				}
			});

			thread.start();
		}
	}

    /**
     * Posts the terminal id of the first merchant row and the Android ID as JSON to the configured
     * IP-port URL. An error, a null response, or a reply without both configIP and configPort ends
     * the transaction with a message. A complete reply stores both values and calls connecToKernel
     * again, which now opens the link.
     */
    private void IONConfigIPPortRequest (){
        Log.i(TAG, "IONConfigIPPortRequest");
        CustomUrl mConfigUrl = new CustomUrl(getApplicationContext());
        String mUrl = mConfigUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.iPPorturl);
        Log.i(TAG,"URL IS "+mUrl);
        Merchant merchant = new Merchant(getApplicationContext());
        Merchant merchantObj = merchant.getMerchantData().get(0);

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
        // Calls the trace-number web service on its own thread, with the mTrxId of tranToReverse.
        // When a trace number comes back, the merchant id is taken from mpay_mid and the reversal
        // is sent. When none comes back, the record is marked RR; a foreground run stores it and
        // reconnects, while a background run only clears the background flag without storing.
        // Nothing happens when the URL is missing.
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
                            if (func.get("trace_number") != null){
                                if (func.get("trace_number").length() > 0)
                                    Log.i(TAG, "traceNo is " + func.get("trace_number"));
                                tranToReverse.setMerchantId(func.get("mpay_mid"));
                                prepareReversalMessage(func.get("trace_number"));
                            } else{
                                Log.i(TAG, "getTraceNo failed");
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

    /**
     * A null merchant id means the trace number and merchant have not been looked up yet, so that
     * lookup runs first and calls back here. Otherwise the counter and isReversalMade are raised
     * before sending. A two-minute timer on the main looper then checks whether the reply handler
     * has cleared the flag.
     */
    private void prepareReversalMessage(String traceNo){
        if(tranToReverse.getMerchantId() == null){
            initGetTraceNo();
        } else {
            ++reversal_counter;
            isReversalMade = true;

            tranToReverse.setTraceNo(traceNo);
            HashMap<String, String> listParam = ParseReversalMessage();

            RequestBuilder requestBuilder = new RequestBuilder(listParam);
            // Entry mode 103 is used only for reversals here, next to 100 for a balance check, 101
            // for a sale and 102 for a void. The reader type is 02 for the isMP200 reader and 01
            // otherwise.
            requestBuilder.setPosEntryMode("103");
            requestBuilder.isAPDUEncrypted(false);
            if(Util.isMP200 == true)
                requestBuilder.setReaderType("02");
            else
                requestBuilder.setReaderType("01");
            String sRequestIso8583 = requestBuilder.buildMessage();
            Log.i(TAG, "Request Message: " + convertHexToString(sRequestIso8583));

            sendMessage(requestBuilder.buildEncRequestHeader(sRequestIso8583, (short) sRequestIso8583.length(), ""));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // If no reply arrived within two minutes, the current trans is set to
                            // 99 and a second GENERATE AC is sent to the card. For an application
                            // label containing mccs, the current trans is then reversed at once in
                            // background mode, which re-enters this method for it.
                            if(isReversalMade){
                                //UPDATE CURRENT OBJECT TO DECLINED
                                trans.setResponseCode("99");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isPaySecGenAC = true;
                                        VngCmd req = new VngCmd();
                                        req.AddData(Utility.hex2Byte("59 4D 1E 00 13 54 43 00 00 00 0D DF 41 06 9B 95 9F 26 9F 5B 8A 02 5A 33 "));
                                        exchangeVngCmd(req, 3000);
                                    }
                                }).start();

                                if (trans.getAppLabel() != null) {
                                    if (trans.getAppLabel().toLowerCase().contains("mccs")) { //brief scenario failed transaction, it will make reversal immediately
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE FAILED REVERSAL");
                                                //reversal here
                                                Util.isBackgroudReversalMode = true;
                                                tranToReverse = trans;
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
     * Builds the reversal map from tranToReverse: type 0400, status 99, mode 41, no PIN, no EMV
     * tags. Zero placeholders stand in for a missing terminal, merchant or origin id, an empty
     * merchant id, and an empty trace number. MPAY-ISBI is N when an amount is present.
     * MPAY-AMTOTHER adds the other amount and cash-back, so 1.5 and 2 give "3.50". The gift-code
     * fields come from trans rather than tranToReverse, with placeholders outside subtypes 33 and
     * 43.
     */
    public HashMap<String, String> ParseReversalMessage(){
        HashMap<String, String> hashField = new HashMap<String, String>();
        hashField.put("MPAY-CAP;",  tranToReverse.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" :"MPAY-REDEMPTION;");
        hashField.put("MPAY-SEQ", "001");
        hashField.put("MPAY-PROJ", "00000");
        hashField.put("MPAY-KSN", null);
        hashField.put("MPAY-TID", (tranToReverse.getTerminalId() != null)? tranToReverse.getTerminalId() : "000000-0-000");
        hashField.put("MPAY-MID", (tranToReverse.getMerchantId() != null)? ((tranToReverse.getMerchantId().equals(""))? "000000-00-00-00" : tranToReverse.getMerchantId()): "000000-00-00-00");
        hashField.put("MPAY-TRID", (!"".equals(tranToReverse.getTraceNo()))? tranToReverse.getTraceNo() : "000000");
        hashField.put("MPAY-REFID", tranToReverse.getmTrxId());
        hashField.put("MPAY-ORIGTRID", (tranToReverse.getOriginId() != null)? tranToReverse.getOriginId() : "000000");
        hashField.put("MPAY-TT", "0400");
        hashField.put("MPAY-SUBTT", (tranToReverse.getSubType() != null)? tranToReverse.getSubType() : null);
        hashField.put("MPAY-AMT", String.format("%.2f", tranToReverse.getAmount()));
        hashField.put("MPAY-AMTOTHER", String.format("%.2f", tranToReverse.getAmountOther()+tranToReverse.getCashBack()));
        Log.i(TAG, "accountType: " +  tranToReverse.getAccountType());
        hashField.put("MPAY-ACTY", (tranToReverse.getAccountType() != null)? tranToReverse.getAccountType() : "00");
        hashField.put("MPAY-ISBI", (tranToReverse.getAmount() > 0) ? "N" : "Y");
        hashField.put("MPAY-ISCB", (tranToReverse.getCashBack() > 0) ? "Y" : "N");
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
     * isPayFirstGenAC is raised before sending, so the reply is claimed by that branch. The DF41
     * list names the EMV tags the card should return, in the order ParseChipAndPinMessage walks
     * them, followed by 9B. That parser leaves 9B in its remainder, where getTsi reads it.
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

    /**
     * Stops and drops the host client; with no client it does nothing, so it can be called
     * repeatedly.
     */
    private void close(){
        Log.i(TAG, "mtcpclient is" + mTcpClient);
        if(mTcpClient != null ) {
            mTcpClient.stopClient();
            mTcpClient = null;
        }
    }

    /**
     * Each animation helper swaps the status image on the main thread and keeps its
     * AnimationDrawable in statusAD. Later stop calls therefore reach whichever animation is
     * showing.
     */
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

    /**
     * Shown while the reader waits for the card.
     */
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

    /**
     * Shown once power-on succeeds and the card is being read.
     */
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

    /**
     * Shown while the host is contacted, including the void path, which never reads a card.
     */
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
     * Shows a failure on screen only. Unlike TransactionFailed, it sends nothing to the reader and
     * takes its text from the argument; null or empty text gives TRANSACTION FAILED.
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

    /**
     * Sends the same display and wait commands as cardChecking, with totalAmount as the text.
     * isCardCheck is raised between the two exchanges rather than before them. The
     * contactless-interrupt dialog calls this method.
     */
    public void promptInsertCard(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VngCmd req = new VngCmd();
                    req.AddData(Utility.hex2Byte("44 50 30 1A " + String.format("%x ", new BigInteger(1, totalAmount.getBytes()))+ "1C 49 4e 53 45 52 54 20 43 41 52 44"));
                    exchangeVngCmd(req, 3000);
                    isCardCheck = true;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 3C"));
                    exchangeVngCmd(req, 3000);
                }
            }).start();

        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                startInsertCardAnimation();
                statusTV.setText("Insert Card");
            }
        }));
    }

    /**
     * Sends one command and holds the calling thread until dataSync receives the next reader bytes
     * or the timeout runs out. It returns null when there is no connection, sending fails, nothing
     * arrives, or isContinue is false, in which case it does not wait at all. Replies are acted on
     * through onEvent, and most callers ignore this return value. Callers run it on worker
     * threads, because the bytes it waits for are delivered on the main looper by btHandler.
     */
    private VngCmd exchangeVngCmd(VngCmd req, int timeout) {
        VngCmd response = null;
        byte[] bData = req.BuildCmdBuffer(false);
        int ret;

        if (mConnection != null) {
            // Cleared first, so a stale reply to an earlier command is not taken as the answer to
            // this one.
            dataSync.clear();
            ret = mConnection.sendData(bData, bData.length);
            if (ret != 0) {
                Log.i(TAG, "Send Error: " + ret);
            } else {
                Log.i(TAG, "[SND] " + Utility.byte2hex(bData));
                if (isContinue) {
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
     * Resets the reader on a new thread with four commands, each waiting up to 1500. It is called
     * on destroy, after card removal and after a time-out.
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
        // Static, so reader bytes can be posted without an instance. Each call posts from a new
        // thread, and EventBus runs onEvent on the posting thread by default. Each reply is
        // therefore handled on its own worker, and two quick replies may be handled in either
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(rsp));
            }
        }).start();
    }

    /**
     * A String event carries an error, which onEvent turns into transactionFailed with that text.
     */
    public static void PostData (String rsp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(rsp));
            }
        }).start();
    }

    /**
     * EventBus finds this handler by its onEvent name and parameter type, so renaming it or making
     * it non-public stops every reader reply from arriving.
     */
    public void onEvent(PinPadEvent event){
        if(event.errorMsg == null)
            checkResp(event.emvData);
        else
            checkResp(event.errorMsg);
    }

    /**
     * Runs on the main looper after btHandler has posted the data. Data and bypass messages feed
     * dataSync, a send error feeds null, and the remaining messages are only logged or ignored.
     */
    private void dispatchMessages(Message msg) { //handler
        if (msg.what == Connection.MESSAGE_STATE_CHANGE) {
        } else if (msg.what == Connection.MESSAGE_TOAST) {
            Log.i(TAG, (String) msg.obj);
        } else if (msg.what == Connection.MESSAGE_BT_SERVICE) {
            Log.i(TAG, (String) msg.obj);
        } else if (msg.what == Connection.MESSAGE_BT_DATA) {
            // -- [RCV] Response Data --
            byte[] bRsp = (byte[]) msg.obj;

            dataSync.dataIn(bRsp);
        } else if (msg.what == Connection.MESSAGE_BT_BY_PASS) {
            // -- [RCV] Response Data --
            byte[] bRsp = (byte[]) msg.obj;

            dataSync.dataIn(bRsp);
        }  else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
            Log.i(TAG, (String) msg.obj);
            dataSync.dataIn(null);
        } else if (msg.what == Connection.MESSAGE_BT_FINISH) {
        }
    }

    public void checkResp (String message){
        transactionFailed(message);
    }

    /**
     * Routes one reader reply by the stage flags. Replies that EMV.TryToParseEmvPkg rejects are
     * checked against contactlessFlow, isCardRemove, getKSN, isCardCheck and isPayAuth, in that
     * order. Parsed EMV packages are checked against isPayStart, isPayAuth, isPayFirstGenAC and
     * isPaySecGenAC. The first set flag wins, so a flag left set hides those after it. isPayAuth
     * appears in both halves because PIN-entry answers are plain replies, while the pay-auth steps
     * arrive as EMV packages.
     */
    private void checkResp(byte[] emvByte) {
        VngCmd rsp = new VngCmd();
        rsp.AddData(emvByte);
        EMV emvData = EMV.TryToParseEmvPkg(rsp.buffer, rsp.cmdSize);
        if (emvData == null) {
            if (contactlessFlow) {
                contactlessFlow = false;
                // ParseString reads the reply in sequence, as the split reads in the branches
                // below show.
                String entryMode = rsp.ParseString(4);
                // Only a QM12 entry-mode report acts. Yes switches to a contact read through
                // promptInsertCard, and No does nothing.
                if (entryMode.equalsIgnoreCase("QM12")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Contactless Interupt")
                            .setMessage("Change to Contact Transaction?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    promptInsertCard();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialogBuilder.show();
                }
            } else if (isCardRemove) {
                // A QM1 report followed by position "0" means the card is out. This object
                // unregisters, so no further replies arrive, and the reader screen is reset. Other
                // positions are ignored.
                String removeCardStatus = rsp.ParseString(3);
                if (removeCardStatus.equalsIgnoreCase("QM1")) {
                    Log.i(TAG, "Checking Card position");
                    String cardPosition = rsp.ParseString(1);
                    if (cardPosition.equalsIgnoreCase("0")) {

                        Log.i(TAG, "Card Pull out");
                        EventBus.getDefault().unregister(this);
                        isCardRemove = false;
                        clearScreen = true;
                        clearScreen();

                    }
                }
            } else if (getKSN) {
                getKSN = false;
                Log.i(TAG, "getKSN");
                // A KM40 answer marks the reader as connected. The text after the prefix is the
                // full KSN, and ksn is that text without its last five characters; for example, 25
                // characters become 20. The validate step follows. Any other answer ends with
                // "retrieve KSN failed".
                if (rsp.ParseString(4).equalsIgnoreCase("KM40")) {
                    isConnect = true;
                    fullKsn = rsp.ParseString();
                    ksn = getKSN(fullKsn);
                    initValidateChecking();
                } else {
                    strResponseMessage = "retrieve KSN failed";
                    TransactionFailed();
                }
            } else if (isCardCheck) {
                String checkStatus = rsp.ParseString(3);
                // QSD with status "0" is a successful power-on: one byte is skipped, the ATR
                // length and ATR are read, and payStart follows. Any other QSD status retries
                // cardChecking after 500 until the third failure. That failure sends the
                // transaction to the host without a card read.
                if (checkStatus.equalsIgnoreCase("QSD")) {
                    if (rsp.ParseString(1).equals("0")) {
                        isCardCheck = false;
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                startProcessingCardAnimation();
                                statusTV.setText("Processing");
                            }
                        }));
                        rsp.ParseString(1);// skipped byte
                        // ParseValue's number is printed in decimal and read back as hex, so a
                        // value of 19 gives an ATR length of 25.
                        atr_length = Integer.parseInt(Integer.toString(rsp.ParseValue(2)), 16);
                        atrString = getATR(Utility.byte2hex(rsp.ParseBytes(atr_length)));
                        payStart();
                    } else {
                        Log.i(TAG, "Poweron failed");
                        fallback_counter++;
                        if (fallback_counter >= 3) {
                            startContactBankAnimation();
                            connecToKernel();
                        } else {
                            try {
                                // This sleep holds the EventBus posting thread, not the main
                                // thread.
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cardChecking();
                        }
                    }
                } else if (checkStatus.equals("81.")) {
                    isCardCheck = false;
                    transactionFailed("Invalid Method. Swipe Detected");
                } else if (checkStatus.contains("QR")) {
                    isCardCheck = false;
                    transactionFailed("Invalid Method. Contactless Detected");
                } else if (checkStatus.equals("AR1")) {
                    isCardCheck = false;
                    transactionFailed("Time Out");
                } else if (checkStatus.contains("AR")) {
                    String status = Utility.byte2hex(emvByte).replaceAll("\\s+", "").substring(10);
                    if (status.equals("01")) {
                        transactionFailed(null);
                    }
                    if (status.equals("02")) {
                        transactionFailed("Time Out");
                    }

                    if (status.equals("03")) {
                        transactionFailed("Terminated");

                    }

                } else {
                    transactionFailed("Invalid Response");
                }
            } else if (isPayAuth) {
                Log.i(TAG, "pin entry response");

                // EP10 carries a two-character PIN length, a 16-character PIN block and a
                // 20-character PIN KSN. A length of 00 is answered with code 03, and any other
                // length forwards the block under DF43. This pinBlock is a local variable; the
                // field is set later from the 0x52 reply.
                String pinEntryResponse = rsp.ParseString(4);
                if (pinEntryResponse.equals("EP10")) {
                    Log.i(TAG, "Pin entry success");
                    String pinLength = rsp.ParseString(2);
                    String pinBlock = rsp.ParseString(16);
                    pbKsn = rsp.ParseString(20);

                    VngCmd rspEpp = new VngCmd();
                    Log.i(TAG, "pinLength: " + pinLength);
                    if (!pinLength.equals("00")) {
                        isPinSuccess = true;
                        trans.setHasData(true);
                        rspEpp.AddData(Utility.hex2Byte("59 4D 1E 00 11 18 52 00 00 00 0B DF 43 08" + pinBlock));
                        exchangeVngCmd(rspEpp, 3000);
                    }
                    // pin length 00: PIN was bypassed
                    else {
                        isPinSuccess = false;
                        trans.setHasData(false);
                        rspEpp.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 03 00 00"));
                        exchangeVngCmd(rspEpp, 3000);
                    }
                } else if (pinEntryResponse.equals("EP11")) {
                    Log.i(TAG, "Invalid parameter on EP command");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP12")) {
                    Log.i(TAG, "Pin entry cancelled by user");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP13")) {
                    Log.i(TAG, "Pin entry timeout");
                    VngCmd rspPinEntry = new VngCmd();
                    rspPinEntry.AddData(Utility.hex2Byte("59 4D 1E 00 06 18 52 00 02 00 00"));
                    exchangeVngCmd(rspPinEntry, 3000);
                } else if (pinEntryResponse.equals("EP0E")) {
                    transactionFailed("PIN BY PASS IS NOT ALLOWED");
                }

            }
        } else if (isPayStart) {
            if (emvData != null) {
                // 0x14 asks which candidate application to use. In mode 1, when P2 is 1, the
                // candidates are parsed and the reader gets the zero-based index of the first one
                // labelled mccs, or 00 if none is; another P2 ends with Card Blocked. In mode 2,
                // the answer is 00 when retry is 0 and 01 when it is 1. Worked: with c1 "abc" and
                // c2 "MCCS", the match is at i = 1, sent as "01".
                if (emvData.cmdID == 0x14){
                    Log.i(TAG,"CB_SELECTAPP");
                    multipleApplication = true;
                    String candidateHex = Utility.byte2hex(emvData.tlv.ToByteArray());
                    HashMap<String, String> appSelectionList = (appSelection == 1) ? parseApplicationCanditate(candidateHex) : new HashMap<String, String>();

                    // appSelection == 2 selects the candidate application by index
                    if (appSelection == 1){
                        if (emvData.P2 == 0x01){
                            boolean isMCCS = false;
                            for (int i=0 ; i<appSelectionList.size() ; i++) {
                                if (!isMCCS) {
                                    if (appSelectionList.get("c" + (i + 1)).equalsIgnoreCase("mccs")) {
                                        isMCCS = true;
                                        final String candidateIndexHex = String.format("%02d", i);
                                        new Thread(new Runnable() {
                                            public void run() {
                                                VngCmd rsp = new VngCmd();
                                                rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 " + candidateIndexHex +" 00 00"));
                                                exchangeVngCmd(rsp, 3000);
                                            }
                                        }).start();
                                    }
                                }
                            }
                            if (!isMCCS) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        VngCmd rsp = new VngCmd();
                                        rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                        exchangeVngCmd(rsp, 3000);
                                    }
                                }).start();
                            }
                        } else {
                            isPayStart = false;
                            strResponseMessage = "Card Blocked";
                            TransactionFailed();
                        }
                    } else if (appSelection == 2){
                        if (retry == 0) {
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 00 00 00"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }else if (retry == 1){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 14 52 00 01 00 00"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }
                    }

                }
                else if (emvData.cmdID == 0x16){
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();
                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 16 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();
                }
                else if (emvData.cmdID == 0x51 && emvData.P1 == 0x00 && emvData.P2 == 0x00){
                    isPayStart = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Processing");
                        }
                    });

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());

                    aid = getAID(tlv);
                    appLabel = getAppLabel(tlv);
                    cardHolderName = getCardHolderName(tlv);
                    trans.setCardName(cardHolderName);
                    trans.setAid(aid);
                    trans.setAppLabel(appLabel);
                    if (tlv.contains("e0")) {
                        track2 = GetTrack2(tlv);
                        pan = getPanNumber(tlv);
                        Log.i(TAG, "Encrypted track2: " + track2);
                        Log.i(TAG, "Encrypted pan: " + pan);
                    }
                    PayAuth();
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x05){
                    isPayStart = false;
                    transactionFailed("Card Blocked");
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x03){

                    isPayStart = false;
                    transactionFailed("Not Accepted");
                } else if (emvData.cmdID == 0x51 && emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x06){
                    isPayStart = false;
                    fallback_counter++;
                    if (fallback_counter >= 3){
                        startContactBankAnimation();
                        connecToKernel();
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cardChecking();
                    }
                } else if (emvData.P1 != 0x00 && emvData.P2 != 0x00){
                    isPayStart = false;
                    transactionFailed(null);
                }
            }
        } else if (isPayAuth) {

            Log.i(TAG, "PayAuth Call");
            if (emvData != null) {
                // 0x13 with P1 09 only changes the prompt to Enter PIN.
                if (emvData.cmdID == 0x13 && emvData.P1 == 0x09) {
                    Log.i(TAG, "PIN Entry Call");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Enter PIN");
                        }
                    });

                } else if (emvData.cmdID == 0x18) {
                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    maskedPan = getMaskedPan(tlv);
                    Log.i(TAG, "masked pan: " + maskedPan);
                        if (emvData.P1 == 0x01){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("45 50 31 59 30 30 34 31 32 32 35 35 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46 46"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        } else if (emvData.P1 == 0x02 || emvData.P1 == 0x03){
                            new Thread(new Runnable() {
                                public void run() {
                                    VngCmd rsp = new VngCmd();
                                    rsp.AddData(Utility.hex2Byte("45 50 34 30 34 31 32 32 35 35"));
                                    exchangeVngCmd(rsp, 3000);
                                }
                            }).start();
                        }

                } else if (emvData.cmdID == 0x13 && emvData.P1 == 0x0D && emvData.P2 == 0x00) {
                    Log.i(TAG, "PIN OK");
                    isPinSuccess = true;
                    trans.setHasData(true);
                        new Thread(new Runnable() {
                            public void run() {
                                VngCmd rsp = new VngCmd();
                                rsp.AddData(Utility.hex2Byte("44 50 30 1A 50 49 4e 20 4f 4b"));
                                exchangeVngCmd(rsp, 3000);
                            }
                        }).start();


                } else if (emvData.cmdID == 0x13 && emvData.P1 == 0x0A && emvData.P2 == 0x00) {
                    Log.i(TAG, "PIN INCORRECT");
                        new Thread(new Runnable() {
                            public void run() {
                                VngCmd rsp = new VngCmd();
                                rsp.AddData(Utility.hex2Byte("44 50 30 1A 49 4e 43 4f 52 52 45 43 54 20 50 49 4E"));
                                exchangeVngCmd(rsp, 3000);

                            }
                        }).start();
                } else if (emvData.cmdID == 0x52 && emvData.P1 == 0x00 && emvData.P2 == 0x00) {
                    isPayAuth = false;
                    Log.i(TAG, "Payauth Success");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTV.setText("Processing");
                        }
                    });
                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    pinBlock = tlv.replaceAll("\\s+", "");
                    //check if pinblock available
                    if (pinBlock.contains("df43")) {
                        Log.i(TAG, "pinblock df43 present");
                        isPinSuccess = true;
                        trans.setHasData(true);
                        pbKsn = pinBlock.substring(22);
                        pinBlock = pinBlock.substring(6, 22);

                    }
                    startContactBankAnimation();
                    connecToKernel();
                } else if (emvData.P1 != 0x00 && emvData.P2 != 0x00) {
                    // failed after pin entry
                    if (emvData.P1 == 0xFFFFFFF5 && emvData.P2 == 0x03) {
                        Log.i(TAG, "PayAuth Timeout");
                        TransactionTimeout();
                    } else {
                        Log.i(TAG, "PayAuth Failed");
                        TransactionFailed();
                    }
                }
            }
        } else if (isPayFirstGenAC) {
            if (emvData != null) {
                // 0x15 is answered with 01.
                if (emvData.cmdID == 0x15) {
                    // Accepted, Sent EMV Confirm
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();

                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 15 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();

                } else if (emvData.cmdID == 0x53 && emvData.P1 == 0x00 && emvData.P2 != 0x01) {
                    // Online Authorization
                    isPayFirstGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    field55 = tlv;
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);

                    RequestBuilder requestBuilder = new RequestBuilder(hashMapChipAndPin);

                    if(tranType.equalsIgnoreCase("mbbors")){
                        MasterTrans masterTrans = new MasterTrans(getApplication());
                        masterTrans.addMasterTransData(trans);
                        PayFirstGenACResponse = true;
                        requestBuilder.setPosEntryMode("101");
                    } else {
                        balanceInquiry = true;
                        requestBuilder.setPosEntryMode("100");
                    }

                    requestBuilder.isAPDUEncrypted(true);
                    if(Util.isMP200)
                        requestBuilder.setReaderType("02");
                    else
                        requestBuilder.setReaderType("01");

                    String msg = requestBuilder.buildMessage();
                    Log.i(TAG, "Request Message: " + convertHexToString(msg));

                    byte[] header = requestBuilder.buildEncRequestHeader(msg, (short) msg.length(), "");
                    sendMessage(header);

                    // Two minutes later, a sale still waiting is treated as unable to go online.
                    // It gets code 99 and a second GENERATE AC with isTimeOut set, and an mccs
                    // label also gets a background reversal of this transaction.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (PayFirstGenACResponse == true) {
                                        trans.setResponseCode("99");
                                        strResponseMessage = "Unable to go online";
                                        new Thread(new Runnable() {
                                            public void run() {
                                                isPaySecGenAC = true;
                                                isTimeOut = true;
                                                VngCmd rsp = new VngCmd();
                                                rsp.AddData(Utility.hex2Byte("59 4D 1E 00 13 54 43 00 00 00 0D DF 41 06 9B 95 9F 26 9F 5B 8A 02 5A 33 "));
                                                exchangeVngCmd(rsp, 3000);
                                            }
                                        }).start();
                                        if (trans.getAppLabel().toLowerCase().contains("mccs")) {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE TIME OUT");
                                                    Util.isBackgroudReversalMode = true;
                                                    tranToReverse = trans;
                                                    mContext = getApplicationContext();
                                                    prepareReversalMessage(tranToReverse.getTraceNo());
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }, 120000);
                        }
                    });

                } else if (emvData.cmdID == 0x53 && emvData.P1 == 0x00 && emvData.P2 == 0x01) {
                    Log.i(TAG, "Offline Decline");
                    isPayFirstGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    field55 = tlv;
                    hashMapChipAndPin = ParseChipAndPinMessage(field55);

                    strResponseMessage = "Offline Decline";
                    trans.setResponseCode("51");
                    trans.setResponseMessage("Offline Decline");
                    Log.i(TAG, "New database added");
                    MasterTrans masterTrans = new MasterTrans(getApplication());
                    masterTrans.addMasterTransData(trans);
                    TransactionFailed();
                } else if (emvData.P1 != 0x00) {
                    Log.i(TAG, "PayFirstGenAC Failed");
                    isPayFirstGenAC = false;
                    TransactionFailed();
                }
            }
        } else if (isPaySecGenAC) {
            if (emvData != null) {
                // P2 00, or C8 sign-extended, is an approval. The card results update trans, which
                // is stored, and an encrypted mbbors confirm is sent. The summary and CONTINUE
                // then appear while this thread asks the reader for card removal, raising
                // isCardRemove before the position query.
                if (emvData.cmdID == 0x54 && (emvData.P2 == 0x00 || emvData.P2 == 0xffffffc8)) {
                    // send EMV confirm
                    isPaySecGenAC = false;

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    // FinalizePaySecGenAcData copies tags 9B, 95, 9F26 and 9F5B into the TSI, TVR,
                    // AC and ISR of trans.
                    FinalizePaySecGenAcData(tlv);

                    Log.i(TAG, "PaySecGenAC Success, update database");
                    MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                    masterTrans.updateMasterTransData(trans);

                    /*
                    * Build emv confirm request message
                    * */

                    hashMapConfirm = ParseConfirmMessage(trans);

                    RequestBuilder reqBuilder = new RequestBuilder(hashMapConfirm);
                    reqBuilder.setPosEntryMode("mbborsconfirm");
                    reqBuilder.isAPDUEncrypted(true);

                    String reqmsg = reqBuilder.buildMessage();
                    Log.i(TAG, "Request Message: " + convertHexToString(reqmsg));

                    byte[] confirmHeader = reqBuilder.buildEncRequestHeader(reqmsg, (short) reqmsg.length(), "");
                    sendMessage(confirmHeader);

                    Util.transToUpload = trans;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 1500);
                        }
                    });

                    new Thread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    // Hide Item here
                                    statusTV.setBackgroundResource(0);
                                    statusTV.setVisibility(View.GONE);

                                    setupTranxSummary();

                                    statusAD.stop();
                                    amountTV.setBackgroundResource(0);
                                    amountTV.setVisibility(View.GONE);
                                    statusIV.setVisibility(View.GONE);

                                    btnStartPay.setText("CONTINUE");
                                    btnStartPay.setVisibility(View.VISIBLE);

                                    TranxSummary.setVisibility(View.VISIBLE);
                                }
                            }));

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64")); //change screen to "please remove card"
                            exchangeVngCmd(rspCardRemove, 3000);

                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);

                        }
                    }).start();
                } else if (emvData.cmdID == 0x54 && (emvData.P2 == 0x01 || emvData.P2 == 0xffffffc9)) {
                    Log.i(TAG, "PaySecGenAC Failed");
                    isPaySecGenAC = false;

                    if (trans.getBankStatusInfo() != null){
                        if (trans.getBankStatusInfo().equalsIgnoreCase("approved")){
                            trans.setResponseCode("51");
                            trans.setResponseMessage("DECLINED FINAL");
                            trans.setBankStatusInfo("DECLINED FINAL");
                        }
                    }

                    String tlv = Utility.byte2hex(emvData.tlv.ToByteArray());
                    FinalizePaySecGenAcData(tlv);

                    MasterTrans masterTrans = new MasterTrans(getApplicationContext());
                    masterTrans.updateMasterTransData(trans);

                    if(!isTimeOut){
                        hashMapConfirm = ParseConfirmMessage(trans);

                        // Convert from hash map to hex message.
                        RequestBuilder reqBuilder = new RequestBuilder(hashMapConfirm);
                        reqBuilder.setPosEntryMode("emvconfirm");
                        reqBuilder.isAPDUEncrypted(true);

                        String reqmsg = reqBuilder.buildMessage();

                        byte[] confirmHeader = reqBuilder.buildEncRequestHeader(reqmsg, (short) reqmsg.length(), "");
                        sendMessage(confirmHeader);

                        Util.transToUpload = trans;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 1500);
                            }
                        });

                        // Falls back to the bank text or the response message only when no earlier
                        // step set a message.
                        if (strResponseMessage.equalsIgnoreCase("")){
                            strResponseMessage = (trans.getBankStatusInfo() != null)? trans.getBankStatusInfo(): trans.getResponseMessage();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (trans.getAppLabel().toLowerCase().contains("mccs")) {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    Log.e("PINPAD", "IMMEDIATE REVERSAL BECAUSE DECLINED FINAL");
                                                    Util.isBackgroudReversalMode = true;
                                                    tranToReverse = trans;
                                                    mContext = getApplicationContext();
                                                    prepareReversalMessage(tranToReverse.getTraceNo());
                                                }
                                            }).start();
                                        }
                                    }
                                }, 1500);
                            }
                        });
                    }

                    new Thread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusAD != null) {
                                        statusAD.stop();
                                    }
                                    amountTV.setBackgroundResource(0);
                                    amountTV.setVisibility(View.GONE);

                                    statusIV.setVisibility(View.VISIBLE);
                                    statusIV.setImageResource(R.drawable.ico_payment_declined);

                                    btnStartPay.setText("BACK TO POS");
                                    btnStartPay.setVisibility(View.VISIBLE);


                                    // The TIME OUT display also clears isTimeOut and
                                    // PayFirstGenACResponse.
                                    if (isTimeOut == true){
                                        statusTV.setText("TIME OUT");
                                        isTimeOut = false;
                                        PayFirstGenACResponse = false;
                                    } else{
                                        if (strResponseMessage != "" && strResponseMessage != null){
                                            statusTV.setText(strResponseMessage);
                                        } else {
                                            statusTV.setText("PAYMENT DECLINED");
                                        }
                                    }
                                }
                            });

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            // card removal pop-up display
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));
                            exchangeVngCmd(rspCardRemove, 3000);

                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);

                        }
                    }).start();
                } else if (emvData.cmdID == 0x17) {
                    new Thread(new Runnable() {
                        public void run() {
                            VngCmd rsp = new VngCmd();
                            rsp.AddData(Utility.hex2Byte("59 4D 1E 00 06 17 52 00 01 00 00"));
                            exchangeVngCmd(rsp, 3000);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusAD != null) {
                                        statusAD.stop();
                                    }

                                    amountTV.setBackgroundResource(0);
                                    amountTV.setVisibility(View.GONE);

                                    statusIV.setVisibility(View.VISIBLE);
                                    statusIV.setImageResource(R.drawable.ico_payment_declined);

                                    btnStartPay.setText("BACK TO POS");
                                    btnStartPay.setVisibility(View.VISIBLE);

                                    if (strResponseMessage != "" && strResponseMessage != null){
                                        statusTV.setText(strResponseMessage);
                                    } else {
                                        statusTV.setText("PAYMENT DECLINED");
                                    }
                                }
                            });

                            VngCmd rspCardRemove = new VngCmd();
                            rspCardRemove.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));   //move card animation
                            exchangeVngCmd(rspCardRemove, 3000);

                            rspCardRemove.Clear();
                            // card removal pop-up display
                            rspCardRemove.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64"));
                            exchangeVngCmd(rspCardRemove, 3000);

                            isCardRemove = true;
                            exchangeVngCmd(new VngCmd("QM01"), 3000);
                        }
                    }).start();
                }
            }
        }
    }

	
	/**
	 * Drops the last five characters; a message shorter than five throws.
	 */
	private String getKSN(String ksnMessage) {
		Log.i(TAG, "Get KSN");
		String modifiedKSN = ksnMessage.substring(0, ksnMessage.length() - 5);
		return modifiedKSN;
	}
	
	/**
	 * Returns the ATR hex with all whitespace removed.
	 */
	private String getATR(String atr) {
		Log.i(TAG, "ATR raw: " + atr);
		return atr.replaceAll("\\s+","");
	}

	/**
	 * Finds the first "4f" in the space-free lower-case hex, reads one length byte and returns
	 * that many bytes as hex; for example, "4f03aabbcc" gives "aabbcc". Without 4f, the same is
	 * tried for "84", and without either it returns "". The search is plain text, so a match may
	 * fall inside another tag's value.
	 */
	private String getAID(String hexResponse) {
		Log.i(TAG, "Get AID");
		String aidHex = hexResponse.replaceAll("\\s+","").toLowerCase();
		String tag = "4f";
		String tag2 = "84";
		if (aidHex.contains(tag)) {
			int index_4f = aidHex.indexOf(tag);
			int index_length = index_4f + tag.length();
			String length = aidHex.substring(index_length, index_length + 2);
			aidHex = aidHex.substring(index_length + 2);
			aidHex = aidHex.substring(0, Integer.parseInt(length, 16) * 2);
		} else if (aidHex.contains(tag2)) {
			int index_4f = aidHex.indexOf(tag2);
			int index_length = index_4f + tag2.length();
			String length = aidHex.substring(index_length, index_length + 2);
			aidHex = aidHex.substring(index_length + 2);
			aidHex = aidHex.substring(0, Integer.parseInt(length, 16) * 2);
		} else
			aidHex = "";
		return aidHex;
	}
	
	/**
	 * The tag is searched in the text as given, and spaces are removed only from the match onward,
	 * so the tag sits at index 0. The length byte is doubled into a hex-digit count and the value
	 * turned into characters; for example, "50 02 41 42" gives "AB".
	 */
	public String getAppLabel(String hexResponse) {
		Log.i(TAG, "Get App Label");
		String tag = "50";
		String applabelHex = hexResponse;
		if (applabelHex.contains(tag)) {
			applabelHex = applabelHex.substring(applabelHex.indexOf(tag)).replaceAll("\\s+","");
			int index_sfi = applabelHex.indexOf(tag);
			String length = applabelHex.substring(index_sfi + tag.length(),
					index_sfi + 4);
			int appLabel_length_integer = Integer.parseInt(length, 16) * 2;
			// skip the tag and its length byte
			int index_appLabel = index_sfi + 4;
			String appLabel = applabelHex.substring(index_appLabel,
					index_appLabel + appLabel_length_integer);
			appLabel = convertHexToString(appLabel);
			return appLabel;
		} else
			return "";
	}
	
	/**
	 * Finds "5f20", reads one length byte and turns the value into characters; "5f20024142" gives
	 * "AB". Returns "" when the tag is absent.
	 */
	private String getCardHolderName(String hexResponse){
		Log.i(TAG, "Get CardHolderName");
		String cardHname = hexResponse.replaceAll("\\s+","").toLowerCase();
		String cardHolderName = cardHname;
		String tag = "5f20";
		if (cardHolderName.contains(tag)) {
			int index = cardHolderName.indexOf(tag);
			String length = cardHolderName.substring(index + 4, index + 6);
			int cardLength = Integer.parseInt(length, 16) * 2;
			cardHolderName = cardHolderName.substring(index+ 6, index+ 6+ cardLength);
			cardHolderName = convertHexToString(cardHolderName);
		}else {
			cardHolderName = "";
		}
		
		return cardHolderName;
	}
	
	/**
	 * Skips a ca TLV and then a cc TLV by their length bytes, then returns the value of the first
	 * ce TLV in what is left, or "". Worked: "ca01aacc01bbce021234" drops "ca01aa", then "cc01bb",
	 * and returns "1234".
	 */
	private String getPanNumber(String hexResponse){
		Log.i(TAG, "Get PAN Number");
		String panHex = hexResponse;
		String tag = "ce";
		if(panHex.contains("ca")){
			panHex = panHex.substring(panHex.indexOf("ca")).replaceAll("\\s+","");
			String length = panHex.substring(2, 4);
			int panNumLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(panNumLength + 4);
		}
		if(panHex.contains("cc")){
			panHex = panHex.substring(panHex.indexOf("cc")).replaceAll("\\s+","");
			String length = panHex.substring(2, 4);
			int panLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(panLength + 4);
		}
		if(panHex.contains(tag)){
			panHex = panHex.substring(panHex.indexOf(tag)).replaceAll("\\s+","");
			int index = panHex.indexOf(tag);
			String length = panHex.substring(index + tag.length(),
					index + tag.length() + 2);
			int panLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(index + tag.length() + 2,
					index + tag.length() + 2 + panLength);
		}else{
			panHex = "";
		}
		return panHex;
	}
	
	/**
	 * Lower-cases the text and returns the value of the first "9b" TLV, or "" when none is found.
	 */
	private String getTsi(String hexResponse) {
		Log.i(TAG, "Get Tsi");
		String tsi = hexResponse.toLowerCase(),
				tag = "9b";
		if (tsi.contains(tag)) {
			tsi = tsi.substring(tsi.indexOf(tag)).replaceAll("\\s+","");
			int index = tsi.indexOf(tag);
			String length = tsi.substring(index + tag.length(),
					index + tag.length() + 2);
			int tsiLength = Integer.parseInt(length, 16) * 2;
			tsi = tsi.substring(index + tag.length() + 2,
					index + tag.length() + 2 + tsiLength);
		} else
			tsi = "";
		return tsi;
	}

	/**
	 * Used by ParseChipAndPinMessage; GetTrack2 does the same walk for the final-select TLV. A ca
	 * TLV is skipped, then a cb TLV only when it is at the start. A cc28 tag then yields a fixed
	 * 80 hex digits, 0x28 bytes. A plain cc tag yields as many bytes as its length byte says.
	 */
	private String getTrack2(String hexResponse) {
		Log.i(TAG, "Get Track2");
		String track2 = hexResponse;
		String tag = "cc", fixedTag = "cc28";

		if(track2.contains("ca")){
			track2 = track2.substring(track2.indexOf("ca")).replaceAll("\\s+","");
			String length = track2.substring(2, 4);
			int track2Len = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(track2Len + 4);
		}
		
		if(track2.substring(0,2).equalsIgnoreCase("cb")){
			track2 = track2.substring(track2.indexOf("cb")).replaceAll("\\s+","");
			String length = track2.substring(2, 4);
			int cbValueLength = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(cbValueLength + 4);
		}
		
		if (track2.contains(fixedTag)) {
			track2 = track2.substring(track2.indexOf(fixedTag)).replaceAll("\\s+","");
			int index = track2.indexOf(fixedTag);

			int track2Length = 80;
			track2 = track2.substring(index + fixedTag.length(), index
					+ fixedTag.length() + track2Length);
		} else if (track2.contains(tag)) {
			track2 = track2.substring(track2.indexOf(tag)).replaceAll("\\s+","");
			int index = track2.indexOf(tag);
			String length = track2.substring(index + tag.length(),
					index + tag.length() + 2);
			int track2Length = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(index + tag.length() + 2,
					index + tag.length() + 2 + track2Length);
		} else
			track2 = "";
		return track2;
	}
	
	/**
	 * Returns the value of the first "5a" TLV, which checkResp logs as the masked PAN, or "".
	 */
	private String getMaskedPan(String hexResponse){
		Log.i(TAG, "getMaskedPan");
		String maskedPan = hexResponse,
				tag = "5a";
		if (maskedPan.contains(tag)) {
			maskedPan = maskedPan.substring(maskedPan.indexOf(tag)).replaceAll("\\s+","");
			int index = maskedPan.indexOf(tag);
			String length = maskedPan.substring(index + 2,
					index + 4);
			int maskedPanLen = Integer.parseInt(length, 16) * 2;
			maskedPan = maskedPan.substring(index + 4,index + 4 + maskedPanLen);
		} else
			maskedPan = "";
		return maskedPan;
	}
	
	/**
	 * Removes elements that are exactly one space. Splitting spaced hex on "00" leaves these
	 * behind.
	 */
	private static String[] clean(final String[] v) {
	    List<String> list = new ArrayList<String>(Arrays.asList(v));
	    list.removeAll(Collections.singleton(" "));
	    return list.toArray(new String[list.size()]);
	}

	/**
	 * Turns each pair of hex digits into one character, so "4142" gives "AB". An odd last digit is
	 * ignored; "414" gives "A".
	 */
	private String convertHexToString(String hexString) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();
		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hexString.length() - 1; i += 2) {
			// grab the hex in pairs
			String output = hexString.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert the decimal to character
			sb.append((char) decimal);

			temp.append(decimal);
		}
		return sb.toString();
	}

	/**
	 * Splits the candidate hex on "c1", treating each piece after the first as one candidate. The
	 * first nine characters of a piece are dropped, the rest is split on "00" with single-space
	 * parts removed, and the second part is decoded as text. Results are stored as c1, c2 and so
	 * on, in order. A piece with fewer than two parts throws.
	 */
	private HashMap<String,String> parseApplicationCanditate(String applicationCandidate){
		Log.i(TAG, "Original ApplicationCanditate: " + applicationCandidate);
		HashMap<String,String> mMappedApplicationCandidate = new HashMap<String,String>();
		String applicationCandidateList[] = applicationCandidate.split("c1");
		for(int i=1;i<applicationCandidateList.length;i++)
		{
			String list[] = applicationCandidateList[i].substring(9).split("00");//cut out unneccessary
			list = clean(list);
			list[1] = list[1].replaceAll("\\s+","");
			mMappedApplicationCandidate.put("c" + i,  convertHexToString(list[1]));
		}
		Log.i(TAG,"ApplicationCandidate: " + mMappedApplicationCandidate);
		return mMappedApplicationCandidate;
	}
	
	/**
	 * Walks the tag list in fixed order and takes each tag only from the very start of what
	 * remains, so the card data must follow the order PayFirstGenAC requested; a missing tag is
	 * simply skipped. Each entry is stored as tag, length and value. The local field55 ends as the
	 * three-digit count of their hex digits; a 20-digit and a 12-digit entry give "032". The
	 * method then fills trans and adds the MPAY fields that RequestBuilder reads.
	 */
	public HashMap<String,String> ParseChipAndPinMessage(String packet) {

		String json = packet, field55 = "";

		json = json.replaceAll("\\s+","");

		HashMap<String,String> hashField55 = new HashMap<>();
		String property[] = new String[] { "5A", "5F24", "5F34", "57", "82",
				"4F", "84", "95", "9A", "9F21", "5F2A", "9F02", "9F03", "9F10",
				"9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37",
				"9F0E", "9F0F", "9F0D", "9F42", "5F28", "9F09", "9F41"};
		for (int i = 0; i < property.length; i++) {
			if(json.substring(0, property[i].length()).equalsIgnoreCase(property[i]))
			{
				// the matched tag is at the start of the remaining data
				int index = 0;
				String length = json.substring(index + property[i].length(),
						index + property[i].length() + 2);
				int panLength = Integer.parseInt(length, 16) * 2;
				String data = json.substring(index + property[i].length() + 2,
						index + property[i].length() + 2 + panLength);
				json = json.substring(index + property[i].length() + 2
						+ panLength);
				hashField55.put(property[i],property[i].toUpperCase() + length + data);
				field55 += hashField55.get(property[i]);
			}
		}
		field55 = String.format("%03d", field55.length());
		// The remainder after the last listed tag is respaced every two digits, as in "9b 02 e8
		// 00", for the track, PAN and TSI lookups below.
		StringBuilder strbuilder = new StringBuilder(json);

		for (int i = strbuilder.length() - 2; i > 0; i -= 2) {
			strbuilder.insert(i, " ");
		}
		json = strbuilder.toString();
		if (json.contains("e0")) {
			track2 = getTrack2(json);
			pan = getPanNumber(json);
		}
		
		
		trans.setTsi(getTsi(json));
		Log.i(TAG, "Tsi: " + trans.getTsi());
		
		if(pan != null){
			hashField55.put("pan", pan);
		}else{
			hashField55.put("pan", "");
		}
		

		// For every type except a balance check, the sale items receive mTrxId as their order id.
		// A list is updated item by item; an empty list stores the single current item instead.
		if (!tranType.equalsIgnoreCase("checkbalance") && Util.currentTranItems != null) {

			if (Util.currentTranItems.size() > 0) {
				Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
				for (SaleTranItems item : Util.currentTranItems) {
					item.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext()).updateTranItemsData(item);
					Log.i("Return value", "Return: "+ String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(item)));
				}
			} else {
				Log.i(TAG, "insert single product");
				Util.sglCurrentTranItems.setOrderId(mTrxId);
				new SaleTranItems(getApplicationContext()).addSaleTranData(Util.sglCurrentTranItems);
			}
		}
		
		Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);

		// substring(4) skips the "5A" tag and its length byte, and f padding becomes '*'. One
		// trailing '*' is then dropped; for example, "5A05123456789f" gives "123456789".
		trans.setMaskedCardNo(hashField55.get("5A").substring(4).replaceAll("f", "*"));
		if (trans.getMaskedCardNo().substring(
				trans.getMaskedCardNo().length() - 1).equals("*"))
			trans.setMaskedCardNo(trans.getMaskedCardNo().substring(0,
					trans.getMaskedCardNo().length() - 1));
		Log.i(TAG, "maskedCardNo: " + trans.getMaskedCardNo());
		
		// TVR skips four characters ("95" plus length) and AC skips six ("9F26" plus length).
		trans.setTvr(hashField55.get("95").substring(4));
		
		trans.setAc(hashField55.get("9F26").substring(6));
		trans.setIsr("");
		
		trans.setConfigName("ACQUIRER");
		trans.setReadMode("01");
		
		// The pending code 99 is what buildReversalMessage looks for, so a record stored with it
		// is reversed if the flow never replaces it.
		trans.setResponseCode("99");
		trans.setResponseMessage("Pending");
		
		trans.setTerminalId(merchant.getTerminalId());
		trans.setTranId("000000");
		trans.setTraceNo("000000");
		
		trans.setAppLabel(appLabel);
		
		if(tranType.equalsIgnoreCase("checkbalance")) trans.setmTrxId(mTrxId);

		trans.setProtocol("0");

		trans.setOriginId("000000");


		if (totalAmount != null)
			trans.setAmount(Double.parseDouble(totalAmount));

		//adding original track len for str len
		String oriTrack2Len = ""; 
		if(hashField55.get("57") != null){
			// Characters two to four of the "57" entry are its length byte, doubled into a count
			// of hex digits; "5713…" gives 0x13 = 19 and so "38".
			String oriTrack2HexLen = hashField55.get("57").substring(2,4);
			oriTrack2Len = String.valueOf(Integer.parseInt(oriTrack2HexLen, 16) * 2);
		}

		// An application labelled mccs, in any case, selects the MPAY-MCCS capability; any other
		// label selects MPAY-REDEMPTION.
		hashField55.put("MPAY-CAP;", (trans.getAppLabel().equalsIgnoreCase("mccs")) ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
		hashField55.put("MPAY-SEQ", "001");

		// With Util.isParcelpay, the merchant id is a zero placeholder and the project code is
		// 02000. Otherwise the mdexMid of bank row "A" is used.
		if(Util.isParcelpay) {
			hashField55.put("MPAY-MID", "000000-00-00-00");
			hashField55.put("MPAY-PROJ", "02000");
		} else {
			hashField55.put("MPAY-PROJ", "00000");
			Bank bRepo = new Bank(getApplicationContext()).getBankData("A").get(0);
			hashField55.put("MPAY-MID", bRepo.getMdexMid() != null ? bRepo.getMdexMid() : null);
		}
		hashField55.put("MPAY-KSN", (fullKsn != null?fullKsn:null));
		hashField55.put("MPAY-TID", (merchant.getTerminalId() != null?merchant.getTerminalId():null));
		hashField55.put("MPAY-TRID",(trans.getTraceNo() != null?trans.getTraceNo():"000000"));
		hashField55.put("MPAY-REFID", (mTrxId != null && !mTrxId.isEmpty() ? mTrxId : "00"));
		hashField55.put("MPAY-ORIGTRID", (trans.getOriginId() != null ? trans.getOriginId() : "000000"));
		hashField55.put("MPAY-TT",(trans.getTranType() != null ? trans.getTranType() : null));
		hashField55.put("MPAY-SUBTT", (trans.getSubType() != null ? trans.getSubType() : null));
		hashField55.put("MPAY-AMT", String.format("%.2f", trans.getAmount()));
		hashField55.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
		hashField55.put("MPAY-ISBI", trans.getAmount() > 0?"N":"Y"); // balance inquiry
		String mccsAccountType = "00";
		trans.setAccountType(mccsAccountType);
		Log.i(TAG, "accountType: " + trans.getAccountType());
		hashField55.put("MPAY-ACTY", mccsAccountType);
		hashField55.put("MPAY-ISCB", (mpayCashBack > 0.0 ? "Y" : "N"));
		hashField55.put("MPAY-CBAMT",(mpayCashBack > 0.0 ? String.format("%.2f", mpayCashBack): ""));
		hashField55.put("MPAY-STATUS", "00");
		hashField55.put("MPAY-MODE", "01");
		hashField55.put("MPAY-GOTTRACK", (track2 != null ? "Y" : "N"));
		hashField55.put("MPAY-STRLEN", oriTrack2Len);
		// Both track-length fields give the length of track2 as two digits, so an 80-character
		// fixed track gives "80".
		hashField55.put("MPAY-ENCTRKLEN",(track2 != null ? String.format("%02d", track2.length()): ""));
		hashField55.put("MPAY-ENCSTRLEN",(track2 != null ? String.format("%02d", track2.length()): ""));
		hashField55.put("MPAY-TRACK", (track2 != null ? track2 : null));
		if (pinBlock != null){
				hashField55.put("MPAY-GOTPIN", (pinBlock.length() > 1) ? "Y" : "N");
				hashField55.put("MPAY-PB", (pinBlock.length() > 1) ? pinBlock : null);
			
		} else {
			hashField55.put("MPAY-GOTPIN", "N");
			hashField55.put("MPAY-PB", null);
		}
		
		hashField55.put("MPAY-FORMATPB", (pinBlockFormat != null ? pinBlockFormat : null));
		hashField55.put("MPAY-PBKID", "00000000");
		hashField55.put("MPAY-PBALGO", "0");
		// When no PIN KSN was captured from the pay-auth reply, the reader KSN is sent in its
		// place.
		hashField55.put("MPAY-PBKSN", (pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn));
		hashField55.put("MPAY-CARDHNAME", (cardHolderName != null?cardHolderName:null));
		hashField55.put("MPAY-EMVTAGSLEN", (field55 != null?field55:null));
		hashField55.put("MPAY-ISIPP", (Util.isEasyPay ? "Y" : "N"));
		
		if(Util.isEasyPay)
		{
			Log.e("IS EASY PAY PLAN TYPE", Util.easyPayData.get("planType"));
			Log.e("IS EASY PAY MPAY MID", Util.easyPayData.get("mpaymid"));
			Log.e("IS EASY PAY TENURE", Util.easyPayData.get("tenure"));
			
			hashField55.put("MPAY-MID", Util.easyPayData.get("mpaymid"));
			// Plan type and tenure are zero-padded, so "1" becomes "001" and "6" becomes "06";
			// non-numeric values throw.
			hashField55.put("MPAY-PLANTYPE", String.format("%03d", Integer.parseInt(Util.easyPayData.get("planType"))));
			hashField55.put("MPAY-TENURE", String.format("%02d", Integer.parseInt(Util.easyPayData.get("tenure"))));
		}
		
		
		// Gift code and quantity come from the extras for subtypes 33 and 43 and are also stored
		// on trans; other subtypes send placeholders.
		if(subTranType.equalsIgnoreCase("33") || subTranType.equalsIgnoreCase("43")){
		
			trans.setGiftCode(code);
			trans.setQuantity(quantity);
			hashField55.put("MPAY-GIFTCODE", code);
			hashField55.put("MPAY-GQUANTITY", quantity);
		} else {
			hashField55.put("MPAY-GIFTCODE", "000000000");
			hashField55.put("MPAY-GQUANTITY", "00");
		}
		
		
				// Gives the name length as two digits, except that an empty name gives "10"; "ABC"
				// gives "03". getCardName must not return null here.
				String chName = trans.getCardName().trim();
				String len = Integer.toString(chName.length());
				
				if(chName.length() < 10) len = "0" + len;
				if(chName.length() == 0) len = "10";

				hashField55.put("MPAY-CHNAMELEN", len);
				
				if(chName == null) chName = "EMPTY NAME";
				
				hashField55.put("MPAY-CHNAME", chName);
				
				
		
		return hashField55;
	}

	/**
	 * Each send gets its own thread, so two sends in a row may reach the client in either order; a
	 * missing client only prints the exception.
	 */
	private void sendMessage(final byte[] message) {
		final Thread thread;
		thread = new Thread() {
			@Override
			public void run() {
				try {
					mTcpClient.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	
	/**
	 * Failure screen for a balance check, defaulting to CHECK BALANCE FAILED. Its three reader
	 * commands run on the calling thread, here the host thread, which waits up to 3000 for each.
	 */
	public void TranFailed() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				MBBORSProcessing.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (statusAD != null)
							statusAD.stop();
						
						amountTV.setBackgroundResource(0);
						amountTV.setVisibility(View.GONE);
						
						statusIV.setVisibility(View.VISIBLE);
						statusIV.setImageResource(R.drawable.ico_payment_declined);
						
						btnStartPay.setText("BACK TO POS");
						btnStartPay.setVisibility(View.VISIBLE);
						
						if (strResponseMessage == "" || strResponseMessage == null)
							statusTV.setText("CHECK BALANCE FAILED");
						else
							statusTV.setText(strResponseMessage);
					}
				});
			}
		});
		t.start();
		
		
		VngCmd req = new VngCmd();
		req.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00")); 
		exchangeVngCmd(req, 3000);

		req.Clear();
		req.AddData(Utility.hex2Byte("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64")); 
		exchangeVngCmd(req, 3000);
		isCardRemove = true;
		exchangeVngCmd(new VngCmd("QM01"), 3000);
	}
	
	
	
	/**
	 * Must run on the main thread; every caller wraps it in runOnUiThread. It binds the summary
	 * views, then fills them. The type label follows subTranType for type 0200, shows PREAUTH for
	 * any other type, and always shows VOID for a void. It finishes by starting uploadLocation.
	 */
	public void setupTranxSummary() {
		
		priRedeemPointLL = (LinearLayout)findViewById(R.id.priRedeemPointLL) ;
		suppRedeemPointLL = (LinearLayout)findViewById(R.id.suppRedeemPointLL) ;
		totalRedeemPointLL = (LinearLayout)findViewById(R.id.totalRedeemPointLL) ;
		redeemValueLL = (LinearLayout)findViewById(R.id.redeemValueLL) ;
		amountLL = (LinearLayout)findViewById(R.id.amountLL) ;
		valueLL = (LinearLayout)findViewById(R.id.valueLL) ;
		giftCodeLL = (LinearLayout)findViewById(R.id.giftCodeLL) ;
		quantityLL = (LinearLayout)findViewById(R.id.quantityLL) ;
		tranxTypeLL = (LinearLayout)findViewById(R.id.tranxTypeLL) ;
		
		
		tvRedeemValueDisplay = (TextView)findViewById(R.id.tvRedeemValue);
		tvTranxTitle = (TextView)findViewById(R.id.tranTitle) ;
		tvTranxType = (TextView)findViewById(R.id.tranxType) ;
		
		tvTranxDatetime = (TextView)findViewById(R.id.tranxDatetime) ;
		tvCardNo = (TextView)findViewById(R.id.cardNo) ;
		tvCardholderName = (TextView)findViewById(R.id.cardName) ;
		
		
		tvPriRedeemPointDisplay = (TextView)findViewById(R.id.tvPriRedeemPoint) ;
		tvPriRedeemPoint = (TextView)findViewById(R.id.priRedeemPoint) ;
		tvPriPoint = (TextView)findViewById(R.id.priPoint) ;
		
		
		tvSuppRedeemPointDisplay = (TextView)findViewById(R.id.tvSuppRedeemPoint) ;
		tvSuppRedeemPoint = (TextView)findViewById(R.id.suppRedeemPoint) ;
		tvSuppPoint = (TextView)findViewById(R.id.suppPoint) ;
		
		
		tvTotalRedeemPointDisplay = (TextView)findViewById(R.id.tvTotalRedeemPoint) ;
		tvTotalRedeemPoint = (TextView)findViewById(R.id.totalRedeemPoint) ;
		tvTotalPoint = (TextView)findViewById(R.id.totalPoint) ;
		
		
		tvAmountDisplay = (TextView)findViewById(R.id.tvAmount) ;
		tvAmount = (TextView)findViewById(R.id.amount) ;
		tvRedeemValue = (TextView)findViewById(R.id.redeemValue) ;
		tvValue = (TextView)findViewById(R.id.value) ;
		tvGiftCode = (TextView)findViewById(R.id.giftCode) ;
		tvQuantity = (TextView)findViewById(R.id.quantity) ;
		tvApprCode = (TextView)findViewById(R.id.apprCode) ;
		
		
		MasterTrans currentTranx = trans;
		
		if(currentTranx == null) {
			currentTranx = Util.currentTranObj;
		}
		
		String tranxType = currentTranx.getTranType();
		currentTranx.getSubType();
		
		if(tranxType.equals("0200")) {
			
			if(subTranType.equalsIgnoreCase("01")) {
				tranxType = "INSTANT REWARD";
			}
			else if(subTranType.equalsIgnoreCase("12")) {
				tranxType = "POINT REDEMPTION";
			}
			else if(subTranType.equalsIgnoreCase("22")) {
				tranxType = "VALUE REDEMPTION";
			}
			else if(subTranType.equalsIgnoreCase("33")) {
				tranxType = "GIFT CODE REDEMPTION";
			}
			else {
				tranxType = "HOT DEAL REDEMPTION";
			}
			
		}
		else {
			tranxType = "PREAUTH";
		}
		
		if(tranType.equalsIgnoreCase("void")) {
			tranxType = "VOID";
		}
		
		tvTranxType.setText(tranxType);
		
		String dateTime;
		DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
			// When trans has no sale time, the time of tranToReverse is shown instead.
			if(currentTranx.getSaleDateTime()==null){
				dateTime = dateFormatter.format(tranToReverse.getSaleDateTime()) ;
			}else{
				dateTime = dateFormatter.format(currentTranx.getSaleDateTime()) ;
			}
		
			
		// An mbbors sale shows the three point rows plus: amount for 01, redeem value for 22, gift
		// code and quantity for 33, and all three for 43. A void shows the same rows from trans,
		// and any other type shows only the value row.
		if(tranType.equalsIgnoreCase("mbbors") ) {
			tvTranxTitle.setText("Transaction Complete");
			tranxTypeLL.setVisibility(View.VISIBLE);
			tvPriRedeemPointDisplay.setText("Pri. Point Redeemed");
			tvSuppRedeemPointDisplay.setText("Supp. Point Redeemed");
			tvTotalRedeemPointDisplay.setText("Total Point Redeemed");
			tvPriRedeemPoint.setText(trans.getPriRedeemPoint()+" Point") ;
			tvSuppRedeemPoint.setText(trans.getSuppRedeemPoint()+" Point") ;
			tvTotalRedeemPoint.setText(trans.getTotalRedeemPoint()+" Point") ;
			priRedeemPointLL.setVisibility(View.VISIBLE); 
			suppRedeemPointLL.setVisibility(View.VISIBLE); 
			totalRedeemPointLL.setVisibility(View.VISIBLE);
			
			
		
			
		   if(subTranType.equalsIgnoreCase("01")) {
				
				amountLL.setVisibility(View.VISIBLE);
				tvAmount.setText("MYR "+String.format("%.2f", trans.getAmount()));
			}
			else if(subTranType.equalsIgnoreCase("22")) {
				
				redeemValueLL.setVisibility(View.VISIBLE);
				tvRedeemValue.setText("MYR "+String.format("%.2f", trans.getAmount()));
			}
			else if(subTranType.equalsIgnoreCase("33")) {
				
				
				giftCodeLL.setVisibility(View.VISIBLE);
				quantityLL.setVisibility(View.VISIBLE);
				tvGiftCode.setText(code);
				tvQuantity.setText(quantity);
			}
			else if(subTranType.equalsIgnoreCase("43")){
				

				giftCodeLL.setVisibility(View.VISIBLE);
				quantityLL.setVisibility(View.VISIBLE);
				amountLL.setVisibility(View.VISIBLE);
				tvGiftCode.setText(code);
				tvQuantity.setText(quantity);
				tvAmount.setText("MYR "+String.format("%.2f", trans.getAmount()));
			}
			
		} else if(tranType.equalsIgnoreCase("void")) {
			tvTranxTitle.setText("Void Complete");
			tranxTypeLL.setVisibility(View.VISIBLE);
			tvPriRedeemPointDisplay.setText("Pri. Point Voided");
			tvSuppRedeemPointDisplay.setText("Supp. Point Voided");
			tvTotalRedeemPointDisplay.setText("Total Point Voided");
			tvRedeemValueDisplay.setText("Value Voieded (RM)");
			tvAmountDisplay.setText("Amount Voided (RM)");
			tvPriRedeemPoint.setText(trans.getPriRedeemPoint()+" Point") ;
			tvSuppRedeemPoint.setText(trans.getSuppRedeemPoint()+" Point") ;
			tvTotalRedeemPoint.setText(trans.getTotalRedeemPoint()+" Point") ;
			priRedeemPointLL.setVisibility(View.VISIBLE); 
			suppRedeemPointLL.setVisibility(View.VISIBLE); 
			totalRedeemPointLL.setVisibility(View.VISIBLE);
			
			if(trans.getSubType().equalsIgnoreCase("01")) {
				
				amountLL.setVisibility(View.VISIBLE);
				tvAmount.setText("MYR "+String.format("%.2f", trans.getAmount()));
			}
			else if(trans.getSubType().equalsIgnoreCase("22")) {
				
				redeemValueLL.setVisibility(View.VISIBLE);
				tvRedeemValue.setText("MYR "+String.format("%.2f", trans.getAmount()));
				
			}
			else if(trans.getSubType().equalsIgnoreCase("33")) {
				
				giftCodeLL.setVisibility(View.VISIBLE);
				quantityLL.setVisibility(View.VISIBLE);
				
				
				tvGiftCode.setText(trans.getGiftCode());
				tvQuantity.setText(trans.getQuantity());
			}
			else if(trans.getSubType().equalsIgnoreCase("43")) {
				
				giftCodeLL.setVisibility(View.VISIBLE);
				quantityLL.setVisibility(View.VISIBLE);
				amountLL.setVisibility(View.VISIBLE);
				
				tvGiftCode.setText(trans.getGiftCode());
				tvQuantity.setText(trans.getQuantity());
				tvAmount.setText("MYR "+String.format("%.2f", trans.getAmount()));
				
			}
		} else {
			tvValue.setText("MYR "+trans.getValue());
			valueLL.setVisibility(View.VISIBLE);
		}
		
		tvTranxDatetime.setText(dateTime);
		tvCardNo.setText(currentTranx.getMaskedCardNo());
		tvCardholderName.setText(currentTranx.getCardName());
		
		tvPriPoint.setText(trans.getPriPoint()+" Point") ;
		tvSuppPoint.setText(trans.getSuppPoint()+" Point") ;
		tvTotalPoint.setText(trans.getTotalPoint()+" Point") ;
		
		tvApprCode.setText(currentTranx.getAuthCode()) ;
		
		uploadLocation();
	}
	
	/**
	 * On a new thread, sends an empty signature together with the transaction's sign location and
	 * mTrxId to sigReturnURL.
	 */
	public void uploadLocation() {
		Thread th = new Thread() {
			@Override
			public void run() {
				
				
				MasterTrans currentTranx = trans;
				if(currentTranx == null) {
					currentTranx = Util.currentTranObj;
				}
				
				String urlStr = new
						CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.sigReturnURL);
				WebServiceManager.uploadSignature(mTrxId, new byte[] {}, currentTranx.getSignLocation(), urlStr);
			}
		};
		
		th.start();
	}
	
	/**
	 * Both answers finish the activity; YES prints the customer copy first.
	 */
	private void printWizarCustomerReceipt() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("Print Customer Copy?");
		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrintReceipt.printWizarReceipt(mContext, PrintReceipt.CopyType.CUSTOMER_COPY);
				finish();
			}
		});
		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.show();
	}
	
	/**
	 * Reads the stored port indicator and returns "" when none was saved.
	 */
	public String getPortIndicator() {
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences("port_indicator", Context.MODE_PRIVATE);
		return pref.getString("port_indicator", "");
	}
	
	/**
	 * Asks the order-processing service for an MTrx id on a new thread. Util.isParcelpay uses the
	 * URL-scheme request. A void uses the balance-void or void service, and a sale uses the order
	 * service. A "0" id or a missing id fails the transaction. Otherwise trans receives the id,
	 * and either the void request or the first GENERATE AC follows.
	 */
	protected void initOrderProcessing() {
		Log.i(TAG, "initorderprocessing");
		
		
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
		
		
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		
		String latest_sp = null ;
		
		if(Util.isParcelpay){
			
			// The special parameter is split on character 216 and its first token replaced. The
			// new token is the last four characters of the first dash-separated part of the
			// terminal id, so "123456-0-001" gives "3456". Fewer than four tokens throws.
			StringTokenizer tokens = new StringTokenizer(Util.urlSchemeRequest.getSpecialParam(),""+(char)216);
			
			tokens.nextToken() ;
			String p2 = tokens.nextToken();
	    	String p3 = tokens.nextToken();
	    	String p4 = tokens.nextToken();
	    	
	    	String p1 = merchantObj.getTerminalId() ;
			String [] formattedString = p1.split("-");
			String p11 = formattedString[0].substring(formattedString[0].length() - 4, formattedString[0].length()) ;
			
			StringBuilder newSpecialParam = new StringBuilder() ;
			newSpecialParam.append(p11) ;
			newSpecialParam.append((char)216) ;
			newSpecialParam.append(p2) ;
			newSpecialParam.append((char)216) ;
			newSpecialParam.append(p3) ;
			newSpecialParam.append((char)216) ;
			newSpecialParam.append(p4) ;
			
			latest_sp = newSpecialParam.toString() ;
			
		}
		
		String urlString = new
				CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
		
		byte[] arrBytes = null;
		Bitmap photo = null;
		
		if (Util.sglCurrentTranItems != null && Util.sglCurrentTranItems.getProdImage() != null) {
			arrBytes = Util.sglCurrentTranItems.getProdImage();
			photo = BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
		}
		
		Log.i(TAG, "tran is " + trans);
		// The current item list is reloaded with an empty order id before the request is built.
		Util.currentTranItems = new
				mpay.apps.mpaypro.entity.SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");
		
		HashMap<String, String> result;
		
		final String delimeter = Character.toString((char) 36); // dollar character '$'
		
		if (Util.isParcelpay) {
		
			result = WebServiceManager.orderRequest(urlString, Util.urlSchemeRequest.getMpayId() //
					, merchantObj.getTerminalId(), //
					(Util.sglCurrentTranItems == null) ? "" : Util.sglCurrentTranItems.getProdName(), //
					trans.getAmount(), //
					trans.getAmountOther(), //
					Util.currentTranItems, //
					photo == null ? null : ProcessingManager.convertImageTo64Base(photo), //
					Util.urlSchemeRequest.getProjectCode(),//
					latest_sp);
			
		} else if (isVoid) {
			
			// The port indicator is "2" in production, otherwise the stored indicator, or "99"
			// when none is stored. It is appended to the merchant id after "$".
			String portIndicator = "2";
			if (!Util.isProduction) {
				
				portIndicator = getPortIndicator();
				if (portIndicator.equals(""))
					portIndicator = "99";
			}
			
			if(Util.isMpayBalance){
				Log.e("Jordan", "For Mpay Balance in PinPad");
				Util.isMpayBalance = false ;
				wasMPayBalance = true ;
				
				result = WebServiceManager.orderRequestforMpaybalanceVoid(urlString, //
						merchantObj.getTerminalId(), merchantObj.getMerchantId(), //
						(Util.sglCurrentTranItems == null) ? "" : Util.sglCurrentTranItems.getProdName(), //
						trans.getAmount(), trans.getAmountOther(), //
						Util.currentTranItems, //
						photo == null ? null : ProcessingManager.convertImageTo64Base(photo)//
						);
			}
			else{	
				result = WebServiceManager.orderRequestForVoid(urlString, //
						merchantObj.getTerminalId(), merchantObj.getMerchantId()+delimeter+portIndicator, //
				(Util.sglCurrentTranItems == null) ? "" : Util.sglCurrentTranItems.getProdName(), //
						trans.getAmount(), trans.getAmountOther(), //
						Util.currentTranItems, //
						photo == null ? null : ProcessingManager.convertImageTo64Base(
								photo), trans.getCashBack());
			}
			
		} else {
			String portIndicator = "2";
			if (!Util.isProduction) {
				
				portIndicator = getPortIndicator();
				if (portIndicator.equals(""))
					portIndicator = "99";
			}
			Log.e("Jordan", "Pinpad processing sana de order processing");
			result = WebServiceManager.orderRequest(urlString, merchantObj.getTerminalId(),
					merchantObj.getMerchantId()+delimeter+portIndicator,
					(Util.sglCurrentTranItems == null) ? "" : Util.sglCurrentTranItems.getProdName(),
					trans.getAmount(), trans.getAmountOther(), Util.currentTranItems,
					photo == null ? null : ProcessingManager.convertImageTo64Base(photo), 
							trans.getCashBack());
			
		}
		
		// MTrx is the order id. "0" carries errorCode and errorDesc for display, and a missing
		// value shows a host error with code ME.
		mTrxId = result.get("MTrx");
		
		if (mTrxId != null) {
			if (mTrxId.equals("0")) {
				Log.i(TAG, "mtrx 0");
				strResponseCode = result.get("errorCode");
				strResponseMessage = result.get("errorDesc");
				
				
				Log.i(TAG, "Order Processing Failed");
				TransactionFailed();
			} else {
				Log.i(TAG, "mTrxId is " + mTrxId);
				trans.setOrderId(mTrxId);
				trans.setmTrxId(mTrxId);
				
				
				driver = new KernelDriver(getApplicationContext());
				// driver must exist before buildVoidMessage, which reads the next transaction id
				// from it.
				if (isVoid) {
					buildVoidMessage();
				} else {
					
					PayFirstGenAC();
				}
			}
		} else {
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error.";
			Log.i(TAG, "Order Processing Failed");
			TransactionFailed();
		}
		
			}
			});
		
		th.start();
		
	}
	
	/**
	 * Unregisters first, so no further reader replies reach checkResp. The screen switches to the
	 * failure layout on the main thread. A reader message, a 2000 pause and clearScreen then run
	 * on their own thread.
	 */
	public void TransactionTimeout() {
		EventBus.getDefault().unregister(this);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				amountTV.setBackgroundResource(0);
				amountTV.setVisibility(View.GONE);
				statusIV.setImageResource(R.drawable.ico_payment_declined);
				btnStartPay.setText("BACK TO POS");
				btnStartPay.setVisibility(View.VISIBLE);
				tvAmount.setVisibility(View.GONE);
				statusTV.setVisibility(View.GONE);
				statusTV.setText("Timeout");
			}
		});
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				VngCmd rsp = new VngCmd();
				rsp.AddData(Utility
						.hex2Byte("44 50 30 1A 54 69 6d 65 6f 75 74 1C 52 65 6d 6f 76 65 20 43 61 72 64"));
				exchangeVngCmd(rsp, 3000);
				
				try {
					Thread.sleep(2000);
					clearScreen();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		thread.start();
	}

	/**
	 * Failure driven by strResponseMessage, with PAYMENT DECLINED when it is empty. The screen
	 * updates on the main thread. Unless the last void went through the balance-void service, the
	 * reader is also told: a non-isMP200 reader shows the failure and asks for the card, with
	 * isCardRemove raised before the position query. The isMP200 reader cancels through castlesAPI
	 * when that is present.
	 */
	public void TransactionFailed() {
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (statusAD != null) {
							statusAD.stop();
						}
						amountTV.setBackgroundResource(0);
						amountTV.setVisibility(View.GONE);
						statusIV.setVisibility(View.VISIBLE);
						statusIV.setImageResource(R.drawable.ico_payment_declined);
						btnStartPay.setText("BACK TO POS");
						btnStartPay.setVisibility(View.VISIBLE);
						if (strResponseMessage != "" && strResponseMessage != null) {
							statusTV.setText(strResponseMessage);
						} else {
							statusTV.setText("PAYMENT DECLINED");
						}
					}
				});

				if (!wasMPayBalance) {
					if (!Util.isMP200) { // non MP200
						VngCmd req = new VngCmd();

						req.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
						exchangeVngCmd(req, 3000);
						req.Clear();

						req.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65"
								+ " 6d 6f 76 65 20 43 61 72 64"));
						exchangeVngCmd(req, 3000);

						isCardRemove = true;
						exchangeVngCmd(new VngCmd("QM01"), 3000);
					} else {
						if (Util.castlesAPI != null)
							Util.castlesAPI.ctpCancelPayment();
					}
				}
			}
		}).start();
	}

	/**
	 * Same walk as getTrack2, used on the final-select TLV: a ca TLV and a leading cb TLV are
	 * skipped. A cc28 tag then yields a fixed block, and a cc tag yields as many bytes as its
	 * length byte gives.
	 */
	public String GetTrack2(String s) {
		Log.i(TAG, "Get Track2");
		final String track2Tag = "cc";
		final String fixedTrack2Tag = "cc28";
		String tempStr = "";

		if (s.contains("ca")) {
			tempStr = s.substring(s.indexOf("ca"));
			tempStr = tempStr.replaceAll("\\s+", "");

			String tempHexStr = tempStr.substring(2, 4);
			int tempInt = Integer.parseInt(tempHexStr, 16);

			s = tempStr.substring(4 + (tempInt * 2));
		}

		if (s.substring(0, 2).equalsIgnoreCase("cb")) {
			tempStr = s.substring(s.indexOf("cb"));
			tempStr = tempStr.replaceAll("\\s+", "");

			String tempHexStr = tempStr.substring(2, 4);
			int tempInt = Integer.parseInt(tempHexStr, 16);

			s =  tempStr.substring(4 + (tempInt * 2));
		}

		if (s.contains(fixedTrack2Tag)) {
			tempStr = s.substring(s.indexOf(fixedTrack2Tag));
			tempStr = tempStr.replaceAll("\\s+", "");

			int startIndex = tempStr.indexOf(fixedTrack2Tag);
			int length = 0x50; // always 40 length
			s = tempStr.substring(startIndex + fixedTrack2Tag.length(),
					length + fixedTrack2Tag.length() + startIndex);
		} else if (s.contains(track2Tag)) {
			tempStr = s.substring(s.indexOf(track2Tag));
			tempStr = tempStr.replaceAll("\\s+", "");

			int startIndex = tempStr.indexOf(track2Tag);
			String tempHexStr = tempStr.substring(startIndex + track2Tag.length(),
					startIndex + track2Tag.length() + 2);
			int length = Integer.parseInt(tempHexStr, 16);
			s = tempStr.substring(startIndex + track2Tag.length() + 2,
					length * 2 + track2Tag.length() + 2 + startIndex);
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * Returns the value that follows the first "ca0a" in the space-free text, or "" when there is
	 * none.
	 */
	public String GetFullKsn(String s) {
		Log.i(TAG, "Get Full KSN");
		String fullKsnTag = "ca0a";
		String tempStr = "";

		s = s.replaceAll("\\s+", "");

		if (s.contains(fullKsnTag)) {

			int startIndex = s.indexOf(fullKsnTag);
			int length = 0x14; // always 10 bytes (20 hex chars)
			tempStr = s.substring(startIndex + fullKsnTag.length(),
					length + fullKsnTag.length() + startIndex);
		}

		return tempStr;
	}

	/**
	 * Builds the request map for a contactless read. Tags 50, 5F20 and 9B are first taken from the
	 * head in that order; they are stored but not counted. The EMV tags are then taken in fixed
	 * order and counted into emvTagLen. An index error marks contactlessParseFailed and ends
	 * through TransactionFailed, while the method still fills the map from what was found. The
	 * read mode and MPAY-MODE are 04.
	 */
	public HashMap<String, String> ParseContactlessData(String s) {
		HashMap<String, String> contactlessTag = new HashMap<String, String>();

		// Remove all whitespace
		s = s.replaceAll("\\s+", "");

		// Append a space every two characters
		StringBuilder str = new StringBuilder(s);
		for (int idx = str.length() - 2; idx > 0; idx -= 2)
			str.insert(idx, " ");

		// Removed Tags
		String[] removedTag = { "50", "5F20", "9B" };

		// Arranged Tag For TLV
		String[] tag = { "5A", "5F24", "5F34", "57", "82", "4F", "84", "95",
				"9A", "9F21", "5F2A", "9F02", "9F03", "9F10", "9F1A", "9F26",
				"9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F0E", "9F0F",
				"9F0D", "9F42", "5F28" };

		String emvTagLen = "";

		Log.i(TAG, "contactless data length: " + s.length());

		try {
			for (int i = 0; i < removedTag.length; i++) {
				if (s.length() > 0) {
					if (s.substring(0, removedTag[i].length())
							.equalsIgnoreCase(removedTag[i])) {
						String tmp = s.substring(removedTag[i].length());
						String tmpLen = tmp.substring(0, 2);

						int len = Integer.parseInt(tmpLen, 16) * 2;
						String tmpVal = tmp.substring(2, len + 2);

						contactlessTag.put(removedTag[i],
								removedTag[i].toUpperCase() + tmpLen + tmpVal);
						s = tmp.substring(len + 2);
					}
				}
			}

			Log.i(TAG, "contactless data length: " + s.length());

			for (int i = 0; i < tag.length; i++) {
				if (s.length() > 0) {
					if (s.substring(0, tag[i].length())
							.equalsIgnoreCase(tag[i])) {
						String tmp = s.substring(tag[i].length());
						String tmpLen = tmp.substring(0, 2);

						int len = Integer.parseInt(tmpLen, 16) * 2;
						String tmpVal = tmp.substring(2, len + 2);

						contactlessTag.put(tag[i], tag[i].toUpperCase() + tmpLen
								+ tmpVal);
						emvTagLen += contactlessTag.get(tag[i]);
						s = tmp.substring(len + 2);
					}
				}
			}

			emvTagLen = String.format("%03d", emvTagLen.length());
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			contactlessParseFailed = true;
			strResponseMessage = "Contactless Failed";
			TransactionFailed();
		}

		// When the map has no 4F but has 84, the 84 entry is stored under 4F with its tag renamed,
		// and added to the tag text.
		String tag84 = contactlessTag.get("84") != null ? contactlessTag
				.get("84") : "";
		String tag4F = contactlessTag.get("4F") != null ? contactlessTag
				.get("4F") : "";

		if (tag4F.equals("")) {
			if (!tag84.equals("")) {
				tag84 = tag84.replace("84", "4F");
				contactlessTag.put("4F", tag84);
				emvTagLen += contactlessTag.get("4F");
			}
		}

		emvTagLen = String.format("%03d", emvTagLen.length());

		Log.i(TAG, "tag84: " + contactlessTag.get("84"));
		Log.i(TAG, "tag4F: " + contactlessTag.get("4F"));

		// TAG 57
		maskedTrack2 = contactlessTag.get("57") != null ? contactlessTag.get(
				"57").substring(4) : "";

		Log.i(TAG, "tag50: " + contactlessTag.get("50"));

		// Application Name
		appLabel = contactlessTag.get("50") != null ? getAppLabel(contactlessTag
				.get("50")) : "";

		// AID
		aid = contactlessTag.get("4F") != null ? getAID(contactlessTag.get("4F"))
				: contactlessTag.get("84") != null ? getAID(contactlessTag
				.get("84")) : "";

		if (Util.currentTranItems != null) {
			if (Util.currentTranItems.size() > 0) {
				Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
				for (SaleTranItems tranItems : Util.currentTranItems) {
					tranItems.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())
							.updateTranItemsData(tranItems);
					Log.i("Return value", "Return: " + String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(tranItems)));
				}
			} else {
				Log.i(TAG, "insert single product");
				Util.sglCurrentTranItems.setOrderId(mTrxId);
				new SaleTranItems(getApplicationContext()).addSaleTranData(Util.sglCurrentTranItems);
			}
		}

		Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);

		String cardHolderName = contactlessTag.get("5F20") != null ? getCardHolderName(contactlessTag
				.get("5F20")) : " ";
		trans.setCardName(cardHolderName);
		trans.setAid(aid);
		trans.setAppLabel(appLabel);
		trans.setTsi(contactlessTag.get("9B") != null ? getTsi(contactlessTag
				.get("9B")) : null);
		// The masked card number takes 16 digits of the "57" entry after its tag and length, with
		// f shown as '*'.
		trans.setMaskedCardNo(contactlessTag.get("57") != null ? contactlessTag
				.get("57").substring(4, 20).replaceAll("f", "*") : "");
		trans.setTvr(contactlessTag.get("95") != null ? contactlessTag.get("95")
				.substring(4) : "");
		trans.setAc(contactlessTag.get("9F26") != null ? contactlessTag
				.get("9F26").substring(6) : "");
		trans.setIsr("");
		trans.setConfigName("ACQUIRER");
		trans.setReadMode("04");
		trans.setResponseCode("99");
		trans.setResponseMessage("Pending");
		trans.setTerminalId(merchant.getTerminalId());
		trans.setTranId("000000");
		trans.setTraceNo("000000");
		trans.setmTrxId(mTrxId);
		trans.setProtocol("0");
		trans.setOriginId("000000");

		String cap = trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;"
				: "MPAY-REDEMPTION;";
		contactlessTag.put("MPAY-CAP;", cap);
		contactlessTag.put("MPAY-SEQ", "001");
		contactlessTag.put("MPAY-PROJ", "00000");
		contactlessTag.put("MPAY-KSN", fullKsn != "" ? fullKsn : "");
		contactlessTag.put("MPAY-TID",
				merchant.getTerminalId() != null ? merchant.getTerminalId()
						: null);
		contactlessTag.put("MPAY-MID",
				bank.getMdexMid() != null ? bank.getMdexMid() : null);
		contactlessTag.put("MPAY-TRID",
				trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
		contactlessTag.put("MPAY-REFID", mTrxId != "" ? mTrxId : "00");
		contactlessTag.put("MPAY-ORIGTRID",
				trans.getOriginId() != null ? trans.getOriginId() : "000000");
		contactlessTag.put("MPAY-TT",
				trans.getTranType() != null ? trans.getTranType() : null);
		contactlessTag.put("MPAY-SUBTT",
				trans.getSubType() != null ? trans.getSubType() : null);
		contactlessTag
				.put("MPAY-AMT", String.format("%.2f", mpayAmount) );
		contactlessTag.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
		contactlessTag.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
		contactlessTag.put("MPAY-CBAMT", mpayCashBack != 0 ? String.format(
				"%.2f", mpayCashBack) : "");
		contactlessTag.put("MPAY-STATUS", "00");
		contactlessTag.put("MPAY-MODE", "04");
		contactlessTag.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
		contactlessTag.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
		contactlessTag.put("MPAY-TRACK", track2 != null ? track2 : null);
		if (pinBlock != null) {
			contactlessTag.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
			contactlessTag.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock
					: null);
		} else {
			contactlessTag.put("MPAY-GOTPIN", "N");
			contactlessTag.put("MPAY-PB", null);
		}
		contactlessTag.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
		contactlessTag.put("MPAY-PBKID", "00000000");
		contactlessTag.put("MPAY-PBALGO", "0");
		contactlessTag.put("MPAY-PBKSN", pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn);
		contactlessTag
				.put("MPAY-CARDHNAME",
						trans.getCardName() != null ? trans.getCardName() : " ");
		contactlessTag.put("MPAY-EMVTAGSLEN", emvTagLen == null ? null
				: emvTagLen);
		contactlessTag.put("MPAY-ISIPP", "N");

		return contactlessTag;
	}

	/**
	 * Looks for stored records with code 99, then 88, and reverses the first one found. A trace
	 * number of 000000 means the host never issued one, so it is fetched first. With nothing
	 * pending, a sale or void goes to order processing, and a balance check, which has no order,
	 * goes straight to the first GENERATE AC.
	 */
	public void buildReversalMessage() {
		tranToReverse = new MasterTrans(getApplicationContext());
		if (tranToReverse.getMasterTransDataByResponseCode("99").size() > 0) {
			Log.i(TAG, "99 trans");
			isReversalAvailable = true;
			tranToReverse = tranToReverse.getMasterTransDataByResponseCode(
					"99").get(0);

			// inquiry trans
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
			tranToReverse = tranToReverse.getMasterTransDataByResponseCode(
					"88").get(0);

			// inquiry trans
			if (tranToReverse.getTraceNo().equals("000000")) {
				Log.i(TAG, "getTraceNo");
				initGetTraceNo();
			} else {
				Log.i(TAG, "prepare reversal message");
				prepareReversalMessage(tranToReverse.getTraceNo());
			}
		} else {
			Log.i(TAG, "trans flow");
			if (!isCheckBalance) {
				initOrderProcessing();
			} else {
				PayFirstGenAC();
			}
		}
	}

	// Void here
	public void buildVoidMessage() {
		trans.setAmount(Util.currentTranObj.getAmount());
		trans.setAmountOther(Util.currentTranObj.getAmountOther());
		trans.setCashBack(Util.currentTranObj.getCashBack());
		trans.setAccountType(Util.currentTranObj.getAccountType());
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
		Bundle extras = getIntent().getExtras();
		String tranType = extras == null ? null : extras.getString("tranNType");
		if (tranType != null)
			trans.setTranType(tranType);
		trans.setTranId(String.valueOf(driver.getTransID()));
		Log.i(TAG, "id is " + trans.getTranId());
		trans.setOriginId(Util.currentTranObj.getTraceNo());
		trans.setTraceNo("000000");
		trans.setResponseCode("99");
		trans.setSaleDateTime(new Date());

		// set tran items
		Util.currentTranItems = new SaleTranItems(getApplicationContext())
				.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());
		if (Util.currentTranItems != null) {
			for (SaleTranItems tranItems : Util.currentTranItems)
				if (tranItems != null) {
					tranItems.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())	.addSaleTranData(tranItems);
				}
		}

		// put on for url scheme
		if (Util.isUrlScheme) {
			trans.setReference(Util.urlSchemeRequest.getReference());
		}

		RequestBuilder rb = new RequestBuilder(ParseVoidMessage());
		rb.setPosEntryMode("102");
		rb.isAPDUEncrypted(false);
		isVoidMade = true;

		if (Util.isMP200) {
			rb.setReaderType("02");
		} else {
			rb.setReaderType("01");
		}

		String requestMsg = rb.buildMessage();
		Log.i(TAG, "Request Message: " + convertHexToString(requestMsg));
		sendMessage(rb.buildEncRequestHeader(requestMsg, (short)requestMsg.length(), ""));

		// add trans object
		trans.setTraceNo(trans.getOriginId());
		new MasterTrans(getApplication()).addMasterTransData(trans);
	}

	/**
	 * Posts an MP200ResponseEvent from a new thread, in the same way PostData posts reader bytes.
	 */
	public static void PostMP200Data() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new PinPadProcessing.MP200ResponseEvent());
			}
		}).start();
	}

/**
 * Void request map. It is like the chip map, but the KSN defaults to twenty zero digits, status is
 * 00 and mode 01, and there is no STRLEN or EMV tag length. The name length follows the same
 * two-digit rule, with "10" for an empty name.
 */
public HashMap<String, String> ParseVoidMessage()
{
    HashMap<String, String> hashField = new HashMap<String, String>();

    hashField.put("MPAY-CAP;", trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
    hashField.put("MPAY-SEQ", "001");

    if (Util.isParcelpay)
    {
        hashField.put("MPAY-MID", "000000-00-00-00");
        hashField.put("MPAY-PROJ", "02000");
    } else
    {
        hashField.put("MPAY-PROJ", "00000");
        // mid is read from the stored bank data
        Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);
        hashField.put("MPAY-MID", bank.getMdexMid() != null ? bank.getMdexMid() : null);
    }

    hashField.put("MPAY-KSN", fullKsn != null ? fullKsn : "00000000000000000000");
    hashField.put("MPAY-TID", trans.getTerminalId() != null ? trans.getTerminalId() : null);
    hashField.put("MPAY-TRID", trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
    hashField.put("MPAY-REFID", (null == mTrxId || mTrxId.isEmpty()) ? "00" : mTrxId);
        String OrignTranID=trans.getOriginId() != null ? trans.getOriginId() : "000000";
    hashField.put("MPAY-ORIGTRID", OrignTranID);
    hashField.put("MPAY-TT", trans.getTranType() != null ? trans.getTranType() : null);
    hashField.put("MPAY-SUBTT", trans.getSubType() != null ? trans.getSubType() : null);
    hashField.put("MPAY-AMT", String.format("%.2f", trans.getAmount()));
    hashField.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
    hashField.put("MPAY-ISBI", trans.getAmount() > 0 ? "N" : "Y");

    String mccsAccountType = "00";

    trans.setAccountType(mccsAccountType);
    Log.i(TAG, "accountType: " + trans.getAccountType());
    hashField.put("MPAY-ACTY", mccsAccountType);
    hashField.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
    hashField.put("MPAY-CBAMT", mpayCashBack > 0 ? String.format("%.2f", mpayCashBack) : "");
    hashField.put("MPAY-STATUS", "00");
    hashField.put("MPAY-MODE", "01");
    hashField.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
    hashField.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
    hashField.put("MPAY-ENCSTRLEN", track2 != null ? String.format("%02d", track2.length()) : "");
    hashField.put("MPAY-TRACK", track2 != null ? track2 : null);
    if (pinBlock != null)
    {
        hashField.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
        hashField.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock : null);
    } else
    {
        hashField.put("MPAY-GOTPIN", "N");
        hashField.put("MPAY-PB", null);
    }
    hashField.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
    hashField.put("MPAY-PBKID", "00000000");
    hashField.put("MPAY-PBALGO", "0");
    hashField.put("MPAY-PBKSN", pbKsn != null && !pbKsn.isEmpty() ? pbKsn : fullKsn);
    hashField.put("MPAY-CARDHNAME", cardHolderName != null ? cardHolderName : null);
    hashField.put("MPAY-ISIPP", Util.isEasyPay ? "Y" : "N");

    if (Util.isEasyPay)
    {
        Log.e("IS EASY PAY PLAN TYPE", Util.easyPayData.get("planType"));
        Log.e("IS EASY PAY MPAY MID", Util.easyPayData.get("mpaymid"));
        Log.e("IS EASY PAY TENURE", Util.easyPayData.get("tenure"));
        hashField.put("MPAY-MID", Util.easyPayData.get("mpaymid"));
        hashField.put("MPAY-PLANTYPE", String.format("%03d", Integer.parseInt(Util.easyPayData.get("planType"))));
        hashField.put("MPAY-TENURE", String.format("%02d", Integer.parseInt(Util.easyPayData.get("tenure"))));
    }

    if (trans.getSubType().equalsIgnoreCase("33") || trans.getSubType().equalsIgnoreCase("43"))
    {
        hashField.put("MPAY-GIFTCODE", trans.getGiftCode());
        hashField.put("MPAY-GQUANTITY", trans.getQuantity());
    } else
    {
        hashField.put("MPAY-GIFTCODE", "000000000");
        hashField.put("MPAY-GQUANTITY", "00");
    }

    String chName = trans.getCardName().trim();
    String len = Integer.toString(chName.length());
    if(chName.length() < 10){
        len = "0" + len;
    }if(chName.length() == 0){
        len = "10";
    }
    hashField.put("MPAY-CHNAMELEN", len);
    chName = (chName == null)? "EMPTY NAME" : chName;
    hashField.put("MPAY-CHNAME", chName );
    return hashField;
}

/**
 * Builds the second GENERATE AC from the host result. In demo mode with the isMP200 reader, an
 * approval is faked with a random five-digit auth code, and Util.hashData is reset so the later
 * lookups find nothing. ARC, auth code, date, time, IAD and both issuer scripts are appended as
 * TLVs, and the length bytes are counted to match.
 */
public void PaySecGenAC()
{
    Log.i(TAG, "paysecgenac");

        byte [] pbInTlvListData;
        short usInTlvListLen;

        if(Util.isDemo && Util.isMP200)
        {
            trans.setSaleDateTime(new Date());
            trans.setBankStatus("00");

            // create a new Random object
            Random randomGenerator = new Random();
            // generate a random integer from 0 to 99999
            int randomInt = randomGenerator.nextInt(100000);
            // nextInt(100000) gives 0 to 99999, padded to five digits, so 42 becomes "00042".
            trans.setAuthCode(String.format("%05d", randomInt));
            Util.hashData = new HashMap<String, String>();
        }

        DateFormat df = new SimpleDateFormat("yyMMdd");
        DateFormat tf = new SimpleDateFormat("HHmmss");
        String tranDate = df.format(trans.getSaleDateTime());
        String tranTime = tf.format(trans.getSaleDateTime());
        // The ARC is the bank status turned into character hex, so "00" gives "3030". An auth code
        // is sent only when the bank status is 00.
        String ARC=(trans.getBankStatus()!=null)? trans.getBankStatus():"";
        if(ARC != "") ARC=convertStringToHex(ARC);
        String authCode;
        authCode=("00".equalsIgnoreCase(trans.getBankStatus()))? trans.getAuthCode():"";
        if(authCode !="" && authCode != null) authCode=convertStringToHex(authCode);
        else authCode="";
        String iad=(Util.hashData.get("MPAY-IAD")!=null)? Util.hashData.get("MPAY-IAD"):"";
        String scriptTemplate1=(Util.hashData.get("MPAY-ISCRIPTTEMPLATE1")!=null)? Util.hashData.get("MPAY-ISCRIPTTEMPLATE1"):"";
        String scriptTemplate2=(Util.hashData.get("MPAY-ISCRIPTTEMPLATE2")!=null)? Util.hashData.get("MPAY-ISCRIPTTEMPLATE2"):"";

        // Worked lengths: the count starts at 15. An ARC of "3030" gives 17 + 2 = 19. A
        // six-character auth code adds 2 + 6 = 27, the date adds 2 + 3 = 32, and the time adds 3 +
        // 3 = 38. firstLength is then "26" and secLength, 32, is "20". A 16-digit IAD adds 2 + 8
        // and gets the prefix "9108".
        int length=15;

        if(ARC != "")
        {
            length = 17 + (ARC.length()/2);
            ARC="8A 02"+ARC;
        }
        if(authCode !="")
        {
            length += (2 + (authCode.length()/2));
            authCode="89 06 "+authCode;
        }
        if(tranDate != "")
        {
            length += (2 + (tranDate.length()/2));
            tranDate="9A 03 "+tranDate;
        }
        if(tranTime != "")
        {
            length += (3 + (tranTime.length()/2));
            tranTime = "9F 21 03 "+tranTime;
        }
        if(iad != "")
        {
            length += (2 + (iad.length()/2));
            iad="91"+convertDectoHex(iad.length()/2)+iad;
        }
        if(scriptTemplate1 != "")
        {
            length += (2 + (scriptTemplate1.length()/2));
            scriptTemplate1="71"+convertDectoHex(scriptTemplate1.length()/2)+scriptTemplate1;
        }
        if(scriptTemplate2 != "")
        {
            length += (2 + (scriptTemplate2.length()/2));
            scriptTemplate2="72"+convertDectoHex(scriptTemplate2.length()/2)+scriptTemplate2;
        }
        String firstLength=convertDectoHex(length);
        String secLength=convertDectoHex(length-6);

        final String secGenACTag="59 4D 1E 00 " + firstLength + "54 43 01 00 00 " + secLength + " DF 41 06 9B 95 9F 26 9F 5B " + ARC + authCode + tranDate + tranTime + iad + scriptTemplate1 + scriptTemplate2;

        isPaySecGenAC = true;

        // The isMP200 reader stores trans and marks a continued payment. It receives only the ARC,
        // IAD and script TLVs through ctpContinuePayment, and a return of 0 starts polling for the
        // result. Other readers get the full command on a new thread, with isPaySecGenAC already
        // raised for the reply.
        if(Util.isMP200)
        {
            new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

            isContinuePayment = true;
            pbInTlvListData=Utility.hex2Byte(ARC+iad+scriptTemplate1+scriptTemplate2);
            usInTlvListLen = (short)pbInTlvListData.length;
            int ret = Util.castlesAPI.ctpContinuePayment(usInTlvListLen, pbInTlvListData);

            if(ret == 0)
            {
                Log.e("MP200", "HERE LEH YOU PERGI MANA");
                ProcessMP200Response();
            }
            else
            {
                Log.e("MP200", "FAILED LA YOU IDIOT");
            }
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VngCmd req = new VngCmd();
                    req.Clear();
                    req.AddData(Utility.hex2Byte(secGenACTag));
                    exchangeVngCmd(req, 3000);
                }
            }).start();
        }
}

/**
 * Writes each character's code in hex, padding codes below 16 to two digits, so "00" gives "3030";
 * codes above 255 give more than two digits.
 */
public String convertStringToHex(String str){

    char[] chars = str.toCharArray();

    StringBuffer hex = new StringBuffer();
    for(int i = 0; i < chars.length; i++){
        int each = (int)chars[i];
        if (each<16) hex.append("0");
        hex.append(Integer.toHexString(each));
    }

    return hex.toString();
}

/**
 * Pads single-digit results only: 5 gives "05", 38 gives "26", and 300 gives "12c".
 */
public String convertDectoHex(int dec)
{
    String res = Integer.toHexString(dec);
    if(res.length() == 1){
        res = "0"+res;
    }
    return res;
}

/**
 * Polls ctpCbTxnResult with no pause until it returns nonzero. The local isContinue is independent
 * of the field, so onDestroy does not stop this loop. The result is then read for a payment
 * request or for a continued payment, depending on which flag is set.
 */
private void ProcessMP200Response()
    {


        byte ResultCode = 0x00;
        boolean isContinue = true;

        // poll the reader until it reports a transaction result
        while (isContinue)
        {
            ResultCode = Util.castlesAPI.ctpCbTxnResult();
            if (ResultCode != 0)
            {
                Log.e("RESULT", ResultCode + "");
                boolean isTranSuccess = false;
                isContinue = false;

                if (isMP200PaymentRequest)
                {
                    // An online or no-CVM result contacts the bank: in demo mode by posting an
                    // MP200 response event, otherwise through connecToKernel.
                    if (ResultCode == MessageParams.TXN_ONLINE || ResultCode == MessageParams.TXN_APPROVAL_NONE)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {

                                // Stuff that updates the UI
                                statusTV.setText("Contacting Bank");
                            }
                        });

                        if (Util.isDemo) {


                                isMP200PaymentRequest=false;
                                isWaitingMP200Response = true;
                                new PinPadProcessing.MP200ResponseEvent();
                                PostMP200Data();

                        } else {
                            startContactBankAnimation();
                            connecToKernel();
                        }
                    }
                    else
                    {
                        // The result is stored as offline declined (OD, with TVR and TSI) when the
                        // DFAE03 text still has characters after every "0" is removed. Otherwise
                        // it is shown as Terminated.
                        CTPayDataHandler CTPayDataHandler1 = new CTPayDataHandler(Util.castlesAPI);
                        String dfae03 = CTPayDataHandler1.GetProprietaryKSN_DFAE03();
                        dfae03 = dfae03.replace("0", "");

                        if (dfae03.length() > 0) {
                            isMP200PaymentRequest = false;
                            strResponseMessage = "OFFLINE DECLINED";
                            trans.setResponseCode("OD");
                            trans.setResponseMessage("OFFLINE DECLINED");
                            trans.setTvr(CTPayDataHandler1.GetTVR_95());
                            trans.setTsi(CTPayDataHandler1.GetTerminalStatusInformation_9B());

                            new MasterTrans(getApplication()).addMasterTransData(trans);

                            TransactionFailed();
                        }else{//user cancel
                            Log.e("MP200", "CANCEL TRX");
                            strResponseMessage = "Terminated";
                            TransactionFailed();
                        }

                    }

                }
                else if (isContinuePayment)
                {
                    // The approval results set cvm for onClick: 1 for no CVM and for PIN, 0 for
                    // signature and for signature with PIN. Any other result with bank status 00
                    // is stored as CD DECLINED FINAL.
                    if (ResultCode == MessageParams.TXN_APPROVAL_NONE)
                    {
                        Log.e("MP200", ("TXN_APPROVAL_NONE"));
                        Util.cvm = 1;
                        isTranSuccess = true;
                    }
                    else if (ResultCode == MessageParams.TXN_APPROVAL_SIG)
                    {
                        Util.cvm = 0;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_SIG"));
                    }
                    else if (ResultCode == MessageParams.TXN_APPROVAL_PIN)
                    {
                        Util.cvm = 1;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_PIN"));
                    }
                    else if (ResultCode == MessageParams.TXN_APPROVAL_SIG_PIN)
                    {
                        Util.cvm = 0;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_SIG_PIN"));
                    }
                    else
                    {
                        if (trans.getBankStatus() != null)
                        {
                            if (trans.getBankStatus().equals("00"))
                            {
                                trans.setResponseCode("CD");
                                trans.setResponseMessage("DECLINED FINAL");
                                trans.setBankStatusInfo("DECLINED FINAL");
                                Log.i(TAG, "update database declined final");
                                new MasterTrans(getApplication()).updateMasterTransData(trans);
                                strResponseMessage = "DECLINED FINAL";

                            }
                            else
                            {
                                strResponseMessage = trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
                            }
                        }
                    }

                    // Demo mode stores a fixed approval and shows the summary. Otherwise an
                    // encrypted emv confirm is sent, and the summary or TransactionFailed follows.
                    if (Util.isDemo)
                    {
                        trans.setResponseCode("00");
                        trans.setResponseMessage("APPROVED");
                        trans.setBankStatusInfo("APPROVED");
                        trans.setMerchantId("123456");
                        trans.setTerminalId("123456");
                        trans.setBmid("123456");
                        trans.setBtid("123456");
                        trans.setBatch("000000");
                        new MasterTrans(getApplication()).updateMasterTransData(trans);
                        isContinuePayment = false;

                        new Thread(new Runnable()
                        {
                            public void run() {
                                runOnUiThread(new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        statusTV.setBackgroundResource(0);
                                        statusTV.setVisibility(View.GONE);
                                        setupTranxSummary();
                                        statusAD.stop();
                                        amountTV.setBackgroundResource(0);
                                        amountTV.setVisibility(View.GONE);
                                        statusIV.setVisibility(View.GONE);
                                        btnStartPay.setText("CONTINUE");
                                        btnStartPay.setVisibility(View.VISIBLE);
                                        TranxSummary.setVisibility(View.VISIBLE);
                                    }
                                }));
                                isCardRemove = true;
                            }
                        }).start();


                    }
                    else
                    {
                        hashMapConfirm = ParseConfirmMessage(trans);
                        RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                        requestBuilder.setPosEntryMode("emvconfirm");
                        requestBuilder.isAPDUEncrypted(true);
                        String message = requestBuilder.buildMessage();
                        byte[] msg = requestBuilder.buildEncRequestHeader(message, (short)message.length(), "");
                        sendMessage(msg);
                        if(isTranSuccess)
                        {

                            new Thread(new Runnable()
                            {

                                public void run() {
                                    runOnUiThread(new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            statusTV.setBackgroundResource(0);
                                            statusTV.setVisibility(View.GONE);
                                            setupTranxSummary();
                                            statusAD.stop();
                                            amountTV.setBackgroundResource(0);
                                            amountTV.setVisibility(View.GONE);
                                            statusIV.setVisibility(View.GONE);
                                            btnStartPay.setText("CONTINUE");
                                            btnStartPay.setVisibility(View.VISIBLE);
                                            TranxSummary.setVisibility(View.VISIBLE);
                                        }
                                    }));
                                    isCardRemove = true;
                                }
                            }).start();
                        }
                        else TransactionFailed();

                        Util.transToUpload = trans;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 1500);

                            }
                        });
                    }

                }
            }
        }
    }


/**
 * Confirm map with sequence 003. Status 51 is sent as is; otherwise MPAY-STATUS from Util.hashData
 * is used when present, else the response code. The info text is padded with spaces to 24
 * characters, so "APPROVED" gets 16 spaces. The AID, PAN and label lengths are given as two
 * digits, and the bitmap comes from calculateORSBitMap.
 */
public HashMap<String, String> ParseConfirmMessage(MasterTrans trans)
   {
    HashMap<String, String> hashField = new HashMap<String, String>();

            hashField.put("MPAY-CAP;", trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
        hashField.put("MPAY-SEQ", "003");
    hashField.put("MPAY-TRID", trans.getTraceNo());
    hashField.put("MPAY-REFID", trans.getmTrxId());
    hashField.put("MPAY-BATCHNUM", trans.getBatch() != null ? trans.getBatch() : "000000");
    hashField.put("MPAY-STATUS", trans.getResponseCode().equals("51")? trans.getResponseCode():Util.hashData.get("MPAY-STATUS")!=null?Util.hashData.get("MPAY-STATUS"):trans.getResponseCode());
    hashField.put("MPAY-INFO", trans.getResponseCode().equals("51")?(trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : trans.getResponseMessage()): trans.getResponseMessage());
    // pad the info field to 24 characters
    while (hashField.get("MPAY-INFO").length() < 24)hashField.put("MPAY-INFO", hashField.get("MPAY-INFO") + " ");
        hashField.put("MPAY-BITMAP", calculateORSBitMap(trans));
        hashField.put("MPAY-AIDLEN", (trans.getAid() != null? String.format("%02d", trans.getAid().length()):null));
    hashField.put("MPAY-AID", trans.getAid() != null ? trans.getAid(): null);
        hashField.put("MPAY-PANLEN", (trans.getMaskedCardNo() != null? String.format("%02d", trans.getMaskedCardNo().length()):null));
    hashField.put("MPAY-PAN", trans.getMaskedCardNo() != null ? trans.getMaskedCardNo() : "");
    hashField.put("MPAY-TVR", trans.getTvr() != null ? trans.getTvr() : "");
    hashField.put("MPAY-AC", trans.getAc() != null ? trans.getAc() : "");
    hashField.put("MPAY-TSI", trans.getTsi() != null ? trans.getTsi() : "");
    hashField.put("MPAY-APPLEN", trans.getAppLabel() != null ? String.format("%02d", trans.getAppLabel().length()) : null);
    hashField.put("MPAY-APPLABEL", trans.getAppLabel() != null ? trans.getAppLabel() : null);
    hashField.put("MPAY-ISRLEN", ((trans.getIsr() != null) && trans.getIsr() != "")? String.format("%02d", trans.getIsr().length()) : "");
    hashField.put("MPAY-ISR", ((trans.getIsr() != null) && trans.getIsr() != "") ? trans.getIsr() : "");
    Log.i(TAG, "bitmap: " + hashField.get("MPAY-BITMAP"));
    return hashField;

}
	
	/**
	 * Uploads Util.transToUpload in the background when it has an mTrxId and a kernel-status URL
	 * is configured.
	 */
	private void initUploadLog() {
		if (Util.transToUpload != null) {

			if (Util.transToUpload.getmTrxId() != null) {
				Log.i("Upload Log", Util.transToUpload.getmTrxId());
				CustomUrl customUrl = new CustomUrl(this.getApplicationContext()); 
				String url = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.kernelStatusInfoURL);
				if(url!=null) {
					Log.i("Upload Log", "Uploaded");
					new WebServiceDownloadTask().execute(url);
				} else {
					Log.i("Upload Log", "Failed. URL Not Found.");
				}
			}
		}
	}
	

	/**
	 * Sends the shared transaction record off the main thread and logs whether the upload reported
	 * success.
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
	
	
	/**
	 * Splits a binary string into halves and writes each half as four hex digits. Worked:
	 * "0000000100000010" gives "0001" and "0002", so "00010002".
	 */
	public String convertBinaryToHex(String tvr) {
		int midPoint = tvr.length() / 2;
		String converttvr = "";
		String[] tvrArr = { tvr.substring(0, midPoint),
				tvr.substring(midPoint) };
		for (int i = 0; i < 2; i++) {
			converttvr = converttvr
					+ String.format("%04X",
							Long.parseLong(tvrArr[i], 2));
		}

		return converttvr;
	}
	
	// Calculate The Bitmap
	private String calculateORSBitMap(MasterTrans trans) {
		// Eight flag characters: card number present, application label present, then six zeros.
		// Both present gives "11000000". getMaskedCardNo must not be null.
		Log.i("TAG", "calculate secgen bitmap");
		
		String bitMapString = "";
		
		if (trans.getMaskedCardNo().length() != 0) { // cardNo
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";
		
		if (trans.getAppLabel() != null && trans.getAppLabel().length() > 0) { // appLabel
			bitMapString = bitMapString + "1";
		} else {
			bitMapString = bitMapString + "0";
		}
		
		//the rest 6bits
		for (int j = 0; j < 6; j++) {
			bitMapString = bitMapString + "0";
		}
		
		return bitMapString;
	}
	
	// Calculate The Bitmap
	private String calculateBitMap(MasterTrans trans) {
		// Seven presence flags in the order AID, card number, TVR, AC, TSI, label and ISR, then a
		// closing "0". All present gives "11111110".
		Log.i("TAG", "calculate bitmap");		
		String bitMapString = "";
		
		if (trans.getAid() != null && trans.getAid().length() > 0) { // AID
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getMaskedCardNo() != null && trans.getMaskedCardNo().length() > 0) { // cardNo
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getTvr() != null && trans.getTvr().length() > 0) { // tvr
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getAc() != null && trans.getAc().length() > 0) { // ac
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getTsi() != null && trans.getTsi().length() > 0) { // tsi
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getAppLabel() != null && trans.getAppLabel().length() > 0) { // appLabel
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		if (trans.getIsr() != null && trans.getIsr().length() > 0) { // isr
			bitMapString = bitMapString + "1";
		} else
			bitMapString = bitMapString + "0";

		// the last bit
		bitMapString = bitMapString + "0";
		return bitMapString;
	}
	
	protected void initCheckTransactionLog(){
		
		// Splits the URL-scheme special parameter on Ø, needing four tokens. It then scans every
		// stored transaction for the same parameter with code 00. Each match sends an ALREADY_PAID
		// response, closes the link, clears the reader and finishes; the loop keeps going, so
		// several matches send several responses.
		Log.i("", "initCheckTransaction Log :");
		
		Util.currentTranObj.getSpecialparam();
		StringTokenizer specialApramStk = new StringTokenizer(Util.urlSchemeRequest.getSpecialParam(),"\u00d8");
		
		String sp1 = specialApramStk.nextToken();
		String sp2 = specialApramStk.nextToken();
		String sp3 = specialApramStk.nextToken();
		String sp4 = specialApramStk.nextToken();
		
		Log.i("", "sp1 : "+sp1);
		Log.i("", "sp2 : "+sp2);
		Log.i("", "sp3 : "+sp3);
		Log.i("", "sp4 : "+sp4);			
						
		Tracelog = new ArrayList<MasterTrans>();
		MasterTrans mt = new MasterTrans(getApplicationContext());
		Tracelog = mt.getAllTrans();

		for(int i = 0; i < Tracelog.size();i++){
			
			if(Tracelog.get(i).getSpecialparam() != null && Tracelog.get(i).getSpecialparam().equalsIgnoreCase(Util.urlSchemeRequest.getSpecialParam()) && Tracelog.get(i).getResponseCode().equalsIgnoreCase("00")){
				
				Log.i("", "logout the compare result :"+Tracelog.get(i).getSpecialparam()+""+Tracelog.get(i).getResponseCode());
				
				UrlSchemeRespFormat response = new UrlSchemeRespFormat();
				Uri uri = response.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.ALREADY_PAID,
						Util.urlSchemeRequest.getXSuccess());
				sendResponse(uri);
				
				Util.isUrlScheme = false;
				Log.i(TAG, "send response back to parcelpay :");
				close();
				clearScreen();
				finish();
			}
		}
		
	}
	
	/**
	 * Takes 9b, 95, 9f26 and 9f5b in that order and searches each one only in what is left after
	 * the previous match. They must therefore appear in that order; for example, "9b02e800" sets
	 * the TSI to "e800". Tags that are not found leave the matching fields of trans unchanged.
	 */
	public void FinalizePaySecGenAcData(String secGenAcData) {
		HashMap<String,String>paySecGenAcHashMap = new HashMap<String,String>();
		String temp = "", finaltlv = ""; 
		String[] secGenAcTags = {"9b", "95", "9f26", "9f5b"};

		temp = secGenAcData.replaceAll("\\s+","");
		for (int t=0; t<secGenAcTags.length; t++) {
			if (temp.contains(secGenAcTags[t])) {
				if (temp.length() > 0) {
					finaltlv = temp.substring(temp.indexOf(secGenAcTags[t]));
					int posStart = finaltlv.indexOf(secGenAcTags[t]);
					String len = finaltlv.substring(posStart + secGenAcTags[t].length(), (posStart + secGenAcTags[t].length()) + 2);
					paySecGenAcHashMap.put(secGenAcTags[t],finaltlv.substring(posStart+secGenAcTags[t].length() + 2, (posStart + secGenAcTags[t].length() + 2) + ((Integer.parseInt(len, 16)) * 2)));
					temp = finaltlv.substring((posStart + finaltlv.indexOf(secGenAcTags[t])) + secGenAcTags[t].length() + 2 + ((Integer.parseInt(len, 16)) * 2));
				}

			}

		}
		
		Log.i(TAG, "SecGenAc Data: " + paySecGenAcHashMap);
		
		if (paySecGenAcHashMap.containsKey("9b")) {
			trans.setTsi(paySecGenAcHashMap.get("9b"));
		}
		if (paySecGenAcHashMap.containsKey("95")) {
			trans.setTvr(paySecGenAcHashMap.get("95"));
		}
		if (paySecGenAcHashMap.containsKey("9f26")) {
			trans.setAc(paySecGenAcHashMap.get("9f26"));
		}
		if (paySecGenAcHashMap.containsKey("9f5b")) {
			trans.setIsr(paySecGenAcHashMap.get("9f5b"));
		}
		
	}
	
	/**
	 * Method name: ProcessSuccess<br>
	 * Description: Process success operation.<br>
	 */
	public void ProcessSuccess() {
		// Success screen for voids and finished reversals. The button reads DONE, which onClick
		// sends to the receipt flow with cvm 3.
		this.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				statusTV.setBackgroundResource(0);
				statusTV.setVisibility(View.GONE);
				setupTranxSummary();
				statusAD.stop();
				amountTV.setBackgroundResource(0);
				amountTV.setVisibility(View.GONE);
				statusIV.setVisibility(View.GONE);
				btnStartPay.setText("DONE");
				btnStartPay.setVisibility(View.VISIBLE);
				TranxSummary.setVisibility(View.VISIBLE);
			}
		}));
	}

	/**
	 * Method name: ProcessFailed<br>
	 * Description: Process failed operation. <br>
	 */
	public void ProcessFailed() {
		// Failure screen that uses strResponseMessage, or FAILED when it is empty; it sends
		// nothing to the reader.
		this.runOnUiThread(new Runnable() {
			public void run() {

				if (statusAD != null)
					statusAD.stop();
				amountTV.setBackgroundResource(0);
				amountTV.setVisibility(View.GONE);
				statusIV.setVisibility(View.VISIBLE);
				statusIV.setImageResource(R.drawable.ico_payment_declined);
				btnStartPay.setText("BACK TO POS");
				btnStartPay.setVisibility(View.VISIBLE);
				if (strResponseMessage != null && !strResponseMessage.isEmpty()) {
					statusTV.setText(strResponseMessage);
				} else {
					statusTV.setText("FAILED");
				}
			}
		});
	}
	
	/**
	 * Opens the response URI with ACTION_VIEW and CLEAR_TOP. When no app can open it, a dialog
	 * reports that the receiver is missing.
	 */
	private void sendResponse(Uri uri) {
		try {
			Log.i(TAG, uri.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(
					this);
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
	 * Resets the reversal and fallback counters and builds a new KernelDriver. reversal_counter
	 * restarts at 1, so the first reversal sent after this counts as 2.
	 */
	protected void resetValues() {
		isReversalAvailable = false;
		isReversalMade = false;
		reversal_counter = 1;
		fallback_counter = 0;

		driver = new KernelDriver(this.getApplicationContext());

	}
}

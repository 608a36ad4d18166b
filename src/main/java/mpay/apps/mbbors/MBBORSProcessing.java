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

public class MBBORSProcessing extends Activity implements View.OnClickListener{
	
	Context mContext;
	private LinearLayout TranxSummary;
	private boolean isConnect, isProcessing;
	
	/**
	 * transaction info
	 */
	private TextView  amountTV, statusTV;
	private ImageView statusIV;
	private AnimationDrawable statusAD;
	private Button btnStartPay;
	
	
	private AlertDialog alert;
	private static Connection mConnection = Util.connection;
	
	public static void setCode(String code) {
		MBBORSProcessing.code = code;
	}

	public static String getCode() {
		return code;
	}
	
	private static DataSync dataSync = new DataSync();
	private String pan, track2, pinBlock;
	private static String code;
	
	protected String totalAmount;
	private double mpayAmount, mpayAmountOther, mpayCashBack;

	private boolean isTimeOut;
	private boolean PayFirstGenACResponse;
	private Intent intent;
	protected KernelDriver driver;
	private MasterTrans trans;

	private static final String TAG = MBBORSProcessing.class.getName();

	private ArrayList<MasterTrans> Tracelog;
	private String aid;
	private LinearLayout amountLL;
	private String appLabel;
	private String atrString;
	private int atr_length;
	private boolean balanceInquiry;
	private String cardHolderName;
	private boolean clearScreen;
	private String configIP;
	private String configPort;
	private boolean contactlessFlow;
	private boolean contactlessParseFailed;
	private String field55;
	private String fullKsn;
	private boolean getKSN;
	private LinearLayout giftCodeLL;
	private HashMap<String, String> hashMapChipAndPin;
	private HashMap<String, String> hashMapConfirm;
	private HashMap<String, String> hashMapMagSwipe;
	private String hexAmount;
	private boolean isApduEncrypted;
	private boolean isCardCheck;
	private boolean isCardRemove;
	private boolean isCheckBalance;
	private boolean isContactless;
	private boolean isContactless_MS;
	private boolean isContinuePayment;
	private boolean isKSNProcessing;
	private boolean isMP200PaymentRequest;
	private boolean isPayAuth;
	private boolean isPaySecGenAC;
	private boolean isPayStart;
	private boolean isPinSuccess;
	private boolean isReversalAvailable;
	private boolean isReversalMade;
	private boolean isVoid;
	private boolean isVoidMade;
	private boolean isVoidNeedSendLocation;
	private boolean isWaitingMP200Response;
	private String ksn;
	private TCPClient mTcpClient;
	private String mTrxId;
	private boolean magswipeResponse;
	private boolean multipleApplication;
	private String pbKsn;
	private String pinBlockFormat;
	private LinearLayout priRedeemPointLL;
	private LinearLayout quantityLL;
	private LinearLayout redeemValueLL;
	private int reversal_counter;
	private LinearLayout suppRedeemPointLL;
	private LinearLayout totalRedeemPointLL;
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
	private String xacAmountString;
	private boolean isContinue = true;
	private boolean isPayFirstGenAC = false;
	private boolean wasMPayBalance = false;
	private int appSelection = 2;
	private int fallback_counter = 0;
	private int retry = 0;
	private int configRetries = 0;
	private String cvv = "";
	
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
	 * Messages from the Bluetooth connection. Type 5 carries the received bytes, which go to
	 * PostData first. Every message, 5 and 6 included, then also goes to dispatchMessages.
	 */
	private Handler btHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 5) { // data received from the device
				byte[] bRsp = (byte[]) msg.obj;
				String strMsg = Utility.byte2hex(bRsp);
				Log.i(TAG, "[RCV] " + strMsg);
				PinPadEvent pin = new PinPadEvent(bRsp);
				pin.emvData = bRsp;
				PostData(bRsp);
			} else if (msg.what == 6) {
				Log.i(TAG, "BT Send Error");
			}
			dispatchMessages(msg);
		}
	};

 @Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The layout choice comes from a resource flag, so the screen locks to one orientation for the
	// whole transaction.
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
	if (mConnection != null) {
		mConnection.setHandler(btHandler);
		mConnection.setContext(this);
	}
	// Either production flag switches the key slot from the default "59" to "5A". getKSN sends
	// this value.
	if (Util.isEMVProduction) { // EMV Config - Production
		keyslot = "5A";
	}
	if (Util.isProduction) { // MP200 Config - Production
		keyslot = "5A";
	}
	// Keep this order. initView and initTransaction both read tranType and subTranType, which
	// initData fills.
	initData();
	initView();
	initTransaction();
}
 @Override
 public void onClick(View v) {
	 Util.currentTranObj = trans;
	 // The action depends on the button's current text, so these strings must match the labels set
	 // elsewhere exactly.
	 if(btnStartPay.getText().equals("BACK TO POS")){
		 finish();
	 }else if(btnStartPay.getText().equals("CONTINUE")){
		 if(tranType.equalsIgnoreCase("checkbalance")){
			 printWizarCustomerReceipt();
		 }else{
			 if(Util.isUrlScheme){
				 Util.wasUrlScheme = true;
				 finish();
			 }else{
				 // Util.cvm records how the card was verified: 1 after a PIN, 2 for contactless, 0
				 // otherwise, and 3 from DONE. On an MP200 it is not overwritten here.
				 if(isPinSuccess){
					 if(!Util.isMP200){
						 Util.cvm = 1;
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
								// On an MP200, PIN or contactless verification goes to the receipt
								// screen. Anything else first goes to the signature screen.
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
						 // On a WizarPOS terminal the merchant copy prints before the customer
						 // copy. The early return skips startActivity, because intent is never set
						 // on this path.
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
 @Override
protected void onDestroy() {
	super.onDestroy();
	// Clearing isContinue stops startConnectXAC and getKSN from going on after the screen is gone.
	isContinue = false;
	isProcessing = false;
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
	

	// The TCP client is stopped one second later rather than at once.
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
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     switch (item.getItemId()) {
     case android.R.id.home:
     	 onBackPressed();
         break;
     default:
     	// Only one "Not Supported" dialog is shown at a time, since any earlier one is dismissed
     	// first.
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
     // Always returns true, so every menu item counts as handled here.
     return true;
 }

	private String tranType;
	private String subTranType;
	private String quantity;
	
   /**
    * Each extra that is absent ends up null. code is static, so it is overwritten for every
    * instance.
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
		pinBlockFormat = "00";
		trans = new MasterTrans(getApplicationContext());
		if(tranType != null){
			// "checkbalance" maps to type "0100" with sub type "00". "mbbors" maps to "0200", and
			// only the listed sub types are copied.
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
			trans.setTranNameType(7);
			if(totalAmount != null){
				// A totalAmount that is not numeric throws NumberFormatException here.
				trans.setAmount(Double.parseDouble(totalAmount));
			}
			
			if (Util.currentTranObj.getTranType() == "2200")
				trans = Util.currentTranObj;
			else
				Util.currentTranObj = trans;
			
			mContext = getApplicationContext();
		}
		
   }
	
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
				// Any sub type other than 01, 12, 22 or 33 is labelled "Hot Deal".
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
	private void initTransaction() {

		if(EventBus.getDefault()!=null){
			try{
				EventBus.getDefault().register(this);
			}catch(Exception ex){
				ex.printStackTrace();
			}

		// All three amounts are zero, so hexAmount always encodes zero here.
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
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A void takes its labels from the sub type of the stored transaction, not
					// from the intent extras.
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
			ProjectParams projectParamsDB = new ProjectParams(MBBORSProcessing.this);
			// Only the first project params row is checked, and its logo URL decides whether the
			// void must also send location.
			if(((ProjectParams) projectParamsDB.getProjectParamsData().get(0)).getLogoUrl().contains("mpayocbcmy")){
				trans.setHasData(Util.currentTranObj.isHasData());
				isVoidNeedSendLocation = true;
			}
			connecToKernel();
		} else {
			transactionFailed("Still Under Development");
		}
		}else{
			// Reached only when EventBus.getDefault() returns null.
			transactionFailed("Initialization Failed");
		}
	}
	
	private void beginTransaction() {
		if (tranType == null) {
			transactionFailed("Invalid Transaction Type");
		}else if (tranType.equalsIgnoreCase("checkbalance")) {
			xacAmountString = "Check Balance";
			cardChecking();
		}else if (tranType.equalsIgnoreCase("mbbors")) {
			
			// For a sub type not listed here, xacAmountString keeps its earlier value.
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
	 * This runs on a worker thread because startConnectXAC can block for up to the 15000 ms
	 * timeout.
	 */
	private void deviceChecking() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				if (mConnection == null) {
					mConnection = new Connection(MBBORSProcessing.this, btHandler);
				}
				statusTV.setText("Connecting Device");
				startConnectingDeviceAnimation();
				startConnectXAC(15000);
			}
		}).start();

	}
	protected String strResponseMessage="";
	private void startConnectXAC(long timeout) {
		// 3 is the connected state of the Bluetooth service
		if (mConnection.getServiceStatus() != 3) {
			// Blocks for up to timeout milliseconds while waiting for the device to connect.
			BTService.waitConnection(timeout);
		}
		// isContinue is checked after the wait, so a screen closed during the wait does nothing
		// more.
		if (isContinue) {
			if (mConnection.getServiceStatus() != 3) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Choosing "Proceed" starts a new worker thread that waits another 15000
						// ms. This repeats until the device connects or the user leaves.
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

				
				// The sale time is fixed once the device connects. It is sent as 14 digits, from
				// the year down to the second.
				trans.setSaleDateTime(new Date());
				DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String dateTime = dateFormatter.format(trans.getSaleDateTime());
				
				// The three commands go out in this order, one after another, each with a 1500 ms
				// timeout.
				exchangeVngCmd(new VngCmd("72"), 1500);
				exchangeVngCmd(new VngCmd("EP51"), 1500);
				exchangeVngCmd(new VngCmd("S4" + dateTime), 1500); // send the sale timestamp
				this.runOnUiThread(new Thread(
						 new Runnable() {
						      @Override
						      public void run() {
						    	  // The Handler is created inside runOnUiThread, so it is bound to
						    	  // the main looper. The key request starts 500 ms after the setup
						    	  // commands.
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

	private String keyslot = "59";
	private String strResponseCode = "";
	private void getKSN() {
		if (isContinue) {
			// Both flags are set before the request is sent, so they are already in place when the
			// reply arrives.
			getKSN = true;
			isKSNProcessing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					VngCmd req = new VngCmd();
					Log.i(TAG, "getKSN - KM4-" + keyslot);
					// The "KM4" bytes are followed by the key slot byte, either "59" or "5A".
					req.AddData(Utility.hex2Byte("4b 4d 34 " + keyslot)); // "KM4" request for the key slot
					exchangeVngCmd(req, 3000);
				}
			}).start();
		}
	}

	private String maskedPan;
	private String maskedTrack2;
}

/*
 * Prints payment receipts and a daily settlement report on a thermal printer reached over a serial
 * port, running as an IntentService so each request is handled on a background worker thread.
 * onHandleIntent reads the current transaction from Util.receiptTranObj, classifies it as sale,
 * void or refund, opens the serial streams and starts a ReadThread. It then picks one print method
 * from the ACTION extra, getTranNameType() or isAlipay(). Every print method powers the printer
 * on, holds a partial wake lock and resets the printer. It then writes text, control bytes and
 * raster bitmaps through sendCommand and printBmp, and in a finally block waits for the printer's
 * work bit to clear, releases the lock and powers off. Status replies come back through ReadThread
 * into onDataReceived, which fills statusBuffer for getPrinterStatus; the layouts assume 32 text
 * columns and a 384-dot image width.
 */
package android_serialport_api;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import hdx.HdxUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.mpayconnect.MPAYApplication;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.qr.QRCodeEncoder;
import mpay.apps.util.Util;

/**
 * IntentService queues incoming intents and calls onHandleIntent for them one at a time on one
 * worker thread, so the fields below carry per-request state that stays on the instance between
 * queued intents.
 */
public class HDXPosPrinter extends IntentService {
	private static final String TAG = HDXPosPrinter.class.getSimpleName();
	
	/**
	 * onDataReceived compares every received byte with this value, whether or not a status request
	 * is pending.
	 */
	private final byte HDX_ST_NO_PAPER	= 0x01; // Status Byte: "Paper out"
	private final byte HDX_ST_HOT		= 0x10; 
	/**
	 * waitPrinterReady keeps polling while this bit is set in the first byte of a status reply.
	 */
	private final byte HDX_ST_WORK		= 0x20;
	
	/**
	 * These sequences are written verbatim by sendCommand(byte[]); reinitializePrinter sends
	 * INITIALIZE_PRINTER, LEFT_ALIGNMENT and NORMAL_CHAR at the start of every job, so alignment
	 * and size left over from an earlier job do not carry into the next one.
	 */
	private final byte[] INITIALIZE_PRINTER		= {0x1B, 0x40}; //= byte(0x1b),byte(0x40)
	private final byte[] CENTER_ALIGNMENT		= {0x1B, 0x61, 0x31}; //= byte(1b),byte(61),byte(31)

	private final byte[] LEFT_ALIGNMENT		= {0x1B, 0x61, 0x30}; //= byte(1b),byte(61),byte(30)
	private final byte[] UNDERLINE_MODE_ON	= {0x1B, 0x2D, 0x01}; //= byte(1b),byte(2d),byte(01)
	private final byte[] UNDERLINE_MODE_OFF	= {0x1B, 0x2D, 0x00}; //= byte(1b),byte(2d),byte(00)
	/**
	 * Only printEMVReceipt uses LARGE_CHAR, around the SALE/VOID/REFUND heading, and it sends
	 * NORMAL_CHAR right after so the lines below print at normal size.
	 */
	private final byte[] LARGE_CHAR			= {0x1D, 0x21, 0x01}; //= byte(1d),byte(21),byte(01)
	private final byte[] NORMAL_CHAR		= {0x1D, 0x21, 0x00}; //= byte(1d),byte(21),byte(00)
	/**
	 * Text sent without this byte continues on the current line, which is how labels and values
	 * written by separate calls end up side by side.
	 */
	private final byte[] NEW_LINE			= {0x0A};
	private final byte[] SPACE				= {0x20};
	/**
	 * Its eight characters enter the right-alignment sums in the wallet receipts.
	 */
	private final String PLS_KEEP_STRING	= "PLS KEEP";
	private final String EMV_AGREEMENT_STRING= "I agree to pay the above total amount according to the card issuer agreement";
	private final String NO_SIGN_STRING		= "No Signature Required";
	private final String PIN_VERIFIED_STRING= "PIN Verified";
	private final String THANK_YOU_STRING	= "Thank you";

	/**
	 * Created anew for each intent in onHandleIntent; each print method acquires it before its try
	 * block and releases it in the finally block.
	 */
	private PowerManager.WakeLock lock;
	
	/**
	 * Each intent starts a new ReadThread, and only the latest one is kept here for onDestroy to
	 * interrupt.
	 */
	private ReadThread mReadThread;
	private SerialPort mSerialPort;
	/**
	 * Every send goes through mOutputStream, while ReadThread is the only reader of mInputStream;
	 * both come from the application's serial port.
	 */
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private MPAYApplication mApplication;
	/**
	 * Index 0 supplies the report header (address and title); each later entry prints one host
	 * section.
	 */
	private ArrayList<DailyReportObject> droList;
	/**
	 * Refreshed from Util.receiptTranObj at the start of each intent.
	 */
	private MasterTrans transObj = Util.receiptTranObj;
	/**
	 * These values come from intent extras, and a missing extra leaves whatever value an earlier
	 * intent set, starting from the empty string.
	 */
	private String companyName = "";
	private String terminalUID = "";
	private String bankMID = "";
	private String currencyCode = "";
	private String trxnCopyType = "";
	
	/**
	 * Set by processTransactionType on every intent, before any print method reads them.
	 */
	private boolean isCancelTran, isRefundTran, isSaleTran;
	
	/**
	 * Set only in onDestroy; once true, every sendCommand overload stops writing, while printBmp
	 * still writes directly to the stream.
	 */
	private boolean isStop = false;
	/**
	 * statusStartFlag, statusBuffer and statusBufferIndex are shared between getPrinterStatus on
	 * the service thread and onDataReceived on ReadThread: the flag opens capture, and the index
	 * turning positive signals that a reply has arrived.
	 */
	private boolean statusStartFlag = false;
	private byte[] statusBuffer = new byte[300];
	private int statusBufferIndex = 0;
		
	/**
	 * Start mark set by timeCheckStart and compared by isTimeOver.
	 */
	private long currentTime;

	/**
	 * IntentService uses the name passed to super for its worker thread.
	 */
	public HDXPosPrinter() {
		super(HDXPosPrinter.class.getName());

	}
	
	/**
	 * Runs on the IntentService worker thread. The intent must carry extras, because getExtras()
	 * is dereferenced without a check.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		
		// Re-read for each intent because the field initializer runs only once per service
		// instance, while Util.receiptTranObj can change between requests.
		transObj = Util.receiptTranObj;
		// Must follow the refresh above, since the three flags are derived from transObj.
		processTransactionType();

		   // A partial wake lock keeps the CPU running while the screen is off, so a print job is
		   // not suspended halfway.
		   PowerManager pm = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
		   this.lock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG);
		   
		mApplication = (MPAYApplication) getApplication();

		 // Exceptions while opening the streams are only logged, and the dispatch below still
		 // runs.
		 try {
			 mSerialPort = mApplication.getSerialPort();
			 mOutputStream = mSerialPort.getOutputStream();
			 mInputStream = mSerialPort.getInputStream();

			 mReadThread = new ReadThread();
			 mReadThread.start();

		 } catch (Exception e) {
		 	e.printStackTrace();
		 	}

		HdxUtil.SwitchSerialFunction(0);

			// With an ACTION extra, only DAILY_SETTLEMENT_REPORT (any letter case) prints
			// anything; the receipt extras below are read only when ACTION is absent.
			if(intent.getExtras().containsKey("ACTION")){
				if(intent.getExtras().get("ACTION").toString().equalsIgnoreCase("DAILY_SETTLEMENT_REPORT")){
					// Without DAILY_SETTLEMENT_DATA, droList keeps its earlier value, null on
					// first use; the report then ends after the logo, because the exception from
					// droList.get(0) is caught inside printDailySettlementReport.
					if(intent.getExtras().containsKey("DAILY_SETTLEMENT_DATA")){
						droList = (ArrayList<DailyReportObject>) intent.getExtras().get("DAILY_SETTLEMENT_DATA");
					}
					
					printDailySettlementReport();
				}
			} else {
				if(intent.getExtras().get("CURRENCY") != null){
					  currencyCode = intent.getExtras().getString("CURRENCY");
				}
			
				if(intent.getExtras().get("COMPANYNAME") != null){
				  companyName = intent.getExtras().getString("COMPANYNAME");
				}
			  
			  if(intent.getExtras().get("BANKMID") != null){
				  bankMID = intent.getExtras().getString("BANKMID");
			  }
			  
			  if(intent.getExtras().get("COPYTYPE") != null){
				  trxnCopyType = intent.getExtras().getString("COPYTYPE");
			  }
			  
			  if(intent.getExtras().get("TERMINALUID") != null){
				  terminalUID = intent.getExtras().getString("TERMINALUID");
			  }
			  
			  if(intent.getExtras().get("CURRENCY") != null){
				  currencyCode = intent.getExtras().getString("CURRENCY");
			  }
			  
				// Returning here skips the print methods, so the printer is never powered on; the
				// toast is posted to the main looper so that it is shown from the UI thread.
				if(transObj == null){
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getApplicationContext(), "No Receipt Data Found.",
									Toast.LENGTH_SHORT).show();
						}
					});

					return;
				}
				
				// Positive name types 2, 1 and 3 pick the Wechat, Boost and voucher layouts, and
				// any other positive value prints nothing. Zero or below falls through to
				// isAlipay(), and everything else prints as an EMV card receipt.
				if(transObj.getTranNameType() > 0){
					 if(transObj.getTranNameType() == 2){
						 printWechatReceipt();
					 }
					 
					 else if(transObj.getTranNameType() == 1){
						 printBoostReceipt();
					 }
					 
					 else if(transObj.getTranNameType() == 3){
						 printMPayVoucherReceipt();
					 }
				} else if(transObj.isAlipay()){
					 printAlipayReceipt();
				} else {
					 printEMVReceipt();
				}
			}
	}

	/**
	 * Exactly one of the three flags ends up true when transObj exists: 0200 with subtype 02 or 42,
	 * or 0400 with subtype 00, is a void, 0200 with subtype 32 is a refund, and everything else counts as a sale. With no
	 * transObj all three stay false.
	 */
	private void processTransactionType(){
		isCancelTran 	= false;
		 isRefundTran 	= false;
		 isSaleTran 	= false; 
		 
		 if(transObj == null)
			 return;
		 
		 if((transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") || transObj.getSubType().equals("42")))
					|| (transObj.getTranType().equals("0400") && transObj.getSubType().equals("00"))){
				isCancelTran = true;
		} else if(transObj.getTranType().equals("0200") && transObj.getSubType().equals("32")){
				isRefundTran = true;
		} else {
				isSaleTran = true;
		} 
	}

	/**
	 * Builds the card receipt. The printed total adds getAmount() and getAmountOther(), so 50.00
	 * plus 5.00 with no CURRENCY extra prints "TOTAL: RM 55.00".
	 */
	private void printEMVReceipt() {
		double amount 	= transObj.getAmount() + transObj.getAmountOther();
		// If formatting the sale date throws, for instance when it is null, both the date and time
		// slots keep the full current-date string.
		String date 	= new Date().toString();
		String time 	= new Date().toString();

		try{
			date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
			time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
		} catch(Exception ex){
		}

		// An empty currency is replaced by "RM" in the field itself.
		if(currencyCode.equals("")){
			  currencyCode = "RM";
		  }
		  
		  String totalAmount = "TOTAL: " + currencyCode+ " " + String.format("%.2f", amount);
		  
		  // Power comes on first, including its 500 ms settle time, and the wake lock is taken
		  // before the try block whose finally releases it.
		  printerPowerOn();
		  lock.acquire();
		  
		  // The printer is reset before any content, so settings from an earlier job are cleared.
		  reinitializePrinter();
		  
		try {
			// Logo precedence: a Base64 bitmap stored in shared preferences, then a download from
			// the first ProjectParams logo URL, then the bundled logo.
			Bitmap myBitMap = getLogoBitMap();
			  
			ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  try{
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
	              
		          // A failure here, or an empty params list at get(0), falls back to the
		          // bundled logo, as in the Boost and voucher paths.
		          myBitMap = ProcessingManager.downloadLogo(new URL(url));
			  }
			  } catch(Exception ex){}
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  // The logo is thresholded to pure black and white, then scaled to 350 dots wide. The
			  // margin (384 - 350) / 2 = 17 centres it on the 384-dot line, and the clamp keeps
			  // the margin from going negative.
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  // An exception from printBmp leaves the try block, so the rest of the receipt is
			  // skipped while the finally block still powers down.
			  printBmp(xMargin, myBitMap);
			  sendCommand(NEW_LINE);
			  sendCommand(date + "   " + time);
			  sendCommand(NEW_LINE);
			  sendCommand("BTH NO: " + transObj.getBatch());
			  sendCommand(NEW_LINE);
			  sendCommand("TRXN #: " + transObj.getmTrxId());
			  sendCommand(NEW_LINE);
			  sendCommand("MID: " + transObj.getMerchantId());
			  sendCommand(NEW_LINE);
			  sendCommand("TID: " + transObj.getTerminalId());
			  sendCommand(NEW_LINE);
			  // Centre alignment stays in force until LEFT_ALIGNMENT below, so both the heading
			  // and the masked card number are centred.
			  sendCommand(CENTER_ALIGNMENT);
			  
			  sendCommand(LARGE_CHAR);
			  // transObj is non-null here, so processTransactionType has set exactly one of these
			  // flags.
			  if(isSaleTran){
				  sendCommand("SALE");
			  } else if(isCancelTran){
				  sendCommand("VOID");
			  } else if(isRefundTran){
				  	sendCommand("REFUND");
			  }
			  sendCommand(NORMAL_CHAR);
			  sendCommand(NEW_LINE);
			  
			  sendCommand(transObj.getMaskedCardNo());
			  sendCommand(NEW_LINE);
			  sendCommand(LEFT_ALIGNMENT);
			  sendCommand("APP NAME: " + transObj.getAppLabel());
			  sendCommand(NEW_LINE);
			  // The optional lines print only for non-null values; an empty string still prints
			  // its label.
			  if(transObj.getAuthCode() != null){
				  	sendCommand("APPR CODE " + transObj.getAuthCode());
				  	sendCommand(NEW_LINE);
			  }
			  sendCommand("TRACE NO: " + transObj.getTraceNo());
			  sendCommand(NEW_LINE);
			  sendCommand("RREF NO: " + transObj.getRrn());
			  sendCommand(NEW_LINE);
			  if(transObj.getAccountType() != null){
				  	sendCommand("ACCT TYPE: " + transObj.getAccountType());
				  	sendCommand(NEW_LINE);
			  };
			  if(transObj.getAc() != null){
				  sendCommand("TC: " + transObj.getAc());
				  sendCommand(NEW_LINE);
			  };
			  if(transObj.getTvr() != null){
				  sendCommand("TVR: " + transObj.getTvr());
				  sendCommand(NEW_LINE);
			  };
			  if(transObj.getAid() != null){
				  	sendCommand("APP ID: " + transObj.getAid());
				  	sendCommand(NEW_LINE);	
			  };
			  sendCommand(totalAmount);
			  sendCommand(NEW_LINE);

			  // A nonzero Util.cvm prints "No Signature Required", preceded by "PIN Verified" when
			  // cvm is 1. Only when cvm is 0 is the stored signature image used.
			  if (!(Util.cvm == 0))
			  {
				  sendCommand(CENTER_ALIGNMENT);
				  if (Util.cvm == 1)   // cvm 1: PIN verified
				  {
					  sendCommand(NEW_LINE);
					  sendCommand(PIN_VERIFIED_STRING);
					  sendCommand(NEW_LINE);
				  }
				  sendCommand(NO_SIGN_STRING);
				  sendCommand(NEW_LINE);
			  }
			  else
			  {
				  // With cvm 0 and no signature bytes, isHasData() decides whether the PIN line is
				  // printed before the no-signature line.
				  if (transObj.getSignImage() == null || transObj.getSignImage().length == 0){
					  if(transObj.isHasData()){  //this is for checking pin verified
						  sendCommand(NEW_LINE);
						  sendCommand(PIN_VERIFIED_STRING);
						  sendCommand(NEW_LINE);
					  }
					  sendCommand(NO_SIGN_STRING);
					  sendCommand(NEW_LINE);
				  }

				  sendCommand(NEW_LINE);
				  // The signature bytes are decoded and passed to invertTransparent, which turns
				  // transparent pixels white and all others black. The image is then scaled to 350
				  // dots, giving a margin of 17. If decoding yields null, invertTransparent throws
				  // and the outer catch ends the receipt.
				  byte[] signatureByte = transObj.getSignImage();
				  if (signatureByte != null && signatureByte.length > 0) {
					  InputStream in = new ByteArrayInputStream(signatureByte);
					  Bitmap signatureImage = invertTransparent(BitmapFactory.decodeStream(in));

					  if(signatureImage.getWidth() != 350)
						  signatureImage = getResizedBitmap(signatureImage, 350);

					  int bmWidth = signatureImage.getWidth();
					  int left_margin = (384 - bmWidth) / 2;
					  // A failure while printing the signature is swallowed, so the card name and
					  // agreement text still print.
					  try {
						  printBmp(left_margin, signatureImage);
					  } catch (Exception ex){

					  }
				  }

				  // The card name is printed only on the cvm 0 path, under the signature area.
				  sendCommand(transObj.getCardName());
				  sendCommand(NEW_LINE);
			  }

			  sendCommand(CENTER_ALIGNMENT);
			  sendCommand(EMV_AGREEMENT_STRING);
			  sendCommand(NEW_LINE);
			  sendCommand(trxnCopyType);
			  sendCommand(NEW_LINE);

			  // The same tail is used by every layout: five line feeds after the last text.
			  printEndOfReceipt();
		  	} catch(Exception ex){
		  		ex.printStackTrace();
		  	} finally {
		  		// The finally block waits for the printer to leave its working state before
		  		// releasing the lock and cutting power, so a job still printing is not cut off.
		  		waitPrinterReady();

		  		lock.release();
		  		printerPowerOff();
		  	}
	}
	
	/**
	 * Builds the Alipay wallet receipt. It shares the logo, header and footer steps with the other
	 * layouts; a void prints the original trace number, and any other transaction prints a QR
	 * code.
	 */
	private void printAlipayReceipt(){
		  printerPowerOn();
		  lock.acquire();
		  
		  reinitializePrinter();
		  
		  try {
			  Bitmap myBitMap = getLogoBitMap();
			  
			  ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  try{
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
	              
		          myBitMap = ProcessingManager.downloadLogo(new URL(url));
			  }
			  } catch(Exception ex){}
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  printBmp(xMargin, myBitMap);
			  
			  sendCommand(NEW_LINE);
			  
			  sendCommand(trxnCopyType);
			  
			  // For a 13-character copy type this gives 32 - 13 - 8 = 11 spaces, so PLS KEEP ends
			  // at column 32. A copy type longer than 24 characters makes the count zero or
			  // negative, the loop is skipped and PLS KEEP follows the copy type directly.
			  int spaces = 32 - trxnCopyType.length() - PLS_KEEP_STRING.length();
			  
			  for(int x = 0 ; x < spaces;x++)
				  sendCommand(SPACE);
			  
			  sendCommand(PLS_KEEP_STRING);
			  
			  sendCommand(NEW_LINE);
			
			  printSeperator();
			  
			  sendCommand("MERCHANT NAME:");
			  sendCommand(NEW_LINE);
			  sendCommand(companyName);
			  sendCommand(NEW_LINE);
			  sendCommand("TERMINAL NO: " + terminalUID);
			  sendCommand(NEW_LINE);
			  sendCommand("REF NO: " + transObj.getmTrxId());
			  sendCommand(NEW_LINE);

			  String date 		= new Date().toString();
			  String time 		= new Date().toString();
			  		  
			try{
				date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
				time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
			} catch(Exception ex){
				ex.printStackTrace();
			}
				
			sendCommand("DATE: " + date);
			sendCommand(NEW_LINE);
			sendCommand("TIME: " + time);
			sendCommand(NEW_LINE);
			
		    sendCommand("TRANS TYPE");		    
		    sendCommand(NEW_LINE);
		    
		    // The default label is chosen from Util.currentTranObj, not transObj, using the same
		    // code pairs as processTransactionType, and a non-empty getTranTypeString() on
		    // transObj overrides it.
		    String tranxType = "ALIPAY-SALES";
		    
		    if(((Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42")))
					|| (Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getSubType().equals("00")))){
					tranxType = "ALIPAY-VOID";
			} else if(Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32")){
					tranxType = "ALIPAY-REFUND";
			}
		    
		    if(transObj.getTranTypeString() != null && !transObj.getTranTypeString().isEmpty()){
		    	 tranxType = transObj.getTranTypeString();
		    }
		    
		   sendCommand(tranxType);
		   sendCommand(NEW_LINE);
		    
			sendCommand("TRACE NO: " + transObj.getmTrxId());
			sendCommand(NEW_LINE);
			printSeperator();
			  
			// Only non-void receipts get the QR code; the void layout prints ORIGINAL TRACE NO
			// instead.
			if(isCancelTran){
				sendCommand("ORIGINAL TRACE NO: " + transObj.getOriginId());
				sendCommand(NEW_LINE);
				sendCommand("CHANNEL(");
				// Only the Chinese labels go through sendChineseCommand for cp936 encoding; the
				// surrounding brackets and values use the default charset.
				sendChineseCommand("支付渠道");		
  	     	    sendCommand("): " + "ALIPAY");
  	     	    sendCommand(NEW_LINE);
      	     	
  	     	    sendCommand("ACCOUNT(");
  	     	    sendChineseCommand("帐户");		
  	     	    sendCommand("): " + transObj.getUserAccTag());
  	     	    sendCommand(NEW_LINE);
  	     	    
  	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("林吉特");		
	     	    sendCommand("): " + String.format("%.2f", transObj.getAmount()) + " MYR");
	     	    sendCommand(NEW_LINE);
	     	    
	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("人民币");		
	     	    // getTranAmount1() is parsed as a double, so "12.5" prints "12.50 CNY". A null or
	     	    // non-numeric value throws, and the outer catch ends the receipt at this line.
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " CNY");
	     	    sendCommand(NEW_LINE);
	     	    
  	     	    sendCommand(NEW_LINE);
  	     	    sendCommand("NO." + transObj.getRefNo());
  	     	    sendCommand(NEW_LINE);

				sendCommand("TRACE NO: " + transObj.getmTrxId());
  	     	    sendCommand(NEW_LINE);
				sendCommand("REF NO: " + transObj.getmTrxId());
  	     	    sendCommand(NEW_LINE);
			} else{
				sendCommand("CHANNEL(");
				sendChineseCommand("支付渠道");
				sendCommand("): " + "ALIPAY");
				sendCommand(NEW_LINE);
      	     	
  	     	    sendCommand("ACCOUNT(");
  	     	    sendChineseCommand("帐户");		
  	     	    sendCommand("): " + transObj.getUserAccTag());
  	     	    sendCommand(NEW_LINE);
  	     	   
  	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("林吉特");		
	     	    sendCommand("): " + String.format("%.2f", transObj.getAmount()) + " MYR");
	     	    sendCommand(NEW_LINE);
	     	    
	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("人民币");		
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " CNY");
	     	    sendCommand(NEW_LINE);
  	     	    
  	     	    // The QR code encodes "11;" followed by the transaction id. If encodeAsBitmap
  	     	    // throws, myBitMap still holds the thresholded logo, and that logo is what the
  	     	    // lines below scale and print.
  	     	    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("11" + ";" + transObj.getmTrxId(), null,
		                "TEXT_TYPE",
		                BarcodeFormat.QR_CODE.toString(), 350);
				try {
					myBitMap = qrCodeEncoder.encodeAsBitmap();
  				}catch (Exception e) {
  					e.printStackTrace();
  				}
				
				// A 350-dot code is scaled down to 300 dots, giving the margin (384 - 300) / 2 =
				// 42.
				if(myBitMap.getWidth() > 300){
					myBitMap = getResizedBitmap(myBitMap, 300);
				}
				
				int xMargin1 = (384 - myBitMap.getWidth()) / 2;
				
				if(xMargin1 < 0)
					xMargin1 = 0;
			  
				printBmp(xMargin1, myBitMap);
  	     	    
				sendCommand(LEFT_ALIGNMENT);
				
  	     	    sendCommand("NO." + transObj.getRefNo());
  	     	    sendCommand(NEW_LINE);
				sendCommand("TRACE NO: " + transObj.getmTrxId());
  	     	    sendCommand(NEW_LINE);
				sendCommand("REF NO: " + transObj.getmTrxId());
  	     	    sendCommand(NEW_LINE);
			}
			
			printSeperator();
			
			sendCommand(CENTER_ALIGNMENT);
			sendCommand(NO_SIGN_STRING.toString());
			sendCommand(NEW_LINE);
			
			printEndOfReceipt();
		  } catch(Exception ex){
		  	ex.printStackTrace();
		  } finally {
			  waitPrinterReady();
		  	
			  lock.release();
			  printerPowerOff();
		 	 }
	}
	
	/**
	 * Builds the Wechat receipt. Compared with printAlipayReceipt, it adds a MERCHANT MID line,
	 * takes the type label only from getTranTypeString(), shows getUserAccID() and prints both
	 * amounts with their own currency fields; the QR prefix is 17.
	 */
	private void printWechatReceipt(){
		  printerPowerOn();
		  lock.acquire();
		  
		  reinitializePrinter();
		  
		  try {
			  Bitmap myBitMap = getLogoBitMap();
			  
			  ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  try{
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
	              
		          myBitMap = ProcessingManager.downloadLogo(new URL(url));
			  }
			  } catch(Exception ex){}
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  printBmp(xMargin, myBitMap);
			  
			  sendCommand(NEW_LINE);
			  
			  sendCommand(trxnCopyType);
			  
			  int spaces = 32 - trxnCopyType.length() - PLS_KEEP_STRING.length();
			  
			  for(int x = 0 ; x < spaces;x++)
				  sendCommand(SPACE);
			  
			  sendCommand(PLS_KEEP_STRING);
			  
			  sendCommand(NEW_LINE);
			
			  printSeperator();
			  
			  sendCommand("MERCHANT NAME:");
			  sendCommand(NEW_LINE);
			  sendCommand(companyName);
			  sendCommand(NEW_LINE);				  
			  sendCommand("MERCHANT MID: " + bankMID);
			  sendCommand(NEW_LINE);
			  sendCommand("TERMINAL NO: " + terminalUID);
			  sendCommand(NEW_LINE);
			  sendCommand("REF NO: " + transObj.getmTrxId());
			  sendCommand(NEW_LINE);

			  String date 		= new Date().toString();
			  String time 		= new Date().toString();
			  		  
			try{
				date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
				time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
			} catch(Exception ex){
				ex.printStackTrace();
			}
				
			sendCommand("DATE: " + date);
			sendCommand(NEW_LINE);
			sendCommand("TIME: " + time);
			sendCommand(NEW_LINE);
			
		    sendCommand("TRANS TYPE");		    
		    sendCommand(NEW_LINE);
		    // The label must be non-null, because sendCommand(String) calls getBytes() on it and
		    // only IOException is caught there.
		    String tranxType = transObj.getTranTypeString();		    
		    sendCommand(tranxType);
		    sendCommand(NEW_LINE);
		    
			sendCommand("TRACE NO: " + transObj.getmTrxId());
			sendCommand(NEW_LINE);
			printSeperator();
			  
			if(isCancelTran){
				sendCommand("ORIGINAL TRACE NO: " + transObj.getOriginId());
				sendCommand(NEW_LINE);
				sendCommand("CHANNEL(");
				sendChineseCommand("支付渠道");		
  	     	    sendCommand("): " + "WECHAT PAY");
  	     	    sendCommand(NEW_LINE);
      	     	
  	     	    sendCommand("ACCOUNT(");
  	     	    sendChineseCommand("帐户");		
  	     	    sendCommand("): " + transObj.getUserAccID());
  	     	    sendCommand(NEW_LINE);
  	     	    
  	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("林吉特");		
	     	    // Both amounts are parsed as doubles, the first paired with getTranCurrency1() and
	     	    // the second with getTranCurrency3(); a non-numeric value ends the receipt through
	     	    // the outer catch.
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " " + transObj.getTranCurrency1());
	     	    sendCommand(NEW_LINE);
	     	    
	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("人民币");		
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount3())) + " " + transObj.getTranCurrency3());
	     	    sendCommand(NEW_LINE);
	     	    
  	     	    sendCommand(NEW_LINE);
  	     	    sendCommand("NO." + transObj.getRefNo());
  	     	    sendCommand(NEW_LINE);
				sendCommand("REF NO: " + transObj.getmTrxId());
  	     	    sendCommand(NEW_LINE);
			} else{
				sendCommand("CHANNEL(");
				sendChineseCommand("支付渠道");		
  	     	    sendCommand("): " + "WECHAT PAY");
  	     	    sendCommand(NEW_LINE);
      	     	
  	     	    sendCommand("ACCOUNT(");
  	     	    sendChineseCommand("帐户");		
  	     	    sendCommand("): " + transObj.getUserAccID());
  	     	    sendCommand(NEW_LINE);
  	     	   
  	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("林吉特");		
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " " + transObj.getTranCurrency1());
	     	    sendCommand(NEW_LINE);
	     	    
	     	    sendCommand("AMOUNT(");
	     	    sendChineseCommand("人民币");		
	     	    sendCommand("): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount3())) + " " + transObj.getTranCurrency3());
	     	    sendCommand(NEW_LINE);
	     	    sendCommand(NEW_LINE);
  	     	    
  	     	    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("17" + ";" + transObj.getmTrxId(), null,
		                "TEXT_TYPE",
		                BarcodeFormat.QR_CODE.toString(), 350);
				try {
					myBitMap = qrCodeEncoder.encodeAsBitmap();
  				}catch (Exception e) {
  					e.printStackTrace();
  				}
				
				if(myBitMap.getWidth() > 300){
					myBitMap = getResizedBitmap(myBitMap, 300);
				}
				
				int xMargin1 = (384 - myBitMap.getWidth()) / 2;
				
				if(xMargin1 < 0)
					xMargin1 = 0;
			  
				printBmp(xMargin1, myBitMap);
  	     	    
				sendCommand(LEFT_ALIGNMENT);
				
  	     	    // The embedded "\n" encodes to the same 0x0A byte that NEW_LINE sends.
  	     	    sendCommand("NO." + transObj.getRefNo() + "\n");
				sendCommand("TRACE NO: " + transObj.getmTrxId() + "\n");
				sendCommand("REF NO: " + transObj.getmTrxId() + "\n");
			}
			
			printSeperator();
			
			sendCommand(CENTER_ALIGNMENT);
			sendCommand(NO_SIGN_STRING.toString());
			sendCommand(NEW_LINE);
			
			printEndOfReceipt();
		  } catch(Exception ex){
		  	ex.printStackTrace();
		  } finally {
			  waitPrinterReady();
		  	
			  lock.release();
			  printerPowerOff();
		 	 }
	}
	
	/**
	 * Prints the settlement report from droList, which must hold at least one entry: the header
	 * comes from entry 0 and each later entry prints one host section.
	 */
	public void printDailySettlementReport(){
		  printerPowerOn();
		  lock.acquire();
		  
		  reinitializePrinter();
		  
		  try {
			  Bitmap myBitMap = getLogoBitMap();
			  
			  ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  try{
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
		          myBitMap = ProcessingManager.downloadLogo(new URL(url));
			  }
			  } catch(Exception ex){}
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  printBmp(xMargin, myBitMap);
			  
			  // The address and title are centred; each section below switches back to
			  // LEFT_ALIGNMENT.
			  sendCommand(CENTER_ALIGNMENT);
			  sendCommand(droList.get(0).getReportAddress());
			  sendCommand(NEW_LINE);
			  sendCommand(NEW_LINE);

			  sendCommand(droList.get(0).getReportTitle());
			  sendCommand(NEW_LINE);
			  
			  DailyReportObject dro;
			  
			  // The loop starts at 1 because entry 0 carries only header fields, so a one-entry
			  // list prints the header followed by the end feed.
			  for(int x = 1; x < droList.size(); x++){
				 dro = droList.get(x);
				 
				  sendCommand(LEFT_ALIGNMENT);
				  sendCommand(NEW_LINE);
				  
				  sendCommand("Host: " + dro.getReportHost());
				  sendCommand(NEW_LINE);
				  sendCommand("MID: " + dro.getReportMID());
				  
			      // MID and TID share one 32-column line when they fit. For example, a 9-character
			      // MID leaves 32 - 14 = 18 columns and an 8-character TID needs 13, so 5 spaces
			      // separate them; with a 15-character MID the result is -1 and TID moves to its
			      // own line.
			      int remainingSpace = 32 -(("MID: " + dro.getReportMID()).length());
			      int spaceRequired = remainingSpace - (("TID: " + dro.getReportTID()).length());
				  
			      if(spaceRequired <=0){
		          	sendCommand(NEW_LINE);
		      	    sendCommand("TID: " + dro.getReportTID());
		      	    sendCommand(NEW_LINE);
			      } else{
			        for(int y = 0 ; y < spaceRequired;y++){
			        	sendCommand(" ");
			        }
				      sendCommand("TID: " + dro.getReportTID());
				      sendCommand(NEW_LINE);
			      }

				  sendCommand("Date: " + dro.getReportDate());
			      // The same fit rule applies to Date and Time. When Time wraps, no newline
			      // follows it and the NEW_LINE below ends that line; when it fits, the extra
			      // newline leaves a blank line.
			      remainingSpace = 32 -(("Date: " + dro.getReportDate()).length());
			      spaceRequired = remainingSpace - (("Time: " + dro.getReportTime()).length());
				      
			      if(spaceRequired <= 0){
					 sendCommand(NEW_LINE);
					 sendCommand("Time: " + dro.getReportTime());
			      } else{
				      for(int y = 0 ; y < spaceRequired;y++){
				        sendCommand(" ");
				      }
			      
				  sendCommand("Time: " + dro.getReportTime());
				  sendCommand(NEW_LINE);
			      }
			      
				  sendCommand(NEW_LINE);
				  
				  // The column widths 11 + 5 + 5 + 11 add up to 32. Labels are padded on the right
				  // and numbers on the left, so amounts line up at the right edge.
				  sendCommand(getTailingSpace("TYPES", 11));
				  sendCommand(getLeadingSpace("CNT", 5));
				  sendCommand(getLeadingSpace("CUR", 5));
				  sendCommand(getLeadingSpace("AMT", 11));

				 // A row prints only when its exists flag is set; each row starts with a newline,
				 // which also ends the heading line above it.
				 if(dro.isSalesExist()){
					  sendCommand(NEW_LINE);
					  sendCommand(getTailingSpace("SALES", 11));
					  sendCommand(getLeadingSpace(String.valueOf(dro.getSalesCount()), 5));
					  sendCommand(getLeadingSpace(dro.getCurrency(), 5));
					  sendCommand(getLeadingSpace(String.format("%.2f", dro.getTotalSale()), 11));
				 }
				 
				 if(dro.isRefundExist()){
					  sendCommand(NEW_LINE);
					  sendCommand(getTailingSpace("REFUND", 11));
					  sendCommand(getLeadingSpace(String.valueOf(dro.getRefundCount()), 5));
					  sendCommand(getLeadingSpace(dro.getCurrency(), 5));
					  sendCommand(getLeadingSpace(String.format("%.2f", dro.getTotalRefund()), 11));
				 }
				 
				 if(dro.isSalesVoidExist()){
					  sendCommand(NEW_LINE);
					  sendCommand(getTailingSpace("VOID-SALE", 11));
					  sendCommand(getLeadingSpace(String.valueOf(dro.getSalesVoidCount()), 5));
					  sendCommand(getLeadingSpace(dro.getCurrency(), 5));
					  sendCommand(getLeadingSpace(String.format("%.2f", dro.getTotalSaleVoid()), 11));
				 }
				 
				 if(dro.isRefundVoidExist()){
					  sendCommand(NEW_LINE);
					  sendCommand(getTailingSpace("VOID-REFUND", 11));
					  sendCommand(getLeadingSpace(String.valueOf(dro.getRefundVoidCount()), 5));
					  sendCommand(getLeadingSpace(dro.getCurrency(), 5));
					  sendCommand(getLeadingSpace(String.format("%.2f", dro.getTotalRefundVoid()), 11));
				 }
				 
				  sendCommand(NEW_LINE);
				  printSeperator();
				  
					  // The count adds all four groups, and the amount is sale - void sale -
					  // refund + void refund; for example, 100.00 - 20.00 - 10.00 + 5.00 prints
					  // 75.00.
					  sendCommand(getTailingSpace("TOTAL", 11));
					  sendCommand(getLeadingSpace(String.valueOf(dro.getSalesCount() + dro.getRefundCount() +dro.getSalesVoidCount() + dro.getRefundVoidCount()), 5));
					  sendCommand(getLeadingSpace(dro.getCurrency(), 5));
					  sendCommand(getLeadingSpace(String.format("%.2f", (dro.getTotalSale() - dro.getTotalSaleVoid() - dro.getTotalRefund() + dro.getTotalRefundVoid())), 11));
					  sendCommand(NEW_LINE);
					  sendCommand(NEW_LINE);
			  }
			  
			  printEndOfReceipt();
		  	} catch(Exception ex){
		  		ex.printStackTrace();
		  	} finally {
		  		waitPrinterReady();

		  		lock.release();
		  		printerPowerOff();
		  	}
	}
	
	/**
	 * Builds the Boost receipt. A void prints its void date and void reference, followed by the
	 * original reference and sale date.
	 */
	private void printBoostReceipt(){
		printerPowerOn();
		lock.acquire();
		
		reinitializePrinter();
		  
		  try {
			  Bitmap myBitMap = getLogoBitMap();
			  
			  ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  // Here the try block covers only downloadLogo, so an exception from the get(0)
			  // checks goes to the outer catch and ends the receipt before anything prints.
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
		          
		          try{
		        	  myBitMap = ProcessingManager.downloadLogo(new URL(url));
		          } catch(Exception ex){}
			  }
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  // A failure while printing the logo is swallowed, so the receipt text still prints.
			  try{
			  	printBmp(xMargin, myBitMap);
			  } catch(Exception ex){}
			  
			  sendCommand(NEW_LINE);
			
			  sendCommand(trxnCopyType);
			
			  int spaces = 32 - trxnCopyType.length() - PLS_KEEP_STRING.length();
			  
			  for(int x = 0 ; x < spaces;x++)
				  sendCommand(" ");
			  
			  sendCommand(PLS_KEEP_STRING);

			  sendCommand(NEW_LINE);
			
			  printSeperator();
			  
			  sendCommand("MERCHANT NAME:");
			  sendCommand(NEW_LINE);
			  sendCommand(companyName);
			  sendCommand(NEW_LINE);
			  sendCommand("TERMINAL NO: " + terminalUID);
			  sendCommand(NEW_LINE);
			  sendCommand("REF NO: " + transObj.getmTrxId());
			  sendCommand(NEW_LINE);

			  String date 		= new Date().toString();
			  String time 		= new Date().toString();
			  		  
			try{
				// A void shows its void date and time here, while ORIGIN DATE further down shows
				// the sale date and time.
				if(isCancelTran){
					date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
					time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
				}else{
					date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
					time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
				}
			} catch(Exception ex){}
				
			sendCommand("DATE: " + date);
			sendCommand(NEW_LINE);
			sendCommand("TIME: " + time);
			sendCommand(NEW_LINE);
			
		    sendCommand("TRANS TYPE:");		    
		    sendCommand(NEW_LINE);
		    sendCommand(transObj.getTranTypeString());
		    sendCommand(NEW_LINE);
		    
			sendCommand("TRACE NO: " + transObj.getmTrxId());
			sendCommand(NEW_LINE);
			
			printSeperator();
			
		    // The "\n" followed by NEW_LINE leaves a blank line after the channel line.
		    sendCommand("CHANNEL: " + "BOOST" + "\n");
		    sendCommand(NEW_LINE);
		    sendCommand("ACCOUNT: " + "*" + transObj.getUserAccTag());
		    sendCommand(NEW_LINE);
		    sendCommand("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " MYR");
			sendCommand(NEW_LINE);

			sendCommand(LEFT_ALIGNMENT);
			
			if(isCancelTran){
				sendCommand("NO." + transObj.getVoidRefNo());
		    	sendCommand(NEW_LINE);
				sendCommand(NEW_LINE);
				sendCommand("ORIGIN NO." + transObj.getRefNo());
		    	sendCommand(NEW_LINE);
				sendCommand("ORIGIN DATE: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(transObj.getSaleDateTime()));
			}else {
				 sendCommand("NO." + transObj.getRefNo());
		    	 sendCommand(NEW_LINE);	 
			}
		    
		    printSeperator();
		    sendCommand(CENTER_ALIGNMENT);
			sendCommand(NO_SIGN_STRING.toString());
			sendCommand(NEW_LINE);
			
			printEndOfReceipt();
		  } catch(Exception ex){
		  	ex.printStackTrace();
		  } finally {			
			  waitPrinterReady();
		  	
			  lock.release();
			  printerPowerOff();
		 	 }
	}
	
	/**
	 * Builds the voucher redemption receipt, with the same header as printBoostReceipt followed by
	 * one entry per redeemed voucher.
	 */
	private void printMPayVoucherReceipt(){
		printerPowerOn();
		lock.acquire();
		
		reinitializePrinter();
		  
		  try {
			  Bitmap myBitMap = getLogoBitMap();
			  
			  ProjectParams projParams = new ProjectParams(getApplicationContext());
			  
			  if(myBitMap == null && projParams != null 
					  &&
					  projParams.getProjectParamsData() != null 
					  &&	projParams.getProjectParamsData().get(0) != null 
					  && projParams.getProjectParamsData().get(0).getLogoUrl() != null){
				  
				  String url = projParams.getProjectParamsData().get(0).getLogoUrl();
		          
		          try{
		        	  myBitMap = ProcessingManager.downloadLogo(new URL(url));
		          } catch(Exception ex){}
			  }
			  
			  if(myBitMap == null){
				  myBitMap = ProcessingManager.bundledLogo(getResources());
			  }
		  
			  myBitMap = convertByThreshold(myBitMap, 20);
			  
			  if(myBitMap.getWidth() != 350)
				  myBitMap = getResizedBitmap(myBitMap, 350);
			  
			  int xMargin = (384 - myBitMap.getWidth()) / 2;
			  
			  if(xMargin < 0)
				  xMargin = 0;
		  
			  try{
			  	printBmp(xMargin, myBitMap);
			  } catch(Exception ex){}
			  
			  sendCommand(NEW_LINE);
			
			  sendCommand(trxnCopyType);
			
			  int spaces = 32 - trxnCopyType.length() - PLS_KEEP_STRING.length();
			  
			  for(int x = 0 ; x < spaces;x++)
				  sendCommand(" ");
			  
			  sendCommand(PLS_KEEP_STRING);

			  sendCommand(NEW_LINE);
			
			  printSeperator();
			  
			  sendCommand("MERCHANT NAME:");
			  sendCommand(NEW_LINE);
			  sendCommand(companyName);
			  sendCommand(NEW_LINE);
			  sendCommand("TERMINAL NO: " + terminalUID);
			  sendCommand(NEW_LINE);
			  sendCommand("REF NO: " + transObj.getmTrxId());
			  sendCommand(NEW_LINE);

			  String date 		= new Date().toString();
			  String time 		= new Date().toString();
			  		  
			try{
				if(isCancelTran){
					date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
					time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
				}else{
					date 	= new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
					time 	= new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
				}
			} catch(Exception ex){}
				
			sendCommand("DATE: " + date);
			sendCommand(NEW_LINE);
			sendCommand("TIME: " + time);
			sendCommand(NEW_LINE);
			
		    sendCommand("Voucher(s) Redeemed:");		    
		    sendCommand(NEW_LINE);
		    
		    printSeperator();
		    
		    // The voucher data is split on control character 3 and read in groups of four fields.
		    // A final group with fewer than four fields throws ArrayIndexOutOfBoundsException; the
		    // outer catch swallows it, after the earlier entries have been sent.
		    String voucherDataArray[] = transObj.getVoucherData().split(String.valueOf((char)3));
		    
		    for(int x = 0 ; x < voucherDataArray.length; x +=4){
		    	sendCommand(voucherDataArray[x + 1] + " (" + voucherDataArray[x] + ")");
			    sendCommand(NEW_LINE);
			    
			    String amountString = voucherDataArray[x + 3] + " " + voucherDataArray[x + 2];
			    
			    // The amount is right-aligned to column 32, so an 8-character amount string gets
			    // 24 spaces; no newline follows it, so the next voucher name is written straight
			    // after.
			    for(int y = 0; y < 32 - amountString.length(); y++)
			    	sendCommand(" ");
			    
			    sendCommand(amountString);
		    }
		    
		    printSeperator();

			printEndOfReceipt();
		  } catch(Exception ex){
			ex.printStackTrace();
		  } finally {			
			  waitPrinterReady();
		  	
			  lock.release();
			  printerPowerOff();
		 	 }
	}
	
	/**
	 * Clients start this service with intents; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs after the service stops. isStop is set first so that any later sendCommand call writes
	 * nothing, and each release step has its own try so that one failure does not skip the rest.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "Service close");
		isStop = true;
	 	// The interrupt sets the flag that ReadThread checks at the top of each loop pass.
	 	if(mReadThread != null)
	 		mReadThread.interrupt();
			try{
			mApplication.closeSerialPort();
			mSerialPort = null;
		} catch(Exception ex){}
			
		try{
			mOutputStream.close();
		 } catch(Exception ex){}

		try{
			mInputStream.close();
		 } catch(Exception ex){}
		
		try{
			printerPowerOff();
		} catch(Exception ex){}
			
		super.onDestroy();
		
	}
	
	/**
	 * Runs on ReadThread with the whole 64-byte read buffer, however many bytes were actually
	 * read. For the first chunk after getPrinterStatus resets the index, byte i lands in
	 * statusBuffer[i], and the index ends at the chunk length, which releases the wait loop.
	 */
	protected void onDataReceived(final byte[] buffer) {	
		if (statusStartFlag) {
			for(int i=0 ; i<buffer.length ; i++) {
				statusBuffer[getstatusBufferIndex()] = buffer[i];
				setstatusBufferIndex(i+1);
			}
		}
		
		// Every byte is checked, status reply or not, and each 0x01 byte posts its own toast.
		for(int i=0 ; i<buffer.length ; i++) {
			if(buffer[i] == HDX_ST_NO_PAPER)
			{
				Handler handler = new Handler(Looper.getMainLooper());
				 handler.post(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(getApplicationContext(), "No Printing Paper Found.",
							Toast.LENGTH_SHORT).show();
						}
					});
			}
		}
	}
	
	/**
	 * Sends a raster image command whose four size bytes are overwritten below, and writes
	 * straight to the stream, so IOException reaches the caller. Example: startx 17 and a 350-dot
	 * image give 367 dots, 46 bytes per row, xL 46 and xH 0; a height of 300 gives yL 44 and yH 1.
	 */
	public void printBmp(int startx, Bitmap bitmap) throws IOException{
		byte[] start2 = {0x1d,0x76,0x30,0x30,0x00,0x00,0x01,0x00};
		
		int width = bitmap.getWidth() + startx;
		int height = bitmap.getHeight();
		
		// Rows are capped at 384 dots; image columns that would fall past that edge are never
		// read.
		if(width > 384)
			width = 384;
		
		int tmp = (width + 7) / 8;
		byte xL = (byte)(tmp % 256);
		byte xH = (byte)(tmp / 256);
		byte yL = (byte)(height % 256);
		byte yH = (byte)(height / 256);
		
		start2[4] = xL;
		start2[5] = xH;
		start2[6] = yL;
		start2[7] = yH;
		
		byte[] data = new byte[tmp];
		
		mOutputStream.write(start2);
		// Each row is cleared and then filled most significant bit first, counting from the left
		// edge, margin included. Pixel x 17 adds 0x80 >> 1 = 0x40 to data[2], and the margin bits
		// stay zero, which prints as blank.
		for (int i = 0; i < height; i++){
	        for(int x = 0 ; x < tmp ; x++)
	        	data[x] = 0x00;
	        
	        for(int x = startx; x < width; x++){
	        	int pixel = bitmap.getPixel(x-startx, i);
	        	
	        	// A pixel is printed when any of its channels is exactly 0; after
	        	// convertByThreshold or invertTransparent, black pixels meet this test and white
	        	// ones do not.
	        	if(Color.red(pixel) == 0 ||
	        		Color.green(pixel) == 0 ||
	        		Color.blue(pixel) == 0){
	        			data[x/8] += 0x80>>(x%8);
	        		}
	        	}
	        mOutputStream.write(data);
	        }
		}
	
	/**
	 * Only IOException is caught and logged, so one failed write does not stop the later lines of
	 * a receipt.
	 */
	private void sendCommand(byte[] command) {
		try {
			if(!isStop)
				mOutputStream.write(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encodes with the platform default charset; a null string throws NullPointerException, which
	 * this catch does not handle.
	 */
	private void sendCommand(String command) {
		try {
			if(!isStop)
				mOutputStream.write(command.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An unsupported charset name throws UnsupportedEncodingException, which is an IOException and
	 * is therefore caught and logged.
	 */
	private void sendChineseCommand(String command) {
		try {
			if(!isStop)
				mOutputStream.write(command.getBytes("cp936"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * OutputStream.write(int) sends only the low eight bits of each value, so these ints travel as
	 * single command bytes.
	 */
	private void sendCommand (int... command) {
		try {
			if(!isStop)
				for(int i=0 ; i<command.length ; i++)
					mOutputStream.write(command[i]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An interrupt during the pause is logged and the pause simply ends early.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the serial input in a loop until interrupted, handing each non-empty read to
	 * onDataReceived.
	 */
	class ReadThread extends Thread {
        
        @Override
        public void run() {
            super.run();
            
            while(!isInterrupted()) {
                int size;
                try {
                    byte[] buffer = new byte[64];
                    // A null stream, or an IOException below, ends the thread for good.
                    if (mInputStream == null) return;
                    // The read blocks until data arrives, so the interrupt flag is only checked
                    // again after a read returns.
                    size = mInputStream.read(buffer);
                    if (size > 0) {
                    	onDataReceived(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
			}
		}
	}
	
	int getstatusBufferIndex() {
		return statusBufferIndex;
	}
	
	void setstatusBufferIndex(int v) {
		statusBufferIndex = v;
	}
	
	/**
	 * The first two slots are cleared, capture is switched on and the index is reset before the
	 * request goes out, so the reply starts at statusBuffer[0]. The method returns that first
	 * byte, or 0xFF if no byte arrives within the time limit, checking every 50 ms.
	 */
	byte getPrinterStatus() {
		statusBuffer[0] = 0x00;
		statusBuffer[1] = 0x00;
		statusStartFlag = true;
		setstatusBufferIndex(0);
		sendCommand(0x1b, 0x76); /* ESC v */
		timeCheckStart();
		
		while (getstatusBufferIndex() <= 0) {
			if (isTimeOver(5)) {	// no reply within 5 seconds
            	statusStartFlag = false;
            	return (byte)0xFF;
			}
            sleep(50);
		}
		statusStartFlag = false;
		return statusBuffer[0];
	}

	
	/**
	 * Called at the start of every print method, before the wake lock is taken.
	 */
	void printerPowerOn() {
		HdxUtil.SetPrinterPower(1); // Printer Power ON
		sleep(500); // Need sleep about 500ms for printer preparing finished
	}

	void printerPowerOff() {
		HdxUtil.SetPrinterPower(0); // Printer Power OFF
	}
	
	/**
	 * After the reset, left alignment and normal size, a further fixed ESC-prefixed byte sequence
	 * is sent as part of every job's setup.
	 */
	void reinitializePrinter(){
		sendCommand(INITIALIZE_PRINTER);
		sendCommand(LEFT_ALIGNMENT);
		sendCommand(NORMAL_CHAR);
		sendCommand(0x1b, 0x23, 0x23, 0x53, 0x4c, 0x41, 0x4e, 0x0f);
	}
	
	/**
	 * Writes exactly 32 dashes, matching the column width, with no newline after them.
	 */
	void printSeperator(){
		for(int x = 0; x < 32; x++)
			sendCommand("-");
	}
	
	void printEndOfReceipt(){
		sendCommand(NEW_LINE);
		sendCommand(NEW_LINE);
		sendCommand(NEW_LINE);
		sendCommand(NEW_LINE);
		sendCommand(NEW_LINE);
	}

	/**
	 * Polls the status until the work bit clears. A timeout of 0xFF, or a real reply byte of 0xFF,
	 * also ends the wait, so each poll can take up to 5 seconds when the printer is silent.
	 */
	void waitPrinterReady() {
		byte status;
		while(true) {
			status = getPrinterStatus();
			if (status == (byte)0xFF) return;
			// status & 0x20 is either 0 or 0x20, so the test passes only when the bit is clear:
			// 0x01 stops the wait, while 0x21 keeps polling.
			if ((status & HDX_ST_WORK) <=0) break;
			sleep(50);
		}
	}
	void timeCheckStart() {
		currentTime = System.currentTimeMillis();
	}
	/**
	 * With second 5, this is true once more than 5000 ms have passed since timeCheckStart.
	 */
	boolean isTimeOver ( int second ) {
		if (System.currentTimeMillis() - currentTime > second * 1000)
			return true;
		return false;
	}

	/**
	 * Scales the image to a width of exactly maxSize, keeping the aspect ratio and truncating the
	 * height. For example, 700x200 has ratio 3.5 and becomes 350x100, while 175x100 has ratio 1.75
	 * and is enlarged to 350x200.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize ) {
	    int width = image.getWidth();
	    int height = image.getHeight();

	    float bitmapRatio = (float) width / (float) height;
	    // Any bitmap with positive dimensions has a positive ratio, so the width branch is the one
	    // taken.
	    if (bitmapRatio > 0) {
	        width = maxSize;
	        height = (int) (width / bitmapRatio);
	    } else {
	        height = maxSize;
	        width = (int) (height * bitmapRatio);
	    }

	    return Bitmap.createScaledBitmap(image, width, height, true);
	}

	  /**
	   * Compares packed ARGB ints against Color.BLACK (-16777216) times 0.2, which truncates to
	   * -3355443. An opaque pixel becomes white when its RGB part exceeds 0xCCCCCD, so 0xFFD0D0D0
	   * turns white and 0xFFC0C0C0 black. A pixel whose packed int is positive, meaning alpha
	   * below 0x80, also turns white.
	   */
	  private Bitmap convertByThreshold(Bitmap  bit, int percentage){
		  int width = bit.getWidth();
		  int height = bit.getHeight();
		  int[] pixels = new int[width * height];

		  // A new bitmap with the same size and config receives the pixels, so the source bitmap
		  // is left unchanged.
		  Bitmap myBitmap = Bitmap.createBitmap(width, height, bit.getConfig());

		  bit.getPixels(pixels, 0, width, 0, 0, width, height);
		  myBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		  int thresholdColor = (int) (Color.BLACK * (percentage / 100.0));

		  for (int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++) {
			  if(pixels[i] == Color.TRANSPARENT){
				  pixels[i] = Color.WHITE;
			  }
			  else if(pixels[i] > thresholdColor){
				  pixels[i] = Color.WHITE;
			  }
			  else{
				  pixels[i] = Color.BLACK;
			  }
		  }	

		  myBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		  return myBitmap;
	    }
	  
	  /**
	   * Reads key "logoBM" from the private preferences file "logoBitMap"; an empty or absent
	   * value means there is no stored logo and null is returned.
	   */
	  private Bitmap getLogoBitMap(){
	        
	        String logoBMInString = getApplicationContext().getSharedPreferences("logoBitMap", MODE_PRIVATE).getString("logoBM","");
			Bitmap logoBM = null;
			
			if(!logoBMInString.equals(""))
				logoBM= stringToBitMap(logoBMInString);
	        
	        return logoBM;
	  }
	  
	  /**
	   * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is turned into
	   * null; bytes that are not an image make decodeByteArray return null.
	   */
	  private Bitmap stringToBitMap(String encodedString) {
	        try {
	          byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
	          Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	          return bitmap;
	        } catch (Exception e) {
	        	e.getMessage();
	          return null;
	        }
	   }
	  
	  	/**
	  	 * Pads on the right to minLength, so ("SALES", 11) gets 6 trailing spaces; text already
	  	 * that long or longer comes back unchanged.
	  	 */
	  	private String getTailingSpace(String text, int minLength){
	  		String returnString = "";
	  		
	  		int spaceRequired = minLength - text.length();
	  		
	  		for(int x = 0 ; x < spaceRequired ; x++)
	  			returnString += " ";
	  		
	  		return text.concat(returnString);
	  	}
	  
	  	/**
	  	 * Pads on the left, so ("CNT", 5) becomes "  CNT" and a 5-character amount padded to 11
	  	 * gets 6 leading spaces.
	  	 */
	  	private String getLeadingSpace(String text, int minLength){
	  		String returnString = "";
	  		
	  		int spaceRequired = minLength - text.length();
	  		
	  		for(int x = 0 ; x < spaceRequired ; x++)
	  			returnString += " ";
	  		
	  		return returnString.concat(text);
	  	}
	  
	    /**
	     * Copies into an ARGB_8888 bitmap and makes only the exact value 0x00000000 white; every
	     * other pixel, including opaque white and zero-alpha pixels with colour bits set, becomes
	     * black.
	     */
	    public static Bitmap invertTransparent(Bitmap bit){
		
		int width = bit.getWidth();
		  int height = bit.getHeight();

		  Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		  int[] pixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];

		  bit.getPixels(pixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
		  myBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		  for (int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++) {
			  if(pixels[i] == Color.TRANSPARENT){
				  pixels[i] = Color.WHITE;
			  }
			  else{
				  pixels[i] = Color.BLACK;
			  }
		  }

		  myBitmap.setPixels(pixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

		  return myBitmap;
		  
		}
}

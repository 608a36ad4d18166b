package mpay.apps.mbbors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

public class MBBORSProcessing extends Activity implements View.OnClickListener {
	private static String code;
	private static final String TAG = MBBORSProcessing.class.getName();
	
	protected KernelDriver driver;
	Context mContext;
	
	private Button btnStartPay;
	
	private String mTrxId;
	
	private ImageView statusIV;
	private TextView amountTV, tvAmount, tvGiftCode, statusTV;
	private TextView tvRedeemValueDisplay, tvTranxTitle, tvTranxType, tvTranxDatetime, tvCardNo, tvCardholderName;
	private TextView tvPriRedeemPointDisplay, tvPriRedeemPoint, tvPriPoint;
	private TextView tvSuppRedeemPointDisplay, tvSuppRedeemPoint, tvSuppPoint;
	private TextView tvTotalRedeemPointDisplay, tvTotalRedeemPoint, tvTotalPoint;
	private TextView tvAmountDisplay, tvRedeemValue, tvValue, tvQuantity, tvApprCode;
	private MasterTrans trans, tranToReverse;
	private String tranType, quantity;
	private boolean isVoid, clearScreen;

	protected String strResponseMessage = "";
	
	private LinearLayout amountLL, valueLL, giftCodeLL, quantityLL;
	private LinearLayout priRedeemPointLL, suppRedeemPointLL, totalRedeemPointLL, redeemValueLL, 
					 tranxTypeLL;
	private boolean wasMPayBalance = false;
	private String strResponseCode = "";
	private String subTranType;
	
	
	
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
		
		
		// Falls back to the shared Util.currentTranObj when this screen has no transaction of its
		// own.
		MasterTrans currentTranx = trans;
		
		if(currentTranx == null) {
			currentTranx = Util.currentTranObj;
		}
		
		String tranxType = currentTranx.getTranType();
		currentTranx.getSubType();
		
		// Only "0200" is labelled by sub type, and any unlisted sub type shows as hot deal. Every
		// other type shows PREAUTH. A void overrides both.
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
		DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		
			// When the current transaction carries no sale time, the time of the transaction being
			// reversed is shown instead.
			if(currentTranx.getSaleDateTime()==null){
				dateTime = dateFormatter.format(tranToReverse.getSaleDateTime()) ;
			}else{
				dateTime = dateFormatter.format(currentTranx.getSaleDateTime()) ;
			}
		
			
		// The "mbbors" and "void" layouts show the point rows. Any other type shows only the value
		// row.
		if(tranType.equalsIgnoreCase("mbbors") ) {
			tvTranxTitle.setText("Transaction Complete");
			tranxTypeLL.setVisibility(View.VISIBLE);
			tvPriRedeemPoint.setText(trans.getPriRedeemPoint()+" Point") ;
			tvSuppRedeemPoint.setText(trans.getSuppRedeemPoint()+" Point") ;
			tvTotalRedeemPoint.setText(trans.getTotalRedeemPoint()+" Point") ;
			priRedeemPointLL.setVisibility(View.VISIBLE); 
			suppRedeemPointLL.setVisibility(View.VISIBLE); 
			totalRedeemPointLL.setVisibility(View.VISIBLE);
			
			
		
			
		   // Sub types 12 and hot deals show points only. 43 shows gift code, quantity and amount
		   // together.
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
				// Here the gift code and quantity come from this screen's fields. The void branch
				// reads them from the transaction.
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
			// The value is shown as returned, without two-decimal formatting.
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
		
		// Completing the summary always starts the location upload.
		uploadLocation();
	}
	
	/**
	 * Fire-and-forget on a separate thread. It sends an empty signature with the signing location
	 * under mTrxId, and the reply is not checked.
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
	 * The dialog cannot be dismissed, so the user must pick one button. Both finish the activity,
	 * and YES prints the customer copy first.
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
	 * Returns "" when nothing is stored. Callers treat "" as "99".
	 */
	public String getPortIndicator() {
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences("port_indicator", 0);
		return pref.getString("port_indicator", "");
	}
	
	protected void initOrderProcessing() {
		Log.i(TAG, "initorderprocessing");
		
		
		// The whole order request runs on a worker thread because it makes network calls.
		// TransactionFailed, buildVoidMessage and PayFirstGenAC are therefore called from this
		// thread, not the UI thread.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
		
		
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		
		String latest_sp = null ;
		
		if(Util.isParcelpay){
			
			// The special parameter is split on (char) 216 and needs at least four tokens, or
			// nextToken throws NoSuchElementException. The first token is dropped and replaced by
			// a terminal-id fragment. The other three are kept in their order.
			StringTokenizer tokens = new StringTokenizer(Util.urlSchemeRequest.getSpecialParam(),""+(char)216);
			
			tokens.nextToken() ;
			String p2 = tokens.nextToken();
	    	String p3 = tokens.nextToken();
	    	String p4 = tokens.nextToken();
	    	
	    	// Takes the last four characters of the part of the terminal id before the first
	    	// hyphen. For example, "ABC12345-01" gives "2345". That part must have at least four
	    	// characters, or substring throws.
	    	String p1 = merchantObj.getTerminalId() ;
			String [] formattedString = p1.split("-");
			String p11 = formattedString[0].substring(formattedString[0].length() - 4, formattedString[0].length()) ;
			
			// The rebuilt parameter uses the same (char) 216 separator as the incoming one, so it
			// can be split the same way.
			StringBuilder newsp = new StringBuilder() ;
			newsp.append(p11) ;
			newsp.append((char)216) ;
			newsp.append(p2) ;
			newsp.append((char)216) ;
			newsp.append(p3) ;
			newsp.append((char)216) ;
			newsp.append(p4) ;
			
			latest_sp = newsp.toString() ;
			
		}
		
		String urlString = new
				CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
		
		byte[] arrBytes = null;
		Bitmap photo = null;
		
		// A product image is decoded only when one is present. Otherwise photo stays null and a
		// null image is sent.
		if (Util.sglCurrentTranItems != null && Util.sglCurrentTranItems.getProdImage() != null) {
			arrBytes = Util.sglCurrentTranItems.getProdImage();
			photo = BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
		}
		
		Log.i(TAG, "tran is " + trans);
		// Reloads the current items with an empty order id before the request, because the order
		// id is only known once the host replies.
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
			
			// Production always sends port indicator "2". Otherwise the stored preference is used,
			// falling back to "99" when it is unset. The value is appended after a '$', for
			// example "M001$99".
			String portIndicator = "2";
			if (!Util.isProduction) {
				
				portIndicator = getPortIndicator();
				if (portIndicator.equals(""))
					portIndicator = "99";
			}
			
			// The MPay balance flag is cleared before the request so that the next void takes the
			// normal path. wasMPayBalance keeps the fact for this screen.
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
		
		// A missing "MTrx" counts as a host error and is reported with code "ME". A value of "0"
		// means the host rejected the order, and its own errorCode/errorDesc are shown.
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
				// The host id is stored as both order id and mTrx id before the card step, so
				// later messages and receipts refer to the same order.
				trans.setOrderId(mTrxId);
				trans.setmTrxId(mTrxId);
				
				
				// The kernel driver is created only after the host has granted an order id. No
				// card command is sent for a failed order.
				driver = new KernelDriver(getApplicationContext());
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
	 * Unregisters from EventBus first so that no later bus events reach this screen once it has
	 * timed out.
	 */
	public void TransactionTimeout() {
		EventBus.getDefault().unregister(this);
		
		// UI changes are posted to the main thread because this method may be called from a worker
		// thread.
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
				// The terminal command gets up to 3000 ms. The 2000 ms pause that follows keeps
				// its message on screen before clearScreen. If the sleep is interrupted,
				// clearScreen is skipped.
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
	
}

package mpay.apps.mbbors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

public class MBBORSProcessing extends Activity implements View.OnClickListener{


	private static final String TAG = MBBORSProcessing.class.getName();
	private Button btnStartPay;
	private TextView amountTV, statusTV;
	private AnimationDrawable statusAD;
	private ImageView statusIV;
	private LinearLayout TranxSummary;
	private AlertDialog alert;
	protected String strResponseMessage = "";

	private MasterTrans trans;

	// for KernelDriver
	protected KernelDriver driver;

	private boolean isReversalAvailable;
	private boolean isReversalMade;
	private int reversal_counter;
	
	private int fallback_counter = 0;
	
	//For Transaction Log
	private ArrayList<MasterTrans> Tracelog;
	
	private boolean clearScreen;
	
	/**
	 * Uploads only when there is a pending transaction with a transaction ID and a configured URL.
	 * Otherwise nothing is sent.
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
	 * The upload runs off the main thread. Its result is only logged.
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
	 * Splits the binary string at its midpoint and writes each half as four hex digits. For
	 * example, "11000000" gives "1100" and "0000", which become "000C0000". An odd length gives
	 * the extra bit to the second half. An empty string fails in Long.parseLong.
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
		
		Log.i("", "initCheckTransaction Log :");
		
		Util.currentTranObj.getSpecialparam();
		// The special parameter must hold at least four tokens split by this character, or
		// nextToken() throws NoSuchElementException.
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
			
			// A logged transaction with the same special parameter and response code "00" counts
			// as already paid. The caller is then told so, and this screen is closed.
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
	
	public void FinalizePaySecGenAcData(String xz) {
		HashMap<String,String>paySecGenAcHashMap = new HashMap<String,String>();
		String temp = "", finaltlv = ""; 
		// The tags are searched for in this order. Their values are stored as TSI, TVR, AC and
		// ISR.
		String[] appLabel_tlvs = {"9b", "95", "9f26", "9f5b"};

		// Whitespace is removed first so the character offsets line up. contains() is
		// case-sensitive, so the tags only match lower-case hex.
		temp = xz.replaceAll("\\s+","");
		for (int t=0; t<appLabel_tlvs.length; t++) {
			if (temp.contains(appLabel_tlvs[t])) {
				if (temp.length() > 0) {
					finaltlv = temp.substring(temp.indexOf(appLabel_tlvs[t]));
					int posStart = finaltlv.indexOf(appLabel_tlvs[t]);
					// The length is one byte, given as two hex digits. It counts bytes, so the
					// value spans twice as many characters. For example, "9b02e800" has length
					// "02", so the value is "e800".
					String len = finaltlv.substring(posStart + appLabel_tlvs[t].length(), (posStart + appLabel_tlvs[t].length()) + 2);
					paySecGenAcHashMap.put(appLabel_tlvs[t],finaltlv.substring(posStart+appLabel_tlvs[t].length() + 2, (posStart + appLabel_tlvs[t].length() + 2) + ((Integer.parseInt(len, 16)) * 2)));
					// The value starts right after the tag and its length byte, so the rest of the
					// string starts after the value. Each later tag is only searched for past the
					// end of the earlier tag found.
					temp = finaltlv.substring((posStart + finaltlv.indexOf(appLabel_tlvs[t])) + appLabel_tlvs[t].length() + 2 + ((Integer.parseInt(len, 16)) * 2));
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
		// The views are changed on the UI thread. The Thread object is only run as a Runnable and
		// is never started.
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
		this.runOnUiThread(new Runnable() {
			public void run() {

				// The animation may not exist yet when a failure is reported.
				if (statusAD != null)
					statusAD.stop();
				amountTV.setBackgroundResource(0);
				amountTV.setVisibility(View.GONE);
				statusIV.setVisibility(View.VISIBLE);
				statusIV.setImageResource(R.drawable.ico_payment_declined);
				btnStartPay.setText("BACK TO POS");
				btnStartPay.setVisibility(View.VISIBLE);
				// An empty or null response message falls back to "FAILED".
				if (strResponseMessage != null && !strResponseMessage.isEmpty()) {
					statusTV.setText(strResponseMessage);
				} else {
					statusTV.setText("FAILED");
				}
			}
		});
	}
	
	private void sendResponse(Uri uri) {
		try {
			Log.i(TAG, uri.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// If no app handles the URI, startActivity throws and the dialog below is shown
			// instead.
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(
					this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
			// The button only dismisses the dialog.
			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			alert.show();
		}
	}

	/**
	 * The reversal counter restarts at 1 and the fallback counter at 0. Each reset creates a new
	 * kernel driver.
	 */
	protected void resetValues() {
		isReversalAvailable = false;
		isReversalMade = false;
		reversal_counter = 1;
		fallback_counter = 0;

		driver = new KernelDriver(this.getApplicationContext());

	}

	
	/**
	 * Holds either EMV data or an error message. The other field stays null.
	 */
	private static class PinPadEvent {
		public byte[] emvData;
		public String errorMsg;

		public PinPadEvent(byte[] emvData) {
			this.emvData = emvData;
		}

		public PinPadEvent(String errorMsg) {
			this.errorMsg = errorMsg;
		}
	}
}

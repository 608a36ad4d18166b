/*
 * Shows a screen offering card, QR and pay-by-text payment, and hides each option that the
 * launching intent's profile flags do not enable. A tap opens the matching activity and closes
 * this screen. It reads and writes shared static state on Util, such as the URL-scheme flag, the
 * card-reader connection flags and the chosen payment method, so its behaviour depends on what
 * earlier screens set there. A URL-scheme launch may skip the choice entirely, and backing out of
 * one sends a cancel URI to the caller as the screen is destroyed.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.paytext.PaytextProcessing;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.pinpad.PinpadOffline;
import mpay.apps.qr.NLQrScanning;
import mpay.apps.qr.QRProcessing;
import mpay.apps.qr.QRSelection;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

import tw.com.dravarel.ctpaylibrary.ErrorClass;

public class PaymentSelection extends Activity {
	private static final String TAG = PaymentSelection.class.getName();
	private ImageButton btnCredit;
	private ImageButton btnQrPay;
	private ImageButton btnPayText;
	private LinearLayout topWrapper;
	private LinearLayout bottomWrapper;
	ArrayList<SaleTranItems> SaleTranItems;
	/**
	 * Only the back key and the home arrow set this. That lets onDestroy tell a user cancel apart
	 * from this screen finishing after it routed elsewhere.
	 */
	private boolean backClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (getResources().getBoolean(R.bool.landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_payment_selection);
		
		initView();
	}
	
	//***This is used by UrlScheme only***
 	@Override 
 	public void onDestroy() {
 		super.onDestroy();	
 		
		// Both conditions are needed. A URL-scheme launch that ends by moving to a payment screen
		// leaves backClicked false and sends nothing. A user cancel replies with the request's
		// cancel URI and then clears the flag, so later screens no longer act as a URL-scheme
		// session.
		if (Util.isUrlScheme && backClicked) {
			 //Send Cancel Message back			
			 UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			 Uri responseUri = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
			 sendResponse(responseUri);
			 Util.isUrlScheme = false;
		}
 	}
 	
 	private void sendResponse(Uri responseUri) {
 		try {
			Log.i(TAG, responseUri.toString());
			// ACTION_VIEW hands the reply URI to whichever app registered its scheme. If no app
			// has, startActivity throws and the catch below shows a dialog instead.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			startActivity(sendIntent);
 			if (Util.isUrlScheme) {
 				finish();
 			}
		} 
 		catch (Exception e) {
 			e.printStackTrace();
 			AlertDialog.Builder alert = new AlertDialog.Builder(this);		 	    	 
		    alert.setTitle("Receiver Not Found");
		    alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
		    alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface arg0, int arg1) {			    
			     }                        
		    });		
		    alert.show();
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
		// Only the home arrow is handled, yet every item returns true, so each one counts as
		// consumed.
		switch (item.getItemId()) {
		//Common cases
		case android.R.id.home:
			backClicked = true;
			if (Util.isUrlScheme) {
				// finishAffinity also closes this app's activities beneath this one in the task,
				// so none of its earlier screens remain behind a URL-scheme cancel.
				finishAffinity();
    		}
			else {
    			finish();
    		}			
			break;
		}			
		return true;
	}
	
	@Override
	public void onBackPressed() {
		backClicked = true;
		if (Util.isUrlScheme) {
			finishAffinity();
		}
		else {
			finish();
		}
	}
	
	/**
	 * Returns the card reader's saved Bluetooth device name, or an empty string if none was
	 * stored. The same value is used to connect and is shown in the failure dialog.
	 */
	public String getMP200Device() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("mp200",Context.MODE_PRIVATE);
		return prefs.getString("device", "");
	}
	
	private void initView() {
		//Display Back Button on Action Bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Please select a payment method");
		
		if (!getResources().getBoolean(R.bool.landscape)) {
			topWrapper = (LinearLayout) findViewById(R.id.layout_extender_top);
			bottomWrapper = (LinearLayout) findViewById(R.id.layout_extender_bottom);
		}
		
		btnCredit = (ImageButton) findViewById(R.id.btn_credit);
		btnCredit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isOKToProceed = false;
				
				if (Util.isMP200) {
					if (!Util.isMP200Connected) {
						if (Util.isMP200Found) {
							// The reconnect runs on a background thread and this tap never waits
							// for it. Take isMP200 true, connected false and found true: the flags
							// are usually still false at the check below, so the warning shows. A
							// later tap proceeds once the thread has set isMP200Connected. If
							// isMP200Found is false, no attempt is made and the warning shows
							// every time.
							AsyncTask.execute( new Runnable() { 
								@Override 
								public void run() { 
									Util.castlesAPI.ctpDisconnectDevice();
									
									int ret = Util.castlesAPI.ctpConnectBluetoothDevice(getMP200Device());
									
									// The connect succeeds only when the return value equals the
									// ordinal of ErrorCode.SUCCESS.
									if (ret == ErrorClass.ErrorCode.SUCCESS.ordinal())
									{
										Util.isMP200Connected = true;
										Util.isMP200Found = true;
									}
									else {
										Log.e("MP200", "Connect failed");
									}
								} 
							});
						}
					}
					else {
						isOKToProceed = true;
					}
				}
				else {
					isOKToProceed = true;
				}
				
				//To handle async
				if (!isOKToProceed) {
					if (Util.isMP200Found && Util.isMP200Connected) {
						isOKToProceed = true;
					}
				}
				
				if (isOKToProceed) {
					btnCredit.setSelected(true);
					btnQrPay.setSelected(false);
					btnPayText.setSelected(false);
					Util.paymentMethod = "contact";
					Intent intent;
					// The offline pin pad is chosen only in demo mode without the card reader. The
					// single & gives the same result as && on two booleans; it just evaluates both
					// sides.
					if (!Util.isMP200 & Util.isDemo) {
						intent = new Intent(PaymentSelection.this, PinpadOffline.class);
					}
					else {
						intent = new Intent(PaymentSelection.this, PinPadProcessing.class);
					}
					startActivity(intent);
					finish();
				}
				else {
					AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(PaymentSelection.this);						
					mAlertDialogBuilder.setTitle("Warning")
					.setMessage("Failed to connect to " + getMP200Device() + ".\nKindly restart the device and try again.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
					mAlertDialogBuilder.show();
				}				
			}
		});

		btnQrPay = (ImageButton) findViewById(R.id.btn_qrpay);
		btnQrPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCredit.setSelected(false);
				btnQrPay.setSelected(true);
				btnPayText.setSelected(false);
				Intent intent = null;
				
				// With QR selection allowed, the next screen picks the QR type. On a Newland
				// terminal a camera dialog opens instead and intent stays null, so this screen
				// stays open until a dialog button starts the scanner.
				if (Util.isAllowQRSelection) {
					intent = new Intent(PaymentSelection.this, QRSelection.class);
				}
				else {
					if (Util.isNewlandTerminal) {
						ScannerSelection();
					}
					else {
						intent = new Intent(PaymentSelection.this, QRProcessing.class);
						intent.putExtra("isQRIDRequired", true);
					}
				}
				
				if (intent != null) {
					startActivity(intent);
					finish();
				}
			}
		});
		
		// Starts true and becomes false at the first active bank whose id is not "16". It
		// therefore stays true when every active bank has that id, and also when the active list
		// is empty.
		boolean isBoostOnly = true;
		//check if this terminal support bank with icon (e.g: Boost only)
		ArrayList<Bank> bankList = new Bank(getApplicationContext()).getBankData("A"); //A- active
		for (Bank bankObj: bankList) {
			if (!bankObj.getBankId().equals("16")) {				
				isBoostOnly = false;
				break;
			}
		}
		
		//if the supported bank only Boost
		if (isBoostOnly) {
			btnQrPay.setImageResource(R.drawable.qr_method_boost_only);
		}
		
		//Select Payment method based request
		if (Util.isUrlScheme) {
			if (!Util.isNewlandTerminal) {
				if (Util.urlSchemeRequest.getPaymentMethod().equalsIgnoreCase("qr")) {
					Intent intent = new Intent(this, QRProcessing.class);
					intent.putExtra("isQRIDRequired", true);
					startActivity(intent);
					finish();
					Log.i(TAG, "initView: qr sudah masuk sini");
				}
				
				if (Util.urlSchemeRequest.getPaymentMethod().equalsIgnoreCase("card")) {
					Intent intent = new Intent(this, PinPadProcessing.class);
					startActivity(intent);
					finish();
					Log.i(TAG, "initView: qr sudah masuk sini");
				}
			}
			
		}
		
		btnPayText = (ImageButton) findViewById(R.id.btn_paytext);
		btnPayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCredit.setSelected(false);
				btnQrPay.setSelected(false);
				btnPayText.setSelected(true);
				Intent intent = new Intent(PaymentSelection.this, PaytextProcessing.class);
				startActivity(intent);
				finish();
			}
		});
				
		boolean isNRProfileExist = false;
		boolean isMPayBalanceProfileExist = false;
		boolean isScanQRProfileExist = false;
		boolean isPayTextProfileExist = false;
		
		// Each flag stays false unless its extra is present and true, so a missing key hides that
		// option. The activity must be started with extras for these lookups.
		Bundle bundle = getIntent().getExtras();
		
		if (bundle.containsKey("isNRProfileExist")) {
			if (bundle.getBoolean("isNRProfileExist")) {
				isNRProfileExist = true;
			}
		}
		
		if (bundle.containsKey("isMPayBalanceProfileExist")) {
			if (bundle.getBoolean("isMPayBalanceProfileExist")) {
				isMPayBalanceProfileExist = true;
			}
		}
		
		if (bundle.containsKey("isScanQRProfileExist")) {
			if (bundle.getBoolean("isScanQRProfileExist")) {
				isScanQRProfileExist = true;
			}
		}
		
		if (bundle.containsKey("isPayTextProfileExist")) {
			if (bundle.getBoolean("isPayTextProfileExist")) {
				isPayTextProfileExist = true;
			}
		}		
		// When Util.isGiantProject is set, pay-by-text is never offered, whatever the extras say.
		if (Util.isGiantProject) isPayTextProfileExist=false;
		
		int totalPaymentSelection = 0;
		
		if(!isNRProfileExist || Util.isNewlandTerminal) {
			btnCredit.setVisibility(View.GONE);
		} 
		// On a Newland terminal with the card profile but no pay-by-text, the camera dialog opens
		// at once. If the launch is also a URL scheme, the next block additionally starts the
		// back-camera scanner with scanType 0.
		if (isNRProfileExist && Util.isNewlandTerminal && !isPayTextProfileExist) {
			ScannerSelection();
		}
		if (Util.isNewlandTerminal && Util.isUrlScheme) {
			Intent intent = new Intent(this, NLQrScanning.class);
			intent.putExtra("scanType", 0);
			intent.putExtra("isQRIDRequired", true);
			startActivity(intent);
			finish();
		}
		else {
			//to handle case credit card payment normal, newland avail and avail but not activated
			totalPaymentSelection++; 
		}
		
		if (!isMPayBalanceProfileExist && !isScanQRProfileExist) {
			btnQrPay.setVisibility(View.GONE);
		} else {
			totalPaymentSelection++;
		}
		
		if (!isPayTextProfileExist) {
			btnPayText.setVisibility(View.GONE);
		} else {
			totalPaymentSelection++;
		}

		// The landscape check guards the wrappers, because they are only looked up in portrait.
		// Example: with no card profile, a QR profile and no pay-by-text, the non-Newland else
		// branch counts 1 and QR makes 2. The wrappers are therefore left as the layout set them,
		// even though only one button shows.
		if (totalPaymentSelection == 1 && !getResources().getBoolean(R.bool.landscape)) {
			topWrapper.setVisibility(View.VISIBLE);
			bottomWrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The dialog cannot be dismissed without a choice. Both buttons open the Newland QR scanner
	 * with the QR id required and then finish this screen: the front camera uses scanType 1 and
	 * the back camera scanType 0.
	 */
	public void ScannerSelection() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage("Please select scanner camera:")
			.setCancelable(false)
			.setPositiveButton("Front Camera",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent intent = new Intent(PaymentSelection.this, NLQrScanning.class);
					intent.putExtra("scanType", 1);
					intent.putExtra("isQRIDRequired", true);
					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton("Back Camera",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent intent = new Intent(PaymentSelection.this, NLQrScanning.class);
					intent.putExtra("scanType", 0);
					intent.putExtra("isQRIDRequired", true);
					startActivity(intent);
					finish();
				}
			});
		alertDialogBuilder.show();
	}
	
	/**
	 * Works the same way as getMP200Device but reads the xac preferences, returning an empty
	 * string when no device was saved.
	 */
	public String getXacDevice() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("xac",Context.MODE_PRIVATE);
		return prefs.getString("device", "");
	}

}

/*
 * Signature capture screen for a card payment, working on the shared static Util.currentTranObj.
 * On creation it fills a placeholder transaction if none exists, shows cardholder name, merchant,
 * total amount, last four card digits and card brand, and hosts a MyDrawClass pad. The Next menu
 * item checks that the signature bitmap is bigger than a blank one and that GPS coordinates exist.
 * It then stores both on the transaction and calls uploadSign. Every upload outcome saves the
 * signature locally through updateDB and then calls proceed. proceed either answers the calling
 * app through a URL-scheme response or moves to receipts: printing on POS terminals, or the email
 * screen.
 */
package mpay.apps.signature;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mpay.apps.mpayconnect.MapActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.session.SessionManager;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

public class DrawingBrush extends Activity  {

	ImageButton btnClr;
	Button btnGPS;
	RelativeLayout signDraw;
	/**
	 * The current signature pad. The clear button replaces this view with a new one rather than
	 * resetting it.
	 */
	MyDrawClass draw;
	MyTouchEventView tv;
	private Intent intentTo, intentGPS;
	MasterTrans mTransObj;
	byte[] signatureImg;
	double lat,lng;
	public String cardNo,cardType,customerName;
	private ImageView imgCardType;
	private Bitmap mBitmap;
	/**
	 * result1 receives the upload result written from a background thread.
	 */
	boolean result1,result2,secondTry;
	/**
	 * Set only when the server accepts the signature. proceed uses it to pick APPROVED or
	 * SIGNATURE_UPLOAD_FAILED for the URL-scheme response.
	 */
	private boolean isSignatureUpload;
	private boolean isGpsLogged;
	/**
	 * Set by sendResponse only after the response intent starts. proceed checks it to decide
	 * whether to close the task and log out.
	 */
	private boolean isResponseSent;

	/**
	 * Brand names compared with equalsIgnoreCase in setupItem, so "MASTERCARD" matches
	 * "mastercard".
	 */
	private String type_visa="visa", type_mastercard="mastercard",type_amex="amex";
	private TextView txtCardHolderName, txtCompanyName, txtAmount, txtCardNoLastFour, txtMerchantName;

	private Bitmap bmp;
	private int SETTINGS_ACTIVITY = 565656;

	/**
	 * Upload progress dialog. It is non-cancelable, and onDestroy dismisses it if still showing.
	 */
	ProgressDialog mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("", "signature");
		tv = new MyTouchEventView(this);
		draw = new MyDrawClass(this);

		// Placeholder transaction when none has been set
		if (Util.currentTranObj == null) {
			Util.currentTranObj = new MasterTrans();
			// With this masked number, setupItem shows "1234" as the last four digits. The amounts
			// give a total of 100 + 0 + 0, shown as 100.00.
			Util.currentTranObj.setMaskedCardNo("123456****1234");
			Util.currentTranObj.setCardName("Alex Roe");
			Util.currentTranObj.setAmount(100);
			Util.currentTranObj.setAmountOther(0);
			Util.currentTranObj.setCashBack(0);
			Util.currentTranObj.setCardType("MASTERCARD");
			Util.currentTranObj.setmTrxId("111111");
			Util.currentTranObj.setSignImage(null);
			Util.currentTranObj.setSignLocation("0,0");
		}

		// The fullscreen window flag is applied only when Util.isWizarPOSTerminal is false.
		if (!Util.isWizarPOSTerminal) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.signature_layout);
		result1 = false;result2 = false;secondTry =false;


		intentTo = new Intent(this, ReceiptEmail.class);

		intentGPS = new Intent(this, MapActivity.class);

		signDraw = (RelativeLayout)findViewById(R.id.draw);

		btnClr = (ImageButton) findViewById(R.id.btnClear);
		// Clearing removes the old pad from the container and adds a new MyDrawClass, so no
		// strokes from the earlier bitmap remain.
		btnClr.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        draw.clrButton();
				signDraw.removeView(draw);
				draw = null;
		        draw = new MyDrawClass(DrawingBrush.this);
		        signDraw.addView(draw);
		    }
		});

		btnGPS = (Button) findViewById(R.id.btnGPS);
		btnGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the current drawing before the map activity opens, so the signature is
				// kept on the shared transaction meanwhile.
				Util.currentTranObj.setSignImage(draw.getCurrentBitmapAsByteArray());
				startActivity(intentGPS);
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle("Signature");
		signDraw.addView(draw);

		// setupItem also sets cardNo and cardType, which onResume reads.
		setupItem();

	}

	@Override
    public void onResume() {
	    super.onResume();
		// Closes the screen when the shared transaction's masked card number is the empty string
		// and the cached cardNo is empty too.
		if ("".equals(Util.currentTranObj.getMaskedCardNo()) && cardNo.isEmpty()) {
			Log.i("", "back with card no" +  Util.currentTranObj.getMaskedCardNo());
			finish();
			finish();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.right_next, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_Next:
				byte[] tempImg = draw.getCurrentBitmapAsByteArray();
				// A signature counts only if its encoded bytes exceed getSignatureSize. A blank
				// pad, at or below that size, gets the "Signature Required" alert instead.
				if (tempImg.length <= draw.getSignatureSize()){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("");
					builder.setMessage("Signature Required");
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					// Signature and location are written to the shared transaction before the GPS
					// check, so they are kept even when the check fails.
					Util.currentTranObj.setSignImage(tempImg);
					Util.currentTranObj.setSignLocation(Util.gpsCoordinates);
					Log.i("", "GPS Location " + Util.gpsCoordinates);
					// Upload starts only when Util.gpsCoordinates is non-empty. Otherwise the
					// dialog can open location settings with request code 1.
					if(Util.gpsCoordinates.length() == 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("GPS location cannot be detected.");
						builder.setMessage(" is needed to proceed the transaction. Please turn on both Wireless Settings & GPS satellite under Location Services. MPAY doesn't share your location without your permission - and is done the utmost repect for your privacy.");
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
							}
						});
						builder.create().show();
					}else{
						isGpsLogged = true;
						uploadSign();
					}
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	private void setupItem()
	{
		// Fills the header views from the shared transaction, the first merchant record and the
		// first bank record of type "A".
		customerName = Util.currentTranObj.getCardName();
		txtCardHolderName = (TextView) findViewById(R.id.cardName);
		txtCardHolderName.setText("X " + customerName);

		txtCompanyName = (TextView) findViewById(R.id.paidTo);
		txtMerchantName = (TextView) findViewById(R.id.merchantName);
		Merchant merObj = new Merchant(this);
		String CompanyName = "";
		// With no merchant record, CompanyName stays "" and still passes the null check, so the
		// view shows "Paid to: " with no name. The "-" branch is taken only when a record's
		// company name is null.
		if(new Merchant(getApplicationContext()).getMerchantData().size() > 0){
			Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
			CompanyName = merchantObj.getCompanyName();
		}
		if (CompanyName !=null) {
			txtCompanyName.setText("Paid to: " + CompanyName);
			txtMerchantName.setText(CompanyName);
		}
		else {
			txtCompanyName.setText("Paid to: -");
			txtMerchantName.setText("-");
		}

		txtAmount = (TextView) findViewById(R.id.amount);

		// Total is amount plus other amount plus cash back. For example, 100 + 0 + 0 formatted
		// with "%s %.2f" shows the currency name followed by 100.00.
		double totalAmount = Util.currentTranObj.getAmount() + Util.currentTranObj.getAmountOther() + Util.currentTranObj.getCashBack();

		// Currency label: "MYR" when Util.isParcelpay is set, otherwise the first type "A" bank
		// record's currency name, and "MYR" again if there is no such record.
		if (Util.isParcelpay){
			String amount = String.format("%s %.2f","MYR",totalAmount);
			txtAmount.setText(amount);
		}
		else if(new Bank(getApplicationContext()).getBankData("A").size() > 0) {
			Bank bankObj = new Bank(getApplicationContext()).getBankData("A").get(0);
			String amount = String.format("%s %.2f",bankObj.getCurrencyName(),totalAmount);
			txtAmount.setText(amount);
		} else {
			txtAmount.setText(String.format("%s %.2f","MYR",totalAmount));
		}

		cardNo = Util.currentTranObj.getMaskedCardNo();
		txtCardNoLastFour = (TextView) findViewById(R.id.last4No);
		int cardnolength = -1;
		if (cardNo != null) {
			// Spaces are stripped before the last four characters are taken. For "123456****1234",
			// length 14 gives substring(10, 14), which is "1234".
			cardNo = cardNo.replace(" ","");
			cardnolength = cardNo.length();
		}
		if(cardnolength > 0) {
			txtCardNoLastFour.setText(cardNo.substring(cardnolength - 4, cardnolength));
		}

		cardType = Util.currentTranObj.getCardType();

		imgCardType=(ImageView)findViewById(R.id.cardType);
		// Brands other than the three names, or a null type, leave the image without a background.
		if(cardType != null) {
			if (cardType.equalsIgnoreCase(type_visa))
				imgCardType.setBackgroundResource(R.drawable.visa_icon);
			else if (cardType.equalsIgnoreCase(type_mastercard))
				imgCardType.setBackgroundResource(R.drawable.mastercard_icon);
			else if (cardType.equalsIgnoreCase(type_amex))
				imgCardType.setBackgroundResource(R.drawable.amex_icon);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Stores the signature bytes and location against the transaction id in the local database.
	 * Every upload outcome calls this before proceed.
	 */
	public void updateDB() {
		new MasterTrans(getApplicationContext())
				.updateMasterTransSignAndLocation(
						Util.currentTranObj.getmTrxId(),
						Util.currentTranObj.getSignImage(),
						Util.currentTranObj.getSignLocation());
	}

	/**
	 * With no signature return URL configured, the user is asked whether to continue. "Yes" is
	 * wired to the negative button and saves locally, then proceeds; "No" stays on this screen.
	 */
	public void uploadSign() {
		String urlStr = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.sigReturnURL);
		if (urlStr.isEmpty()){
			AlertDialog.Builder alert = new AlertDialog.Builder(DrawingBrush.this);
			alert.setTitle("Signature Upload Failed");
			alert.setMessage("Do you wish to proceed?");
			alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateDB();
					proceed();
				}
			});
			alert.setPositiveButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					return;
				}
			});
			alert.show();
		} else {
			// The dialog is non-cancelable and cannot be closed by touching outside, so the user
			// cannot act while the upload runs.
			mProgress = new ProgressDialog(DrawingBrush.this);
			mProgress.setTitle("Sync Signature");
			mProgress.setMessage("Uploading...");
			mProgress.setCancelable(false);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.show();
			initUploadLog(urlStr);
		}
	}

	/**
	 * Runs the upload on a new plain thread. Both outcomes save locally and call proceed, and only
	 * success sets isSignatureUpload. proceed therefore runs on this worker thread, which is why
	 * its dialogs are posted with runOnUiThread.
	 */
	private void initUploadLog(final String url) {
		Thread t = new Thread() {
			public void run() {
				result1 = WebServiceManager.uploadSignature(Util.currentTranObj.getmTrxId(),
											Util.currentTranObj.getSignImage(), 
											Util.currentTranObj.getSignLocation(), 
											url);
				if (result1 == false) {
					updateDB();
					proceed();

				} else{
					isSignatureUpload = true;
					updateDB();
					proceed();
				}
			}
		};
		t.start();
    }
    
    //call web service task
 	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {

 		@Override
 		protected Void doInBackground(String... urlString) {
 			//called in doInBackground mean not in GUI thread, must use runOnUiThread for update something in GUI thread
 			Log.i("uploadSignatureUrl", urlString[0]);
 			result1 = WebServiceManager.uploadSignature(
 						Util.currentTranObj.getmTrxId(),
 						Util.currentTranObj.getSignImage(), 
 						Util.currentTranObj.getSignLocation(), 
 						urlString[0]);
 			
 			return null;
 		}

 		@Override
 		protected void onPostExecute(Void arg0) {
 			if (mProgress!=null && mProgress.isShowing())
					mProgress.dismiss();
 			if (result1 == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DrawingBrush.this);
				builder.setTitle("Signature Upload Failed");
				builder.setMessage("Do you want to retry?");
				builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadSign();
					}
				});
				builder.setPositiveButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateDB();
						proceed();
					}
				});
				builder.create().show();
			} else{
				isSignatureUpload = true;
				updateDB();
				proceed();
			}
 		}
 	}

	// Back navigation is disabled on the signature screen
	@Override
	public void onBackPressed(){
		return;
	}

	private void proceed(){
			// In URL-scheme mode, a request that asks for a receipt goes to the email screen.
			// Otherwise a payment response URI is built for the caller's success address and sent
			// back.
			if (Util.isUrlScheme) {
				if (Util.urlSchemeRequest.getSendReceipt()) {
					Intent intent = new Intent(this, ReceiptEmail.class);
					startActivity(intent);
					finish();
				} else {
					//to prepare for url-scheme responses
					UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
					Uri responseUri;
					if (isSignatureUpload) {
						responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
					} else {
						responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.SIGNATURE_UPLOAD_FAILED, Util.urlSchemeRequest.getXSuccess());
					}
					sendResponse(responseUri);
					// Cleanup here runs only after the caller's app was started. When sending
					// fails, the alert's Ok button does the same cleanup.
					if (isResponseSent) {
						Util.isUrlScheme = false;
						finishAffinity();
						new SessionManager(getApplicationContext()).logoutUser();
					}
				}
			} else {
				checkReceiptAction();
			}
	}

	private void displayUserAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setMessage("Please activate GPS for accurate location capture");
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(gpsOptionsIntent, 1);
			}
		});
	}

	/**
	 * Any app that handles the URI receives the response. If none is found, the exception leads to
	 * the alert, and the session ends only when the user dismisses it.
	 */
	private void sendResponse(Uri responseUri) {
		try {
			Log.i("MPAY CONNECT RESPONSE", responseUri.toString());

			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);

			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sendIntent);
			// proceed reads this flag right after sendResponse returns.
			isResponseSent = true;
			new SessionManager(getApplicationContext()).logoutUser();
		} catch (Exception e) {
			e.printStackTrace();
			// Posted to the UI thread because sendResponse can be reached from the upload worker
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(DrawingBrush.this);
					alert.setTitle("Receiver Not Found");
					alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
					alert.setCancelable(false);
					alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Util.isUrlScheme = false;
							finishAffinity();
							new SessionManager(getApplicationContext()).logoutUser();
						}
					});
					alert.show();
				}
			});
		}
	}

	private void checkReceiptAction(){
		// On terminals flagged by Util.isWizarPOSTerminal or Util.isHDXPOSTerminal, the merchant
		// copy prints at once and then the user is asked about a customer copy. Other devices open
		// the email receipt screen and close this one.
		if(Util.isWizarPOSTerminal) {
			PrintReceipt.printWizarReceipt(getApplicationContext(), PrintReceipt.CopyType.MERCHANT_COPY);
			printWizarCustomerReceipt();
		} else if(Util.isHDXPOSTerminal) {
			PrintReceipt.printHDXPosReceipt(getApplicationContext(), PrintReceipt.CopyType.MERCHANT_COPY);
			printHDXPosCustomerReceipt();
		} else{
			startActivity(intentTo);
			finish();
		}
	}

	private void printWizarCustomerReceipt(){
		// The dialog cannot be cancelled. Both buttons finish the activity, and YES prints the
		// customer copy first.
		runOnUiThread(new Runnable(){
			public void run(){
					AlertDialog.Builder alert = new AlertDialog.Builder(DrawingBrush.this);
					alert.setCancelable(false);
					alert.setMessage("Print Customer Copy?");
					alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrintReceipt.printWizarReceipt(getApplicationContext(), PrintReceipt.CopyType.CUSTOMER_COPY);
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
		});
	}

	private void printHDXPosCustomerReceipt(){
		// Same flow as the other customer-copy prompt, using the HDX print call.
		runOnUiThread(new Runnable(){
			public void run(){
				final AlertDialog.Builder alert = new AlertDialog.Builder(DrawingBrush.this);
				alert.setCancelable(false);
				alert.setMessage("Print Customer Copy?");
				alert.setPositiveButton("YES", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PrintReceipt.printHDXPosReceipt(getApplicationContext(), PrintReceipt.CopyType.CUSTOMER_COPY);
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
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-visible upload dialog before the activity's window is torn down.
		if (mProgress != null) {
			if (mProgress.isShowing()){
				mProgress.dismiss();
			}
		}
		super.onDestroy();
	}



}

/*
 * Runs one Alipay QR transaction on a payment terminal. setupView reads the type and subtype of
 * the shared Util.currentTranObj and makes it a sale, a void or a refund. The QR text comes from
 * an intent extra, the WizarPOS scanner or a ZXing camera scan. After that, either a timed offline
 * demo runs or the live chain does: a SOAP validate call, a SOAP order call, then a JSON pay
 * request polled through queryStatus or a refund request, while voids send a single cancel
 * request. Every path ends in TransactionSuccess or TransactionFailed, whose button labels steer
 * onClick toward printing, the receipt email screen or a URL-scheme reply.
 */
package mpay.apps.alipay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReceiptEmail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.scanner.WizarPosScanner;
import mpay.apps.session.SessionManager;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.ParserManager;

/**
 * Keeps its transaction state in instance fields and in static Util fields, so it reads
 * Util.currentTranObj on entry and hands the finished record back through the same field for
 * receipts.
 */
public class AliPayProcessing extends Activity {

	private static final String TAG = AliPayProcessing.class.getName();

	/**
	 * Only one of these is the live record: trxnForCancel when isCancelTran is set, trxnForRefund
	 * when isRefundTran is set, otherwise trxn. setupTranxSummary and onClick choose between them
	 * with that same precedence.
	 */
	private MasterTrans trxn, trxnForCancel, trxnForRefund;

	Intent intent;
	Button statusButton, summaryButton;
	LinearLayout summaryLayout, statusLayout, processingLayout;
	AnimationDrawable startAnimation;
	ImageView processingImage, statusImage;
	TextView statusMessage, summaryMessage, tvChannel, tvBuyerAccount,
			tvMYRAmt, tvCNYAmt, tvTrxnID, tvTrxnTime, tvRate, tvMessage,
			tvAmount, tvAmtText1, tvAmtText2;

	// Variable declaration
	String strResponseCode, strResponseMessage, scanResult, mTrxId;
	/**
	 * isCancelTran and isRefundTran select the mode. isVoidScan and isRefundScan mark that the
	 * scanned text identifies an earlier transaction rather than being the identity code sent with
	 * a sale.
	 */
	boolean isApduEncrypted, isCancelTran, isRefundTran, isRefundScan,
			isVoidScan;

	/**
	 * Read from the intent extras with 0 as the default, so 0 is treated as "no coordinate".
	 */
	double lat, lng;

	private boolean isCreated = false;

	/**
	 * Counts null query responses. It starts at 1 and is never reset, so the third null response
	 * ends the transaction as failed (see IONQueryRequest).
	 */
	int queryRetryCount = 1;

	String tranxType;
	
	/**
	 * Set once the WizarPOS scanner reports UNKNOWN. From then on every scan in this activity goes
	 * straight to the ZXing camera.
	 */
	boolean isBypassWizarPos = false;

	/**
	 * Shown while the WizarPOS scanner starts up, and dismissed again in onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Stored first because the receipt printers and clearAndExit use this application context
		// instead of the activity.
		mContext = getApplicationContext();

		// The boolean resource fixes one orientation for the whole activity, and it is requested
		// before the layout is inflated.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qr_processing);

		// Setup the view the first time the activity is created.
		if (!isCreated) {
			// isCreated is an instance field, so a recreated activity starts with it false and
			// runs setupView again, beginning a fresh transaction.
			isCreated = true;
			setupView();
		}

	}
	
	/**
	 * True when the launching intent carried a qrScanResult extra. startScanningCode then skips
	 * both scanners and uses that text directly.
	 */
	boolean isScanResultExist;

	/**
	 * Application context assigned in onCreate; it is null until then.
	 */
	private Context mContext;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.debug_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar's up arrow is handled. It finishes without raising
		// isCancelAlipayRequest here, but onDestroy raises it afterwards.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	/**
	 * Raised on back and on destroy. Every network callback checks it and discards its result once
	 * it is true, so no further requests are chained and no screen updates happen.
	 */
	private boolean isCancelAlipayRequest = false;

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Raised before finish() so that callbacks running between now and onDestroy already drop
		// their results.
		isCancelAlipayRequest = true;
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "onDestroy");

		// Logs whether a status query is still outstanding when the activity goes away.
		Log.i(TAG, (QueryReq == null) ? "YES IT's NULL" : "NO IT's NOT NULL");

		isCancelAlipayRequest = true;
		
		// Dismissed here so the scanner progress dialog is not left attached to a destroyed
		// window.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Cancelling and clearing QueryReq halts polling: the query callback ignores results when
		// QueryReq is null or cancelled, and the 5-second poll fires only while QueryReq is
		// non-null.
		if (QueryReq != null) {
			QueryReq.cancel();
			QueryReq = null;
		}

		// A URL-scheme request still open at this point is answered with its cancel address. BACK
		// TO POS and clearAndExit clear Util.isUrlScheme before the activity is destroyed, so
		// those paths skip this reply.
		if (Util.isUrlScheme) {
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());

			// respond to requester
			sendResponse(responseUri);

			Util.isUrlScheme = false;
			Util.wasUrlScheme = true;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "onActivityResult");

		// Decodes the ZXing result. It returns null when the activity result did not come from the
		// scanner, and then nothing happens.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, data);
		if (result != null) {
			scanResult = result.getContents();
			// Null contents mean the user left the camera without scanning, which leads to the
			// retry prompt below.
			if (scanResult != null) {
				Log.i("scan contents is ", scanResult);
				startContactBankAnimation();
				if (Util.isDemo) {
					AlipayOfflineDemo();
				} else {
					// A void goes straight to the cancel request. Sales and refunds start with the
					// validate call, which chains on to order processing.
					if (isCancelTran) {
						IONCancelRequest();
					} else {
						IONValidateRequest();
					}
				}
			} else {
				// The dialog is built on the UI thread. Yes restarts scanning and No ends the
				// activity without any transaction.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								AliPayProcessing.this);
						alert.setTitle(""); // Set Alert dialog title here
						alert.setMessage("Scan cancelled. Do you want to try again?"); // Message here

						// On pressing Yes button
						alert.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										startScanningCode();
									}
								});

						// On pressing No button
						alert.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});

						alert.show(); // showing alert
					}
				});
			}
		}
	}

	public void onClick(View v) {
		// Buttons are told apart only by their label, which TransactionFailed and
		// TransactionSuccess set. Changing a label there needs the same change here.
		Button btn = (Button) v;
		if (btn.getText().equals("BACK TO POS")) {
			// A failed URL-scheme request is answered with PAYMENT_FAILED and its failure address.
			// The flag is cleared first so that onDestroy does not also send a cancel reply.
			if (Util.isUrlScheme) {
				UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
				Uri responseUri = respFormat.sendUrlResponseForPayment(trxn,
						ResponseCode.ResponseCodeType.PAYMENT_FAILED, Util.urlSchemeRequest.getXFailure());

				// respond to requester
				sendResponse(responseUri);

				Util.isUrlScheme = false;
				Util.wasUrlScheme = true;

				// Closes the whole task so control returns to the requesting app. The finish()
				// below still runs for the non-URL-scheme case.
				finishAffinity();
			}

			finish();
		} else if (btn.getText().equals("PAYMENT DONE")) {

			// Marks that a URL-scheme request was served. Util.isUrlScheme stays set so
			// clearAndExit can still send the approval.
			if (Util.isUrlScheme) {
				Util.wasUrlScheme = true;
			}

			// Publishes the finished record as Util.currentTranObj, which the receipt printers and
			// the receipt email screen then read.
			if (isCancelTran == true) {
				Util.currentTranObj = trxnForCancel;
				trxnForCancel = null;
			} else if (isRefundTran == true) {
				Util.currentTranObj = trxnForRefund;
				trxnForCancel = null;
			} else {
				Util.currentTranObj = trxn;
				trxn = null;
			}

			Util.cvm = 3;

			// Print receipt or go to receipt email
			if (Util.isWizarPOSTerminal) {
				if (!Util.isUrlScheme) {
					PrintReceipt.printWizarReceipt(mContext,
							PrintReceipt.CopyType.MERCHANT_COPY);
					printWizarCustomerReceipt();
				} else {
					clearAndExit();
				}
			} else if (Util.isHDXPOSTerminal) {
				if (!Util.isUrlScheme) {
					PrintReceipt.printHDXPosReceipt(mContext,
							PrintReceipt.CopyType.MERCHANT_COPY);
					printHDXPosCustomerReceipt();
				} else {
					clearAndExit();
				}
			} else {
				// Terminals without a built-in printer go to the receipt email screen, which reads
				// Util.currentTranObj.
				intent = new Intent(this, ReceiptEmail.class);
				startActivity(intent);
				finish();
			}
		} else if (btn.getText().equals("DONE")) {

			// Same handling as PAYMENT DONE. This label appears after a successful void or refund.
			if (Util.isUrlScheme) {
				Util.wasUrlScheme = true;
			}

			if (isCancelTran == true) {
				Util.currentTranObj = trxnForCancel;
				trxnForCancel = null;
			} else if (isRefundTran == true) {
				Util.currentTranObj = trxnForRefund;
				trxnForCancel = null;
			} else {
				Util.currentTranObj = trxn;
				trxn = null;
			}

			Util.cvm = 3;

			// Print receipt or go to receipt email
			if (Util.isWizarPOSTerminal) {
				if (!Util.isUrlScheme) {
					PrintReceipt.printWizarReceipt(mContext,
							PrintReceipt.CopyType.MERCHANT_COPY);
					printWizarCustomerReceipt();
				} else {
					clearAndExit();
				}
			} else if (Util.isHDXPOSTerminal) {
				if (!Util.isUrlScheme) {
					PrintReceipt.printHDXPosReceipt(mContext,
							PrintReceipt.CopyType.MERCHANT_COPY);
					printHDXPosCustomerReceipt();
				} else {
					clearAndExit();
				}
			} else {
				intent = new Intent(this, ReceiptEmail.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * The dialog cannot be dismissed, so the user must answer. Both answers end in clearAndExit,
	 * which replies to any URL-scheme caller and clears the shared sale state.
	 */
	private void printWizarCustomerReceipt() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setCancelable(false);
		alert.setMessage("Print Customer Copy?");

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrintReceipt.printWizarReceipt(mContext,
						PrintReceipt.CopyType.CUSTOMER_COPY);
				clearAndExit();
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearAndExit();
			}
		});

		alert.show();

	}

	/**
	 * Same flow as printWizarCustomerReceipt, using the HDX printer.
	 */
	private void printHDXPosCustomerReceipt() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setCancelable(false);
		alert.setMessage("Print Customer Copy?");

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrintReceipt.printHDXPosReceipt(mContext,
						PrintReceipt.CopyType.CUSTOMER_COPY);
				clearAndExit();
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearAndExit();
			}
		});

		alert.show();

	}

	public void setupView() {

		// Builds a new record for a sale from the amounts, type and location of
		// Util.currentTranObj. Void and refund branches below switch to the shared object itself.
		trxn = new MasterTrans(getApplicationContext());
		trxn.setAlipay(true);
		trxn.setAmount(Util.currentTranObj.getAmount());
		trxn.setAmountOther(Util.currentTranObj.getAmountOther());
		trxn.setCashBack(Util.currentTranObj.getCashBack());
		trxn.setCustomerName(Util.currentTranObj.getCustomerName());
		trxn.setTranType(Util.currentTranObj.getTranType());
		trxn.setSubType(Util.currentTranObj.getSubType());
		trxn.setTerminalId(Util.currentTranObj.getTerminalId());
		trxn.setSignLocation(Util.currentTranObj.getSignLocation());

		// get merchant info
		Merchant merchantObj = null;
		Merchant m = new Merchant(getApplicationContext());
		// Only the first merchant row is used, both for the title and for the terminal id.
		ArrayList<Merchant> mList = m.getMerchantData();

		if (mList != null && mList.size() > 0) {
			merchantObj = mList.get(0);
		}

		// setup action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(merchantObj.getCompanyName() == null ? ""
				: merchantObj.getCompanyName());

		// The merchant's terminal id replaces the one copied from Util.currentTranObj.
		trxn.setTerminalId(merchantObj.getTerminalId());

		tvAmount = (TextView) findViewById(R.id.processingAmount);
		tvMessage = (TextView) findViewById(R.id.processingMessage);
		tvChannel = (TextView) findViewById(R.id.tvChannel_Value);
		tvBuyerAccount = (TextView) findViewById(R.id.tvBuyerAccount_Value);
		tvMYRAmt = (TextView) findViewById(R.id.tvAmount1);
		tvCNYAmt = (TextView) findViewById(R.id.tvAmount2);
		tvRate = (TextView) findViewById(R.id.tvRate_Value);
		tvTrxnID = (TextView) findViewById(R.id.tvTrxnID_Value);
		tvTrxnTime = (TextView) findViewById(R.id.tvTrxnTime_Value);
		summaryMessage = (TextView) findViewById(R.id.summaryMessage);
		statusMessage = (TextView) findViewById(R.id.statusMessage);
		processingImage = (ImageView) findViewById(R.id.processingImage);
		statusImage = (ImageView) findViewById(R.id.statusImage);
		summaryButton = (Button) findViewById(R.id.summaryButton);
		statusButton = (Button) findViewById(R.id.statusButton);
		// The displayed total adds the amount, the other amount and the cash back. For example,
		// 10.00, 2.00 and 0.00 show as "MYR 12.00", and setupTranxSummary later copies this same
		// text.
		tvAmount.setText(String.format("%s %.2f", "MYR", trxn.getAmount()
				+ trxn.getAmountOther() + trxn.getCashBack()));
		processingLayout = (LinearLayout) findViewById(R.id.transProcessingLayout);
		statusLayout = (LinearLayout) findViewById(R.id.transStatusLayout);
		summaryLayout = (LinearLayout) findViewById(R.id.transSummaryLayout);

		// get Lat and Long coordinates
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		// Stored only when both values are non-zero, rounded to two decimals. For example, 3.139
		// and 101.6869 become "3.14,101.69". Otherwise Util.gpsCoordinates keeps whatever value it
		// already had.
		if (lat != 0 && lng != 0) {
			Util.gpsCoordinates = String.format("%.2f,%.2f", lat, lng);
		}

		Bundle bundle = getIntent().getExtras();
		// A QR text handed in by the caller is kept so the scanners can be skipped.
		if (bundle != null && bundle.containsKey("qrScanResult")) {
			isScanResultExist = true;
			scanResult = bundle.getString("qrScanResult");
		}

		// These type and subtype pairs are treated as a void; "0200" with "32" below is a refund,
		// and anything else is a sale.
		if ((trxn.getTranType().equals("0200") && (trxn.getSubType().equals(
				"02") || trxn.getSubType().equals("42")))
				|| (trxn.getTranType().equals("0400") && trxn.getSubType()
						.equals("00"))) {

			tranxType = "ALIPAY-VOID";

			isCancelTran = true;

			// This is the same object as Util.currentTranObj, not a copy, so the later updates
			// change the shared transaction.
			trxnForCancel = Util.currentTranObj;
			trxnForCancel.setAlipay(true);

			// With isScanNeeded, the record to void is found later by looking up the scanned text
			// in IONCancelRequest. Otherwise the current object is voided directly.
			if (bundle != null && bundle.containsKey("isScanNeeded")) {
				isVoidScan = true;
				startScanningCode();
			} else if (Util.isDemo) {
				AlipayOfflineDemo();
			} else {
				startContactBankAnimation();
				IONCancelRequest();
			}

		} else if (trxn.getTranType().equals("0200")
				&& trxn.getSubType().equals("32")) {

			tranxType = "ALIPAY-REFUND";

			isRefundTran = true;

			// Also the same object as Util.currentTranObj. The setters copy its own values back,
			// and only the terminal id actually changes.
			trxnForRefund = Util.currentTranObj;
			trxnForRefund.setAlipay(true);
			trxnForRefund.setAmount(Util.currentTranObj.getAmount());
			trxnForRefund.setAmountOther(Util.currentTranObj.getAmountOther());
			trxnForRefund.setCashBack(Util.currentTranObj.getCashBack());
			trxnForRefund.setCustomerName(Util.currentTranObj.getCustomerName());
			trxnForRefund.setTranType(Util.currentTranObj.getTranType());
			trxnForRefund.setSubType(Util.currentTranObj.getSubType());
			trxnForRefund.setTerminalId(merchantObj.getTerminalId());
			trxnForRefund.setSignLocation(Util.currentTranObj.getSignLocation());

			// A known origin id means the refund can go ahead without a scan. Without one, the
			// scanned text becomes the origin id in IONRefundRequest.
			if (trxnForRefund.getOriginId() != null) {
				startContactBankAnimation();
				if (Util.isDemo) {
					AlipayOfflineDemo();
				} else {
					IONValidateRequest();
				}
			} else {
				isRefundScan = true;
				startScanningCode();
			}

		} else {
			tranxType = "ALIPAY-SALES";
			// A sale always needs the buyer's code, which is sent later as identity_code.
			startScanningCode();
		}

	}

	private void startScanningCode() {
		// A preloaded scan result takes the same route as a completed scan, without opening any
		// scanner.
		if(isScanResultExist) {
			startContactBankAnimation();
	        if (Util.isDemo)
	        {
	            AlipayOfflineDemo();
	        }
	        else
	        {
	            if (isCancelTran)
	            {
	                IONCancelRequest();
	            }
	            else
	            {
	                IONValidateRequest();
	            }
	        }
		} else {
			// The built-in WizarPOS scanner is tried first unless an earlier UNKNOWN status turned
			// it off.
			if (Util.isWizarPOSTerminal && !isBypassWizarPos) {	
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("Initializing Scanner...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();

				// Utilize main thread timer
				new Handler().postDelayed(new Runnable() {

		            @Override
		            public void run() {
		            	
		            	// Util.wizarScanner has to be set up elsewhere before this point.
		            	WizarPosScanner.ScanObject so = Util.wizarScanner.getQRScanResult();
		            	
		            	if(mProgressDialog != null) {
		            		mProgressDialog.hide();
		            	}

		                // SUCCESS with text continues to the bank. SUCCESS without text gets the
		                // same retry prompt as a cancelled scan.
		                if (so.getScanResult() == WizarPosScanner.ScanStatusCode.SUCCESS) {

		                    scanResult = so.getTextResult();
		                    if (scanResult != null) {
		                        Log.i("scan contents is ", scanResult);
		                    	startContactBankAnimation();
		                        if (Util.isDemo)
		                        {
		                            AlipayOfflineDemo();
		                        }
		                        else
		                        {
		                            if (isCancelTran)
		                            {
		                                IONCancelRequest();
		                            }
		                            else
		                            {
		                                IONValidateRequest();
		                            }
		                        }
		                    } else {
		                    	AliPayProcessing.this.runOnUiThread(new Runnable() {
		    						@Override
		    						public void run() {
		    							AlertDialog.Builder alert = new AlertDialog.Builder(
		    									AliPayProcessing.this);
		    							alert.setTitle(""); // Set Alert dialog title here
		    							alert.setMessage("Scan cancelled. Do you want to try again?"); // Message here

		    							// On pressing Yes button
		    							alert.setPositiveButton("Yes",
		    									new DialogInterface.OnClickListener() {
		    										public void onClick(DialogInterface dialog,
		    												int which) {
		    											startScanningCode();
		    										}
		    									});

		    							// On pressing No button
		    							alert.setNegativeButton("No",
		    									new DialogInterface.OnClickListener() {
		    										public void onClick(DialogInterface dialog,
		    												int which) {		    										
		    											finish();
		    										}
		    									});

		    							alert.show(); // showing alert
		    						}
		    					});
		                    }

		                } else if (so.getScanResult() == WizarPosScanner.ScanStatusCode.DENIED) {
		                	AliPayProcessing.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder alert = new AlertDialog.Builder(
											AliPayProcessing.this);
									alert.setTitle(""); // Set Alert dialog title here
									alert.setMessage("Scan cancelled. Do you want to try again?"); // Message here

									// On pressing Yes button
									alert.setPositiveButton("Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													startScanningCode();
												}
											});

									// On pressing No button
									alert.setNegativeButton("No",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													finish();
												}
											});

									alert.show(); // showing alert
								}
							});
		                } else if (so.getScanResult() == WizarPosScanner.ScanStatusCode.DENIED
		                		|| so.getScanResult() == WizarPosScanner.ScanStatusCode.UNKNOWN) {
		                	// For UNKNOWN, the scanner is switched off and this method runs again,
		                	// which now opens the ZXing camera.
		                	Log.i("AliPayProcessing", "Wizar QR Scanner Not Active. Bypassing to Normal Camera");
		                    isBypassWizarPos = true;
		                    startScanningCode();
		                } else if (so.getScanResult() == WizarPosScanner.ScanStatusCode.ERROR) {
		                	// ERROR offers a retry, which tries the WizarPOS scanner again.
		                	AliPayProcessing.this.runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder alert = new AlertDialog.Builder(
													(Activity) AliPayProcessing.this);
											alert.setTitle(""); // Set Alert dialog title here
											alert.setMessage("Error occurred while trying to scan. Do you want to try again?"); // Message here

											// On pressing Yes button
											alert.setPositiveButton("Yes",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int which) {
															startScanningCode();
														}
													});

											// On pressing No button
											alert.setNegativeButton("No",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int which) {
															finish();
														}
													});

											alert.show(); // showing alert
										}
									});
		                }
		            }
		        }, 100);
				
				} else {
					// Opens the ZXing camera limited to QR codes, using camera 0 with the beep off
					// and orientation locked. The result comes back through onActivityResult.
					IntentIntegrator integrator = new IntentIntegrator(this);
					integrator
					.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
					integrator.setPrompt("Scan QR here");
					integrator.setCameraId(0);
					integrator.setBeepEnabled(false);
					integrator.setOrientationLocked(true);
					integrator.initiateScan();
			}
		}
	}

	public void startContactBankAnimation() {
		// Called from network callbacks and Handler runnables, so the view work is posted to the
		// UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				tvMessage.setText("Contacting Bank");

				// The background is cleared and the animation-list drawable is set as the image,
				// so getDrawable returns the AnimationDrawable that start() needs.
				processingImage.setBackgroundResource(0);
				processingImage.setImageResource(R.drawable.pinpad_connectbank_anim);
				startAnimation = (AnimationDrawable) processingImage.getDrawable();
				startAnimation.start();
			}
		});
	}

	/**
	 * Shows the failure screen from any thread, using strResponseMessage set by the caller just
	 * before.
	 */
	public void TransactionFailed() {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (startAnimation != null) {
					startAnimation.stop();
				}

				// Swaps the processing layout for the status layout. The failure screen and the
				// summary screen never show together.
				statusLayout.setVisibility(View.VISIBLE);
				processingLayout.setVisibility(View.GONE);
				processingImage.setBackgroundResource(0);

				statusImage.setImageResource(R.drawable.ico_payment_declined);
				// onClick recognises this exact label as the failure exit.
				statusButton.setText("BACK TO POS");

				if (strResponseMessage != "") {
					statusMessage.setText(strResponseMessage);
				} else {
					statusMessage.setText("PAYMENT FAILED");
				}

			}
		});
	}

	/**
	 * Moves to the summary screen for whichever record the mode selects. The record has to be
	 * fully filled and saved before this is called.
	 */
	private void TransactionSuccess() {

		// background thread that posts the summary update to the UI thread
		Thread sendtran = new Thread(new Runnable() {

			@Override
			public void run() {

				// runOnUiThread only calls run() on the object it is given, so all view work here
				// happens on the UI thread.
				AliPayProcessing.this.runOnUiThread(new Thread(new Runnable() {

					@Override
					public void run() {

						// setup transaction summary page
						setupTranxSummary();

						if (startAnimation != null) {
							startAnimation.stop();
						}

						// "PAYMENT DONE" is the sale label. Voids and refunds replace it with
						// "DONE". Both are matched in onClick.
						summaryButton.setText("PAYMENT DONE");

						if (isCancelTran == true) {
							summaryMessage.setText("VOID SUCCESS");
							summaryButton.setText("DONE");
						} else if (isRefundTran == true) {
							summaryMessage.setText("REFUND SUCCESS");
							summaryButton.setText("DONE");
						}

						processingLayout.setVisibility(View.GONE);
						summaryLayout.setVisibility(View.VISIBLE);

						processingImage.setBackgroundResource(0);
					}
				}));
			}
		});

		sendtran.start();
	}

	public void setupTranxSummary() {

		// Only one rate line and two amount lines are used.
		findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
		findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);

		tvChannel.setText("ALIPAY");

		// The amount and rate fields are bound again, to the value views this time; setupView had
		// bound tvMYRAmt and tvCNYAmt to the label views, which now go to tvAmtText1 and
		// tvAmtText2.
		tvBuyerAccount = (TextView) findViewById(R.id.tvBuyerAccount_Value);
		tvMYRAmt = (TextView) findViewById(R.id.tvAmount1_Value);
		tvCNYAmt = (TextView) findViewById(R.id.tvAmount2_Value);
		tvRate = (TextView) findViewById(R.id.tvRate_Value);
		tvTrxnID = (TextView) findViewById(R.id.tvTrxnID_Value);
		tvTrxnTime = (TextView) findViewById(R.id.tvTrxnTime_Value);

		tvAmtText1 = (TextView) findViewById(R.id.tvAmount1);
		tvAmtText2 = (TextView) findViewById(R.id.tvAmount2);

		tvAmtText1.setText("Amount (MYR)");
		tvAmtText2.setText("Amount (CNY)");

		// Reuses the total text from the processing screen, or the voided amount that
		// IONCancelRequest set.
		tvMYRAmt.setText(tvAmount.getText());

		MasterTrans mTrans;

		// Same precedence as onClick: void first, then refund, then sale.
		if (isCancelTran) {
			mTrans = trxnForCancel;
		} else if (isRefundTran) {
			mTrans = trxnForRefund;
		} else {
			mTrans = trxn;
		}
		
		tvBuyerAccount.setText(mTrans.getUserAccTag());
		tvCNYAmt.setText(mTrans.getTranAmount1());
		// Builds the rate line from the stored rate text. For example, a rate of "1.58" shows "1
		// MYR = 1.58 CNY".
		tvRate.setText("1 MYR = " + mTrans.getExchangeRate1() + " CNY");
		tvTrxnID.setText(mTrans.getRefNo());

		// Needs a non-null sale time, which every success path sets before calling
		// TransactionSuccess.
		DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String dateTime = dateFormatter.format(mTrans.getSaleDateTime());
		tvTrxnTime.setText(dateTime);
	}

	/**
	 * Simulates a host round trip after 3 seconds on the main thread, without any network call.
	 */
	private void AlipayOfflineDemo() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Fixed transaction id used for every demo sale and refund.
				mTrxId = "112233";

				/**
				 * if cancel
				 */
				if (isCancelTran) {

					// The demo void ignores the record chosen in setupView and searches the stored
					// transactions instead.
					trxnForCancel = null;

					//find transaction which were not void
					ArrayList<MasterTrans> transList = new MasterTrans(
							getApplicationContext())
							.getMasterTransDataByResponseCode("00");
					// When no transaction has response code "00", the runnable ends without
					// changing the screen.
					if (transList.size() > 0) {
						for (int i = 0; i < transList.size(); i++) {
							MasterTrans tempTrans = transList.get(i);

							// Takes the first approved record whose subtype is not one of the void
							// subtypes.
							if (!(tempTrans.getSubType()
									.equals("02") || tempTrans
									.getSubType()
									.equals("42"))) {
								 trxnForCancel = transList.get(i);
								break;
							}
						}

						// Every approved record is already voided, so the demo shows "Transaction
						// not found" and ends the activity.
						if (trxnForCancel == null) {
							AlertDialog.Builder alert = new AlertDialog.Builder(AliPayProcessing.this);
							alert.setTitle("Warning"); // Set Alert dialog title
														// here
							alert.setMessage("Transaction not found."); // Message
																		// here

							// On pressing OK button
							alert.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}
									});

							alert.show(); // showing alert
							return;
						}

						trxnForCancel.setTranType("0200");
						// Subtype "00" becomes "02" and every other subtype becomes "42", matching
						// the void pairs that setupView recognises.
						trxnForCancel
								.setSubType(trxnForCancel.getSubType().equals(
										"00") ? "02"
										: "42");
						// The record's own transaction id becomes its origin id, as
						// IONCancelRequest does for scanned voids.
						trxnForCancel.setOriginId(trxnForCancel.getmTrxId());
						trxnForCancel.setResponseCode("00");
						trxnForCancel.setSaleDateTime(new Date());

						new MasterTrans(getApplicationContext())
								.updateMasterTransData(trxnForCancel);

						TransactionSuccess();

						return;
					}

				} else if (isRefundTran) {

					trxnForRefund.setTranId("000000");
					trxnForRefund.setmTrxId(mTrxId);
					trxnForRefund.setOrderId(mTrxId);
					trxnForRefund.setSaleDateTime(new Date());
					trxnForRefund.setTraceNo("000000");
					// Like the live flow, the row is first inserted with code "XX" and then
					// updated to "00" with fixed buyer details.
					trxnForRefund.setResponseCode("XX");

					new MasterTrans(getApplication())
							.addMasterTransData(trxnForRefund);

					trxnForRefund.setResponseCode("00");
					trxnForRefund.setUserAccTag("for*@alitest.*");
					trxnForRefund.setUserAccID("2017090123456789010120");
					trxnForRefund.setExchangeRate1("1.584352523423");
					// The CNY amount is the sale amount times 1.55, to two decimals. For example,
					// 10.00 gives "15.50".
					trxnForRefund.setTranAmount1(String.format("%.2f",
							trxnForRefund.getAmount() * 1.55));
					trxnForRefund.setRefNo("0123456789");
					trxnForRefund.setSaleDateTime(new Date());

					new MasterTrans(getApplicationContext())
							.updateMasterTransData(trxnForRefund);

					TransactionSuccess();

				} else {

					trxn.setOriginId("000000");
					trxn.setTranId("000000");
					trxn.setmTrxId(mTrxId);
					trxn.setOrderId(mTrxId);
					trxn.setSaleDateTime(new Date());
					trxn.setTraceNo("000000");
					trxn.setResponseCode("XX");

					new MasterTrans(getApplication()).addMasterTransData(trxn);

					trxn.setResponseCode("00");
					trxn.setUserAccTag("for*@alitest.*");
					trxn.setUserAccID("2017090123456789010120");
					trxn.setExchangeRate1("1.584352523423");
					trxn.setTranAmount1(String.format("%.2f",
							trxn.getAmount() * 1.55));
					trxn.setRefNo("0123456789");
					trxn.setSaleDateTime(new Date());

					new MasterTrans(getApplicationContext())
							.updateMasterTransData(trxn);

					TransactionSuccess();

				}
			}
		}, 3000);
	}

	/**
	 * First live step for sales and refunds. It sends the device and terminal identity as a SOAP
	 * fncValidation call and goes on to IONOrderProcessRequest only when the host answers
	 * validateCheck true.
	 */
	protected void IONValidateRequest() {

		Log.i(TAG, "ION VALIDATE REQUEST");

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);

		Log.i(TAG, "URL IS " + urlString);

		// The ANDROID_ID setting value is used as the device identifier in param1, and later as
		// UDID in the order request.
		String UDID = Settings.System.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Reads the first merchant row again; only its terminal id goes into the request.
		Merchant merchantObj = new Merchant(getApplicationContext())
				.getMerchantData().get(0);

		// validate function arrays
		String MerchantID = "";
		String UCI = "";
		String MName = "";
		String QRC = "";
		String PID = "";
		String PMode = "";
		String PRate = "";
		String PDesc = "";
		String PCur = "";
		String PAmt = "";
		String PURL = "";
		String VQImg = "";
		String VRImg = "";
		String PQImg = "";
		String PRImg = "";
		String PDImg = "";
		String IP = "";
		String PayerID = "";
		String ClientID = "";
		String InvoiceNo = "";
		String MExpM = "";
		String MExpY = "";
		String PExpM = "";
		String AAID = "";
		String AID = "";
		String ESC = "";

		// Arguments fill param1 to param30 in order: UDID, KSN, coordinates, terminal id, then the
		// blanks. If Util.gpsCoordinates is null, String.format writes the text null into param3.
		String validateRequest = String.format(FUNCTION_VALIDATE, UDID, KSN,
				Util.gpsCoordinates, merchantObj.getTerminalId(), MerchantID,
				UCI, MName, QRC, PID, PMode, PRate, PDesc, PCur, PAmt, PURL,
				VQImg, VRImg, PQImg, PRImg, PDImg, IP, PayerID, ClientID,
				InvoiceNo, MExpM, MExpY, PExpM, AAID, AID, ESC);

		// Wraps the function element in the SOAP envelope's body.
		String soapMessage = String.format(SOAP_REQUEST_FORMAT, validateRequest);

		Log.i(TAG, "REQUEST = " + soapMessage);

		new ConnectUtil().with(getApplicationContext()).load(urlString)
				.addHeader("soapaction", "http://webService/fncValidation")
				.addHeader("Content-Type", SOAP_CONTENT_TYPE)
				.setStringBody(soapMessage).asString()
				.setCallback(new ConnectUtilCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						// Any transport error ends the transaction with a retry message.
						if (e != null) {
							e.printStackTrace();
							strResponseCode = "ME";
							strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
							TransactionFailed();
						} else {
							Log.i(TAG, "RESPONSE = " + (String) result);

							String strResponse = (String) result;
							HashMap<String, String> ValidateResponse = ParserManager
									.parseValidate(strResponse);

							// Boolean.valueOf gives true only for the text "true", ignoring case.
							// A missing key or any other text counts as a failed validation.
							boolean validateResult = Boolean
									.valueOf(ValidateResponse
											.get(RESPONSE_CHECK));
							String valueCheck = ValidateResponse
									.get(RESPONSE_DESC);

							if (validateResult) {

								// A passing validation that still carries an error description is
								// recorded by clearing isApduEncrypted. The flow continues either
								// way.
								if (valueCheck != null && valueCheck.length() > 0) {
									Log.i(TAG, "validate true, but error desc not empty " + ValidateResponse.get(RESPONSE_DESC));
									isApduEncrypted = false;
								} else {
									Log.i(TAG, "error desc is empty");
									isApduEncrypted = true;
								}

								// Skipped once the user has backed out or the activity is being
								// destroyed.
								if (isCancelAlipayRequest == false)
									IONOrderProcessRequest();
							} else {
								Log.i(TAG, "validate failed");
								strResponseCode = "ME";
								// Shows the host's error description when there is one, otherwise
								// a generic host error.
								if (ValidateResponse.get(RESPONSE_DESC) != null) {
									strResponseMessage = ValidateResponse
											.get(RESPONSE_DESC);
								} else {
									strResponseMessage = "MPay Host Error";
								}
								Log.i(TAG, "Validate Checking Failed");
								TransactionFailed();
							}
						}
					}
				}).execute();

	}

	/**
	 * Registers the order with the SOAP fncOrderProcessing call. A non-zero MTrx id in the reply
	 * is saved as a pending record and leads to the pay request for a sale or the refund request
	 * for a refund.
	 */
	protected void IONOrderProcessRequest() {

		Log.i(TAG, "ION ORDER PROCESS REQUEST");

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);

		Log.i(TAG, "URL IS " + urlString);

		Merchant merchantObj = new Merchant(getApplicationContext())
				.getMerchantData().get(0);

		Bitmap bitmap = null;
		String productDesc = "";

		// The single-item description and image are used only when Util.sglCurrentTranItems is
		// set. Otherwise prodDesc stays empty and bitmap stays null.
		if (Util.sglCurrentTranItems != null) {

			if (Util.sglCurrentTranItems.getProdImage() != null) {
				byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
				bitmap = BitmapFactory.decodeByteArray(arrBytes, 0,
						arrBytes.length);
			}

			productDesc = Util.sglCurrentTranItems.getProdName();

			if (productDesc != null) {
				// Escapes '&' before '<'. Reversing the order would turn the "&lt;" just produced
				// into "&amp;lt;".
				if (productDesc.contains("&")) {
					productDesc = productDesc.replace("&", "&amp;");
				}

				if (productDesc.contains("<")) {
					productDesc = productDesc.replace("<", "&lt;");
				}
			}
		}

		String UDID = Settings.System.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Loads the sale items stored under an empty order id. Each one becomes an OrderList
		// element.
		Util.currentTranItems = new SaleTranItems(getApplicationContext())
				.getTranItemDataWithOrderId("");

		// order arrays
		String orderList = "";

		if (Util.currentTranItems != null) {

			for (SaleTranItems tranItems : Util.currentTranItems) {

				String strImgSource = "";

				// Item images are sent Base64 encoded with the default flags, which insert line
				// breaks. Items without an image send an empty itemImg.
				if (tranItems.getProdImage() != null) {
					byte[] byteOfImage = tranItems.getProdImage();
					strImgSource = Base64.encodeToString(byteOfImage, Base64.DEFAULT);
				}

				// The ampersand is escaped before the angle brackets, so the entities added next
				// are not escaped twice. These setters change the names held in
				// Util.currentTranItems as well.
				if (tranItems.getProdName().contains("&")) {
					tranItems.setProdName(tranItems.getProdName().replace("&",
							"&amp;"));
				}

				if (tranItems.getProdName().contains("<")) {
					tranItems.setProdName(tranItems.getProdName().replace("<",
							"&lt;"));
				}

				if (tranItems.getProdName().contains(">")) {
					tranItems.setProdName(tranItems.getProdName().replace(">",
							"&gt;"));
				}

				// Elements are joined with no separator and placed directly after tipsAmount in
				// the order template.
				orderList += String.format(ARRAY_ORDER_LIST,
						tranItems.getTotalAmount(), tranItems.getDiscount(),
						strImgSource, tranItems.getProdName(),
						tranItems.getProdCode(), tranItems.getProdId(),
						tranItems.getQty(), tranItems.getUPrice(),
						tranItems.getUPrice());
			}

		}

		// Fills the order template in the order mmid, mtid, UDID, prodDesc, prodImg, totalAmount,
		// tipsAmount, order list, customer info. A null bitmap passes null, which String.format
		// writes as the text null.
		String orderRequest = String.format(FUNCTION_ORDER,
				merchantObj.getMerchantId(), merchantObj.getTerminalId(), UDID,
				productDesc,
				bitmap == null ? null : ProcessingManager
						.convertImageTo64Base(bitmap), String.valueOf(trxn.getAmount()),
				String.valueOf(trxn.getAmountOther()), orderList, EMPTY_CUSTOMER_INFO);

		String soapMessage = String.format(SOAP_REQUEST_FORMAT, orderRequest);

		Log.i(TAG, "REQUEST = " + soapMessage);

		new ConnectUtil().with(getApplicationContext()).load(urlString)
				.addHeader("soapaction", "http://webService/fncOrderProcessing")
				.addHeader("Content-Type", SOAP_CONTENT_TYPE)
				.setStringBody(soapMessage).asString()
				.setCallback(new ConnectUtilCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						if (e != null) {
							e.printStackTrace();
							strResponseCode = "ME";
							strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
							TransactionFailed();
						} else {
							Log.i(TAG, "RESPONSE = " + (String) result);

							String strResponse = (String) result;
							HashMap<String, String> OrderProcessResponse = ParserManager
									.parseOrder(strResponse);

							// MTrx is the master transaction id. Later requests send it as
							// mastertrxid.
							mTrxId = OrderProcessResponse.get(TRX_ID);

							if (mTrxId != null) {
								// An id of "0" means the host refused the order, and its own
								// errorCode and errorDesc are shown.
								if (mTrxId.equals("0")) {
									Log.i(TAG, "mtrx 0");
									strResponseCode = OrderProcessResponse
											.get(ERROR_CODE);
									strResponseMessage = OrderProcessResponse
											.get(ERROR_DESC);

									Log.i(TAG, "Order Processing Failed");

									TransactionFailed();
								} else {
									Log.i(TAG, "mTrxId is " + mTrxId);

									// After a back press or destroy, no record is written and no
									// payment or refund is sent.
									if (isCancelAlipayRequest == false) {

										if (isRefundTran) {

											// The refund row is inserted with code "XX" before the
											// refund call. IONRefundRequest later updates it to
											// "00" on success or "FF" on an explicit failure.
											trxnForRefund.setTranId("000000");
											trxnForRefund.setmTrxId(mTrxId);
											trxnForRefund.setOrderId(mTrxId);
											trxnForRefund
													.setSaleDateTime(new Date());
											trxnForRefund.setTraceNo("000000");
											trxnForRefund
													.setResponseCode("XX");

											Log.i(TAG, "YOU SUCCEED");

											new MasterTrans(getApplication())
													.addMasterTransData(trxnForRefund);

											IONRefundRequest();
										} else {

											// The sale row is inserted as "XX" with the new id
											// before the pay request. The query callback then
											// updates the same record with the final outcome.
											trxn.setOriginId("000000");
											trxn.setTranId("000000");
											trxn.setmTrxId(mTrxId);
											trxn.setOrderId(mTrxId);
											trxn.setSaleDateTime(new Date());
											trxn.setTraceNo("000000");
											trxn.setResponseCode("XX");

											new MasterTrans(getApplication())
													.addMasterTransData(trxn);

											IONAliPayPaymentRequest();
										}
									}
								}
							} else {
								// A reply without MTrx is treated as a host error.
								strResponseCode = "ME";
								strResponseMessage = "MPay Host Error.";
								Log.i(TAG, "Order Processing Failed");
								TransactionFailed();
							}
						}
					}
				}).execute();
	}

	/**
	 * Sends the buyer's scanned code for the registered order, then relies only on status polling
	 * for the outcome.
	 */
	protected void IONAliPayPaymentRequest() {

		Log.i(TAG, "ION ALIPAY PAYMENT REQUEST");

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.alipayService) + "/payRequest/";

		Log.i(TAG, "URL IS " + urlString);

		// Without the bank record under id "11", no request is sent and the transaction fails at
		// once.
		Bank aplipayBank = new Bank(getApplicationContext())
				.selectBankById("11");
		if (aplipayBank != null) {
			String mdex_mid = aplipayBank.getMdexMid();

			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("mdex_mid", mdex_mid);
			// scanResult, the text read from the buyer's QR code, is sent as the identity code.
			jsonObj.addProperty("identity_code", scanResult);
			jsonObj.addProperty("identity_code_type", "qrcode");

			Log.i(TAG, "REQUEST = " + jsonObj.toString());

			// No callback is set, so the reply to the pay request is not read. The outcome comes
			// from IONQueryRequest alone.
			new ConnectUtil().with(getApplicationContext()).load(urlString)
					.setJsonObjectBody(jsonObj).asJsonObject()
					.execute();

			/** 2 seconds trigger query */
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "2 SECONDS GONE, CANCEL REQUEST AND TRIGGER QUERY");
					IONQueryRequest();
				}
			}, 2 * 1000);

		} else {
			strResponseCode = "ME";
			strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

			Log.i(TAG, "No AliPay Profile");
			TransactionFailed();
		}
	}

	/**
	 * The latest status query. onDestroy cancels and clears it, and the query callback and the
	 * 5-second poll both check it before going on.
	 */
	private ConnectUtil QueryReq = null;

	/**
	 * Polls queryStatus for the sale's master transaction id and re-arms itself until a final
	 * state arrives. Pending states poll again after 2 or 5 seconds, and a reply with no result
	 * field polls again at once.
	 */
	protected void IONQueryRequest() {

		Log.i(TAG, "ION ALI QUERY REQUEST");

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.alipayService) + "/queryStatus/";

		Log.i(TAG, "URL IS " + urlString);

		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("mastertrxid", mTrxId);
		// The type is fixed to sales, because only the sale path polls.
		jsonObj.addProperty("transaction_type", "AliPay-Sales");

		Log.i(TAG, "REQUEST = " + jsonObj.toString());

		// Cancels the previous query before starting another, so only one query is outstanding at
		// a time.
		if (QueryReq != null) {
			QueryReq.cancel();
			QueryReq = null;
		}

		QueryReq = new ConnectUtil().with(getApplicationContext()).load(urlString)
				.setJsonObjectBody(jsonObj).asJsonObject()
				.setCallback(new ConnectUtilCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {

						// Results are dropped after a back press or destroy.
						if (!isCancelAlipayRequest) {

							// Reads the shared field, so a reply that arrives after onDestroy
							// cleared it, or after the query was cancelled, is ignored.
							if (QueryReq == null || QueryReq.isCancelled()) {
							} else {

								if (e != null) {
									e.printStackTrace();
									strResponseCode = "ME";
									strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
									TransactionFailed();
								} else {
									// A null reply is retried after 2 seconds. With the counter
									// starting at 1, the first two null replies move it to 2 and
									// then 3, and the third null reply fails the transaction.
									if (result == null) {

										if (queryRetryCount == 3) {

											strResponseCode = "ME";
											strResponseMessage = "MPay Host Error.\nKindly check status from transaction log.";

											Log.i(TAG, "ALIPAY REQUEST FAILED");

											TransactionFailed();
										} else {

											queryRetryCount++;

											/** 2 seconds trigger query */
											new Handler().postDelayed(
													new Runnable() {

														@Override
														public void run() {
															Log.i(TAG,
																	"2 SECONDS GONE, TRIGGER QUERY");
															IONQueryRequest();
														}
													}, 2 * 1000);
										}

									} else {
										JsonObject jsonResult = (JsonObject) result;
										Log.i("RESULT", jsonResult.toString());

										if (jsonResult.has("result")) {

											String QResult = jsonResult.get(
													"result").getAsString();

											// TRADE_SUCCESS fills the buyer and currency details
											// into trxn and saves them over the pending "XX" row.
											if (QResult.equals("TRADE_SUCCESS")) {
												Log.i(TAG, "TRADE_SUCCESS");

												SimpleDateFormat sdf = new SimpleDateFormat(
														"yyyyMMddHHmmss");

												// trans_modified_time is parsed as yyyyMMddHHmmss. A
												// missing or unparsable value keeps the sale time
												// set when the order was registered.
												Date trans_date;
												try {
													trans_date = sdf
															.parse(jsonResult
																	.get("trans_modified_time")
																	.getAsString());
												} catch (Exception ex) {
													trans_date = trxn
															.getSaleDateTime();
												}

												trxn.setResponseCode("00");
												trxn.setUserAccTag(jsonResult
														.get("alipay_buyer_login_id")
														.getAsString());
												trxn.setUserAccID(jsonResult
														.get("alipay_buyer_user_id")
														.getAsString());
												trxn.setExchangeRate1(jsonResult
														.get("exchange_rate")
														.getAsString());
												trxn.setTranAmount1(jsonResult
														.get("trans_amount_cny")
														.getAsString());
												trxn.setRefNo(jsonResult.get(
														"alipay_trans_id")
														.getAsString());
												trxn.setSaleDateTime(trans_date);

												new MasterTrans(
														getApplicationContext())
														.updateMasterTransData(trxn);

												TransactionSuccess();
											} else if (QResult
													.equals("Waiting Alipay")) {

												/** 2 seconds trigger query */
												new Handler().postDelayed(
														new Runnable() {

															@Override
															public void run() {
																Log.i(TAG,
																		"2 SECONDS GONE, TRIGGER QUERY");
																IONQueryRequest();
															}
														}, 2 * 1000);

											} else if (QResult
													.equals("WAIT_BUYER_PAY")
													|| QResult.equals("UNKNOWN")) {

												// The prompt changes only while the screen still
												// says "Contacting Bank", so repeated pending
												// replies do not post the same update again.
												if (tvMessage.getText()
														.toString()
														.equals("Contacting Bank"))
													AliPayProcessing.this
															.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	tvMessage
																	.setText("Waiting Buyer Enter Pin");
																}
															});

												/**
												 * 5 seconds trigger
												 * poll query
												 */
												new Handler().postDelayed(
														new Runnable() {

															@Override
															public void run() {
																Log.i(TAG,
																		"5 SECONDS GONE, TRIGGER QUERY");

																Log.i(TAG,
																		(QueryReq == null) ? "YES IT's NULL"
																				: "NO IT's NOT NULL");

																if (QueryReq != null)
																	IONQueryRequest();
															}
														}, 5 * 1000);

											}

											else if (QResult
													.equals("TRADE_CLOSED")) {

												// A closed trade is saved with code "FF" so the
												// stored row no longer shows the pending "XX".
												trxn.setResponseCode("FF");
												trxn.setResponseMessage("TRADE_CLOSED");

												new MasterTrans(
														getApplicationContext())
														.updateMasterTransData(trxn);

												strResponseCode = "ME";
												strResponseMessage = "TRADE CLOSED";

												Log.i(TAG, "ALIPAY TRADE CLOSED");

												TransactionFailed();
											} else {

												// Any other result is saved as "FF". error_msg has
												// its underscores turned into spaces, so
												// "SYSTEM_ERROR" becomes "SYSTEM ERROR", and "ALIPAY
												// HOST ERROR" is used when error_msg is missing.
												trxn.setResponseCode("FF");
												trxn.setResponseMessage(jsonResult
														.has("error_msg") ? jsonResult
														.get("error_msg")
														.getAsString()
														.replace("_", " ")
														: "ALIPAY HOST ERROR");

												new MasterTrans(
														getApplicationContext())
														.updateMasterTransData(trxn);

												strResponseCode = "ME";
												strResponseMessage = jsonResult
														.has("error_msg") ? jsonResult
														.get("error_msg")
														.getAsString()
														.replace("_", " ")
														: "ALIPAY HOST ERROR";

												Log.i(TAG, "ALIPAY REQUEST FAILED");

												TransactionFailed();
											}

										} else {
											// A reply without a result field is queried again at
											// once, with no delay and no retry limit.
											IONQueryRequest();
										}
									}
								}
							}
						}
					}
				}).execute();
	}

	/**
	 * Voids one transaction with a single cancel request and no status polling. The record comes
	 * from setupView or, after a scan, from a lookup by the scanned master transaction id.
	 */
	protected void IONCancelRequest() {

		// Set again here because the scan and preloaded-result paths call this method directly.
		isCancelTran = true;

		// The scanned text is looked up as a master transaction id, and only the first match is
		// used.
		if (isVoidScan) {
			ArrayList<MasterTrans> transList = new MasterTrans(
					getApplicationContext()).getTransactionWithMtrxId(scanResult);

			if (transList.size() > 0) {
				trxnForCancel = transList.get(0);
				trxnForCancel.setTranType("0200");
				// Same void marking as the demo: subtype "00" becomes "02" and others become "42",
				// and the record's own id becomes its origin id.
				trxnForCancel.setSubType(trxnForCancel.getSubType().equals("00") ? "02"
						: "42");
				trxnForCancel.setOriginId(trxnForCancel.getmTrxId());

			} else 
				trxnForCancel = null;
		}

		// No record to void, so the dialog ends the activity and no request is sent.
		if (trxnForCancel == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(AliPayProcessing.this);
			alert.setTitle("Warning"); // Set Alert dialog title here
			alert.setMessage("Transaction not found."); // Message here

			// On pressing OK button
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			alert.show(); // showing alert
		} else {

			// The processing total is replaced with the amount of the transaction being voided.
			// setupTranxSummary copies this text later.
			AliPayProcessing.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvAmount.setText(String.format("%s %.2f", "MYR",
							trxnForCancel.getAmount()
							+ trxnForCancel.getAmountOther()
							+ trxnForCancel.getCashBack()));
				}
			});

			Log.i(TAG, "ION ALIPAY CANCEL REQUEST");

			String urlString = new CustomUrl(getApplicationContext())
					.getWebServiceUrl(CustomUrl.customUrlLinkName.alipayService) + "/cancelRequest/";

			Log.i(TAG, "URL IS " + urlString);

			// Without the bank record under id "11", no cancel is sent and the transaction fails.
			Bank aplipayBank = new Bank(getApplicationContext())
					.selectBankById("11");

			if (aplipayBank != null) {

				String mdex_mid = aplipayBank.getMdexMid();

				JsonObject jsonObj = new JsonObject();
				jsonObj.addProperty("mastertrxid", trxnForCancel.getmTrxId());
				jsonObj.addProperty("mdex_mid", mdex_mid);

				Log.i(TAG, "REQUEST = " + jsonObj.toString());

				new ConnectUtil().with(getApplicationContext()).load(urlString)
						.setJsonObjectBody(jsonObj).asJsonObject()
						.setCallback(new ConnectUtilCallback() {

							@Override
							public void onCompleted(Exception e, Object result) {
								// Results are dropped after a back press or destroy.
								if (!isCancelAlipayRequest) {
									if (e != null) {
										e.printStackTrace();
										strResponseCode = "ME";
										strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
										TransactionFailed();
									} else {
										if (result != null) {
											JsonObject jsonResult = (JsonObject) result;

											Log.i("RESULT", result.toString());

											if (jsonResult.has("result")) {

												// JsonElement.toString keeps the JSON quotes around
												// a string, which the replace removes. For example,
												// "\"SUCCESS\"" becomes SUCCESS.
												String QResult = jsonResult
														.get("result")
														.toString()
														.replace("\"", "");

												if (QResult.equals("SUCCESS")) {

													SimpleDateFormat sdf = new SimpleDateFormat(
															"yyyyMMddHHmmss");

													Date trans_date;
													// alipay_pay_time is parsed as yyyyMMddHHmmss. If it
													// is missing or unparsable, the current time is
													// used.
													try {
														trans_date = sdf
																.parse(jsonResult
																		.get("alipay_pay_time")
																		.toString()
																		.replace(
																				"\"",
																				""));
													} catch (Exception e2) {
														trans_date = new Date();
													}

													trxnForCancel.setResponseCode("00");

													// The trade number becomes the reference only for
													// records whose subtype is not "42". Those keep
													// their existing reference.
													if (!trxnForCancel
															.getSubType()
															.equals("42")
															&& jsonResult
															.has("trade_no")) {

														trxnForCancel.setRefNo(jsonResult
																.get("trade_no")
																.toString()
																.replace("\"",
																		""));
													}

													trxnForCancel.setSaleDateTime(trans_date);

													new MasterTrans(
															getApplicationContext())
															.updateMasterTransData(trxnForCancel);

													TransactionSuccess();
												} else {

													// Any result other than SUCCESS shows error_msg with
													// underscores turned into spaces and quotes removed.
													// The stored record is not updated.
													strResponseCode = "ME";
													strResponseMessage = jsonResult
															.has("error_msg") ? jsonResult
															.get("error_msg")
															.toString()
															.replace(
																	"_",
																	" ")
																	.replace(
																			"\"",
																			"")
															: "ALIPAY HOST ERROR";

													Log.i(TAG,
															"ALIPAY REQUEST FAILED");

													TransactionFailed();
												}

											} else {

												// A reply with no result field, or no reply at all
												// below, ends as a host error.
												strResponseCode = "ME";
												strResponseMessage = "MPay Host Error.";

												Log.i(TAG,
														"ALIPAY REQUEST FAILED");

												TransactionFailed();
											}

										} else {

											strResponseCode = "ME";
											strResponseMessage = "MPay Host Error.";

											Log.i(TAG,
													"ALIPAY REQUEST FAILED");

											TransactionFailed();
										}
									}
								}
							}
						}).execute();
			} else {
				strResponseCode = "ME";
				strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

				Log.i(TAG, "No AliPay Profile");
				TransactionFailed();
			}
		}
	}

	/**
	 * Sends the refund for the master transaction id registered in IONOrderProcessRequest. On
	 * success it saves the buyer and currency details, on FAILED or FAIL it marks the record "FF",
	 * and other answers only show the error.
	 */
	protected void IONRefundRequest() {

		Log.i(TAG, "ION ALIPAY REFUND REQUEST");

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.alipayService) + "/refundRequest/";

		Log.i(TAG, "URL IS " + urlString);

		Bank aplipayBank = new Bank(getApplicationContext())
				.selectBankById("11");

		// Without the bank record under id "11", no refund is sent, and the row keeps the "XX"
		// code from order processing.
		if (aplipayBank != null) {
			String mdex_mid = aplipayBank.getMdexMid();

			JsonObject jsonObj = new JsonObject();

			// When the original transaction was identified by scanning, the scanned text becomes
			// the origin id sent as partner_refund_id.
			if (isRefundScan) {
				trxnForRefund.setOriginId(scanResult);
			}

			jsonObj.addProperty("mastertrxid", trxnForRefund.getmTrxId());
			jsonObj.addProperty("mdex_mid", mdex_mid);
			jsonObj.addProperty("partner_refund_id",
					trxnForRefund.getOriginId());
			// Amount to two decimals. For example, 25.5 is sent as "25.50".
			jsonObj.addProperty("refund_amount",
					String.format("%.2f", trxnForRefund.getAmount()));

			Log.i(TAG, "REQUEST = " + jsonObj.toString());

			new ConnectUtil().with(getApplicationContext()).load(urlString)
					.setJsonObjectBody(jsonObj).asJsonObject()
					.setCallback(new ConnectUtilCallback() {

						@Override
						public void onCompleted(Exception e, Object result) {
							// Results are dropped after a back press or destroy.
							if (!isCancelAlipayRequest) {
								if (e != null) {
									e.printStackTrace();
									strResponseCode = "ME";
									strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
									TransactionFailed();
								} else {
									if (result != null) {
										JsonObject jsonResult = (JsonObject) result;

										Log.i("RESULT", result.toString());

										if (jsonResult.has("result")) {

											String QResult = jsonResult
													.get("result").toString()
													.replace("\"", "");

											if (QResult.equals("SUCCESS")) {

												Log.i(TAG, "SUCCESS");

												SimpleDateFormat sdf = new SimpleDateFormat(
														"yyyyMMddHHmmss");

												Date trans_date;
												// alipay_pay_time is parsed as yyyyMMddHHmmss. If it
												// is missing or unparsable, the sale time set during
												// order processing is kept.
												try {
													trans_date = sdf
															.parse(jsonResult
																	.get("alipay_pay_time")
																	.toString()
																	.replace(
																			"\"",
																			""));
												} catch (Exception e2) {
													trans_date = trxnForRefund
															.getSaleDateTime();
												}

												// Each value has its JSON quotes removed before it
												// is stored. All five keys must be present, since
												// get returns null for a missing key.
												trxnForRefund
												.setResponseCode("00");
												trxnForRefund
												.setUserAccTag(jsonResult
														.get("alipay_buyer_login_id")
														.toString()
														.replace(
																"\"",
																""));
												trxnForRefund
												.setUserAccID(jsonResult
														.get("alipay_buyer_user_id")
														.toString()
														.replace(
																"\"",
																""));
												trxnForRefund
												.setExchangeRate1(jsonResult
														.get("exchange_rate")
														.toString()
														.replace(
																"\"",
																""));
												trxnForRefund
												.setTranAmount1(jsonResult
														.get("refund_amount_cny")
														.toString()
														.replace(
																"\"",
																""));
												trxnForRefund
												.setRefNo(jsonResult
														.get("alipay_trans_id")
														.toString()
														.replace(
																"\"",
																""));
												trxnForRefund
												.setSaleDateTime(trans_date);

												new MasterTrans(
														getApplicationContext())
												.updateMasterTransData(trxnForRefund);

												TransactionSuccess();
											}

											else if (QResult
													.equals("FAILED")
													|| QResult
													.equals("FAIL")) {
												/*
												 * Refund fail, so we need to update response code
												 */

												strResponseCode = "ME";
												// The message has underscores turned into spaces and
												// quotes removed, and is also stored as the record's
												// response message with code "FF".
												strResponseMessage = jsonResult
														.has("error_msg") ? jsonResult
																.get("error_msg")
																.toString()
																.replace(
																		"_",
																		" ")
																		.replace(
																				"\"",
																				"")
																		: "ALIPAY HOST ERROR";

																Log.i(TAG,
																		"ALIPAY REQUEST FAILED");

																trxnForRefund
																.setResponseCode("FF");
																trxnForRefund
																.setResponseMessage(strResponseMessage);

																new MasterTrans(
																		getApplicationContext())
																.updateMasterTransData(trxnForRefund);

																TransactionFailed();
											} else {

												strResponseCode = "ME";
												// Other results only show the error. The stored row
												// keeps the "XX" code written during order
												// processing.
												strResponseMessage = jsonResult
														.has("error_msg") ? jsonResult
																.get("error_msg")
																.toString()
																.replace(
																		"_",
																		" ")
																		.replace(
																				"\"",
																				"")
																		: "ALIPAY HOST ERROR";

																Log.i(TAG,
																		"ALIPAY REQUEST FAILED");

																TransactionFailed();
											}

										} else {

											// No result field, or no reply below, ends as a host
											// error without updating the stored row.
											strResponseCode = "ME";
											strResponseMessage = "MPay Host Error.";

											Log.i(TAG,
													"ALIPAY REQUEST FAILED");

											TransactionFailed();
										}

									} else {

										strResponseCode = "ME";
										strResponseMessage = "MPay Host Error.";

										Log.i(TAG, "ALIPAY REQUEST FAILED");

										TransactionFailed();
									}
								}
							}
						}
					}).execute();
		} else {
			strResponseCode = "ME";
			strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";

			Log.i(TAG, "No AliPay Profile");
			TransactionFailed();
		}
	}

	/**
	 * Sent as the Content-Type header on both SOAP calls.
	 */
	private String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";

	/**
	 * Sent as param2 of the validate call.
	 */
	private String KSN = "012345678901234";

	// response keys
	private String RESPONSE_CHECK = "validateCheck";
	/**
	 * RESPONSE_DESC and ERROR_DESC name the same key. The validate reply uses the first and the
	 * order reply the second.
	 */
	private String RESPONSE_DESC = "errorDesc";
	private String TRX_ID = "MTrx";
	private String ERROR_CODE = "errorCode";
	private String ERROR_DESC = "errorDesc";

	/**
	 * Its single %s takes one function element, validate or order. The xsi prefix that
	 * EMPTY_CUSTOMER_INFO uses is declared here.
	 */
	private String SOAP_REQUEST_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	// Validate Function
	private String FUNCTION_VALIDATE = "<fncValidation><param1>%s</param1><param2>%s</param2><param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6><param7>%s</param7><param8>%s</param8>"
			+ "<param9>%s</param9><param10>%s</param10><param11>%s</param11><param12>%s</param12><param13>%s</param13><param14>%s</param14><param15>%s</param15><param16>%s</param16>"
			+ "<param17>%s</param17><param18>%s</param18><param19>%s</param19><param20>%s</param20><param21>%s</param21><param22>%s</param22><param23>%s</param23><param24>%s</param24>"
			+ "<param25>%s</param25><param26>%s</param26><param27>%s</param27><param28>%s</param28><param29>%s</param29><param30>%s</param30></fncValidation>";

	// Order Function
	private String FUNCTION_ORDER = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg>"
			+ "<totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s</fncOrderProcessing>";
	/**
	 * One element per sale item; the name has already been XML-escaped by the caller.
	 */
	private String ARRAY_ORDER_LIST = "<OrderList><amount>%s</amount><discount>%s</discount><itemImg>%s</itemImg><name>%s</name><prodCode>%s</prodCode><prodID>%s</prodID>"
			+ "<quantity>%s</quantity><uprice>%s</uprice>"
			+ "</OrderList>";
	/**
	 * Fills the last slot of the order template with a nil customerInfo element.
	 */
	private String EMPTY_CUSTOMER_INFO = "<customerInfo xsi:nil=\"true\"/>";

	/** do the url scheme after all things has done!!! */
	private void clearAndExit() {
		// Ends a successful transaction. A URL-scheme caller gets APPROVED for
		// Util.currentTranObj, then all shared sale state is cleared.
		if (Util.isUrlScheme) {
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			// The reply has to be built before Util.currentTranObj is cleared below.
			Uri responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj,
					ResponseCode.ResponseCodeType.APPROVED,
					Util.urlSchemeRequest.getXSuccess());

			// respond to requester
			sendResponse(responseUri);
			// Closes the whole task and logs the session out, so control returns to the requesting
			// app.
			finishAffinity();
			new SessionManager(getApplicationContext()).logoutUser();
		}else
			finish();

		/** deleting everything */
		Util.currentTranItems = null;
		// Cleared after the finish calls. Those only schedule destruction, so this still runs, and
		// clearing Util.isUrlScheme here keeps onDestroy from sending a cancel reply.
		Util.currentTranObj = null;
		Util.multipleProdTotal = 0;
		Util.sglCurrentTranItems = null;
		Util.isUrlScheme = false;

		// Deletes the stored items under the empty order id, the same key IONOrderProcessRequest
		// loaded them with.
		new SaleTranItems(mContext).deleteAllCurrentTranData("");
	}

	/**
	 * Hands the reply Uri to whichever app handles it through an ACTION_VIEW intent.
	 */
	private void sendResponse(Uri responseUri) {
		try {
			Log.i(TAG, responseUri.toString());

			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// startActivity throws when no installed app can open the Uri, and that leads to the
			// dialog below.
			startActivity(sendIntent);
		} catch (Exception ex) {

			// The user is told the receiving app is missing. The dialog only closes and does not
			// retry.
			ex.printStackTrace();

			AlertDialog.Builder alert = new AlertDialog.Builder(
					AliPayProcessing.this);

			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");

			alert.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alert.show();
		}
	}
}

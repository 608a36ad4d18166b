/*
 * Lets a merchant request a payment link for the current sale. It reads the amount and product
 * data from the static Util state, lets the user pick email, QR or share delivery, posts a JSON
 * request through ConnectUtil, and checks the hash in the reply. It then stores a MasterTrans
 * record and switches the screen to a success or failure status view. onCreate must call
 * setupView, setupListener and setupData in that order, because the listeners and labels need the
 * views bound and the request needs the payTextTrans built by setupData. selectedMethod,
 * payTextTrans, transactionRequest and qrBitmap carry state between the taps, the request callback
 * and the status screen. clearAndExit resets the shared Util fields before leaving.
 */
package mpay.apps.paytext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;

import java.util.Date;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.qr.QRCodeEncoder;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlconnect.ResponseCodeNotOKException;
import mpay.apps.util.Util;

public class PaytextProcessing extends Activity {
	private static final String CUST_DETAIL_DELIMETER = "@!~";
	/**
	 * Delivery method codes held in selectedMethod, where 0 means none is picked yet.
	 * proceedPayTextTransaction maps them to payTextType "EMAIL", "QR" or "OTHERS" and to readMode
	 * "email", "qr" or "other".
	 */
	private static final int METHOD_EMAIL = 1;
	private static final int METHOD_QR  = 2;
	private static final int METHOD_OTHER  = 3;
	
	/**
	 * methodLayout holds the method picker and is hidden once a result arrives. statusLayout shows
	 * that result, and enlargeQRLayout is a full-size overlay for the QR image.
	 */
	private LinearLayout methodLayout, emailLayout, statusLayout, enlargeQRLayout;
	private TextView merchantLabel, amountLabel, prodDescLabel, statusTitleLabel, statusSubtitleLabel;
	private EditText emailET;
	private ImageButton emailIB, qrIB, whatsappIB;
	private ImageView statusIV, enlargeQRIV;
	private Button submitButton, shareButton;
	
	private Animation rightSwipe;
	private Animation fadeInGrowCenter;
	
	private String amountString;
	private String prodDescString;
	
	/**
	 * Built in setupData, filled with customer and mode data on each submit, and saved through
	 * addMasterTransData when the host replies. Its readMode later decides which success view
	 * proceedSuccess shows.
	 */
	private MasterTrans payTextTrans;
	private ProgressDialog mProgressDialog;
	/**
	 * The request in flight. It is cancelled by the progress dialog's Cancel button or before a
	 * new request starts, and the callback checks isCancelled so that a cancelled reply is
	 * ignored.
	 */
	private ConnectUtil transactionRequest;
	/**
	 * Set only by the QR branch of proceedSuccess. It is reused when the small QR image is tapped
	 * to enlarge it.
	 */
	private Bitmap qrBitmap;
	
	/**
	 * True while the enlarged QR overlay is shown, so that back closes the overlay instead of
	 * leaving the screen.
	 */
	private boolean isQREnlarged = false;
	private int selectedMethod = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation comes from a resource boolean and is requested before super.onCreate and
		// before the layout is inflated.
		boolean isLandscape = getResources().getBoolean(R.bool.landscape);
		if (isLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  // landscape
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paytext_processing);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("PayText");
		
		setupView();
		setupListener();
		setupData();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item returns true, and only the home/up action acts. It clears the shared
		// sale state and closes the screen, the same as back without the overlay.
		switch (item.getItemId()) {
			case android.R.id.home:
				clearAndExit();
				break;
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		if (isQREnlarged) {
			isQREnlarged = false;
			enlargeQRLayout.setVisibility(View.GONE);
		} else {
			clearAndExit();
		}
	}
	
	private void setupView() {
		merchantLabel = (TextView) findViewById(R.id.paytextMerchantLabel);
		amountLabel = (TextView) findViewById(R.id.paytextAmountLabel);
		prodDescLabel = (TextView) findViewById(R.id.paytextProdDescLabel);
		statusTitleLabel = (TextView) findViewById(R.id.paytextStatusTitleLabel);
		statusSubtitleLabel = (TextView) findViewById(R.id.paytextStatusSubtitleLabel);
		emailET = (EditText) findViewById(R.id.paytextEmailET);
		statusIV = (ImageView) findViewById(R.id.paytextStatusQRIV);
		enlargeQRIV = (ImageView) findViewById(R.id.paytextEnlargeQRIV);

		methodLayout = (LinearLayout) findViewById(R.id.paytextMethodLayout);
		emailLayout = (LinearLayout) findViewById(R.id.paytextEmailLayout);
		statusLayout = (LinearLayout) findViewById(R.id.paytextStatusLayout);
		enlargeQRLayout = (LinearLayout) findViewById(R.id.paytextEnlargeQRLayout);
		
		emailIB = (ImageButton) findViewById(R.id.paytextEmailIB);
		qrIB = (ImageButton) findViewById(R.id.paytextQRIB);
		whatsappIB = (ImageButton) findViewById(R.id.paytextWhatsappIB);
		
		submitButton = (Button) findViewById(R.id.paytextSubmitButton);
		shareButton = (Button) findViewById(R.id.paytextShareButton);
		
		// Both animations are loaded once here and replayed each time the email panel slides in or
		// the QR overlay opens.
		rightSwipe = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_from_right);
	 	fadeInGrowCenter = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_grow_from_center);
	}
	
	private void setupListener() {
		emailIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSendMethod(METHOD_EMAIL);
			}
		});
		
		qrIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSendMethod(METHOD_QR);
			}
		});
		
		whatsappIB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSendMethod(METHOD_OTHER);
			}
		});
		
		prodDescLabel.setMovementMethod(new ScrollingMovementMethod());
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
				
				// After a result, proceedFailed or proceedSuccess relabels this button "Back to
				// POS", so the label text itself decides whether a tap exits or submits.
				if (submitButton.getText().equals("Back to POS")) {
					clearAndExit();
				} else {
					// Amounts under 1 are not sent. For example, 0.50 clears the sale state,
					// closes the screen and shows a toast.
					if (Util.currentTranObj.getAmount() >= 1){
						proceedPayTextTransaction();
						Log.i(TAG, "Paytext Processing: Paytext amount >= 1 ");
					} else {
						clearAndExit();
						Log.i(TAG, "Paytext Processing: Paytext amount = Bye bye ");
						Toast.makeText(PaytextProcessing.this.getApplicationContext(), 
								"Enter Amount More than RM 1.00 for PayText", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The payment link is set only after a verified success, and this button is made
				// visible only in the "other" success branch.
				showEasyShare(payTextTrans.getPaymentLink());
			}
		});
		
		statusIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isQREnlarged = true;
				enlargeQRIV.setImageBitmap(qrBitmap);
				enlargeQRLayout.setVisibility(View.VISIBLE);
				enlargeQRLayout.startAnimation(fadeInGrowCenter);
			}
		});
		
		enlargeQRLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isQREnlarged = false;
				enlargeQRLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Tapping the method that is already selected does nothing. Otherwise all three icons go back
	 * to the unpressed image, the email panel and keyboard are hidden, and only the chosen icon is
	 * highlighted. Email also reopens its panel with the slide animation and focuses the field.
	 */
	private void setSendMethod(int sendMethod) {
		if (selectedMethod != sendMethod) {
			selectedMethod = sendMethod;
			
			emailIB.setBackgroundResource(R.drawable.paytext_email_ico);
			qrIB.setBackgroundResource(R.drawable.paytext_qr_ico);
			whatsappIB.setBackgroundResource(R.drawable.paytext_share_ico);

			emailLayout.setVisibility(View.GONE);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
			
			switch (sendMethod) {
				case METHOD_EMAIL :
					emailIB.setBackgroundResource(R.drawable.paytext_email_pressed_ico);
					emailLayout.setVisibility(View.VISIBLE);
					emailLayout.startAnimation(rightSwipe);
					emailET.requestFocus();
					
					break;
					
				case METHOD_QR :
					qrIB.setBackgroundResource(R.drawable.paytext_qr_pressed_ico);
					
					break;
					
				case METHOD_OTHER :
					whatsappIB.setBackgroundResource(R.drawable.paytext_share_pressed_ico);
					
					break;
			}
		}
	}
	
	private void setupData() {
		String currency;
		
		// Parcelpay always shows "MYR". Otherwise the currency name comes from the first row
		// returned by getBankData("A"), so an empty result would throw here.
		if (Util.isParcelpay) {
			currency = "MYR";
		} else {
			Object bankData = new Bank(getApplicationContext()).getBankData("A").get(0);
			Bank bankObj = (Bank) bankData;
			currency = bankObj.getCurrencyName();
		}
		
		// Uses the first merchant row for the label. The same row supplies mid and tid for the
		// request.
		Object merchantData = new Merchant(getApplicationContext()).getMerchantData().get(0);
		Merchant merchantObj = (Merchant) merchantData;
		merchantLabel.setText(merchantObj.getCompanyName());

		// Two-decimal text reused in both the request body and the hash input so they agree, e.g.
		// 12.5 becomes "12.50".
		amountString = String.format("%.2f", Util.currentTranObj.getAmount());
		amountLabel.setText(String.format("%s %.2f", currency, Util.currentTranObj.getAmount()));
		
		// Product description priority: first the miniPostTranItems names, one per line; then the
		// single item's name; otherwise "N/A". In the list branch only the label is filled and
		// prodDescString is left untouched.
		if (Util.miniPostTranItems != null) {
			StringBuilder builder = new StringBuilder();

			for (SaleTranItems item : Util.miniPostTranItems) {
				builder.append(item.getProdName() + "\n");
			}

			prodDescLabel.setText(builder.toString());
		} else if (Util.sglCurrentTranItems != null) {
			if (Util.sglCurrentTranItems.getProdName() != null && !Util.sglCurrentTranItems.getProdName().isEmpty()) {
				prodDescLabel.setText(Util.sglCurrentTranItems.getProdName());
				prodDescString = Util.sglCurrentTranItems.getProdName();
			} else {
				prodDescLabel.setText("N/A");
				prodDescString = "";
			}
		} else {
			prodDescLabel.setText("N/A");
			prodDescString = "";
		}

		// The record starts with response code "XX" and a fixed mTrxId. The code stays "XX" on a
		// verified success and becomes "FF" when the host rejects the request.
		payTextTrans = new MasterTrans(getApplicationContext());
		payTextTrans.setResponseCode("XX");
	 	payTextTrans.setTranNameType(MasterTrans.TRAN_NAME_TYPE_PAYTEXT);
	 	payTextTrans.setmTrxId("000000");
	 	payTextTrans.setSaleDateTime(new Date());
	 	payTextTrans.setAmount(Util.currentTranObj.getAmount());
	 	payTextTrans.setTranType(Util.currentTranObj.getTranType());
	 	payTextTrans.setSubType(Util.currentTranObj.getSubType());
	 	payTextTrans.setAmount(Util.currentTranObj.getAmount());
	}
	
	/**
	 * Resets the customer fields, shows a cancellable progress dialog, and validates the method
	 * and email. It then builds and sends the signed JSON request, and its callback routes the
	 * reply to proceedSuccess, proceedFailed or an alert.
	 */
	private void proceedPayTextTransaction() {
		// Cleared on every submit so a retry with another method does not carry over an earlier
		// email or read mode.
		payTextTrans.setPayTextCustEmail("");
		payTextTrans.setPayTextCustMobile("");
		payTextTrans.setReadMode("");
		
		String paytextMethod = "";
		
		// Drops any dialog left from an earlier submit before creating a new one.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		mProgressDialog = new ProgressDialog(PaytextProcessing.this);
		mProgressDialog.setMessage("Submitting Request...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		// Cancel stops the request, and because the callback then sees isCancelled it shows
		// nothing further.
		mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) { 
	        	if (transactionRequest != null) {
	        		transactionRequest.cancel();
				}
	        } 
	    });
		
		mProgressDialog.show();

		// 0 means no method has been picked yet.
		switch (selectedMethod) {
			case METHOD_EMAIL:
				paytextMethod = "EMAIL";
				payTextTrans.setPayTextCustEmail(emailET.getText().toString());
				payTextTrans.setReadMode("email");
				
				break;
				
			case METHOD_QR:
				paytextMethod = "QR";
				payTextTrans.setReadMode("qr");
				
				break;
				
			case METHOD_OTHER:
				paytextMethod = "OTHERS";
				payTextTrans.setReadMode("other");
				
				break;

			// No method picked: the progress dialog is closed and the user is prompted, returning
			// before any request is built.
			default:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
				alert.setCancelable(false);
				alert.setTitle("Send Payment Link Method Required");
				alert.setMessage("Please select a payment link send method.");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});

				alert.show();

				return;
		}
		
		// Checking for email if email send is selected
		if (selectedMethod == METHOD_EMAIL && emailET.getText().toString().isEmpty()) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			final AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
			alert.setCancelable(false);
			alert.setTitle("Mandatory Field Required");
			alert.setMessage("Email cannot be empty.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					emailET.requestFocus();
				}
			});
			
			alert.show();
		} else {
			Log.i(TAG,"proceedPayTextTransaction");
			final CustomUrl customUrl = new CustomUrl(getApplicationContext());

			String urlString = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.payTextRequestURL);
			Log.i(TAG, "URL IS " + urlString);
			JsonArray jsonArray = new JsonArray();

			// Each item becomes {"product_name", "product_quantity"}, with the quantity sent as a
			// string. The array is only attached when isMinipos is true.
			if (Util.miniPostTranItems != null && Util.miniPostTranItems.size() > 0) {
				for (SaleTranItems item : Util.miniPostTranItems) {
					Log.i("Return value", "Return: " + item.getProdName());
					JsonObject jo = new JsonObject();
					jo.addProperty("product_name", item.getProdName());
					jo.addProperty("product_quantity", String.valueOf(item.getQty()));
					jsonArray.add(jo);
				}
			}

			Object merchantData = new Merchant(getApplicationContext()).getMerchantData().get(0);
			Merchant merchantObj = (Merchant) merchantData;

			JsonObject jsonObj = new JsonObject();
			
			jsonObj.addProperty("mid", merchantObj.getMerchantId());
			jsonObj.addProperty("tid", merchantObj.getTerminalId());
			jsonObj.addProperty("amount", amountString);

			// Non-minipos requests send description as plain text. Minipos requests send the item
			// array plus description_flag "1".
			if (!Util.isMinipos) {
				jsonObj.addProperty("description", prodDescString);
			} else {
				String descriptionFlag = "1";
				jsonObj.add("description", jsonArray);
				jsonObj.addProperty("description_flag",descriptionFlag);
			}

			jsonObj.addProperty("payTextType", paytextMethod);
			jsonObj.addProperty("custDetails", payTextTrans.getPayTextCustMobile() + CUST_DETAIL_DELIMETER + payTextTrans.getPayTextCustEmail());
			jsonObj.addProperty("postUrl", new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.payTextPostURL));
			// The hash input joins a fixed string, "Continue", mid, tid and amountString. For mid
			// "M1", tid "T1" and amount "12.50" the input ends in "ContinueM1T112.50".
			jsonObj.addProperty("secureHash",
					PayTextHash.genSecureHash("YOUR_PAYTEXT_SECRET" + "Continue" + merchantObj.getMerchantId() + merchantObj.getTerminalId() + amountString));

			Log.i(TAG, "REQUEST = " + jsonObj.toString());

			// Any earlier request is cancelled and released so its callback, checking isCancelled,
			// cannot act on this screen.
			if (transactionRequest != null) {
				transactionRequest.cancel();
				transactionRequest = null;
			}

			transactionRequest = new ConnectUtil()
				.with(getApplicationContext())
				.load(urlString)
				.setJsonObjectBody(jsonObj)
				.asJsonObject()
				.setCallback(new ConnectUtilCallback() {
					@Override
					public void onCompleted(final Exception e, final Object data) {
						// The progress dialog is closed for every outcome, including a cancelled
						// request.
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						
						if (transactionRequest != null && !transactionRequest.isCancelled()) {
							if (e != null) {
								e.printStackTrace();
								
								// Both error kinds show an alert whose OK closes the screen with
								// finish. Unlike clearAndExit, this does not reset the Util sale
								// state.
								if (e instanceof ResponseCodeNotOKException) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
								        	AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
								        	alert.setTitle("");
								            alert.setMessage("Server Error.\nPlease try again later.");
								            alert.setCancelable(false);
								            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								                public void onClick(DialogInterface dialog, int which) {
								                	finish();
								                }
								            });
								            
								            alert.show();
								        }
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
								        	AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
								        	alert.setTitle("");
								            alert.setMessage("Connection Refused.\nPlease try again later.");
								            alert.setCancelable(false);
								            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								                public void onClick(DialogInterface dialog, int which) {
								                	finish();
								                }
								            });
								            
								            alert.show();
								        }
									});
								}
							} else {
								if (data != null) {
									Log.i(TAG, "Returned Data: " + data);

									JsonObject result = (JsonObject) data;

									// A good reply has Header.status "00" and a Body with mid,
									// invno, amount, secureHash and paymentLink. Any other shape
									// ends in an "Invalid Host Data" alert.
									if (result.has("Header")) {
										JsonObject headResp = result.get("Header").getAsJsonObject();
										
										if (headResp.has("status")) {
											if (headResp.get("status").getAsString().equals("00")) {
												JsonObject bodyResp = result.get("Body").getAsJsonObject();
												
												if (bodyResp.has("mid") && bodyResp.has("invno") && bodyResp.has("amount")) {
													// The reply is accepted only if the hash of a fixed
													// string plus Body mid, invno and amount equals
													// Body.secureHash. On a mismatch an alert is shown
													// and nothing is saved.
													String respSecureHash = PayTextHash.genSecureHash("YOUR_PAYTEXT_SECRET" + bodyResp.get("mid").getAsString() + 
															bodyResp.get("invno").getAsString() + 
															bodyResp.get("amount").getAsString());
													
													if (respSecureHash.equals(bodyResp.get("secureHash").getAsString())) {
														// The invoice number and payment link are stored
														// before saving, because proceedSuccess and the
														// share button read the link from payTextTrans.
														payTextTrans.setResponseCode("XX");
														payTextTrans.setInvoiceNo(bodyResp.get("invno").getAsString());
														payTextTrans.setPaymentLink(bodyResp.get("paymentLink").getAsString());
														new MasterTrans(getApplicationContext()).addMasterTransData(payTextTrans);

														proceedSuccess();
													} else {
														AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
														alert.setTitle("");
														alert.setMessage("Request Failed! Invalid Hash Data!");
														alert.setCancelable(false);
														alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																
															}
														});
														 
														alert.show();
													}
												} else {
													AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
													alert.setTitle("");
													alert.setMessage("Request Failed! Invalid Host Data!");
													alert.setCancelable(false);
													alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															
														}
													});
													 
													alert.show();
												}
											} else {
												// Host rejection: the record is saved with "FF" and
												// the host message, or "Failed" when there is none,
												// and the failure status is shown.
												payTextTrans.setResponseCode("FF");
												payTextTrans.setResponseMessage((headResp.has("message")) ? headResp.get("message").getAsString() : "Failed");
												new MasterTrans(getApplicationContext()).addMasterTransData(payTextTrans);
												
												proceedFailed();
											}
										} else {
											// Missing fields only raise an alert. The method
											// screen stays visible, so the user can submit again.
											AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
											alert.setTitle("");
											alert.setMessage("Request Failed! Invalid Host Data!");
											alert.setCancelable(false);
											alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													
												}
											});
											 
											alert.show();
										}
									} else {
										AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
										alert.setTitle("");
										alert.setMessage("Request Failed! Invalid Host Data!");
										alert.setCancelable(false);
										alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										});
										 
										alert.show();
									}
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(PaytextProcessing.this);
									alert.setTitle("");
									alert.setMessage("Request Failed! Invalid Host Data!");
									alert.setCancelable(false);
									alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
										}
									});
									 
									alert.show();
								}
							}
						}
					}
				})
				.execute();
		}
	}
	
	/**
	 * Replaces the method picker with the failure status and the host message, hides the QR and
	 * share controls, and turns the submit button into the exit button.
	 */
	private void proceedFailed() {
		methodLayout.setVisibility(View.GONE);
		statusTitleLabel.setText("REQUEST LINK FAILED");
		statusSubtitleLabel.setText(payTextTrans.getResponseMessage());
		statusIV.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		statusLayout.setVisibility(View.VISIBLE);
		submitButton.setText("Back to POS");
	}
	
	/**
	 * Shows the success status and picks the detail view from readMode: the email address, a QR of
	 * the payment link, or the share button. For any other mode the subtitle is left unchanged.
	 */
	private void proceedSuccess() {
		methodLayout.setVisibility(View.GONE);
		statusTitleLabel.setText("REQUEST LINK SUCCESS");
		statusIV.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		
		if (payTextTrans.getReadMode().equals("email")) {
			String subtitleMessage = "Payment link has been sent to email:\n" + payTextTrans.getPayTextCustEmail();
			statusSubtitleLabel.setText(subtitleMessage);
		} else if (payTextTrans.getReadMode().equals("qr")){
			statusSubtitleLabel.setText("Scan QR below to visit payment link");
			
			// Encodes the payment link as a 500-pixel QR code and keeps the bitmap in qrBitmap for
			// the enlarge overlay.
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(payTextTrans.getPaymentLink(), null, 
				"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
			
			try {
				qrBitmap = qrCodeEncoder.encodeAsBitmap();
				statusIV.setImageBitmap(qrBitmap);
				statusIV.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				statusSubtitleLabel.setText("Failed to display QR. Contact support.");
			}
		} else if (payTextTrans.getReadMode().equals("other")) {
			statusSubtitleLabel.setText("Press \"Share\" to share payment link via android simple sharing");
			shareButton.setVisibility(View.VISIBLE);
		}
		
		statusLayout.setVisibility(View.VISIBLE);
		submitButton.setText("Back to POS");
	}

	/**
	 * Sends the link as plain text through the system chooser, with a fixed subject line.
	 */
	private void showEasyShare(String paymentLink) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Send PayText Payment Link");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, paymentLink);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
	
	/**
	 * Resets every shared Util sale field and deletes the stored current-sale items before
	 * finishing, so the next sale starts empty.
	 */
	private void clearAndExit() {
		Util.currentTranItems = null;
		Util.currentTranObj = null;
		Util.multipleProdTotal = 0;
		Util.sglCurrentTranItems = null;
		Util.isUrlScheme = false;
		Util.miniPostTranItems = null;
		new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");

		finish();
	}

	/**
	 * Log tag built from the class name and used by the log calls above.
	 */
	private static final String TAG = PaytextProcessing.class.getName();
}

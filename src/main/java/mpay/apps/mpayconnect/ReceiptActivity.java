/*
 * Sends a customer receipt for the current sale, held in the static Util.currentTranObj, either
 * through an SMS app or by email, then reports the outcome and clears the sale. The send menu item
 * calls sendReceiptConditions, which opens the SMS app when a phone number is entered and
 * otherwise checks the email field and starts SendEmailAsyncTask. That task mails the merchant
 * copy first. On success it sends the customer copy on a pool thread and shows the delivered
 * dialog, whose OK runs clearAndExit. clearAndExit wipes the shared sale state and then either
 * answers the calling app through a URL-scheme response or finishes.
 */
package mpay.apps.mpayconnect;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import mpay.apps.email.EmailProperties;
import mpay.apps.email.Mail;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

@SuppressLint({"InflateParams", "DefaultLocale"})
public class ReceiptActivity extends Activity {

	// Holds the message being sent: first the merchant copy, then the customer copy that
	// onPostExecute puts in its place.
	Mail mail;
	EditText edtEmailAdd, edtPhoneNum;
	Context mContext;
	EmailProperties emailProperties = new EmailProperties();
	String subject = "";
	// Chooses which body getEmailReceiptBody builds; true for the merchant copy, and set false
	// once that copy has gone out.
	boolean isMerchant = true;
	private ProgressDialog mProgressDialog;
	// Set by onPostExecute from the merchant-copy result and read by clearAndExit to pick the
	// response code.
	boolean sendSuccess = false;
	// Built by sendEmailReceipt and shown by onPostExecute only after the merchant copy succeeds.
	AlertDialog.Builder deliveredAlert;
	// Comes from the "signatureStatus" extra; stays false when the extra is absent.
	boolean isSignatureUpload = false;
	
	// Filled with the JPEG bytes of the powerby drawable each time sendEmailReceipt runs.
	byte[] bitmapdata = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);

		mContext = getApplicationContext();
//----------------------------------------------Set up Action Bar-------------------------------------------------
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Receipt Email");
		actionBar.setDisplayHomeAsUpEnabled(false);
//------------------------------------------------------------------------------------------------------  
		edtPhoneNum = (EditText)findViewById(R.id.edtPhoneNo);
		edtPhoneNum.setHint("Enter customer's phone number");
		
		// Gives the phone field a number-only keyboard; sendSMSIntent puts the raw text into the
		// smsto: URI.
		edtPhoneNum.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		
		edtEmailAdd = (EditText) findViewById(R.id.edtEmailAddr);
		edtEmailAdd.setHint("Enter customer's email");
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("signatureStatus")) {
			isSignatureUpload = bundle.getBoolean("signatureStatus");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.receipt_email, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Send is the only item handled; every item, the default branch included, reports true.
		case R.id.action_send:
			sendReceiptConditions();				
			break;

		default:
			break;
		}

		return true;
	}
	
	
	// Only the phone field decides the channel: any text there opens the SMS app, and an empty
	// field leads to email whatever the email field holds, with the address checked later inside
	// sendEmailReceipt.
	public void sendReceiptConditions()
	{
		
		// A phone number sends an SMS; otherwise the receipt goes by email.
		if (edtPhoneNum.getText().toString().equals("")) {
				
			if (edtEmailAdd.getText().toString().equals("")) {
				
				// no phone number and no email address
				sendEmailReceipt();
				
			} else {
				
				// email address only
				sendEmailReceipt();
				
			}

		}
		else if (!edtPhoneNum.getText().toString().equals("")) {
			
			if (edtEmailAdd.getText().toString().equals("")) {
				
				// phone number only
				sendSMSIntent();
				
			} else {
				
				// both phone number and email address
				sendSMSIntent();
			}

		}
		else if (edtEmailAdd.getText().toString().equals("")) {
			
			if(edtPhoneNum.getText().toString().equals("")){
				
				// no phone number and no email address
				sendEmailReceipt();
				
			}

		} 
	}
		
	// Hands the receipt text to whichever app handles smsto:, so the user confirms the send there
	// and this screen never learns the outcome.
	public void sendSMSIntent(){
	    	    
	    String phoneNo = edtPhoneNum.getText().toString();
	    // The total charged is amount plus other amount plus cash back; e.g. 10.0 + 2.0 + 5.0
	    // gives 17.0, which String.valueOf renders as "17.0".
	    double totalAmount = Util.currentTranObj.getAmount() + Util.currentTranObj.getAmountOther() + Util.currentTranObj.getCashBack();
	    // Keeps the last four characters of the masked card number, e.g. "************1234"
	    // becomes "1234"; a value shorter than four characters makes substring throw.
	    String maskedCardNumber = Util.currentTranObj.getMaskedCardNo().substring(Util.currentTranObj.getMaskedCardNo().length() - 4, Util.currentTranObj.getMaskedCardNo().length());
	    ArrayList<Merchant> merchantDetails = new ArrayList<Merchant>();
		Merchant merchantDB = new Merchant(mContext);
	    
	    merchantDetails = merchantDB.getMerchantData();
	    // The company name comes from the first merchant row; an empty merchant table makes get(0)
	    // throw.
	    String companyName = merchantDetails.get(0).getCompanyName();
	    String AmountTotal = String.valueOf(totalAmount);
	    
	    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); // for actual date format
        String ActualDate = df.format(Util.currentTranObj.getSaleDateTime());
	    
	    //final message built
	    String smsMessage = "MPay Pro e-Receipt " + AmountTotal + " was charged to your card ending " + maskedCardNumber + " at " + companyName + " on" + ActualDate;
	    
	    Intent intent = new Intent(Intent.ACTION_SENDTO);
	    intent.setData(Uri.parse("smsto:" + phoneNo));
	    intent.putExtra("sms_body", smsMessage);
	    // resolveActivity returns null when no app handles the intent; then nothing happens, where
	    // startActivity would have thrown.
	    if (intent.resolveActivity(getPackageManager()) != null) {
	        startActivity(intent);
	    }

	}
		
	// Builds the same text as sendSMSIntent but sends it directly through SmsManager, and goes on
	// to the email receipt once the radio reports the SMS sent.
	public void sendSMSReceipt (){
     
		final String phoneNo = edtPhoneNum.getText().toString();
	    
		double totalAmount = Util.currentTranObj.getAmount() + Util.currentTranObj.getAmountOther() + Util.currentTranObj.getCashBack();
	    String maskedCardNumber = Util.currentTranObj.getMaskedCardNo().substring(Util.currentTranObj.getMaskedCardNo().length() - 4, Util.currentTranObj.getMaskedCardNo().length());
	    ArrayList<Merchant> merchantDetails = new ArrayList<Merchant>();
		Merchant merchantDB = new Merchant(mContext);
	    
	    merchantDetails = merchantDB.getMerchantData();
	    String companyName = merchantDetails.get(0).getCompanyName();
	    String AmountTotal = String.valueOf(totalAmount);
	    
	    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); // for actual date format
        String ActualDate = df.format(Util.currentTranObj.getSaleDateTime());
	    
	    //final message built
	    String smsMessage = "MPay Pro e-Receipt " + AmountTotal + " was charged to your card ending " + maskedCardNumber + " at " + companyName + " on" + ActualDate;
	   
		try {

            String SENT = "sent";
            String DELIVERED = "delivered";

            Intent sentIntent = new Intent(SENT);
            // Both PendingIntents use request code 0 but different actions, so they stay distinct;
            // FLAG_UPDATE_CURRENT refreshes an existing one with the same action.
            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deliveryIntent = new Intent(DELIVERED);
            PendingIntent deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0,deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //---when the SMS has been sent---
            registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // RESULT_OK chains into sendEmailReceipt, the four listed SmsManager failures
                    // show the retry alert, and any other code is ignored.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            sendEmailReceipt();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        	showErrorAlert();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        	showErrorAlert();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        	showErrorAlert();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        	showErrorAlert();
                            break;
                    }
                }

            }, new IntentFilter(SENT));


            //---when the SMS has been delivered---
            registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                }
            }, new IntentFilter(DELIVERED));

            // sendTextMessage returns at once; the outcome comes later through sentPI to the
            // receiver registered above.
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNo, null, smsMessage, sentPI, deliverPI);    
	        
	    } catch (Exception ex) {

			// Any failure while preparing or sending shows as a long toast with the exception
			// message.
			Toast.makeText(getApplicationContext(),ex.getMessage().toString(),Toast.LENGTH_LONG).show();     
			ex.printStackTrace();

	    }
	}	
		
	
	public void showErrorAlert() {
			
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Error");
		alert.setMessage("SMS Sent Failed! Do you want to retry?");
		// Yes empties the phone field, so the next press of send takes the email path in
		// sendReceiptConditions; No just closes the dialog.
		alert.setPositiveButton("Yes", new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
					// clear the phone number for another try
					edtPhoneNum.setText("");

				}

			});

		alert.setNegativeButton("No", null);
		alert.show();			
	    
		
	}
	
	// Builds the merchant copy of the receipt, then checks the network and the typed addresses,
	// and either shows an error dialog or starts SendEmailAsyncTask with the delivered dialog
	// ready for later.
	public void sendEmailReceipt()
	{
		edtEmailAdd = (EditText) findViewById(R.id.edtEmailAddr);
		
		mail = new Mail(emailProperties.getUsername(), emailProperties.getPassword());

		ArrayList<Merchant> merchantDetails = new ArrayList<Merchant>();
		merchantDetails = new Merchant(getApplicationContext())
				.getMerchantData();

		SaleTranItems saleTranObj = new SaleTranItems(mContext);
		ArrayList<SaleTranItems> saleTranDetails = new ArrayList<SaleTranItems>();
		saleTranDetails = saleTranObj.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());

		// The merchant copy goes to the address on the first merchant row; the typed addresses are
		// used only for the customer copy.
		String[] email = { merchantDetails.get(0).getEmail() };
		mail.setTo(email);
		
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.powerby);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);						
		bitmapdata = stream.toByteArray();
		
		// isMerchant is still true on this first pass, so the merchant body is built.
		String str = mail.getEmailReceiptBody(mContext, isMerchant, saleTranDetails, Util.currentTranObj);

		mail.setFrom(emailProperties.getSender());
		subject = emailProperties.getSubject() + " ( MPAY Ref No: " + Util.currentTranObj.getmTrxId() + " )";
		mail.setSubject(subject);
		mail.setBody(str);
		
		final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
		        + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		
		int counter = 0;

		boolean validEmail = false;
		String text = edtEmailAdd.getText().toString();
		String emailTag[] = text.replaceAll("\\s+", "").split(",");

		 for(int i = 0; i<emailTag.length; i++)
		 {
			 if (emailTag[i].matches(EMAIL_PATTERN)) {
			        counter++;
			    } 
		 
		 } 
		 
		 // Valid only when every part matches; e.g. two parts with one bad give counter 1 against
		 // length 2. An empty field splits into one empty part, which fails the pattern, so it
		 // also gets the format error.
		 if(counter==emailTag.length)
		 {
			 validEmail = true;
		 }
		
		

		
		// The network is checked first: with no connection the address format is never looked at,
		// and the Re-Try/Cancel dialog appears instead.
		if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {

			if (!validEmail) {
				Log.i("","Send Button Action with incorrect email");
				AlertDialog.Builder alert = new AlertDialog.Builder(this); 
				alert.setTitle("Error");
				alert.setMessage("Invalid Email Address Format."); 
				alert.setNeutralButton("OK",
										new OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												// close alert box	
												 
					 						} 
										}); 
				alert.show();
													
			} else 
				{
					//CORRECT EMAIL ADDRESS
					Log.i("","Send Button Action with email provided");
					
					// The delivered dialog is built here and shown by onPostExecute once the
					// merchant copy has been sent; it sets sendSuccess from the result.
					new SendEmailAsyncTask().execute();
					
					// deliveredAlert is assigned after execute but before it is read, because
					// onPostExecute runs on the UI thread, which is still inside this method.
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					
					// The message lists the typed addresses first, then the merchant address.
					if (edtEmailAdd.length() > 0) 
					{
						alert.setMessage("eReceipt delivered to\n"
								+ edtEmailAdd.getText().toString() + ",\n" + email[0]);
					}
					else 
					{
						alert.setMessage("eReceipt delivered to\n" + email[0]);
					}

					alert.setPositiveButton("OK",new OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								clearAndExit();
							}

						});	

					deliveredAlert = alert;
					
				}
			
		} 
		else
		{
				//EMAIL NO INTERNET
			Log.i("","Send Button Action with no Internet Connection");
			AlertDialog.Builder alert = new AlertDialog.Builder(this); 
			alert.setTitle("Error Sending Email");				
			alert.setMessage("Internet Connection Unavailable. Please Check Connection & Re-Try"); 
			// Re-Try only closes the dialog; the user presses send again to retry.
			alert.setNegativeButton("Re-Try", new OnClickListener() 
					{

				public void onClick(DialogInterface dialog,int which)
				{
					// close alert box
				}

			}); 
			
			// Cancel gives up and runs clearAndExit with sendSuccess as it stands.
			alert.setPositiveButton("Cancel", new OnClickListener() {

				public void onClick(DialogInterface dialog,
								int which) {
					clearAndExit();
				}
			});
			
			alert.show();
			
		}
		
	}

	
	// Reports the result and wipes the shared sale state. For a URL-scheme sale the code depends
	// on sendSuccess and isSignatureUpload: both true gives APPROVED, success without upload gives
	// SIGNATURE_UPLOAD_FAILED, failure with upload gives EMAIL_FAILED, and failure without gives
	// EMAIL_AND_SIGN_FAILED. Each response uses the request's XSuccess URL.
	private void clearAndExit() { 
		 
		final Uri safeUri;
		
		if (Util.isUrlScheme) {
			UrlSchemeRespFormat urlSchemeRespFormat = new UrlSchemeRespFormat();
			if(sendSuccess) {
				if(isSignatureUpload) {
					safeUri = urlSchemeRespFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
				} else {
					safeUri = urlSchemeRespFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.SIGNATURE_UPLOAD_FAILED, Util.urlSchemeRequest.getXSuccess());
				}			
			} else {
				if(isSignatureUpload) {
					safeUri = urlSchemeRespFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.EMAIL_FAILED, Util.urlSchemeRequest.getXSuccess());
				} else {
					safeUri = urlSchemeRespFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.EMAIL_AND_SIGN_FAILED, Util.urlSchemeRequest.getXSuccess());
				}
			}
			// The response is built and sent before Util.currentTranObj is set to null, since
			// building it reads that object.
			sendResponse(safeUri);			
			Util.currentTranItems = null;
			Util.currentTranObj = null;
			Util.multipleProdTotal = 0.0;
			Util.sglCurrentTranItems = null;
			Util.isUrlScheme = false;

			SaleTranItems saleTrans = new SaleTranItems(mContext);
			saleTrans.deleteAllCurrentTranData("");
		} else {
			Util.currentTranItems = null;
			Util.currentTranObj = null;
			Util.multipleProdTotal = 0.0;
			Util.sglCurrentTranItems = null;
			Util.isUrlScheme = false;

			SaleTranItems saleTrans = new SaleTranItems(mContext);
			saleTrans.deleteAllCurrentTranData("");
			// Only this branch finishes the activity; the URL-scheme branch ends after starting
			// the response intent.
			finish();
		}
	} 
	
	// Opens the response URI with ACTION_VIEW; if no installed app handles it, startActivity
	// throws and the catch shows the receiver-not-found dialog.
	private void sendResponse(final Uri safeUri) { 
		try {
			Log.i("", safeUri.toString());
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, safeUri);   
	        // CLEAR_TOP removes activities above the target when it is already in the task.
	        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(sendIntent);

		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");				 
			alert.setNegativeButton("Ok",new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// close alert box						
						}
					});
			alert.show();
		}

	}

	// Sends the merchant copy off the UI thread, while the progress dialog and all follow-up
	// dialogs run on the UI thread through onProgressUpdate and onPostExecute.
	class SendEmailAsyncTask extends AsyncTask<Void, Void, Boolean> {

		public SendEmailAsyncTask() {

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			Log.d("Dev", "Im in onProgressUpdate()");

			mProgressDialog = new ProgressDialog(ReceiptActivity.this);						
			mProgressDialog.setTitle("Email");
			mProgressDialog.setMessage("Sending..");
			mProgressDialog.show();
			
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// status stays false for every caught exception, so any failure reaches onPostExecute
			// as false.
			Boolean status = false;

			Log.v("", "Send to Merchant");
			
			try {
				// publishProgress makes onProgressUpdate show the progress dialog on the UI thread
				// before the blocking send starts.
				publishProgress();
				status = mail.send();
			} catch (AuthenticationFailedException e) {
				Log.e(SendEmailAsyncTask.class.getName(),"Authentication Failed");
				e.printStackTrace();
			} catch (MessagingException e) {
				Log.e(SendEmailAsyncTask.class.getName(),"Message Sending Failed");
				e.printStackTrace();
		
			} catch (Exception e) {
				e.printStackTrace();
				status = false;
				
			}

			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (result) {
				// sendSuccess reflects the merchant copy alone.
				sendSuccess = true;
				
				// the merchant copy was sent; now send the customer copy
				isMerchant = false;
				// A fresh Mail takes the place of the merchant one; its recipients are the typed
				// addresses, split the same way as in sendEmailReceipt.
				mail = new Mail(emailProperties.getUsername(),emailProperties.getPassword());
				mail.setFrom(emailProperties.getSender());
				subject = emailProperties.getSubject() + " ( MPAY Ref No: "
						+ Util.currentTranObj.getmTrxId() + " )";
				mail.setSubject(subject);

				MasterTrans masterTranDB = new MasterTrans(mContext);
				
				SaleTranItems saleTranObj = new SaleTranItems(mContext);
				ArrayList<SaleTranItems> saleTranDetails = new ArrayList<SaleTranItems>();
				saleTranDetails = saleTranObj
						.getTranItemDataWithOrderId(Util.currentTranObj
								.getmTrxId());

				String str = mail.getEmailReceiptBody(mContext, isMerchant,
						saleTranDetails, Util.currentTranObj);
				
				mail.setBody(str);
				
				String text = edtEmailAdd.getText().toString();
				String receiver[] = text.replaceAll("\\s+", "").split(",");

				// The raw typed text, whitespace included, is stored as this transaction's receipt
				// email.
				masterTranDB.updateMasterTransReceiptEmail(Util.currentTranObj.getmTrxId(), edtEmailAdd.getText().toString());
				mail.setTo(receiver);
				Log.v("", "Send to Customer");
				
				// The final local keeps the customer message fixed even if the mail field is
				// reassigned later.
				final Mail customerMail = mail;
				// The customer copy goes out off the UI thread, as the merchant copy does.
				AsyncTask.execute(new Runnable() {
					public void run() {
						try {
							customerMail.send();
						} catch (AuthenticationFailedException e) {
							Log.e(SendEmailAsyncTask.class.getName(),"Authentication Failed");
							e.printStackTrace();
						} catch (MessagingException e) {
							Log.e(SendEmailAsyncTask.class.getName(),"Message Sending Failed");
							e.printStackTrace();
			
						} catch (Exception e) {
							e.printStackTrace();
					
						}
					}
				});
				// The delivered dialog shows at once, without waiting for the customer copy to
				// finish.
				deliveredAlert.show();
				
			}
			else if(!result)
			{			
				sendSuccess = false;
				Log.i("","Send Email exception");	
			
				AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptActivity.this);
				alert.setTitle("Sending Failed");
				alert.setMessage("Error in sending receipt. \nDo you want to resend the receipt?");
				// The positive button is labelled No and exits through clearAndExit; the negative
				// button, Yes, only closes the dialog so send can be pressed again.
				alert.setPositiveButton("No",new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								clearAndExit();
							}
						});
												
				alert.setNegativeButton("Yes",new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// close alert box
							}

						});

				alert.show();
							
			}
			
		}

	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a progress dialog from outliving its activity's window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
}

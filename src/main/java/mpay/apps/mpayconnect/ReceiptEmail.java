/*
 * Runs the e-receipt screen shown after a payment: the user may type email addresses and, where
 * the field is shown, a phone number, and either button sends the receipt. sendMerchantEmail saves
 * a send status, maps the stored transaction codes to a label and posts a JSON request through
 * ConnectUtil. On a "00" reply it saves the address, resends receipts still marked "01", confirms
 * and may open an SMS app. Other methods send mail directly through Mail on background threads, or
 * a text through SmsManager. Every path reads the static Util.currentTranObj, and the outcome
 * flags feed clearAndExit, which answers a URL-scheme caller or clears the transaction state and
 * closes.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import mpay.apps.TablePay.BarcodeActivity;
import mpay.apps.email.EmailProperties;
import mpay.apps.email.Mail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

/**
 * Activity holding the receipt form; its fields carry state between the request callbacks, the
 * mail task and the final clearAndExit.
 */
public class ReceiptEmail extends Activity {

	EditText edtPhoneNum, edtEmailAdd;
	TextView tvFinePrint;
	Button btnSendReceipt, btnSkipReceipt;
	/**
	 * Message currently being built or sent; sendEmailReceipt fills it for the merchant and
	 * onPostExecute replaces it with the customer copy.
	 */
	Mail mail;
	Context mContext;
	EmailProperties emailProperties = new EmailProperties();
	String subject = "";
	/**
	 * Selects which body variant getEmailReceiptBody builds; true for the merchant copy, set to
	 * false before the customer copy is built.
	 */
	boolean isMerchant = true;
	/**
	 * Outcome read by clearAndExit to choose the URL-scheme response code; set true only on a "00"
	 * reply or a successful merchant mail.
	 */
	boolean sendSuccess = false;
	/**
	 * Built by sendEmailReceipt and shown by SendEmailAsyncTask.onPostExecute after the merchant
	 * copy succeeds.
	 */
	AlertDialog.Builder deliveredAlert;
	/**
	 * Taken from the optional "signatureStatus" intent extra; clearAndExit combines it with
	 * sendSuccess to pick the response code.
	 */
	boolean isSignatureUpload = false;
	byte[] bitmapData = null;
	/**
	 * Progress dialog for the web-service request paths; each caller dismisses any showing
	 * instance before creating a new one so only one is on screen.
	 */
	ProgressDialog mProgress;
	/**
	 * Separate progress dialog owned by SendEmailAsyncTask while the merchant mail is being sent.
	 */
	private ProgressDialog mProgressDialog;


	/**
	 * Orientation is fixed from the landscape resource flag before super.onCreate, so the layout
	 * is inflated once in the final orientation.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("","Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			Log.i("","Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);

		mContext = getApplicationContext();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("E-Receipt");
		actionBar.setDisplayHomeAsUpEnabled(false);

		tvFinePrint = (TextView) findViewById(R.id.tvFinePrint);
		btnSkipReceipt = (Button) findViewById(R.id.btnSkipReceipt);
		// Skip and Send both run the same sendMerchantEmail path; an empty email field is sent as
		// an empty cardholder_email.
		btnSkipReceipt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMerchantEmail();
			}
		});

		btnSendReceipt = (Button) findViewById(R.id.btnSendReceipt);
		btnSendReceipt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMerchantEmail();
			}
		});

		edtPhoneNum = (EditText) findViewById(R.id.edtPhoneNo);
		edtEmailAdd = (EditText) findViewById(R.id.edtEmailAddr);

		// For isAlipay() transactions the phone field and fine print are hidden, so every later
		// isShown() check on the phone field is false and no SMS step runs.
		if (!Util.currentTranObj.isAlipay()) {

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Without a SIM the phone field is disabled and greyed out; it stays shown but can't
			// be filled, so its text remains empty and the SMS step is skipped.
			if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				edtPhoneNum.setEnabled(false);
				edtPhoneNum.setFocusable(false);
				edtPhoneNum.setFocusableInTouchMode(false);
				edtPhoneNum.setClickable(false);
				edtPhoneNum.setBackgroundResource(R.drawable.round_corner_all_ten_disable);
			}
		}else{
			tvFinePrint.setVisibility(View.GONE);
			edtPhoneNum.setVisibility(View.GONE);
		}
		Bundle bundle = getIntent().getExtras();
		
		// A URL-scheme request can supply the receipt address, which pre-fills the email field for
		// the user to confirm or edit.
		if(Util.isUrlScheme && Util.urlSchemeRequest.getReceiptMail()!=null && !Util.urlSchemeRequest.getReceiptMail().toString().isEmpty()) {
			edtEmailAdd.setText(Util.urlSchemeRequest.getReceiptMail());
		}
		
		// Caps the phone number at 11 characters as it is typed.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(11);
		edtPhoneNum.setFilters(FilterArray);

		if(bundle!=null && bundle.containsKey("signatureStatus"))
			isSignatureUpload = bundle.getBoolean("signatureStatus");

	}

	/**
	 * The one outstanding web-service request; starting a new request cancels the held one, and
	 * the callbacks compare against this field to ignore stale or cancelled replies.
	 */
	private ConnectUtil QueryReq = null;

	/**
	 * Dismisses the request progress dialog and, unless the activity is already finishing, shows a
	 * non-cancelable confirmation whose OK runs clearAndExit.
	 */
	private void sendSuccess() {

		if(mProgress!=null && mProgress.isShowing())
			mProgress.dismiss();

		if (!isFinishing()){
			AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
			alert.setCancelable(false);
			alert.setMessage("E-Receipt delivered");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {
					clearAndExit();
				}
			});
			alert.show();
		}
	}

	/**
	 * The positive button carries "No" and the negative "Yes". "No" still offers the SMS app when
	 * a phone number was typed, otherwise exits; "Yes" retries through sendMerchantEmail whichever
	 * request failed.
	 */
	private void sendFailed() {

		if(mProgress!=null && mProgress.isShowing())
			mProgress.dismiss();

		AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
		alert.setCancelable(false);
		alert.setMessage("E-Receipt failed to send. Do you want to retry?");
		alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
				if (edtPhoneNum.isShown() && !(edtPhoneNum.getText().toString().isEmpty()))
					sendSMSIntent();
				else
					clearAndExit();
			}
		});
		alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {

				sendMerchantEmail();
			}
		});
		alert.show();
	}

	/**
	 * Posts the plain receipt request (transaction id, both addresses, type label) with 90-second
	 * timeouts. Any non-"00" reply, exception or null body shows the retry dialog; a cancelled
	 * request is ignored so a replaced request can't raise a stale dialog.
	 */
	private void IONSendEmail(String mTrxId,String merchantEmail,String customerEmail,String salesType){
		Log.i("ReceiptEmail", "ION SEND RECEIPT");
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.alipayServiceURLCr);
		Log.i("ReceiptEmail", "URL IS "+urlString);
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("mastertrxid", mTrxId);
		jsonObj.addProperty("merchant_email", merchantEmail == null ? "" :merchantEmail);
		jsonObj.addProperty("cardholder_email", customerEmail==null ? "" : customerEmail);
		jsonObj.addProperty("transaction_type", salesType);

		Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());

		if(QueryReq!=null){
			QueryReq.cancel();
			QueryReq = null;
		}

		QueryReq = new ConnectUtil()
				.with(getApplicationContext())
				.load(urlString)
				.setTimeout(90000,90000)
				.setJsonObjectBody(jsonObj)
				.asJsonObject()
				.setCallback(new ConnectUtilCallback() {
					@Override
					public void onCompleted(Exception e, Object obj) {
						if (QueryReq == null){
							sendFailed();
						}
						else if(QueryReq.isCancelled()){
						}
						else if (e != null) {
							e.printStackTrace();
							sendFailed();
						}
						else if(obj == null)
						{
							sendFailed();
						}
						else{
							JsonObject result=(JsonObject) obj;
							Log.i("Receipt Email", result.toString());

							// The reply's JSON element is stringified, so a string code arrives
							// quoted, for example "\"00\"", and the quotes are stripped before
							// comparing.
							if(result.get("response_code").toString().replace("\"", "").equals("00")){
								sendSuccess = true;
								sendSuccess();
								Util.currentTranObj.setReceiptEmail(edtEmailAdd.getText().toString().replaceAll("\\s+",""));
								new MasterTrans(getApplicationContext()).updateMasterTransData(Util.currentTranObj);
								if (edtPhoneNum.isShown() && !(edtPhoneNum.getText().toString().isEmpty())){
									sendSMSIntent();
								}
							}
							else{
								sendSuccess = false;
								sendFailed();
							}

						}
					}
				})
				.execute();
	}

	/**
	 * Resends one earlier receipt. The request is built like IONSendMerchantEmail's but from
	 * tranData, and the callback only reacts to a "00" reply, marking that transaction "00" and
	 * saving it. Every failure is silent, so the row keeps its "01" status and is picked up again
	 * after a later successful send.
	 */
	private void IONSendPreviousFailedEmail(String mTrxId,String merchantEmail,String customerEmail,String salesType,final MasterTrans tranData){
		Log.i("ReceiptEmail", "ION IONSendPreviousFailedEmail RECEIPT");
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.alipayServiceURLCr);
		Log.i("ReceiptEmail", "URL IS "+urlString);
		JsonObject jsonObj = new JsonObject();
		if(tranData.getPaymentProfileID()!=null){
			// The checksum input concatenates "QR", transaction id, type label, profile id, both
			// addresses and a fixed suffix; genSecureHash turns it into 64 uppercase hex
			// characters.
			String checkSum = "QR"+mTrxId+salesType+tranData.getPaymentProfileID()+merchantEmail+customerEmail+"sendMdexReceipt";
			String checkSumHash = genSecureHash("SHA-256", checkSum);
			jsonObj.addProperty("type", "QR");
			jsonObj.addProperty("merchant_email", merchantEmail == null ? "" : merchantEmail);
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("transaction_type", salesType);
			jsonObj.addProperty("cardholder_email", customerEmail==null ? "" : customerEmail);
			jsonObj.addProperty("pymt_profile_id", tranData.getPaymentProfileID());
			jsonObj.addProperty("checksum", checkSumHash);

			Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());
		}else{
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("merchant_email", merchantEmail == null ? "" : merchantEmail);
			jsonObj.addProperty("cardholder_email", customerEmail==null ? "" : customerEmail);
			jsonObj.addProperty("transaction_type", salesType);

			Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());
		}

		// Any request still held in QueryReq is cancelled before this one takes its place.
		if(QueryReq!=null){
			QueryReq.cancel();
			QueryReq = null;
		}

		// Final copy so the anonymous callback can update this particular transaction after the
		// method returns.
		final MasterTrans emailTran = tranData;

        QueryReq = new ConnectUtil()
                .with(getApplicationContext())
                .load(urlString)
				.setTimeout(90000,90000)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object obj) {
                        if (QueryReq == null){

                        }
                        else if(QueryReq.isCancelled()){
                        }
                        else if (e != null) {
                            e.printStackTrace();
                        }
                        else if(obj == null){

                        }else{
                            JsonObject result = (JsonObject)obj;
                            Log.i("Receipt Email", result.toString());

                            if(result.get("response_code").toString().replace("\"", "").equals("00")){
                                emailTran.setSendEmailStatus("00");
                                Log.i("ReceiptEmail", "Status is = "+emailTran.getSendEmailStatus());

								new MasterTrans(getApplicationContext()).updateMasterTransData(emailTran);
                            }

                        }
                    }
                })
                .execute();
	}

	/**
	 * Main send path used by both buttons. Transactions with a payment profile id get the extra
	 * type, profile id and checksum fields; others get the four basic fields. Replies go through
	 * the same null, cancelled, error and response-code checks as IONSendEmail.
	 */
	private void IONSendMerchantEmail(String mTrxId,String merchantEmail,String customerEmail,String salesType){
		Log.i("ReceiptEmail", "ION IONSendMerchantEmail RECEIPT");
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.alipayServiceURLCr);
		Log.i("ReceiptEmail", "URL IS "+urlString);
		JsonObject jsonObj = new JsonObject();
		if(Util.currentTranObj.getPaymentProfileID()!=null){
			String checkSum = "QR"+mTrxId+salesType+Util.currentTranObj.getPaymentProfileID()+merchantEmail+customerEmail+"sendMdexReceipt";
			String checkSumHash = genSecureHash("SHA-256", checkSum);
			jsonObj.addProperty("type", "QR");
			jsonObj.addProperty("merchant_email", merchantEmail == null ? "" : merchantEmail);
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("transaction_type", salesType);
			jsonObj.addProperty("cardholder_email", customerEmail==null ? "" : customerEmail);
			jsonObj.addProperty("pymt_profile_id", Util.currentTranObj.getPaymentProfileID());
			jsonObj.addProperty("checksum", checkSumHash);

			Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());
		}else{
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("merchant_email", merchantEmail == null ? "" : merchantEmail);
			jsonObj.addProperty("cardholder_email", customerEmail==null ? "" : customerEmail);
			jsonObj.addProperty("transaction_type", salesType);

			Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());

		}

		if(QueryReq!=null){
			QueryReq.cancel();
			QueryReq = null;
		}

		QueryReq = new ConnectUtil()
				.with(getApplicationContext())
				.load(urlString)
				.setTimeout(90000,90000)
				.setJsonObjectBody(jsonObj)
				.asJsonObject()
				.setCallback(new ConnectUtilCallback() {
					@Override
					public void onCompleted(Exception e, Object obj) {
						if (QueryReq == null){
							sendFailed();
						}
						else if(QueryReq.isCancelled()){
						}
						else if (e != null) {
							e.printStackTrace();
							sendFailed();
						}
						else if(obj == null)
						{
							sendFailed();
						}
						else{
							JsonObject result= (JsonObject) obj;
							Log.i("Receipt Email", result.toString());

							if(result.get("response_code").toString().replace("\"", "").equals("00")){

								// The current transaction is marked "00" and saved before the
								// query for "01" rows runs, so the query is made after this
								// transaction's new status is stored.
								Util.currentTranObj.setSendEmailStatus("00");
								sendSuccess = true;
								Util.currentTranObj.setReceiptEmail(edtEmailAdd.getText().toString().replaceAll("\\s+",""));
								new MasterTrans(getApplicationContext()).updateMasterTransData(Util.currentTranObj);

								//resend receipts of transactions whose earlier send failed
								List<MasterTrans> transList = new MasterTrans(getApplicationContext()).getTransactionWithSendEmailStatus("01");

								for (MasterTrans tranData : transList) {
									sendPreviousFailedEmail(tranData);
								}

								// The confirmation is shown after the resends are started; resend
								// replies arrive later and never change this dialog.
								sendSuccess();

								// The SMS app is opened on top of the confirmation; the user
								// returns to its OK button afterwards.
								if (edtPhoneNum.isShown() && !(edtPhoneNum.getText().toString().isEmpty())){
									sendSMSIntent();
								}
							}
							else{
								sendSuccess = false;
								sendFailed();
							}

						}
					}
				})
				.execute();
	}

	/**
	 * Overridden without calling super, so the back key does nothing and the screen is left
	 * through the dialogs and clearAndExit.
	 */
	public void onBackPressed()
	{
	}

	/**
	 * Demo mode skips the network and goes straight to the confirmation. Otherwise maps the
	 * transaction to a type label per wallet kind and sends through IONSendEmail. A
	 * getTranNameType() above zero that matches none of the known kinds exits without sending.
	 */
	public void sendReceiptConditions()
	{
		if(Util.isDemo)
			sendSuccess();
		else
		{
			if(mProgress!=null && mProgress.isShowing())
				mProgress.dismiss();

			mProgress = new ProgressDialog(this);
			mProgress.setTitle("Send E-Receipt");
			mProgress.setMessage("Sending...");
			mProgress.show();
			mProgress.setCancelable(false);
			mProgress.setCanceledOnTouchOutside(false);

			// Uses the first stored merchant row; its address is sent as merchant_email.
			Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
			String customerEmail = edtEmailAdd.getText().toString().trim();

			String mTrxId ="";
			String tranxType = "";
			String tranxSubType = "";
			if(Util.currentTranObj!=null){
				mTrxId = Util.currentTranObj.getmTrxId();

				if (Util.currentTranObj.getTranNameType() > 0) {

					// A redeem (0200) or award (001) is sent as SALE with sub-type 00 and as VOID
					// with sub-type 02.
					if (Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY
							|| Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD)
					{
						if ((Util.currentTranObj.getTranType().equals("0200") || Util.currentTranObj.getTranType().equals("001"))
								&& Util.currentTranObj.getSubType().equals("00")){
							tranxType = "SALE";

						}else if((Util.currentTranObj.getTranType().equals("0200") || Util.currentTranObj.getTranType().equals("001")) && Util.currentTranObj.getSubType().equals("02")){
							tranxType = "VOID";

						}
					}
					else if (Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_WECHAT)
					{
						// Starts at the sale label and is overridden for a void (0200 with 02 or
						// 42) or a refund (0200 with 32).
						tranxType = "MICROPAY-SALE";

						if (Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42")) || Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getTranType().equals("00"))
						{
							tranxType = "MICROPAY-REVOKED";
						}else if (Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32"))
						{
							tranxType = "MICROPAY-REFUND";
						}
					}
					else if (Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_BOOST)
					{
					  	// Sale label by default, replaced by VOID for 0200 with sub-type 02 or 42.
					  	tranxType = "PAYMENT";

						if (Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42")) || Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getTranType().equals("00"))
						{
							tranxType = "VOID";
						}
					}
					else if (Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER)
					{
						tranxType = "REDEEM";
					}
					else{
						clearAndExit();
						return;
					}

				}else if(Util.currentTranObj.isAlipay()){

					// The isAlipay() branch follows the same pattern with its own labels: sale by
					// default, void for 0200 with 02 or 42, refund for 0200 with 32.
					tranxType = "Alipay-Sales";
					if (Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42"))	|| Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getTranType().equals("00")){
						tranxType = "ALIPAY-VOID";
					}else if(Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32")){
						tranxType = "ALIPAY-REFUND";
					}
				}
				else{

					// Card transactions map code pairs to labels; a pair with no match is sent as
					// the raw transaction code, e.g. 0200 with sub-type 99 goes out as "0200".
					tranxType = Util.currentTranObj.getTranType();
					tranxSubType = Util.currentTranObj.getSubType();


					if (tranxType.equals("0200") && tranxSubType.equals("00")){
						tranxType = "SALE";
					}
					else if(tranxType.equals("0200") && (tranxSubType.equals("02") || tranxSubType.equals("42"))){
						tranxType = "VOID";
					}
					else if(tranxType.equals("0100") && tranxSubType.equals("00")){
						tranxType = "PREAUTH";
					}
					else if(tranxType.equals("0200") && tranxSubType.equals("32")){
						tranxType = "REFUND";
					}
					else if(tranxType.equals("0400") && tranxSubType.equals("00")){
						tranxType = "REVERSAL";
					}
				}


				IONSendEmail(mTrxId, merchantObj.getEmail(), customerEmail, tranxType);

			}else{
				clearAndExit();
				return;
			}
		}
	}

	/**
	 * Marks the send status ("00" on the three flagged terminal kinds, "01" elsewhere) and saves
	 * it before the request, so a receipt whose request fails keeps "01" and is retried after a
	 * later success. Then maps the codes to a label and calls IONSendMerchantEmail.
	 */
	public void sendMerchantEmail()
	{
		if(Util.isDemo)
			sendSuccess();
		else
		{
			if(Util.isWizarPOSTerminal) {
				Util.currentTranObj.setSendEmailStatus("00");
			}
			else if(Util.isHDXPOSTerminal) {
				Util.currentTranObj.setSendEmailStatus("00");
			}else if(Util.isNewlandTerminal) {
				Util.currentTranObj.setSendEmailStatus("00");
			}
			else {
				Util.currentTranObj.setSendEmailStatus("01");
			}
			String customerEmail = edtEmailAdd.getText().toString().trim();
			new MasterTrans(getApplicationContext()).updateMasterTransData(Util.currentTranObj);
			if(mProgress!=null && mProgress.isShowing())
				mProgress.dismiss();

			mProgress = new ProgressDialog(this);
			mProgress.setTitle("Send E-Receipt");
			mProgress.setMessage("Sending...");
			mProgress.show();
			mProgress.setCancelable(false);
			mProgress.setCanceledOnTouchOutside(false);

			Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);

			String mTrxId ="";
			String tranxType = "";
			String tranxSubType = "";
			if(Util.currentTranObj!=null){
				mTrxId = Util.currentTranObj.getmTrxId();
				tranxType = Util.currentTranObj.getTranType();
				tranxSubType = Util.currentTranObj.getSubType();

				// Worked cases: 0200/32 gives REFUND, 0100/00 gives PREAUTH, 0400/00 falls through
				// to REVERSAL, and any other pair, such as 0200/00, becomes SALE.
				if (Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42")) || Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getTranType().equals("00"))
				{
					tranxType = "VOID";
				}
				else if (Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32"))
				{
					tranxType = "REFUND";
				}
				else if (tranxType.equals("0100") && tranxSubType.equals("00")){
					tranxType = "PREAUTH";
				}else if (tranxType.equals("0200") && tranxSubType.equals("32")){
					tranxType = "REFUND";
				}else if (tranxType.equals("0400") && tranxSubType.equals("00")){
					tranxType = "REVERSAL";
				}
				else{
					tranxType = "SALE";
				}

				IONSendMerchantEmail(mTrxId, merchantObj.getEmail(), customerEmail, tranxType);

			}else{
				clearAndExit();
				return;
			}

		}
	}

	/**
	 * Rebuilds the request for a stored transaction whose earlier send failed, using its saved
	 * receipt address or "" when none was saved. The type mapping matches sendMerchantEmail's, so
	 * the resend carries the same label the first attempt would have.
	 */
	public void sendPreviousFailedEmail(MasterTrans tranData)
	{
		tranData.setSendEmailStatus("01");
		String customerEmail = "";
		Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		if(tranData.getReceiptEmail()!=null)
		{
			customerEmail=tranData.getReceiptEmail();
		}


		String mTrxId ="";
		String tranxType = "";
		String tranxSubType = "";
		if(tranData!=null){
			mTrxId = tranData.getmTrxId();
			tranxType = tranData.getTranType();
			tranxSubType = tranData.getSubType();

			if (tranData.getTranType().equals("0200") && (tranData.getSubType().equals("02") || tranData.getSubType().equals("42")) || tranData.getTranType().equals("0400") && tranData.getTranType().equals("00"))
			{
				tranxType = "VOID";
			}
			else if (tranData.getTranType().equals("0200") && tranData.getSubType().equals("32"))
			{
				tranxType = "REFUND";
			}
			else if (tranxType.equals("0100") && tranxSubType.equals("00")){
				tranxType = "PREAUTH";
			}else if (tranxType.equals("0200") && tranxSubType.equals("32")){
				tranxType = "REFUND";
			}else if (tranxType.equals("0400") && tranxSubType.equals("00")){
				tranxType = "REVERSAL";
			}
			else{
				tranxType = "SALE";
			}
			IONSendPreviousFailedEmail(mTrxId, merchantObj.getEmail(), customerEmail, tranxType, tranData);

		}

	}


	/**
	 * Opens the user's SMS app with a prefilled message rather than sending directly. The total
	 * adds amount, other amount and cash back, and String.valueOf prints it unpadded, so 12.5
	 * appears as "12.5". Only sale 0200/00 reads "charged"; every other pair reads "returned".
	 */
	public void sendSMSIntent(){

		Log.i("ReceiptEmail", "sendSMSIntent");

		String phoneNo = edtPhoneNum.getText().toString();
		double totalAmount = Util.currentTranObj.getAmount() + Util.currentTranObj.getAmountOther() + Util.currentTranObj.getCashBack();

		String tranType ;
		if (Util.currentTranObj.getSubType().equalsIgnoreCase("00") && Util.currentTranObj.getTranType().equalsIgnoreCase("0200"))
			tranType = "charged";
		else
			tranType = "returned";

		String smsMessage = null;
		// Profile-id transactions name the wallet from getTransChannel(); card transactions name
		// the last four digits of the masked card number.
		if (Util.currentTranObj.getPaymentProfileID() != null)
		{
			String qrChannel = Util.currentTranObj.getTransChannel();

			Merchant merchantDB = new Merchant(mContext);
			ArrayList<Merchant> merchantDetails = merchantDB.getMerchantData();
			String companyName = merchantDetails.get(0).getCompanyName();

			String AmountTotal = String.valueOf(totalAmount);
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String ActualDate = df.format(Util.currentTranObj.getSaleDateTime());

			smsMessage = "Paylane e-Receipt " + AmountTotal + " was " + tranType + " to your " + qrChannel + " Wallet at " + companyName + " on " + ActualDate;

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.setData(Uri.parse("smsto:" + phoneNo));  // This ensures only SMS apps respond
			intent.putExtra("sms_body", smsMessage);
			Log.i("ReceiptEmail", "Send Intent: " + intent.resolveActivity(getPackageManager()));

			// resolveActivity is checked first because startActivity throws when no app handles
			// the smsto: URI; in that case the user is told and the screen exits.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setCancelable(false);
				alert.setMessage("Unable to find default app for sending SMS!");
				alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearAndExit();
					}
				});
				alert.show();
			}
		}
		else
		{
			// Takes the last four characters, e.g. a 16-character masked number gives
			// substring(12, 16); the masked number needs at least four characters.
			String maskedCardNumber = Util.currentTranObj.getMaskedCardNo().substring(Util.currentTranObj.getMaskedCardNo().length() - 4, Util.currentTranObj.getMaskedCardNo().length());

			ArrayList<Merchant> merchantDetails = new Merchant(mContext).getMerchantData();
			String companyName = merchantDetails.get(0).getCompanyName();

			String AmountTotal = String.valueOf(totalAmount);
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String ActualDate = df.format(Util.currentTranObj.getSaleDateTime());

			smsMessage = "Paylane e-Receipt " + AmountTotal + " was " + tranType + " to your card ending " + maskedCardNumber + " at " + companyName + " on " + ActualDate;

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.setData(Uri.parse("smsto:" + phoneNo));  // This ensures only SMS apps respond
			intent.putExtra("sms_body", smsMessage);
			Log.i("ReceiptEmail", "Send Intent: " + intent.resolveActivity(getPackageManager()));

			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setCancelable(false);
				alert.setMessage("Unable to find default app for sending SMS!");
				alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearAndExit();
					}
				});
				alert.show();
			}
		}
	}

	/**
	 * Sends the text directly through SmsManager. A "sent" broadcast with RESULT_OK continues to
	 * sendEmailReceipt and any listed error opens the retry alert; a "delivered" broadcast shows a
	 * success alert. Sub-type "00" reads as charged; any other reads as voided with a minus sign.
	 */
	public void sendSMSReceipt()
	{
		String SENT = "sent";
		String DELIVERED = "delivered";
		String phoneNo = edtPhoneNum.getText().toString();
		double totalAmount = Util.currentTranObj.getAmount() + Util.currentTranObj.getAmountOther() + Util.currentTranObj.getCashBack();
		String maskedCardNumber = Util.currentTranObj.getMaskedCardNo().substring(Util.currentTranObj.getMaskedCardNo().length() - 4, Util.currentTranObj.getMaskedCardNo().length());
		ArrayList<Merchant> merchantDetails = new ArrayList<Merchant>();
		merchantDetails = new Merchant(mContext).getMerchantData();
		String companyName = merchantDetails.get(0).getCompanyName();
		// The currency name comes from the first bank row returned for "A".
		Bank bank = new Bank(mContext).getBankData("A").get(0);
		// Two-decimal formatting, so 12.5 appears as "12.50", unlike the unpadded total in
		// sendSMSIntent.
		String AmountTotal = String.format("%.2f", totalAmount);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String ActualDate = df.format(Util.currentTranObj.getSaleDateTime());

		String smsMessage;
		if (Util.currentTranObj.getSubType().equals("00"))
			smsMessage = "RM 0.00 Paylane e-Receipt " + bank.getCurrencyName() + " " + AmountTotal + " was charged to your card ending " + maskedCardNumber + " at " + companyName + " on " + ActualDate ;
		else
			smsMessage = "RM 0.00 Paylane e-Receipt " + bank.getCurrencyName() + " -" + AmountTotal + " was voided to your card ending " + maskedCardNumber + " at " + companyName + " on " + ActualDate ;

		try
		{
			Intent sentIntent = new Intent(SENT);
			// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; they stay distinct
			// because their actions differ.
			PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Intent deliveryIntent = new Intent(DELIVERED);
			PendingIntent deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0, deliveryIntent,PendingIntent.FLAG_UPDATE_CURRENT);

			// Registered before sendTextMessage so the result broadcast can't arrive before a
			// receiver exists.
			registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					switch(getResultCode())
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

			registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
					alert.setTitle("Success!");
					alert.setMessage("SMS Sent Successful!");
					alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {


						}
					});
					alert.show();
				}

			}, new IntentFilter(DELIVERED));

			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNo, null, smsMessage, sentPI, deliverPI);
		}
		catch(Exception ex)
		{
			// Any failure building or sending the text is shown as a toast and no retry dialog
			// appears.
			Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * The positive button carries "No" and exits; the negative "Yes" only clears the phone field
	 * so a corrected number can be typed and sent again.
	 */
	public void showErrorAlert()
	{
		if(mProgress!=null && mProgress.isShowing())
			mProgress.dismiss();

		AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
		alert.setTitle("Error");
		alert.setMessage("SMS Sent Failed! Do you want to retry?");
		alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
				clearAndExit();

			}
		});
		alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {

				edtPhoneNum.setText("");
			}
		});
		alert.show();
	}

	/**
	 * Builds the merchant copy and validates the customer addresses before sending. When online,
	 * invalid addresses show an error and stay on screen; an empty field or valid addresses start
	 * SendEmailAsyncTask. When offline it exits at once, leaving sendSuccess unchanged.
	 */
	public void sendEmailReceipt()
	{
		boolean validEmail = false;
		boolean emailAddIsEmpty = false;
		int counter = 0;

		mail = new Mail(emailProperties.getUsername(), emailProperties.getPassword());

		ArrayList<Merchant> merchantDetails = new Merchant(getApplicationContext()).getMerchantData();
		SaleTranItems saleTranObj = new SaleTranItems(mContext);
		ArrayList<SaleTranItems> saleTranDetails = saleTranObj.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());
		String[] merchantEmail = new String[1];

		merchantEmail[0] = merchantDetails.get(0).getEmail();

		mail.setTo(merchantEmail);

		// The bundled image is compressed to JPEG at quality 100 and its bytes kept in bitmapData.
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.powerby);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		bitmapData = stream.toByteArray();

		String emailBody = mail.getEmailReceiptBody(mContext, isMerchant, saleTranDetails, Util.currentTranObj);

		mail.setFrom(emailProperties.getSender());
		subject = emailProperties.getSubject() + " ( PAYLANE Ref No: " + Util.currentTranObj.getmTrxId()
				+ " )";
		mail.setSubject(subject);
		mail.setBody(emailBody);

		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if(edtEmailAdd.getText().toString().length() <= 0)
		{
			emailAddIsEmpty = true;
		}
		else
		{
			String[] email = edtEmailAdd.getText().toString().replaceAll("\\s+","").split(",");

			for(int i=0; i<email.length; i++)
			{
				if(email[i].matches(emailPattern))
				{
					counter++;
				}
			}

			if(counter == email.length)
			{
				validEmail = true;
				Util.currentTranObj.setReceiptEmail(edtEmailAdd.getText().toString().replaceAll("\\s+",""));
			}
		}

		if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()){

			if( !validEmail && !emailAddIsEmpty )
			{
				Log.i("","Send Button Action with incorrect email");

				if(mProgress!=null && mProgress.isShowing())
					mProgress.dismiss();

				AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
				alert.setTitle("Error");
				alert.setMessage("Invalid Email Address Format.");
				alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {

					}
				});
				alert.show();
			}
			else
			{
				Log.i("","Send Button Action with email provided");

				// The delivered dialog is built here and shown by onPostExecute once the merchant
				// copy has been sent; it sets sendSuccess from the result.
				new SendEmailAsyncTask().execute();							


				// The progress dialog is dismissed before the task finishes; the task shows its
				// own dialog through onProgressUpdate.
				if(mProgress!=null && mProgress.isShowing())
					mProgress.dismiss();


				// onPostExecute runs on this UI thread only after this method returns, so
				// deliveredAlert is always assigned before the task can show it.
				AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
				alert.setCancelable(false);
				if(edtEmailAdd.getText().length() > 0)
				{
					// The message lists the merchant address and the raw text typed in the field.
					alert.setMessage("eReceipt delivered to\n" + merchantEmail[0] + ",\n" + edtEmailAdd.getText().toString());

				}
				else
				{
					alert.setMessage("eReceipt delivered to\n" + merchantEmail[0]);

				}
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
						clearAndExit();
					}
				});
				deliveredAlert = alert;
			}

		}
		else{
			Log.i("","Send Button Action with no Internet Connection");

			if(mProgress!=null && mProgress.isShowing())
				mProgress.dismiss();

			clearAndExit();
		}
	}

	/**
	 * Three exits: a URL-scheme caller gets a response URI and the whole task is closed; table-pay
	 * opens the barcode screen and keeps the static transaction state; otherwise the static state
	 * and stored current items are cleared and the screen finishes.
	 */
	private void clearAndExit()
	{
		if(Util.isUrlScheme)
		{
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri;

			if(Util.cvm != 0){
				isSignatureUpload = true;
			}
			isSignatureUpload = true;
			
			// Response code: success with signature gives APPROVED, success without it
			// SIGNATURE_UPLOAD_FAILED, failure with signature EMAIL_FAILED, failure without it
			// EMAIL_AND_SIGN_FAILED.
			if (sendSuccess){
				if(isSignatureUpload){
					responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.APPROVED,Util.urlSchemeRequest.getXSuccess());
				}else{
					responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.SIGNATURE_UPLOAD_FAILED,Util.urlSchemeRequest.getXSuccess());
				}	
			}else{
				if(isSignatureUpload){
					responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.EMAIL_FAILED,Util.urlSchemeRequest.getXSuccess());
				}else{
					responseUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.EMAIL_AND_SIGN_FAILED,Util.urlSchemeRequest.getXSuccess());
				}		
			}


			if(mProgress!=null && mProgress.isShowing())
				mProgress.dismiss();

			// The response is built and sent before Util.currentTranObj is cleared, since
			// sendUrlResponseForPayment reads it.
			sendResponse(responseUri);
			Util.currentTranItems = null;
			Util.currentTranObj = null;
			Util.multipleProdTotal = 0.00;
			Util.sglCurrentTranItems = null;
			Util.isUrlScheme = false;
			new SaleTranItems(mContext).deleteAllCurrentTranData("");
			// finishAffinity closes every activity of this task, so control returns to the app
			// that opened the URL scheme.
			finishAffinity();

		}
		else if (Util.isTablePay)
		{
			// The table-pay path keeps the transaction statics for the barcode screen, whose
			// Confirm clears them.
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			this.finish();
		}
		else
		{
			Util.currentTranItems = null;
			Util.currentTranObj = null;
			Util.multipleProdTotal = 0.00;
			Util.sglCurrentTranItems = null;
			Util.isUrlScheme = false;
			new SaleTranItems(mContext).deleteAllCurrentTranData("");
			this.finish();
		}
	}

	/**
	 * Reports true whenever any active network is known, without checking that it is connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Hands the response URI to the calling app with a VIEW intent; when no app handles it,
	 * startActivity throws and a dialog explains the receiver isn't installed.
	 */
	private void sendResponse(Uri responseUri){
		try {
			Log.i("", responseUri.toString());
			Log.e("PAYLANE TRANS RESPONSE",responseUri.toString());
			Intent sendIntent = new Intent("android.intent.action.VIEW",responseUri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sendIntent);
		} catch (Exception e1) {
			e1.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
			alert.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
	}

	/**
	 * Sends the merchant copy off the UI thread, then on success queues the customer copy and
	 * shows deliveredAlert; a failure offers a resend.
	 */
	class SendEmailAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Void... v)
		{
			super.onProgressUpdate(v);

			Log.d("Dev","Im in onProgressUpdate()");

			mProgressDialog = new ProgressDialog(ReceiptEmail.this);
			mProgressDialog.setTitle("Email");
			mProgressDialog.setMessage("Sending..");
			mProgressDialog.show();
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bool = false;
			Log.v("", "Send to Merchant");
			try {
				// publishProgress runs onProgressUpdate on the UI thread, which shows
				// mProgressDialog while mail.send() blocks here.
				publishProgress();
				// Every exception type collapses to false, so onPostExecute only sees success or
				// failure.
				bool = mail.send();
			} catch (AuthenticationFailedException e) {
				Log.e(SendEmailAsyncTask.class.getName(),
						"Authentication Failed");
				e.printStackTrace();
				bool = false;
			} catch (MessagingException e) {
				Log.e(SendEmailAsyncTask.class.getName(),
						"Message Sending Failed");
				e.printStackTrace();
				bool = false;
			} catch (Exception e) {
				e.printStackTrace();
				bool = false;
			}
			return bool;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(mProgressDialog!=null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			if (result) {

				sendSuccess = true;
				isMerchant = false;
				// A fresh Mail is built for the customer copy so the merchant copy's recipients
				// and body don't carry over.
				mail = new Mail(emailProperties.getUsername(),emailProperties.getPassword());
				mail.setFrom(emailProperties.getSender());
				subject = emailProperties.getSubject()+ " ( PAYLANE Ref No: "  + Util.currentTranObj.getmTrxId()+ " )";
				mail.setSubject(subject);

				MasterTrans masterTranDB = new MasterTrans(mContext);

				SaleTranItems saleTranObj = new SaleTranItems(mContext);
				ArrayList<SaleTranItems> saleTranDetails  = new ArrayList<SaleTranItems>();
				saleTranDetails = saleTranObj.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());
				String emailBody = mail.getEmailReceiptBody(mContext,isMerchant, saleTranDetails,Util.currentTranObj);
				mail.setBody(emailBody);

				// An empty field splits into a single empty string, so the recipient array always
				// has at least one entry.
				String[] receiver = edtEmailAdd.getText().toString().replaceAll("\\s+","").split(",");
				// Stores the address text exactly as typed, spaces included, unlike the
				// whitespace-stripped value kept on the transaction object.
				masterTranDB.updateMasterTransReceiptEmail(Util.currentTranObj.getmTrxId(), edtEmailAdd.getText().toString());
				mail.setTo(receiver);
				Log.v("", "Send to Customer");
				final Mail customerMail = mail;
				// The customer copy goes out off the UI thread, as the merchant copy does.
				AsyncTask.execute(new Runnable() {
					public void run() {
						try {
							customerMail.send();
						} catch (AuthenticationFailedException e) {
							Log.e(SendEmailAsyncTask.class.getName(),
									"Authentication Failed");
							e.printStackTrace();
						} catch (MessagingException e) {
							Log.e(SendEmailAsyncTask.class.getName(),
									"Message Sending Failed");
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Shown without waiting for the customer copy; a failure there is only logged and
				// doesn't change sendSuccess.
				deliveredAlert.show();
			} else if(result == false){
				sendSuccess = false;
				Log.i("","Send Email exception");
				AlertDialog.Builder alert = new AlertDialog.Builder(ReceiptEmail.this);
				alert.setTitle("Sending Failed");
				alert.setMessage("Error in sending receipt. \nDo you want to resend the receipt?");
				alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
						clearAndExit();
					}
				});
				// "Yes" just closes the dialog, leaving the form on screen for the user to press a
				// send button again.
				alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {

					}
				});
				alert.show();
			}
		}
	}

	/**
	 * Dismisses any dialog still showing so neither outlives its window when the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		if(mProgressDialog!=null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if(mProgress!=null && mProgress.isShowing())
			mProgress.dismiss();

		super.onDestroy();
	}

	/**
	 * The sixteen uppercase hex digits in order, indexed by a 4-bit value.
	 */
	static final char[] HEX_TABLE = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
		'D', 'E', 'F' };

	/**
	 * Digests the string's ISO-8859-1 bytes with the named algorithm and returns the result as
	 * uppercase hex; SHA-256 yields 32 bytes, i.e. 64 characters.
	 */
	public static String genSecureHash(String mdInstance, String originalString) {
		byte[] ba = null;
		try {
			MessageDigest md = MessageDigest.getInstance(mdInstance);
			ba = md.digest(originalString.getBytes("ISO-8859-1"));
		} catch (Exception e) {

		}

		return hex(ba);
	}

	/**
	 * Each byte becomes two characters, high nibble first. The & 0xf is needed because bytes are
	 * signed: 0xAB is -85, and -85 >> 4 is -6, which masks to 10 and gives 'A', then 0xB gives
	 * 'B'.
	 */
	static String hex(byte[] input) {
		StringBuffer sb = new StringBuffer(input.length * 2);
		for (int i = 0; i < input.length; i++) {
			sb.append(HEX_TABLE[(input[i] >> 4) & 0xf]);
			sb.append(HEX_TABLE[input[i] & 0xf]);
		}
		return sb.toString();
	}


}

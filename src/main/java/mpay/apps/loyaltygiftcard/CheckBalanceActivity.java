/*
 * Runs a loyalty or gift-card balance check. setupData builds a new transaction from the shared
 * Util.currentTranObj and the first stored merchant, then QueryProcessing posts the scanned card
 * number to the check-balance web service. Its callback does one of three things: it shows the
 * failure screen on an exception, reissues the query when no data comes back, or passes the JSON
 * reply to processQueryResponse. That method fills the balance, card and name views or calls
 * TransactionFailed. Pressing "BACK TO POS" writes the built transaction back to
 * Util.currentTranObj, may print a customer receipt, and then clearAndExit wipes the shared Util
 * state and closes the screen.
 */
package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;

public class CheckBalanceActivity extends Activity {
	private static final String TAG = CheckBalanceActivity.class.getName();
	/**
	 * Set to "19" in setupData and sent as pymt_profile_id in every query body.
	 */
	private String paymentProfileID = null;
	/**
	 * Holds the request in flight, so QueryProcessing can cancel it before starting another and
	 * the callback can tell whether its reply still counts.
	 */
	private ConnectUtil QueryReq = null;
	/**
	 * While true, the callback ignores every reply.
	 */
	private boolean isCancelQueryRequest = false;
	private MasterTrans currentTransaction;

	LinearLayout balanceLayout;
	LinearLayout nameLayout;
	LinearLayout statusLayout;
	TextView tvProcessing;
	TextView tvBalance;
	TextView tvCardNo;
	TextView statusMessage;
	TextView tvName;
	ImageView imgProcessDevice;
	ImageView imgProcessing;
	ImageView statusImage;
	AnimationDrawable processAnimation;
	private String currentTransType;
	private String strResponseCode;
	private String strResponseMessage;
	private String scanResult;
	private String preActivity;
	private String currentSubTransType;
	private Button statusButton;
	private Button successButton;
	/**
	 * Becomes true only on a SUCCESS reply, and onClick prints a receipt only when it is true.
	 */
	private boolean isSuccess = false;
	/**
	 * Parses the reply's alipay_pay_time field; a value that fails to parse falls back to the
	 * current time.
	 */
	private SimpleDateFormat generalQuerySDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		setContentView(R.layout.activity_check_balance);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setupData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			clearAndExit();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reads many fields from Util.currentTranObj, so that object must be set before this activity
	 * starts. Then it takes the card and transaction type from the intent and starts the query.
	 */
	private void setupData() {
		// Uses the first merchant row as this terminal's merchant and terminal ids.
		Merchant merchantObj = new Merchant(getApplicationContext())
				.getMerchantData().get(0);
		currentTransaction = new MasterTrans(getApplicationContext());
		currentTransaction.setmTrxId(Util.currentTranObj.getmTrxId());
		currentTransaction.setTranNameType(Util.currentTranObj
				.getTranNameType());
		currentTransaction.setMerchantId(merchantObj.getMerchantId());
		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setSignLocation(Util.currentTranObj
				.getSignLocation());
		currentTransaction.setSaleDateTime(Util.currentTranObj
				.getSaleDateTime());
		currentTransaction.setVoidDateTime(Util.currentTranObj
				.getVoidDateTime());
		currentTransaction.setTranType(Util.currentTranObj.getTranType());
		currentTransaction.setSubType(Util.currentTranObj.getSubType());
		currentTransaction.setAppLabel(Util.currentTranObj.getAppLabel());
		currentTransaction.setResponseCode("XX");
		currentTransaction.setResponseMessage("");
		currentTransaction.setAmount(Util.currentTranObj.getAmount());
		currentTransaction.setAmountOther(Util.currentTranObj.getAmountOther());
		currentTransaction.setCashBack(Util.currentTranObj.getCashBack());
		currentTransaction.setOrderId(Util.currentTranObj.getOrderId());
		currentTransaction.setOriginId(Util.currentTranObj.getOriginId());
		currentTransaction.setReadMode(Util.currentTranObj.getReadMode());
		currentTransaction.setReceiptEmail(Util.currentTranObj
				.getReceiptEmail());
		currentTransaction.setReference(Util.currentTranObj.getReference());
		currentTransaction.setRefNo(Util.currentTranObj.getRefNo());
		currentTransaction.setVoidRefNo(Util.currentTranObj.getVoidRefNo());
		currentTransaction.setTraceNo(Util.currentTranObj.getTraceNo());
		currentTransaction.setTranId(Util.currentTranObj.getTranId());
		currentTransaction.setAlipay(Util.currentTranObj.isAlipay());
		currentTransaction.setUserAccTag(Util.currentTranObj.getUserAccTag());
		currentTransaction.setUserAccID(Util.currentTranObj.getUserAccID());
		currentTransaction.setTranAmount1(Util.currentTranObj.getTranAmount1());
		currentTransaction.setExchangeRate1(Util.currentTranObj
				.getExchangeRate1());
		currentTransaction.setRefNo(Util.currentTranObj.getRefNo());
		// The transaction and sub types copied above are replaced by these fixed values, so the
		// copied ones never reach the record.
		paymentProfileID = "19";
		currentTransaction.setTranType("0200");
		currentTransaction.setSubType("999");

		imgProcessing = (ImageView) findViewById(R.id.imgProcessingAnim);
		imgProcessing.setBackgroundResource(R.drawable.pinpad_connectbank_anim);
		processAnimation = (AnimationDrawable) imgProcessing.getBackground();

		nameLayout = (LinearLayout) findViewById(R.id.nameLinear);
		balanceLayout = (LinearLayout) findViewById(R.id.balanceLinear);
		tvProcessing = (TextView) findViewById(R.id.tvProcessing);
		statusLayout = (LinearLayout) findViewById(R.id.transStatusLayout);
		statusImage = (ImageView) findViewById(R.id.statusImage);
		statusButton = (Button) findViewById(R.id.statusButton);
		successButton = (Button) findViewById(R.id.successButton);
		statusMessage = (TextView) findViewById(R.id.statusMessage);
		tvBalance = (TextView) findViewById(R.id.lblUserBalance);
		tvCardNo = (TextView) findViewById(R.id.lblCardNo);
		tvName = (TextView) findViewById(R.id.lblUserName);

		// Started before the request so the animation runs until processQueryResponse or
		// TransactionFailed hides it.
		processAnimation.start();
		Intent intent = getIntent();
		// The "activity" extra is required; only "QRRedeem" and "cardRedeem" fill scanResult, and
		// any other value leaves it null.
		preActivity = intent.getStringExtra("activity");
		if (preActivity.equals("QRRedeem")) {
			scanResult = intent.getStringExtra("ScanResult");
		} else if (preActivity.equals("cardRedeem")) {
			scanResult = intent.getStringExtra("ScanResult");
		}
		currentTransType = intent.getStringExtra("TransType");
		// Any other TransType keeps the name type copied from Util.currentTranObj.
		if (currentTransType.equals("loyaltycheckbal")) {
			currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_LOYALTY);
		} else if (currentTransType.equals("giftcardcheckbal")) {
			currentTransaction.setTranNameType(MasterTrans.TRAN_NAME_TYPE_GIFTCARD);
		}
		QueryProcessing();
	}

	/**
	 * Builds a JSON body with the profile id, scanned card number and terminal id, and posts it to
	 * the configured check-balance URL. It calls itself again each time the host answers with no
	 * data and no error.
	 */
	public void QueryProcessing() {
		Log.i(TAG, "ION QUERY REQUEST");
		final String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.hostQRCheckBalanceURL);
		Log.i(TAG, "URL IS " + urlString);
		Merchant merchantObj = new Merchant(getApplicationContext())
				.getMerchantData().get(0);

		JsonObject jsonObj = new JsonObject();

		if (merchantObj != null) {
			jsonObj.addProperty("pymt_profile_id", paymentProfileID);
			jsonObj.addProperty("card_no", scanResult);
			jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
		} else {
			strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
			Log.i(TAG, "No Merchant Profile");
			TransactionFailed();
		}

		Log.i(TAG, "REQUEST = " + jsonObj.toString());

		// Keeps only one request: any earlier one is cancelled and dropped before the new one is
		// built.
		if (QueryReq != null) {
			QueryReq.cancel();
			QueryReq = null;
		}

		QueryReq = new ConnectUtil().with(getApplicationContext()).load(urlString)
				.setJsonObjectBody(jsonObj).asJsonObject()
				.setCallback(new ConnectUtilCallback() {

					@Override
					public void onCompleted(Exception e, Object data) {
						// Replies are dropped once the query is flagged as cancelled or the
						// current request is gone or cancelled.
						if (!isCancelQueryRequest && QueryReq != null
								&& !QueryReq.isCancelled()) {
							if (e != null) {
								e.printStackTrace();
								strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
								TransactionFailed();
							} else if (data == null) {
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Log.i(TAG, " GONE, TRIGGER QUERY");
										QueryProcessing();

									}
								}, 0);
							} else {
								final JsonObject result = (JsonObject) data;
								Log.i(TAG, "Response = " + result);
								processQueryResponse(result);
							}
						}
					}
				}).execute();

	}

	/**
	 * Maps the reply by its "result" field. SUCCESS fills the views. TRADE_CLOSED, FAILED and FAIL
	 * record response code FF and the message on the transaction. Other values only set the
	 * message, and a missing field uses a fixed message. For example, {"result":"FAIL"} with no
	 * error_msg gives the message "HOST ERROR", code FF and the failure screen.
	 */
	private void processQueryResponse(JsonObject result) {
		if (result.has("result")) {
			String responseResult = result.get("result").getAsString();
			if (responseResult.equals("SUCCESS")) {
				isSuccess = true;
				// Set to now first, so the catch below keeps the current time when alipay_pay_time
				// is missing or in another format.
				currentTransaction.setSaleDateTime(new Date());
				Date trans_date;
				try {
					trans_date = generalQuerySDF.parse(result.get(
							"alipay_pay_time").getAsString());
				} catch (Exception e) {
					trans_date = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setSaleDateTime(trans_date);
				// Posted to the UI thread because this runs inside the network callback and
				// touches views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						JsonArray jsoArray = result
								.get("balance_details")
								.getAsJsonArray();
						// Reads only the first entry of balance_details; an empty array leaves the
						// labels unchanged but still shows the success layout.
						int numList = 0;
						if (numList < jsoArray.size()) {
							JsonObject jsoNest = jsoArray.get(0)
									.getAsJsonObject();
							if (jsoNest.has("point_balance")) {
								// The balance is shown with "points" appended and no space, so
								// "120" appears as "120points". The same value is stored in the
								// transaction's exchangeRate1 field, where the receipt can pick it
								// up.
								tvBalance.setText(jsoNest.get("point_balance")
										.getAsString() +"points");
								currentTransaction.setExchangeRate1(jsoNest.get("point_balance")
										.getAsString());
							}
							if (jsoNest.has("card_no")){
								tvCardNo.setText(jsoNest.get("card_no")
										.getAsString());
								// The host's card_no is kept as the masked card number, in place
								// of the scanned value.
								currentTransaction.setMaskedCardNo(jsoNest.get("card_no").getAsString());
							}
							if (jsoNest.has("user_name")){
								tvName.setText(jsoNest.get("user_name")
										.getAsString());
								currentTransaction.setCardName(jsoNest.get("user_name").getAsString());
							}
						}
						imgProcessing.setVisibility(View.GONE);
						balanceLayout.setVisibility(View.VISIBLE);
						successButton.setVisibility(View.VISIBLE);
						tvProcessing.setText("SUCCESS");

					}
				});

			} else if (responseResult.equals("TRADE_CLOSED")) {

				strResponseCode = "ME";
				strResponseMessage = result.has("error_msg") ? result.get(
						"error_msg").getAsString() : "HOST ERROR";
				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);
				TransactionFailed();

			} else if (responseResult.equals("FAILED")
					|| responseResult.equals("FAIL")) {
				strResponseCode = "ME";
				strResponseMessage = result.has("error_msg") ? result.get(
						"error_msg").getAsString() : "HOST ERROR";
				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);
				TransactionFailed();
			} else {
				strResponseCode = "ME";
				strResponseMessage = result.has("error_msg") ? result.get(
						"error_msg").getAsString() : "HOST ERROR";
				TransactionFailed();
			}
		} else { // no "result" field in the response
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error";
			TransactionFailed();
		}
	}

	/**
	 * Resets the shared Util transaction state and deletes stored current-transaction items, so
	 * the next sale starts empty. Both the home button and "BACK TO POS" end here.
	 */
	private void clearAndExit() {
		Util.currentTranItems = null;
		Util.currentTranObj = null;
		Util.multipleProdTotal = 0.00;
		Util.sglCurrentTranItems = null;
		Util.isUrlScheme = false;
		new SaleTranItems(mContext).deleteAllCurrentTranData("");
		this.finish();
	}

	/**
	 * Safe to call from the network thread, since all view changes are posted to the UI thread. It
	 * hides the processing and success views and shows the declined icon, "TRANSACTION FAILED" and
	 * a "BACK TO POS" button.
	 */
	private void TransactionFailed() {
		Log.i(TAG, "failed");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				processAnimation.stop();
				tvProcessing.setText("Check Balance Failed");
				tvProcessing.setVisibility(View.GONE);
				statusImage.setImageResource(R.drawable.ico_payment_declined);
				statusImage.setVisibility(View.VISIBLE);
				statusMessage.setText("TRANSACTION FAILED");
				statusButton.setText("BACK TO POS");
				statusButton.setVisibility(View.VISIBLE);
				nameLayout.setVisibility(View.GONE);
				successButton.setVisibility(View.GONE);
				balanceLayout.setVisibility(View.GONE);
				imgProcessing.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Acts only on a button whose text is exactly "BACK TO POS". The built transaction is copied
	 * to Util.currentTranObj before printing so the receipt can use the balance, card and name;
	 * clearAndExit then clears it.
	 */
	public void onClick(View view) {
		Button button = (Button) view;
		if (button.getText().equals("BACK TO POS")) {
			Util.currentTranObj = currentTransaction;
			Util.cvm = 3;
			if (isSuccess) {
				if (Util.isWizarPOSTerminal) {
					PrintReceipt.printWizarReceipt(mContext,
							PrintReceipt.CopyType.CUSTOMER_COPY);
				}
			}
			clearAndExit();
		}
	}
}

package mpay.apps.qr;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;

/**
 * Activity that turns QR payment query responses into updates of currentTransaction and persists
 * them through MasterTrans. Every result ends in TransactionSuccess(), TransactionFailed() or
 * another query scheduled 4000 ms later.
 */
public class QRProcessing extends Activity{
	
	private static final String TAG = QRProcessing.class.getName();
	/**
	 * isRefundTran picks the refund or sale branch in each handler. isCancelTran then decides,
	 * inside that branch, whether the stored record is the void or the sale.
	 */
	private boolean isCancelTran = false;
	private boolean isRefundTran = false;
	private MasterTrans currentTransaction;
	/**
	 * This one instance is shared by every Alipay parse. SimpleDateFormat is not thread-safe, so
	 * those parses must not overlap. It expects milliseconds, unlike the TnG and MBB formats
	 * below.
	 */
	private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	private TextView tvMessage;
	
	private String strResponseCode, strResponseMessage;
	
	/**
	 * Alipay result codes are matched case-sensitively, except "Waiting Alipay" and
	 * "WAIT_BUYER_PAY", which ignore case.
	 */
	private void proceedAlipayQueryResponse(JsonObject result) {
		
		// This is set before the result is inspected, so it is stored even on failure paths that
		// persist the record.
		currentTransaction.setAlipay(true);
		
		// System got response
		if(result.has("result")){
			String responseResult = result.get("result").getAsString();
			Date trans_date;
			
			// Refund/Void transaction
			if(isRefundTran){
				// TRADE_SUCCESS
				if(responseResult.equals("TRADE_SUCCESS")){
					try{
						// A missing "alipay_pay_time" makes get() return null and getAsString()
						// throw. That is caught here too, so the time falls back to the existing
						// sale time.
						trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
					}catch(Exception ex){
						trans_date = currentTransaction.getSaleDateTime();
					}
					
					currentTransaction.setResponseCode("00");
					// These five fields are required. If any is absent the NullPointerException is
					// not caught, and nothing is persisted.
					currentTransaction.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
					currentTransaction.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
					currentTransaction.setExchangeRate1(result.get("exchange_rate").getAsString());
					currentTransaction.setTranAmount1(result.get("trans_amount_cny").getAsString());
					currentTransaction.setRefNo(result.get("alipay_trans_id").getAsString());
					currentTransaction.setSaleDateTime(trans_date);
					// Optional
					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					// The optional transaction_type above overrides any type string set earlier,
					// so it must stay after the other setters.
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					
					TransactionSuccess();
				}
				// TRADE_CLOSED
				else if(responseResult.equals("TRADE_CLOSED")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				// Waiting Alipay, query again later
				else if(responseResult.equalsIgnoreCase("Waiting Alipay")){
					currentTransaction.setResponseCode("XX");
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					// new Handler() binds to the calling thread's Looper and throws if that thread
					// has none. The shown code sets no limit on how often this re-query repeats.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, 4000);
				}
				// FAILED / FAIL ( trade failed )
				else if(responseResult.equals("FAILED") || responseResult.equals("FAIL")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else{
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					TransactionFailed();
				}
			}
			// Sale transaction
			else{
				// TRADE_SUCCESS
				if(responseResult.equals("TRADE_SUCCESS")){
					try{
						trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
					}catch(Exception ex){
						trans_date = currentTransaction.getSaleDateTime();
					}
					
					currentTransaction.setResponseCode("00");
					currentTransaction.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
					currentTransaction.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
					currentTransaction.setExchangeRate1(result.get("exchange_rate").getAsString());
					currentTransaction.setTranAmount1(result.get("trans_amount_cny").getAsString());
					currentTransaction.setRefNo(result.get("alipay_trans_id").getAsString());
					currentTransaction.setSaleDateTime(trans_date);
					// Optional
					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					
					TransactionSuccess();
				}
				// TRADE_CLOSED
				else if(responseResult.equals("TRADE_CLOSED")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					// On a cancel, a closed trade means the void did not happen. The record is
					// stored as "00" after resetVoidToDefault() while the screen still reports
					// failure.
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}else{
						currentTransaction.setResponseCode("FF");
						currentTransaction.setResponseMessage(strResponseMessage);
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
				// Waiting Alipay, query again later
				else if(responseResult.equalsIgnoreCase("Waiting Alipay")){
					currentTransaction.setResponseCode("XX");
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, 4000);
				}
				else if(responseResult.equalsIgnoreCase("WAIT_BUYER_PAY")){
					// tvMessage is a view, so it is updated on the UI thread. Unlike "Waiting
					// Alipay", this case neither sets "XX" nor persists before re-querying.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							tvMessage.setText("Waiting Buyer Enter Pin");
						}
					});
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, 4000);
				}
				// FAILED / FAIL ( trade failed )
				else if(responseResult.equals("FAILED") || responseResult.equals("FAIL")){
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}else{
						currentTransaction.setResponseCode("FF");
						currentTransaction.setResponseMessage(strResponseMessage);
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
				// UNKNOWN
				else{
					strResponseCode = "ME";
					strResponseMessage = (result.has("error_msg"))? result.get("error_msg").getAsString() : "ALIPAY HOST ERROR";
					
					if(isCancelTran){
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
					}
					
					TransactionFailed();
				}
			}
			
		}
		// No result attached in the response
		else{
			// Without "result" nothing is written to the stored record.
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error";
			TransactionFailed();
		}
	}
	
	private void proceedTnGQueryResponse(JsonObject result) {
		Log.i(TAG, "TnGQueryResponse");
		
		// The terminal id comes from the first merchant row, so get(0) throws if no merchant data
		// exists.
		currentTransaction.setTranNameType(8);
		Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bankObj = new Bank(getApplicationContext()).selectBankById("20");
		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");
		
		// "response_result" is required. Without it get() returns null and getAsString() throws.
		String mpayTranStatus = result.get("response_result").getAsString();
		
		// The refund and sale branches below handle every status the same way.
		if(isRefundTran){
			if(mpayTranStatus.equalsIgnoreCase("SUCCESS")){

				currentTransaction.setResponseCode("00");
				currentTransaction.setResponseMessage("Approved");
				currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());
				
				if(isCancelTran){
					currentTransaction.setTranTypeString("TNG-Void");
					currentTransaction.setVoidRefNo(result.get("tng_ref_num").getAsString());
					// DateFormat.parse(String) reads only a leading match. Trailing text such as a
					// zone suffix is ignored, and the time is read in the device's zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date voidConvertedDate;
					try {
						voidConvertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						voidConvertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setVoidDateTime(voidConvertedDate);
				}
				else{
					currentTransaction.setTranTypeString("TNG-Sale");
					currentTransaction.setRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date convertedDate;
					try {
						convertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						convertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(convertedDate);
				}

				// Optional
				if(result.has("transaction_type"))
					currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
				
				// Optional
				if(result.has("tng_buyer_id"))
					currentTransaction.setUserAccTag(result.get("tng_buyer_id").getAsString());
				else currentTransaction.setUserAccTag("-");
				
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				
				TransactionSuccess();
			}
			else if(mpayTranStatus.equalsIgnoreCase("Failed")){
				
				strResponseMessage = "TRADE FAILED";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("FF");
				
				// A failed cancel keeps the original sale approved: "FF" is replaced by "00"
				// before saving. The failure message is not stored on the record.
				if(!isCancelTran){
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				else{
					currentTransaction.setResponseCode("00");
					resetVoidToDefault();
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				
				TransactionFailed();
			}
			else if (mpayTranStatus.equalsIgnoreCase("pending")){
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, 4000);
			}
			else{
				
				strResponseMessage = "MPAY HOST ERROR";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				// An unrecognised status is stored as "XX", the same code a pending query uses,
				// yet the screen reports failure.
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}else{
			if(mpayTranStatus.equalsIgnoreCase("SUCCESS")){

				currentTransaction.setResponseCode("00");
				currentTransaction.setResponseMessage("Approved");
				currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());
				
				if(isCancelTran){
					currentTransaction.setTranTypeString("TNG-Void");
					currentTransaction.setVoidRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date voidConvertedDate;
					try {
						voidConvertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						voidConvertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setVoidDateTime(voidConvertedDate);
				}
				else{
					currentTransaction.setTranTypeString("TNG-Sale");
					currentTransaction.setRefNo(result.get("tng_ref_num").getAsString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    Date convertedDate;
					try {
						convertedDate = dateFormat.parse(result.get("tng_transaction_time").getAsString());
					} catch (Exception e) {
						convertedDate = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(convertedDate);
				}

				// Optional
				if(result.has("transaction_type"))
					currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
				
				// Optional
				if(result.has("tng_buyer_id"))
					currentTransaction.setUserAccTag(result.get("tng_buyer_id").getAsString());
				else currentTransaction.setUserAccTag("-");
				
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				
				TransactionSuccess();
			}
			else if(mpayTranStatus.equalsIgnoreCase("Failed")){
				
				strResponseMessage = "TRADE FAILED";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("FF");
				
				if(!isCancelTran){
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				else{
					currentTransaction.setResponseCode("00");
					resetVoidToDefault();
					new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				}
				
				TransactionFailed();
			}
			else if (mpayTranStatus.equalsIgnoreCase("pending")){
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, 4000);
			}
			else{
				
				strResponseMessage = "MPAY HOST ERROR";
				
				if(result.has("response_message"))
					strResponseMessage = result.get("response_message").getAsString().toUpperCase();
				
				currentTransaction.setResponseCode("XX");
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}
	}
	
	private void proceedMBBQRPAYQueryResponse(JsonObject result) {
		Log.i(TAG, "MBBQRPAYQueryResponse");
		
		// The terminal id comes from the first merchant row, so get(0) throws if no merchant data
		// exists.
		currentTransaction.setTranNameType(9);
		Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bankObj = new Bank(getApplicationContext()).selectBankById("21");
		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");
		
		// "response_result" is required. Without it get() returns null and getAsString() throws.
		String mpayTranStatus = result.get("response_result").getAsString();
		
		// Both TRADE_SUCCESS and SUCCESS mean the trade succeeded
		if(mpayTranStatus.equalsIgnoreCase("TRADE_SUCCESS") || mpayTranStatus.equalsIgnoreCase("SUCCESS")){

			currentTransaction.setResponseCode("00");
			currentTransaction.setResponseMessage("Approved");
			// The full fee string, unit and all, is kept as TranAmount1.
			String amountStr = result.get("total_fee_MYR").getAsString();
			currentTransaction.setTranAmount1(amountStr);
			
			// The amount is the first token of the fee string
			String[] splitAmountStr = amountStr.trim().split("\\s+");
			// For example, "12.50 MYR" gives 12.50. A blank or non-numeric first token throws
			// NumberFormatException, because "".split yields [""].
			currentTransaction.setAmount(Double.parseDouble(splitAmountStr[0]));
			
			if(isCancelTran){
				currentTransaction.setTranTypeString("MBBQRPay -Void");
				currentTransaction.setVoidRefNo(result.get("transaction_id").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
			    Date voidConvertedDate;
				try {
					voidConvertedDate = dateFormat.parse(result.get("transaction_timestamp").getAsString());
				} catch (Exception e) {
					voidConvertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setVoidDateTime(voidConvertedDate);
			}
			else{
				currentTransaction.setTranTypeString("MBBQRPay-Sale");
				currentTransaction.setRefNo(result.get("transaction_id").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
			    Date convertedDate;
				try {
					convertedDate = dateFormat.parse(result.get("transaction_timestamp").getAsString());
				} catch (Exception e) {
					convertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setSaleDateTime(convertedDate);
			}

			// Optional
			if(result.has("transaction_type"))
				currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());
			
			// save the card type
			if(result.has("channel")) {
				// The "channel" value is stored as the card type.
				currentTransaction.setCardType(result.get("channel").getAsString());
			}
			
			// Optional
			if(result.has("openid"))
				currentTransaction.setUserAccTag(result.get("openid").getAsString());
			else currentTransaction.setUserAccTag("-");
			
			if(result.has("rate1")) {
				currentTransaction.setExchangeRate1(result.get("rate1").getAsString());
			}
            if(result.has("total_fee1")) {
				// The indexes shift by one: TranAmount1 already holds total_fee_MYR, so total_fee1
				// goes to TranAmount2 and total_fee2 to TranAmount3. Exchange rates keep their own
				// numbers.
				currentTransaction.setTranAmount2(result.get("total_fee1").getAsString());
			}	
            if(result.has("rate2")) {
				currentTransaction.setExchangeRate2(result.get("rate2").getAsString());
			}
            if(result.has("total_fee2")) {
            	Log.i(TAG, result.get("total_fee2").getAsString());
				currentTransaction.setTranAmount3(result.get("total_fee2").getAsString());
			}	
            
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			
			TransactionSuccess();
		}
		else if(mpayTranStatus.equalsIgnoreCase("FAILED")){
			
			strResponseMessage = "TRADE FAILED";
			
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();
			
			currentTransaction.setResponseCode("FF");
			
			// A failed cancel keeps the original sale approved: "FF" is replaced by "00" before
			// saving.
			if(!isCancelTran){
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			}
			else{
				currentTransaction.setResponseCode("00");
				resetVoidToDefault();
				new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			}
			
			TransactionFailed();
		}
		else if (mpayTranStatus.equalsIgnoreCase("WAIT_BUYER_PAY")){
			// For MBB, WAIT_BUYER_PAY is the pending state. The record is stored as "XX" and
			// queried again.
			currentTransaction.setResponseCode("XX");
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "4000 GONE, TRIGGER QUERY");
					IONQueryRequest();
				}
			}, 4000);
		}
		else{
			
			strResponseMessage = "MPAY HOST ERROR";
			
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();
			
			// An unrecognised status is stored as "XX", the same code as WAIT_BUYER_PAY, yet the
			// screen reports failure.
			currentTransaction.setResponseCode("XX");
			new MasterTrans(getApplicationContext()).updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
		
	}

}

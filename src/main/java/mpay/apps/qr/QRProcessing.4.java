package mpay.apps.qr;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;

public class QRProcessing extends Activity
{
	//Logging purpose
	private static final String TAG = QRProcessing.class.getName();

	private TextView tvMessage;

	private MasterTrans currentTransaction;

	//Logic Variables
	private String strResponseCode;
	private String strResponseMessage;
	private boolean isCancelTran = false;
	private boolean isRefundTran = false;
	private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private void proceedWeChatPayQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(2);

		if(result.has("response_result"))
		{
			String responseResult = result.get("response_result").getAsString();

			if(isRefundTran)
			{
				if(responseResult.equals("SUCCESS"))
				{
					currentTransaction.setResponseCode("00");
					currentTransaction.setRefNo(result.get("transaction_id").getAsString());

					//Insert transaction time
					Date trans_date;
					try {
						trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
					} catch (Exception e) {
						trans_date = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(trans_date);

					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					if(result.has("openid"))
						currentTransaction.setUserAccID(result.get("openid").getAsString());

					if(result.has("total_fee_MYR"))
						currentTransaction.setTranAmount1(result.get("total_fee_MYR").getAsString());

					if(result.has("currency1"))
						currentTransaction.setTranCurrency1(result.get("currency1").getAsString());

					if(result.has("rate_USD"))
						currentTransaction.setExchangeRate1(result.get("rate_USD").getAsString());

					if(result.has("total_fee_USD"))
						currentTransaction.setTranAmount2(result.get("total_fee_USD").getAsString());

					if(result.has("currency2"))
						currentTransaction.setTranCurrency2(result.get("currency2").getAsString());

					if(result.has("rate_CNY"))
						currentTransaction.setExchangeRate2(result.get("rate_CNY").getAsString());

					if(result.has("total_fee_CNY"))
						currentTransaction.setTranAmount3(result.get("total_fee_CNY").getAsString());

					if(result.has("currency3"))
						currentTransaction.setTranCurrency3(result.get("currency3").getAsString());

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionSuccess();
				}
				else if(responseResult.equals("PROCESSING"))
				{
					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					//invoke query request after 4 seconds
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, 4000);
				}
				else if(responseResult.equals("REFUNDCLOSE"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionFailed();
				}
				else if(responseResult.equals("CHANGE"))
				{
					strResponseMessage = "CHANGE REQUEST";

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					TransactionFailed();
				}
				else if(responseResult.equals("MPAYFAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR"))
				{
					strResponseMessage = responseResult;

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("FAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else
				{
					strResponseMessage = "VENDOR HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}

			}
			else
			{
				if(responseResult.equals("SUCCESS"))
				{
					currentTransaction.setResponseCode("00");
					currentTransaction.setRefNo(result.get("transaction_id").getAsString());

					//Insert transaction time
					Date trans_date;
					try {
						trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
					} catch (Exception e) {
						trans_date = currentTransaction.getSaleDateTime();
					}
					currentTransaction.setSaleDateTime(trans_date);

					if(result.has("transaction_type"))
						currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

					if(result.has("openid"))
						currentTransaction.setUserAccID(result.get("openid").getAsString());

					if(result.has("total_fee_MYR"))
						currentTransaction.setTranAmount1(result.get("total_fee_MYR").getAsString());

					if(result.has("currency1"))
						currentTransaction.setTranCurrency1(result.get("currency1").getAsString());

					if(result.has("rate_USD"))
						currentTransaction.setExchangeRate1(result.get("rate_USD").getAsString());

					if(result.has("total_fee_USD"))
						currentTransaction.setTranAmount2(result.get("total_fee_USD").getAsString());

					if(result.has("currency2"))
						currentTransaction.setTranCurrency2(result.get("currency2").getAsString());

					if(result.has("rate_CNY"))
						currentTransaction.setExchangeRate2(result.get("rate_CNY").getAsString());

					if(result.has("total_fee_CNY"))
						currentTransaction.setTranAmount3(result.get("total_fee_CNY").getAsString());

					if(result.has("currency3"))
						currentTransaction.setTranCurrency3(result.get("currency3").getAsString());

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionSuccess();
				}
				else if(responseResult.equals("REFUND") || responseResult.equals("NOTPAY"))
				{
					strResponseMessage = "TRANSACTION ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else if(responseResult.equals("USERPAYING"))
				{
					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							tvMessage.setText("Waiting Buyer Action");
						}
					});

					//invoke query request after 4 seconds
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i(TAG, "4000 GONE, TRIGGER QUERY");
							IONQueryRequest();
						}
					}, 4000);

				}
				else if(responseResult.equals("CLOSED") || responseResult.equals("REVOKED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else if(responseResult.equals("MPAYFAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR"))
				{
					strResponseMessage = responseResult;

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
				else if(responseResult.equals("FAILED"))
				{
					strResponseMessage = "MPAY HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
				else
				{
					strResponseMessage = "VENDOR HOST ERROR";
					if(result.has("response_message"))
						strResponseMessage = result.get("response_message").getAsString().toUpperCase();

					currentTransaction.setResponseCode("FF");
					currentTransaction.setResponseMessage(strResponseMessage);

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

					if(!isCancelTran)
						MasterTransObj.updateMasterTransData(currentTransaction);
					else
					{
						currentTransaction.setResponseCode("00");
						resetVoidToDefault();
						MasterTransObj.updateMasterTransData(currentTransaction);
					}
					TransactionFailed();
				}
			}
		}
		else
		{
			strResponseMessage = "MPAY HOST ERROR";

			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
	}

	private void proceedBoostQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(1);

		Merchant MerchantDBObj = new Merchant(getApplicationContext());
		Merchant merchantObj = (Merchant) MerchantDBObj.getMerchantData().get(0);
		Bank BankDBObj = new Bank(getApplicationContext());
		Bank bankObj = BankDBObj.selectBankById("16");

		currentTransaction.setTerminalId(merchantObj.getTerminalId());
		currentTransaction.setMerchantId(bankObj.getMdexMid());
		currentTransaction.setReadMode("08");

		String mpayTranStatus = result.get("response_result").getAsString();

		if(mpayTranStatus.equalsIgnoreCase("success"))
		{
			currentTransaction.setResponseCode("00");
			currentTransaction.setResponseMessage("Approved");
			currentTransaction.setAmount(result.get("transaction_amount").getAsDouble());

			if(isCancelTran)
			{
				currentTransaction.setTranTypeString("Boost-Void");
				currentTransaction.setVoidRefNo(result.get("boost_ref_num").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date voidConvertedDate;
				try {
					voidConvertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
				} catch (Exception e) {
					voidConvertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setVoidDateTime(voidConvertedDate);
			}
			else
			{
				currentTransaction.setTranTypeString("Boost-Sale");
				currentTransaction.setRefNo(result.get("boost_ref_num").getAsString());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date convertedDate;
				try {
					convertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
				} catch (Exception e) {
					convertedDate = currentTransaction.getSaleDateTime();
				}
				currentTransaction.setSaleDateTime(convertedDate);
			}

			if(result.has("transaction_type"))
				currentTransaction.setTranTypeString(result.get("transaction_type").getAsString());

			currentTransaction.setUserAccTag(result.get("customer_last4digit_msisdn").getAsString());

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionSuccess();
		}

		else if(mpayTranStatus.equalsIgnoreCase("fail") || mpayTranStatus.equalsIgnoreCase("failed"))
		{
			strResponseMessage = "TRADE FAILED";
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();

			currentTransaction.setResponseCode("FF");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());

			if(!isCancelTran)
				MasterTransObj.updateMasterTransData(currentTransaction);
			else
			{
				currentTransaction.setResponseCode("00");
				resetVoidToDefault();
				MasterTransObj.updateMasterTransData(currentTransaction);
			}
			TransactionFailed();
		}
		else if(mpayTranStatus.equalsIgnoreCase("pending"))
		{
			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);

			//invoke query request after 4 seconds
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i(TAG, "4000 GONE, TRIGGER QUERY");
					IONQueryRequest();
				}
			}, 4000);
		}
		else
		{
			strResponseMessage = "MPAY HOST ERROR";
			if(result.has("response_message"))
				strResponseMessage = result.get("response_message").getAsString().toUpperCase();

			currentTransaction.setResponseCode("XX");

			MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
			MasterTransObj.updateMasterTransData(currentTransaction);
			TransactionFailed();
		}
	}

	private void proceedMPAYVoucherQueryResponse(JsonObject result)
	{
		currentTransaction.setTranNameType(3);

		if(result.has("result"))
		{
			String responseResult = result.get("result").getAsString();

			if(responseResult.equalsIgnoreCase("REDEEMED"))
			{
				if(result.has("voucherlist"))
				{
					JsonArray voucherListData = result.get("voucherlist").getAsJsonArray();

					if(voucherListData.size() == 0)
					{
						strResponseCode = "ME";
						strResponseMessage = "INVALID HOST RESPONSE - 01";

						currentTransaction.setResponseCode("XX");

						MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
						MasterTransObj.updateMasterTransData(currentTransaction);
						TransactionFailed();
					}
					else
					{
						//Transaction date
						Date trans_date;
						try {
							trans_date = generalQuerySDF.parse(voucherListData.get(0).getAsJsonObject().get("redeem_date").getAsString());
						} catch (Exception e) {
							trans_date = currentTransaction.getSaleDateTime();
						}

						/*
						Voucher number	    : serial_no
						Voucher description : voucher_variant_name
						Voucher amount	    : price_amount
						Voucher currency	: price_currency
						 */
						String dataString = "";

						for(int x=0; x<voucherListData.size(); x++)
						{
							JsonObject voucherData = voucherListData.get(x).getAsJsonObject();
							//voucher number
							dataString = dataString + voucherData.get("serial_no").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("voucher_variant_name").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("price_amount").getAsString() + "\u0003";
							dataString = dataString + voucherData.get("price_currency").getAsString() + "\u0003";
						}

						currentTransaction.setResponseCode("00");
						currentTransaction.setVoucherData(dataString);
						currentTransaction.setSaleDateTime(trans_date);

						MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
						MasterTransObj.updateMasterTransData(currentTransaction);
						TransactionSuccess();
					}
				}
				else
				{
					strResponseCode = "ME";
					strResponseMessage = "INVALID HOST RESPONSE - 02";

					currentTransaction.setResponseCode("XX");

					MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
					MasterTransObj.updateMasterTransData(currentTransaction);
					TransactionFailed();
				}
			}
			else if(responseResult.equalsIgnoreCase("PROCESSING") || responseResult.equalsIgnoreCase("PENDING"))
			{
				currentTransaction.setResponseCode("XX");

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);

				//invoke query request after 4 seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i(TAG, "4000 GONE, TRIGGER QUERY");
						IONQueryRequest();
					}
				}, 4000);

			}
			else if(responseResult.equalsIgnoreCase("FAILED"))
			{
				strResponseCode = "ME";
				if(result.has("error_msg"))
					strResponseMessage = result.get("error_msg").getAsString();
				else
					strResponseMessage = "MPAY VOUCHER HOST ERROR";

				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
			else
			{
				strResponseCode = "ME";
				if(result.has("error_msg"))
					strResponseMessage = result.get("error_msg").getAsString();
				else
					strResponseMessage = "MPAY VOUCHER HOST ERROR";

				currentTransaction.setResponseCode("FF");
				currentTransaction.setResponseMessage(strResponseMessage);

				MasterTrans MasterTransObj = new MasterTrans(getApplicationContext());
				MasterTransObj.updateMasterTransData(currentTransaction);
				TransactionFailed();
			}
		}
		else
		{
			strResponseCode = "ME";
			strResponseMessage = "MPay Host Error";
			TransactionFailed();
		}
	}
}

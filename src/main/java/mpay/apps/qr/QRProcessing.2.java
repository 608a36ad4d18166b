package mpay.apps.qr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.ParserManager;

/**
 * Activity that runs a QR payment as a chain of host calls: validation, then order processing,
 * then payment, then polling with query requests. Each step starts only from the success callback
 * of the step before it.
 */
public class QRProcessing extends Activity {

	private static final String TAG = QRProcessing.class.getName();
    private ImageView processingImage;
    private AnimationDrawable startAnimation;
	private TextView tvAmount,tvMessage;

	private MasterTrans currentTransaction;
	private String scanResult = null;
    private String paymentProfileID = null;

	//mTrxID
	private String mTrxId;
	
	
	private boolean isManualQueryRequired = false;
	
	private ConnectUtil QueryReq = null;
	
	private boolean isCancelTran = false, isRefundTran = false;
	
	private boolean isCancelQueryRequest = false;
	
	private boolean isMPAYVoucher;
	
	private String strResponseCode;
	private String strResponseMessage;
	
	/**
	 * Counts null query responses. Starting from 1, the first two null responses each schedule
	 * another query 4000 ms later, and the third ends the transaction.
	 */
	private int queryRetryCount = 1;
	
	/**
	 * paymentProfileID must be non-null here. An id that matches no branch leaves the type at -1
	 * with the Alipay flag cleared. Profile 11 sets only the Alipay flag and keeps type -1.
	 */
	private void initializeTranType(){
		currentTransaction.setTranNameType(-1);
		currentTransaction.setAlipay(false);

        if(paymentProfileID.equals("17")){
            currentTransaction.setTranNameType(2);
        }else if(paymentProfileID.equals("11")){
            //Ali Transaction
            currentTransaction.setAlipay(true);
        }else if(paymentProfileID.equals("19")){
            //MPAY Voucher
            currentTransaction.setTranNameType(3);
        }else if(paymentProfileID.equals("16")){
            currentTransaction.setTranNameType(1);
        }else if(paymentProfileID.equals("20")){
            currentTransaction.setTranNameType(8);
        }else if(paymentProfileID.equals("21")){
            currentTransaction.setTranNameType(9);
        }else if(paymentProfileID.equals("34")){
            currentTransaction.setTranNameType(11);
        }else if(paymentProfileID.equals("26")){
            currentTransaction.setTranNameType(26);
            currentTransaction.setTranNameType(12);
        }
	}
	
	/**
	 * Posted to the UI thread so it can be called from a network callback. Vouchers hide the
	 * amount and show a different message.
	 */
	private void startContactingQRProcess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isMPAYVoucher){
					tvAmount.setVisibility(View.GONE);
					tvMessage.setText("Redeeming Voucher");
				}else tvMessage.setText("Contacting Bank");
				
				// Clears the background so only the animation frames are visible.
				processingImage.setBackgroundResource(0);
				processingImage.setImageResource(R.drawable.pinpad_connectbank_anim);
				// The cast requires pinpad_connectbank_anim to be an animation-list drawable.
				startAnimation = (AnimationDrawable) processingImage.getDrawable();
				startAnimation.start();
			}
		});
	}
	
	private void IONValidateRequest() {
		
		// Sets the type before any request, so the record saved after order processing carries it.
		initializeTranType();
		
		Log.i(TAG, "IONValidateRequest");
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.validateConnectURL);
		Log.i(TAG, "URL is " + urlString);

		// Profile 19 sends "QR" in param5. For every other profile it is empty.
		String 
			UDID = Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
            strParams = String.format("<fncValidation><param1>%s</param1>" 
								    + "<param2>%s</param2>"
								    + "<param3>%s</param3>"
								    + "<param4>%s</param4>"
								    + "<param5>%s</param5>"
								    + "<param6>%s</param6>"
								    + "<param7>%s</param7>"
								    + "<param8>%s</param8>"
								    + "<param9>%s</param9>"
								    + "<param10>%s</param10>"
								    + "<param11>%s</param11>"
								    + "<param12>%s</param12>"
								    + "<param13>%s</param13>"
								    + "<param14>%s</param14>"
								    + "<param15>%s</param15>"
								    + "<param16>%s</param16>"
								    + "<param17>%s</param17>"
								    + "<param18>%s</param18>"
								    + "<param19>%s</param19>"
								    + "<param20>%s</param20>"
								    + "<param21>%s</param21>"
								    + "<param22>%s</param22>"
								    + "<param23>%s</param23>"
								    + "<param24>%s</param24>"
								    + "<param25>%s</param25>"
								    + "<param26>%s</param26>"
								    + "<param27>%s</param27>"
								    + "<param28>%s</param28>"
								    + "<param29>%s</param29>"
								    + "<param30>%s</param30>"
								    + "</fncValidation>",
								    UDID,
								    "012345678901234",
								    Util.gpsCoordinates, 
								    ((Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0)).getTerminalId(),
								    paymentProfileID.equals("19") ? "QR" : "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    "",
								    ""),
			param = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
					            + "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					            + "<soapenv:Body>"
					            + "%s" 
					            + "</soapenv:Body>"
					            + "</soapenv:Envelope>",
					            strParams);
	
		Log.i(TAG, "Request = " +param);
		new ConnectUtil()
		.with(getApplicationContext())
		.load(urlString)
		.addHeader("soapaction", "http://webService/fncValidation")
		.addHeader("Content-Type", "text/xml; charset=utf-8")
		.setStringBody(param)
		.asString()
		.setCallback(new ConnectUtilCallback() {
			
			@Override
			public void onCompleted(Exception e, Object data) {
				
				// A network error ends the transaction at once. Only null query data is retried.
				if(e!=null){
					e.printStackTrace();
					strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
					TransactionFailed();
				}else {
					String result = (String)data;
					Log.i(TAG, "Response = "+result);
					HashMap<String, String> ValidateResponse = ParserManager.parseValidate(result);
					
					// Boolean.valueOf(null) is false, so a response without validateCheck counts
					// as a failure.
					boolean validateResult = Boolean.valueOf(ValidateResponse.get("validateCheck"));
					if (validateResult) {
						Log.i(TAG, "Validate Success");
						// When a cancel has been flagged, the chain stops here without reporting a
						// failure.
						if(!isCancelQueryRequest) IONOrderProcessRequest();
					} else {
						Log.i(TAG, "Validate Failed");
						if(ValidateResponse.get("errorDesc")!=null) strResponseMessage = ValidateResponse.get("errorDesc");
						else strResponseMessage = "MPAY HOST ERROR";
						TransactionFailed();
					}
				}
			}
		})
		.execute();
	}
	
	protected void IONOrderProcessRequest() {
		Log.i(TAG, "IONOrderProcessRequest");
		
		String urlString = new CustomUrl(getApplicationContext())
				 			.getWebServiceUrl(CustomUrl.customUrlLinkName.orderProcessURL);
		Log.i(TAG, "URL is " + urlString);
		// get(0) needs at least one stored merchant row.
		Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
		String 
			UDID = Settings.System.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID),
			param;
        
        Bitmap productBitmap = null;
        String  prodDesc = "";
        if(Util.sglCurrentTranItems != null){
            if(Util.sglCurrentTranItems.getProdImage() != null){
                byte[] arrBytes = Util.sglCurrentTranItems.getProdImage();
                productBitmap= BitmapFactory.decodeByteArray(arrBytes, 0, arrBytes.length);
            }
            prodDesc = Util.sglCurrentTranItems.getProdName();
            if(prodDesc != null){
                // & is escaped before < so the new &lt; is not escaped a second time.
                if(prodDesc.contains("&")) prodDesc = prodDesc.replace("&", "&amp;");
                if(prodDesc.contains("<")) prodDesc = prodDesc.replace("<", "&lt;");
            }
        }
        Util.currentTranItems = new SaleTranItems(getApplicationContext()).getTranItemDataWithOrderId("");
        String strXmlItemsList = "";
        if(Util.currentTranItems!= null){
            for(SaleTranItems items :Util.currentTranItems ){
                String strBase64 = "";
                if(items.getProdImage() != null) strBase64 = Base64.encodeToString(items.getProdImage(), Base64.DEFAULT);
                // Escaping order matters: & first, so the entities added for < and > stay intact.
                if(items.getProdName().contains("&")) items.setProdName(items.getProdName().replace("&", "&amp;"));
                if(items.getProdName().contains("<")) items.setProdName(items.getProdName().replace("<", "&lt;"));
                if(items.getProdName().contains(">")) items.setProdName(items.getProdName().replace(">", "&gt;"));

                strXmlItemsList += String.format("<OrderList><amount>%s</amount>"
                        +"<discount>%s</discount>"
                        +"<itemImg>%s</itemImg>"
                        +"<name>%s</name>"
                        + "<prodCode>%s</prodCode>"
                        + "<prodID>%s</prodID>"
                        + "<quantity>%s</quantity>"
                        + "<uprice>%s</uprice></OrderList>",
                        items.getTotalAmount(),
                        items.getDiscount(),
                        strBase64,
                        items.getProdName(),
                        items.getProdCode(),
                        items.getProdId(),
                        items.getQty(),
                        items.getUPrice(),
                        items.getUPrice());
            }
        }
		param = String.format("<fncOrderProcessing xmlns=\"http://webService\">"
								  	+"<mmid>%s</mmid>"
									+"<mtid>%s</mtid>"
									+"<UDID>%s</UDID>"
									+"<prodDesc>%s</prodDesc>"
									+"<prodImg>%s</prodImg>"
									+"<totalAmount>%s</totalAmount>"
									+"<tipsAmount>%s</tipsAmount>"
                                    + "%s"
                                    + "%s"
								  	+"</fncOrderProcessing>",
								  	merchantObj.getMerchantId(),
								  	merchantObj.getTerminalId(),
								  	UDID,
								  	prodDesc,
								  	(productBitmap == null) ? null : ProcessingManager.convertImageTo64Base(productBitmap),
							  		String.valueOf(currentTransaction.getAmount()),
								  	String.valueOf(currentTransaction.getAmountOther()),
                                    strXmlItemsList,
								  	"<customerInfo xsi:nil=\"true\"/>");
		
		String
			sendParam = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
								    + "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
								    + "<soapenv:Body>"
								    + "%s" 
								    + "</soapenv:Body>"
								    + "</soapenv:Envelope>",
								    param);
		
		Log.i(TAG, "Request = " + sendParam);
		
		
		new ConnectUtil()
		.with(getApplicationContext())
		.load(urlString)
		.addHeader("soapaction", "http://webService/fncOrderProcessing")
		.addHeader("Content-Type", "text/xml; charset=utf-8")
		.setStringBody(sendParam)
		.asString()
		.setCallback(new ConnectUtilCallback() {
			
			@Override
			public void onCompleted(Exception e, Object data) {
				if(e!=null){
					e.printStackTrace();
					strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
					TransactionFailed();
				}else {
					String result = (String) data;
					Log.i(TAG, "Response = "+result);
					HashMap<String, String> orderPrcoessResult = ParserManager.parseOrder(result);
					mTrxId = orderPrcoessResult.get("MTrx");
					// A missing MTrx is reported as a generic host error. An MTrx of "0" is a
					// rejection that carries the host's own error code and description.
					if(mTrxId!=null){
							if(mTrxId.equals("0")){
								Log.i(TAG, "Mtrx is 0");
								strResponseCode = orderPrcoessResult.get("errorCode");
								strResponseMessage = orderPrcoessResult.get("errorDesc");
								Log.i(TAG, "Order Processing Failed");
								TransactionFailed();
							}else{
								Log.i(TAG, "Mtrx is "+mTrxId);
								if(!isCancelQueryRequest){
									if(isRefundTran){
										// The record is saved with placeholder ids and response
										// code "XX" before payment. IONQueryRequest reads the
										// master transaction id back from currentTransaction.
										currentTransaction.setTranId("000000");
										currentTransaction.setmTrxId(mTrxId);
										currentTransaction.setOrderId(mTrxId);
										currentTransaction.setSaleDateTime(new Date());
										currentTransaction.setTraceNo(mTrxId);
										currentTransaction.setResponseCode("XX");
										new MasterTrans(getApplication()).addMasterTransData(currentTransaction);
										IONGeneralPaymentRequest();
									}else{
										// Only sales reset the origin id. A refund keeps the one
										// it already has.
										currentTransaction.setOriginId("000000");
										currentTransaction.setTranId("000000");
										currentTransaction.setmTrxId(mTrxId);
										currentTransaction.setOrderId(mTrxId);
										currentTransaction.setSaleDateTime(new Date());
										currentTransaction.setTraceNo(mTrxId);
										currentTransaction.setResponseCode("XX");
										new MasterTrans(getApplication()).addMasterTransData(currentTransaction);
										
										// Only profile 19 with the voucher flag set uses the QR
										// pay endpoint. All other cases, including every refund,
										// go through the general payment request.
										if(paymentProfileID.equals("19") && isMPAYVoucher) IONPaymentRequest();
										else IONGeneralPaymentRequest();
									}
								}
							} 
					}else {
						strResponseMessage = "MPAY HOST ERROR";
						Log.i(TAG, "Order Processing Failed");
						TransactionFailed();
					}
				}
			}
		})
		.execute();
	}
		
	private void IONPaymentRequest() {
		Log.i(TAG, "ION PAYMENT REQUEST");
		
		String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRPayURL);
		Log.i(TAG, "URL IS "+urlString);
		
		// get(0) needs at least one merchant row. The null check below only handles a null first
		// entry.
		Merchant merchantObj = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);
		
		if(merchantObj!=null){
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("mastertrxid", mTrxId);
			jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
			jsonObj.addProperty("pymt_profile_id", paymentProfileID);
			jsonObj.addProperty("identity_code", scanResult);
			jsonObj.addProperty("identity_code_type", "qrcode");
			
			Log.i(TAG, "REQUEST = "+jsonObj.toString());
			
			// No callback is set, so the reply to this call is never read. The result is learned
			// by polling with IONQueryRequest.
			new ConnectUtil()
			.with(getApplicationContext())
			.load(urlString)
			.setJsonObjectBody(jsonObj)
			.asJsonObject()
			.execute();
			
			// Waits 4000 ms so the host has time to handle the payment before the first query.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "QUERY REQUEST START");
					IONQueryRequest();
				}
			}, 4000);
		}else {
			strResponseMessage = "INVALID ATTEMPT. PLEASE TRY AGAIN";
			Log.i(TAG, "No Merchant Profile");
			TransactionFailed();
		}
	}
	
	protected void IONQueryRequest() {
		Log.i(TAG, "ION QUERY REQUEST");
		String urlString;
		// The manual flag switches to a different query endpoint. The request body is the same for
		// both.
		if(isManualQueryRequired){
			urlString = new CustomUrl(getApplicationContext())
							.getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRManualQueryURL);
		}else urlString = new CustomUrl(getApplicationContext())
							.getWebServiceUrl(CustomUrl.customUrlLinkName.HostQRQueryOrderURL);
		Log.i(TAG, "URL IS "+urlString);
		
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("mastertrxid", currentTransaction.getmTrxId());
		jsonObj.addProperty("pymt_profile_id", paymentProfileID);
		// Refund takes precedence over void if both flags are set. Otherwise the query is sent as
		// a sale.
		if (isRefundTran) {
			jsonObj.addProperty("transaction_type", "refund");
		} else if (isCancelTran) {
			jsonObj.addProperty("transaction_type", "void");
		} else {
			jsonObj.addProperty("transaction_type", "sale");
		}

		
		Log.i(TAG, "REQUEST = "+jsonObj.toString());
		
		// Cancels any query still in flight so only one is outstanding. Its late callback is then
		// dropped by the guard below.
		if(QueryReq!=null){
			QueryReq.cancel();
			QueryReq = null;
		}
		
		QueryReq = new ConnectUtil()
				               		  .with(getApplicationContext())
				               		  .load(urlString)
				               		  .setJsonObjectBody(jsonObj)
				               		  .asJsonObject()
				               		  .setCallback(new ConnectUtilCallback() {
				               			   
				               			   @Override
				               			   public void onCompleted(Exception e,Object data) {
				               				   
				               				   // Responses are ignored once a cancel is flagged, or
				               				   // when the current request has been cancelled or
				               				   // cleared.
				               				   if(!isCancelQueryRequest && QueryReq!=null && !QueryReq.isCancelled()){
				               					   
				               					 if (e!=null) {
						               						e.printStackTrace();
						               						strResponseMessage = "CONNECTION REFUSED. PLEASE TRY AGAIN";
						               						TransactionFailed();
				               					 }else {
				               						
				               						// This outer if has no braces. The first else pairs
				               						// with the retry-count check, and the final else
				               						// pairs with data == null.
				               						if (data==null)
				               							if (queryRetryCount == 3) {
				               								strResponseMessage = "MPAY HOST ERROR";
				               								Log.i(TAG, "QUERY REQUEST FAILED");
				               								TransactionFailed();
			               								}else{
			               									queryRetryCount++;
			               									//Repeat triggering query after a period of time
			               									new Handler().postDelayed(new Runnable() {
																	
																	@Override
																	public void run() {
																		Log.i(TAG, "4000 GONE, TRIGGER QUERY");
																		IONQueryRequest();
																	}
																}, 4000);
			               								}
				               						else {
														// A non-null response resets the counter before the
														// result is handed to processQueryResponse.
														queryRetryCount = 0;
														JsonObject mJsonObj = (JsonObject) data;
														processQueryResponse(mJsonObj);
				               						}
				               					 }
				               					 
				               				   }
				               			   }
				               		  }).execute();
	}

}

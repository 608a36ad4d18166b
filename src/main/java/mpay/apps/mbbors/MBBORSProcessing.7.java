package mpay.apps.mbbors;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import java.util.Date;
import java.util.HashMap;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.kernel.KernelDriver;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.util.Util;

public class MBBORSProcessing extends Activity implements View.OnClickListener {

	private static final String TAG = MBBORSProcessing.class.getName();
	private AnimationDrawable statusAD;
	private ImageView statusIV;
	private String pinBlockFormat;
	private TextView statusTV;
	private TextView amountTV;
	private boolean isCardRemove;
	protected KernelDriver driver;
	private MasterTrans trans;
	private MasterTrans tranToReverse;
	protected String strResponseMessage = "";
	private double mpayAmount;
	private double mpayAmountOther;
	private double mpayCashBack;
	private boolean wasMPayBalance = false;
	private boolean contactlessParseFailed;
	private boolean isReversalAvailable;
	private boolean isVoidMade;
	private Button btnStartPay;
	private String track2;
	private String fullKsn;
	private String pinBlock;
	private String pbKsn;
	private String maskedTrack2;
	private String appLabel;
	private String aid;
	private String mTrxId;
	private boolean isCheckBalance;

	public void TransactionFailed() {
		// Device commands run on a background thread. Only the view changes are posted back to the
		// UI thread.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (statusAD != null) {
							statusAD.stop();
						}
						amountTV.setBackgroundResource(0);
						amountTV.setVisibility(View.GONE);
						statusIV.setVisibility(View.VISIBLE);
						statusIV.setImageResource(R.drawable.ico_payment_declined);
						btnStartPay.setText("BACK TO POS");
						btnStartPay.setVisibility(View.VISIBLE);
						if (strResponseMessage != "" && strResponseMessage != null) {
							statusTV.setText(strResponseMessage);
						} else {
							statusTV.setText("PAYMENT DECLINED");
						}
					}
				});

				// After a balance inquiry the reader is left untouched. Otherwise the non-MP200
				// reader gets the three commands, and MP200 cancels the payment through
				// castlesAPI.
				if (!wasMPayBalance) {
					if (!Util.isMP200) { // non MP200
						VngCmd req = new VngCmd();

						req.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00"));
						exchangeVngCmd(req, 3000);
						req.Clear();

						req.AddData(Utility.hex2Byte("44 50 30 1A 46 61 69 6c 65 64 1C 52 65"
								+ " 6d 6f 76 65 20 43 61 72 64"));
						exchangeVngCmd(req, 3000);

						// The card-removal flag is set before the final QM01 exchange.
						isCardRemove = true;
						exchangeVngCmd(new VngCmd("QM01"), 3000);
					} else {
						if (Util.castlesAPI != null)
							Util.castlesAPI.ctpCancelPayment();
					}
				}
			}
		}).start();
	}

	public String GetTrack2(String s) {
		Log.i(TAG, "Get Track2");
		final String track2Tag = "cc";
		final String fixedTrack2Tag = "cc28";
		String tempStr = "";

		// A leading "ca" block is skipped. Its length byte counts bytes, so "ca0a" drops 4 + 10 *
		// 2 = 24 hex characters.
		if (s.contains("ca")) {
			tempStr = s.substring(s.indexOf("ca"));
			tempStr = tempStr.replaceAll("\\s+", "");

			String tempHexStr = tempStr.substring(2, 4);
			int tempInt = Integer.parseInt(tempHexStr, 16);

			s = tempStr.substring(4 + (tempInt * 2));
		}

		// This runs on whatever is left after the "ca" skip. It throws
		// StringIndexOutOfBoundsException if fewer than two characters remain.
		if (s.substring(0, 2).equalsIgnoreCase("cb")) {
			tempStr = s.substring(s.indexOf("cb"));
			tempStr = tempStr.replaceAll("\\s+", "");

			String tempHexStr = tempStr.substring(2, 4);
			int tempInt = Integer.parseInt(tempHexStr, 16);

			s =  tempStr.substring(4 + (tempInt * 2));
		}

		if (s.contains(fixedTrack2Tag)) {
			tempStr = s.substring(s.indexOf(fixedTrack2Tag));
			tempStr = tempStr.replaceAll("\\s+", "");

			int startIndex = tempStr.indexOf(fixedTrack2Tag);
			// The value is read as a fixed 0x50 = 80 hex characters (40 bytes) after "cc28",
			// without parsing its length byte.
			int length = 0x50; // always 40 length
			s = tempStr.substring(startIndex + fixedTrack2Tag.length(),
					length + fixedTrack2Tag.length() + startIndex);
		} else if (s.contains(track2Tag)) {
			tempStr = s.substring(s.indexOf(track2Tag));
			tempStr = tempStr.replaceAll("\\s+", "");

			int startIndex = tempStr.indexOf(track2Tag);
			String tempHexStr = tempStr.substring(startIndex + track2Tag.length(),
					startIndex + track2Tag.length() + 2);
			int length = Integer.parseInt(tempHexStr, 16);
			s = tempStr.substring(startIndex + track2Tag.length() + 2,
					length * 2 + track2Tag.length() + 2 + startIndex);
		} else {
			// Callers get an empty string when no track 2 tag is present.
			s = "";
		}
		return s;
	}

	public String GetFullKsn(String s) {
		Log.i(TAG, "Get Full KSN");
		String fullKsnTag = "ca0a";
		String tempStr = "";

		// Whitespace is stripped first so the tag matches in spaced hex dumps.
		s = s.replaceAll("\\s+", "");

		if (s.contains(fullKsnTag)) {

			int startIndex = s.indexOf(fullKsnTag);
			int length = 0x14; // always 10 bytes (20 hex chars)
			tempStr = s.substring(startIndex + fullKsnTag.length(),
					length + fullKsnTag.length() + startIndex);
		}

		// Returns an empty string when the "ca0a" tag is absent.
		return tempStr;
	}

	public HashMap<String, String> ParseContactlessData(String s) {
		HashMap<String, String> contactlessTag = new HashMap<String, String>();

		// Remove all whitespace
		s = s.replaceAll("\\s+", "");

		// Append a space every two characters
		StringBuilder str = new StringBuilder(s);
		for (int idx = str.length() - 2; idx > 0; idx -= 2)
			str.insert(idx, " ");

		// Removed Tags
		String[] removedTag = { "50", "5F20", "9B" };

		// Arranged Tag For TLV
		String[] tag = { "5A", "5F24", "5F34", "57", "82", "4F", "84", "95",
				"9A", "9F21", "5F2A", "9F02", "9F03", "9F10", "9F1A", "9F26",
				"9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F0E", "9F0F",
				"9F0D", "9F42", "5F28" };

		String emvTagLen = "";

		Log.i(TAG, "contactless data length: " + s.length());

		try {
			// Tags are consumed only from the front of the data and only in this listed order. A
			// tag that arrives out of order is not matched, and every later tag then fails too,
			// because the data is not advanced.
			for (int i = 0; i < removedTag.length; i++) {
				if (s.length() > 0) {
					if (s.substring(0, removedTag[i].length())
							.equalsIgnoreCase(removedTag[i])) {
						String tmp = s.substring(removedTag[i].length());
						String tmpLen = tmp.substring(0, 2);

						// The length byte counts bytes, so it is doubled to get hex characters.
						// For example, "9F02 06" takes 12 characters of value.
						int len = Integer.parseInt(tmpLen, 16) * 2;
						String tmpVal = tmp.substring(2, len + 2);

						// These tags are stored as tag + length + value, but they are not counted
						// in emvTagLen.
						contactlessTag.put(removedTag[i],
								removedTag[i].toUpperCase() + tmpLen + tmpVal);
						s = tmp.substring(len + 2);
					}
				}
			}

			Log.i(TAG, "contactless data length: " + s.length());

			for (int i = 0; i < tag.length; i++) {
				if (s.length() > 0) {
					if (s.substring(0, tag[i].length())
							.equalsIgnoreCase(tag[i])) {
						String tmp = s.substring(tag[i].length());
						String tmpLen = tmp.substring(0, 2);

						int len = Integer.parseInt(tmpLen, 16) * 2;
						String tmpVal = tmp.substring(2, len + 2);

						contactlessTag.put(tag[i], tag[i].toUpperCase() + tmpLen
								+ tmpVal);
						// emvTagLen collects the full TLV text of every arranged tag, in the order
						// it was found.
						emvTagLen += contactlessTag.get(tag[i]);
						s = tmp.substring(len + 2);
					}
				}
			}

			// This becomes a zero-padded count of hex characters. For example, 150 characters
			// gives "150".
			emvTagLen = String.format("%03d", emvTagLen.length());
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			contactlessParseFailed = true;
			strResponseMessage = "Contactless Failed";
			TransactionFailed();
		}

		String tag84 = contactlessTag.get("84") != null ? contactlessTag
				.get("84") : "";
		String tag4F = contactlessTag.get("4F") != null ? contactlessTag
				.get("4F") : "";

		// When the card gave no 4F, the 84 entry is reused under key 4F.
		if (tag4F.equals("")) {
			if (!tag84.equals("")) {
				tag84 = tag84.replace("84", "4F");
				contactlessTag.put("4F", tag84);
				emvTagLen += contactlessTag.get("4F");
			}
		}

		emvTagLen = String.format("%03d", emvTagLen.length());

		Log.i(TAG, "tag84: " + contactlessTag.get("84"));
		Log.i(TAG, "tag4F: " + contactlessTag.get("4F"));

		// TAG 57
		maskedTrack2 = contactlessTag.get("57") != null ? contactlessTag.get(
				"57").substring(4) : "";

		Log.i(TAG, "tag50: " + contactlessTag.get("50"));

		// Application Name
		appLabel = contactlessTag.get("50") != null ? getAppLabel(contactlessTag
				.get("50")) : "";

		// AID
		aid = contactlessTag.get("4F") != null ? getAID(contactlessTag.get("4F"))
				: contactlessTag.get("84") != null ? getAID(contactlessTag
				.get("84")) : "";

		if (Util.currentTranItems != null) {
			if (Util.currentTranItems.size() > 0) {
				Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
				for (SaleTranItems tranItems : Util.currentTranItems) {
					tranItems.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())
							.updateTranItemsData(tranItems);
					Log.i("Return value", "Return: " + String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(tranItems)));
				}
			} else {
				Log.i(TAG, "insert single product");
				Util.sglCurrentTranItems.setOrderId(mTrxId);
				new SaleTranItems(getApplicationContext()).addSaleTranData(Util.sglCurrentTranItems);
			}
		}

		// get(0) requires at least one merchant row and one bank row for "A". Otherwise this
		// throws.
		Merchant merchant = new Merchant(getApplicationContext()).getMerchantData().get(0);
		Bank bank = new Bank(getApplicationContext()).getBankData("A").get(0);

		String cardHolderName = contactlessTag.get("5F20") != null ? getCardHolderName(contactlessTag
				.get("5F20")) : " ";
		trans.setCardName(cardHolderName);
		trans.setAid(aid);
		trans.setAppLabel(appLabel);
		trans.setTsi(contactlessTag.get("9B") != null ? getTsi(contactlessTag
				.get("9B")) : null);
		trans.setMaskedCardNo(contactlessTag.get("57") != null ? contactlessTag
				.get("57").substring(4, 20).replaceAll("f", "*") : "");
		trans.setTvr(contactlessTag.get("95") != null ? contactlessTag.get("95")
				.substring(4) : "");
		trans.setAc(contactlessTag.get("9F26") != null ? contactlessTag
				.get("9F26").substring(6) : "");
		trans.setIsr("");
		trans.setConfigName("ACQUIRER");
		trans.setReadMode("04");
		// "99" marks the row as pending. buildReversalMessage later treats rows still at "99" or
		// "88" as needing reversal.
		trans.setResponseCode("99");
		trans.setResponseMessage("Pending");
		trans.setTerminalId(merchant.getTerminalId());
		trans.setTranId("000000");
		// A trace of "000000" means none was assigned yet. Reversal then fetches one first through
		// initGetTraceNo.
		trans.setTraceNo("000000");
		trans.setmTrxId(mTrxId);
		trans.setProtocol("0");
		trans.setOriginId("000000");

		String cap = trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;"
				: "MPAY-REDEMPTION;";
		contactlessTag.put("MPAY-CAP;", cap);
		contactlessTag.put("MPAY-SEQ", "001");
		contactlessTag.put("MPAY-PROJ", "00000");
		contactlessTag.put("MPAY-KSN", fullKsn != "" ? fullKsn : "");
		contactlessTag.put("MPAY-TID",
				merchant.getTerminalId() != null ? merchant.getTerminalId()
						: null);
		contactlessTag.put("MPAY-MID",
				bank.getMdexMid() != null ? bank.getMdexMid() : null);
		contactlessTag.put("MPAY-TRID",
				trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
		contactlessTag.put("MPAY-REFID", mTrxId != "" ? mTrxId : "00");
		contactlessTag.put("MPAY-ORIGTRID",
				trans.getOriginId() != null ? trans.getOriginId() : "000000");
		contactlessTag.put("MPAY-TT",
				trans.getTranType() != null ? trans.getTranType() : null);
		contactlessTag.put("MPAY-SUBTT",
				trans.getSubType() != null ? trans.getSubType() : null);
		contactlessTag
				.put("MPAY-AMT", String.format("%.2f", mpayAmount) );
		contactlessTag.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
		contactlessTag.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
		// Zero cashback sends an empty amount, not "0.00".
		contactlessTag.put("MPAY-CBAMT", mpayCashBack != 0 ? String.format(
				"%.2f", mpayCashBack) : "");
		contactlessTag.put("MPAY-STATUS", "00");
		contactlessTag.put("MPAY-MODE", "04");
		contactlessTag.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
		contactlessTag.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
		contactlessTag.put("MPAY-TRACK", track2 != null ? track2 : null);
		if (pinBlock != null) {
			// A PIN block of one character or less is reported as no PIN.
			contactlessTag.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
			contactlessTag.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock
					: null);
		} else {
			contactlessTag.put("MPAY-GOTPIN", "N");
			contactlessTag.put("MPAY-PB", null);
		}
		contactlessTag.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
		contactlessTag.put("MPAY-PBKID", "00000000");
		contactlessTag.put("MPAY-PBALGO", "0");
		contactlessTag.put("MPAY-PBKSN", pbKsn != "" ? pbKsn : fullKsn);
		contactlessTag
				.put("MPAY-CARDHNAME",
						trans.getCardName() != null ? trans.getCardName() : " ");
		contactlessTag.put("MPAY-EMVTAGSLEN", emvTagLen == null ? null
				: emvTagLen);
		contactlessTag.put("MPAY-ISIPP", "N");

		return contactlessTag;
	}

	public void buildReversalMessage() {
		tranToReverse = new MasterTrans(getApplicationContext());
		// Pending "99" rows take priority over "88" rows. Only the first matching row is reversed
		// per call.
		if (tranToReverse.getMasterTransDataByResponseCode("99").size() > 0) {
			Log.i(TAG, "99 trans");
			isReversalAvailable = true;
			tranToReverse = tranToReverse.getMasterTransDataByResponseCode(
					"99").get(0);

			// inquiry trans
			if (tranToReverse.getTraceNo().equals("000000")) {
				Log.i(TAG, "getTraceNo");
				initGetTraceNo();
			} else {
				Log.i(TAG, "prepare reversal message");
				prepareReversalMessage(tranToReverse.getTraceNo());
			}
		} else if (tranToReverse.getMasterTransDataByResponseCode("88").size() > 0) {
			Log.i(TAG, "88 trans");
			isReversalAvailable = true;
			tranToReverse = tranToReverse.getMasterTransDataByResponseCode(
					"88").get(0);

			// inquiry trans
			if (tranToReverse.getTraceNo().equals("000000")) {
				Log.i(TAG, "getTraceNo");
				initGetTraceNo();
			} else {
				Log.i(TAG, "prepare reversal message");
				prepareReversalMessage(tranToReverse.getTraceNo());
			}
		} else {
			// With nothing left to reverse, a balance check goes straight to PayFirstGenAC.
			// Otherwise the normal order flow runs.
			Log.i(TAG, "trans flow");
			if (!isCheckBalance) {
				initOrderProcessing();
			} else {
				PayFirstGenAC();
			}
		}
	}

	// Void here
	public void buildVoidMessage() {
		// The void copies the original sale's card and amount data so that the reversal request
		// matches it.
		trans.setAmount(Util.currentTranObj.getAmount());
		trans.setAmountOther(Util.currentTranObj.getAmountOther());
		trans.setCashBack(Util.currentTranObj.getCashBack());
		trans.setAccountType(Util.currentTranObj.getAccountType());
		trans.setTerminalId(Util.currentTranObj.getTerminalId());
		trans.setMerchantId(Util.currentTranObj.getMerchantId());
		trans.setConfigName(Util.currentTranObj.getConfigName());
		trans.setCardName(Util.currentTranObj.getCardName());
		trans.setAppLabel(Util.currentTranObj.getAppLabel());
		trans.setTvr(Util.currentTranObj.getTvr());
		trans.setTsi(Util.currentTranObj.getTsi());
		trans.setIsr(Util.currentTranObj.getIsr());
		trans.setAc(Util.currentTranObj.getAc());
		trans.setAid(Util.currentTranObj.getAid());
		trans.setReadMode(Util.currentTranObj.getReadMode());
		trans.setRrn(Util.currentTranObj.getRrn());
		trans.setMaskedCardNo(Util.currentTranObj.getMaskedCardNo());
		trans.setmTrxId(mTrxId);
		trans.setBatch(Util.currentTranObj.getBatch());
		Bundle extras = getIntent().getExtras();
		String tranType = extras == null ? null : extras.getString("tranNType");
		if (tranType != null)
			trans.setTranType(tranType);
		trans.setTranId(String.valueOf(driver.getTransID()));
		Log.i(TAG, "id is " + trans.getTranId());
		// The original trace becomes the origin id. The void itself starts as pending ("99") with
		// no trace of its own.
		trans.setOriginId(Util.currentTranObj.getTraceNo());
		trans.setTraceNo("000000");
		trans.setResponseCode("99");
		trans.setSaleDateTime(new Date());

		// set tran items
		Util.currentTranItems = new SaleTranItems(getApplicationContext())
				.getTranItemDataWithOrderId(Util.currentTranObj.getmTrxId());
		if (Util.currentTranItems != null) {
			for (SaleTranItems tranItems : Util.currentTranItems)
				if (tranItems != null) {
					tranItems.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext())	.addSaleTranData(tranItems);
				}
		}

		// put on for url scheme
		if (Util.isUrlScheme) {
			trans.setReference(Util.urlSchemeRequest.getReference());
		}

		RequestBuilder rb = new RequestBuilder(ParseVoidMessage());
		rb.setPosEntryMode("102");
		rb.isAPDUEncrypted(false);
		isVoidMade = true;

		// Reader type "02" is used for MP200 and "01" for other readers.
		if (Util.isMP200) {
			rb.setReaderType("02");
		} else {
			rb.setReaderType("01");
		}

		String requestMsg = rb.buildMessage();
		Log.i(TAG, "Request Message: " + convertHexToString(requestMsg));
		// The message length is cast to short, so it must stay below 32768 characters.
		sendMessage(rb.buildEncRequestHeader(requestMsg, (short)requestMsg.length(), ""));

		// add trans object
		trans.setTraceNo(trans.getOriginId());
		new MasterTrans(getApplication()).addMasterTransData(trans);
	}

	/**
	 * The event is posted from a new thread so the caller returns at once. Subscribers to
	 * MP200ResponseEvent receive it.
	 */
	public static void PostMP200Data() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new PinPadProcessing.MP200ResponseEvent());
			}
		}).start();
	}
}

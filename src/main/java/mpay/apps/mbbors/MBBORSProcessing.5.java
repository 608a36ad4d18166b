package mpay.apps.mbbors;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.socket.TCPClient;
import mpay.apps.util.Util;

public class MBBORSProcessing extends Activity implements View.OnClickListener {
	
	private TextView amountTV, statusTV;
	private Button btnStartPay;
	private ImageView statusIV;
	
	
	private AnimationDrawable statusAD;
	
	
	private boolean  isCardRemove;
	private static final String TAG = MBBORSProcessing.class.getName();
	
	private String mTrxId,subTranType,tranType;
	protected String totalAmount;
	protected String strResponseMessage = "";
	private double mpayCashBack, mpayAmountOther;
	private MasterTrans trans;
	
	private static String code;
	private String track2,pan, appLabel, fullKsn, pbKsn, cardHolderName, pinBlock, pinBlockFormat, quantity;
	private boolean getKSN;
	private TCPClient mTcpClient;

	
	/**
	 * Drops the last 5 characters, and throws on input shorter than 5.
	 */
	private String getKSN(String ksnMessage) {
		Log.i(TAG, "Get KSN");
		String modifiedKSN = ksnMessage.substring(0, ksnMessage.length() - 5);
		return modifiedKSN;
	}
	
	private String getATR(String atr) {
		Log.i(TAG, "ATR raw: " + atr);
		return atr.replaceAll("\\s+","");
	}

	/**
	 * Tag 4F is preferred over 84. The one-byte length is doubled into hex chars, e.g. "4f02abcd"
	 * gives "abcd". Returns "" if neither tag is found.
	 */
	private String getAID(String hexResponse) {
		Log.i(TAG, "Get AID");
		String aidHex = hexResponse.replaceAll("\\s+","").toLowerCase();
		String tag = "4f";
		String tag2 = "84";
		if (aidHex.contains(tag)) {
			int index_4f = aidHex.indexOf(tag);
			int index_length = index_4f + tag.length();
			String length = aidHex.substring(index_length, index_length + 2);
			aidHex = aidHex.substring(index_length + 2);
			aidHex = aidHex.substring(0, Integer.parseInt(length, 16) * 2);
		} else if (aidHex.contains(tag2)) {
			int index_4f = aidHex.indexOf(tag2);
			int index_length = index_4f + tag2.length();
			String length = aidHex.substring(index_length, index_length + 2);
			aidHex = aidHex.substring(index_length + 2);
			aidHex = aidHex.substring(0, Integer.parseInt(length, 16) * 2);
		} else
			aidHex = "";
		return aidHex;
	}
	
	/**
	 * The tag is searched before whitespace is stripped. The length "05" takes 10 hex chars and
	 * yields 5 characters.
	 */
	public String getAppLabel(String hexResponse) {
		Log.i(TAG, "Get App Label");
		String tag = "50";
		String applabelHex = hexResponse;
		if (applabelHex.contains(tag)) {
			applabelHex = applabelHex.substring(applabelHex.indexOf(tag)).replaceAll("\\s+","");
			int index_sfi = applabelHex.indexOf(tag);
			String length = applabelHex.substring(index_sfi + tag.length(),
					index_sfi + 4);
			int appLabel_length_integer = Integer.parseInt(length, 16) * 2;
			// skip the tag and its length byte
			int index_appLabel = index_sfi + 4;
			String appLabel = applabelHex.substring(index_appLabel,
					index_appLabel + appLabel_length_integer);
			appLabel = convertHexToString(appLabel);
			return appLabel;
		} else
			return "";
	}
	
	/**
	 * Reads tag 5F20 from the stripped, lowercased data. Its one-byte length is counted in bytes,
	 * so "05" takes 10 hex chars. Returns "" when the tag is absent.
	 */
	private String getCardHolderName(String hexResponse){
		Log.i(TAG, "Get CardHolderName");
		String cardHname = hexResponse.replaceAll("\\s+","").toLowerCase();
		String cardHolderName = cardHname;
		String tag = "5f20";
		if (cardHolderName.contains(tag)) {
			int index = cardHolderName.indexOf(tag);
			String length = cardHolderName.substring(index + 4, index + 6);
			int cardLength = Integer.parseInt(length, 16) * 2;
			cardHolderName = cardHolderName.substring(index+ 6, index+ 6+ cardLength);
			cardHolderName = convertHexToString(cardHolderName);
		}else {
			cardHolderName = "";
		}
		
		return cardHolderName;
	}
	
	/**
	 * The "ca" and "cc" blocks are skipped first, so a "ce" inside them is not taken as the tag.
	 * The length byte follows each tag.
	 */
	private String getPanNumber(String hexResponse){
		Log.i(TAG, "Get PAN Number");
		String panHex = hexResponse;
		String tag = "ce";
		if(panHex.contains("ca")){
			panHex = panHex.substring(panHex.indexOf("ca")).replaceAll("\\s+","");
			String length = panHex.substring(2, 4);
			int panNumLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(panNumLength + 4);
		}
		if(panHex.contains("cc")){
			panHex = panHex.substring(panHex.indexOf("cc")).replaceAll("\\s+","");
			String length = panHex.substring(2, 4);
			int panLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(panLength + 4);
		}
		if(panHex.contains(tag)){
			panHex = panHex.substring(panHex.indexOf(tag)).replaceAll("\\s+","");
			int index = panHex.indexOf(tag);
			String length = panHex.substring(index + tag.length(),
					index + tag.length() + 2);
			int panLength = Integer.parseInt(length, 16) * 2;
			panHex = panHex.substring(index + tag.length() + 2,
					index + tag.length() + 2 + panLength);
		}else{
			panHex = "";
		}
		return panHex;
	}
	
	private String getTsi(String hexResponse) {
		Log.i(TAG, "Get Tsi");
		String tsi = hexResponse.toLowerCase(),
				tag = "9b";
		if (tsi.contains(tag)) {
			tsi = tsi.substring(tsi.indexOf(tag)).replaceAll("\\s+","");
			int index = tsi.indexOf(tag);
			String length = tsi.substring(index + tag.length(),
					index + tag.length() + 2);
			int tsiLength = Integer.parseInt(length, 16) * 2;
			tsi = tsi.substring(index + tag.length() + 2,
					index + tag.length() + 2 + tsiLength);
		} else
			tsi = "";
		return tsi;
	}

	/**
	 * After tag "cc28" a fixed 80 hex chars are taken, since 0x28 is 40 bytes. Other "cc" tags use
	 * their own length byte.
	 */
	private String getTrack2(String hexResponse) {
		Log.i(TAG, "Get Track2");
		String track2 = hexResponse;
		String tag = "cc", fixedTag = "cc28";

		if(track2.contains("ca")){
			track2 = track2.substring(track2.indexOf("ca")).replaceAll("\\s+","");
			String length = track2.substring(2, 4);
			int track2Len = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(track2Len + 4);
		}
		
		// Throws if the remaining data is shorter than 2 characters.
		if(track2.substring(0,2).equalsIgnoreCase("cb")){
			track2 = track2.substring(track2.indexOf("cb")).replaceAll("\\s+","");
			String length = track2.substring(2, 4);
			int track2LenTesting = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(track2LenTesting + 4);
		}
		
		if (track2.contains(fixedTag)) {
			track2 = track2.substring(track2.indexOf(fixedTag)).replaceAll("\\s+","");
			int index = track2.indexOf(fixedTag);

			int track2Length = 80;
			track2 = track2.substring(index + fixedTag.length(), index
					+ fixedTag.length() + track2Length);
		} else if (track2.contains(tag)) {
			track2 = track2.substring(track2.indexOf(tag)).replaceAll("\\s+","");
			int index = track2.indexOf(tag);
			String length = track2.substring(index + tag.length(),
					index + tag.length() + 2);
			int track2Length = Integer.parseInt(length, 16) * 2;
			track2 = track2.substring(index + tag.length() + 2,
					index + tag.length() + 2 + track2Length);
		} else
			track2 = "";
		return track2;
	}
	
	private String getMaskedPan(String hexResponse){
		Log.i(TAG, "getMaskedPan");
		String maskedPan = hexResponse,
				tag = "5a";
		if (maskedPan.contains(tag)) {
			maskedPan = maskedPan.substring(maskedPan.indexOf(tag)).replaceAll("\\s+","");
			int index = maskedPan.indexOf(tag);
			String length = maskedPan.substring(index + 2,
					index + 4);
			int maskedPanLen = Integer.parseInt(length, 16) * 2;
			maskedPan = maskedPan.substring(index + 4,index + 4 + maskedPanLen);
		} else
			maskedPan = "";
		return maskedPan;
	}
	
	/**
	 * Removes only entries that are exactly one space. Empty strings stay.
	 */
	private static String[] clean(final String[] v) {
	    List<String> list = new ArrayList<String>(Arrays.asList(v));
	    list.removeAll(Collections.singleton(" "));
	    return list.toArray(new String[list.size()]);
	}

	/**
	 * Each hex pair becomes one char, so only values 0 to 255 appear. A trailing odd character is
	 * ignored.
	 */
	private String convertHexToString(String hexString) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();
		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hexString.length() - 1; i += 2) {
			// grab the hex in pairs
			String output = hexString.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert the decimal to character
			sb.append((char) decimal);

			temp.append(decimal);
		}
		return sb.toString();
	}

	/**
	 * Entries are keyed "c1", "c2"… in split order, and the text before the first "c1" is ignored.
	 * The first 9 characters of each entry are skipped. The second non-space piece between "00"
	 * markers is the value, and fewer than two pieces throws.
	 */
	private HashMap<String,String> parseApplicationCanditate(String applicationCandidate){
		Log.i(TAG, "Original ApplicationCanditate: " + applicationCandidate);
		HashMap<String,String> mMappedApplicationCandidate = new HashMap<String,String>();
		String applicationCandidateList[] = applicationCandidate.split("c1");
		for(int i=1;i<applicationCandidateList.length;i++)
		{
			String list[] = applicationCandidateList[i].substring(9).split("00");//cut out unneccessary
			list = clean(list);
			list[1] = list[1].replaceAll("\\s+","");
			mMappedApplicationCandidate.put("c" + i,  convertHexToString(list[1]));
		}
		Log.i(TAG,"ApplicationCandidate: " + mMappedApplicationCandidate);
		return mMappedApplicationCandidate;
	}
	
	/**
	 * Builds the request map from a whitespace-stripped chip response. The entries for tags 5A, 95
	 * and 9F26 must be present, and merchant data must have at least one row, or this throws. It
	 * also sets track2, pan and several fields of trans, and saves the current sale items.
	 */
	public HashMap<String,String> ParseChipAndPinMessage(String packet) {

		String json = packet, field55 = "";

		json = json.replaceAll("\\s+","");

		HashMap<String,String> hashField55 = new HashMap<>();
		String property[] = new String[] { "5A", "5F24", "5F34", "57", "82",
				"4F", "84", "95", "9A", "9F21", "5F2A", "9F02", "9F03", "9F10",
				"9F1A", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37",
				"9F0E", "9F0F", "9F0D", "9F42", "5F28", "9F09", "9F41"};
		// Tags are matched in this fixed order, and each only at the start of the remaining data.
		// Once a tag is missed, the data still starts with it, so no later tag in the list can
		// match. Data shorter than a tag throws.
		for (int i = 0; i < property.length; i++) {
			if(json.substring(0, property[i].length()).equalsIgnoreCase(property[i]))
			{
				// the matched tag is at the start of the remaining data
				int index = 0;
				String length = json.substring(index + property[i].length(),
						index + property[i].length() + 2);
				int panLength = Integer.parseInt(length, 16) * 2;
				String data = json.substring(index + property[i].length() + 2,
						index + property[i].length() + 2 + panLength);
				json = json.substring(index + property[i].length() + 2
						+ panLength);
				// Each value keeps its tag and length, e.g. "9F26" + "08" + 16 hex chars. This is
				// why later reads skip 4 or 6 characters.
				hashField55.put(property[i],property[i].toUpperCase() + length + data);
				field55 += hashField55.get(property[i]);
			}
		}
		// field55 is replaced by the 3-digit length of the concatenated tags, e.g. 150 characters
		// gives "150".
		field55 = String.format("%03d", field55.length());
		StringBuilder strbuilder = new StringBuilder(json);

		// Puts a space between byte pairs of the leftover data. A 2-character tag search then
		// matches only whole bytes, not a pair split across two bytes.
		for (int i = strbuilder.length() - 2; i > 0; i -= 2) {
			strbuilder.insert(i, " ");
		}
		json = strbuilder.toString();
		if (json.contains("e0")) {
			track2 = getTrack2(json);
			pan = getPanNumber(json);
		}
		
		
		trans.setTsi(getTsi(json));
		Log.i(TAG, "Tsi: " + trans.getTsi());
		
		if(pan != null){
			hashField55.put("pan", pan);
		}else{
			hashField55.put("pan", "");
		}
		

		if (!tranType.equalsIgnoreCase("checkbalance") && Util.currentTranItems != null) {

			if (Util.currentTranItems.size() > 0) {
				Log.i(TAG, "insert multiple product with mtrxid " + mTrxId);
				for (SaleTranItems item : Util.currentTranItems) {
					item.setOrderId(mTrxId);
					new SaleTranItems(getApplicationContext()).updateTranItemsData(item);
					Log.i("Return value", "Return: "+ String.valueOf(new SaleTranItems(getApplicationContext()).updateTranItemsData(item)));
				}
			} else {
				Log.i(TAG, "insert single product");
				Util.sglCurrentTranItems.setOrderId(mTrxId);
				new SaleTranItems(getApplicationContext()).addSaleTranData(Util.sglCurrentTranItems);
			}
		}
		
		Merchant merchant = (Merchant) new Merchant(getApplicationContext()).getMerchantData().get(0);

		// Drops the tag and length, turns 'f' nibbles into '*', and trims only one trailing '*'.
		trans.setMaskedCardNo(hashField55.get("5A").substring(4).replaceAll("f", "*"));
		if (trans.getMaskedCardNo().substring(
				trans.getMaskedCardNo().length() - 1).equals("*"))
			trans.setMaskedCardNo(trans.getMaskedCardNo().substring(0,
					trans.getMaskedCardNo().length() - 1));
		Log.i(TAG, "maskedCardNo: " + trans.getMaskedCardNo());
		
		trans.setTvr(hashField55.get("95").substring(4));
		
		trans.setAc(hashField55.get("9F26").substring(6));
		trans.setIsr("");
		
		trans.setConfigName("ACQUIRER");
		trans.setReadMode("01");
		
		trans.setResponseCode("99");
		trans.setResponseMessage("Pending");
		
		trans.setTerminalId(merchant.getTerminalId());
		trans.setTranId("000000");
		trans.setTraceNo("000000");
		
		trans.setAppLabel(appLabel);
		
		if(tranType.equalsIgnoreCase("checkbalance")) trans.setmTrxId(mTrxId);

		trans.setProtocol("0");

		trans.setOriginId("000000");


		if (totalAmount != null)
			trans.setAmount(Double.parseDouble(totalAmount));

		//adding original track len for str len
		String oriTrack2Len = ""; 
		if(hashField55.get("57") != null){
			String oriTrack2HexLen = hashField55.get("57").substring(2,4);
			// The 57 length byte is in bytes, so it is doubled into hex characters, e.g. "13"
			// gives "38".
			oriTrack2Len = String.valueOf(Integer.parseInt(oriTrack2HexLen, 16) * 2);
		}

		hashField55.put("MPAY-CAP;", (trans.getAppLabel().equalsIgnoreCase("mccs")) ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
		hashField55.put("MPAY-SEQ", "001");

		if(Util.isParcelpay) {
			hashField55.put("MPAY-MID", "000000-00-00-00");
			hashField55.put("MPAY-PROJ", "02000");
		} else {
			hashField55.put("MPAY-PROJ", "00000");
			Bank bRepo = (Bank) new Bank(getApplicationContext()).getBankData("A").get(0);
			hashField55.put("MPAY-MID", bRepo.getMdexMid() != null ? bRepo.getMdexMid() : null);
		}
		hashField55.put("MPAY-KSN", (fullKsn != null?fullKsn:null));
		hashField55.put("MPAY-TID", (merchant.getTerminalId() != null?merchant.getTerminalId():null));
		hashField55.put("MPAY-TRID",(trans.getTraceNo() != null?trans.getTraceNo():"000000"));
		hashField55.put("MPAY-REFID", (mTrxId != null && !mTrxId.isEmpty() ? mTrxId : "00"));
		hashField55.put("MPAY-ORIGTRID", (trans.getOriginId() != null ? trans.getOriginId() : "000000"));
		hashField55.put("MPAY-TT",(trans.getTranType() != null ? trans.getTranType() : null));
		hashField55.put("MPAY-SUBTT", (trans.getSubType() != null ? trans.getSubType() : null));
		// The amounts are rendered with two decimals, e.g. 5.0 other plus 10.0 cashback gives
		// "15.00".
		hashField55.put("MPAY-AMT", String.format("%.2f", trans.getAmount()));
		hashField55.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
		// A zero or negative amount is reported as a balance inquiry.
		hashField55.put("MPAY-ISBI", trans.getAmount() > 0?"N":"Y"); // balance inquiry
		String mccsAccountType = "00";
		trans.setAccountType(mccsAccountType);
		Log.i(TAG, "accountType: " + trans.getAccountType());
		hashField55.put("MPAY-ACTY", mccsAccountType);
		hashField55.put("MPAY-ISCB", (mpayCashBack > 0.0 ? "Y" : "N"));
		hashField55.put("MPAY-CBAMT",(mpayCashBack > 0.0 ? String.format("%.2f", mpayCashBack): ""));
		hashField55.put("MPAY-STATUS", "00");
		hashField55.put("MPAY-MODE", "01");
		hashField55.put("MPAY-GOTTRACK", (track2 != null ? "Y" : "N"));
		hashField55.put("MPAY-STRLEN", oriTrack2Len);
		hashField55.put("MPAY-ENCTRKLEN",(track2 != null ? String.format("%02d", track2.length()): ""));
		hashField55.put("MPAY-ENCSTRLEN",(track2 != null ? String.format("%02d", track2.length()): ""));
		hashField55.put("MPAY-TRACK", (track2 != null ? track2 : null));
		if (pinBlock != null){
				hashField55.put("MPAY-GOTPIN", (pinBlock.length() > 1) ? "Y" : "N");
				hashField55.put("MPAY-PB", (pinBlock.length() > 1) ? pinBlock : null);
			
		} else {
			hashField55.put("MPAY-GOTPIN", "N");
			hashField55.put("MPAY-PB", null);
		}
		
		hashField55.put("MPAY-FORMATPB", (pinBlockFormat != null ? pinBlockFormat : null));
		hashField55.put("MPAY-PBKID", "00000000");
		hashField55.put("MPAY-PBALGO", "0");
		hashField55.put("MPAY-PBKSN", (pbKsn != ""?pbKsn:fullKsn));
		hashField55.put("MPAY-CARDHNAME", (cardHolderName != null?cardHolderName:null));
		hashField55.put("MPAY-EMVTAGSLEN", (field55 != null?field55:null));
		hashField55.put("MPAY-ISIPP", (Util.isEasyPay ? "Y" : "N"));
		
		// This must stay after the earlier MPAY-MID puts, because it overrides them. planType is
		// padded to 3 digits and tenure to 2, e.g. "6" gives "06". Non-numeric values throw.
		if(Util.isEasyPay)
		{
			Log.e("IS EASY PAY PLAN TYPE", Util.easyPayData.get("planType"));
			Log.e("IS EASY PAY MPAY MID", Util.easyPayData.get("mpaymid"));
			Log.e("IS EASY PAY TENURE", Util.easyPayData.get("tenure"));
			
			hashField55.put("MPAY-MID", Util.easyPayData.get("mpaymid"));
			hashField55.put("MPAY-PLANTYPE", String.format("%03d", Integer.parseInt(Util.easyPayData.get("planType"))));
			hashField55.put("MPAY-TENURE", String.format("%02d", Integer.parseInt(Util.easyPayData.get("tenure"))));
		}
		
		
		if(subTranType.equalsIgnoreCase("33") || subTranType.equalsIgnoreCase("43")){
		
			trans.setGiftCode(code);
			trans.setQuantity(quantity);
			hashField55.put("MPAY-GIFTCODE", code);
			hashField55.put("MPAY-GQUANTITY", quantity);
		} else {
			hashField55.put("MPAY-GIFTCODE", "000000000");
			hashField55.put("MPAY-GQUANTITY", "00");
		}
		
		
				String chName = trans.getCardName().trim();
				String len = Integer.toString(chName.length());
				
				// Pads the length to two digits. An empty name is sent with length "10", and a
				// name of 100 or more characters gives three digits.
				if(chName.length() < 10) len = "0" + len;
				if(chName.length() == 0) len = "10";

				hashField55.put("MPAY-CHNAMELEN", len);
				
				if(chName == null) chName = "EMPTY NAME";
				
				hashField55.put("MPAY-CHNAME", chName);
				
				
		
		return hashField55;
	}

	/**
	 * Socket writes run off the calling thread, since Android forbids network I/O on the main
	 * thread. Failures are only printed, and the caller gets no result.
	 */
	private void sendMessage(final byte[] message) {
		final Thread thread;
		thread = new Thread() {
			@Override
			public void run() {
				try {
					mTcpClient.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	
	public void TranFailed() {
		// This thread only posts the UI changes, and the views are touched only on the UI thread.
		// The device commands below run on the calling thread, in order.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				MBBORSProcessing.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (statusAD != null)
							statusAD.stop();
						
						amountTV.setBackgroundResource(0);
						amountTV.setVisibility(View.GONE);
						
						statusIV.setVisibility(View.VISIBLE);
						statusIV.setImageResource(R.drawable.ico_payment_declined);
						
						btnStartPay.setText("BACK TO POS");
						btnStartPay.setVisibility(View.VISIBLE);
						
						// A null or empty message shows the fixed failure text.
						if (strResponseMessage == "" || strResponseMessage == null)
							statusTV.setText("CHECK BALANCE FAILED");
						else
							statusTV.setText(strResponseMessage);
					}
				});
			}
		});
		t.start();
		
		
		VngCmd req = new VngCmd();
		req.AddData(Utility.hex2Byte("59 4D 1E 00 06 55 43 00 00 00 00")); 
		exchangeVngCmd(req, 3000);

		req.Clear();
		req.AddData(Utility.hex2Byte("44 50 30 1A 41 70 70 72 6f 76 65 64 1C 52 65 6d 6f 76 65 20 43 61 72 64")); 
		exchangeVngCmd(req, 3000);
		// Set before the last command is sent.
		isCardRemove = true;
		exchangeVngCmd(new VngCmd("QM01"), 3000);
	}
		
	
}

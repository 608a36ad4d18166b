/*
 * Turns a SAX bank-info response into Bank objects. Each downloadBankInfoReturn element starts a
 * new Bank, and the text of each child element is copied into the matching setter when that child
 * closes. The Bank is kept only if its status is A. Tags are matched on localName, which SAX fills
 * only when namespace processing is on. Results live in static lists, so every instance and the
 * static getters see whatever the latest parse left, and startDocument empties only the bank list.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BankInfoXMLParser extends DefaultHandler {

	// =========== Variables =======================
	private static ArrayList<Bank> bankList = new ArrayList<Bank>();
	private static ArrayList<CustomUrl> customUrlList = new ArrayList<CustomUrl>();
	private static ArrayList<KernelConfig> configList = new ArrayList<KernelConfig>();
	/**
	 * True from a start tag up to the next end tag. Text that arrives outside that window, such as
	 * whitespace after a closing tag, is ignored.
	 */
	boolean currentElement = false;
	/**
	 * Text of the element now open. It is reset to an empty string at every start and end tag.
	 */
	String currentValue = null;
	/**
	 * The Bank being filled. It is created at each downloadBankInfoReturn start tag and written by
	 * the field end tags, so field tags must sit inside such an element.
	 */
	Bank bankItem;
	KernelConfig configItem;
	CustomUrl customUrlItem;

	public BankInfoXMLParser() {

	}

	@Override
	public void startDocument() throws SAXException {
		// Empties the result of an earlier parse so banks don't pile up across documents. The
		// custom URL list and the config list are left as they are.
		bankList.clear();
	}

	/**
	 * Number of banks with status A that the last parse kept.
	 */
	public static int getSize() {
		return bankList.size();
	}

	public static ArrayList<Bank> getBankData() {
		return bankList;
	}

	public static ArrayList<CustomUrl> getCustomUrlData() {
		return customUrlList;
	}

	public static ArrayList<KernelConfig> getConfigData() {
		return configList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Opening any element, a container included, restarts text capture, so endElement sees
		// only the text of the innermost element.
		currentElement = true;
		currentValue = "";

		if (localName.equalsIgnoreCase("downloadBankInfoResponse")) {

			if (bankList == null)
				bankList = new ArrayList<Bank>();
		} else if (localName.equalsIgnoreCase("downloadBankInfoReturn")) {
			// A fresh Bank per record, so values from one record never carry into the next.
			bankItem = new Bank();
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		if (currentElement) {

			// A parser may deliver one element's text in several chunks. Appending keeps chunks
			// "Ban" and "k A" as "Bank A" instead of only the last piece.
			if (currentValue != null && currentValue.length() > 0) {
				String tempString = new String(ch, start, length);
				currentValue += tempString;
			} else
				currentValue = new String(ch, start, length);

		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Capture stops until the next start tag, so text between sibling tags doesn't leak into
		// the next value.
		currentElement = false;

		// Each branch matches one tag name, ignoring case, and the chain is exclusive, so "void"
		// and "voidPass" reach different setters.
		if (localName.equalsIgnoreCase("bankID")) {

			// An empty bankID leaves the id as the new Bank had it. The other fields take empty
			// text as it is.
			if (!currentValue.isEmpty())
				bankItem.setBankId(currentValue);

		} else if (localName.equalsIgnoreCase("bankName")) {
			bankItem.setBankName(currentValue);

		} else if (localName.equalsIgnoreCase("binRangeEnd")) {
			bankItem.setBinRangeEnd(currentValue);

		} else if (localName.equalsIgnoreCase("binRangeStart")) {
			bankItem.setBinRangeStart(currentValue);

		} else if (localName.equalsIgnoreCase("cardType")) {
			bankItem.setCardType(currentValue);

		} else if (localName.equalsIgnoreCase("chip")) {
			bankItem.setChip(currentValue);

		} else if (localName.equalsIgnoreCase("chipReading")) {
			bankItem.setChipReading(currentValue);

		} else if (localName.equalsIgnoreCase("configID")) {
			bankItem.setConfigId(currentValue);

		} else if (localName.equalsIgnoreCase("currencyISO")) {
			bankItem.setCurrencyISO(currentValue);

		} else if (localName.equalsIgnoreCase("currencyName")) {
			bankItem.setCurrencyName(currentValue);

		} else if (localName.equalsIgnoreCase("fallBack")) {
			bankItem.setFallback(currentValue);

		} else if (localName.equalsIgnoreCase("magStripe")) {
			bankItem.setMagstripe(currentValue);

		} else if (localName.equalsIgnoreCase("mdexMid")) {
			bankItem.setMdexMid(currentValue);

		} else if (localName.equalsIgnoreCase("mid")) {
			bankItem.setBankMid(currentValue);

		} else if (localName.equalsIgnoreCase("migs_stripe")) {
			bankItem.setMigstripe(currentValue);

		} else if (localName.equalsIgnoreCase("mki")) {
			bankItem.setMki(currentValue);

		} else if (localName.equalsIgnoreCase("paymentMethod")) {
			bankItem.setPaymentMethod(currentValue);

		} else if (localName.equalsIgnoreCase("postURL")) {
			bankItem.setPostUrl(currentValue);

		} else if (localName.equalsIgnoreCase("pre_auth")) {
			bankItem.setPreauth(currentValue);

		} else if (localName.equalsIgnoreCase("refund")) {
			bankItem.setRefund(currentValue);

		} else if (localName.equalsIgnoreCase("refundPass")) {
			bankItem.setRefundPass(currentValue);

		} else if (localName.equalsIgnoreCase("reversalPass")) {
			bankItem.setReversalPass(currentValue);

		} else if (localName.equalsIgnoreCase("reverser")) {
			bankItem.setReversal(currentValue);

		} else if (localName.equalsIgnoreCase("status")) {
			bankItem.setStatus(currentValue);

		} else if (localName.equalsIgnoreCase("tid")) {
			bankItem.setBankTid(currentValue);

		} else if (localName.equalsIgnoreCase("tips")) {
			bankItem.setTips(currentValue);

		} else if (localName.equalsIgnoreCase("url")) {
			bankItem.setUrl(currentValue);

		} else if (localName.equalsIgnoreCase("void")) {
			bankItem.setVoidTran(currentValue);

		} else if (localName.equalsIgnoreCase("voidPass")) {
			bankItem.setVoidPass(currentValue);

		} else if (localName.equalsIgnoreCase("webMethod")) {
			bankItem.setWebMethod(currentValue);

		} else if (localName.equalsIgnoreCase("orsGiftcodeRedemption")) {
			bankItem.setOrsGiftcodeRedemption(currentValue);

		} else if (localName.equalsIgnoreCase("orsHotdealRedemption")) {
			bankItem.setOrsHotdealRedemption(currentValue);

		} else if (localName.equalsIgnoreCase("orsInstantReward")) {
			bankItem.setOrsInstantReward(currentValue);

		} else if (localName.equalsIgnoreCase("orsPointsInquiry")) {
			bankItem.setOrsPointsInquiry(currentValue);

		} else if (localName.equalsIgnoreCase("orsPointsRedemption")) {
			bankItem.setOrsPointsRedemption(currentValue);

		} else if (localName.equalsIgnoreCase("orsValueRedemption")) {
			bankItem.setOrsValueRedemption(currentValue);

		} else if (localName.equalsIgnoreCase("orsVoidRedemption")) {
			bankItem.setOrsVoidRedemption(currentValue);
		}

		else if (localName.equalsIgnoreCase("showMidTid")) {
			Log.i("", "the value is " + currentValue);
			bankItem.setShowTidMid(currentValue);

		} else if (localName.equalsIgnoreCase("downloadBankInfoReturn")) {

			// Only active records are kept. Status "A" or "a" adds the Bank, while a missing
			// status or any other value drops the whole record even though its fields were filled.
			if (bankItem.getStatus() != null
					&& bankItem.getStatus().equalsIgnoreCase("A"))
				bankList.add(bankItem);

		} else if (localName.equalsIgnoreCase("refundAlipay")) {
			bankItem.setRefundAlipay(currentValue);

		} else if (localName.equalsIgnoreCase("voidAlipay")) {
			bankItem.setVoidAlipay(currentValue);

		} else if (localName.equalsIgnoreCase("TID_Unique_ID")) {
			bankItem.setTIDUniqueID(currentValue);

		} else if (localName.equalsIgnoreCase("refundQR")) {
			bankItem.setRefundQR(currentValue);

		} else if (localName.equalsIgnoreCase("voidQR")) {
			bankItem.setVoidQR(currentValue);

		} else if (localName.equalsIgnoreCase("profile_logo_path")) {
			Log.i("BankInfoXML", "Bank id profile = " + currentValue);
			bankItem.setProfileLogoPath(currentValue);

		} else if (localName.equalsIgnoreCase("profile_logo_date")) {
			Log.i("BankInfoXML", "LOGO date = " + currentValue);
			bankItem.setProfileLogoDate(currentValue);

		}

		// Reset so the next element starts from empty text.
		currentValue = "";
	}

}

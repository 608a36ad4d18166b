/*
 * Collects merchant records, service URLs and kernel settings from a SAX parse of a merchant
 * download or account activation response into three static lists that callers read once parsing
 * ends. startElement starts fresh lists when a response element opens and creates a KernelConfig
 * for each return element; characters buffers the text of the current element; endElement sends
 * that text, by element name, to the open Merchant, to a new named CustomUrl or to the
 * KernelConfig. When a return element closes, its Merchant and KernelConfig are appended to their
 * lists. setMerchantInfoVariable has to be called before parsing, because it decides whether
 * defPassword is stored. Element names are compared case-insensitively, and endElement ignores any
 * name it does not list.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.ArrayList;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All results live in static fields, so every instance of this handler writes to the same lists
 * and flag; two parses running at once would mix their records.
 */
public class MerchantInfoXMLParser extends DefaultHandler{
	/**
	 * Holds one Merchant per return element that contained an MBBreturnURL, in document order.
	 */
	private static ArrayList<Merchant> merchantList = new ArrayList<Merchant>();
	/**
	 * Holds one CustomUrl per URL element, in document order, for all records of the response
	 * together; entries are not grouped by merchant.
	 */
	private static ArrayList<CustomUrl> customUrlList = new ArrayList<CustomUrl>();
	/**
	 * Holds one KernelConfig per closed return element, filled from configIP, configPort and
	 * isPayTextProfile.
	 */
	private static ArrayList<KernelConfig> configList = new ArrayList<KernelConfig>();
	/**
	 * The merchant record being filled; null until MBBreturnURL ends and again after its return
	 * element closes.
	 */
	Merchant merchantItem;
	CustomUrl customUrlItem;
	KernelConfig configItem;
	/**
	 * Chosen by the caller through setMerchantInfoVariable; when true, defPassword is read but not
	 * stored.
	 */
	private static boolean isMerchant;
	/**
	 * True only between an element's start tag and its end tag, so characters ignores text that
	 * follows an end tag.
	 */
	boolean currentElement = false;
	/**
	 * Text gathered for the current element; emptied at every start and end tag.
	 */
	String currentValue = null;
	
	
	/**
	 * Empties the merchant list object in place, so a list a caller got earlier from
	 * getMerchantData is emptied too; the URL and config lists stay as they are until a response
	 * element opens.
	 */
	public void startDocument() throws SAXException {
		merchantList.clear();
	}
	
	/**
	 * Counts merchants only, not URLs or configs.
	 */
	public static int getSize() {
		return merchantList.size();
	}
	
	/**
	 * Returns the live static list rather than a copy; a later response element replaces the field
	 * with a new list, so a reference taken earlier keeps the old records.
	 */
	public static ArrayList<Merchant> getMerchantData() {
		return merchantList;
	}
	
	public static ArrayList<CustomUrl> getCustomUrlData() {
		return customUrlList;
	}
	
	public static ArrayList<KernelConfig> getConfigData() {
		return configList;
	}
	
	/**
	 * Stays in effect for later parses until it is called again, because the flag is static.
	 */
	public static void setMerchantInfoVariable(boolean isMerchantDownload) {
		isMerchant = isMerchantDownload;
	}
	
	/**
	 * Sets up per-element state; the element's text only becomes available in endElement.
	 */
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		
		// A response element starts a new result, so the lists are replaced with new objects
		// instead of being cleared, and references that callers already hold keep their contents.
		if (localName.equalsIgnoreCase("fncDownloadMerchantResponse") || 
				localName.equalsIgnoreCase("fncActivateAccountResponse")) {
			merchantList = new ArrayList<Merchant>();
			customUrlList = new ArrayList<CustomUrl>();
			configList = new ArrayList<KernelConfig>();
		} else if (localName.equalsIgnoreCase("fncDownloadMerchantReturn") || 
				localName.equalsIgnoreCase("fncActivateAccountReturn")) {
			// Each return element gets its own KernelConfig, so config elements never find it null
			// after the first return element has started.
			configItem = new KernelConfig();
		} 
	}
	

	/**
	 * SAX may deliver one text node in several chunks, so they are appended until endElement
	 * resets the value. Text between a parent's start tag and its first child's start tag is
	 * dropped when the child's start tag resets the value.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement) 
		{
			if (currentValue == null || currentValue.length() <= 0)
				currentValue = new String(ch, start, length);
			else {
				String tempString = new String(ch,start,length);
				currentValue += tempString;
			}
		}
	}
	
	/**
	 * Reads the buffered text of the element that just closed and dispatches it by name. Because
	 * currentValue is emptied on every end tag, a parent such as the return element sees an empty
	 * value when it closes.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		// merchantItem is reset once added, so a later return element without its own MBBreturnURL
		// adds no merchant.
		if (localName.equalsIgnoreCase("fncDownloadMerchantReturn") || 
				localName.equalsIgnoreCase("fncActivateAccountReturn")) {
			if (merchantItem != null)
			    merchantList.add(merchantItem);
			merchantItem = null;
			// configItem is not reset here, unlike merchantItem; a new one is made only when the
			// next return element starts.
			if (configItem != null)
			    configList.add(configItem);
		} else if (localName.equalsIgnoreCase("terminalID")) {
			// Merchant fields are only set after MBBreturnURL has ended. A field that comes before
			// it in a record throws, as no merchant is open then.
			merchantItem.setTerminalId(currentValue);
		} else if (localName.equalsIgnoreCase("MBBreturnURL")) {
			// This element starts a new merchant record
			merchantItem = new Merchant();
			// Each URL element becomes a CustomUrl named after the element. The name keeps the
			// document's own casing, because matching ignores case but setUrlName takes localName
			// as given: <PaymentUrl>x</PaymentUrl> yields name "PaymentUrl" and link "x".
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("MDexMid")) {
		} else if (localName.equalsIgnoreCase("activationURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("address")) {
			// Logs the raw address text under a fixed tag on every merchant record.
			Log.i("bank address", currentValue);
			merchantItem.setAddress(currentValue);
		} else if (localName.equalsIgnoreCase("bankInfoURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("certUrl")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);	
		} else if (localName.equalsIgnoreCase("certUrl")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("channelId")) {
			merchantItem.setChannelId(currentValue);
		} else if (localName.equalsIgnoreCase("city")) {
			merchantItem.setCity(currentValue);
		} else if (localName.equalsIgnoreCase("companyName")) {
			merchantItem.setCompanyName(currentValue);
		} else if (localName.equalsIgnoreCase("companyNumber")) {
			merchantItem.setCompanyNumber(currentValue);
		} else if (localName.equalsIgnoreCase("companyType")) {
			merchantItem.setCompanyType(currentValue);
		} else if (localName.equalsIgnoreCase("configIP")) {
			// The config setters write to the KernelConfig made when the return element started,
			// so they work even before MBBreturnURL, unlike the merchant setters.
			configItem.setConfigIp(currentValue);
		} else if (localName.equalsIgnoreCase("configPort")) {
			configItem.setConfigPort(currentValue);
		} else if (localName.equalsIgnoreCase("contactPerson")) {
			merchantItem.setContactPerson(currentValue);
		} else if (localName.equalsIgnoreCase("defPassword")) {
			// The password is encrypted before it is stored; during a merchant download
			// (isMerchant true), the element is consumed and nothing is set.
			if (!isMerchant) {
				String encryptedPass = PasswordEncryption.encryptPassword(currentValue);
				merchantItem.setPassword(encryptedPass);
			}
		} else if (localName.equalsIgnoreCase("designation")) {
			merchantItem.setDesignation(currentValue);
		} else if (localName.equalsIgnoreCase("ekey")) {
			merchantItem.setEkey(currentValue);
		} else if (localName.equalsIgnoreCase("email")) {
			merchantItem.setEmail(currentValue);
		} else if(localName.equalsIgnoreCase("faxNo")) {
			merchantItem.setFaxNo(currentValue);
		} else if (localName.equalsIgnoreCase("login")) {			
		} else if (localName.equalsIgnoreCase("merchantID")) {
			merchantItem.setMerchantId(currentValue);
		} else if (localName.equalsIgnoreCase("merchantInfoURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("mpayMDMBreturnURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("opId")) {
			merchantItem.setOpId(currentValue);
		} else if (localName.equalsIgnoreCase("opName")) {
			merchantItem.setOpName(currentValue);
		} else if (localName.equalsIgnoreCase("orderProcessURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("paymentURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("phone")) {
			merchantItem.setPhoneNo(currentValue);
		} else if (localName.equalsIgnoreCase("prodUpdateURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("resetPasswordURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("sigReturnURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("state")) {
		} else if (localName.equalsIgnoreCase("stateName")) {
			// The text of stateName, not of state, becomes the merchant's state; the state element
			// itself is matched and dropped, as are MDexMid and login.
			merchantItem.setState(currentValue);
		} else if (localName.equalsIgnoreCase("status")) {
			merchantItem.setStatus(currentValue);
		}else if (localName.equalsIgnoreCase("systemMaintenanceURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("webSite")) {
			merchantItem.setWebsite(currentValue);
		} else if (localName.equalsIgnoreCase("zip")) {
			merchantItem.setZip(currentValue);
		} else if (localName.equalsIgnoreCase("countryName")) {
			merchantItem.setCountry(currentValue);
		} else if (localName.equalsIgnoreCase("kernelStatusInfoURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("validateConnectURL")) {
			// Logs the URL text with an empty tag before storing it like the other URLs.
			Log.i("", "validate url in " + currentValue);
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if(localName.equalsIgnoreCase("retrievetracenumUrl")){
			Log.i("", "validate url in " + currentValue);
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		}else if(localName.equalsIgnoreCase("updateRegIDURL")){
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("emvConfigURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("emvConfigValidateURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("getTenureListURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("appVersionValidate")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("transactionInfoURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("alipayServiceURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("alipayServiceURLCr")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("boostPayRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("boostVoidRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("boostTransactionInfoRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("updateTokenURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("boostTransactionInfoSingleRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRPayURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRQueryOrderURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRManualQueryURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRSubmitRefundURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRVoidURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("HostQRQueryPaymentProfileURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("iPPorturl")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("payTextPostURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("payTextRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("payTextQueryRequestURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("isPayTextProfile")) {
			// Only the exact text "1" gives true; "true", " 1" or an empty element all give false.
			configItem.setPayTextProfileExist(currentValue.equals("1") ? true : false);
		} else if (localName.equalsIgnoreCase("hostQRCheckBalanceURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("payTextRefreshURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("MPOSQRPaymentProfileURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("MPOSQRCentralizeQRURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} else if (localName.equalsIgnoreCase("MPOSQRQueryURL")) {
			customUrlItem = new CustomUrl();
			customUrlItem.setUrlName(localName);
			customUrlItem.setUrlLink(currentValue);
			customUrlList.add(customUrlItem);
		} 

		// Emptying the buffer here makes sure that a parent closing after its children does not
		// receive the last child's text.
		currentValue = "";
	}
}

/*
 * Turns web-service response strings into app objects, with one static method per response type.
 * Each XML method builds a fresh SAX parser, attaches a new handler and feeds it the whole string
 * through a StringReader. It then reads the result from a static getter on the handler's class, so
 * parsed data passes through static state and the getter must follow the parse in the same call.
 * Parser setup, SAX and IO errors are logged and turned into an empty list or map, false, or an
 * empty string. One method reads JSON instead of XML.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectList;
import mpay.apps.mpaypro.entity.ProjectParams;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ParserManager {
	private static final String TAG = ParserManager.class.getName();

	
	
	/**
	 * Returns the handler class's static list itself rather than a copy. The next
	 * parseProjectParams call clears that same object when its document starts, so a caller that
	 * must keep results across calls has to copy them first.
	 */
	public static ArrayList<ProjectParams> parseProjectParams(String xmlData){
		// This list is replaced by the handler's list only once parse returns, so every caught
		// error below leaves this fresh list, which stays empty.
		ArrayList<ProjectParams> projectParamList = new ArrayList<ProjectParams>();
		
		try{
			// A new factory, parser and reader are built on every call, and none are kept between
			// calls.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ProjectParamsXMLParser dataHandler = new ProjectParamsXMLParser();
			// The handler must be attached before parse. Without it the reader discards content
			// events, startDocument never runs, and getData would return whatever the static list
			// held from an earlier parse.
			xr.setContentHandler(dataHandler);
			// Parsing is synchronous, so all handler callbacks have run by the time this returns.
			xr.parse(new InputSource(new StringReader(xmlData)));
			projectParamList = ProjectParamsXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectParam Sax Parser Configuration Exception : " + pce.toString());
			// Only these three checked exception types are caught, and for them the caller gets an
			// empty list. A RuntimeException thrown from the handler leaves this method.
			projectParamList.clear();
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectParam Sax Parser Exception: " + se.toString());
			projectParamList.clear();
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectParam Sax Parser IO Exception : " + ioe.toString());
			projectParamList.clear();
		}
		return projectParamList;
	}

	/**
	 * Same flow as parseProjectParams, with ProjectListXMLParser. The returned list is that
	 * handler's static list, and the next project-list parse empties it.
	 */
	public static ArrayList<ProjectList> parseProjectList(String xmlData){
		ArrayList<ProjectList> projectList = new ArrayList<ProjectList>();

		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ProjectListXMLParser dataHandler = new ProjectListXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			projectList = ProjectListXMLParser.getData();
			
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectList Sax Parser Configuration Exception : " + pce.toString());
			projectList.clear();
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectList Sax Parser Exception: " + se.toString());
			projectList.clear();
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectList Sax Parser IO Exception : " + ioe.toString());
			projectList.clear();
		}
		return projectList;
	}
	
	/**
	 * Same flow with BankInfoXMLParser; a caught error returns the fresh local list, which is
	 * empty.
	 */
	public static ArrayList<Bank> parseBankInfo(String xmlData){
		ArrayList<Bank> bankList = new ArrayList<Bank>();
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			BankInfoXMLParser dataHandler = new BankInfoXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			// getBankData is read only after a successful parse, and its list replaces the local
			// one.
			bankList = BankInfoXMLParser.getBankData();
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "Bank Sax Parser Configuration Exception : " + pce.toString());
			bankList.clear();
		}
		catch (SAXException se){
			Log.e("Web Services", "Bank Sax Parser Exception: " + se.toString());
			bankList.clear();
		}
		catch (IOException ioe){
			Log.e("Web Services", "Bank Sax Parser IO Exception : " + ioe.toString());
			bankList.clear();
		}
		return bankList;
	}
	
	public static ArrayList<Merchant> parseMerchantInfo(String xmlData, boolean isMerchant){
		ArrayList<Merchant> merchantList = new ArrayList<Merchant>();
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MerchantInfoXMLParser dataHandler = new MerchantInfoXMLParser();
			// The isMerchant flag reaches the handler class through a static setter, not the
			// instance. It is set before parse so it is in place from the first callback.
			MerchantInfoXMLParser.setMerchantInfoVariable(isMerchant);
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			merchantList = MerchantInfoXMLParser.getMerchantData();
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "MerchantInfo Sax Parser Configuration Exception : " + pce.toString());
			merchantList.clear();
		}
		catch (SAXException se){
			Log.e("Web Services", "MerchantInfo Sax Parser Exception: " + se.toString());
			merchantList.clear();
		}
		catch (IOException ioe){
			Log.e("Web Services", "MerchantInfo Sax Parser IO Exception : " + ioe.toString());
			merchantList.clear();
		}
		return merchantList;
	}
	
	/**
	 * Each element is a raw HashMap from EmvConfigXMLParser; a caught error returns an empty list.
	 */
	public static ArrayList<HashMap> parseEmvInfo(String xmlData){
		ArrayList<HashMap> emvList = new ArrayList<HashMap>();
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			EmvConfigXMLParser dataHandler = new EmvConfigXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			emvList = EmvConfigXMLParser.getConfigData();
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "EmvConfig Sax Parser Configuration Exception : " + pce.toString());
			emvList.clear();
		}
		catch (SAXException se){
			Log.e("Web Services", "EmvConfig Sax Parser Exception: " + se.toString());
			emvList.clear();
		}
		catch (IOException ioe){
			Log.e("Web Services", "EmvConfig Sax Parser IO Exception : " + ioe.toString());
			emvList.clear();
		}
		return emvList;
	}
	
	/**
	 * Returns false for a caught error as well as for a reply that reports false, so the caller
	 * cannot tell the two apart.
	 */
	public static boolean parseSignResponse(String xmlData){
		boolean result = false;
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			SignatureUploadXMLParser dataHandler = new SignatureUploadXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			// The handler's startDocument resets its static flag to false, so a well-formed reply
			// without updateSignatureReturn also yields false.
			result = SignatureUploadXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "SignatureUpload Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "SignatureUpload Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "SignatureUpload Sax Parser IO Exception : " + ioe.toString());
		}
		return result;
	}

	/**
	 * Returns "" on a caught error; otherwise it returns the text that UploadLogXMLParser.getData
	 * provides.
	 */
	public static String parseUploadLog(String xmlData){
		String result="";

		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			UploadLogXMLParser dataHandler = new UploadLogXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = UploadLogXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "SignatureUpload Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "SignatureUpload Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "SignatureUpload Sax Parser IO Exception : " + ioe.toString());
		}
		return result;
	}

	/**
	 * Unlike the methods above, the last catch takes every other Exception too, including the
	 * NullPointerException StringReader throws for a null xmlData. So this returns an empty map on
	 * any Exception.
	 */
	public static HashMap<String, String> parseOrder(String xmlData){
		Log.i(TAG, "parseOrder");
		HashMap<String, String> result = new HashMap<String, String>();
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			OrderXMLParser dataHandler = new OrderXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = OrderXMLParser.getData();
			
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectList Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectList Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectList Sax Parser IO Exception : " + ioe.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Same flow and failure handling as parseOrder, with ValidateXMLParser.
	 */
	public static HashMap<String, String> parseValidate(String xmlData){
		Log.i(TAG, "parseOrder");
		HashMap<String, String> result = new HashMap<String, String>();
		
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ValidateXMLParser dataHandler = new ValidateXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = ValidateXMLParser.getData();
			
		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectList Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectList Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectList Sax Parser IO Exception : " + ioe.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Each map describes one ziipList entry with its mpaymid. TenureListXMLParser starts a new
	 * static list per document, so a list returned here is not emptied by later calls.
	 */
	public static ArrayList<HashMap<String, String>> parseTenureList(String xmlData){
		Log.i(TAG, "parseTenure");
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			TenureListXMLParser dataHandler = new TenureListXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = TenureListXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectList Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectList Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectList Sax Parser IO Exception : " + ioe.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * The input is parsed as a JSON object. Each top-level
	 * value is stored as the string from getString. Any exception stops the loop and returns the
	 * keys copied so far, e.g. two of three if the third fails.
	 */
	public static HashMap<String, String> parseValidateEmvConfig(String jsonData ){

		Log.i(TAG,"parseOrder");
		HashMap<String,String> result = new HashMap<String,String>();

		try{

			// A malformed string throws here, before any key is copied, and the catch returns the
			// empty map.
			JSONObject jObject = new JSONObject(jsonData);
			Iterator<?> keys = jObject.keys();

			// Keys arrive in the JSONObject's iterator order, but the result is a HashMap, so no
			// order is kept.
			while( keys.hasNext() ){
				String key = (String)keys.next();
				String value = jObject.getString(key);
				result.put(key, value);
			}

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return result;

	}

	/**
	 * Same flow and failure handling as parseOrder, with TraceNoXMLParser.
	 */
	public static HashMap<String, String> parseTraceNo(String xmlData){
		Log.i(TAG, "parseOrder");
		HashMap<String, String> result = new HashMap<String, String>();

		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			TraceNoXMLParser dataHandler = new TraceNoXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = TraceNoXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "ProjectList Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "ProjectList Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "ProjectList Sax Parser IO Exception : " + ioe.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Like parseSignResponse, this returns false on a caught error; otherwise it returns the flag
	 * from UpdateRegIDXMLParser.getData.
	 */
	public static boolean parseUpdateRegID(String xmlData){
		boolean result = false;

		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			UpdateRegIDXMLParser dataHandler = new UpdateRegIDXMLParser();
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(new StringReader(xmlData)));
			result = UpdateRegIDXMLParser.getData();

		}catch (ParserConfigurationException pce){
			Log.e("Web Services", "UpdateRegIDXMLParser Sax Parser Configuration Exception : " + pce.toString());
		}
		catch (SAXException se){
			Log.e("Web Services", "UpdateRegIDXMLParser Sax Parser Exception: " + se.toString());
		}
		catch (IOException ioe){
			Log.e("Web Services", "UpdateRegIDXMLParser Sax Parser IO Exception : " + ioe.toString());
		}
		return result;
	}

}

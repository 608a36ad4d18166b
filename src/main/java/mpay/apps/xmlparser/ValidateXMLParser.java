/*
 * SAX handler for a validation response that gathers the text of errorDesc, validateCheck and
 * optInOut elements into a static map. startDocument replaces the map for each parse, and getData
 * exposes it afterward. Text is accumulated per element and cleared after every end tag, so text
 * from an earlier element never carries into the next one.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ValidateXMLParser extends DefaultHandler {
	/**
	 * Value 定義 - 標籤
	 */
	private static final String TAG = ValidateXMLParser.class.getName();
	private static HashMap<String,String> result = new HashMap<String,String>();
	boolean currentElement = false;
	String currentValue = null;

	@Override
	public void startDocument() throws SAXException {
		result = new HashMap<String,String>();
	}

	public static HashMap<String,String> getData() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		Log.i("", "local name is " + localName );
		if(localName.equalsIgnoreCase("fncValidationResponse")){
			Log.i(TAG, "Start parsing");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		Log.i(TAG, "parse character");
		if (currentElement) {
			if(currentValue != null && currentValue.length()>0)
			{
				String tempString = new String(ch, start, length);
				currentValue = currentValue + tempString;
			}else
			{
				currentValue = new String(ch, start, length);
			}
			Log.i("Order value", currentValue);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		currentElement = false;
		// The checks run in order and stop at the first match, and fncValidationReturn is excluded
		// first. The other checks are case-sensitive substring tests, so a name like
		// "ns1errorDescText" is still stored under the fixed key "errorDesc". A later match
		// overwrites the earlier value.
		if(localName.equalsIgnoreCase("fncValidationReturn"))
		{
			// wrapper element, nothing to store
		}
		else if(localName.contains("errorDesc"))
		{	
			if(localName.contains("errorDesc"))
			{
				Log.i("", "value is " + currentValue);
				result.put("errorDesc", currentValue);
			}			
		}
		else if(localName.contains("validateCheck"))
		{	
			if(localName.contains("validateCheck"))
			{
				Log.i("", "value is " + currentValue);
				result.put("validateCheck", currentValue);
			}			
		}
		else if(localName.contains("optInOut"))
		{
			if (localName.contains("optInOut"))
			{
				Log.i("", "value is " + currentValue);
				result.put("optInOut", currentValue);
			}
		}
		currentValue = "";
	}
	
}

/*
 * SAX handler that pulls four fields from a trace-number response. The text of the
 * retrieveTraceNumberReturn, trace_number, mpay_mid and tid elements goes into a static map keyed
 * by the element's local name. startDocument gives each parse a fresh map, so a second parse
 * replaces the map that getData returns.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TraceNoXMLParser extends DefaultHandler {
	/**
	 * Value 定義 - 標籤
	 */
	private static final String TAG = TraceNoXMLParser.class.getName();
	/**
	 * Static, so every instance shares it; getData hands out the map object of the latest parse.
	 */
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
		if(localName.equalsIgnoreCase("retrieveTraceNumberReturn")){
			Log.i(TAG, "Start parsing");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		Log.i(TAG, "parse character");
		if (currentElement) {
			// SAX may split one element's text over several characters calls, so later chunks are
			// appended; e.g. "12" then "34" gives "1234".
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
		// Names match without regard to case, but the key is the local name as spelled in the
		// document, so "TID" is stored under "TID", not "tid". A repeated element overwrites the
		// earlier value.
		if(localName.equalsIgnoreCase("retrieveTraceNumberReturn"))
		{
			result.put(localName, currentValue);			
		}
		if(localName.equalsIgnoreCase("trace_number"))
		{
			result.put(localName, currentValue);
		}
		if(localName.equalsIgnoreCase("mpay_mid"))
		{	
			result.put(localName, currentValue);
		}
		if(localName.equalsIgnoreCase("tid"))
		{
			result.put(localName, currentValue);
		}
		currentValue = "";
	}
	
}

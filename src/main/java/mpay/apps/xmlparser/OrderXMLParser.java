/*
 * Reads an order processing response with SAX and keeps three of its fields, MTrx, errorCode and
 * errorDesc, in a static map keyed by those exact names. startDocument replaces the map for each
 * parse, characters buffers element text and endElement stores it; callers read the result through
 * getData after parsing.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderXMLParser extends DefaultHandler{
	private static final String TAG = OrderXMLParser.class.getName();
	/**
	 * A static map shared by all instances; getData returns this object itself, not a copy.
	 */
	private static HashMap<String, String> result = new HashMap<String, String>();
	boolean currentElement = false;
	String currentValue = null;
	
	public void startDocument() throws SAXException {
		// A new map is made instead of clearing the old one, so a map taken earlier keeps its
		// values.
		result = new HashMap<String, String>();
	}
	
	public static HashMap<String, String> getData() {
		return result;
	}
	
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		if (localName.equalsIgnoreCase("fncOrderProcessingReturn")){
			Log.i(TAG, "Start parsing");
		}
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Logs every text chunk, including whitespace between tags.
		Log.i(TAG, "parse character");
		if (currentElement) 
		{
			// A later chunk is appended to the stored text, so a split text node is kept whole.
			if (currentValue == null || currentValue.length() <= 0)
				currentValue = new String(ch, start, length);
			else {
				String tempString = new String(ch,start,length);
				currentValue = currentValue + tempString;
			}
			Log.i("Order value", currentValue);

		}
	}
	
	/**
	 * currentValue is reset at each element start, so an element with no text is stored with an
	 * empty value.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		if (localName.equalsIgnoreCase("fncOrderProcessingReturn")) {
		} else if (localName.equalsIgnoreCase("MTrx")) {
			// The key is fixed no matter how the element is cased, and a repeated element
			// overwrites the earlier value; orderID and totalAmt are matched but not stored.
			result.put("MTrx", currentValue);
		} else if (localName.equalsIgnoreCase("errorCode")) {
			result.put("errorCode", currentValue);
		} else if (localName.equalsIgnoreCase("errorDesc")) {
			result.put("errorDesc", currentValue);
		} else if (localName.equalsIgnoreCase("orderID")) {
		} else if (localName.equalsIgnoreCase("totalAmt")) {
		}
	}
}

/*
 * SAX handler that reads the text of the updRegistrationIDReturn element as a boolean into a
 * static flag, which startDocument resets to false and getData returns after the parse.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateRegIDXMLParser extends DefaultHandler {
	
	boolean currentElement = false;
	String currentValue = null;
	private static boolean returnData;
	
	@Override
	public void startDocument() throws SAXException {
		returnData = false;
	}
	
	public static boolean getData() {
		Log.i("", "returnData is " + returnData );
		return returnData;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		if(localName.equalsIgnoreCase("updRegistrationIDResponse")){
			/** start */
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement) {
			if(currentValue != null && currentValue.length()>0)
			{
				String tempString = new String(ch, start, length);
				currentValue += tempString;
			}else
			{
				currentValue = new String(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		currentElement = false;
		if(localName.equalsIgnoreCase("updRegistrationIDReturn"))
		{	
			if(!currentValue.isEmpty()) {
				// Boolean.parseBoolean yields true only for "true" in any letter case, so other
				// text such as "1" stores false; empty text leaves the flag as it was.
				returnData = Boolean.parseBoolean(currentValue);
			}
			
		}	
	}
}

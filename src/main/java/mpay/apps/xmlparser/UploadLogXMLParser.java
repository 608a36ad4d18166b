package mpay.apps.xmlparser;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the updateKernelStatusReturn text of the upload-log reply into a static
 * string shared by all instances.
 */
public class UploadLogXMLParser extends DefaultHandler {

	boolean currentElement = false;
	String currentValue = null;
	private static String returnData = "";

	@Override
	public void startDocument() throws SAXException {
		// Reset each parse, so a response without updateKernelStatusReturn reads as "".
		returnData = "";
	}

	public static String getData() {
		Log.i("", "upload log return is " + returnData);
		return returnData;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentElement) {
			if (currentValue != null && currentValue.length() > 0) {
				currentValue += new String(ch, start, length);
			} else {
				currentValue = new String(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;
		if (localName.equalsIgnoreCase("updateKernelStatusReturn") && currentValue != null) {
			returnData = currentValue.trim();
		}
	}
}

/*
 * Reads the boolean answer of a signature upload response from a SAX stream into a static flag,
 * which ParserManager.parseSignResponse fetches through getData after parsing.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SignatureUploadXMLParser extends DefaultHandler {
	boolean currentElement = false;
	String currentValue = null;
	/**
	 * Static, so the value survives between parses until the next startDocument.
	 */
	private static boolean signatureUploaded = false;
	
	public static boolean getData(){
		Log.i("", "signature is " + signatureUploaded);
		return signatureUploaded;
	}
	
	@Override
	public void startDocument() throws SAXException{
		// Reset for each document, so a response lacking updateSignatureReturn reports false.
		signatureUploaded = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		currentElement=true;
		currentValue = "";
		if (localName.equalsIgnoreCase("updateSignatureResponse")){
			
		}
	
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException{
		if(currentElement){
			if (currentValue != null && currentValue.length()>0){
				String tempString = new String(ch, start, length);
				currentValue = currentValue + tempString;
			}
			else{
				currentValue = new String(ch,start,length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException{
		currentElement=false;
		if (localName.equalsIgnoreCase("updateSignatureReturn")){
			// Boolean.parseBoolean gives true only for "true" in any letter case: "TRUE" gives
			// true, while "1" or "yes" give false.
			if (!currentValue.isEmpty())
				signatureUploaded = Boolean.parseBoolean(currentValue);
				
		}
		
	}

}

/*
 * Builds ProjectParams records from a SAX stream into a static list that ParserManager reads after
 * parsing. A fncDownloadEMVProjectParamReturn start tag creates the record, and each known child
 * element's text is copied into it when that child ends. The Return end tag appends the record to
 * the list. Tag names match ignoring case, and unknown elements are passed over.
 */
package mpay.apps.xmlparser;

import android.util.Log;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.ProjectParams;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectParamsXMLParser extends DefaultHandler{
	boolean currentElement = false;
	String currentValue = null;
	/**
	 * This list is static and reused. startDocument clears this object, so a list returned earlier
	 * by getData is emptied when the next document starts.
	 */
	private static ArrayList<ProjectParams> projectParamList = new ArrayList<ProjectParams>();
	ProjectParams projectParamItem;
	
	public static int getSize(){
		return projectParamList.size();
	}
	
	public static ArrayList<ProjectParams> getData(){
		return projectParamList;
	}
	
	@Override
	public void startDocument() throws SAXException{
		projectParamList.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		currentElement = true;
		// Reset at every start tag, so a parent's text before its first child is dropped and each
		// leaf element starts with empty text.
		currentValue = "";
		if (localName.equalsIgnoreCase("fncDownloadEMVProjectParamResponse")){
			/** Start */
			if (projectParamList==null){
				projectParamList = new ArrayList<ProjectParams>();
			}
		}
		else if (localName.equalsIgnoreCase("fncDownloadEMVProjectParamReturn")){
			projectParamItem = new ProjectParams();
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException{
		if(currentElement){
			// SAX may deliver one element's text in several chunks, so later chunks are appended
			// to what has already been collected.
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
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Cleared here so that whitespace between a closing tag and the next opening tag is not
		// collected.
		currentElement=false;
		if (localName.equalsIgnoreCase("EMVProject_id")){
			// Both id fields are set only for non-empty text and must hold a plain integer. The
			// string fields below are set even when empty, giving "".
			if (!currentValue.isEmpty())
				projectParamItem.setEmvProjectID(Integer.parseInt(currentValue));
		}
		else if (localName.equalsIgnoreCase("project_ID")){
			if (!currentValue.isEmpty())
				projectParamItem.setProjectID(Integer.parseInt(currentValue));
		}
		else if (localName.equalsIgnoreCase("bank_Address")){
			projectParamItem.setBankAddress(currentValue);
		}
		else if (localName.equalsIgnoreCase("bank_Description")){
			projectParamItem.setBankDescription(currentValue);
		}
		else if (localName.equalsIgnoreCase("bank_Email")){
			projectParamItem.setBankEmail(currentValue);
		}
		else if (localName.equalsIgnoreCase("bank_Logo")){
			projectParamItem.setLogoUrl(currentValue);
		}
		else if (localName.equalsIgnoreCase("bank_Phone")){
			projectParamItem.setBankPhone(currentValue);
		}
		else if (localName.equalsIgnoreCase("helpline_Address")){
			projectParamItem.setHelplineAddress(currentValue);
		}
		else if (localName.equalsIgnoreCase("helpline_Phone")){
			projectParamItem.setHelplinePhone(currentValue);
		}
		else if (localName.equalsIgnoreCase("helpline_Email")){
			projectParamItem.setHelplineEmail(currentValue);
		}
		else if (localName.equalsIgnoreCase("merchantdesk_Address")){
			projectParamItem.setMerchantAddress(currentValue);
		}
		else if (localName.equalsIgnoreCase("merchantdesk_Description")){
			projectParamItem.setMerchantDesc(currentValue);
		}
		else if (localName.equalsIgnoreCase("merchantdesk_Phone")){
			projectParamItem.setMerchantPhone(currentValue);
		}
		else if (localName.equalsIgnoreCase("merchantdesk_Email")){
			projectParamItem.setMerchantEmail(currentValue);
		}
		else if (localName.equalsIgnoreCase("fncDownloadEMVProjectParamReturn")){
			projectParamList.add(projectParamItem);
		}
		else if(localName.equalsIgnoreCase("logo_Footer")){
			Log.i("", "logo footer set with logo" + currentValue);
			projectParamItem.setFooterLogo(currentValue);
		}
		currentValue="";
	}
	
}

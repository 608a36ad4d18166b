/*
 * Collects project list entries from a SAX stream into a static list that ParserManager reads
 * after parsing. Each fncDownloadProjectListReturn element starts a new ProjectList, its
 * activation_URL and project_ID children fill it, and its end tag appends it. Text is gathered per
 * element in currentValue, and tag names are matched ignoring case.
 */
package mpay.apps.xmlparser;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.ProjectList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectListXMLParser extends DefaultHandler{
	
	boolean currentElement = false;
	String currentValue = null;
	/**
	 * Every instance shares this list. startDocument clears this same object, so lists handed out
	 * by getData earlier are emptied too.
	 */
	private static ArrayList<ProjectList> projectList = new ArrayList<ProjectList>();
	ProjectList projectListObj;
	
	public static int getSize(){
		return projectList.size();
	}
	
	public static ArrayList<ProjectList> getData(){
		return projectList;
	}
	
	@Override
	public void startDocument() throws SAXException{
		projectList.clear();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		currentElement = true;
		currentValue = "";
		if (localName.equalsIgnoreCase ("fncDownloadProjectListResponse")){
			/** Start */
			if (projectList==null){
				projectList = new ArrayList<ProjectList>();
			}
		}
		else if (localName.equalsIgnoreCase ("fncDownloadProjectListReturn")){
			// activation_URL and project_ID must appear inside this element, because
			// projectListObj is only created here.
			projectListObj = new ProjectList();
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
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement=false;
		if (localName.equalsIgnoreCase("activation_URL")){
			if (!currentValue.isEmpty())
				projectListObj.setProjectUrl(currentValue);
		}
		else if (localName.equalsIgnoreCase("project_ID")){
			// Empty text leaves the id unset. Any other text must be a plain integer such as "12",
			// since " 12" makes Integer.parseInt throw NumberFormatException.
			if (!currentValue.isEmpty())
				projectListObj.setProjectId(Integer.parseInt(currentValue));
		}
		else if (localName.equalsIgnoreCase("fncDownloadProjectListReturn")){
			projectList.add(projectListObj);
		}
	
		currentValue="";
	}
}

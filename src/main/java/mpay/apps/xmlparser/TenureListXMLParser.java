/*
 * Flattens a tenure response into one string map per ziipList element, kept in a static list that
 * ParserManager.parseTenureList reads after parsing. Each MPAYMIDZIIPInfo start creates tenureData
 * to hold its mpaymid, and each ziipList start creates ziipData for planType and tenure. The
 * ziipList end tag copies mpaymid into ziipData and appends it. For example, one info element with
 * mpaymid "A" and two ziipList children yields two maps, both with mpaymid "A".
 */
package mpay.apps.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TenureListXMLParser extends DefaultHandler{

    private static final String TAG = TenureListXMLParser.class.getName();
    boolean currentElement = false;
    String currentValue = null;
    private static ArrayList<HashMap<String,String>> tenureList = new ArrayList<HashMap<String,String>>();
    private HashMap tenureData;
    private HashMap ziipData;

    public static ArrayList<HashMap<String,String>> getData(){
        return tenureList;
    }

    @Override
    public void startDocument() throws SAXException{
        // A new list rather than a cleared one, so lists returned by earlier calls keep their
        // contents.
        tenureList = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentElement = true;
        currentValue = "";
        if (localName.equalsIgnoreCase ("mPAYMIDZIIPInfoes")){
            /** Start */

        }
        else if (localName.equalsIgnoreCase ("MPAYMIDZIIPInfo")){

            tenureData =  new HashMap<String,String>();
        }
        else if (localName.equalsIgnoreCase ("ziipList")){
            ziipData = new HashMap<String,String>();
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
        if (localName.equalsIgnoreCase("mpaymid")){
            // Empty text leaves mpaymid unset, and each following ziipList map then gets a null
            // mpaymid.
            if (!currentValue.isEmpty())
                tenureData.put("mpaymid", currentValue);
        }
        else if (localName.equalsIgnoreCase("planType")){
            if (!currentValue.isEmpty())
                ziipData.put("planType", currentValue);
        }
        else if (localName.equalsIgnoreCase("tenure")){

            if (!currentValue.isEmpty()) {

                ziipData.put("tenure", currentValue);
            }
        }
        else if (localName.equalsIgnoreCase("ziipList")){
            // mpaymid must end before this ziipList ends within its info element. Otherwise
            // tenureData has no such key and null is stored for mpaymid.
            ziipData.put("mpaymid", tenureData.get("mpaymid"));
            tenureList.add(ziipData);
        }
        else if (localName.equalsIgnoreCase("MPAYMIDZIIPInfo")){

        }


        currentValue="";
    }
}

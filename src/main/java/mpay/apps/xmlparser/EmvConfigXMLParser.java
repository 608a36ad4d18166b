/*
 * Builds a list of string maps from a SAX document of EMV configuration. A header map collects
 * version, enforcementDate and expiredDate, and it is added when expiredDate closes, with
 * profileName set to an empty string. Each profile element then gets its own map of its
 * profileName and tag-to-data pairs, which is added when the profile closes. Results sit in a
 * static list, which the static getters read and startDocument empties.
 */
package mpay.apps.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EmvConfigXMLParser extends DefaultHandler {

	// =========== Variables =======================
	private static ArrayList<HashMap> configList = new ArrayList<HashMap>();
	HashMap<String, String> configHash;
	boolean currentElement = false;
	String currentValue = null;

	public EmvConfigXMLParser() {

	}

	@Override
	public void startDocument() throws SAXException {
		configList.clear();
	}

	public static int getSize() {
		return configList.size();
	}

	public static ArrayList<HashMap> getConfigData() {
		return configList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";

		if (localName.equalsIgnoreCase("emvConfigMainObj")) {

			if (configList == null)
				configList = new ArrayList<HashMap>();

			// The header map, filled by the version and date end tags that follow.
			configHash = new HashMap<String, String>();

		} else if (localName.equalsIgnoreCase("profile")) {

			configHash = new HashMap<String, String>();

		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		if (currentElement) {

			if (currentValue != null && currentValue.length() > 0) {
				String tempString = new String(ch, start, length);
				currentValue += tempString;
			} else
				currentValue = new String(ch, start, length);

		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		currentElement = false;

		if (localName.equalsIgnoreCase("version")) {

			if (!currentValue.isEmpty())
				configHash.put("version", currentValue);

		} else if (localName.equalsIgnoreCase("enforcementDate")) {

			if (!currentValue.isEmpty())
				configHash.put("enforcementDate", currentValue);

		} else if (localName.equalsIgnoreCase("expiredDate")) {

			if (!currentValue.isEmpty())
				configHash.put("expiredDate", currentValue);

			// Reset profileName to blank string before list adds
			configHash.put("profileName", "");

			configList.add(configHash);
		}

		else if (localName.equalsIgnoreCase("profileName")) {

			if (!currentValue.isEmpty())
				configHash.put("profileName", currentValue);

		} else if (localName.equalsIgnoreCase("data")) {

			if (!currentValue.isEmpty())
				configHash.put("data", currentValue);

		} else if (localName.equalsIgnoreCase("tag")) {

			// A data element must close before its tag. The data text waits under the key "data"
			// and is then moved under the tag's text, so data D followed by tag T maps T to D. A
			// tag with no data before it maps to null.
			if (!currentValue.isEmpty()) {

				// Value is the original tag key
				configHash.put(currentValue, configHash.get("data"));

				// Remove tag 'data'
				configHash.remove("data");

			} else {

				// In case tag is empty, remove data as well
				configHash.remove("data");

			}

		} else if (localName.equalsIgnoreCase("profile")) {

			// Adds the profile map. A profile with no profileName child has no profileName key,
			// while the header map carries an empty one.
			configList.add(configHash);

		}

		currentValue = "";
	}

}

/*
 * Plain holder for one tag-length-value entry stored as strings, with a child list tlvList.
 */
package mpay.apps.reader;

import java.util.List;

public class TLV {
    public String tag;
    public String length;
    public String value;
    public boolean isNested;
    public List<TLV> tlvList;
}

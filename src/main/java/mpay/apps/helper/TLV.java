/*
 * Keeps a byte array with a write position, index, and either appends raw bytes or
 * tag-length-value records, or reads records back from the written part. A tag takes one byte
 * unless its low five bits are all set, in which case it takes two. A length is one byte under
 * 128, or 0x81 plus one byte, or 0x82 plus two bytes. ToByteArray, ParseTLV and both RetrieveTag
 * overloads look only at bytes before index, so Clear needs only to reset it.
 */
package mpay.apps.helper;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TLV {
    public byte[] data = new byte[1024];
    public int index = 0;

    /**
     * Replaces the array but keeps index, so the next append continues at the old position.
     */
    public void setByteLength(int size) {
        data = new byte[size];
    }

    public void AddData(byte[] value) {
        AddData(value, value.length);
    }

    /**
     * Appends raw bytes with no tag or length; the caller must keep index plus vLength within
     * data.
     */
    public void AddData(byte[] value, int vOffset, int vLength) {
        System.arraycopy(value, vOffset, data, index, vLength);
        index += vLength;
    }

    public void AddData(byte[] value, int vLen) {
        System.arraycopy(value, 0, data, index, vLen);
        index += vLen;
    }

    public void AddData(int tag, byte[] value, int vLen) {
        // Tags from 0x100 to 0xFFFE take two bytes, high byte first; any other value writes only
        // its low byte.
        if (tag > 0xff && tag < 0xffff)
            data[index++] = (byte) ((tag & 0xff00) >> 8);
        data[index++] = (byte) (tag & 0xff);

        // Length forms: 5 is written as 0x05, 200 as 0x81 0xC8, and 300 as 0x82 0x01 0x2C.
        if (vLen > 0xff) {
            data[index++] = (byte) 0x82;
            data[index++] = (byte) (vLen >> 8);
        } else if (vLen > 127)
            data[index++] = (byte) 0x81;

        data[index++] = (byte) (vLen & 0xff);

        System.arraycopy(value, 0, data, index, vLen);
        index += vLen;
    }

    public void AddData(int tag, byte[] value) {
        AddData(tag, value, value.length);
    }


    public void AddData(TLV value) {
        byte[] new_data = value.ToByteArray();
        System.arraycopy(new_data, 0, data, index, new_data.length);
        index += new_data.length;

    }

    public void AddData(String value) {
        byte[] new_data = Utility.hex2Byte(value);
        System.arraycopy(new_data, 0, data, index, new_data.length);
        index += new_data.length;
    }

    public void AddData(int tag, String value) {
        byte[] new_data = Utility.hex2Byte(value);
        AddData(tag, new_data);
    }

    public void Clear() {
        index = 0;
    }

    public byte[] ToByteArray() {
        return Arrays.copyOfRange(data, 0, index);
    }

    /**
     * Turns a hex string into tag keys. For example, "9F02" gives 0x9F, whose low five bits are
     * set, so the key is (0x9F << 8) + 0x02 = 0x9F02. Bytes are read sign-extended here just as in
     * RetrieveTag, so keys built on both sides compare equal.
     */
    private List<Integer> parseTags(String reqTags) {
        byte[] tags = Utility.hex2Byte(reqTags);
        List<Integer> tagList = new LinkedList<Integer>();

        for (int i = 0; i < tags.length; i++) {
            if ((tags[i] & 0x1f) != 0x1f)
                tagList.add((int) tags[i]);
            else {
                int tmpTag = (tags[i] << 8) & 0xffff;
                tmpTag += tags[i + 1];
                i++;
                tagList.add(tmpTag);
            }
        }
        return tagList;
    }

    /**
     * Returns the whole record starting at offset, tag and length bytes included, or null when
     * fewer bytes have been written than the record needs.
     */
    public byte[] ParseTLV(int offset) {
        int tmpTag, i = offset;
        int tmpLength = 0;
        byte[] result = null;

        Log.i("TEST", "data length : " + index);

        if ((i + 2) <= index) {
            if ((data[i] & 0x1f) != 0x1f)
                tmpTag = data[i++];
            else {
                if ((i + 3) > index) {
                    return result;
                }
                tmpTag = data[i++] << 8 & 0xffff;
                tmpTag += data[i++];
            }

            Log.i("TEST", "tmpTag : " + Integer.toHexString(tmpTag));

            if ((data[i] & 0xff) < 128) {
                if ((i + 1) > index) {
                    return result;
                }

                tmpLength = data[i++];
            } else if ((data[i] & 0xff) == 0x81) {
                if ((i + 2) >= index) {
                    return result;
                }
                i++;
                tmpLength = data[i++] & 0xff;
            } else if ((data[i] & 0xff) == 0x82) {
                if ((i + 3) > index) {
                    return result;
                }
                i++;
                tmpLength = (data[i++] & 0xff) << 8;
                tmpLength += data[i++] & 0xff;
            }

            Log.i("TEST", "tmpLength : " + tmpLength);

            if ((i + tmpLength) <= index)
                result = Arrays.copyOfRange(data, offset, i + tmpLength);
        }

        return result;
    }

    /**
     * Walks records from the start, skipping each non-matching value, and stops at the first
     * record whose tag equals reqTag. With data 5A 02 12 34 and reqTag 0x5A, it returns 12 34 when
     * valueOnly is set and 5A 02 12 34 otherwise. Returns null when no record matches or a record
     * runs past index.
     */
    public byte[] RetrieveTag(int reqTag, boolean valueOnly) {
        int tmpTag, i = 0, startIndex;
        int tmpLength = 0;
        byte[] ret = null;

        Log.i("TEST", "data length : " + index);

        while (i < index) {
            startIndex = i;
            tmpLength = 0;
            if ((data[i] & 0x1f) != 0x1f)
                tmpTag = data[i++];
            else {
                tmpTag = data[i++] << 8 & 0xffff;
                tmpTag += data[i++];
            }

            Log.i("TEST", "tmpTag : " + Integer.toHexString(tmpTag));

            if (i >= index)
                break;

            if ((data[i] & 0xff) < 128) {
                tmpLength += data[i++];
            } else if ((data[i] & 0xff) == 0x81) {
                if ((i + 2) > index)
                    break;
                i++;
                tmpLength += data[i++] & 0xff;
            } else if ((data[i] & 0xff) == 0x82) {
                if ((i + 3) > index)
                    break;
                i++;
                tmpLength += (data[i++] & 0xff) << 8;
                tmpLength += data[i++] & 0xff;
            }

            Log.i("TEST", "tmpLength : " + tmpLength);

            if ((i + tmpLength) > index)
                break;

            if (reqTag == tmpTag) {
                if (valueOnly) {
                    ret = new byte[tmpLength];
                    System.arraycopy(data, i, ret, 0, tmpLength);
                } else {
                    ret = new byte[i + tmpLength - startIndex];
                    System.arraycopy(data, startIndex, ret, 0, i + tmpLength - startIndex);
                }
                break;
            } else
                i += tmpLength;
        }

        return ret;
    }

    /**
     * Joins the results for each requested tag in the order given, skipping tags that are not
     * present, and returns null if none was found.
     */
    public byte[] RetrieveTag(String reqTags, boolean valueOnly) {
        List<Integer> tagList = parseTags(reqTags);

        byte[] buf = new byte[1024];
        int bufIndex = 0;

        for (Integer i = 0; i < tagList.size(); i++) {
            byte[] tmp = RetrieveTag(tagList.get(i), valueOnly);
            if (tmp != null) {
                System.arraycopy(tmp, 0, buf, bufIndex, tmp.length);
                bufIndex += tmp.length;
            }
        }

        return (bufIndex != 0) ? Arrays.copyOfRange(buf, 0, bufIndex) : null;
    }
}

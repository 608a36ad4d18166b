/*
 * Turns a map of named fields into a request string for the payment host, then frames it as bytes.
 * A caller fills the map, picks a layout with setPosEntryMode, and can set the reader type and the
 * encrypted flag. It then calls buildMessage, which writes each field's tag name and then its
 * value in the fixed order of that layout, and returns the text as hex. buildEncRequestHeader
 * turns that hex back into bytes and puts a length prefix in front, with an extra header block
 * when asked. For card layouts, an EMV presence bitmap is built from the tag keys found in the
 * map, and the tag values follow it in the same order.
 */
package mpay.apps.mpaysdk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State set through the setters stays between buildMessage calls, so one instance can build
 * several requests if the map and the layout are reset between them.
 */
public class RequestBuilder
{
    /**
     * Each RequestBuilder holds its own map, set by the constructor and setMessageDict. The
     * caller's map is held by reference, so later changes to it show up in the next message.
     */
    private HashMap<String, String> messageDict = new HashMap<String, String>();
    /**
     * Read by buildMessage at build time: true writes MPAY-PEP Y plus MPAY-KSN in layouts 01, 100,
     * 101 and 03, while layouts 102 and 103 write only the Y/N flag.
     */
    private boolean isApduEncrypted = false;

    /**
     * Layout key, compared exactly against 01, 03, 05, 07, 100 to 103 and the three confirm names;
     * the empty default and any other value make buildMessage return an empty string.
     */
    private String type = "";
    /**
     * Read and emptied by buildEmvMessage.
     */
    private HashMap<String, String> emvDict = new HashMap<String, String>();
    /**
     * Rebuilt from empty on each calculateEmvTagBitmap call, and holds the last 64-digit result.
     */
    String emvTagBitmap = "";
    /**
     * Written straight after the MPAY-READER tag in layouts 01, 03 and 100 to 103; it is empty
     * until setReaderType is called.
     */
    String readertype = "";

    /**
     * Numeric codes 0 to 6; buildMessage chooses its layout from the string set by
     * setPosEntryMode, not from these values.
     */
    public static final int REVERSAL = 0;
    public static final int SALE = 1;
    public static final int VOID = 2;
    public static final int REFUND = 3;
    public static final int PREAUTH = 4;
    public static final int PIN_PAD = 5;
    public static final int NORM_READER = 6;

    public RequestBuilder(HashMap<String, String> dict)
    {
        // Keeps the caller's map itself; a null map makes buildMessage throw NullPointerException
        // for any recognised layout.
        messageDict = dict;
    }
    public void  isAPDUEncrypted(boolean apdu)
    {
        this.isApduEncrypted = apdu;
    }

    // Builds a 64-bit presence bitmap of the EMV tags: 29 tag bits followed by 35 padding zeros
    private String calculateEmvTagBitmap()
    {
        Log.i("", "calculate nibbles");
        // emvTagBitmap is a field, so it is reset on every call; otherwise a second call would
        // append to the previous bitmap and the result would no longer be 64 digits.
        emvTagBitmap = "";

        // The order of these checks fixes the order of the tag values in layout 01: bit 0 is 5A
        // and bit 28 is 9F41. containsKey sets a bit even when the key maps to null or to an empty
        // string.
        if (messageDict.containsKey("5A"))        //Applicaition PAN
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("5F24"))    //Application Expiration Date
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("5F34")) //Application PAN Sequence Number
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("57")) //Track 2 Equivalent Data
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("82")) //Application Interchange Profile
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("4F")) //Applicaition Identifier - AID-Card
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("84")) //DF Name
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("95")) //Terminal verification results
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9A")) //Transaction date
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F21")) //Transaction Time
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("5F2A")) //Transaction Currency Code
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F02")) //Amount, Authorized
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F03")) //Amount,Other
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F10")) //Issuer Application Data
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F1A")) //Terminal Country Code
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F26")) //Application Cryptogram
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F27")) //Cryptogram Information
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F33")) // Terminal Capabilities
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F34")) //Cardholder verification method
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F35")) // type of terminal used by an Acquirer
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F36"))//Application Transaction Counter
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F37")) // Unpredictable Number
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F0E")) //Issuer Action Code - Denial
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F0F")) //Issuer Action Code - Online
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F0D")) //Issuer Action Code - Default
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F42")) //application currency code
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("5F28")) // ISO Country code
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F09")) // application version number terminal
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        if (messageDict.containsKey("9F41")) // transaction sequence counter
            emvTagBitmap += "1";
        else
            emvTagBitmap += "0";
        // Padding to 64 digits lets convertBinaryToHex split the result into two 32-bit halves of
        // eight hex digits each.
        for(int i =0;i<35;i++)
        {
            emvTagBitmap += "0";
        }

        Log.i("", "emvTagBitmap is "+emvTagBitmap);
        return emvTagBitmap;
    }

    /**
     * Cuts the string into consecutive pieces of partitionSize characters, with the last piece
     * shorter when the length does not divide evenly: "1011001" with size 4 gives "1011" and
     * "001". An empty string gives an empty list, and partitionSize must be positive.
     */
    private List<String> getParts(String string, int partitionSize) {
        List<String> parts = new ArrayList<String>();
        int len = string.length();
        for (int i=0; i<len; i+=partitionSize)
        {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)));
        }
        return parts;
    }

    /**
     * Parses the bits as a long and prints them in uppercase hex, right-aligned in 21 characters
     * padded with spaces: "1010" gives twenty spaces and then A. An empty string, a non-binary
     * digit or more than 63 significant bits throws NumberFormatException.
     */
    public static String binaryToHex(String bin)
    {
        return String.format("%21X", Long.parseLong(bin, 2));
    }
    /**
     * Joins every emvDict value with a trailing colon, in HashMap iteration order rather than
     * insertion order. Each entry is removed as it is read, so the map is empty afterwards and a
     * second call returns an empty string.
     */
    private String buildEmvMessage()
    {
        String emvMessage = "";

        Iterator it = emvDict.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            emvMessage += pairs.getValue() + ":";
            // Removing through the iterator, not the map, keeps the loop from failing with
            // ConcurrentModificationException.
            it.remove();
        }

        return emvMessage;
    }

    /**
     * True only for a key mapped to a non-empty string; absent keys and null values both count as
     * missing, which lets the confirm layouts skip optional pairs.
     */
    private boolean hasValue(String key)
    {
        String value = messageDict.get(key);
        return value != null && value.length() > 0;
    }

    /**
     * Picks a layout from the type string and concatenates tag names with the raw map values, with
     * no separators except where a layout writes colons, then hex-encodes the text. Keys that a
     * layout reads with equals, length or a number parser must be present, or the call throws.
     * Other absent keys are written as the text null by string concatenation.
     */
    public String buildMessage()
    {
        String message = "";

        // Card layout: header fields, amounts, optional cashback, track and PIN block, cardholder
        // name, then the EMV bitmap and tag values, and last the instalment fields.
        if (type.equals("01"))
        {
            // Tag and reader type are joined here and placed after MPAY-STATUS; reader type X
            // gives MPAY-READERX.
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // MPAY-CAP; is a key that ends in a semicolon. Its value follows MPAY; directly and is
            // compared with MPAY-MCCS; further on to decide whether MPAY-ACTY and MPAY-ISBI are
            // sent.
            message += "MPAY;" + messageDict.get("MPAY-CAP;") + "MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ");
            // Both branches write MPAY-PEP, but only the encrypted branch adds MPAY-KSN and its
            // value.
            if(isApduEncrypted == true)
            {
                message += "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N")
                               + ((isApduEncrypted == true) ? "MPAY-KSN" + messageDict.get("MPAY-KSN"): "");
            }
            else
            {
                message +="MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N");
            }
            // MPAY-REFID must parse as an int and is zero-padded to 15 digits, so 42 becomes
            // 000000000000042. Amounts are decimal strings multiplied by 100 and rounded to twelve
            // digits: 10.50 gives 1050.0 and then 000000001050. A missing amount throws
            // NullPointerException and a non-numeric one throws NumberFormatException.
            message += "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID") + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT") + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT") + "MPAY-AMT" + "" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT"))*100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER"))*100)
                    + ((messageDict.get("MPAY-CAP;").equals("MPAY-MCCS;") ?"MPAY-ACTY" + messageDict.get("MPAY-ACTY") + "MPAY-ISBI" + messageDict.get("MPAY-ISBI") : ""));
                    // Cashback needs MPAY-ISCB Y, the track length and track need MPAY-GOTTRACK Y,
                    // and the PIN format, key id, algorithm and KSN need MPAY-GOTPIN Y. MPAY-PB
                    // goes in whenever its key maps to a non-null value. The name length has two
                    // digits, so a 7-character name gives 07. The tag values follow the bitmap
                    // order with nothing between them, and the instalment fields come last, only
                    // when MPAY-ISIPP is Y.
                    message += "MPAY-ISCB" + messageDict.get("MPAY-ISCB") + ((messageDict.get("MPAY-ISCB").equals("Y") ? "MPAY-CBAMT":""))
                    + ((messageDict.get("MPAY-ISCB").equals("Y") ? String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-CBAMT"))*100):""))
                    + "MPAY-STATUS" + messageDict.get("MPAY-STATUS") + reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE") + "MPAY-GOTTRACK" + messageDict.get("MPAY-GOTTRACK")
                    + ((messageDict.get("MPAY-GOTTRACK").equals("Y"))?"MPAY-ENCTRKLEN" : "") + ((messageDict.get("MPAY-GOTTRACK").equals("Y"))?messageDict.get("MPAY-ENCTRKLEN") : "")
                    + ((messageDict.get("MPAY-GOTTRACK").equals("Y"))?"MPAY-TRACK" : "") + ((messageDict.get("MPAY-GOTTRACK").equals("Y"))?messageDict.get("MPAY-TRACK") : "")
                    + "MPAY-GOTPIN" + messageDict.get("MPAY-GOTPIN") + ((messageDict.get("MPAY-GOTPIN").equals("Y") ? "MPAY-FORMATPB" : ""))
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y") ? messageDict.get("MPAY-FORMATPB") : "")) + ((messageDict.get("MPAY-PB") != null) ? "MPAY-PB" : "")
                    + ((messageDict.get("MPAY-PB") != null) ? messageDict.get("MPAY-PB") : "")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBKID" : "") + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PBKID") : "")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBALGO" : "") + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PBALGO") : "")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBKSN" : "") + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PBKSN") : "")
                    + "MPAY-CARDHNAMELEN" + String.format("%02d",messageDict.get("MPAY-CARDHNAME").length())+ "MPAY-CARDHNAME" + messageDict.get("MPAY-CARDHNAME")
                    + "MPAY-EMVDATABMP" + convertBinaryToHex(calculateEmvTagBitmap()) + "MPAY-EMVTAGSLEN" + messageDict.get("MPAY-EMVTAGSLEN")
                    // EMV tag values, in the same order as the bitmap
                    + ((messageDict.get("5A") != null)?messageDict.get("5A"): "") + ((messageDict.get("5F24") != null)?messageDict.get("5F24"): "")
                    + ((messageDict.get("5F34") != null)?messageDict.get("5F34"): "") + ((messageDict.get("57") != null)?messageDict.get("57"): "")
                    + ((messageDict.get("82") != null)?messageDict.get("82"): "") + ((messageDict.get("4F") != null)?messageDict.get("4F"): "")
                    + ((messageDict.get("84") != null)?messageDict.get("84"): "") + ((messageDict.get("95") != null)?messageDict.get("95"): "")
                    + ((messageDict.get("9A") != null)?messageDict.get("9A"): "") + ((messageDict.get("9F21") != null)?messageDict.get("9F21"): "")
                    + ((messageDict.get("5F2A") != null)?messageDict.get("5F2A"): "") + ((messageDict.get("9F02") != null)?messageDict.get("9F02"): "")
                    + ((messageDict.get("9F03") != null)?messageDict.get("9F03"): "") + ((messageDict.get("9F10") != null)?messageDict.get("9F10"): "")
                    + ((messageDict.get("9F1A") != null)?messageDict.get("9F1A"): "") + ((messageDict.get("9F26") != null)?messageDict.get("9F26"): "")
                    + ((messageDict.get("9F27") != null)?messageDict.get("9F27"): "") + ((messageDict.get("9F33") != null)?messageDict.get("9F33"): "")
                    + ((messageDict.get("9F34") != null)?messageDict.get("9F34"): "") + ((messageDict.get("9F35") != null)?messageDict.get("9F35"): "")
                    + ((messageDict.get("9F36") != null)?messageDict.get("9F36"): "") + ((messageDict.get("9F37") != null)?messageDict.get("9F37"): "")
                    + ((messageDict.get("9F0E") != null)?messageDict.get("9F0E"): "") + ((messageDict.get("9F0F") != null)?messageDict.get("9F0F"): "")
                    + ((messageDict.get("9F0D") != null)?messageDict.get("9F0D"): "") + ((messageDict.get("9F42") != null)?messageDict.get("9F42"): "")
                    + ((messageDict.get("5F28") != null)?messageDict.get("5F28"): "") + ((messageDict.get("9F09") != null)?messageDict.get("9F09"): "")
                    + ((messageDict.get("9F41") != null)?messageDict.get("9F41"): "")

                    + ((messageDict.get("MPAY-ISIPP").equals("Y") ? "MPAY-ISIPP" : "") + ((messageDict.get("MPAY-ISIPP").equals("Y") ? messageDict.get("MPAY-ISIPP") : "")
                    + ((messageDict.get("MPAY-ISIPP").equals("Y") ? "MPAY-PLANTYPE" : "") + ((messageDict.get("MPAY-ISIPP").equals("Y") ? messageDict.get("MPAY-PLANTYPE") : "")
                    + ((messageDict.get("MPAY-ISIPP").equals("Y") ? "MPAY-TENURE" : "") + ((messageDict.get("MPAY-ISIPP").equals("Y") ? messageDict.get("MPAY-TENURE") : "")))))));
        }
        else if (type.equals("100"))
        {
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // Redemption with track: the fixed MPAY;MPAY-REDEMPTION; prefix takes the place of the
            // MPAY-CAP; value. After the amounts come status, reader, mode, the two length fields,
            // the track when MPAY-GOTTRACK is Y, the gift code and the quantity.
            message += "MPAY;MPAY-REDEMPTION;MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ")
                    + "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N")
                    + ((isApduEncrypted == true) ? "MPAY-KSN" + messageDict.get("MPAY-KSN"): "")
                    + "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID")
                    + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT")
                    + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT") + "MPAY-AMT" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT")) * 100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER")) * 100)
                    + "MPAY-STATUS"  + messageDict.get("MPAY-STATUS")
                    +reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE")
                    + "MPAY-STRLEN" + messageDict.get("MPAY-STRLEN") + "MPAY-ENCSTRLEN" + messageDict.get("MPAY-ENCSTRLEN")
                    + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? "MPAY-TRACK" : "" )) + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? messageDict.get("MPAY-TRACK") : ""))
                    + "MPAY-GIFTCODE" + messageDict.get("MPAY-GIFTCODE") + "MPAY-GQUANTITY" + messageDict.get("MPAY-GQUANTITY");
        }
        else if (type.equals("101"))
        {
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // Same as layout 100, with the cardholder name length and name added at the end; the
            // length is copied from MPAY-CHNAMELEN as given, not computed from the name.
            message += "MPAY;MPAY-REDEMPTION;MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ")
                    + "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N")
                    + ((isApduEncrypted == true) ? "MPAY-KSN" + messageDict.get("MPAY-KSN"): "")
                    + "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID")
                    + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT")
                    + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT") + "MPAY-AMT" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT")) * 100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER")) * 100)
                    + "MPAY-STATUS"  + messageDict.get("MPAY-STATUS")
                    +reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE")
                    + "MPAY-STRLEN" + messageDict.get("MPAY-STRLEN") + "MPAY-ENCSTRLEN" + messageDict.get("MPAY-ENCSTRLEN")
                    + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? "MPAY-TRACK" : "" )) + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? messageDict.get("MPAY-TRACK") : ""))
                    + "MPAY-GIFTCODE" + messageDict.get("MPAY-GIFTCODE") + "MPAY-GQUANTITY" + messageDict.get("MPAY-GQUANTITY")
                    + "MPAY-CHNAMELEN" + messageDict.get("MPAY-CHNAMELEN") + "MPAY-CHNAME" + messageDict.get("MPAY-CHNAME");
        }
        else if(type.equals("102"))
        {
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // Differs from layout 101 by never writing MPAY-KSN, even when encrypted, and by
            // leaving out MPAY-STRLEN and MPAY-ENCSTRLEN.
            message += "MPAY;MPAY-REDEMPTION;MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ")
                    + "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N") + "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID")
                    + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT")
                    + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT") + "MPAY-AMT" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT")) * 100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER")) * 100) + "MPAY-STATUS"  + messageDict.get("MPAY-STATUS")
                    + reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE") + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? "MPAY-TRACK" : "" ))
                    + ((messageDict.get("MPAY-GOTTRACK").equals("Y") ? messageDict.get("MPAY-TRACK") : ""))
                    + "MPAY-GIFTCODE" + messageDict.get("MPAY-GIFTCODE") + "MPAY-GQUANTITY" + messageDict.get("MPAY-GQUANTITY")
                    + "MPAY-CHNAMELEN" + messageDict.get("MPAY-CHNAMELEN") + "MPAY-CHNAME" + messageDict.get("MPAY-CHNAME");
        }
        else if (type.equals("103"))
        {
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // Shortest redemption form: no KSN, no length fields, no track and no cardholder name,
            // ending with the gift code and quantity.
            message += "MPAY;MPAY-REDEMPTION;MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ")
                    + "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N") + "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID")
                    + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT")
                    + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT") + "MPAY-AMT" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT")) * 100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER")) * 100)
                    + "MPAY-STATUS"  + messageDict.get("MPAY-STATUS") + reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE")
                    + "MPAY-GIFTCODE" + messageDict.get("MPAY-GIFTCODE") + "MPAY-GQUANTITY" + messageDict.get("MPAY-GQUANTITY");
        }
        else if (type.equals("03"))
        {
            String reader_type = String.format("%s%s", "MPAY-READER", readertype);
            // MPAY-STATUS is always written as 00, whatever the map holds. Each PIN field, MPAY-PB
            // included, needs MPAY-GOTPIN Y, unlike layout 01. MPAY-SCODE is parsed as an int and
            // padded to six digits, so 201 becomes 000201.
            message += "MPAY;" + messageDict.get("MPAY-CAP;") + "MPAY-SEQ" + messageDict.get("MPAY-SEQ") + "MPAY-PROJ" + messageDict.get("MPAY-PROJ") + "MPAY-PEP" + ((isApduEncrypted == true)? "Y" : "N") + ((isApduEncrypted == true) ? "MPAY-KSN" + messageDict.get("MPAY-KSN"): "")
                    + "MPAY-TID" + messageDict.get("MPAY-TID") + "MPAY-MID" + messageDict.get("MPAY-MID") + "MPAY-TRID" + messageDict.get("MPAY-TRID") + "MPAY-REFID" + String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    + "MPAY-ORIGTRID" + messageDict.get("MPAY-ORIGTRID") + "MPAY-TT" + messageDict.get("MPAY-TT") + "MPAY-SUBTT" + messageDict.get("MPAY-SUBTT")
                    + "MPAY-AMT" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT")) * 100)
                    + "MPAY-AMTOTHER" + String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER")) * 100)
                    + "MPAY-ISCB" + messageDict.get("MPAY-ISCB") + ((messageDict.get("MPAY-ISCB").equals("Y") ? "MPAY-CBAMT":""))
                    + ((messageDict.get("MPAY-ISCB").equals("Y") ? String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-CBAMT"))*100):""))
                    + "MPAY-STATUS"  + "00" + reader_type + "MPAY-MODE" + messageDict.get("MPAY-MODE") + "MPAY-STRLEN" + messageDict.get("MPAY-STRLEN") + "MPAY-ENCSTRLEN" + messageDict.get("MPAY-ENCSTRLEN")
                    + "MPAY-STRIPE" + messageDict.get("MPAY-STRIPE") + "MPAY-SCODE" + String.format("%06d",Integer.parseInt(messageDict.get("MPAY-SCODE"))) + "MPAY-APPLEN" + messageDict.get("MPAY-APPLEN")
                    + "MPAY-APPLABEL" + messageDict.get("MPAY-APPLABEL") + "MPAY-GOTPIN" + messageDict.get("MPAY-GOTPIN") + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-FORMATPB":"" )
                    + (((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-FORMATPB"):"" )) + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PB":"")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PB"):"" ) + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBKID":"")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ?  messageDict.get("MPAY-PBKID"):"") + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBALGO":"")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PBALGO"):"" ) + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? "MPAY-PBKSN":"")
                    + ((messageDict.get("MPAY-GOTPIN").equals("Y")) ? messageDict.get("MPAY-PBKSN"):"" );
        }
        else if(type.equals("05"))
        {
            // Has no reader, PEP or KSN fields. MPAY-KEYP is matched case-insensitively: Y or y
            // inserts the key, key id and token fields right after it, and any other value skips
            // them. A missing MPAY-KEYP throws NullPointerException.
            message += "MPAY;MPAY-EMONEY;MPAY-VIRTUAL;MPAY-SEQ" + messageDict.get("MPAY-SEQ")+"MPAY-PROJ"+messageDict.get("MPAY-PROJ")+"MPAY-KEYP"+messageDict.get("MPAY-KEYP")
                    + ((messageDict.get("MPAY-KEYP").equalsIgnoreCase("Y"))? "MPAY-PRKEY"+messageDict.get("MPAY-PRKEY")
                    + "MPAY-MDKEYID"+messageDict.get("MPAY-MDKEYID")+"MPAY-EMTOKENLEN"+messageDict.get("MPAY-EMTOKENLEN")
                    + "MPAY-EMTOKEN"+messageDict.get("MPAY-EMTOKEN") : "") +"MPAY-TID"+messageDict.get("MPAY-TID")+"MPAY-MID"+messageDict.get("MPAY-MID")
                    +"MPAY-TRID"+messageDict.get("MPAY-TRID")+"MPAY-REFID"+String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    +"MPAY-ORIGTRID"+messageDict.get("MPAY-ORIGTRID")+"MPAY-TT"+messageDict.get("MPAY-TT")
                    +"MPAY-SUBTT"+messageDict.get("MPAY-SUBTT")+"MPAY-AMT"+String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT"))*100)
                    +"MPAY-AMTOTHER"+String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER"))*100)+"MPAY-STATUS"+messageDict.get("MPAY-STATUS")
                    +"MPAY-MODE"+messageDict.get("MPAY-MODE");
        }
        else if (type.equals("07"))
        {
            // Always writes the key and token fields and has no MPAY-PROJ; from MPAY-TID on it
            // follows the same order as layout 05.
            message += "MPAY;MPAY-EMONEY;MPAY-MOTOVIRTUAL;MPAY-SEQ"+messageDict.get("MPAY-SEQ")+"MPAY-PRKEY"+messageDict.get("MPAY-PRKEY")
                    +"MPAY-CVTOKENLEN"+messageDict.get("MPAY-CVTOKENLEN")+"MPAY-CVTOKEN"+messageDict.get("MPAY-CVTOKEN")
                    +"MPAY-TID"+messageDict.get("MPAY-TID")+"MPAY-MID"+messageDict.get("MPAY-MID")+"MPAY-TRID"+messageDict.get("MPAY-TRID")
                    +"MPAY-REFID"+String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))+"MPAY-ORIGTRID"+messageDict.get("MPAY-ORIGTRID")+"MPAY-TT"
                    +messageDict.get("MPAY-TT")+"MPAY-SUBTT"+messageDict.get("MPAY-SUBTT")+"MPAY-AMT"+String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMT"))*100)
                    +"MPAY-AMTOTHER"+String.format("%012.0f",Double.parseDouble(messageDict.get("MPAY-AMTOTHER"))*100)+"MPAY-STATUS"
                    +messageDict.get("MPAY-STATUS")+"MPAY-MODE"+messageDict.get("MPAY-MODE");
        }
        else if (type.equals("emvconfirm"))
        {
            // Confirmation pairs are separated by colons. MPAY-AID is sent whenever its key is
            // non-null, even if empty, and the other optional pairs only when hasValue holds.
            // MPAY-ISR is sent when non-empty, and it must be present because length() is called
            // on it directly.
            message += "MPAY;"+messageDict.get("MPAY-CAP;")+"MPAY-SEQ"+messageDict.get("MPAY-SEQ")+"MPAY-TRID"+messageDict.get("MPAY-TRID")+":"+"MPAY-REFID"+String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))+":"+"MPAY-BATCHNUM"+messageDict.get("MPAY-BATCHNUM") +":"+ "MPAY-STATUS"+messageDict.get("MPAY-STATUS") + "MPAY-INFO"+":"+messageDict.get("MPAY-INFO")+":"+"MPAY-BITMAP"+":"+messageDict.get("MPAY-BITMAP")
                    +((messageDict.get("MPAY-AID") != null) ? ":MPAY-AIDLEN:"+messageDict.get("MPAY-AIDLEN")+":MPAY-AID:"+messageDict.get("MPAY-AID"): "")
                    +(hasValue("MPAY-PAN") ? ":MPAY-PANLEN:"+messageDict.get("MPAY-PANLEN")+":MPAY-PAN:"+messageDict.get("MPAY-PAN"): "")
                    +(hasValue("MPAY-TVR") ? ":MPAY-TVR:"+messageDict.get("MPAY-TVR"): "")
                    +(hasValue("MPAY-AC") ? ":MPAY-AC:"+messageDict.get("MPAY-AC"): "")
                    +(hasValue("MPAY-TSI") ? ":MPAY-TSI:"+messageDict.get("MPAY-TSI"): "")
                    +(hasValue("MPAY-APPLABEL") ? ":MPAY-APPLEN:"+messageDict.get("MPAY-APPLEN")+":MPAY-APPLABEL:"+messageDict.get("MPAY-APPLABEL"): "")
                    +((messageDict.get("MPAY-ISR").length() > 0) ? ":MPAY-ISRLEN:"+messageDict.get("MPAY-ISRLEN")+":MPAY-ISR:"+messageDict.get("MPAY-ISR"): "");
        }
        else if (type.equals("mpayconfirm"))
        {
            // Same optional-pair rules as emvconfirm, but with a fixed MPAY-EMONEY;MPAY-VIRTUAL;
            // prefix in place of the MPAY-CAP; value.
            message +="MPAY;MPAY-EMONEY;MPAY-VIRTUAL;MPAY-SEQ"+messageDict.get("MPAY-SEQ")+"MPAY-TRID"+messageDict.get("MPAY-TRID")+":"+"MPAY-REFID"+String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))+":"+"MPAY-BATCHNUM"+messageDict.get("MPAY-BATCHNUM")+":"+"MPAY-STATUS"+messageDict.get("MPAY-STATUS")
                    +"MPAY-INFO"+":"+messageDict.get("MPAY-INFO")+":"+"MPAY-BITMAP"+":"+messageDict.get("MPAY-BITMAP")
                    +((messageDict.get("MPAY-AID") != null) ? ":MPAY-AIDLEN:"+messageDict.get("MPAY-AIDLEN")+":MPAY-AID:"+messageDict.get("MPAY-AID"): "")
                    +(hasValue("MPAY-PAN") ? ":MPAY-PANLEN:"+messageDict.get("MPAY-PANLEN")+":MPAY-PAN:"+messageDict.get("MPAY-PAN"): "")
                    +(hasValue("MPAY-TVR") ? ":MPAY-TVR:"+messageDict.get("MPAY-TVR"): "")
                    +(hasValue("MPAY-AC") ? ":MPAY-AC:"+messageDict.get("MPAY-AC"): "")
                    +(hasValue("MPAY-TSI") ? ":MPAY-TSI:"+messageDict.get("MPAY-TSI"): "")
                    +(hasValue("MPAY-APPLABEL") ? ":MPAY-APPLEN:"+messageDict.get("MPAY-APPLEN")+":MPAY-APPLABEL:"+messageDict.get("MPAY-APPLABEL"): "")
                    +((messageDict.get("MPAY-ISR").length() > 0) ? ":MPAY-ISRLEN:"+messageDict.get("MPAY-ISRLEN")+":MPAY-ISR:"+messageDict.get("MPAY-ISR"): "");
        }
        else if(type.equals("mbborsconfirm"))
        {
            // The PAN and application label pairs are always written here, with no presence
            // checks.
            message += "MPAY;"+messageDict.get("MPAY-CAP;")+"MPAY-SEQ"+messageDict.get("MPAY-SEQ")
                    +"MPAY-TRID"+messageDict.get("MPAY-TRID")
                    +":"+"MPAY-REFID"+String.format("%015d",Integer.parseInt(messageDict.get("MPAY-REFID")))
                    +":"+"MPAY-BATCHNUM"+messageDict.get("MPAY-BATCHNUM")+":"+"MPAY-STATUS"+messageDict.get("MPAY-STATUS")
                    +"MPAY-INFO:"+messageDict.get("MPAY-INFO")+":MPAY-BITMAP:"+messageDict.get("MPAY-BITMAP")
                    +":MPAY-PANLEN:"+messageDict.get("MPAY-PANLEN")+":MPAY-PAN:"+messageDict.get("MPAY-PAN")
                    + ":MPAY-APPLEN:"+messageDict.get("MPAY-APPLEN")+":MPAY-APPLABEL:"+messageDict.get("MPAY-APPLABEL");
        }
        // The message carries card, track and PIN block data, so only its length is logged
        Log.i("", "Request Message length: " + message.length());

        // Each character becomes its hex code, so for codes below 256 the result is twice the
        // message length. An empty message, as from an unknown layout, returns an empty string.
        return convertStringToHex(message);
    }

    /**
     * Replaces this builder's map.
     */
    public void setMessageDict(HashMap<String, String> dict)
    {
        messageDict = new HashMap<String, String>();
        // From here on buildMessage reads the caller's map as it stands at build time; a null map
        // makes every recognised layout throw.
        messageDict = dict;
    }

    /**
     * Stores the layout key that buildMessage matches exactly and case-sensitively, such as 01,
     * 100 or emvconfirm.
     */
    public void setPosEntryMode(String type)
    {
        this.type = type;
    }

    public void setReaderType(String rdtype)
    {
        readertype = rdtype;
    }
    /**
     * Expects requestMessage as even-length hex, as buildMessage returns. The result always starts
     * with 0x4C and a two-byte big-endian length. When the header contains RPDU;, the RPDU; and
     * ADL texts and the caller's messageLength, set between 0x3A bytes, come before the payload.
     * Lengths above 65535 keep only their low 16 bits.
     */
    public byte[] buildEncRequestHeader(String requestMessage, short messageLength, String header)
    {
        byte[] actualLength = "ADL".getBytes();

        // messageLength is written big-endian between two 0x3A bytes; it comes from the caller and
        // is not checked against the payload size.
        byte[] commandLength = {0X3A, (byte)((messageLength >> 8 ) & 0XFF),(byte)(messageLength & 0XFF), 0X3A};
        byte[] bs = {(byte)((messageLength >> 8 ) & 0XFF),(byte)(messageLength & 0XFF)};
        // Only whether the header contains RPDU; matters; no part of the header text itself is
        // written.
        if (header.contains("RPDU;")) {
            byte[] rpdu = "RPDU;".getBytes();

            // Counts every byte after the three-byte prefix: 5 + 3 + 4 + payload bytes. For 200
            // hex characters that is 112, so the prefix is 0x4C 0x00 0x70 and the array holds 115
            // bytes.
            int total_length = rpdu.length+actualLength.length+commandLength.length+requestMessage.length()/2 ;
            byte newData[] = new byte[total_length+3];
            byte[] totalLength = {0X4C, (byte) ((total_length >> 8 ) & 0XFF), (byte) (total_length & 0XFF)};
            Log.i("", "byte total length: " + Arrays.toString(totalLength));

            // Offsets add up in order: prefix at 0, RPDU; at 3, ADL at 8, the command length block
            // at 11 and the payload at 15.
            System.arraycopy(totalLength, 0, newData, 0, totalLength.length);
            System.arraycopy(rpdu, 0, newData, totalLength.length, rpdu.length);
            System.arraycopy(actualLength, 0, newData, totalLength.length + rpdu.length, actualLength.length);
            System.arraycopy(commandLength, 0, newData, totalLength.length + actualLength.length + rpdu.length, commandLength.length);
            byte data2 [] = hexStringToByteArray(requestMessage);
            System.arraycopy(data2, 0, newData, totalLength.length + rpdu.length + actualLength.length + commandLength.length, data2.length);
            return newData;
        }
        else
        {
            // Without RPDU; the length counts only the payload: 200 hex characters give 100, so
            // the prefix is 0x4C 0x00 0x64.
            int total_length = requestMessage.length()/2 ;
            Log.i("", "total length: " + total_length);
            byte[] totalLength = {0X4C, (byte) ((total_length >> 8 ) & 0XFF), (byte) (total_length & 0XFF)};
            Log.i("", "byte total length: " + Arrays.toString(totalLength));

            byte data2[] = hexStringToByteArray(requestMessage);

            byte newData[] = new byte[totalLength.length+data2.length];

            System.arraycopy(totalLength, 0, newData, 0, totalLength.length);
            System.arraycopy(data2, 0, newData, totalLength.length, data2.length);

            return newData;
        }

    }

    /**
     * Reads two hex digits per byte, high nibble first, in either case: 4d50 gives 0x4D 0x50. An
     * odd-length string throws StringIndexOutOfBoundsException when it reaches the last digit.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                   + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes each char's code in lowercase hex and adds a leading zero for codes below 16, so
     * MPAY; gives 4d5041593b. Codes of 256 or more take three or four digits, so digit pairs match
     * characters only when every code is below 256.
     */
    public String convertStringToHex(String str){

        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++){
            int each = (int)chars[i];
            if ( each < 16)
            {
                hex.append("0");
            }
            hex.append(Integer.toHexString(each));
        }
        return hex.toString();
    }

    /**
     * Splits the bit string at its midpoint and prints each half as at least eight uppercase hex
     * digits. With only 5A and 9F02 present in the EMV bitmap, bits 0 and 11 are set, giving
     * 80100000 and then 00000000. An empty half, or one with over 63 significant bits, throws
     * NumberFormatException.
     */
    public String convertBinaryToHex(String str)
    {
        String[] hexString = new String[2];
        String finalData="";
        int mid = str.length()/2;
        hexString[0]= str.substring(0,mid);
        hexString[1] = str.substring(mid);
        for(int i=0; i<2;i++) {
            finalData += String.format("%08X", Long.parseLong(hexString[i], 2));
        }

        return finalData;
    }


}

/*
 * Turns colon-delimited MPAY response strings into fields on a caller-supplied MPAYResponseObject,
 * and offers two small checks on raw responses. parseMessage handles only MPAY-type messages.
 * Without an MPAY-BITMAP token it reads just the status and one message token. With one, it
 * decodes a seven-bit field bitmap, an optional three-bit MPAY-BBM bitmap and a series of MPAY-*
 * headers. Header values are cut out right to left, each ending where the previously read header
 * begins, so the results depend on the headers appearing in the message in the reverse of the
 * order they are read. The private helpers valueAt, section and parseBitmap turn out-of-range
 * indexes, bad bounds and non-numeric bitmaps into empty strings or zero instead of exceptions.
 */
package mpay.apps.mpaysdk.core;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;

/**
 * Parse the message received by the SDK
 */
public class ResponseParser {
    private static final String TAG = ResponseHandler.class.getName();
    /**
     * Number of bitmap-driven fields. Slots 0 to 6 of paramToInsert feed the aid, masked card
     * number, tvr, ac, tsi, app label and isr setters, in that order.
     */
    private static final int NUM_OF_FIELD = 7;
    /**
     * Number of MPAY-BBM fields: slot 0 is read as a HHmmss time, slot 1 as a MMdd month and day,
     * and slot 2 as the rrn.
     */
    private static final int BBM_NUM_OF_FIELD = 3;
    /**Parse the message received back to the sdk. The return
     * type of the method is a MPAYResponseObject
     * @param dataToCheck The data to check for
     * @param type The type of message that was sent
     * @param tranType The transType of the message
     * @param tranObj The MPAYResponseObject to be returned
     * @return The MPAYResponseObject tha has been built
     */
    public MPAYResponseObject parseMessage(String dataToCheck, int type, int tranType, MPAYResponseObject tranObj){
        int initial_pos = 0;
        final ArrayList<String> params = new ArrayList<String>();
        final ArrayList<String> paramToInsert = new ArrayList<String>();
        int start_index;
        int end_index;
        // Holds the moving cut bounds for header values. endIndex starts at MPAY-INFO and moves to
        // each header's start after that header is read, so the next header's value stops there.
        final HashMap<String,Integer> rangeOfString = new HashMap<String,Integer>();
        Log.i(TAG, "response message is " + dataToCheck);
        if(type==MessageParams.MPAY){
            // Reversal or void without a bitmap: the response code is the raw text between the
            // MPAY-STATUS header and MPAY-INFO, colons included, and the message is one
            // colon-split token whose position depends on which id headers are present.
            if((tranType==MessageParams.REVERSAL || tranType==MessageParams.VOID) && !dataToCheck.contains("MPAY-BITMAP")){
                Log.i(TAG,"parse reversal message");
                String[] values = dataToCheck.split(":");
                start_index = dataToCheck.indexOf("MPAY-STATUS")+"MPAY-STATUS".length();
                end_index = dataToCheck.indexOf("MPAY-INFO");
                // If MPAY-INFO is missing, end is -1 and section returns an empty code rather than
                // throwing.
                tranObj.setResponseCode(section(dataToCheck,start_index,end_index));
                // MPAY-TID is tested first, so a message with both TID and TRID uses token 5;
                // valueAt yields an empty message if the split is shorter.
                if(dataToCheck.contains("MPAY-TID"))
                  tranObj.setResponseMessage(valueAt(values,5));
                else if(dataToCheck.contains("MPAY-TRID")){
                    Log.i("","stanheader found");
                    tranObj.setResponseMessage(valueAt(values,2));
                }
                else{
                    Log.i("","no stanheader");
                    tranObj.setResponseMessage(valueAt(values,1));
                }
                Log.i(TAG,"response code is "+tranObj.getResponseCode()+" and respons message is "+tranObj.getResponseMessage());
            }else {
                // Any other MPAY message without a bitmap gets the same status and message
                // extraction as the reversal branch above.
                if (!dataToCheck.contains("MPAY-BITMAP")) {
                    Log.i(TAG,"parse reversal message");
                    String values[] = dataToCheck.split(":");
                    start_index = dataToCheck.indexOf("MPAY-STATUS")+"MPAY-STATUS".length();
                    end_index = dataToCheck.indexOf("MPAY-INFO");
                    tranObj.setResponseCode(section(dataToCheck,start_index,end_index));
                    if(dataToCheck.contains("MPAY-TID"))
                        tranObj.setResponseMessage(valueAt(values,5));
                    else if(dataToCheck.contains("MPAY-TRID")){
                        tranObj.setResponseMessage(valueAt(values,2));
                    }
                    else{
                        tranObj.setResponseMessage(valueAt(values,1));
                    }
                    Log.i(TAG,"response code is "+tranObj.getResponseCode()+" and respons message is "+tranObj.getResponseMessage());
                } else if (dataToCheck.contains("MPAY-BITMAP")) {
                    Log.i(TAG, "parse bitmap message");
                    final String[] values = dataToCheck.split(":");
                    int bitmapValue;
                    // MPAY-BATCHNUM adds one header-value pair ahead of the bitmap, so the bitmap
                    // token shifts from index 9 to 10 and the field values shift by one as well.
                    if(dataToCheck.contains("MPAY-BATCHNUM")){
                        bitmapValue = parseBitmap(valueAt(values,10));
                    }else {
                        bitmapValue = parseBitmap(valueAt(values,9));
                    }
                    // A zero bitmap, including a non-numeric one, leaves paramToInsert empty; the
                    // later setAid and related calls are guarded by the same test so they never
                    // index into it.
                    if(bitmapValue!=0){
                        // The helper keeps the low seven bits as a padded binary string, and
                        // reversing it puts bit 0 at index 0. For example 5 gives 0000101,
                        // reversed 1010000, so slots 0 and 2 are filled.
                        final StringBuilder strBitmap = new StringBuilder(extractByteCharFromBitmap(bitmapValue));
                        final String reversedBits = strBitmap.reverse().toString();
                        // Values sit at every second token after the bitmap, at indexes 12, 14 and
                        // so on with a batch number, otherwise 11, 13 and so on, skipping the
                        // label tokens between them.
                        if(dataToCheck.contains("MPAY-BATCHNUM")){
                            for(int k =11;k<values.length;k++){
                                if(k%2 ==0){
                                    params.add(values[k]);
                                }
                            }
                        }else {
                            for (int k = 10; k < values.length; k++) {
                                if (k % 2 != 0) {
                                    params.add(values[k]);
                                }
                            }
                        }
                        // Always builds exactly seven slots. Slot z takes the z-th collected value
                        // when bit z is set and that value exists, otherwise an empty string. The
                        // value list is indexed by bit position, not by the count of set bits.
                        for(int z = 0;z<NUM_OF_FIELD;z++){
                            if(z < reversedBits.length()){
                                if(reversedBits.charAt(z)=='1' && z < params.size()){
                                    paramToInsert.add(params.get(z));
                                    initial_pos++;
                                }else {
                                    paramToInsert.add("");
                                }
                            }else {
                                paramToInsert.add("");
                            }
                        }
                    }

                    // Headers are read right to left starting from MPAY-INFO. If MPAY-INFO is
                    // absent, endIndex is -1 and every section before the next reset yields an
                    // empty string.
                    rangeOfString.put("endIndex",dataToCheck.indexOf("MPAY-INFO"));

                    if(dataToCheck.contains("MPAY-STATUS")){
                        int startIndex = dataToCheck.indexOf("MPAY-STATUS");
                        int header  = "MPAY-STATUS".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        // Colons around the value are stripped, so a slice like :00: becomes 00.
                        tranObj.setResponseCode(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        // Moving endIndex to this header's start makes the next header's value end
                        // here, which is why the order of the header checks below must mirror the
                        // message's right-to-left layout.
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"response code is "+tranObj.getResponseCode());
                    }
                    if(dataToCheck.contains("MPAY-BATCHNUM")){
                        int startIndex = dataToCheck.indexOf("MPAY-BATCHNUM");
                        int header = "MPAY-BATCHNUM".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setBatch(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"BATCH code is "+tranObj.getBatch());
                        if(dataToCheck.contains("MPAY-MTRID")){
                            startIndex = dataToCheck.indexOf("MPAY-MTRID");
                            header = "MPAY-MTRID".length();
                            rangeOfString.put("startIndex",startIndex+header);
                            // The regex drops leading zeros from each digit run but keeps its last
                            // digit, so 000123 becomes 123 and 0000 becomes 0.
                            tranObj.setmTrxId(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replaceAll("(?<!\\d)0+(?=\\d+)", "").replace(":",""));
                            rangeOfString.put("endIndex",startIndex);
                            Log.i(TAG,"mTrxid code is "+tranObj.getmTrxId());
                        }else{
                            // A batch number without a merchant transaction id still clears mTrxId
                            // rather than leaving an earlier value on the object.
                            tranObj.setmTrxId("");
                        }
                    }else if(dataToCheck.contains("MPAY-MTRID")){
                        int startIndex = dataToCheck.indexOf("MPAY-MTRID");
                        int header = "MPAY-MTRID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setmTrxId(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replaceAll("(?<!\\d)0+(?=\\d+)", "").replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"mTrxid code is "+tranObj.getmTrxId());
                    }else{
                        tranObj.setmTrxId("");
                    }
                    // Each absent header sets its field to empty and leaves endIndex where it was,
                    // so the next header that is found has a value running up to the last header
                    // that was found.
                    if(dataToCheck.contains("MPAY-TRID")){
                        int startIndex = dataToCheck.indexOf("MPAY-TRID");
                        int header  = "MPAY-TRID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setTraceNo(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"stan code is "+tranObj.getTraceNo());
                    }else{
                        tranObj.setTraceNo("");
                    }
                    if(dataToCheck.contains("MPAY-BMID")){
                        int startIndex = dataToCheck.indexOf("MPAY-BMID");
                        int header = "MPAY-BMID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setBmid(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"BMId code is "+tranObj.getBmid());
                    }else{
                        tranObj.setBmid("");
                    }
                    if(dataToCheck.contains("MPAY-BTID")){
                        int startIndex = dataToCheck.indexOf("MPAY-BTID");
                        int header = "MPAY-BTID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setBtid(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"BTID code is "+tranObj.getBtid());
                    }else{
                        tranObj.setBtid("");
                    }
                    if(dataToCheck.contains("MPAY-MID")){
                        int startIndex = dataToCheck.indexOf("MPAY-MID");
                        int header = "MPAY-MID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setMerchantId(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"mid code is "+tranObj.getMerchantId());
                    }else{
                        tranObj.setMerchantId("");
                    }
                    if(dataToCheck.contains("MPAY-TID")){
                        int startIndex = dataToCheck.indexOf("MPAY-TID");
                        int header = "MPAY-TID".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setTerminalId(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"termianid code is "+tranObj.getTerminalId());
                    }else{
                        tranObj.setTerminalId("");
                    }
                    if(dataToCheck.contains("MPAY-BBM")){
                        Log.i(TAG,"contains BBM");
                        // The bank-side headers read after this block are cut backward from
                        // MPAY-BBM rather than from the id headers. Without MPAY-BBM, they
                        // continue from wherever endIndex was left.
                        rangeOfString.put("endIndex",dataToCheck.indexOf("MPAY-BBM"));
                        // Splitting from MPAY-BBM puts its bitmap at token 1 and collects every
                        // odd token from 3 onward as values, including tokens of any headers that
                        // follow.
                        final String[] strSplitByte = dataToCheck.substring(dataToCheck.indexOf("MPAY-BBM")).split(":");
                        int bitmap = parseBitmap(valueAt(strSplitByte,1));
                        Log.i(TAG,"bitmap is "+bitmap);
                        // Unlike the main bitmap, this three-bit string is not reversed, so the
                        // highest bit maps to slot 0. For example 6 gives 110, which fills time
                        // and date and leaves the rrn empty.
                        final String strContent = extractByteCharFromBBM(bitmap);
                        final ArrayList<String> arrBBM = new ArrayList<String>();
                        final ArrayList<String> arrBBMInsert = new ArrayList<String>();
                        for(int k = 2;k<strSplitByte.length;k++){
                            if(k%2!=0){
                                Log.i(TAG,"content is "+strSplitByte[k]);
                                arrBBM.add(strSplitByte[k]);
                            }
                        }
                        // n counts the values consumed, so set bits take values in order
                        // regardless of their position, unlike the main bitmap loop.
                        for(int x = 0, n = 0;x<BBM_NUM_OF_FIELD;x++){
                            if(x<strContent.length()){
                                Log.i(TAG,"str content is "+strContent);
                                if(strContent.charAt(x)=='1' && n < arrBBM.size()){
                                    Log.i(TAG,"insert bbm content");
                                    arrBBMInsert.add(arrBBM.get(n));
                                    n++;
                                }else {
                                    arrBBMInsert.add("");
                                }
                            }else {
                                arrBBMInsert.add("");
                            }
                        }


                        Date finalDate = null;
                        // If the time or the date is missing, the sale time falls back to the
                        // device's current time.
                        if(arrBBMInsert.get(0).equals("")||arrBBMInsert.get(1).equals("")){
                            finalDate = new Date();
                            tranObj.setSaleDateTime(finalDate);
                        }else {
                            final StringBuilder strDate = new StringBuilder();
                            for(String string:arrBBMInsert){
                                Log.i(TAG,"the bbm content is "+string);
                            }
                            // Builds the time, a space, the month and day, and then the current
                            // year, matching the HHmmss MMddyyyy pattern below; the year comes
                            // from the device clock because the response carries none.
                            strDate.append(arrBBMInsert.get(0) + " ");
                            strDate.append(arrBBMInsert.get(1));
                            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                            strDate.append(currentYear);
                            SimpleDateFormat fromDate = new SimpleDateFormat("HHmmss MMddyyyy",Locale.US);
                            try {
                                Date dateVal = fromDate.parse(strDate.toString());
                                // Formatting and reparsing with a second-resolution pattern keeps
                                // the same instant to the second. A parse failure falls back to
                                // the current time.
                                SimpleDateFormat salesDate = new SimpleDateFormat("dd MM yyyy HH:mm:ss",Locale.US);
                                String dateStr = salesDate.format(dateVal);
                                finalDate = salesDate.parse(dateStr);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                finalDate = new Date();
                            }
                            tranObj.setSaleDateTime(finalDate);
                        }
                        // The rrn slot is empty when its bit is clear or no value follows.
                        tranObj.setRrn(arrBBMInsert.get(2));
                        Log.i(TAG,"The rrn is "+tranObj.getRrn());
                    }
                    if(dataToCheck.contains("MPAY-BSTATUSINFO")){
                        int startIndex = dataToCheck.indexOf("MPAY-BSTATUSINFO");
                        int header = "MPAY-BSTATUSINFO".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        // Bank headers stop one character short of endIndex, which excludes the
                        // separator before the next header. When endIndex is -1, the end becomes
                        // -2 and the section is empty.
                        tranObj.setBankStatusInfo(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"bank status info is "+tranObj.getBankStatusInfo());
                    }
                    if(dataToCheck.contains("MPAY-BSTATUS")){
                        int startIndex = dataToCheck.indexOf("MPAY-BSTATUS");
                        int header = "MPAY-BSTATUS".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setBankStatus(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"bank status code is "+tranObj.getBankStatus());
                    }
                    // Version and checksum are set to empty when absent, unlike the two bank
                    // status fields, which keep any value the object already had.
                    if(dataToCheck.contains("MPAY-KERNELVERSION")){
                        int startIndex = dataToCheck.indexOf("MPAY-KERNELVERSION");
                        int header = "MPAY-KERNELVERSION".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setKernelVersion(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"kernel version code is "+tranObj.getKernelVersion());
                    }else {
                        tranObj.setKernelVersion("");
                    }
                    if(dataToCheck.contains("MPAY-EMVCHECKSUM")){
                        int startIndex = dataToCheck.indexOf("MPAY-EMVCHECKSUM");
                        int header = "MPAY-EMVCHECKSUM".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setChecksum(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"checksum code is "+tranObj.getChecksum());
                    }else {
                        tranObj.setChecksum("");
                    }
                    // With a card holder name present, the auth code is read backward from that
                    // header. endIndex is not moved after the auth code because nothing else is
                    // read after it.
                    if(dataToCheck.contains("MPAY-CARDHNAME")){
                        int startIndex = dataToCheck.indexOf("MPAY-CARDHNAME");
                        int header = "MPAY-CARDHNAME".length();
                        rangeOfString.put("startIndex",startIndex+header);
                        tranObj.setCardName(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                        rangeOfString.put("endIndex",startIndex);
                        Log.i(TAG,"carname code is "+tranObj.getCardName());
                        if(dataToCheck.contains("MPAY-AUTHCODE")){
                            startIndex = dataToCheck.indexOf("MPAY-AUTHCODE");
                            header = "MPAY-AUTHCODE".length();
                            rangeOfString.put("startIndex",startIndex+header);
                            tranObj.setAuthCode(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                            Log.i(TAG,"auth code is "+tranObj.getAuthCode());
                        }
                    }else {
                        // Without a card holder name, the auth code is cut up to MPAY-EMVCHECKSUM
                        // instead. If that header is also absent, end is -2 and the auth code
                        // becomes empty.
                        rangeOfString.put("endIndex",dataToCheck.indexOf("MPAY-EMVCHECKSUM"));
                        if(dataToCheck.contains("MPAY-AUTHCODE")){
                            int startIndex = dataToCheck.indexOf("MPAY-AUTHCODE");
                            int header = "MPAY-AUTHCODE".length();
                            rangeOfString.put("startIndex",startIndex+header);
                            tranObj.setAuthCode(section(dataToCheck,rangeOfString.get("startIndex"),rangeOfString.get("endIndex")-1).replace(":",""));
                            Log.i(TAG,"auth code is "+tranObj.getAuthCode());
                        }
                    }
                    //Assign the variables in the params arraylist
                   if(bitmapValue!=0){
                       // Slots 0 and 1 hold the aid and the unmasked card number; masking happens
                       // just below.
                       tranObj.setAid(paramToInsert.get(0));
                       tranObj.setMaskedCardNo(paramToInsert.get(1));
                   }
                    // Masking also runs on a card number already on the passed object when the
                    // bitmap is zero. All but the last four characters become asterisks, so
                    // 123456789 becomes *****6789, while a number of four or fewer characters
                    // stays fully visible.
                    if(tranObj.getMaskedCardNo()!=null){
                        if(tranObj.getMaskedCardNo().length()>0){
                            StringBuilder maskBuilder = new StringBuilder();
                            for(int d = 0;d<tranObj.getMaskedCardNo().length();d++){
                                maskBuilder.append("*");
                            }
                            String strMes = maskBuilder.toString();
                            int visible = Math.min(4, strMes.length());
                            strMes = strMes.substring(0,strMes.length()-visible)+tranObj.getMaskedCardNo().substring(tranObj.getMaskedCardNo().length()-visible);
                            tranObj.setMaskedCardNo(strMes);
                        }
                    }

                    if(bitmapValue!=0){
                    tranObj.setTvr(paramToInsert.get(2));
                    tranObj.setAc(paramToInsert.get(3));
                    tranObj.setTsi(paramToInsert.get(4));
                    tranObj.setAppLabel(paramToInsert.get(5));
                    tranObj.setIsr(paramToInsert.get(6));
                    }
                    // The response message is the colon-split token two before the bitmap token in
                    // either layout: index 8 with a batch number, 7 without.
                    if(dataToCheck.contains("MPAY-BATCHNUM")){
                        tranObj.setResponseMessage(valueAt(values,8));
                    }else {
                        tranObj.setResponseMessage(valueAt(values,7));
                    }
                    // A status of RR is reported to callers as 00.
                    if("RR".equals(tranObj.getResponseCode())){
                        tranObj.setResponseCode("00");
                    }

                } else {
                    tranObj = null;
                }
            }
        }else if(type==MessageParams.APDU){

        }else if(type==MessageParams.AID_TYPE){

        }else if(type==MessageParams.LAST_APDU){

        }
        // For the APDU, AID and last-APDU types, the passed object is returned as given.
        return tranObj;
    }

    /**
     * Returns exactly seven characters, the low seven bits left-padded with zeros. 5 becomes
     * 0000101, and 130 (binary 10000010) becomes 0000010 because the padded string is cut from the
     * front.
     */
    private String extractByteCharFromBitmap(int bitmapValue){
        String strByte = Integer.toBinaryString(bitmapValue);
        Log.i(TAG,strByte);
        return ("0000000"+strByte).substring(strByte.length());
    }

    /**
     * Same as the seven-bit helper, but for three bits: 6 gives 110, 1 gives 001, and 9 (binary
     * 1001) gives 001.
     */
    private String extractByteCharFromBBM(int bitmapValue){
        String strByte = Integer.toBinaryString(bitmapValue);
        Log.i(TAG,strByte);
        return ("000"+strByte).substring(strByte.length());
    }

    /**
     * Bounds-checked token lookup: an index past the end yields an empty string instead of an
     * exception.
     */
    private static String valueAt(String[] values, int index){
        return index < values.length ? values[index] : "";
    }

    /**
     * Returns an empty string instead of throwing when a header was not found (negative index),
     * when the end precedes the start, or when the end runs past the data.
     */
    private static String section(String data, int start, int end){
        if(start < 0 || end < start || end > data.length()){
            return "";
        }
        return data.substring(start, end);
    }

    /**
     * Any empty or non-numeric bitmap token is treated as 0, which callers take to mean no bitmap
     * fields.
     */
    private static int parseBitmap(String value){
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Returns an empty map; the given response is not read
     * @param response - the response
     * @return an empty map
     */
    public HashMap<String,String> formField55Data(HashMap<String,String> response){
       HashMap<String,String> resultMap = new HashMap<String, String>();

        return resultMap;
    }

    /**
     * Checks the received response for the status code
     * @param dataToCheck The response to check for
     * @param statusCode The status code to check for
     * @return Whether the the status code contained in the received response
     * is the same as the one passed in the method
     */
   public boolean compareMPAYStatus(String dataToCheck,String statusCode){
       int start_index;
       int end_index;
       String[] values = dataToCheck.split(":");
       start_index = dataToCheck.indexOf("MPAY-STATUS")+"MPAY-STATUS".length();
       end_index = dataToCheck.indexOf("MPAY-INFO");
       // The status slice keeps its colons, as in :00:, and the check is a substring test. A
       // status code of 0 therefore also matches 00, and an empty code matches any status, even a
       // missing one.
       String status = section(dataToCheck,start_index,end_index);
       Log.i(TAG,"status is"+status+" and status code is "+statusCode);
       if(status.contains(statusCode)){
           Log.i(TAG,"return true");
           return true;
       }else {
           return false;
       }
   }

   /**
    * True when the APDUEXOVER1 marker appears anywhere in the response.
    */
   public boolean isLastApdu(String dataToCheck){
        boolean isLastApdu = false;
        if(dataToCheck.contains("APDUEXOVER1")){
            isLastApdu = true;
        }
        return isLastApdu;
   }
}

/*
 * Builds tagged MPAY text requests for a transaction, frames them as length-prefixed bytes and
 * reads the tagged replies back into the same MasterTrans record. buildMessageWithFormat pads the
 * amounts and trace id, picks a layout by transaction type and read mode, and appends a numbered
 * profile block built from Bank rows. buildRequestHeader and buildEncRequestHeader turn such text,
 * or a hex payload, into bytes with a 3-byte length prefix and an optional RPDU; header.
 * parseMessage cuts reply fields out by tag position or colon slot, updates the MasterTrans it is
 * given and, for several reply kinds, replaces the static Util.hashData map.
 */
package mpay.apps.kernel;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaysdk.core.MessageParams;
import mpay.apps.util.Util;

/**
 * Keeps state between calls in its fields: the transaction most recently passed to
 * buildMessageWithFormat and the profile list built from it, so one instance always works on
 * whichever transaction it was given last.
 */
public class KernelDriver {

    private static final String TAG = KernelDriver.class.getName();
    /**
     * Number of optional values the reply bitmap can flag; parseMessage always fills exactly this
     * many slots, in the order of the values passed to setAid, setMaskedCardNo, setTvr, setAc,
     * setTsi, setAppLabel and setIsr.
     */
    private static final int NUM_OF_FIELD = 7;
    /**
     * Number of slots read from the MPAY-BBM sub-bitmap: the two parts of the sale time, then the
     * value passed to setRrn.
     */
    private static final int BBM_NUM_OF_FIELD = 3;
    /**
     * Used only through getApplicationContext() to construct the Bank and MasterTrans helpers that
     * popoulateMidList and getTransID query.
     */
    private Context context;
    /**
     * Rebuilt from scratch by popoulateMidList on each call; buildMessageWithFormat uses the
     * returned value through its own local of the same name, not this field.
     */
    private String strMidList = "";
    /**
     * Set at the start of buildMessageWithFormat and read by popoulateMidList for the terminal id,
     * so popoulateMidList must not run before a transaction has been stored here.
     */
    private MasterTrans tranObj;

    /**
     * Only the context is stored; tranObj stays null until the first buildMessageWithFormat call.
     */
    public KernelDriver(Context context) {
        this.context = context;
    }


    /**
     * Returns the request text for tranType, or an empty string when no branch matches. The trace
     * id and amounts are first padded to fixed-width digit strings, a card label is derived from
     * the PAN prefix, and the profile list is fetched for every type except REVERSAL and VOID.
     * SALE, REFUND and PREAUTH then choose one of four layouts by read mode and by whether
     * profiles exist; VOID, SELECT_APP, ACK and REVERSAL each have one fixed layout. tranObj and
     * pan must be non-null, and the trace id must be non-null.
     */
    public String buildMessageWithFormat(MasterTrans tranObj, int tranType, String pan,
                                         String track2, String cvvData, boolean encryptedTag,
                                         String ksnString,
                                         int trackLength,
                                         String atrString,
                                         int atrLength) {
        // Stays empty when tranType matches no branch, or when a SALE, REFUND or PREAUTH carries a
        // read mode other than 01 or 03; the caller then receives this empty string.
        String message = "";
        // Placeholder terminal and merchant ids, sent whenever a profile list is appended; the
        // real ids then travel inside the list as numbered MPAY-TIDn and MPAY-MIDn entries.
        // REVERSAL swaps strMID for the stored merchant id when one is set.
        String strTID = "000000-0-000";
        String strMID = "000000-00-00-00";
        String amount = "000000000000";
        String amountOther = "000000000000";
        String cashBack = "000000000000";
        // Fifteen zeros, the fixed width of MPAY-MTRID; the three amount strings above are twelve
        // zeros wide.
        String mtrxid = "000000000000000";
        String appLabel = "";
        String tempAmount;
        String tempAmountOther;
        String tempCashBack;
        // Must happen before popoulateMidList runs, because that method reads the terminal id from
        // this field rather than from a parameter.
        this.tranObj = tranObj;
        Log.i(TAG, "tranObj is " + tranObj);
        // Shadows the field of the same name; only this local is concatenated into the request.
        String strMidList = "";
        // Without this default a missing origin id would be concatenated as the text null after
        // MPAY-ORIGTRID. The default is written back into the caller's object, not just used
        // locally.
        if (tranObj.getOriginId() == null) {
            tranObj.setOriginId("000000");
        }
        // left-pad each value with zeros to its fixed width
        mtrxid += tranObj.getmTrxId();
        // Appending the id to the zero run and then dropping as many leading characters as the id
        // is long leaves exactly 15 characters: id 12345 gives 000000000012345. An id longer than
        // 15 keeps only its last 15 characters.
        int mtrxIdLength = tranObj.getmTrxId().length();
        mtrxid = mtrxid.substring(mtrxIdLength);
        // Locale.US guarantees a dot as decimal separator, so removing it below yields the amount
        // in hundredths. Example: 12.5 formats as 12.50, becomes 1250, and pads to 000000001250.
        // The formatter rounds to two places before the dot is removed, and the value must parse
        // as a double.
        tempAmount = String.format(Locale.US, "%.2f", Double.valueOf(tranObj.getAmount()));
        tempAmount = String.valueOf(tempAmount).replace(".", "");
        amount += tempAmount;
        int tempAmountLength = tempAmount.length();
        amount = amount.substring(tempAmountLength);
        // Same twelve-digit treatment for the second amount sent as MPAY-AMTOTHER: 0 formats as
        // 0.00, becomes 000, then 000000000000.
        tempAmountOther = String.format(Locale.US, "%.2f", Double.valueOf(tranObj.getAmountOther()));
        tempAmountOther = String.valueOf(tempAmountOther).replace(".", "");
        amountOther += tempAmountOther;
        int amountOtherLength = tempAmountOther.length();
        amountOther = amountOther.substring(amountOtherLength);
        tempCashBack = String.format(Locale.US, "%.2f", Double.valueOf(tranObj.getCashBack()));
        tempCashBack = String.valueOf(tempCashBack).replace(".", "");
        cashBack += tempCashBack;
        int cashBackLength = tempCashBack.length();
        cashBack = cashBack.substring(cashBackLength);
        // An empty PAN leaves appLabel empty, which the magnetic-stripe layouts encode as
        // MPAY-APPLEN00 with no label text after MPAY-APPLABEL.
        if (pan.length() > 0) {

            // The PAN must be at least four characters long and start with four digits, or
            // substring or parseInt throws here.
            int first_four = Integer.parseInt(pan.substring(0, 4));
            // Prefix ranges: 4000 to 4999 give VISA CARD, 5000 to 5999 MASTER CARD, 3400 to 3499
            // and 3700 to 3799 AMEX CARD; any other prefix, such as 1234, leaves the label empty.
            if ((first_four >= Integer.parseInt("4000")) && (first_four <= Integer.parseInt("4999"))) {
                appLabel = "VISA CARD";
            } else if ((first_four >= Integer.parseInt("5000")) && (first_four <= Integer.parseInt("5999"))) {
                appLabel = "MASTER CARD";
            } else if ((first_four >= Integer.parseInt("3700")) && (first_four <= Integer.parseInt("3799"))) {
                appLabel = "AMEX CARD";
            } else if ((first_four >= Integer.parseInt("3400")) && (first_four <= Integer.parseInt("3499"))) {
                appLabel = "AMEX CARD";
            }

        }
        if ((tranType != MessageParams.SELECT_APP)) {
        }
        // read the MID list from the database
        if ((tranType != MessageParams.REVERSAL) && (tranType != MessageParams.VOID)) {
            // Returns either an empty string or text that begins with MPAY-PRFCNT, so the length
            // tests below only tell empty from non-empty. This call also runs for SELECT_APP and
            // ACK.
            strMidList = popoulateMidList();
        }
        // Card-present requests. Read mode 01 may add ATR details when encryptedTag is set; read
        // mode 03 adds the stripe, service code and label fields.
        if ((tranType == MessageParams.SALE)
                || (tranType == MessageParams.REFUND)
                || (tranType == MessageParams.PREAUTH)) {
            Log.i(TAG, "sale");
            // Read mode 01. equals is called on the stored mode, so a null read mode throws; any
            // mode other than 01 or 03 leaves message empty.
            if (tranObj.getReadMode().equals("01")) {
                // With profiles, the placeholder ids are sent and the numbered per-profile ids
                // follow directly after MPAY-MID.
                if (strMidList.length() > 0) {
                    // When encryptedTag is true, MPAY-KSN follows MPAY-PEPY, and MPAY-AATRLEN,
                    // MPAY-ATRLEN and MPAY-ATR are inserted before MPAY-LIMITCHECK. MPAY-ATRLEN is
                    // the hex ATR string length halved, so atrString 3B6800 gives 3, while
                    // atrLength is passed through unchanged as MPAY-AATRLEN. With encryptedTag
                    // false, ksnString and atrString are never dereferenced. MPAY-STATUS is always
                    // 99 in a request.
                    message = "MPAY;"
                            + "MPAY-PEP" + (encryptedTag ? "Y" : "N") + (encryptedTag ? "MPAY-KSN" + ksnString : "")
                            + "MPAY-TID" + strTID
                            + "MPAY-MID" + strMID
                            + strMidList
                            + "MPAY-TRID" + tranObj.getTraceNo()
                            + "MPAY-MTRID" + mtrxid
                            + "MPAY-ORIGTRID" + tranObj.getOriginId()
                            + "MPAY-TT" + tranObj.getTranType()
                            + "MPAY-SUBTT" + tranObj.getSubType()
                            + "MPAY-AMT" + amount
                            + "MPAY-AMTOTHER" + amountOther
                            + "MPAY-STATUS" + "99"
                            + "MPAY-ICCPROTO" + tranObj.getProtocol()
                            + (encryptedTag ? "MPAY-AATRLEN" + atrLength + "MPAY-ATRLEN" + atrString.length() / 2 + "MPAY-ATR" + atrString : "")
                            + "MPAY-LIMITCHECK" + "Y"
                            + "MPAY-MODE" + tranObj.getReadMode()
                            + "MPAY-CONF" + tranObj.getConfigName();
                } else {
                    // Same layout without profiles: the transaction's own terminal and merchant
                    // ids replace the placeholders and no MPAY-PRFCNT block is sent.
                    message = "MPAY;"
                            + "MPAY-PEP" + (encryptedTag ? "Y" : "N") + (encryptedTag ? "MPAY-KSN" + ksnString : "")
                            + "MPAY-TID" + tranObj.getTerminalId()
                            + "MPAY-MID" + tranObj.getMerchantId()
                            + "MPAY-TRID" + tranObj.getTraceNo()
                            + "MPAY-MTRID" + mtrxid
                            + "MPAY-ORIGTRID" + tranObj.getOriginId()
                            + "MPAY-TT" + tranObj.getTranType()
                            + "MPAY-SUBTT" + tranObj.getSubType()
                            + "MPAY-AMT" + amount
                            + "MPAY-AMTOTHER" + amountOther
                            + "MPAY-STATUS" + "99"
                            + "MPAY-ICCPROTO" + tranObj.getProtocol()
                            + (encryptedTag ? "MPAY-AATRLEN" + atrLength + "MPAY-ATRLEN" + atrString.length() / 2 + "MPAY-ATR" + atrString : "")
                            + "MPAY-LIMITCHECK" + "Y"
                            + "MPAY-MODE" + tranObj.getReadMode()
                            + "MPAY-CONF" + tranObj.getConfigName();
                }

            } else if (tranObj.getReadMode().equals("03")) {
                Log.i(TAG, "using magstrip");
                // Read mode 03. This test uses length > 1 where mode 01 uses > 0; because the list
                // is either empty or begins with MPAY-PRFCNT, both tests pick the same branch.
                if (strMidList.length() > 1) {
                    // MPAY-STRLEN carries the trackLength argument, while MPAY-ENCSTRLEN is the
                    // character count of track2 as passed. MPAY-SCODE left-pads cvvData with zeros
                    // to six characters: 123 gives 000123, and longer input keeps its last six.
                    // MPAY-APPLEN is the label length as two digits: VISA CARD, nine characters,
                    // builds 009 and drops one leading character to give 09; MASTER CARD gives 11.
                    // No ATR fields are sent in this mode even with encryptedTag set; track2 and
                    // cvvData must be non-null.
                    message = "MPAY;"
                            + "MPAY-PEP" + (encryptedTag ? "Y" : "N") + (encryptedTag ? "MPAY-KSN" + ksnString : "")
                            + "MPAY-TID" + strTID
                            + "MPAY-MID" + strMID
                            + strMidList
                            + "MPAY-TRID" + tranObj.getTraceNo()
                            + "MPAY-MTRID" + mtrxid
                            + "MPAY-ORIGTRID" + tranObj.getOriginId()
                            + "MPAY-TT" + tranObj.getTranType()
                            + "MPAY-SUBTT" + tranObj.getSubType()
                            + "MPAY-AMT" + amount
                            + "MPAY-AMTOTHER" + amountOther
                            + "MPAY-STATUS" + "99"
                            + "MPAY-ICCPROTO" + tranObj.getProtocol()
                            + "MPAY-LIMITCHECK" + "Y"
                            + "MPAY-MODE" + tranObj.getReadMode()
                            + "MPAY-STRLEN" + trackLength
                            + "MPAY-ENCSTRLEN" + track2.length()
                            + "MPAY-STRIPE" + track2
                            + "MPAY-SCODE" + ("000000" + cvvData).substring(cvvData.length())
                            + "MPAY-APPLEN" + ("00" + appLabel.length()).substring(String.valueOf(appLabel.length()).length())
                            + "MPAY-APPLABEL" + appLabel
                            + "MPAY-CONF" + tranObj.getConfigName();
                } else {
                    // Stripe layout without profiles; apart from the ids and the missing profile
                    // block it matches the layout above field for field.
                    message = "MPAY;"
                            + "MPAY-PEP" + (encryptedTag ? "Y" : "N") + (encryptedTag ? "MPAY-KSN" + ksnString : "")
                            + "MPAY-TID" + tranObj.getTerminalId()
                            + "MPAY-MID" + tranObj.getMerchantId()
                            + "MPAY-TRID" + tranObj.getTraceNo()
                            + "MPAY-MTRID" + mtrxid
                            + "MPAY-ORIGTRID" + tranObj.getOriginId()
                            + "MPAY-TT" + tranObj.getTranType()
                            + "MPAY-SUBTT" + tranObj.getSubType()
                            + "MPAY-AMT" + amount
                            + "MPAY-AMTOTHER" + amountOther
                            + "MPAY-STATUS" + "99"
                            + "MPAY-ICCPROTO" + tranObj.getProtocol()
                            + "MPAY-LIMITCHECK" + "Y"
                            + "MPAY-MODE" + tranObj.getReadMode()
                            + "MPAY-STRLEN" + trackLength
                            + "MPAY-ENCSTRLEN" + track2.length()
                            + "MPAY-STRIPE" + track2
                            + "MPAY-SCODE" + ("000000" + cvvData).substring(cvvData.length())
                            + "MPAY-APPLEN" + ("00" + appLabel.length()).substring(String.valueOf(appLabel.length()).length())
                            + "MPAY-APPLABEL" + appLabel
                            + "MPAY-CONF" + tranObj.getConfigName();
                }
            }

        } else if (tranType == MessageParams.VOID) {
            Log.i(TAG, "void");
            // VOID ignores the card arguments: MPAY-TT and MPAY-ICCPROTO are fixed at 0200 and 0,
            // no MPAY-PEP or MPAY-KSN tag is sent, and the transaction's own terminal and merchant
            // ids are used.
            message = "MPAY;"
                    + "MPAY-TID" + tranObj.getTerminalId()
                    + "MPAY-MID" + tranObj.getMerchantId()
                    + "MPAY-TRID" + tranObj.getTraceNo()
                    + "MPAY-MTRID" + mtrxid
                    + "MPAY-ORIGTRID" + tranObj.getOriginId()
                    + "MPAY-TT" + "0200"
                    + "MPAY-SUBTT" + tranObj.getSubType()
                    + "MPAY-AMT" + amount
                    + "MPAY-AMTOTHER" + amountOther
                    + "MPAY-STATUS" + "99"
                    + "MPAY-ICCPROTO" + "0"
                    + "MPAY-LIMITCHECK" + "Y"
                    + "MPAY-MODE" + tranObj.getReadMode()
                    + "MPAY-CONF" + tranObj.getConfigName();

        } else if (tranType == MessageParams.SELECT_APP) {
            Log.i(TAG, "select app");
            // For SELECT_APP the cvvData argument carries the whole payload after the AIDMESG;
            // header and no transaction field is sent, though tranObj is still needed above for
            // the amount padding.
            message = "AIDMESG;" + cvvData;

        } else if (tranType == MessageParams.ACK) {
            Log.i(TAG, "ack");
            // The acknowledgement carries only the trace number and the padded MPAY-MTRID after
            // the ACK; marker.
            message = "MPAY;"
                    + "ACK;"
                    + "MPAY-TRID" + tranObj.getTraceNo()
                    + "MPAY-MTRID" + mtrxid;
        } else if (tranType == MessageParams.REVERSAL) {
            Log.i(TAG, "Reversal with responseCode " + tranObj.getResponseCode());
            // A null merchant id keeps the placeholder strMID instead of sending the text null.
            if (tranObj.getMerchantId() != null) {
                strMID = tranObj.getMerchantId();
            }
            // MPAY-TT and MPAY-SUBTT are fixed at 0400 and 00, MPAY-STATUS carries the stored
            // response code instead of 99, and MPAY-MODE is 41 for read mode 01 and 42 for any
            // other mode, including 03. No MPAY-ICCPROTO or MPAY-PEP tag is sent.
            message = "MPAY;"
                    + "MPAY-TID" + tranObj.getTerminalId()
                    + "MPAY-MID" + strMID
                    + "MPAY-TRID" + tranObj.getTraceNo()
                    + "MPAY-MTRID" + mtrxid
                    + "MPAY-ORIGTRID" + tranObj.getOriginId()
                    + "MPAY-TT" + "0400"
                    + "MPAY-SUBTT" + "00"
                    + "MPAY-AMT" + amount
                    + "MPAY-AMTOTHER" + amountOther
                    + "MPAY-STATUS" + tranObj.getResponseCode()
                    + "MPAY-LIMITCHECK" + "Y"
                    + "MPAY-MODE" + (tranObj.getReadMode().equals("01") ? "41" : "42")
                    + "MPAY-CONF" + tranObj.getConfigName();
        }

        Log.i(TAG, "The request message is " + message);
        return message;
    }

    /**
     * Builds the multi-profile block sent with card-present requests. For two profiles the text is
     * MPAY-PRFCNT2, then MPAY-TID1 with the terminal id, MPAY-MID1 with the first profile's
     * getMdexMid value and MPAY-BINR with its BIN range, then the same three tags for profile 2.
     * An empty profile list yields an empty string.
     */
    private String popoulateMidList() {
        // getBankData is called with A; whatever rows it returns are sent in the list's order.
        ArrayList<Bank> arrBankList = new Bank(context.getApplicationContext()).getBankData("A");
        // Resets the field so text from an earlier call is not carried into this one.
        strMidList = "";
        int startIndex = 0;
        int endIndex = 1;
        Log.i(TAG,"The number of payment profile is "+arrBankList.size());
        // With no rows nothing is appended, so no MPAY-PRFCNT0 tag is ever sent.
        if(arrBankList.size()!=0) {
            strMidList = strMidList.concat(String.format("%s%d", "MPAY-PRFCNT", arrBankList.size()));
            for (int i = 0; i < arrBankList.size(); i++) {
                Bank obj = arrBankList.get(i);
                String singleMidList = "";
                // Numbering starts at 1, and every profile repeats the terminal id of the stored
                // transaction; only the merchant id and BIN range differ between profiles.
                singleMidList += String.format("%s%d%s", "MPAY-TID", i + 1, tranObj.getTerminalId());
                singleMidList += String.format("%s%d%s", "MPAY-MID", i + 1, obj.getMdexMid());
                // startIndex 0 and endIndex + 3 = 4 keep the first four characters of each bound,
                // so bounds 45000000 and 45999999 become MPAY-BINR4500-4599. A bound shorter than
                // four characters throws.
                String binStart = obj.getBinRangeStart().substring(startIndex, endIndex + 3);
                String binEnd = obj.getBinRangeEnd().substring(startIndex, endIndex + 3);
                singleMidList += String.format("%s%s-%s", "MPAY-BINR", binStart, binEnd);
                strMidList += singleMidList;
                Log.i(TAG, "add " + i + " bank ");
            }
        }
        Log.i(TAG,"mid list is "+strMidList);
        return strMidList;
    }

    private String getCardTypeFromTrack2(String track2) {
        String strCardType = "";
        if ((track2.length() > 0) && (track2.contains(MessageParams.POWER_ON_SEPARATOR))) {
            track2.substring(0, 3);
        }
        return strCardType;
    }

    /**
     * Frames a request as a 3-byte length prefix followed by the payload. When strHeader contains
     * RPDU;, requestMessage must be an even-length hex string: it is decoded to bytes and preceded
     * by the literal RPDU;. Otherwise the message text is sent as US-ASCII bytes.
     */
    public byte[] buildRequestHeader(String requestMessage, String strHeader) {
        short messageLength;

        if (strHeader.contains("RPDU;")) {
            // The length counts payload bytes: hex characters halved plus the five bytes of RPDU;,
            // so hex A0B1C2 gives 3 + 5 = 8.
            messageLength = (short) ((requestMessage.length() / 2) + "RPDU;".length());

        } else {
            // For plain text the character count is used, which equals the US-ASCII byte count
            // written below.
            messageLength = ((short) requestMessage.length());
        }
        Log.i("", "length:" + requestMessage.length());
        // The first byte stays 0x4C; bytes 1 and 2 are overwritten with the length.
        byte[] lengthData = new byte[]{(byte) 0x4C, 0x00, 0x00};
        // Big-endian: length 8 gives 4C 00 08 and length 300 gives 4C 01 2C. Only the low 16 bits
        // survive, so lengths up to 65535 still encode correctly even though the short cast makes
        // values above 32767 negative.
        lengthData[1] = (byte) ((messageLength >> 8) & 0xFF); //MSB
        lengthData[2] = (byte) (messageLength & 0xFF); //LSB


        byte[] newData;
        //form the 3 byte length prefix
        //Check if it a RPDU Header
        if (strHeader.contains("RPDU;")) {
            Log.i(TAG,"rpdu header");
            byte[] rpduHeader = "RPDU;".getBytes();
            // For A0B1C2 the frame is 4C 00 08, the five bytes of RPDU;, then A0 B1 C2, eleven
            // bytes in all.
            byte[] dataMessage = hexStringToByteArray(requestMessage);
            newData = new byte[lengthData.length + rpduHeader.length + dataMessage.length];
            System.arraycopy(lengthData, 0, newData, 0, lengthData.length);
            System.arraycopy(rpduHeader, 0, newData, lengthData.length, rpduHeader.length);
            System.arraycopy(dataMessage, 0, newData, lengthData.length + rpduHeader.length, dataMessage.length);
            return newData;

        } else {
            // Characters outside US-ASCII are replaced by a single substitute byte each, so the
            // byte count still matches the character count used in the prefix.
            byte[] dataMessage = requestMessage.getBytes(Charset.forName("US-ASCII"));
            newData = new byte[lengthData.length + dataMessage.length];
            System.arraycopy(lengthData, 0, newData, 0, lengthData.length);
            System.arraycopy(dataMessage, 0, newData, lengthData.length, dataMessage.length);
            return newData;

        }


    }

    /**
     * Builds a nested frame around a hex payload. The caller supplies messageLength for the inner
     * 4-byte header, while the outer 3-byte prefix is computed here. With an RPDU; header the
     * layout is outer prefix, RPDU;, the three bytes of ADL, the inner header, then the decoded
     * payload. Without it the result is only a 2-byte big-endian messageLength followed by
     * requestMessage as US-ASCII.
     */
    public byte[] buildEncRequestHeader(String requestMessage, short messageLength, String strHeader) {
        String serviceID = "ADL";
        byte[] szServiceId = serviceID.getBytes();
        // Inner header: 0x3A, the caller's length as MSB and LSB, then 0x3A again. The length is
        // taken as given and not compared with the payload size.
        byte[] texOneHeader = new byte[]{(byte) 0x3A, 0x00, 0x00, (byte) 0x3A};
        texOneHeader[1] = (byte) ((messageLength >> 8) & 0xFF); //MSB
        texOneHeader[2] = (byte) (messageLength & 0xFF); //LSB
        // The same caller length as a bare big-endian pair, used only by the non-RPDU branch.
        byte[] pktLen = new byte[]{(byte) (messageLength >> 8 & 0xFF), (byte) (messageLength & 0xFF)};
        byte[] rpduHeader = "RPDU;".getBytes();
        // The outer length covers everything after the 3-byte prefix: 5 + 3 + 4 + payload bytes. A
        // hex payload 0102 gives 5 + 3 + 4 + 2 = 14, so the prefix is 4C 00 0E and the array is 17
        // bytes long.
        int messageLengthX = rpduHeader.length + szServiceId.length + texOneHeader.length + (requestMessage.length() / 2);
        byte[] dataMessage = new byte[messageLengthX + 3];
        byte[] len = new byte[]{(byte) 0x4C, 0x00, 0x00};
        len[1] = (byte) (messageLengthX >> 8 & 0xFF);
        len[2] = (byte) (messageLengthX & 0xFF);
        byte[] newData;

        if (strHeader.contains("RPDU;")) {
            System.arraycopy(len, 0, dataMessage, 0, len.length);
            System.arraycopy(rpduHeader, 0, dataMessage, len.length, rpduHeader.length);
            System.arraycopy(szServiceId, 0, dataMessage, len.length + rpduHeader.length, szServiceId.length);
            // The terms are summed in a different order than the copies above, but land on the
            // same offset, 3 + 3 + 5 = 11, so the inner header fills bytes 11 to 14 and the
            // payload starts at byte 15.
            System.arraycopy(texOneHeader, 0, dataMessage, len.length + szServiceId.length + rpduHeader.length, texOneHeader.length);
            byte[] message = hexStringToByteArray(requestMessage);
            System.arraycopy(message, 0, dataMessage, len.length + rpduHeader.length + szServiceId.length + texOneHeader.length, message.length);

            return dataMessage;

        } else {
            // Non-RPDU frame: the caller's messageLength, big-endian, followed by the ASCII text;
            // no RPDU; header, service id or inner header is added.
            byte[] dataMessageNotRPDU = requestMessage.getBytes(Charset.forName("US-ASCII"));
            newData = new byte[pktLen.length + dataMessageNotRPDU.length];
            System.arraycopy(pktLen, 0, newData, 0, pktLen.length);
            System.arraycopy(dataMessageNotRPDU, 0, newData, pktLen.length, dataMessageNotRPDU.length);
            return newData;
        }
    }

    /**
     * Reads a reply into tranObj and returns that same object. Only type MPAY is parsed, and the
     * order of tests picks the format: a maintenance status, then REVERSAL or VOID replies without
     * MPAY-BITMAP, then bitmap replies, then CAP, EMONEY, MCCS and REDEMPTION replies found by
     * their header text, and finally a generic status-and-info reply. Several branches also
     * replace the static Util.hashData with a fresh map of raw values.
     */
    public MasterTrans parseMessage(String dataToCheck, int type, int tranType, MasterTrans tranObj) {
        String[] values = null;
        String responseCode = "";
        int i = 0;
        String stan = "";
        String mid;
        String tid;
        ArrayList<String> params = new ArrayList<String>();
        ArrayList<String> paramToInsert = new ArrayList<>();
        HashMap<String, Integer> rangeOfString = new HashMap<String, Integer>();
        HashMap<String, String> hashData = new HashMap<>();
        Log.i(TAG, "response message is " + dataToCheck);
        // Any other type leaves tranObj unchanged; the APDU and LAST_APDU branches at the end do
        // nothing.
        if (type == MessageParams.MPAY) {
            // A maintenance status short-circuits everything else: only response code MP and an
            // info text are stored, and no other field is read.
            if (dataToCheck.contains("MPAY-STATUSMP")) {
                tranObj.setResponseCode("MP");
                hashData.put("MPAY-INFO", "MAINTENANCE PERIOD");
                Log.i(TAG, "MPAY info: " + hashData.get("MPAY-INFO"));
                // Assigns a fresh map holding only MPAY-INFO, so entries from an earlier reply are
                // no longer reachable through Util.hashData.
                Util.hashData = hashData;
            } else if (((tranType == MessageParams.REVERSAL) || (tranType == MessageParams.VOID)) &&
                    (!dataToCheck.contains("MPAY-BITMAP"))) {
                Log.i(TAG, "parse reversal message");
                // The colon-split array is used only for the response message, which sits at a
                // fixed slot whose number depends on which header tags come before it.
                values = dataToCheck.split(":");
                // The status is the raw text between MPAY-STATUS and MPAY-INFO, with colons left
                // in. Both tags must be present, status first, or substring throws.
                int start_index = dataToCheck.indexOf("MPAY-STATUS") + "MPAY-STATUS".length();
                int end_index = dataToCheck.indexOf("MPAY-INFO");
                tranObj.setResponseCode(dataToCheck.substring(start_index, end_index));
                // With MPAY-TID present the message is slot 5, with only MPAY-TRID it is slot 2,
                // and with neither it is slot 1; the reply must split into at least that many
                // parts.
                if (dataToCheck.contains("MPAY-TID")) {
                    tranObj.setResponseMessage(values[5]);
                } else if (dataToCheck.contains("MPAY-TRID")) {
                    Log.i("", "stanheader found");
                    tranObj.setResponseMessage(values[2]);
                } else {
                    Log.i("", "no stanheader");
                    tranObj.setResponseMessage(values[1]);
                }
                Log.i(TAG, "response code is " + tranObj.getResponseCode() + " and    is " + tranObj.getResponseMessage());
            } else {
                // Bitmap replies are read two ways: a numeric bitmap says which of seven optional
                // values follow, and the tagged fields are cut out by position, working backwards
                // from MPAY-INFO so each value ends where the previously read tag begins.
                if (dataToCheck.contains("MPAY-BITMAP")) {
                    Log.i(TAG, "parse bitmap message");
                    values = dataToCheck.split(":");
                    // The bitmap sits at colon slot 9, or slot 10 when MPAY-BATCHNUM adds one more
                    // leading field; the text there must parse as an int.
                    int bitmapPosition = 9;

                    if (dataToCheck.contains("MPAY-BATCHNUM"))
                        bitmapPosition = 10;
                    else
                        bitmapPosition = 9;

                    int bitmapValue = Integer.parseInt(values[bitmapPosition]);
                    // A zero bitmap skips the optional values, and the guarded setters further
                    // down are then not called, so tranObj keeps whatever values it held before.
                    if (bitmapValue != 0) {

                        // The 7-character binary string is reversed so that index 0 is the lowest
                        // bit. Bitmap 5 gives 0000101, reversed 1010000, so slots 0 and 2 are
                        // marked present.
                        String strBitmap = extractByteCharFromBitmap(bitmapValue);
                        StringBuilder revStrBitmap = new StringBuilder(strBitmap);
                        revStrBitmap.reverse();
                        strBitmap = revStrBitmap.toString();
                        // Values start one slot after the bitmap: slot 10, or 11 with
                        // MPAY-BATCHNUM.
                        if (dataToCheck.contains("MPAY-BATCHNUM")) {
                            bitmapPosition = 11;
                        } else
                            bitmapPosition = 10;

                        // Slots after the bitmap alternate tag and value, so only every second
                        // slot is kept: even indices when MPAY-BATCHNUM is present, odd ones
                        // otherwise. Both choices start with the slot right after the first tag,
                        // and every later value in the reply is collected as well.
                        if (dataToCheck.contains("MPAY-BATCHNUM")) {
                            for (i = bitmapPosition; i < values.length; i++) {

                                if (i % 2 == 0) {
                                    params.add(values[i]);
                                }
                            }
                        } else {
                            for (i = bitmapPosition; i < values.length; i++) {
                                if (i % 2 != 0) {
                                    params.add(values[i]);
                                }
                            }
                        }

                        // A set bit i takes params.get(i), so the list position equals the bit
                        // number and at least i + 1 values must have been collected; a clear bit
                        // stores an empty string. paramToInsert therefore always ends up with
                        // exactly seven entries.
                        for (i = 0; i < NUM_OF_FIELD; i++) {
                            if (i < strBitmap.length()) {
                                if (strBitmap.charAt(i) == '1') {
                                    paramToInsert.add(params.get(i));
                                    bitmapPosition++;
                                } else
                                    paramToInsert.add("");

                            } else {
                                paramToInsert.add("");
                            }
                        }
                    }
                    // MPAY-INFO marks where the status value ends; if it is missing, endIndex is
                    // never set and the status substring below fails on the absent key.
                    if (dataToCheck.contains("MPAY-INFO")) {
                        rangeOfString.put("endIndex", dataToCheck.indexOf("MPAY-INFO"));
                    }
                    if (dataToCheck.contains("MPAY-STATUS")) {
                        int index = dataToCheck.indexOf("MPAY-STATUS");
                        int length = "MPAY-STATUS".length();
                        rangeOfString.put("startIndex", index + length);
                        // The status is the text from the end of MPAY-STATUS up to MPAY-INFO with
                        // colons removed, so ...MPAY-STATUS00:MPAY-INFO gives 00.
                        responseCode = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setResponseCode(responseCode);
                        // Moving endIndex to the start of the tag just read is what lets each
                        // earlier field end where the later one begins; the blocks below must keep
                        // this backward order: BATCHNUM, MTRID, TRID, BMID, BTID, MID, TID.
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "response code is " + tranObj.getResponseCode());
                    }
                    // MPAY-BATCHNUM sits just before MPAY-STATUS and MPAY-MTRID just before
                    // MPAY-BATCHNUM, so the trace id is read inside this block once the batch
                    // start is known.
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        int index = dataToCheck.indexOf("MPAY-BATCHNUM");
                        int length = "MPAY-BATCHNUM".length();
                        rangeOfString.put("startIndex", index + length);
                        String batch = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setBatch(batch);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "BATCH code is " + tranObj.getBatch());


                        if (dataToCheck.contains("MPAY-MTRID")) {
                            index = dataToCheck.indexOf("MPAY-MTRID");
                            length = "MPAY-MTRID".length();
                            rangeOfString.put("startIndex", index + length);
                            // The pattern removes runs of zeros that are not preceded by a digit
                            // and still have a digit after them, stripping leading zeros while
                            // keeping at least one digit: 000000000012345 becomes 12345 and
                            // 000000000000000 becomes 0.
                            String madexTrace = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replaceAll("(?<!\\d)0+(?=\\d+)", "").replace(":", "");
                            tranObj.setmTrxId(madexTrace);
                            rangeOfString.put("endIndex", index);
                            Log.i(TAG, "mTrxid code is " + tranObj.getmTrxId());
                        } else {
                            // Absent fields in this chain are cleared to empty strings rather than
                            // left from an earlier reply; the status and batch are not cleared
                            // this way.
                            tranObj.setmTrxId("");
                        }
                    } else if (dataToCheck.contains("MPAY-MTRID")) {
                        int index = dataToCheck.indexOf("MPAY-MTRID");
                        int length = "MPAY-MTRID".length();
                        rangeOfString.put("startIndex", index + length);
                        String madexTrace = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replaceAll("(?<!\\d)0+(?=\\d+)", "").replace(":", "");
                        tranObj.setmTrxId(madexTrace);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "mTrxid code is " + tranObj.getmTrxId());
                    } else {
                        tranObj.setmTrxId("");
                    }

                    // The trace number runs up to MPAY-MTRID when that tag exists, otherwise up to
                    // whichever tag was read last, MPAY-BATCHNUM or MPAY-STATUS.
                    if (dataToCheck.contains("MPAY-TRID")) {
                        int index = dataToCheck.indexOf("MPAY-TRID");
                        int length = "MPAY-TRID".length();
                        rangeOfString.put("startIndex", index + length);
                        stan = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setTraceNo(stan);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "stan code is " + tranObj.getTraceNo());
                    } else {
                        tranObj.setTraceNo("");
                    }
                    // MPAY-BMID, MPAY-BTID, MPAY-MID and MPAY-TID follow the same pattern, each
                    // ending where the previously read tag starts; none of these four tags occurs
                    // inside another, so indexOf finds the intended one.
                    if (dataToCheck.contains("MPAY-BMID")) {
                        int index = dataToCheck.indexOf("MPAY-BMID");
                        int length = "MPAY-BMID".length();
                        rangeOfString.put("startIndex", index + length);
                        String bmid = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setBmid(bmid);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "BMId code is " + tranObj.getBmid());
                    } else {
                        tranObj.setBmid("");
                    }
                    if (dataToCheck.contains("MPAY-BTID")) {
                        int index = dataToCheck.indexOf("MPAY-BTID");
                        int length = "MPAY-BTID".length();
                        rangeOfString.put("startIndex", index + length);
                        String btid = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setBtid(btid);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "BTID code is " + tranObj.getBtid());
                    } else {
                        tranObj.setBtid("");
                    }
                    if (dataToCheck.contains("MPAY-MID")) {
                        int index = dataToCheck.indexOf("MPAY-MID");
                        int length = "MPAY-MID".length();
                        rangeOfString.put("startIndex", index + length);
                        mid = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setMerchantId(mid);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "mid code is " + tranObj.getMerchantId());
                    } else {
                        tranObj.setMerchantId("");
                    }
                    if (dataToCheck.contains("MPAY-TID")) {
                        int index = dataToCheck.indexOf("MPAY-TID");
                        int length = "MPAY-TID".length();
                        rangeOfString.put("startIndex", index + length);
                        tid = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex")).replace(":", "");
                        tranObj.setTerminalId(tid);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "termianid code is " + tranObj.getTerminalId());
                    } else {
                        tranObj.setTerminalId("");
                    }
                    //get value from BBM
                    if (dataToCheck.contains("MPAY-BBM")) {
                        Log.i(TAG, "contains BBM");
                        // MPAY-BBM restarts the backward chain: endIndex now marks this tag, so
                        // the trailing fields read below, from MPAY-BSTATUSINFO back to
                        // MPAY-AUTHCODE, are measured from here.
                        int index = dataToCheck.indexOf("MPAY-BBM");
                        rangeOfString.put("endIndex", index);
                        // Only the text from MPAY-BBM onward is split; slot 1 holds its numeric
                        // sub-bitmap and the slots after it alternate tag and value.
                        String subMessage = dataToCheck.substring(dataToCheck.indexOf("MPAY-BBM"));
                        String[] strSplitByte = subMessage.split(":");
                        int bitmap = Integer.parseInt(strSplitByte[1]);
                        Log.i(TAG, "bitmap is " + bitmap);
                        // Unlike the main bitmap this string is not reversed, so index 0 is the
                        // highest of the three bits: 6 gives 110, marking the first two values
                        // present and the third absent.
                        String str = extractByteCharFromBBM(bitmap);
                        ArrayList<String> arrBBM = new ArrayList<>();
                        ArrayList<String> arrBBMInsert = new ArrayList<>();

                        // Odd slots from 3 on are the values; slot 2 and every even slot after it
                        // hold tags.
                        for (i = 2; i < strSplitByte.length; i++) {
                            if (i % 2 != 0) {
                                Log.i(TAG, "content is " + strSplitByte[i]);
                                arrBBM.add(strSplitByte[i]);
                            }
                        }

                        // pos advances only on set bits, so values fill the present slots in
                        // order: with bitmap 5, text 101, the first collected value goes to slot 0
                        // and the second to slot 2.
                        int pos = 0;
                        for (i = 0; i < BBM_NUM_OF_FIELD; i++) {
                            if (i < str.length()) {
                                Log.i(TAG, "str content is " + str);
                                if (str.charAt(i) == '1') {
                                    Log.i(TAG, "insert bbm content");
                                    arrBBMInsert.add(arrBBM.get(pos));
                                    pos++;
                                } else
                                    arrBBMInsert.add("");

                            } else {
                                arrBBMInsert.add("");
                            }

                        }
                        // If either part of the date is missing, the sale time is the device's
                        // current time.
                        if (arrBBMInsert.get(0).equals("") || arrBBMInsert.get(1).equals("")) {
                            Date date = new Date();
                            tranObj.setSaleDateTime(date);
                        } else {
                            for (String string : arrBBMInsert) {
                                Log.i(TAG, "the bbm content is " + string);
                            }
                            SimpleDateFormat validFormat = null;
                            SimpleDateFormat sdf = null;
                            StringBuilder dateText = new StringBuilder();
                            Date saleDate = null;
                            // Joins slot 0, a space, slot 1 and a four-digit year to match the
                            // HHmmss MMddyyyy pattern; the year comes from the device calendar,
                            // not from the reply.
                            dateText.append(arrBBMInsert.get(0) + " ");
                            dateText.append(arrBBMInsert.get(1));
                            dateText.append(Calendar.getInstance().get(Calendar.YEAR));
                            validFormat = new SimpleDateFormat("HHmmss MMddyyyy", Locale.US);
                            sdf = new SimpleDateFormat("dd MM yyyy HH:mm:ss", Locale.US);

                            try {
                                // Formatting and reparsing through sdf keeps the same instant to
                                // the second. If parsing fails, the sale time falls back to the
                                // current device time.
                                Date parsedDate = validFormat.parse(dateText.toString());
                                String validDate = sdf.format(parsedDate);
                                saleDate = sdf.parse(validDate);

                            } catch (ParseException e) {
                                e.printStackTrace();
                                saleDate = new Date();
                            }
                            tranObj.setSaleDateTime(saleDate);
                        }
                        // The third BBM value is stored as the RRN even when its bit was clear, in
                        // which case an empty string replaces any earlier RRN.
                        tranObj.setRrn(arrBBMInsert.get(2));
                        Log.i(TAG, "The rrn is " + tranObj.getRrn());

                    }
                    // The trailing tags are read backwards from MPAY-BBM in this order:
                    // BSTATUSINFO, BSTATUS, KERNELVERSION, EMVCHECKSUM, CARDHNAME, then AUTHCODE.
                    // Each value ends at endIndex - 1, dropping the one character just before the
                    // following tag, and colons are then stripped.
                    if (dataToCheck.contains("MPAY-BSTATUSINFO")) {
                        int index = dataToCheck.indexOf("MPAY-BSTATUSINFO");
                        int length = "MPAY-BSTATUSINFO".length();
                        rangeOfString.put("startIndex", index + length);
                        String bankStatusInfo = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                        tranObj.setBankStatusInfo(bankStatusInfo);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "bank status info is " + tranObj.getBankStatusInfo());
                    }
                    // contains is also true for a reply carrying only MPAY-BSTATUSINFO, because
                    // that tag starts with this one; the code expects MPAY-BSTATUS to come first
                    // whenever both tags are present.
                    if (dataToCheck.contains("MPAY-BSTATUS")) {
                        int index = dataToCheck.indexOf("MPAY-BSTATUS");
                        int length = "MPAY-BSTATUS".length();
                        rangeOfString.put("startIndex", index + length);
                        String bankStatusCode = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                        tranObj.setBankStatus(bankStatusCode);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "bank status code is " + tranObj.getBankStatus());
                    }
                    // Kernel version and checksum are cleared to empty strings when absent; the
                    // two bank status fields are not.
                    if (dataToCheck.contains("MPAY-KERNELVERSION")) {
                        int index = dataToCheck.indexOf("MPAY-KERNELVERSION");
                        int length = "MPAY-KERNELVERSION".length();
                        rangeOfString.put("startIndex", index + length);
                        String kernelVersion = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                        tranObj.setKernelVersion(kernelVersion);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "kernel version code is " + tranObj.getKernelVersion());
                    } else {
                        tranObj.setKernelVersion("");
                    }
                    if (dataToCheck.contains("MPAY-EMVCHECKSUM")) {
                        int index = dataToCheck.indexOf("MPAY-EMVCHECKSUM");
                        int length = "MPAY-EMVCHECKSUM".length();
                        rangeOfString.put("startIndex", index + length);
                        String checkSum = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                        tranObj.setChecksum(checkSum);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "checksum code is " + tranObj.getChecksum());
                    } else {
                        tranObj.setChecksum("");
                    }
                    // With a cardholder name, the auth code ends where the name begins; the auth
                    // code read does not move endIndex.
                    if (dataToCheck.contains("MPAY-CARDHNAME")) {
                        int index = dataToCheck.indexOf("MPAY-CARDHNAME");
                        int length = "MPAY-CARDHNAME".length();
                        rangeOfString.put("startIndex", index + length);
                        String cardName = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                        tranObj.setCardName(cardName);
                        rangeOfString.put("endIndex", index);
                        Log.i(TAG, "carname code is " + tranObj.getCardName());
                        if (dataToCheck.contains("MPAY-AUTHCODE")) {
                            index = dataToCheck.indexOf("MPAY-AUTHCODE");
                            length = "MPAY-AUTHCODE".length();
                            rangeOfString.put("startIndex", index + length);
                            String authCode = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                            tranObj.setAuthCode(authCode);
                            Log.i(TAG, "auth code is " + tranObj.getAuthCode());
                        }
                    } else {
                        // Without a cardholder name the auth code ends just before
                        // MPAY-EMVCHECKSUM, so that tag must be present whenever MPAY-AUTHCODE is.
                        rangeOfString.put("endIndex", dataToCheck.indexOf("MPAY-EMVCHECKSUM"));
                        if (dataToCheck.contains("MPAY-AUTHCODE")) {
                            int index = dataToCheck.indexOf("MPAY-AUTHCODE");
                            int length = "MPAY-AUTHCODE".length();
                            rangeOfString.put("startIndex", index + length);
                            String authCode = dataToCheck.substring(rangeOfString.get("startIndex"), rangeOfString.get("endIndex") - 1).replace(":", "");
                            tranObj.setAuthCode(authCode);
                            Log.i(TAG, "auth code is " + tranObj.getAuthCode());
                        }
                    }
                    if (bitmapValue != 0) {
                        // Bitmap slots 0 and 1 hold the AID and the card number; the card number
                        // is masked right after being stored.
                        tranObj.setAid(paramToInsert.get(0));
                        tranObj.setMaskedCardNo(paramToInsert.get(1));
                    }
                    //mask all but the last four digits of the card number
                    if ((tranObj.getMaskedCardNo() != null) && (tranObj.getMaskedCardNo().length() > 0)) {
                        // Keeps the last four characters and turns the rest into asterisks:
                        // 1234567890123456 becomes ************3456. A value shorter than four
                        // characters throws. This also runs on a number left from an earlier reply
                        // when the bitmap was zero, and an already masked value keeps the same
                        // form.
                        StringBuilder builder = new StringBuilder();
                        for (int m = 0; m < tranObj.getMaskedCardNo().length(); m++) {
                            builder.append("*");
                        }
                        String maskedCode = builder.toString();
                        tranObj.setMaskedCardNo(maskedCode.substring(0, maskedCode.length() - 4) + tranObj.getMaskedCardNo().substring(tranObj.getMaskedCardNo().length() - 4));

                    }
                    if (bitmapValue != 0) {
                        // The remaining bitmap slots go to setTvr, setAc, setTsi, setAppLabel and
                        // setIsr; a clear bit stores an empty string rather than keeping the old
                        // value.
                        tranObj.setTvr(paramToInsert.get(2));
                        tranObj.setAc(paramToInsert.get(3));
                        tranObj.setTsi(paramToInsert.get(4));
                        tranObj.setAppLabel(paramToInsert.get(5));
                        tranObj.setIsr(paramToInsert.get(6));
                    }

                    // The response message comes from a fixed colon slot, 8 with MPAY-BATCHNUM and
                    // 7 without, so the leading tags must keep their count and order.
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        tranObj.setResponseMessage(values[8]);
                    } else {
                        tranObj.setResponseMessage(values[7]);
                    }
                    // A status of RR is stored as 00. The stored response code must be non-null at
                    // this point, which holds whenever MPAY-STATUS was parsed above.
                    if (tranObj.getResponseCode().equals("RR")) {
                        tranObj.setResponseCode("00");
                    }
                } else if (dataToCheck.contains("MPAY-CAP;")) {
                    // CAP, EMONEY, MCCS and REDEMPTION replies share one slot walk. Head fields
                    // each fill one colon slot with tag and value joined, read in the fixed order
                    // TID, MID, BTID, BMID, TRID, REFID, BATCHNUM, each advancing i by 1. From
                    // MPAY-INFO on, tags and values sit in separate slots, so each read advances i
                    // by 2. Presence is tested with contains on the whole reply, so a field
                    // present out of this order shifts every later read.
                    values = dataToCheck.split(":");
                    Log.i(TAG, "parse CAP message");

                    i = 0;

                    // Slot 0 can also carry the header text in front of the tag, so the value is
                    // taken from just after the tag's position within the slot.
                    if (dataToCheck.contains("MPAY-TID")) {
                        int index = values[i].indexOf("MPAY-TID");
                        int length = "MPAY-TID".length();
                        tranObj.setTerminalId(values[i].substring(index + length));
                        Log.i(TAG, "Terminal Id: " + tranObj.getTerminalId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-MID")) {
                        int index = values[i].indexOf("MPAY-MID");
                        int length = "MPAY-MID".length();
                        tranObj.setMerchantId(values[i].substring(index + length));
                        Log.i(TAG, "Bank MID: " + tranObj.getMerchantId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BTID")) {
                        int index = values[i].indexOf("MPAY-BTID");
                        int length = "MPAY-BTID".length();
                        tranObj.setBtid(values[i].substring(index + length));
                        Log.i(TAG, "BTID: " + tranObj.getBtid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BMID")) {
                        int index = values[i].indexOf("MPAY-BMID");
                        int length = "MPAY-BMID".length();
                        tranObj.setBmid(values[i].substring(index + length));
                        Log.i(TAG, "BMID: " + tranObj.getBmid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-TRID")) {
                        int index = values[i].indexOf("MPAY-TRID");
                        int length = "MPAY-TRID".length();
                        tranObj.setTraceNo(values[i].substring(index + length));
                        Log.i(TAG, "MPAY TRID: " + tranObj.getTraceNo());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-REFID")) {
                        int index = values[i].indexOf("MPAY-REFID");
                        int length = "MPAY-REFID".length();
                        hashData.put("MPAY-REFID", values[i].substring(index + length));
                        Log.i(TAG, "MPAY REFID: " + hashData.get("MPAY-REFID"));
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        int index = values[i].indexOf("MPAY-BATCHNUM");
                        int length = "MPAY-BATCHNUM".length();
                        tranObj.setBatch(values[i].substring(index + length));
                        Log.i(TAG, "batch no: " + tranObj.getBatch());
                        i++;
                    } else {
                        Log.i(TAG, "no batch no");
                    }
                    // The status slot holds MPAY-STATUS, the code and the MPAY-INFO tag with no
                    // colon between them, so the nine characters of MPAY-INFO are cut off the end:
                    // MPAY-STATUS00MPAY-INFO gives 00. The code is also copied into hashData.
                    if (dataToCheck.contains("MPAY-STATUS")) {
                        int index = values[i].indexOf("MPAY-STATUS");
                        int length = "MPAY-STATUS".length();
                        tranObj.setResponseCode(values[i].substring(index + length,values[i].length() - "MPAY-INFO".length()));
                        hashData.put("MPAY-STATUS", tranObj.getResponseCode());
                        Log.i(TAG, "MPAY status: " + tranObj.getResponseCode());
                        i++;
                    }
                    // The info text is the slot right after the status slot, and the jump of 2
                    // skips the next tag to land on its value. Slots MPAY-STATUS00MPAY-INFO,
                    // APPROVED, MPAY-AUTHCODE, A1 give response message APPROVED and auth code A1.
                    if (dataToCheck.contains("MPAY-INFO")) {
                        tranObj.setResponseMessage(values[i]);
                        hashData.put("MPAY-INFO", values[i]);
                        Log.i(TAG, "MPAY info: " + hashData.get("MPAY-INFO"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-AUTHCODE")) {
                        tranObj.setAuthCode(values[i]);
                        Log.i(TAG, "Auth Code: " + tranObj.getAuthCode());
                        i = i + 2;
                    } else {
                        Log.i(TAG, "no auth code");
                    }
                    // contains(MPAY-BSTATUS) is also true when only MPAY-BSTATUSINFO is present,
                    // so a reply carrying the info tag is expected to carry MPAY-BSTATUS as well;
                    // otherwise every later value is read one pair off.
                    if (dataToCheck.contains("MPAY-BSTATUS")) {
                        tranObj.setBankStatus(values[i]);
                        Log.i(TAG, "Bank Status: " + tranObj.getBankStatus());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUSINFO")) {
                        tranObj.setBankStatusInfo(values[i]);
                        Log.i(TAG, "Bank Status Info: " + tranObj.getBankStatusInfo());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BBM")) {
                        hashData.put("MPAY-BBM", values[i]);
                        Log.i(TAG, "BBM: " + hashData.get("MPAY-BBM"));
                        i = i + 2;
                    }
                    // The same overlap holds for MPAY-IADLEN and MPAY-IAD: the length tag makes
                    // both tests true, so the two are expected together, length first.
                    if (dataToCheck.contains("MPAY-IADLEN")) {
                        hashData.put("MPAY-IADLEN", values[i]);
                        Log.i(TAG, "IAD length: " + hashData.get("MPAY-IADLEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IAD")) {
                        hashData.put("MPAY-IAD", values[i]);
                        Log.i(TAG, "IAD: " + hashData.get("MPAY-IAD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TT")) {
                        hashData.put("MPAY-TT", values[i]);
                        Log.i(TAG, "Transaction Time: " + hashData.get("MPAY-TT"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TD")) {
                        hashData.put("MPAY-TD", values[i]);
                        Log.i(TAG, "Transaction Date :" + hashData.get("MPAY-TD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-RRN")) {
                        tranObj.setRrn(values[i]);
                        Log.i(TAG, "RRN: " + tranObj.getRrn());
                        i = i + 2;
                    }
                    // MPAY-ISCRIPTTEMPLATE1LEN and MPAY-ISCRIPTTEMPLATE1 pair up in the same way,
                    // as do the two template 2 tags below.
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1LEN", values[i]);
                        Log.i(TAG, "Script Template 1 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE1LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1", values[i]);
                        Log.i(TAG, "Script Template 1: " + hashData.get("MPAY-ISCRIPTTEMPLATE1"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2LEN", values[i]);
                        Log.i(TAG, "Script Template 2 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE2LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2", values[i]);
                        Log.i(TAG, "Script Template 2: " + hashData.get("MPAY-ISCRIPTTEMPLATE2"));
                        i = i + 2;
                    }
                    // Amounts arrive in hundredths: 12345 becomes 123.45. String.format without a
                    // locale uses the device default for the separator, while the raw value is
                    // kept unchanged in hashData.
                    if (dataToCheck.contains("MPAY-FIRSTAMT")) {
                        hashData.put("MPAY-FIRSTAMT", values[i]);
                        Log.e(TAG, "FIRSTMONTHAMOUNT: " + hashData.get("MPAY-FIRSTAMT"));
                        String firstmonth = values[i];
                        tranObj.setFirstMonth(String.format("%.2f",Double.parseDouble(firstmonth)/100));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-LASTAMT")) {
                        hashData.put("MPAY-LASTAMT", values[i]);
                        Log.e(TAG, "LASTMONTHAMOUNT: " + hashData.get("MPAY-LASTAMT"));
                        String lastmonth = values[i];
                        tranObj.setLastMonth(String.format("%.2f",Double.parseDouble(lastmonth)/100));
                        i = i + 2;
                    }
                    // The rate is scaled by 100 like the amounts, and the tenure comes from the
                    // shared Util.easyPayData map, formatted as two digits so 6 gives 06; that
                    // entry must hold an integer string or parseInt throws.
                    if (dataToCheck.contains("MPAY-INTRATE")) {
                        int index = values[i].indexOf("MPAY-INTRATE");
                        int length = "MPAY-INTRATE".length();
                        hashData.put("MPAY-INTRATE", values[i]);
                        String intrate = values[i];
                        Log.wtf("Dana","Checking Value = "+i+ "Checking = " + values);
                        tranObj.setInterestRate(String.format("%.2f",Double.parseDouble(intrate)/100));
                        tranObj.setTenure(String.format("%02d",Integer.parseInt(Util.easyPayData.get("tenure"))));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-MONTHAMT")) {
                        hashData.put("MPAY-MONTHAMT", values[i]);
                        Log.e(TAG, "MONTHAMT: " + hashData.get("MPAY-MONTHAMT"));
                        i = i + 2;
                    }
                    // Publishes this reply's raw values; fields not copied into tranObj are
                    // reachable only through this map.
                    Util.hashData = hashData;
                } else if (dataToCheck.contains("MPAY-EMONEY;")) {
                    values = dataToCheck.split(":");
                    Log.i(TAG, "parse emoney message");

                    // The slot index restarts at 0 for each reply, so the head fields are read
                    // from the first slot exactly as in the CAP branch.
                    i = 0;

                    if (dataToCheck.contains("MPAY-TID")) {
                        int index = values[i].indexOf("MPAY-TID");
                        int length = "MPAY-TID".length();
                        tranObj.setTerminalId(values[i].substring(index + length));
                        Log.i(TAG, "Terminal Id: " + tranObj.getTerminalId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-MID")) {
                        int index = values[i].indexOf("MPAY-MID");
                        int length = "MPAY-MID".length();
                        tranObj.setMerchantId(values[i].substring(index + length));
                        Log.i(TAG, "Bank MID: " + tranObj.getMerchantId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BTID")) {
                        int index = values[i].indexOf("MPAY-BTID");
                        int length = "MPAY-BTID".length();
                        tranObj.setBtid(values[i].substring(index + length));
                        Log.i(TAG, "BTID: " + tranObj.getBtid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BMID")) {
                        int index = values[i].indexOf("MPAY-BMID");
                        int length = "MPAY-BMID".length();
                        tranObj.setBmid(values[i].substring(index + length));
                        Log.i(TAG, "BMID: " + tranObj.getBmid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-TRID")) {
                        int index = values[i].indexOf("MPAY-TRID");
                        int length = "MPAY-TRID".length();
                        tranObj.setTraceNo(values[i].substring(index + length));
                        Log.i(TAG, "MPAY TRID: " + tranObj.getTraceNo());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-REFID")) {
                        int index = values[i].indexOf("MPAY-REFID");
                        int length = "MPAY-REFID".length();
                        hashData.put("MPAY-REFID", values[i].substring(index + length));
                        Log.i(TAG, "MPAY REFID: " + hashData.get("MPAY-REFID"));
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        int index = values[i].indexOf("MPAY-BATCHNUM");
                        int length = "MPAY-BATCHNUM".length();
                        tranObj.setBatch(values[i].substring(index + length));
                        Log.i(TAG, "batch no: " + tranObj.getBatch());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-STATUS")) {
                        int index = values[i].indexOf("MPAY-STATUS");
                        int length = "MPAY-STATUS".length();
                        tranObj.setResponseCode(values[i].substring(index + length,values[i].length() - "MPAY-INFO".length()));
                        hashData.put("MPAY-STATUS", tranObj.getResponseCode());
                        Log.i(TAG, "MPAY status: " + tranObj.getResponseCode());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-INFO")) {
                        tranObj.setResponseMessage(values[i]);
                        hashData.put("MPAY-INFO", values[i]);
                        Log.i(TAG, "MPAY info: " + hashData.get("MPAY-INFO"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-AUTHCODE")) {
                        tranObj.setAuthCode(values[i]);
                        Log.i(TAG, "Auth Code: " + tranObj.getAuthCode());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUS")) {
                        tranObj.setBankStatus(values[i]);
                        Log.i(TAG, "Bank Status: " + tranObj.getBankStatus());
                        i = i + 2;
                    }
                    // Only logs; i is not advanced, so no slot is consumed for MPAY-INTRATE in
                    // this branch.
                    if (dataToCheck.contains("MPAY-INTRATE")) {
                        Log.e(TAG, "INTRATE: MPAY-INTRATE");
                        Log.e(TAG, "GET DAO LIAO");
                    }
                    if (dataToCheck.contains("MPAY-BSTATUSINFO")) {
                        tranObj.setBankStatusInfo(values[i]);
                        Log.i(TAG, "Bank Status Info: " + tranObj.getBankStatusInfo());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BBM")) {
                        hashData.put("MPAY-BBM", values[i]);
                        Log.i(TAG, "BBM: " + hashData.get("MPAY-BBM"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IADLEN")) {
                        hashData.put("MPAY-IADLEN", values[i]);
                        Log.i(TAG, "IAD length: " + hashData.get("MPAY-IADLEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IAD")) {
                        hashData.put("MPAY-IAD", values[i]);
                        Log.i(TAG, "IAD: " + hashData.get("MPAY-IAD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TT")) {
                        hashData.put("MPAY-TT", values[i]);
                        Log.i(TAG, "Transaction Time: " + hashData.get("MPAY-TT"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TD")) {
                        hashData.put("MPAY-TD", values[i]);
                        Log.i(TAG, "Transaction Date :" + hashData.get("MPAY-TD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-RRN")) {
                        tranObj.setRrn(values[i]);
                        Log.i(TAG, "RRN: " + tranObj.getRrn());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1LEN", values[i]);
                        Log.i(TAG, "Script Template 1 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE1LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1", values[i]);
                        Log.i(TAG, "Script Template 1: " + hashData.get("MPAY-ISCRIPTTEMPLATE1"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2LEN", values[i]);
                        Log.i(TAG, "Script Template 2 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE2LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2", values[i]);
                        Log.i(TAG, "Script Template 2: " + hashData.get("MPAY-ISCRIPTTEMPLATE2"));
                    }
                    // Replaces the shared map with this reply's values, as in the CAP branch.
                    Util.hashData = hashData;
                } else if (dataToCheck.contains("MPAY-MCCS;")) {
                    values = dataToCheck.split(":");
                    Log.i(TAG, "parse MCCS message");

                    i = 0;

                    if (dataToCheck.contains("MPAY-TID")) {
                        int index = values[i].indexOf("MPAY-TID");
                        int length = "MPAY-TID".length();
                        tranObj.setTerminalId(values[i].substring(index + length));
                        Log.i(TAG, "Terminal Id: " + tranObj.getTerminalId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-MID")) {
                        int index = values[i].indexOf("MPAY-MID");
                        int length = "MPAY-MID".length();
                        tranObj.setMerchantId(values[i].substring(index + length));
                        Log.i(TAG, "Bank MID: " + tranObj.getMerchantId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BTID")) {
                        int index = values[i].indexOf("MPAY-BTID");
                        int length = "MPAY-BTID".length();
                        tranObj.setBtid(values[i].substring(index + length));
                        Log.i(TAG, "BTID: " + tranObj.getBtid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BMID")) {
                        int index = values[i].indexOf("MPAY-BMID");
                        int length = "MPAY-BMID".length();
                        tranObj.setBmid(values[i].substring(index + length));
                        Log.i(TAG, "BMID: " + tranObj.getBmid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-TRID")) {
                        int index = values[i].indexOf("MPAY-TRID");
                        int length = "MPAY-TRID".length();
                        tranObj.setTraceNo(values[i].substring(index + length));
                        Log.i(TAG, "MPAY TRID: " + tranObj.getTraceNo());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-REFID")) {
                        int index = values[i].indexOf("MPAY-REFID");
                        int length = "MPAY-REFID".length();
                        hashData.put("MPAY-REFID", values[i].substring(index + length));
                        Log.i(TAG, "MPAY REFID: " + hashData.get("MPAY-REFID"));
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        int index = values[i].indexOf("MPAY-BATCHNUM");
                        int length = "MPAY-BATCHNUM".length();
                        tranObj.setBatch(values[i].substring(index + length));
                        Log.i(TAG, "batch no: " + tranObj.getBatch());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-STATUS")) {
                        int index = values[i].indexOf("MPAY-STATUS");
                        int length = "MPAY-STATUS".length();
                        tranObj.setResponseCode(values[i].substring(index + length,values[i].length() - "MPAY-INFO".length()));
                        hashData.put("MPAY-STATUS", tranObj.getResponseCode());
                        Log.i(TAG, "MPAY status: " + tranObj.getResponseCode());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-INFO")) {
                        tranObj.setResponseMessage(values[i]);
                        hashData.put("MPAY-INFO", values[i]);
                        Log.i(TAG, "MPAY info: " + hashData.get("MPAY-INFO"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-AUTHCODE")) {
                        tranObj.setAuthCode(values[i]);
                        Log.i(TAG, "Auth Code: " + tranObj.getAuthCode());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUS")) {
                        tranObj.setBankStatus(values[i]);
                        Log.i(TAG, "Bank Status: " + tranObj.getBankStatus());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUSINFO")) {
                        tranObj.setBankStatusInfo(values[i]);
                        Log.i(TAG, "Bank Status Info: " + tranObj.getBankStatusInfo());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BBM")) {
                        hashData.put("MPAY-BBM", values[i]);
                        Log.i(TAG, "BBM: " + hashData.get("MPAY-BBM"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IADLEN")) {
                        hashData.put("MPAY-IADLEN", values[i]);
                        Log.i(TAG, "IAD length: " + hashData.get("MPAY-IADLEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IAD")) {
                        hashData.put("MPAY-IAD", values[i]);
                        Log.i(TAG, "IAD: " + hashData.get("MPAY-IAD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TT")) {
                        hashData.put("MPAY-TT", values[i]);
                        Log.i(TAG, "Transaction Time: " + hashData.get("MPAY-TT"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TD")) {
                        hashData.put("MPAY-TD", values[i]);
                        Log.i(TAG, "Transaction Date :" + hashData.get("MPAY-TD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-RRN")) {
                        tranObj.setRrn(values[i]);
                        Log.i(TAG, "RRN: " + tranObj.getRrn());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BALAMT")) {
                        hashData.put("MPAY-BALAMT", values[i]);
                        Log.i(TAG, "Balance Amount: " + hashData.get("MPAY-BALAMT"));
                        i = i + 2;
                    }

                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1LEN", values[i]);
                        Log.i(TAG, "Script Template 1 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE1LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE1")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE1", values[i]);
                        Log.i(TAG, "Script Template 1: " + hashData.get("MPAY-ISCRIPTTEMPLATE1"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2LEN")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2LEN", values[i]);
                        Log.i(TAG, "Script Template 2 Length: " + hashData.get("MPAY-ISCRIPTTEMPLATE2LEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-ISCRIPTTEMPLATE2")) {
                        hashData.put("MPAY-ISCRIPTTEMPLATE2", values[i]);
                        Log.i(TAG, "Script Template 2: " + hashData.get("MPAY-ISCRIPTTEMPLATE2"));
                    }
                    // Replaces the shared map with this reply's values.
                    Util.hashData = hashData;
                } else if (dataToCheck.contains("MPAY-REDEMPTION;")) {
                    values = dataToCheck.split(":");
                    Log.i(TAG, "parse MBBORSP message");

                    i = 0;

                    if (dataToCheck.contains("MPAY-TID")) {
                        int index = values[i].indexOf("MPAY-TID");
                        int length = "MPAY-TID".length();
                        tranObj.setTerminalId(values[i].substring(index + length));
                        Log.i(TAG, "Terminal Id: " + tranObj.getTerminalId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-MID")) {
                        int index = values[i].indexOf("MPAY-MID");
                        int length = "MPAY-MID".length();
                        tranObj.setMerchantId(values[i].substring(index + length));
                        Log.i(TAG, "Bank MID: " + tranObj.getMerchantId());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BTID")) {
                        int index = values[i].indexOf("MPAY-BTID");
                        int length = "MPAY-BTID".length();
                        tranObj.setBtid(values[i].substring(index + length));
                        Log.i(TAG, "BTID: " + tranObj.getBtid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BMID")) {
                        int index = values[i].indexOf("MPAY-BMID");
                        int length = "MPAY-BMID".length();
                        tranObj.setBmid(values[i].substring(index + length));
                        Log.i(TAG, "BMID: " + tranObj.getBmid());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-TRID")) {
                        int index = values[i].indexOf("MPAY-TRID");
                        int length = "MPAY-TRID".length();
                        tranObj.setTraceNo(values[i].substring(index + length));
                        Log.i(TAG, "MPAY TRID: " + tranObj.getTraceNo());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-REFID")) {
                        int index = values[i].indexOf("MPAY-REFID");
                        int length = "MPAY-REFID".length();
                        hashData.put("MPAY-REFID", values[i].substring(index + length));
                        Log.i(TAG, "MPAY REFID: " + hashData.get("MPAY-REFID"));
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-BATCHNUM")) {
                        int index = values[i].indexOf("MPAY-BATCHNUM");
                        int length = "MPAY-BATCHNUM".length();
                        tranObj.setBatch(values[i].substring(index + length));
                        Log.i(TAG, "batch no: " + tranObj.getBatch());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-STATUS")) {
                        int index = values[i].indexOf("MPAY-STATUS");
                        int length = "MPAY-STATUS".length();
                        tranObj.setResponseCode(values[i].substring(index + length,values[i].length() - "MPAY-INFO".length()));
                        hashData.put("MPAY-STATUS", tranObj.getResponseCode());
                        Log.i(TAG, "MPAY status: " + tranObj.getResponseCode());
                        i++;
                    }
                    if (dataToCheck.contains("MPAY-INFO")) {
                        tranObj.setResponseMessage(values[i]);
                        hashData.put("MPAY-INFO", values[i]);
                        Log.i(TAG, "MPAY info: " + hashData.get("MPAY-INFO"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-AUTHCODE")) {
                        tranObj.setAuthCode(values[i]);
                        Log.i(TAG, "Auth Code: " + tranObj.getAuthCode());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUS")) {
                        tranObj.setBankStatus(values[i]);
                        Log.i(TAG, "Bank Status: " + tranObj.getBankStatus());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BSTATUSINFO")) {
                        tranObj.setBankStatusInfo(values[i]);
                        Log.i(TAG, "Bank Status Info: " + tranObj.getBankStatusInfo());
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-BBM")) {
                        hashData.put("MPAY-BBM", values[i]);
                        Log.i(TAG, "BBM: " + hashData.get("MPAY-BBM"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IADLEN")) {
                        hashData.put("MPAY-IADLEN", values[i]);
                        Log.i(TAG, "IAD length: " + hashData.get("MPAY-IADLEN"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-IAD")) {
                        hashData.put("MPAY-IAD", values[i]);
                        Log.i(TAG, "IAD: " + hashData.get("MPAY-IAD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TT")) {
                        hashData.put("MPAY-TT", values[i]);
                        Log.i(TAG, "Transaction Time: " + hashData.get("MPAY-TT"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-TD")) {
                        hashData.put("MPAY-TD", values[i]);
                        Log.i(TAG, "Transaction Date :" + hashData.get("MPAY-TD"));
                        i = i + 2;
                    }
                    if (dataToCheck.contains("MPAY-RRN")) {
                        tranObj.setRrn(values[i]);
                        Log.i(TAG, "RRN: " + tranObj.getRrn());
                        i = i + 2;
                    }
                    // The MPAY-RBM value is a string of 0 and 1 characters, one per optional
                    // points field, and must be at least 18 characters long because positions 0 to
                    // 17 are each read. A field is consumed only when its character is 1 and its
                    // tag appears anywhere in the reply, so the bit string and the tags must agree
                    // or later values shift.
                    if (dataToCheck.contains("MPAY-RBM")) {
                        String RBM = values[i];
                        i = i + 2;

                        if (RBM.charAt(0) == '1') {
                            if (dataToCheck.contains("MPAY-TPRIPOIH")) {
                                // Point values arrive in hundredths and are stored with two
                                // decimals: 150075 becomes 1500.75. The slot must parse as a
                                // number.
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setPriPoint(str);
                                Log.i(TAG, "Primary Point Balance: " + tranObj.getPriPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(1) == '1') {
                            if (dataToCheck.contains("MPAY-TSECPOIH")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setSuppPoint(str);
                                Log.i(TAG, "Supplimentary Point Balance: " + tranObj.getSuppPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(2) == '1') {
                            if (dataToCheck.contains("MPAY-TPOIH")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setTotalPoint(str);
                                Log.i(TAG, "Total Point Balance: " + tranObj.getTotalPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(3) == '1') {
                            if (dataToCheck.contains("MPAY-TPEQVALRM")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setValue(str);
                                Log.i(TAG, "Value (RM): " + tranObj.getValue());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(4) == '1') {
                            if (dataToCheck.contains("MPAY-PPERGC")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setPointPerGiftCode(str);
                                Log.i(TAG, "Point Per Gift Code: " + tranObj.getPointPerGiftCode());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(5) == '1') {
                            if (dataToCheck.contains("MPAY-PAMTPERGC")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setAmountPerGiftCode(str);
                                Log.i(TAG, "Pay Amount Per Gift Code: " + tranObj.getAmountPerGiftCode());
                                i = i + 2;
                            }
                        }
                        // Quantity is stored as received, without scaling.
                        if (RBM.charAt(6) == '1') {
                            if (dataToCheck.contains("MPAY-GQUANTITY")) {
                                tranObj.setQuantity(values[i]);
                                Log.i(TAG, "Quantity: " + tranObj.getQuantity());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(7) == '1') {
                            if (dataToCheck.contains("MPAY-TREDPAMT")) {
                                // The total redemption pay amount is kept raw in hashData rather
                                // than on tranObj.
                                hashData.put("MPAY-TREDPAMT", values[i]);
                                Log.i(TAG, "Total Redemption Pay Amount: " + hashData.get("MPAY-TREDPAMT"));
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(8) == '1') {
                            if (dataToCheck.contains("MPAY-PREDPRI")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setPriRedeemPoint(str);
                                Log.i(TAG, "Point Redeemed Primary: " + tranObj.getPriRedeemPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(9) == '1') {
                            if (dataToCheck.contains("MPAY-PREDSEC")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setSuppRedeemPoint(str);
                                Log.i(TAG, "Point Redeemed Supplimentary: " + tranObj.getSuppRedeemPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(10) == '1') {
                            if (dataToCheck.contains("MPAY-PREDTOT")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setTotalRedeemPoint(str);
                                Log.i(TAG, "Point Redeemed Total: " + tranObj.getTotalRedeemPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(11) == '1') {
                            if (dataToCheck.contains("MPAY-PREVTPRIH")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setPriPreviousPoint(str);
                                Log.i(TAG, "Previous Total Primary Point: " + tranObj.getPriPreviousPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(12) == '1') {
                            if (dataToCheck.contains("MPAY-PREVTSECH")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setSuppPreviousPoint(str);
                                Log.i(TAG, "Previous Total Supplimentary Point: " + tranObj.getSuppPreviousPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(13) == '1') {
                            if (dataToCheck.contains("MPAY-PREVTOTH")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setTotalPreviousPoint(str);
                                Log.i(TAG, "Previous Total Point: " + tranObj.getTotalPreviousPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(14) == '1') {
                            if (dataToCheck.contains("MPAY-VOIDEDTREDPAMT")) {
                                hashData.put("MPAY-VOIDEDTREDPAMT", values[i]);
                                Log.i(TAG, "Voided TRPA: " + hashData.get("MPAY-VOIDEDTREDPAMT"));
                                i = i + 2;
                            }
                        }
                        // The voided point fields reuse setPriRedeemPoint, setSuppRedeemPoint and
                        // setTotalRedeemPoint, so when a redeemed bit and its voided bit are both
                        // set the voided value replaces the redeemed one.
                        if (RBM.charAt(15) == '1') {
                            if (dataToCheck.contains("MPAY-VOIDEDPREDPRI")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setPriRedeemPoint(str);
                                Log.i(TAG, "Voided PRP: " + tranObj.getPriRedeemPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(16) == '1') {
                            if (dataToCheck.contains("MPAY-VOIDEDPREDSEC")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setSuppRedeemPoint(str);
                                Log.i(TAG, "Voided PRS: " + tranObj.getSuppRedeemPoint());
                                i = i + 2;
                            }
                        }
                        if (RBM.charAt(17) == '1') {
                            if (dataToCheck.contains("MPAY-VOIDEDPREDTOT")) {
                                Double point = (Double.parseDouble(values[i]) / 100.00);
                                String str = String.format("%.2f", point);
                                tranObj.setTotalRedeemPoint(str);
                                Log.i(TAG, "Voided PRT: " + tranObj.getTotalRedeemPoint());
                                i = i + 2;
                            }
                        }
                    }
                    // Replaces the shared map; it holds only the REFID, status, info and raw
                    // values read above.
                    Util.hashData = hashData;
                } else {
                    Log.i(TAG, "parse reversal message");
                    values = dataToCheck.split(":");
                    int index = dataToCheck.indexOf("MPAY-STATUS") + "MPAY-STATUS".length();
                    int statusEnd = dataToCheck.indexOf("MPAY-INFO");
                    responseCode = dataToCheck.substring(index, statusEnd);
                    tranObj.setResponseCode(responseCode);
                    if (dataToCheck.contains("MPAY-TID")) {
                        tranObj.setResponseMessage(values[5]);
                    } else if (dataToCheck.contains("MPAY-TRID")) {
                        tranObj.setResponseMessage(values[2]);
                    } else {
                        tranObj.setResponseMessage(values[1]);
                    }

                    Log.i(TAG, "response code is " + tranObj.getResponseCode() + " and respons message is " + tranObj.getResponseMessage());
                }
            }
        } else if (((type == MessageParams.APDU) || (type == MessageParams.AID_TYPE)) ||
                ((type != MessageParams.LAST_APDU))) {

        } else if (type == MessageParams.LAST_APDU) {
            //do nothing
        }

        // The returned object is the argument itself, modified in place.
        return tranObj;
    }

    //extract the corresponding bitmap bit with size of 7 bits
    private String extractByteCharFromBitmap(int bitmapValue) {
        String strByte = Integer.toBinaryString(bitmapValue);
        Log.i(TAG, strByte);
        // Keeps the low seven bits as a zero-padded binary string: 5 gives 0000101, and 200,
        // binary 11001000, keeps its last seven characters, 1001000.
        return ("0000000" + strByte).substring(strByte.length());

    }

    //extract the corresponding bitmap bit from the BBM with size of 3 bits
    private String extractByteCharFromBBM(int bitmapValue) {
        String strByte = Integer.toBinaryString(bitmapValue);
        Log.i(TAG, strByte);
        // Keeps the low three bits in the same way: 6 gives 110 and 1 gives 001.
        return ("000" + strByte).substring(strByte.length());

    }

    /**
     * Right-pads with spaces to six characters: 12 becomes 12 followed by four spaces. Input of
     * six or more characters is returned unchanged, because the loop count is then zero or
     * negative.
     */
    private String formCVVMessage(String cvv) {
        int numOfSpace = 6 - cvv.length();
        for (int i = 0; i < numOfSpace; i++)
            cvv = cvv.concat(" ");
        return cvv;
    }

    /**
     * True when the text contains the marker APDUEXOVER1 anywhere.
     */
    public boolean isLastApdu(String dataToCheck) {
        return dataToCheck.contains("APDUEXOVER1");
    }

    /**
     * Extracts the raw text between MPAY-STATUS and MPAY-INFO and tests whether it contains
     * statusCode, so a partial match counts: status 000 with statusCode 00 returns true. Both tags
     * must appear, status first, or substring throws.
     */
    public boolean compareMPAYStatus(String messageString, String statusCode) {
        String[] arrStrings = messageString.split(":");
        int index = messageString.indexOf("MPAY-STATUS") + "MPAY-STATUS".length();
        int statusEnd = messageString.indexOf("MPAY-INFO");
        String status = messageString.substring(index, statusEnd);
        Log.i(TAG, "status is" + status + " and status code is " + statusCode);
        if (status.contains(statusCode)) {
            Log.i(TAG,"return true");
            return true;
        } else return false;
    }

    /**
     * Tests run in priority order, so text containing both MPAY; and APDU; reports MPAY;. Returns
     * null when none of the three headers is present.
     */
    public String checkHeader(String header) {
        if (header.contains("MPAY;")) {
            return "MPAY;";
        } else if (header.contains("APDU;")) {
            return "APDU;";
        } else if (header.contains("AIDMESG;")) {
            return "AIDMESG;";
        } else
            return null;
    }

    /**
     * Zero-pads num to at least digits places using a DecimalFormat pattern made of that many
     * zeros: intToString(42, 6) gives 000042. Longer numbers are not cut, so 1234567 with 3 digits
     * stays 1234567.
     */
    public String intToString(int num, int digits) {
        // The assert only runs when assertions are enabled; with them off, a negative digits
        // throws when the array is created instead.
        assert digits > 0 : "Invalid number of digits";
        Log.i(TAG, "Number is" + num);

        // create variable length array of zeros
        char[] zeros = new char[digits];
        Arrays.fill(zeros, '0');
        // format number as String
        DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
        Log.i(TAG, "out put is " + df.format(num));
        return df.format(num);
    }

    /**
     * Derives an id from the number of stored transactions, cycling through 1 to 999: the loop
     * leaves count mod 999 and 1 is added. 0 stored gives 1, 998 gives 999, 999 gives 1 again and
     * 1500 gives 502. Each call loads every stored transaction through getAllTrans just to count
     * them.
     */
    public int getTransID() {
        int cycle = 999;
        MasterTrans tempObj = new MasterTrans(context.getApplicationContext());
        int count = tempObj.getAllTrans().size();
        int tempCount = count;
        while (tempCount >= cycle) {
            tempCount -= cycle;
        }
        int tempID = 0;
        if (count % cycle > 0) {
            tempID = tempCount + 1;
        } else {
            tempID = tempCount + 1;
        }

        return tempID;

    }

    /**
     * Upper-case digits, so bytesToHex always writes A to F in capitals.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two characters per byte, high nibble first: bytes 0x0A and 0xF0 give 0AF0, and an empty
     * array gives an empty string.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0 to 255 so the shift brings in no sign
            // bits: byte -1 becomes 255, written FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the protocol number from an ATR laid out per ISO 7816-3. Returns 99 when the ATR is
     * shorter than three bytes or TS is neither 0x3B nor 0x3F, 0 when T0 flags no TD1 byte, and
     * otherwise the low nibble of TD1. The ATR must really contain TD1 when T0 flags it, or the
     * index runs past the array.
     */
    public int GetICCproto( byte[] atr ) {
        int TS;
        int T0;
        int td1index;
        int i;
        int iccproto;

        iccproto=99;

        i=0;
        if( atr.length >= 3 ){
            TS = atr[i]; i++;
            T0 = atr[i];
            // 0x3B and 0x3F are the two initial characters ISO 7816-3 defines, for direct and
            // inverse convention; any other first byte keeps the result at 99.
            if(TS == 0x3b || TS == 0x3f){

                // The four high bits of T0 flag TA1, TB1, TC1 and TD1, which follow T0 in that
                // order; counting every flagged byte from T0's index lands exactly on TD1, since
                // it is the last. T0 0x90 flags TA1 and TD1 and gives index 3; T0 0xF0 gives index
                // 5.
                td1index=i;
                if(0x10 == (T0&0x10)){
                    td1index++;
                }
                if( 0x20 == (T0&0x20) ) {
                    td1index++;
                }
                if( 0x40 == (T0&0x40) ) {
                    td1index++;
                }
                if( 0x80 == (T0&0x80) ) {
                    td1index++;
                }

                iccproto = 0;
                if( 0x80 == (T0&0x80) ) {
                    // TD1 0x81 gives 1; the high nibble of TD1, which flags further interface
                    // bytes, is ignored.
                    iccproto = atr[td1index]&0x0f;
                }
            }
        }
        return iccproto;
    }


    /**
     * Decodes hex text of either case into bytes. Null or empty input gives an empty array. An odd
     * length drops the last character because the array holds length / 2 bytes, so 1f2 decodes to
     * the single byte 0x1F.
     */
    public byte[] hexDecodeTobytearray(String string)
    {
        byte[] buf;
        int holder;

        if (string == null || string.length() == 0)
        {
            buf = new byte[0];
        }
        else
        {
            int count = string.length();
            buf = new byte[count / 2];
            holder = 0;
            int nibble = 0;

            for (int i = 0, pos = 0; i < buf.length; ++i)
            {
                // Two characters per byte
                for (int z = 0; z < 2 && pos < string.length(); ++z, ++pos)
                {
                    char c = string.charAt(pos);

                    // NB no error detection, so be careful!
                    if (c >= 'A' && c <= 'F')
                    {
                        // Maps letters to 10 through 15: subtracting 'A' - 10 turns A into 10 and
                        // F into 15, and the lower-case branch does the same for a to f.
                        c -= 'A' - 10;
                    }
                    else if (c >= '0' && c <= '9')
                    {
                        c -= '0';
                    }
                    else if (c >= 'a' && c <= 'f')
                    {
                        c -= 'a' - 10;
                    }

                    // The first character of a pair fills the high nibble and the second completes
                    // the byte: 1f gives 1 << 4 = 16, then 16 | 15 = 31, stored as 0x1F. nibble
                    // flips after every character, and since each byte takes exactly two
                    // characters it is 0 again when the next byte starts.
                    if (nibble == 0)
                    {
                        holder = c << 4;
                    }
                    else
                    {
                        holder |= c;

                        buf[i] = (byte)holder;
                    }

                    nibble = 1 - nibble;
                }
            }
        }

        return buf;
    }

    /**
     * Decodes an even-length hex string of either case. An odd length throws when the last pair is
     * read, and a non-hex character, which Character.digit reports as -1, produces a wrong byte
     * with no error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted into the top four bits and added to the low digit: A0
            // gives 10 * 16 + 0 = 160, stored as byte -96.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

}

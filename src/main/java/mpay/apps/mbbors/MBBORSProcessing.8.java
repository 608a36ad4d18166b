package mpay.apps.mbbors;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import mpay.apps.helper.CTPayDataHandler;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaysdk.core.RequestBuilder;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.util.Util;

/**
 * Activity that drives a card payment on either the MP200 reader (Util.isMP200) or the VngCmd
 * link, and builds the void and confirm messages for the host.
 */
public class MBBORSProcessing extends Activity implements View.OnClickListener {
    private static final String TAG = MBBORSProcessing.class.getName();
    private HashMap<String, String> hashMapConfirm;
    private TextView amountTV, statusTV;
    private ImageView statusIV;
    private Button btnStartPay;
    private LinearLayout TranxSummary;
    private boolean isPaySecGenAC, isContinuePayment, isMP200PaymentRequest, isWaitingMP200Response, isCardRemove;
    private MasterTrans trans;
    private double mpayCashBack, mpayAmountOther;
    private String mTrxId, fullKsn, cardHolderName, track2, pinBlockFormat, pinBlock, pbKsn;
    private AnimationDrawable statusAD;
    protected String strResponseMessage = "";

/**
 * Builds the void request fields (sequence "001"). trans, its app label, sub type and card name
 * must be non-null, or this throws before returning.
 */
public HashMap<String, String> ParseVoidMessage()
{
    HashMap<String, String> hashField = new HashMap<String, String>();

    hashField.put("MPAY-CAP;", trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
    hashField.put("MPAY-SEQ", "001");

    if (Util.isParcelpay)
    {
        hashField.put("MPAY-MID", "000000-00-00-00");
        hashField.put("MPAY-PROJ", "02000");
    } else
    {
        hashField.put("MPAY-PROJ", "00000");
        // mid is read from the stored bank data
        Bank bank = (Bank)new Bank(getApplicationContext()).getBankData("A").get(0);
        hashField.put("MPAY-MID", bank.getMdexMid() != null ? bank.getMdexMid() : null);
    }

    hashField.put("MPAY-KSN", fullKsn != null ? fullKsn : "00000000000000000000");
    hashField.put("MPAY-TID", trans.getTerminalId() != null ? trans.getTerminalId() : null);
    hashField.put("MPAY-TRID", trans.getTraceNo() != null ? trans.getTraceNo() : "000000");
    hashField.put("MPAY-REFID", (null == mTrxId || mTrxId.isEmpty()) ? "00" : mTrxId);
        String OrignTranID=trans.getOriginId() != null ? trans.getOriginId() : "000000";
    hashField.put("MPAY-ORIGTRID", OrignTranID);
    hashField.put("MPAY-TT", trans.getTranType() != null ? trans.getTranType() : null);
    hashField.put("MPAY-SUBTT", trans.getSubType() != null ? trans.getSubType() : null);
    hashField.put("MPAY-AMT", String.format("%.2f", trans.getAmount()));
    // Other amount and cash back are sent as one sum, e.g. 5.00 + 2.50 gives "7.50".
    hashField.put("MPAY-AMTOTHER", String.format("%.2f", mpayAmountOther + mpayCashBack));
    // A zero or negative amount is flagged "Y".
    hashField.put("MPAY-ISBI", trans.getAmount() > 0 ? "N" : "Y");

    // The account type is always "00" here, and it is also written back onto trans, not only into
    // the message.
    String mccsAccountType = "00";

    trans.setAccountType(mccsAccountType);
    Log.i(TAG, "accountType: " + trans.getAccountType());
    hashField.put("MPAY-ACTY", mccsAccountType);
    hashField.put("MPAY-ISCB", mpayCashBack > 0 ? "Y" : "N");
    hashField.put("MPAY-CBAMT", mpayCashBack > 0 ? String.format("%.2f", mpayCashBack) : "");
    hashField.put("MPAY-STATUS", "00");
    hashField.put("MPAY-MODE", "01");
    hashField.put("MPAY-GOTTRACK", track2 != null ? "Y" : "N");
    // Two-digit length of the track text, e.g. a 37-character track gives "37"; 100 or more
    // characters give three digits.
    hashField.put("MPAY-ENCTRKLEN", track2 != null ? String.format("%02d", track2.length()) : "");
    hashField.put("MPAY-ENCSTRLEN", track2 != null ? String.format("%02d", track2.length()) : "");
    hashField.put("MPAY-TRACK", track2 != null ? track2 : null);
    if (pinBlock != null)
    {
        // A PIN block of one character or less counts as no PIN.
        hashField.put("MPAY-GOTPIN", pinBlock.length() > 1 ? "Y" : "N");
        hashField.put("MPAY-PB", pinBlock.length() > 1 ? pinBlock : null);
    } else
    {
        hashField.put("MPAY-GOTPIN", "N");
        hashField.put("MPAY-PB", null);
    }
    hashField.put("MPAY-FORMATPB", pinBlockFormat != null ? pinBlockFormat : null);
    hashField.put("MPAY-PBKID", "00000000");
    hashField.put("MPAY-PBALGO", "0");
    hashField.put("MPAY-PBKSN", pbKsn != "" ? pbKsn : fullKsn);
    hashField.put("MPAY-CARDHNAME", cardHolderName != null ? cardHolderName : null);
    hashField.put("MPAY-ISIPP", Util.isEasyPay ? "Y" : "N");

    // EasyPay replaces the MID set above. planType and tenure must parse as integers or parseInt
    // throws; e.g. planType "6" becomes "006" and tenure "12" stays "12".
    if (Util.isEasyPay)
    {
        Log.e("IS EASY PAY PLAN TYPE", Util.easyPayData.get("planType"));
        Log.e("IS EASY PAY MPAY MID", Util.easyPayData.get("mpaymid"));
        Log.e("IS EASY PAY TENURE", Util.easyPayData.get("tenure"));
        hashField.put("MPAY-MID", Util.easyPayData.get("mpaymid"));
        hashField.put("MPAY-PLANTYPE", String.format("%03d", Integer.parseInt(Util.easyPayData.get("planType"))));
        hashField.put("MPAY-TENURE", String.format("%02d", Integer.parseInt(Util.easyPayData.get("tenure"))));
    }

    // Only sub types 33 and 43 carry a real gift code and quantity; all others get fixed zero
    // fillers.
    if (trans.getSubType().equalsIgnoreCase("33") || trans.getSubType().equalsIgnoreCase("43"))
    {
        hashField.put("MPAY-GIFTCODE", trans.getGiftCode());
        hashField.put("MPAY-GQUANTITY", trans.getQuantity());
    } else
    {
        hashField.put("MPAY-GIFTCODE", "000000000");
        hashField.put("MPAY-GQUANTITY", "00");
    }

    String chName = trans.getCardName().trim();
    // Card name length as two digits, e.g. "TAN" gives "03"; an empty name is sent with length
    // "10".
    String len = Integer.toString(chName.length());
    if(chName.length() < 10){
        len = "0" + len;
    }if(chName.length() == 0){
        len = "10";
    }
    hashField.put("MPAY-CHNAMELEN", len);
    chName = (chName == null)? "EMPTY NAME" : chName;
    hashField.put("MPAY-CHNAME", chName );
    return hashField;
}

/**
 * Builds the second GenAC data from the host reply and hands it to the reader. isPaySecGenAC is
 * set before either path runs.
 */
public void PaySecGenAC()
{
    Log.i(TAG, "paysecgenac");

        byte [] pbInTlvListData;
        short usInTlvListLen;

        // Demo on MP200 fakes an approved bank reply and clears Util.hashData, so IAD and both
        // script templates come out empty below.
        if(Util.isDemo && Util.isMP200)
        {
            trans.setSaleDateTime(new Date());
            trans.setBankStatus("00");

            // create a new Random object
            Random randomGenerator = new Random();
            // generate a random integer from 0 to 99999
            int randomInt = randomGenerator.nextInt(100000);
            // Five digits with leading zeros, e.g. 42 becomes "00042".
            trans.setAuthCode(String.format("%05d", randomInt));
            Util.hashData = new HashMap<String, String>();
        }

        // Date and time digits are used as-is as BCD bytes, e.g. 6 digits become 3 bytes.
        DateFormat df = new SimpleDateFormat("yyMMdd");
        DateFormat tf = new SimpleDateFormat("HHmmss");
        String tranDate = df.format(trans.getSaleDateTime());
        String tranTime = tf.format(trans.getSaleDateTime());
        String ARC=(trans.getBankStatus()!=null)? trans.getBankStatus():"";
        if(ARC != "") ARC=convertStringToHex(ARC);
        String authCode;
        authCode=(trans.getBankStatus().equalsIgnoreCase("00"))? trans.getAuthCode():"";
        if(authCode !="" && authCode != null) authCode=convertStringToHex(authCode);
        else authCode="";
        String iad=(Util.hashData.get("MPAY-IAD")!=null)? Util.hashData.get("MPAY-IAD"):"";
        String scriptTemplate1=(Util.hashData.get("MPAY-ISCRIPTTEMPLATE1")!=null)? Util.hashData.get("MPAY-ISCRIPTTEMPLATE1"):"";
        String scriptTemplate2=(Util.hashData.get("MPAY-ISCRIPTTEMPLATE2")!=null)? Util.hashData.get("MPAY-ISCRIPTTEMPLATE2"):"";

        // Running byte count for the length fields. Example: status "00" gives ARC "3030", so 17 +
        // 2 = 19; a 6-character auth code adds 2 + 6 = 27; the date adds 5 = 32; the time adds 6 =
        // 38; with no IAD or scripts firstLength is "26" and secLength is "20".
        int length=15;

        if(ARC != "")
        {
            length = 17 + (ARC.length()/2);
            ARC="8A 02"+ARC;
        }
        if(authCode !="")
        {
            length += (2 + (authCode.length()/2));
            authCode="89 06 "+authCode;
        }
        if(tranDate != "")
        {
            length += (2 + (tranDate.length()/2));
            tranDate="9A 03 "+tranDate;
        }
        if(tranTime != "")
        {
            length += (3 + (tranTime.length()/2));
            tranTime = "9F 21 03 "+tranTime;
        }
        if(iad != "")
        {
            length += (2 + (iad.length()/2));
            // IAD and both script templates are already hex text, so half their length is their
            // byte count; each gets its tag and a one-byte length.
            iad="91"+convertDectoHex(iad.length()/2)+iad;
        }
        if(scriptTemplate1 != "")
        {
            length += (2 + (scriptTemplate1.length()/2));
            scriptTemplate1="71"+convertDectoHex(scriptTemplate1.length()/2)+scriptTemplate1;
        }
        if(scriptTemplate2 != "")
        {
            length += (2 + (scriptTemplate2.length()/2));
            scriptTemplate2="72"+convertDectoHex(scriptTemplate2.length()/2)+scriptTemplate2;
        }
        // Both length fields are exactly two hex digits only up to 255; above that convertDectoHex
        // returns three digits and the header shifts.
        String firstLength=convertDectoHex(length);
        String secLength=convertDectoHex(length-6);

        final String secGenACTag="59 4D 1E 00 " + firstLength + "54 43 01 00 00 " + secLength + " DF 41 06 9B 95 9F 26 9F 5B " + ARC + authCode + tranDate + tranTime + iad + scriptTemplate1 + scriptTemplate2;

        isPaySecGenAC = true;

        if(Util.isMP200)
        {
            new MasterTrans(getApplicationContext()).updateMasterTransData(trans);

            isContinuePayment = true;
            // The reader gets only ARC, IAD and scripts; auth code, date and time go only into the
            // VngCmd frame.
            pbInTlvListData=Utility.hex2Byte(ARC+iad+scriptTemplate1+scriptTemplate2);
            usInTlvListLen = (short)pbInTlvListData.length;
            // On success the reader is polled right here, so this call blocks until a result
            // arrives.
            int ret = Util.castlesAPI.ctpContinuePayment(usInTlvListLen, pbInTlvListData);

            if(ret == 0)
            {
                Log.e("MP200", "HERE LEH YOU PERGI MANA");
                ProcessMP200Response();
            }
            else
            {
                Log.e("MP200", "FAILED LA YOU IDIOT");
            }
        }
        else {
            // The VngCmd exchange runs on its own thread, so this method returns before it
            // completes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VngCmd req = new VngCmd();
                    req.Clear();
                    req.AddData(Utility.hex2Byte(secGenACTag));
                    exchangeVngCmd(req, 3000);
                }
            }).start();
        }
}

/**
 * Each char becomes its code in hex, padded to two digits, e.g. "00" gives "3030". Chars above
 * 0xFF give more than two digits.
 */
public String convertStringToHex(String str){

    char[] chars = str.toCharArray();

    StringBuffer hex = new StringBuffer();
    for(int i = 0; i < chars.length; i++){
        int each = (int)chars[i];
        if (each<16) hex.append("0");
        hex.append(Integer.toHexString(each));
    }

    return hex.toString();
}

/**
 * Lowercase hex, padded to two digits, e.g. 10 gives "0a"; values above 255 give three or more
 * digits.
 */
public String convertDectoHex(int dec)
{
    String res = Integer.toHexString(dec);
    if(res.length() == 1){
        res = "0"+res;
    }
    return res;
}

/**
 * Runs on the caller's thread, so all view changes inside go through runOnUiThread.
 */
private void ProcessMP200Response()
    {


        byte ResultCode = 0x00;
        boolean isContinue = true;

        // poll the reader until it reports a transaction result
        while (isContinue)
        {
            ResultCode = Util.castlesAPI.ctpCbTxnResult();
            // Zero means no result yet; the first nonzero code ends the loop.
            if (ResultCode != 0)
            {
                Log.e("RESULT", ResultCode + "");
                boolean isTranSuccess = false;
                isContinue = false;

                if (isMP200PaymentRequest)
                {
                    // In the first phase 0x30 and 0x10 both go online to the bank.
                    if (ResultCode == 0x30 || ResultCode == 0x10)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {

                                // Stuff that updates the UI
                                statusTV.setText("Contacting Bank");
                            }
                        });

                        if (Util.isDemo) {


                                isMP200PaymentRequest=false;
                                isWaitingMP200Response = true;
                                new PinPadProcessing.MP200ResponseEvent();
                                PostMP200Data();

                        } else {
                            startContactBankAnimation();
                            connecToKernel();
                        }
                    }
                    else
                    {
                        CTPayDataHandler CTPayDataHandler1 = new CTPayDataHandler(Util.castlesAPI);
                        String dfae03 = CTPayDataHandler1.GetProprietaryKSN_DFAE03();
                        // Stripping every '0' leaves text only if the KSN holds a nonzero digit;
                        // such a run is stored as an offline decline "OD", otherwise it is treated
                        // as a user cancel and nothing is stored.
                        dfae03 = dfae03.replace("0", "");

                        if (dfae03.length() > 0) {
                            isMP200PaymentRequest = false;
                            strResponseMessage = "OFFLINE DECLINED";
                            trans.setResponseCode("OD");
                            trans.setResponseMessage("OFFLINE DECLINED");
                            trans.setTvr(CTPayDataHandler1.GetTVR_95());
                            trans.setTsi(CTPayDataHandler1.GetTerminalStatusInformation_9B());

                            new MasterTrans(getApplication()).addMasterTransData(trans);

                            TransactionFailed();
                        }else{//user cancel
                            Log.e("MP200", "CANCEL TRX");
                            strResponseMessage = "Terminated";
                            TransactionFailed();
                        }

                    }

                }
                else if (isContinuePayment)
                {
                    // Approval codes 0x10 to 0x13; Util.cvm is 1 for no CVM and PIN, 0 for
                    // signature and signature with PIN.
                    if (ResultCode == 0x10)
                    {
                        Log.e("MP200", ("TXN_APPROVAL_NONE"));
                        Util.cvm = 1;
                        isTranSuccess = true;
                    }
                    else if (ResultCode == 0x11)
                    {
                        Util.cvm = 0;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_SIG"));
                    }
                    else if (ResultCode == 0x12)
                    {
                        Util.cvm = 1;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_PIN"));
                    }
                    else if (ResultCode == 0x13)
                    {
                        Util.cvm = 0;
                        isTranSuccess = true;
                        Log.e("MP200", ("TXN_APPROVAL_SIG_PIN"));
                    }
                    else
                    {
                        if (trans.getBankStatus() != null)
                        {
                            // The bank approved but the card did not, so the stored record is
                            // changed to "CD" DECLINED FINAL.
                            if (trans.getBankStatus().equals("00"))
                            {
                                trans.setResponseCode("CD");
                                trans.setResponseMessage("DECLINED FINAL");
                                trans.setBankStatusInfo("DECLINED FINAL");
                                Log.i(TAG, "update database declined final");
                                new MasterTrans(getApplication()).updateMasterTransData(trans);
                                strResponseMessage = "DECLINED FINAL";

                            }
                            else
                            {
                                strResponseMessage = trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : Util.hashData.get("MPAY-INFO");
                            }
                        }
                    }

                    // Demo mode overrides whatever the card returned and always reports approval.
                    if (Util.isDemo)
                    {
                        trans.setResponseCode("00");
                        trans.setResponseMessage("APPROVED");
                        trans.setBankStatusInfo("APPROVED");
                        trans.setMerchantId("123456");
                        trans.setTerminalId("123456");
                        trans.setBmid("123456");
                        trans.setBtid("123456");
                        trans.setBatch("000000");
                        new MasterTrans(getApplication()).updateMasterTransData(trans);
                        isContinuePayment = false;

                        new Thread(new Runnable()
                        {
                            public void run() {
                                runOnUiThread(new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        statusTV.setBackgroundResource(0);
                                        statusTV.setVisibility(View.GONE);
                                        setupTranxSummary();
                                        statusAD.stop();
                                        amountTV.setBackgroundResource(0);
                                        amountTV.setVisibility(View.GONE);
                                        statusIV.setVisibility(View.GONE);
                                        btnStartPay.setText("CONTINUE");
                                        btnStartPay.setVisibility(View.VISIBLE);
                                        TranxSummary.setVisibility(View.VISIBLE);
                                    }
                                }));
                                // Set from the worker thread, not inside the posted UI block.
                                isCardRemove = true;
                            }
                        }).start();


                    }
                    else
                    {
                        // The confirm message is sent whether or not the card approved, before the
                        // success or failure screen.
                        hashMapConfirm = ParseConfirmMessage(trans);
                        RequestBuilder requestBuilder = new RequestBuilder(hashMapConfirm);
                        requestBuilder.setPosEntryMode("emvconfirm");
                        requestBuilder.isAPDUEncrypted(true);
                        String message = requestBuilder.buildMessage();
                        byte[] msg = requestBuilder.buildEncRequestHeader(message, (short)message.length(), "");
                        sendMessage(msg);
                        if(isTranSuccess)
                        {

                            new Thread(new Runnable()
                            {

                                public void run() {
                                    runOnUiThread(new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            statusTV.setBackgroundResource(0);
                                            statusTV.setVisibility(View.GONE);
                                            setupTranxSummary();
                                            statusAD.stop();
                                            amountTV.setBackgroundResource(0);
                                            amountTV.setVisibility(View.GONE);
                                            statusIV.setVisibility(View.GONE);
                                            btnStartPay.setText("CONTINUE");
                                            btnStartPay.setVisibility(View.VISIBLE);
                                            TranxSummary.setVisibility(View.VISIBLE);
                                        }
                                    }));
                                    isCardRemove = true;
                                }
                            }).start();
                        }
                        else TransactionFailed();

                        Util.transToUpload = trans;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 1500);

                            }
                        });
                    }

                }
            }
        }
    }


/**
 * Builds the confirm fields (sequence "003"). Response code and response message must be non-null.
 */
public HashMap<String, String> ParseConfirmMessage(MasterTrans trans)
   {
    HashMap<String, String> hashField = new HashMap<String, String>();

            hashField.put("MPAY-CAP;", trans.getAppLabel().equalsIgnoreCase("mccs") ? "MPAY-MCCS;" : "MPAY-REDEMPTION;");
        hashField.put("MPAY-SEQ", "003");
    hashField.put("MPAY-TRID", trans.getTraceNo());
    hashField.put("MPAY-REFID", trans.getmTrxId());
    hashField.put("MPAY-BATCHNUM", trans.getBatch() != null ? trans.getBatch() : "000000");
    // Code "51" is always sent as-is; otherwise the host's MPAY-STATUS wins, falling back to the
    // response code.
    hashField.put("MPAY-STATUS", trans.getResponseCode().equals("51")? trans.getResponseCode():Util.hashData.get("MPAY-STATUS")!=null?Util.hashData.get("MPAY-STATUS"):trans.getResponseCode());
    // For "51" the bank's info text is preferred over the response message.
    hashField.put("MPAY-INFO", trans.getResponseCode().equals("51")?(trans.getBankStatusInfo() != null ? trans.getBankStatusInfo() : trans.getResponseMessage()): trans.getResponseMessage());
    // pad the info field to 24 characters
    while (hashField.get("MPAY-INFO").length() < 24)hashField.put("MPAY-INFO", hashField.get("MPAY-INFO") + " ");
        hashField.put("MPAY-BITMAP", calculateORSBitMap(trans));
        // Length fields are two digits, e.g. a 14-character AID gives "14".
        hashField.put("MPAY-AIDLEN", (trans.getAid() != null? String.format("%02d", trans.getAid().length()):null));
    hashField.put("MPAY-AID", trans.getAid() != null ? trans.getAid(): null);
        hashField.put("MPAY-PANLEN", (trans.getMaskedCardNo() != null? String.format("%02d", trans.getMaskedCardNo().length()):null));
    hashField.put("MPAY-PAN", trans.getMaskedCardNo() != null ? trans.getMaskedCardNo() : "");
    hashField.put("MPAY-TVR", trans.getTvr() != null ? trans.getTvr() : "");
    hashField.put("MPAY-AC", trans.getAc() != null ? trans.getAc() : "");
    hashField.put("MPAY-TSI", trans.getTsi() != null ? trans.getTsi() : "");
    hashField.put("MPAY-APPLEN", trans.getAppLabel() != null ? String.format("%02d", trans.getAppLabel().length()) : null);
    hashField.put("MPAY-APPLABEL", trans.getAppLabel() != null ? trans.getAppLabel() : null);
    // ISR length and value are blank when no ISR is stored.
    hashField.put("MPAY-ISRLEN", ((trans.getIsr() != null) && trans.getIsr() != "")? String.format("%02d", trans.getIsr().length()) : "");
    hashField.put("MPAY-ISR", ((trans.getIsr() != null) && trans.getIsr() != "") ? trans.getIsr() : "");
    Log.i(TAG, "bitmap: " + hashField.get("MPAY-BITMAP"));
    return hashField;

}

}

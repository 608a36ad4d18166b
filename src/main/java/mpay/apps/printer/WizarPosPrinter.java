/*
 * Turns one stored transaction record, or a list of daily settlement rows, into a single in-memory
 * stream of printer command bytes and GB2312 text, then hands the whole stream to the native
 * PrinterInterface in one write. onHandleIntent either prints the settlement report or copies
 * header strings from the intent extras into fields. It then sorts the record into a sale, void or
 * refund and picks a receipt layout from the payment profile id, the transaction name type or the
 * app label. Every layout starts with a logo, taken from shared preferences, then a configured
 * URL, then a bundled resource. The logo is cut to pure black and white, scaled and rasterised
 * into the same buffer by printBmp, so images and text stay in print order. Each layout opens and
 * begins the printer, fills receiptData through updateReceipt, writes it, then ends and closes;
 * onDestroy repeats that teardown.
 */
package mpay.apps.printer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meltatia.jniinterface.PrinterInterface;
import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.qr.QRCodeEncoder;
import mpay.apps.util.Util;

/**
 * The instance fields are scratch state for one intent: onHandleIntent sets the header strings and
 * flags, and whichever print method it calls reads them. The service object can handle several
 * intents, and a header field is only overwritten when its extra is present. So a value such as
 * companyName carries over from an earlier intent when the next intent omits it.
 */
public class WizarPosPrinter extends IntentService {
    /**
     * Characters per line at normal font, used by drawLine and for padding.
     */
    final int MAX_PRINT_LENGTH = 32;
    /**
     * Initialised when the service object is constructed, and read again from
     * Util.receiptTranObj for each receipt intent.
     */
    private MasterTrans transObj = Util.receiptTranObj;

    /**
     * Set from the COMPANYNAME extra and printed as the merchant name by several layouts;
     * printGeneralReceipt falls back to it only when the record carries no merchant name of its
     * own.
     */
    private String companyName = "";
    /**
     * Set from the TERMINALUID extra. Most layouts print it as TERMINAL NO; printGeneralReceipt
     * prints it as MPAY TERMINAL NO when the record has a terminal id, and as TERMINAL TID when it
     * has none.
     */
    private String terminalUID = "";
    /**
     * Set from the CURRENCY extra. printEMVReceipt and the redemption branch of printMBBORSReceipt
     * replace an empty value with "RM" and store that back here, so later receipts keep "RM" until
     * a CURRENCY extra overwrites it.
     */
    private String currencyCode = "";
    /**
     * Set from the COPYTYPE extra. Most layouts print it at the left of the first row, facing "PLS
     * KEEP". printEMVReceipt and the redemption branch of printMBBORSReceipt print it on its own
     * line at the bottom.
     */
    private String trxnCopyType = "";
    /**
     * Set from the BANKMID extra and printed as MERCHANT MID only by printWechatReceipt and
     * printMBBORPAYReceipt; other layouts take the MID from the record.
     */
    private String bankMID = "";
    /**
     * processTransactionType sets exactly one of these before a receipt layout runs.
     * printLoyaltyReceipt can also raise isCancelTran on its own for sub-type "02", and that lasts
     * until processTransactionType clears it on the next receipt intent.
     */
    private boolean isCancelTran, isRefundTran, isSaleTran;

    /**
     * Created afresh at the top of every print method, appended to by updateReceipt and printBmp,
     * sent with a single write, then closed. onDestroy closes whichever buffer was built last.
     */
    private ByteArrayOutputStream receiptData;
    /**
     * Filled from the stored Merchant table by printEMVReceipt and printMpayDrawerReceipt; only
     * the first row is read, and its company name becomes the printed merchant name.
     */
    ArrayList<Merchant> merchantArrayList;
    /**
     * Holds the first Merchant row from the last lookup; it is reassigned on each lookup that
     * finds at least one row.
     */
    Merchant merchantObj;

    /**
     * Settlement rows from the DAILY_SETTLEMENT_DATA extra. Element 0 supplies only the report
     * address and title, and every later element prints as one host block.
     */
    private ArrayList<DailyReportObject> droList;

    /**
     * Printed centred near the bottom of printEMVReceipt and of the redemption branch of
     * printMBBORSReceipt, after the verification lines.
     */
    private final String EMV_AGREEMENT_STRING = "I agree to pay the above total " +
            "amount according to the card issuer agreement";
    /**
     * Ends most non-EMV layouts, and is the verification line in the CVM blocks whenever no
     * signature image is printed.
     */
    private final String NO_SIGN_STRING = "No Signature Required";
    private final String PIN_VERIFIED_STRING = "PIN Verified";
    /**
     * Printed only by printEMVReceipt, when Util.cvm is 1 and transObj.isHasData() is false; the
     * other CVM paths print PIN_VERIFIED_STRING or nothing.
     */
    private final String NO_PIN_VERIFIED = "NO PIN Required";
    private final String THANK_YOU_STRING = "Thank you";

    /**
     * IntentService takes the name for its worker thread; passing the class name makes that thread
     * identifiable in thread dumps.
     */
    public WizarPosPrinter() {
        super(WizarPosPrinter.class.getName());
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. It reads getExtras() without
     * a null check, so every intent sent here must carry an extras bundle. An ACTION extra selects
     * the settlement report; without one, a transaction receipt is printed from
     * Util.receiptTranObj.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        Log.i("WizardPosPrinter", "onHandleIntent");

        // Only the ACTION value DAILY_SETTLEMENT_REPORT, compared case-insensitively, prints
        // anything on this path; any other ACTION value ends the intent with no output. The header
        // extras are not read here, so the report does not use them.
        if (workIntent.getExtras().containsKey("ACTION")) {
            if (workIntent.getExtras().get("ACTION").toString().equalsIgnoreCase("DAILY_SETTLEMENT_REPORT")) {
                // droList is only replaced when the data extra is present; without it the report
                // prints whatever list the previous settlement intent left in the field.
                if (workIntent.getExtras().containsKey("DAILY_SETTLEMENT_DATA"))
                    droList = (ArrayList<DailyReportObject>) workIntent.getExtras().get("DAILY_SETTLEMENT_DATA");

                printDailySettlementReport();
            }
        } else {
            // The record is re-read from the shared static here, because the field initialiser ran
            // once when the service was constructed. Classification runs before the extras are
            // read and only when a record exists, so the flags are fresh for every layout chosen
            // below.
            transObj = Util.receiptTranObj;
            if (transObj != null) processTransactionType();

            // Each header field changes only when its extra is present and not null, which is why
            // a missing extra keeps the previous intent's value.
            if (workIntent.getExtras().get("CURRENCY") != null) {
                currencyCode = workIntent.getExtras().getString("CURRENCY");
            }

            if (workIntent.getExtras().get("COMPANYNAME") != null) {
                companyName = workIntent.getExtras().getString("COMPANYNAME");
            }

            if (workIntent.getExtras().get("BANKMID") != null) {
                bankMID = workIntent.getExtras().getString("BANKMID");
            }

            if (workIntent.getExtras().get("COPYTYPE") != null) {
                trxnCopyType = workIntent.getExtras().getString("COPYTYPE");
            }

            if (workIntent.getExtras().get("TERMINALUID") != null) {
                terminalUID = workIntent.getExtras().getString("TERMINALUID");
            }

            // With no record there is nothing to print. The toast is posted to the main thread's
            // Looper so it is shown from the UI thread, not from this worker.
            if (transObj == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No Receipt Data Found.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {

                // A non-null payment profile id chooses the layout: "22" goes to
                // printMBBORSReceipt. "19" goes to the loyalty layout for LOYALTY or GIFTCARD name
                // types and to the voucher layout for any other name type. Every other id goes to
                // printGeneralReceipt. The comparison is exact, so "022" would fall through to the
                // general layout.
                if (transObj.getPaymentProfileID() != null) {
                    if(transObj.getPaymentProfileID().equals("22")) {
                        printMBBORSReceipt();
                    }else if (transObj.getPaymentProfileID().equals("19")) {
                        if (transObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY || transObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD) {
                            printLoyaltyReceipt();
                        } else {
                            printMPayVoucherReceipt();
                        }
                    } else {
                        printGeneralReceipt();
                    }

                } else {
                    // With no profile id, a positive name type equal to MPAY_VOUCHER prints a
                    // voucher receipt. This test is not exclusive: the app-label test below runs
                    // afterwards either way.
                    if (transObj.getTranNameType() > 0) {
                        if (transObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER) {
                            printMPayVoucherReceipt();
                        }
                    }

                    // String.contains is case-sensitive, so only labels containing one of these
                    // three exact substrings get the drawer layout; any other label, including one
                    // in a different case, gets the EMV card receipt.
                    if (transObj.getAppLabel().contains("Drawer") || transObj.getAppLabel().contains("MPay Balance") ||
                            transObj.getAppLabel().contains("KA$H Balance")) {
                        printMpayDrawerReceipt();
                    } else {
                        printEMVReceipt();
                    }
                }
            }

        }
    }

    /**
     * Exactly one flag ends up true. They are cleared first because the fields outlive a single
     * intent. A 0200 with sub-type 32 is a refund, 0200 with sub-type 02 or 42 or 0400 with
     * sub-type 00 is a cancel, and anything matching neither is treated as a sale.
     */
    private void processTransactionType() {
        isCancelTran = false;
        isRefundTran = false;
        isSaleTran = false;

        // Because && binds tighter than ||, this reads as (0200 with 02 or 42) or (0400 with 00).
        // For example 0400 with sub-type 32 matches neither this nor the refund test, so it is
        // marked as a sale.
        if (transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") ||
                transObj.getSubType().equals("42")) || transObj.getTranType().equals("0400") &&
                transObj.getSubType().equals("00")) {
            isCancelTran = true;

        } else if (transObj.getTranType().equals("0200") && transObj.getSubType().equals("32")) {
            isRefundTran = true;
        } else {
            isSaleTran = true;
        }

    }

    /**
     * Builds the card receipt. It prints the logo, then the merchant name centred, then date,
     * batch, MID and TID rows. Next come the transaction type in large font, the card and
     * application fields (each optional field skipped when null), the total and the cardholder
     * verification block. The agreement text and copy type end it. Unlike most layouts here, each
     * teardown call is wrapped separately, so a failing end() still lets close() run.
     */
    public void printEMVReceipt() {
        // A new buffer per receipt keeps bytes from an earlier receipt from being sent again with
        // this one.
        receiptData = new ByteArrayOutputStream();
        // The printer is opened and begun before any bytes are built; write, end and close follow
        // in that order at the bottom.
        PrinterInterface.open();
        PrinterInterface.begin();

        // The stream begins by setting left alignment and normal font, so the logo and header text
        // do not depend on whatever mode an earlier stream left.
        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        // Logo fallback chain. A bitmap saved in shared preferences comes first; otherwise the
        // logo URL of the first ProjectParams entry is downloaded, and any exception there is
        // swallowed so the next fallback applies; otherwise the bundled resource is used. A
        // non-null ProjectParams list must have at least one element, because get(0) is called on
        // it.
        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }

        // Thresholding at 20 percent leaves only pure black and pure white pixels, which printBmp
        // turns into dots. The width is then forced to 350 with the aspect ratio kept: 700x200
        // becomes 350x100, and 200x100 is scaled up to 350x175.
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        // Centres the image in the 384-dot print width. A 350-wide logo gets (384 - 350) / 2 = 17
        // blank dots on the left; the clamp keeps the margin at 0 if the image were wider than the
        // paper.
        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        // printBmp only appends to the buffer; an exception here is ignored so the text part of
        // the receipt still prints without the logo.
        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // The merchant name comes from the first stored Merchant row. With no rows it stays empty,
        // and the centred name line below is then skipped.
        merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
        String merchantName = new String();
        if(merchantArrayList != null) {
            if (merchantArrayList.size() > 0) {
                merchantObj = merchantArrayList.get(0);
                merchantName = merchantObj.getCompanyName();
            }
        }

        // These labels are built before any null checks, and Java string concatenation turns a
        // null value into the text "null". That is why the optional lines further down test the
        // raw getter, not the label, before printing.
        String batchNo = "BTH NO: " + transObj.getBatch();
        String tranxNo = "TRXN #: " +  transObj.getmTrxId();
        String mid = "MERCHANT MID: " + transObj.getMerchantId();
        String tid = "TERMINAL TID: " + transObj.getTerminalId();
        String tranxType = "";
        // The three flags from processTransactionType always leave one branch to take. Only a sale
        // with read mode "04" gets the WAVE SALE label; voids and refunds ignore the read mode.
        if(isSaleTran){
            if (transObj.getReadMode().equals("04")) {
                tranxType = "WAVE SALE";
            }else{
                tranxType = "SALE";
            }
        }else if(isCancelTran){
            tranxType = "VOID";
        }else if(isRefundTran){
            tranxType = "REFUND";
        }

        String maskedCardNo = transObj.getMaskedCardNo();
        String apprCode = "APPR CODE " + transObj.getAuthCode();
        String traceNo = "TRACE NO: " + transObj.getTraceNo();
        String rrefNo = "RREF NO: " + transObj.getRrn();
        String tc = "TC: " + transObj.getAc();
        String tvr = "TVR: " + transObj.getTvr();
        String appName = "APP NAME: " + transObj.getAppLabel();
        String appId = "APP ID: " + transObj.getAid();

        // The printed total is amount plus amountOther, for example 10.00 + 2.50 = 12.50.
        double amount = transObj.getAmount() + transObj.getAmountOther();
        // Both strings start as the current time's full Date.toString() text. If formatting the
        // record's sale time throws, that fallback is what prints on the date and time line.
        String date = (new Date()).toString();
        String time = (new Date()).toString();

        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }

        // An empty currency becomes "RM" and is stored back into the field, so it also applies to
        // later receipts that carry no CURRENCY extra.
        if(currencyCode.equals("")){
            currencyCode = "RM";
        }

        // String.format with %.2f rounds to two places using the default locale, so the decimal
        // mark follows the device locale. With currency "RM" and amount 12.5 the line reads
        // "TOTAL: RM 12.50".
        String totalAmount = "TOTAL: " + currencyCode + " " + String.format("%.2f", amount);

        updateReceipt("\n");
        updateReceipt(centerAlign());
        if (merchantName.length() != 0) {
            updateReceipt(merchantName + "\n");
        }

        updateReceipt(leftAlign());
        updateReceipt("DATE: " + date + "  TIME: " + time + "\n");
        updateReceipt(batchNo + "  " + tranxNo + "\n");
        updateReceipt(mid + "\n");
        updateReceipt(tid + "\n");

        // Large font is switched on only for the transaction type line, then normal font is
        // restored, so the card fields that follow print at the 32-column size.
        updateReceipt(centerAlign());
        updateReceipt(setLargeFont());
        updateReceipt(tranxType + "\n");
        updateReceipt(setNormalFont());

        // The masked card number stays centred; left alignment is restored only after it, for the
        // application fields.
        updateReceipt(maskedCardNo + "\n");
        updateReceipt(leftAlign());
        updateReceipt(appName + "\n");
        if (transObj.getAuthCode() != null) {
            updateReceipt(apprCode + "\n");
        }
        updateReceipt(traceNo + "\n");
        if (transObj.getRrn() != null) {
            updateReceipt(rrefNo + "\n");
        }
        if (transObj.getAc() != null) {
            updateReceipt(tc + "\n");
        }
        if (transObj.getTvr() != null) {
            updateReceipt(tvr + "\n");
        }
        if (transObj.getAid() != null) {
            updateReceipt(appId + "\n");
        }

        updateReceipt(totalAmount + "\n");

        // CVM block. If Util.cvm is nonzero, value 1 adds a PIN line chosen by isHasData(), and
        // every nonzero value then prints the no-signature line. If Util.cvm is 0, a stored
        // signature image is printed with the card name below it; without an image, a PIN line
        // prints when isHasData() is true, followed by the no-signature line.
        Log.i("WizardPosPrinter", "Util.cvm = " + Util.cvm);
        // Cardholder verification method (CVM)
        if (Util.cvm != 0) {
            updateReceipt(centerAlign());
            if (Util.cvm == 1) {
                updateReceipt("\n");
                if (transObj.isHasData()) {
                    updateReceipt(PIN_VERIFIED_STRING + "\n");
                } else {
                    updateReceipt(NO_PIN_VERIFIED + "\n");
                }
            }
            updateReceipt(NO_SIGN_STRING + "\n");
        } else {
            updateReceipt(centerAlign());
            // A signature is printed only when the stored image is non-null and holds at least one
            // byte.
            if (transObj.getSignImage()!=null && transObj.getSignImage().length!=0) {
                updateReceipt("\n");
                byte[] signatureByte = transObj.getSignImage();
                // The stored bytes are decoded as an image. invertTransparent turns each
                // non-transparent pixel black, so strokes drawn on a transparent background print
                // as black ink on white. The 350-dot width then gives a left margin of (384 - 350)
                // / 2 = 17.
                Bitmap signatureImage = BitmapFactory.decodeStream(new ByteArrayInputStream(signatureByte));
                signatureImage = invertTransparent(signatureImage);
                if (signatureImage.getWidth() != 350) {
                    signatureImage = getResizedBitmap(signatureImage, 350);
                }
                int bmWidth = signatureImage.getWidth();
                int left_margin = (384 - bmWidth) / 2;
                try {
                    printBmp(left_margin, signatureImage);
                } catch (Exception e) {}

                // The card name is printed directly under the signature image as the signer's name
                // line.
                updateReceipt(transObj.getCardName() + "\n");
            } else {
                if (transObj.isHasData()) {
                    updateReceipt("\n");
                    updateReceipt(PIN_VERIFIED_STRING + "\n");
                }
                updateReceipt("\n");
                updateReceipt(NO_SIGN_STRING + "\n");
            }
        }

        // Centring is set again here because the CVM paths leave alignment in different states.
        updateReceipt(centerAlign());
        updateReceipt(EMV_AGREEMENT_STRING + "\n");
        updateReceipt(trxnCopyType + "\n");

        // Five line feeds are added as text at the end of the stream, not sent as a separate feed
        // command.
        updateReceipt(writeManualLineBreak(5));
        // The whole receipt, including raster image data, goes to the printer in this one write,
        // in the order it was appended.
        write(receiptData.toByteArray());

        try{
            PrinterInterface.end();
        }catch(Exception e){}

        try{
            PrinterInterface.close();
        }catch(Exception e){}

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Builds the loyalty and gift-card receipt. It prints the logo, a copy-type row, merchant,
     * terminal and date lines, and a transaction label chosen from the sub-type, tran type and
     * name type. Then come the card holder, card number and point or balance fields, plus a QR
     * code for non-void sales. Sub-type "999" takes a shorter layout with only the balance.
     */
    public void printLoyaltyReceipt() {
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        // Same logo fallback chain and 350-dot scaling as printEMVReceipt.
        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }
        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // Copy type on the left and "PLS KEEP" pushed to the right edge of the 32-column line. For
        // example, a 13-character copy type gets 32 - 13 - 8 = 11 spaces. If the copy type is
        // longer than 24 characters, the count is negative, the loop does not run and the two
        // texts touch.
        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        // Merchant and terminal lines here use the header fields from the intent, not values from
        // the record.
        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        // The label defaults to LOYALTY-SALES and is replaced only by the exact combinations
        // tested below; any other combination keeps the default.
        updateReceipt("TRANS TYPE:" + "\n");
        String tranxType = "LOYALTY-SALES";
        // Sub-type "999" prints only a balance. The label becomes a CHECK BALANCE variant only for
        // tran type "0200" with the LOYALTY or GIFTCARD name type, and the balance shown is
        // getExchangeRate1().
        if(transObj.getSubType().equals("999")){
            if(transObj.getTranType().equals("0200") && transObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY){
                tranxType = "LOYALTY- CHECK BALANCE";
            }else if(transObj.getTranType().equals("0200") && transObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD){
                tranxType = "GIFTCARD- CHECK BALANCE";
            }

            updateReceipt(tranxType + "\n");
            updateReceipt(drawLine());
            updateReceipt("CUSTOMER NAME: " + transObj.getCardName() + "\n");
            updateReceipt("CARD NO: " + transObj.getMaskedCardNo() + "\n");
            updateReceipt("BALANCE : " + transObj.getExchangeRate1() + "\n");

        }else {
            // Sub-type "00" maps tran type "0200" to REDEEM and "001" to AWARD. Sub-type "02"
            // gives the VOID variants. Any other sub-type keeps the default label and prints as a
            // non-void.
            if(transObj.getSubType().equals("00")){
               if(transObj.getTranType().equals("0200")){
                   tranxType = "LOYALTY-REDEEM";
               }else if(transObj.getTranType().equals("001")){
                   tranxType = "LOYALTY-AWARD";
               }
            }else if(transObj.getSubType().equals("02")){
                // Sub-type "02" marks the record as a cancel even if processTransactionType did
                // not, which drops the QR code below.
                isCancelTran = true;
                if(transObj.getTranType().equals("0200")){
                    tranxType = "LOYALTY- VOID REDEEM";
                }else if(transObj.getTranType().equals("001")){
                    tranxType = "LOYALTY- VOID AWARD";
                }
            }

            updateReceipt(tranxType + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
            updateReceipt(drawLine());

            updateReceipt("CUSTOMER NAME: " + transObj.getCardName() + "\n");
            updateReceipt("CARD NO: " + transObj.getMaskedCardNo() + "\n");

            // Both branches print the same amount, points and balance lines: the amount with
            // currency 1, getTranAmount2() as points, getExchangeRate2() as the previous balance
            // and getExchangeRate1() as the current one. Only the non-cancel branch adds the QR
            // code.
            if(isCancelTran) {
                updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " " + transObj.getTranCurrency1() + "\n");
                updateReceipt("POINT: " + transObj.getTranAmount2()+ "\n");
                updateReceipt("PREVIOUS BALANCE: " + transObj.getExchangeRate2() + "\n");
                updateReceipt("CURRENT BALANCE: " + transObj.getExchangeRate1() + "\n");
            } else {
                updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " " + transObj.getTranCurrency1() + "\n");
                updateReceipt("POINT: " + transObj.getTranAmount2()+ "\n");
                updateReceipt("PREVIOUS BALANCE: " + transObj.getExchangeRate2() + "\n");
                updateReceipt("CURRENT BALANCE: " + transObj.getExchangeRate1() + "\n");

                // The QR text is the fixed prefix "19", a semicolon and the transaction id;
                // transaction id "TX42" gives "19;TX42". The encoder is asked for a 350-pixel
                // image.
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("19" + ";" + transObj.getmTrxId(),
                        null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);

                try {
                    myBitMap = qrCodeEncoder.encodeAsBitmap();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A QR wider than 300 dots is scaled down to 300, which centres with (384 - 300) /
                // 2 = 42 blank dots on the left.
                if(myBitMap.getWidth() > 300){
                    myBitMap = getResizedBitmap(myBitMap, 300);
                }

                xMargin = (384 - myBitMap.getWidth()) / 2;
                if (xMargin < 0) {
                    xMargin = 0;
                }

                try {
                    printBmp(xMargin, myBitMap);
                } catch (Exception e) {}

                // Left alignment is set again before the closing line and the centred no-signature
                // text.
                updateReceipt(leftAlign());
            }
        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        // Here end() and close() are not wrapped in try blocks, so an exception from end() skips
        // close() and the buffer close.
        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Builds the receipt for any payment profile other than "19" and "22". It prints the logo,
     * then the copy-type row and the merchant, MID, terminal and reference lines. Next come the
     * date, the transaction label and the channel, account and amount lines. A non-void receipt
     * adds a QR code made from the profile id and transaction id.
     */
    public void printGeneralReceipt() {
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }

        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // Same copy-type row padding as printLoyaltyReceipt: 32 columns minus the copy type minus
        // the eight characters of "PLS KEEP".
        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        updateReceipt("MERCHANT NAME:" + "\n");
        // The record's own merchant name is preferred; only when it is null or empty does the name
        // from the COMPANYNAME extra print.
        if(transObj.getMerchantName()!= null && !transObj.getMerchantName().isEmpty())
            updateReceipt(transObj.getMerchantName()+ "\n");
        else
            updateReceipt(companyName + "\n");
        // A missing merchant id prints a dash, so the MID line is always present.
        if(transObj.getMerchantId()!=null && !transObj.getMerchantId().isEmpty())
            updateReceipt("MERCHANT MID: " + transObj.getMerchantId() + "\n");
        else
            updateReceipt("MERCHANT MID: -\n");
        // When the record has a terminal id, both it and the terminalUID field print as separate
        // lines. Without one, terminalUID takes the TERMINAL TID label.
        if(transObj.getTerminalId() != null && !transObj.getTerminalId().isEmpty()) {
            updateReceipt("TERMINAL TID: " + transObj.getTerminalId() + "\n");
            updateReceipt("MPAY TERMINAL NO: " + terminalUID + "\n");
        }else
            updateReceipt("TERMINAL TID: " + terminalUID + "\n");
        // The REF NO printed here is the transaction id; the same id is printed again as TRACE NO
        // below.
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        // Same date and time fallback as printEMVReceipt: the current time's Date.toString() text
        // remains if formatting throws.
        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:" + "\n");
        // The label follows the same precedence as processTransactionType: (0200 with 02 or 42) or
        // (0400 with 00) gives VOID, 0200 with 32 gives REFUND, anything else gives SALES. A
        // non-empty getTranTypeString() then replaces it outright.
        String tranxType = "SALES";
        if((transObj.getTranType().equals("0200") && (transObj.getSubType().equals("02") ||
                transObj.getSubType().equals("42")) || transObj.getTranType().equals("0400") &&
                transObj.getSubType().equals("00"))){
            tranxType = "VOID";
        }else if(transObj.getTranType().equals("0200") && transObj.getSubType().equals("32")){
            tranxType = "REFUND";
        }
        if(transObj.getTranTypeString() != null && !transObj.getTranTypeString().isEmpty())
            tranxType = transObj.getTranTypeString();
        updateReceipt(tranxType + "\n");
        updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());

        // The branch is chosen by the isCancelTran flag, not by the printed label, so a custom
        // type string does not change which fields appear.
        if(isCancelTran){
            updateReceipt("ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");
            // Profile "21" prints the card type on its own line under "CHANNEL:"; other profiles
            // print the transaction channel on the same line.
            if(transObj.getPaymentProfileID() != null) {
                if(transObj.getPaymentProfileID().equals("21")){
                    updateReceipt("CHANNEL: " + "\n" + transObj.getCardType() + "\n");
                }else{
                    updateReceipt("CHANNEL: " + transObj.getTransChannel() + "\n");
                }
            }

            updateReceipt("ACCOUNT: " + transObj.getUserAccID() + "\n");
            updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " " + transObj.getTranCurrency1() + "\n");
            // The second amount prints only when its text is non-empty. It is parsed with
            // Double.parseDouble, so it must be plain numeric text: "3.5" prints as "3.50".
            if (transObj.getTranAmount2() != null && !transObj.getTranAmount2().isEmpty()){
                updateReceipt("AMOUNT: " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount2())) + " " + transObj.getTranCurrency2()+ "\n\n");
            }
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }else {
            // A refund shows the original trace only when an origin id exists; a sale never shows
            // it.
            if(isRefundTran && transObj.getOriginId() != null){
                updateReceipt("ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");
            }

            // The CHANNEL line is printed only when the profile id is non-null.
            if(transObj.getPaymentProfileID() != null)
                updateReceipt("CHANNEL: " + transObj.getTransChannel() + "\n");

            updateReceipt("ACCOUNT: " + transObj.getUserAccID() + "\n");
            updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " " + transObj.getTranCurrency1() + "\n");
            if (transObj.getTranAmount2() != null && !transObj.getTranAmount2().isEmpty()){
                updateReceipt("AMOUNT: " + String.format("%.2f",Double.parseDouble(transObj.getTranAmount2())) + " " +transObj.getTranCurrency2()+ "\n");
            }

            // The QR text is the payment profile id, a semicolon and the transaction id, so
            // profile "23" with transaction "TX9" encodes "23;TX9".
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(transObj.getPaymentProfileID() + ";" + transObj.getmTrxId(),
                    null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);

            try {
                myBitMap = qrCodeEncoder.encodeAsBitmap();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Same 300-dot cap and centring as the loyalty QR.
            if(myBitMap.getWidth() > 300){
                myBitMap = getResizedBitmap(myBitMap, 300);
            }

            xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {}

            updateReceipt(leftAlign());
            // The record's reference number is printed after the QR, followed by the transaction
            // id repeated as trace and reference.
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }

        // All branches meet here: a separator line, then the centred no-signature text.
        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Builds a receipt with bilingual channel, account and amount labels. It shows getAmount()
     * labelled MYR and getTranAmount1() parsed and labelled CNY. A non-void receipt carries a QR
     * code with the fixed prefix "11".
     */
    public void printAlipayReceipt() {
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        // Same logo fallback chain and scaling as the other layouts.
        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }
        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }

        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        // Merchant and terminal lines come from the intent header fields only.
        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:" + "\n");
        // The void and refund test here reads Util.currentTranObj, a separate static from the
        // record being printed. Both must be set before this method runs, and only the label
        // depends on the second object.
        String tranxType = "ALIPAY-SALES";
        if((Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") ||
                Util.currentTranObj.getSubType().equals("42")) || Util.currentTranObj.getTranType().equals("0400") &&
                Util.currentTranObj.getSubType().equals("00"))){
            tranxType = "ALIPAY-VOID";
        }else if(Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32")){
            tranxType = "ALIPAY-REFUND";
        }
        // As in printGeneralReceipt, a non-empty type string from the record replaces the derived
        // label.
        if(transObj.getTranTypeString() != null && !transObj.getTranTypeString().isEmpty())
            tranxType = transObj.getTranTypeString();
        updateReceipt(tranxType + "\n");
        updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());

        // The void branch prints the original trace, and this branch also uses the isCancelTran
        // flag set from transObj, not from Util.currentTranObj.
        if(isCancelTran){
            updateReceipt("ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");

            updateReceipt("CHANNEL(支付渠道): ALIPAY" + "\n");

            updateReceipt("ACCOUNT(帐户): " + transObj.getUserAccTag() + "\n");
            // getTranAmount1() is parsed with Double.parseDouble and printed to two decimals, so
            // it must hold numeric text on both branches.
            updateReceipt("AMOUNT(林吉特): " + String.format("%.2f", transObj.getAmount()) + " MYR" + "\n");
            updateReceipt("AMOUNT(人民币): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " CNY\n\n");
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }else {

            updateReceipt("CHANNEL(支付渠道): ALIPAY" + "\n");

            updateReceipt("ACCOUNT(帐户): " + transObj.getUserAccTag() + "\n");
            updateReceipt("AMOUNT(林吉特): " + String.format("%.2f", transObj.getAmount()) + " MYR" + "\n");
            updateReceipt("AMOUNT(人民币): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " CNY" + "\n");

            // The QR text is "11;" followed by the transaction id, capped at 300 dots wide and
            // centred.
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("11" + ";" + transObj.getmTrxId(),
                    null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);

            try {
                myBitMap = qrCodeEncoder.encodeAsBitmap();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(myBitMap.getWidth() > 300){
                myBitMap = getResizedBitmap(myBitMap, 300);
            }

            xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {}

            updateReceipt(leftAlign());
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        // Teardown without per-call try blocks, the same as the other QR layouts.
        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Builds a bilingual receipt whose amounts come only from getTranAmount1() and
     * getTranAmount3(), each parsed as a number and followed by its own currency field. A non-void
     * receipt gets a QR code with the fixed prefix "17".
     */
    public void printWechatReceipt() {
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }

        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        // Besides company name and terminal, this layout prints the BANKMID extra as the merchant
        // MID.
        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("MERCHANT MID: " + bankMID + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:" + "\n");
        // The type line is the record's type string as given. A null value prints as "null",
        // because there is no derived fallback label here.
        updateReceipt(transObj.getTranTypeString() + "\n");
        updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());
        
        // The void branch drops the QR code and the TRACE NO line that the sale branch prints
        // after the reference number.
        if(isCancelTran){
            updateReceipt("ORIGINAL TRACE NO: " + transObj.getOriginId() + "\n");

            updateReceipt("CHANNEL(支付渠道): WECHAT PAY" + "\n");

            updateReceipt("ACCOUNT(帐户): " + transObj.getUserAccID() + "\n");
            // Both amount fields are parsed with Double.parseDouble, so tran amounts 1 and 3 must
            // hold numeric text; "12" prints as "12.00".
            updateReceipt("AMOUNT(林吉特): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " "+ transObj.getTranCurrency1()+"\n");
            updateReceipt("AMOUNT(人民币): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount3())) + " " + transObj.getTranCurrency3()+"\n");
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }else {

            updateReceipt("CHANNEL(支付渠道): WECHAT PAY" + "\n");

            updateReceipt("ACCOUNT(帐户): " + transObj.getUserAccID() + "\n");
            updateReceipt("AMOUNT(林吉特): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount1())) + " " + transObj.getTranCurrency1()+"\n");
            updateReceipt("AMOUNT(人民币): " + String.format("%.2f", Double.parseDouble(transObj.getTranAmount3())) + " " + transObj.getTranCurrency3()+"\n");

            // The QR text is "17;" followed by the transaction id.
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("17" + ";" + transObj.getmTrxId(),
                    null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);

            try {
                myBitMap = qrCodeEncoder.encodeAsBitmap();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(myBitMap.getWidth() > 300){
                myBitMap = getResizedBitmap(myBitMap, 300);
            }

            xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {}

            // Left alignment is restored after the image so the reference lines print flush left.
            updateReceipt(leftAlign());
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Prints the settlement report from droList. Element 0 supplies a centred address and title.
     * Each later element prints a host block with MID, TID, terminal number, date and time, then a
     * four-column table of the transaction types it reports, and a TOTAL row. The list must hold
     * at least one element, because element 0 is read without a size check.
     */
    public void printDailySettlementReport(){
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }

        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if (xMargin < 0) {
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // The address and title are centred; left alignment is set again inside the loop for each
        // host block.
        updateReceipt(centerAlign());

        updateReceipt(droList.get(0).getReportAddress()+ "\n");
        updateReceipt("\n" + droList.get(0).getReportTitle() + "\n");

        // The loop starts at 1 because element 0 is only the report header.
        for(int x = 1; x < droList.size(); x++){
            DailyReportObject dro = droList.get(x);
            updateReceipt(leftAlign());

            // Each block opens with a blank line and the host name; the MID line is ended by the
            // newline that starts the TID line.
            updateReceipt("\nHost: "+dro.getReportHost()+"\n");
            updateReceipt("MERCHANT MID: "+dro.getReportMID());
            int remainingSpace = MAX_PRINT_LENGTH - ("MERCHANT MID: "+dro.getReportMID()).length();
            remainingSpace = remainingSpace - ("TID: "+dro.getReportTID()).length();
            updateReceipt("\nTERMINAL TID: "+ dro.getReportTID() + "\n");
            updateReceipt("MPAY TERMINAL NO: " + dro.getReportMTID() + "\n");
            // Date and time share one row when both fit in 32 columns. A 10-character date gives
            // "Date: " + date = 16 columns and an 8-character time gives 14, so 32 - 16 - 14 = 2
            // spaces separate them. With no room, the time moves to the next line without a
            // trailing newline, and the "\n" that starts the table header ends it.
            updateReceipt("Date: "+dro.getReportDate());
            remainingSpace = MAX_PRINT_LENGTH - ("Date: "+dro.getReportDate()).length();
            int spaceRequired = remainingSpace - ("Time: "+dro.getReportTime()).length();
            if(spaceRequired <= 0){
                updateReceipt("\nTime: "+ dro.getReportTime());
            }else {
                for(int y = 0; y < spaceRequired; y++){
                    updateReceipt(" ");
                }
                updateReceipt("Time: "+ dro.getReportTime()+ "\n");
            }

            // Table columns are 11 + 5 + 5 + 11 = 32 characters, the full line width. Type names
            // are left-justified in the first column and the count, currency and amount are
            // right-justified. A count of 7 becomes "    7", and 1234.5 becomes "    1234.50".
            updateReceipt("\n" + getTailingSpace("TYPES", 11));
            updateReceipt(getLeadingSpace("CNT", 5));
            updateReceipt(getLeadingSpace("CUR", 5));
            updateReceipt(getLeadingSpace("AMT", 11));

            // Each row starts with a newline, so a row prints only when its exists-flag is set,
            // and absent types leave no blank line.
            if(dro.isSalesExist()) {
                updateReceipt("\n" + getTailingSpace("SALES", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getSalesCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalSale()), 11));
            }

            if(dro.isRefundExist()) {
                updateReceipt("\n" + getTailingSpace("REFUND", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getRefundCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalRefund()), 11));
            }

            if(dro.isSalesVoidExist()) {
                updateReceipt("\n" + getTailingSpace("VOID-SALE", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getSalesVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalSaleVoid()), 11));
            }

            if(dro.isRefundVoidExist()) {
                updateReceipt("\n" + getTailingSpace("VOID-REFUND", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getRefundVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalRefundVoid()), 11));
            }

            if(dro.getIsInstantRewardExist()) {

                // Two-word type names print their first word on a line of its own and the second
                // word in the 11-column cell, so the name never pushes the numbers out of line.
                updateReceipt("\nINSTANT\n" + getTailingSpace("REWARD", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getInstantRewardCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalInstantReward()), 11));
            }

            if(dro.getIsPointRedemptionExist()) {
                updateReceipt("\nPOINT\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getPointRedemptionCount()), 5));
                // Point rows show the literal "POINT" in the currency column instead of the row's
                // currency.
                updateReceipt(getLeadingSpace("POINT", 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalPointRedemption()), 11));
            }

            if(dro.getIsValueRedemptionExist()) {
                updateReceipt("\nVALUE\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getValueRedemptionCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalValueRedemption()), 11));
            }

            if(dro.getIsGiftCodeRedemptionExist()) {

                updateReceipt("\nGIFT CODE\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getGiftCodeRedemptionCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalGiftCodeRedemption()), 11));
            }

            if(dro.getIsHotDealRedemptionExist()) {

                updateReceipt("\nHOT DEAL\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getHotDealRedemptionCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalHotDealRedemption()), 11));
            }

            if(dro.getIsInstantRewardVoidExist()) {

                updateReceipt("\nVOID-INSTANT\n" + getTailingSpace("REWARD", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getInstantRewardVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalInstantRewardVoid()), 11));
            }

            if(dro.getIsPointRedemptionVoidExist()) {
                updateReceipt("\nVOID-POINT\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getPointRedemptionVoidCount()), 5));
                updateReceipt(getLeadingSpace("POINT", 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalPointRedemptionVoid()), 11));
            }

            if(dro.getIsValueRedemptionVoidExist()) {
                updateReceipt("\nVOID-VALUE\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getValueRedemptionVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalValueRedemptionVoid()), 11));
            }

            if(dro.getIsGiftCodeRedemptionVoidExist()) {

                updateReceipt("\nVOID-GIFT CODE\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getGiftCodeRedemptionVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalGiftCodeRedemptionVoid()), 11));
            }

            if(dro.getIsHotDealRedemptionVoidExist()) {

                updateReceipt("\nVOID-HOT DEAL\n" + getTailingSpace("REDEMPTION", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getHotDealRedemptionVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalHotDealRedemptionVoid()), 11));
            }

            // The newline ends the last table row before the 32-dash separator.
            updateReceipt("\n" + drawLine());

            // Which TOTAL row prints depends only on the instant-reward flag. When it is set, the
            // count adds all ten reward and redemption counters, including voids, and the sale and
            // refund counters are left out.
            if(dro.getIsInstantRewardExist()) {
                int totalCount = dro.getInstantRewardCount() + dro.getPointRedemptionCount()
                        + dro.getValueRedemptionCount() + dro.getGiftCodeRedemptionCount()
                        + dro.getHotDealRedemptionCount() + dro.getInstantRewardVoidCount()
                        + dro.getPointRedemptionVoidCount() + dro.getValueRedemptionVoidCount()
                        + dro.getGiftCodeRedemptionVoidCount() + dro.getHotDealRedemptionVoidCount();

                // The amount adds instant reward, value, gift code and hot deal totals and
                // subtracts their voids; point redemption totals, in either direction, are not
                // part of the amount.
                double totalAMT = dro.getTotalInstantReward() + dro.getTotalValueRedemption()
                        + dro.getTotalGiftCodeRedemption() + dro.getTotalHotDealRedemption()
                        - dro.getTotalInstantRewardVoid() - dro.getTotalValueRedemptionVoid()
                        - dro.getTotalGiftCodeRedemptionVoid() - dro.getTotalHotDealRedemptionVoid();

                updateReceipt(getTailingSpace("TOTAL", 11));
                updateReceipt(getLeadingSpace(String.valueOf(totalCount), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", totalAMT), 11));
            }else
            {
                // Otherwise the count adds sales, refunds and both void types. The amount is sales
                // minus voided sales minus refunds plus voided refunds: 100 - 10 - 20 + 5 = 75.00.
                updateReceipt(getTailingSpace("TOTAL", 11));
                updateReceipt(getLeadingSpace(String.valueOf(dro.getSalesCount() + dro.getRefundCount() + dro.getSalesVoidCount() + dro.getRefundVoidCount()), 5));
                updateReceipt(getLeadingSpace(dro.getCurrency(), 5));
                updateReceipt(getLeadingSpace(String.format("%.2f", dro.getTotalSale() - dro.getTotalSaleVoid() - dro.getTotalRefund() + dro.getTotalRefundVoid()), 11));
            }

            // Two newlines end the TOTAL row and leave a blank line before the next host block.
            updateReceipt("\n\n");

        }

        // After the last block, five feeds are appended and the whole report is written in one
        // call.
        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Builds the drawer or balance receipt picked by app label. The merchant name comes from the
     * stored Merchant table and the terminal from the record. The label comes from the three
     * transaction flags, and the trace number from getTraceNo(). A non-void receipt carries a QR
     * code with the fixed prefix "10" and the trace number.
     */
    private void printMpayDrawerReceipt(){
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        // Starts empty and is assigned from the flags below, which processTransactionType has
        // already set.
        String tranxType = "";
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        updateReceipt("MERCHANT NAME:" + "\n");
        // As in printEMVReceipt, only the first Merchant row is used; with none, an empty line
        // prints under the heading.
        merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
        String merchantName = new String();
        if(merchantArrayList != null) {
            if (merchantArrayList.size() > 0) {
                merchantObj = merchantArrayList.get(0);
                merchantName = merchantObj.getCompanyName();
            }
        }
        updateReceipt(merchantName + "\n");
        // This layout prints the record's terminal id as TERMINAL NO, not the terminalUID field.
        updateReceipt("TERMINAL NO: " + transObj.getTerminalId() + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
            time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:" + "\n");
        // Exactly one flag is set for a record that reached this layout, so one of the three
        // labels is always chosen.
        if(isSaleTran){
            tranxType = "SALE";
        }else if(isCancelTran){
            tranxType = "VOID";
        }else if(isRefundTran){
            tranxType = "REFUND";
        }
        updateReceipt(tranxType + "\n");
        // The trace number here is getTraceNo(), not the transaction id that other layouts print
        // as TRACE NO.
        updateReceipt("TRACE NO: " + transObj.getTraceNo() + "\n");
        updateReceipt(drawLine());

        // The channel is the app label that selected this layout, and the masked card number
        // stands in as the account.
        updateReceipt("CHANNEL: " + transObj.getAppLabel()+ "\n");
        updateReceipt("ACCOUNT: " + transObj.getMaskedCardNo() + "\n");
        // The currency text is fixed as MYR here, whatever the CURRENCY extra says.
        updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " MYR"+ "\n");

        // Only non-voids get a QR code, and its text is "10;" followed by the trace number rather
        // than the transaction id.
        if(!isCancelTran){
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("10" + ";" + transObj.getTraceNo(),
                    null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);

            try {
                myBitMap = qrCodeEncoder.encodeAsBitmap();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(myBitMap.getWidth() > 300){
                myBitMap = getResizedBitmap(myBitMap, 300);
            }

            xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {}
        }else {
            // A void prints a blank line where the QR image would be.
            updateReceipt("\n");
        }

        updateReceipt(leftAlign());
        // NO. prints the transaction id here, while TRACE NO below prints the trace number.
        updateReceipt("NO." + transObj.getmTrxId() + "\n");
        updateReceipt("TRACE NO: " + transObj.getTraceNo() + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}
    }

    /**
     * Builds a wallet-payment receipt whose date is the void time for cancels and the sale time
     * otherwise. Cancels print the void reference, the original reference and the full original
     * sale timestamp. Non-voids may print a QR code with the fixed prefix "16".
     */
    private void printBoostReceipt(){
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        // If formatting the void or sale time throws, the current time's full Date.toString() text
        // remains.
        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            // Cancels are dated by the void time, so the sale time appears only on the ORIGIN DATE
            // line further down.
            if (isCancelTran) {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
            }else {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            }
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:" + "\n");
        // The type line is the record's type string without a derived fallback.
        updateReceipt(transObj.getTranTypeString()+ "\n");
        // When Util.isGiantProject is set, only the last six characters of the transaction id
        // print, so the id must be at least six characters long. For example, "ABCDEFGH12" prints
        // as "EFGH12".
        if(Util.isGiantProject)
            updateReceipt("TRACE NO:" + transObj.getmTrxId().substring(transObj.getmTrxId().length() - 6) + "\n");
        else
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());

        updateReceipt("CHANNEL: BOOST" + "\n");
        // An asterisk is placed before the account tag.
        updateReceipt("ACCOUNT: *" + transObj.getUserAccTag()+ "\n");
        updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " MYR"+ "\n");

        updateReceipt(leftAlign());
        // A cancel prints the void reference, a blank line, the original reference and the
        // original sale date and time in one yyyy/MM/dd HH:mm:ss value.
        if(isCancelTran){
            updateReceipt("NO." + transObj.getVoidRefNo() + "\n\n");
            updateReceipt("ORIGIN NO." + transObj.getRefNo() + "\n");
            updateReceipt("ORIGIN DATE: "+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(transObj.getSaleDateTime()));
        }else {
            // A non-void gets the QR code only when Util.isGiantProject is false and read mode is
            // "08"; otherwise only the reference number follows.
            if(!Util.isGiantProject) {
                if (transObj.getReadMode().equals("08")) {
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("16" + ";" + transObj.getmTrxId(),
                            null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);
                    try {
                        myBitMap = qrCodeEncoder.encodeAsBitmap();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (myBitMap.getWidth() > 300) {
                        myBitMap = getResizedBitmap(myBitMap, 300);
                    }

                    xMargin = (384 - myBitMap.getWidth()) / 2;
                    if (xMargin < 0) {
                        xMargin = 0;
                    }

                    try {
                        printBmp(xMargin, myBitMap);
                    } catch (Exception e) {
                    }
                    updateReceipt(leftAlign());
                }
            }
            updateReceipt("NO." + transObj.getRefNo() + "\n");
        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}
    }

    /**
     * Builds a wallet-payment receipt with the same structure as printBoostReceipt: void-time
     * dating for cancels, and void plus original references for cancels. A non-void with read mode
     * "08" gets a QR code with the fixed prefix "20". Unlike printBoostReceipt, it has no
     * Util.isGiantProject variations.
     */
    private void printTNGReceipt(){
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            // Cancels take the void date and time, others the sale date and time; if formatting
            // throws, the current time's Date.toString() text remains.
            if (isCancelTran) {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
            }else {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            }
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        // No newline follows this label, so the type string prints on the same line as "TRANS
        // TYPE:".
        updateReceipt("TRANS TYPE:");
        updateReceipt(transObj.getTranTypeString()+ "\n");
        updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());

        updateReceipt("CHANNEL: TNG eWallet" + "\n");
        // The account tag prints as stored, without the asterisk that printBoostReceipt adds.
        updateReceipt("ACCOUNT: " + transObj.getUserAccTag()+ "\n");
        updateReceipt("AMOUNT: " + String.format("%.2f", transObj.getAmount()) + " MYR"+ "\n");

        updateReceipt(leftAlign());
        // A cancel prints void and original references and the original sale timestamp; a non-void
        // may print the QR code first and then the reference.
        if(isCancelTran){
            updateReceipt("NO." + transObj.getVoidRefNo() + "\n\n");
            updateReceipt("ORIGIN NO." + transObj.getRefNo() + "\n");
            updateReceipt("ORIGIN DATE: "+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(transObj.getSaleDateTime()));

        }else {

            // The QR is drawn only for read mode "08"; its text is "20;" followed by the
            // transaction id.
            if(transObj.getReadMode().equals("08")) {
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("20" + ";" + transObj.getmTrxId(),
                        null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);
                try {
                    myBitMap = qrCodeEncoder.encodeAsBitmap();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (myBitMap.getWidth() > 300) {
                    myBitMap = getResizedBitmap(myBitMap, 300);
                }

                xMargin = (384 - myBitMap.getWidth()) / 2;
                if (xMargin < 0) {
                    xMargin = 0;
                }

                try {
                    printBmp(xMargin, myBitMap);
                } catch (Exception e) {
                }
                updateReceipt(leftAlign());
            }
            updateReceipt("NO." + transObj.getRefNo() + "\n");

        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}
    }

    /**
     * Builds a receipt whose amounts and rates are printed as the raw strings stored in the
     * record, not reformatted. Up to three amounts and two rates appear, each extra one only when
     * non-empty. A non-void with read mode "08" gets a QR code with the fixed prefix "21".
     */
    private void printMBBORPAYReceipt(){
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // This header row has only the copy type, without the "PLS KEEP" padding the other wallet
        // layouts use.
        updateReceipt("\n" + trxnCopyType + "\n");
        updateReceipt(drawLine());
        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        // The merchant MID printed here is the BANKMID extra.
        updateReceipt("MERCHANT MID: " + bankMID + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            if (isCancelTran) {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
            }else {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            }
        }catch (Exception e){
            //Already initialize in declaration
        }
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt("TRANS TYPE:");
        updateReceipt(transObj.getTranTypeString()+ "\n");
        updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
        updateReceipt(drawLine());

        // The card type prints on the line after "CHANNEL:", as in printGeneralReceipt for profile
        // "21".
        updateReceipt("CHANNEL: " + "\n" + transObj.getCardType()+ "\n");
        updateReceipt("ACCOUNT: " + transObj.getUserAccTag()+ "\n");
        // The first amount prints unconditionally and unformatted. The rate, amount 2, rate 2 and
        // amount 3 fields are each called with isEmpty(), so they must be non-null strings, with
        // empty meaning the line is left out.
        updateReceipt("AMOUNT: " + transObj.getTranAmount1()+ "\n");
        if(!transObj.getExchangeRate1().isEmpty()){
            updateReceipt("RATE: " + transObj.getExchangeRate1()+ "\n");
        }

        if(!transObj.getTranAmount2().isEmpty()) {
            updateReceipt("AMOUNT: " + transObj.getTranAmount2()+ "\n");
        }
        if(!transObj.getExchangeRate2().isEmpty()){
            updateReceipt("RATE: " + transObj.getExchangeRate2()+ "\n");
        }

        if(!transObj.getTranAmount3().isEmpty()) {
            updateReceipt("AMOUNT: " + transObj.getTranAmount3()+ "\n");
        }

        updateReceipt(leftAlign());
        // A cancel prints the void reference followed by three blank lines, then the original
        // reference and the original sale timestamp.
        if(isCancelTran){
            updateReceipt("NO." + transObj.getVoidRefNo() + "\n\n\n\n");
            updateReceipt("ORIGIN NO." + transObj.getRefNo() + "\n");
            updateReceipt("ORIGIN DATE: "+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(transObj.getSaleDateTime()));
        }else {
            // A non-void with read mode "08" gets a QR code of "21;" plus the transaction id.
            // Either way the reference, trace and reference number lines follow.
            if (transObj.getReadMode().equals("08")) {
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder("21" + ";" + transObj.getmTrxId(),
                        null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350);
                try {
                    myBitMap = qrCodeEncoder.encodeAsBitmap();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (myBitMap.getWidth() > 300) {
                    myBitMap = getResizedBitmap(myBitMap, 300);
                }

                xMargin = (384 - myBitMap.getWidth()) / 2;
                if (xMargin < 0) {
                    xMargin = 0;
                }

                try {
                    printBmp(xMargin, myBitMap);
                } catch (Exception e) {
                }
                updateReceipt(leftAlign());
            }
            updateReceipt("NO." + transObj.getRefNo() + "\n");
            updateReceipt("TRACE NO: " + transObj.getmTrxId() + "\n");
            updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");
        }

        updateReceipt(drawLine());
        updateReceipt(centerAlign());
        updateReceipt(NO_SIGN_STRING.toString() + "\n");

        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}
    }

    /**
     * Prints the list of redeemed vouchers from a single delimited string in the record. The
     * header has the logo, copy-type row, merchant, terminal and date. Then each voucher takes two
     * lines: a name with its id in brackets, and a right-justified amount. It has no copy-type or
     * no-signature footer, only a closing separator.
     */
    private void printMPayVoucherReceipt() {
        receiptData = new ByteArrayOutputStream();
        PrinterInterface.open();
        PrinterInterface.begin();

        updateReceipt(leftAlign());
        updateReceipt(setNormalFont());

        Bitmap myBitMap = getLogoBitMap();
        ProjectParams projParams = new ProjectParams(getApplicationContext());
        if(myBitMap == null){
            if(projParams != null){
                if(projParams.getProjectParamsData() != null){
                    if(projParams.getProjectParamsData().get(0) != null){
                        if(projParams.getProjectParamsData().get(0).getLogoUrl() != null){
                            String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                            try {
                                URL mpayLogo = new URL(url);
                                myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                            }catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        if(myBitMap == null){
            myBitMap = ProcessingManager.bundledLogo(getResources());
        }
        myBitMap = convertByThreshold(myBitMap, 20);

        if (myBitMap.getWidth() != 350) {
            myBitMap = getResizedBitmap(myBitMap, 350);
        }

        int xMargin = (384 - myBitMap.getWidth()) / 2;
        if(xMargin < 0){
            xMargin = 0;
        }

        try {
            printBmp(xMargin, myBitMap);
        } catch (Exception e) {}

        // Same copy-type row padding as the other layouts: 32 columns less the copy type and "PLS
        // KEEP".
        updateReceipt("\n" + trxnCopyType);
        int spaces = (MAX_PRINT_LENGTH - trxnCopyType.length() - "PLS KEEP".length());
        for (int x = 0; x < spaces; x++) {
            updateReceipt(" ");
        }
        updateReceipt("PLS KEEP" + "\n");
        updateReceipt(drawLine());

        updateReceipt("MERCHANT NAME:" + "\n");
        updateReceipt(companyName + "\n");
        updateReceipt("TERMINAL NO: " + terminalUID + "\n");
        updateReceipt("REF NO: " + transObj.getmTrxId() + "\n");

        String date = (new Date()).toString();
        String time = (new Date()).toString();
        try {
            if (isCancelTran) {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getVoidDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getVoidDateTime());
            }else {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            }
        }catch (Exception e){
            //Already initialize in declaration
        }
        // Cancels take the void date and time, others the sale date and time, with the current
        // time's text as the fallback.
        updateReceipt("DATE: " + date + "\n");
        updateReceipt("TIME: " + time + "\n");

        updateReceipt(drawLine());

        updateReceipt("Voucher(s) Redeemed:" + "\n");

        // Voucher fields are separated by 0x03, four fields per voucher
        String[] voucherData = transObj.getVoucherData().split(String.valueOf((char) 3));

        // The split result must hold a multiple of four fields, because each step reads indexes x
        // to x+3.
        for(int x = 0; x < voucherData.length; x+=4){
            // With fields a, b, c, d, the first line prints "b (a)".
            updateReceipt(voucherData[x+1] + " (" + voucherData[x] + ")" + "\n");
            // The second line is "d c" padded on the left to 32 columns; a 7-character amount
            // string gets 25 spaces. No newline follows it, so the next voucher's name comes
            // straight after it in the stream.
            String amountString = voucherData[x+3] + " " + voucherData[x+2];
            for (int y = 0; y < (MAX_PRINT_LENGTH - amountString.length()); y++) {
                updateReceipt(" ");
            }
            updateReceipt(amountString);
        }

        // The closing separator begins right after the last amount string, since no newline ends
        // that string.
        updateReceipt(drawLine());
        updateReceipt(writeManualLineBreak(5));
        write(receiptData.toByteArray());

        PrinterInterface.end();
        PrinterInterface.close();

        try{
            receiptData.close();
        }catch(Exception e){}

    }

    /**
     * Handles profile "22" in two layouts. Tran types other than "0200" and "2200", compared
     * case-insensitively, print a point inquiry with point balances and a fixed CUSTOMER COPY
     * footer. "0200" and "2200" print a redemption or a void, with previous, redeemed and current
     * point balances, optional gift-code details, the CVM block and the agreement text.
     */
    private void printMBBORSReceipt(){
        // Both branches repeat the logo fallback chain, thresholding and 350-dot scaling used by
        // the other layouts.
        if(!transObj.getTranType().equalsIgnoreCase("0200") && !transObj.getTranType().equalsIgnoreCase("2200")) {
            receiptData = new ByteArrayOutputStream();
            PrinterInterface.open();
            PrinterInterface.begin();

            updateReceipt(leftAlign());
            updateReceipt(setNormalFont());

            Bitmap myBitMap = getLogoBitMap();
            ProjectParams projParams = new ProjectParams(getApplicationContext());
            if (myBitMap == null) {
                if (projParams != null) {
                    if (projParams.getProjectParamsData() != null) {
                        if (projParams.getProjectParamsData().get(0) != null) {
                            if (projParams.getProjectParamsData().get(0).getLogoUrl() != null) {
                                String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                                try {
                                    URL mpayLogo = new URL(url);
                                    myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }

            if (myBitMap == null) {
                myBitMap = ProcessingManager.bundledLogo(getResources());
            }

            myBitMap = convertByThreshold(myBitMap, 20);

            if (myBitMap.getWidth() != 350) {
                myBitMap = getResizedBitmap(myBitMap, 350);
            }

            int xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {
            }

            // The inquiry uses short MID and TID labels and takes both values from the record, not
            // from the intent extras.
            String batchNo = "BTH NO: " + transObj.getBatch();
            // An inquiry has no transaction number, so a dash prints in its place.
            String tranxNo = "TRXN #: " + "-";
            String mid = "MID: " + transObj.getMerchantId();
            String tid = "TID: " + transObj.getTerminalId();
            String tranxType = "POINT INQUIRY";
            String cardNo = transObj.getMaskedCardNo();
            String cardholderName = transObj.getCardName();
            // All point and value strings print as stored in the record, without number
            // formatting.
            String priPoint = transObj.getPriPoint();
            String suppPoint = transObj.getSuppPoint();
            String point = transObj.getTotalPoint();
            String value = transObj.getValue();


            String date = (new Date()).toString();
            String time = (new Date()).toString();
            try {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            } catch (Exception e) {
                //Already initialize in declaration
            }

            updateReceipt("\n");
            updateReceipt(date + "   " + time + "\n");
            updateReceipt(mid + "\n");
            updateReceipt(tid + "\n");
            updateReceipt(batchNo + "\n");
            updateReceipt(tranxNo + "\n\n");
            // The fixed POINT INQUIRY title prints centred in large font, then normal left-aligned
            // text resumes.
            updateReceipt(centerAlign());
            updateReceipt(setLargeFont());
            updateReceipt(tranxType + "\n");
            updateReceipt(setNormalFont());
            updateReceipt(leftAlign());
            updateReceipt("CARD NUM: " + cardNo + "\n");
            updateReceipt("CUSTOMER NAME: " + cardholderName + "\n");
            updateReceipt("PRI POINT BAL: "+ priPoint+" Point"+"\n");
            updateReceipt("SUPP POINT BAL: "+ suppPoint+" Point\n\n");
            updateReceipt("TTL POINT BAL: " + point + " Point\n");
            // The value line prints the record's value after a fixed "MYR" prefix, ignoring the
            // CURRENCY extra.
            updateReceipt("VALUE (RM): MYR " + value + "\n\n");

            updateReceipt(centerAlign());
            // This branch prints a fixed CUSTOMER COPY text instead of the COPYTYPE extra.
            updateReceipt("CUSTOMER COPY\n");

            updateReceipt(writeManualLineBreak(5));
            write(receiptData.toByteArray());

            // Teardown here wraps each call separately, as in printEMVReceipt, so one failure does
            // not skip the rest.
            try {
                PrinterInterface.end();
            } catch (Exception e) {
            }

            try {
                PrinterInterface.close();
            } catch (Exception e) {
            }

            try {
                receiptData.close();
            } catch (Exception e) {
            }
        }else{
            receiptData = new ByteArrayOutputStream();
            PrinterInterface.open();
            PrinterInterface.begin();

            updateReceipt(leftAlign());
            updateReceipt(setNormalFont());

            Bitmap myBitMap = getLogoBitMap();
            ProjectParams projParams = new ProjectParams(getApplicationContext());
            if (myBitMap == null) {
                if (projParams != null) {
                    if (projParams.getProjectParamsData() != null) {
                        if (projParams.getProjectParamsData().get(0) != null) {
                            if (projParams.getProjectParamsData().get(0).getLogoUrl() != null) {
                                String url = projParams.getProjectParamsData().get(0).getLogoUrl();
                                try {
                                    URL mpayLogo = new URL(url);
                                    myBitMap = ProcessingManager.downloadLogo(mpayLogo);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }

            if (myBitMap == null) {
                myBitMap = ProcessingManager.bundledLogo(getResources());
            }

            myBitMap = convertByThreshold(myBitMap, 20);

            if (myBitMap.getWidth() != 350) {
                myBitMap = getResizedBitmap(myBitMap, 350);
            }

            int xMargin = (384 - myBitMap.getWidth()) / 2;
            if (xMargin < 0) {
                xMargin = 0;
            }

            try {
                printBmp(xMargin, myBitMap);
            } catch (Exception e) {
            }

            // Labels for the redemption header; the trace, reference and approval values appear
            // only when their getters are non-null, which is checked further down.
            String batchNo = "BTH NO: " + transObj.getBatch();
            String tranxNo = "TRXN #: " + transObj.getmTrxId();
            String mid = "MID: " + transObj.getMerchantId();
            String tid = "TID: " + transObj.getTerminalId();
            String tranxType;
            // Tran type "2200" adds a VOID line above the type name. Sub-types "01", "12", "22"
            // and "33" name specific types, and any other sub-type gets the HOT DEAL label. The
            // embedded newlines split long labels over several large-font centred lines.
            if (transObj.getTranType().equalsIgnoreCase("2200")) {
                if (transObj.getSubType().equalsIgnoreCase("01")) {
                    tranxType = "VOID\nINSTANT REWARD";
                } else if (transObj.getSubType().equalsIgnoreCase("12")) {
                    tranxType = "VOID\nPOINT REDEMPTION";
                } else if (transObj.getSubType().equalsIgnoreCase("22")) {
                    tranxType = "VOID\nVALUE REDEMPTION";
                } else if (transObj.getSubType().equalsIgnoreCase("33")) {
                    tranxType = "VOID\nGIFT CODE\nREDEMPTION";
                } else {
                    tranxType = "VOID\nHOT DEAL\nREDEMPTION";
                }
            } else {
                if (transObj.getSubType().equalsIgnoreCase("01")) {
                    tranxType = "INSTANT REWARD";
                } else if (transObj.getSubType().equalsIgnoreCase("12")) {
                    tranxType = "POINT REDEMPTION";
                } else if (transObj.getSubType().equalsIgnoreCase("22")) {
                    tranxType = "VALUE REDEMPTION";
                } else if (transObj.getSubType().equalsIgnoreCase("33")) {
                    tranxType = "GIFT CODE\nREDEMPTION";
                } else {
                    tranxType = "HOT DEAL\nREDEMPTION";
                }
            }

            // Previous, redeemed and current balances for the primary, supplementary and total
            // accounts, printed as stored strings.
            String prePriPoint = transObj.getPriPreviousPoint();
            String preSuppPoint = transObj.getSuppPreviousPoint();
            String preTotalPoint = transObj.getTotalPreviousPoint();
            String priRedeemPoint = transObj.getPriRedeemPoint();
            String suppRedeemPoint = transObj.getSuppRedeemPoint();
            String totalRedeemPoint = transObj.getTotalRedeemPoint();
            String priPoint = transObj.getPriPoint();
            String suppPoint = transObj.getSuppPoint();
            String totalPoint = transObj.getTotalPoint();
            String maskedCardNo = "CARD NUM: " + transObj.getMaskedCardNo();
            String cardholderName = "CUSTOMER NAME: " + transObj.getCardName();
            String apprCode = "APP CODE: " + transObj.getAuthCode();
            String traceNo = "TRACE NO: " + transObj.getTraceNo();
            String rrefNo = "RREF NO: " + transObj.getRrn();


            // The cash figure is amount plus amountOther, formatted to two decimals in the label
            // built below.
            double amount = transObj.getAmount() + transObj.getAmountOther();
            String date = (new Date()).toString();
            String time = (new Date()).toString();

            try {
                date = new SimpleDateFormat("yyyy/MM/dd").format(transObj.getSaleDateTime());
                time = new SimpleDateFormat("HH:mm:ss").format(transObj.getSaleDateTime());
            } catch (Exception e) {
                //Already initialize in declaration
            }

            // An empty currency is replaced by "RM" and kept in the field for later receipts, as
            // in printEMVReceipt.
            if (currencyCode.equals("")) {
                currencyCode = "RM";
            }

            String totalAmount;
            // Sub-type "22" uses a VALUE label, others an AMT label, and tran type "2200" makes it
            // VOIDED instead of REDEEM or PAID. For example, 2200 with sub-type "22" and an amount
            // of 10 gives "VOIDED VALUE (RM): RM 10.00".
            if (transObj.getTranType().equalsIgnoreCase("2200")) {
                if (transObj.getSubType().equalsIgnoreCase("22")) {
                    totalAmount = "VOIDED VALUE (RM): " + currencyCode + " " + String.format("%.2f", amount) + "\n";
                } else {
                    totalAmount = "VOIDED AMT (RM): " + currencyCode + " " + String.format("%.2f", amount) + "\n";
                }
            } else {
                if (transObj.getSubType().equalsIgnoreCase("22")) {
                    totalAmount = "REDEEM VALUE (RM): " + currencyCode + " " + String.format("%.2f", amount) + "\n";
                } else {
                    totalAmount = "PAID AMT (RM): " + currencyCode + " " + String.format("%.2f", amount) + "\n";
                }
            }


            // Header lines print in this fixed order; RREF and approval code are skipped when
            // their getters return null, so no "null" text appears.
            updateReceipt("\n");
            updateReceipt(date + "   " + time + "\n");
            updateReceipt(mid + "\n");
            updateReceipt(tid + "\n");
            updateReceipt(batchNo + "\n");
            updateReceipt(tranxNo + "\n");
            updateReceipt(traceNo + "\n");
            if (transObj.getRrn() != null) {
                updateReceipt(rrefNo + "\n");
            }
            if (transObj.getAuthCode() != null) {
                updateReceipt(apprCode + "\n\n");
            }

            updateReceipt(centerAlign());
            updateReceipt(setLargeFont());
            updateReceipt(tranxType + "\n");
            updateReceipt(setNormalFont());
            updateReceipt(leftAlign());

            updateReceipt(maskedCardNo + "\n");
            updateReceipt(cardholderName + "\n\n");
            // For each account, "2200" prints the middle figure as VOIDED POINT and other tran
            // types print it as POINT REDEEMED, between the previous and current balances.
            updateReceipt("PRI PREV POINT BAL: " + prePriPoint + "\n");
            if (transObj.getTranType().equalsIgnoreCase("2200")) {
                updateReceipt("PRI VOIDED POINT : " + priRedeemPoint + "\n");
            } else {
                updateReceipt("PRI POINT REDEEMED: " + priRedeemPoint + "\n");
            }
            updateReceipt("PRI POINT BAL: " + priPoint + "\n");
            updateReceipt("SUPP PREV POINT BAL: " + preSuppPoint + "\n");
            if (transObj.getTranType().equalsIgnoreCase("2200")) {
                updateReceipt("SUPP VOIDED POINT : " + suppRedeemPoint + "\n");
            } else {
                updateReceipt("SUPP POINT REDEEMED: " + suppRedeemPoint + "\n");
            }
            updateReceipt("SUPP POINT BAL: " + suppPoint + "\n\n");
            updateReceipt("TTL PREV POINT BAL: " + preTotalPoint + "\n");
            if(transObj.getTranType().equalsIgnoreCase("2200")){
                updateReceipt("TTL VOIDED POINT : " + totalRedeemPoint + "\n");
            }else {
                updateReceipt("TTL POINT REDEEMED: " + totalRedeemPoint + "\n");
            }
            updateReceipt("TTL POINT BAL: " + totalPoint + "\n\n");

            // Gift-code details print for sub-types "33" and "43". Sub-type "43" matches none of
            // the named labels above, so it carries the HOT DEAL title, yet it still gets this
            // block plus an amount-per-unit line.
            if (transObj.getSubType().equalsIgnoreCase("33") || transObj.getSubType().equalsIgnoreCase("43")) {
                String giftCode = "GIFT CODE: " + transObj.getGiftCode();
                String pointPerUnit = "POINTS PER UNIT: " + transObj.getPointPerGiftCode();
                String quantity = "QTY: " + transObj.getQuantity();

                updateReceipt(centerAlign());
                updateReceipt("GIFT CODE INFO\n");
                updateReceipt(leftAlign());
                updateReceipt(giftCode + "\n");
                updateReceipt(pointPerUnit + "\n");

                // The amount-per-unit line is shown only for sub-type "43", using a fixed "MYR"
                // prefix.
                if (transObj.getSubType().equalsIgnoreCase("43")) {
                    String amountPerUnit = "AMT PER UNIT (RM): MYR " + transObj.getAmountPerGiftCode();
                    updateReceipt(amountPerUnit + "\n");
                }
                updateReceipt(quantity + "\n");
            }
            // The amount line prints only for sub-types "01" and "22". It already ends in a
            // newline and another is appended, leaving a blank line after it.
            if (transObj.getSubType().equalsIgnoreCase("01") || transObj.getSubType().equalsIgnoreCase("22")) {
                updateReceipt(totalAmount + "\n");
            }

            // This CVM block differs from printEMVReceipt: with Util.cvm equal to 1 it always
            // prints PIN_VERIFIED_STRING, without checking isHasData(), and it never prints
            // NO_PIN_VERIFIED.
            updateReceipt(centerAlign());

            // Cardholder verification method (CVM)
            if (Util.cvm != 0) {
                updateReceipt(centerAlign());
                if (Util.cvm == 1) {
                    updateReceipt("\n");
                    updateReceipt(PIN_VERIFIED_STRING + "\n");
                }
                updateReceipt(NO_SIGN_STRING + "\n");
            } else {
                // As in printEMVReceipt, a non-empty signature image prints at 350 dots with a
                // margin of 17, followed by the card name.
                if (transObj.getSignImage() != null && transObj.getSignImage().length != 0) {
                    updateReceipt("\n");
                    byte[] signatureByte = transObj.getSignImage();
                    Bitmap signatureImage = BitmapFactory.decodeStream(new ByteArrayInputStream(signatureByte));
                    signatureImage = invertTransparent(signatureImage);
                    if (signatureImage.getWidth() != 350) {
                        signatureImage = getResizedBitmap(signatureImage, 350);
                    }
                    int bmWidth = signatureImage.getWidth();
                    int left_margin = (384 - bmWidth) / 2;
                    try {
                        printBmp(left_margin, signatureImage);
                    } catch (Exception e) {
                    }

                    updateReceipt(transObj.getCardName() + "\n");
                } else {
                    if (transObj.isHasData()) {
                        updateReceipt("\n");
                        updateReceipt(PIN_VERIFIED_STRING + "\n");
                    }
                    updateReceipt(NO_SIGN_STRING + "\n");
                }
            }

            // The agreement text and the COPYTYPE extra end this branch, unlike the fixed CUSTOMER
            // COPY text of the inquiry branch.
            updateReceipt(centerAlign());
            updateReceipt(EMV_AGREEMENT_STRING + "\n");

            updateReceipt(trxnCopyType + "\n");

            updateReceipt(writeManualLineBreak(5));
            write(receiptData.toByteArray());

            try {
                PrinterInterface.end();
            } catch (Exception e) {
            }

            try {
                PrinterInterface.close();
            } catch (Exception e) {
            }

            try {
                receiptData.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pads on the right up to minLength. "SALES" with 11 gains 6 spaces; text already at or over
     * minLength comes back unchanged, because the loop count is zero or negative.
     */
    private String getTailingSpace(String text, int minLength) {
        String returnString = "";
        int spaceRequired = minLength - text.length();
        for (int x = 0; x < spaceRequired; x++) {
            returnString = returnString + " ";
        }

        return text.concat(returnString);
    }

    /**
     * Pads on the left up to minLength, so "CNT" with 5 becomes "  CNT". Longer text is returned
     * as is, which would widen a table column.
     */
    private String getLeadingSpace(String text, int minLength) {
        String returnString = "";
        int spaceRequired = minLength - text.length();
        for (int x = 0; x < spaceRequired; x++) {
            returnString = returnString + " ";
        }

        return returnString.concat(text);
    }

    //method to write data to the printer
    private void write(byte[] arrayData) {
        // The length is passed separately to the native call; giving the full array length sends
        // every buffered byte.
        PrinterInterface.write(arrayData, arrayData.length);
    }

    /**
     * Builds lineNumber newline characters as text; zero or a negative count gives an empty
     * string.
     */
    private String writeManualLineBreak(int lineNumber) {
        String returnLine = "";
        for (int x = 0; x < lineNumber; x++) {
            returnLine = returnLine + "\n";
        }
        return returnLine;
    }

    /**
     * Unlike the other helpers, this sends its three bytes straight to the printer instead of the
     * buffer. The cast keeps only the low 8 bits of lineNumber, so 300 is sent as 44.
     */
    private void writeLineBreak(int lineNumber) {
        write(new byte[]{0x1B,0x64,(byte) lineNumber});
    }

    /**
     * A row of 32 dashes, the full width at normal font, ending in a newline.
     */
    private String drawLine() {
        String returnLine = "";
        for(int x = 0; x < MAX_PRINT_LENGTH; x++){
            returnLine = returnLine + "-";
        }
        return returnLine + "\n";
    }

    /**
     * new String(byte[]) decodes with the platform default charset. All command bytes here are
     * below 0x80, so they survive that and the GB2312 encoding in stringToByte unchanged, and can
     * be mixed with text in one buffer.
     */
    private String rightAlign() {
        return new String(new byte[]{0x1B,0x61,0x32});
    }

    private String centerAlign() {
        return new String(new byte[]{0x1B,0x61,0x31});
    }

    private String leftAlign() {
        return new String(new byte[]{0x1B,0x61,0x30});
    }
    // Bold specific characters or numbers.
    private String startBold(){
        // Its bytes are also below 0x80, so the GB2312 encoding in stringToByte passes them
        // through unchanged.
        return new String(new byte[]{0x1B,0x45,0x31});
    }

    // Enable large height font.
    private String setLargeHeightFont(){
        return new String(new byte[]{0x1D,0x21,0x01});
    }

    // Enable large width font.
    private String setLargeWidthFont(){
        return new String(new byte[]{0x1D,0x21,0x10});
    }

    // Enable large font.
    private String setLargeFont(){
        // The same size command as the neighbouring font helpers, differing only in its last byte;
        // setNormalFont must follow it to return to 32-column text.
        return new String(new byte[]{0x1D,0x21,0x11});
    }

    // Enable normal font.
    private String setNormalFont(){
        return new String(new byte[]{0x1D,0x21,0x00});
    }

    // Stop bold
    private String endBold(){
        return new String(new byte[]{0x1B,0x45,0x30});
    }

    // Enable and disable underline.
    private String setUnderline(boolean isUnderline){
        if(isUnderline){
            return new String(new byte[]{0x1B,0x2D,0x01});
        }else{
            return new String(new byte[]{0x1B,0x2D,0x00});
        }
    }

    /**
     * Appends one raster image to the buffer: an eight-byte header, then one row of packed dots
     * per bitmap row. The left margin is made by leaving the first startx dots clear, not by
     * moving the image. Dots past 384 are dropped, so a wide image is cut off at the paper edge.
     */
    public void printBmp(int startx,Bitmap bitmap) throws IOException {
        //GS v 0 m xL xH yL yH d1...dk
        //Image width in bytes is xL + xH * 256, height is yL + yH * 256.
        byte[] start2 = {0x1D, 0x76, 0x30, 0x30, 0x00, 0x00, 0x01, 0x00};
        int i,h,tmp,bmpW,bmpH;
        byte xL,xH;
        // The row width covers margin plus image, capped at 384. A 350-wide image at startx 17
        // gives 367 dots.
        bmpW = bitmap.getWidth()+startx;
        bmpH = bitmap.getHeight();
        if (bmpW>384) bmpW=384;

        // Dots are packed eight per byte, rounded up: (367 + 7) / 8 = 46 bytes per row, so xL = 46
        // and xH = 0.
        tmp = (bmpW + 7) / 8;
        byte data[] = new byte[tmp];
        xL = (byte)(tmp%256);
        xH = (byte)(tmp/256);

        start2[4] = xL;
        start2[5] = xH;
        // Height is split the same way: 300 rows give yL = 44 and yH = 1.
        start2[6] = (byte)(bmpH%256);
        start2[7] = (byte)(bmpH/256);
        // The header goes into the same buffer as the text, so the image prints at this point in
        // the receipt.
        updateReceipt(start2);

        // The row buffer is cleared for each row, because bits are added, not assigned.
        for (h = 0; h < bmpH; h++)
        {
            for (i = 0; i < tmp; i++)
                data[i] = 0;
            for (i = startx; i < bmpW; i++) {
                int color = bitmap.getPixel(i-startx,h);
                // A pixel prints as a dot when any colour channel is zero, so after thresholding,
                // black prints and white does not. Untouched colours such as pure red (255, 0, 0)
                // would also print. Dot i sets bit 0x80 >> (i % 8) of byte i / 8: dot 17 sets 0x40
                // in byte 2, leftmost dot in the high bit.
                if(Color.red(color)==0||Color.green(color)==0||Color.blue(color)==0){
                    data[i / 8] += 0x80 >> (i % 8);
                }
            }
            updateReceipt(data);
        }
    }

    /**
     * The ratio is positive for any bitmap with nonzero width and height, so the width becomes
     * maxSize and the height follows the ratio. The image is scaled up as well as down: 1000x500
     * and 200x100 both become 350x175 for maxSize 350. Filtering is on, so edges can come back as
     * grey pixels.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 0) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * GB2312 leaves ASCII and command bytes below 0x80 unchanged and encodes the Chinese labels as
     * two-byte codes. Characters outside GB2312 become the encoder's replacement byte. If the
     * charset were unsupported, the whole string would shrink to one space.
     */
    private byte[] stringToByte(String string){
        byte[] bytes;
        try {
            bytes = string.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = " ".getBytes();
        }
        return bytes;
    }

    /**
     * The catch is required because OutputStream.write(byte[]) declares IOException. The buffer
     * must already have been created by the current print method before any call.
     */
    private void updateReceipt(String string){
        try {
            receiptData.write(stringToByte(string));
        }catch (Exception e){}
    }

    /**
     * Raw bytes, such as the raster header and rows from printBmp, are appended with no charset
     * conversion.
     */
    private void updateReceipt(byte[] byteData){
        try {
            receiptData.write(byteData);
        }catch (Exception e){}
    }

    /**
     * Returns a pure black-and-white copy of the bitmap, leaving the input untouched. Each packed
     * ARGB int is compared against a threshold derived from Color.BLACK and the percentage.
     */
    private Bitmap convertByThreshold(Bitmap bit, int percentage){
        Bitmap myBitmap;
        int height, width;
        int[] allpixels;
        width = bit.getWidth();
        height = bit.getHeight();
        // The copy uses the source's pixel config, and its pixels are set before the loop; they
        // are set again at the end with the converted values.
        myBitmap = Bitmap.createBitmap(width, height, bit.getConfig());
        allpixels = new int[width * height];
        bit.getPixels(allpixels, 0, width, 0, 0, width, height);
        myBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);

        // Color.BLACK is 0xFF000000, or -16777216 as a signed int. At 20 percent, -16777216 * 0.2
        // truncates to -3355443, so an opaque pixel turns white only when its packed RGB exceeds
        // 0xCCCCCD. Opaque grey 0x808080 becomes black, 0xE0E0E0 becomes white. Because the whole
        // int is compared, red weighs most and green outweighs blue.
        int thresholdColor = (int) (Color.BLACK * (percentage/100.0));

        for(int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++){
            // Fully transparent pixels become white first. Pixels with alpha below 0x80 are
            // positive ints, above the negative threshold, so they also become white. Everything
            // else at or below the threshold becomes opaque black.
            if(allpixels[i]==Color.TRANSPARENT)
                allpixels[i] = Color.WHITE;
            else if(allpixels[i] > thresholdColor)
                allpixels[i] = Color.WHITE;
            else
                allpixels[i] = Color.BLACK;
        }

        myBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);
        return myBitmap;
    }

    private Bitmap getLogoBitMap(){
        // The logo is a Base64 string stored under "logoBM" in the "logoBitMap" preferences. An
        // empty or missing value skips decoding and returns null, which sends callers on to the
        // URL and bundled fallbacks.
        String logoBMInString = getApplicationContext().getSharedPreferences("logoBitMap",Context.MODE_PRIVATE).getString("logoBM","");
        Bitmap logoBM = null;
        if(!logoBMInString.equals(""))
            logoBM = stringToBitMap(logoBMInString);
        return logoBM;
    }

    private Bitmap stringToBitMap(String encodedString) {
        Bitmap bitmap = null;
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught, and
            // decodeByteArray returns null for bytes that are not an image. Either way the result
            // is null, not an exception.
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }catch (Exception e) {
            e.getMessage();
        }
        return bitmap;
    }

    @Override
    public void onDestroy() {
        // Repeats the printer teardown in case a print method stopped before its own. Each call is
        // wrapped separately. If no receipt was ever built, receiptData is still null, and the
        // exception from close() is swallowed.
        Log.i("WizardPosPrinter", "Service close");

        try{
            PrinterInterface.end();
        }catch(Exception e){}

        try{
            PrinterInterface.close();
        }catch(Exception e){}

        try{
            receiptData.close();
        }catch(Exception e){}

        super.onDestroy();
    }

    /**
     * Turns every pixel that is not exactly Color.TRANSPARENT (all four channels zero) into opaque
     * black, and those into white. It therefore expects strokes on a fully transparent background;
     * an opaque background, even a white one, would print as solid black.
     */
    private Bitmap invertTransparent(Bitmap bit){
        Bitmap myBitmap;
        int height, width;
        int[] allpixels;
        width = bit.getWidth();
        height = bit.getHeight();
        // The copy is always ARGB_8888, whatever the source config, so getPixel in printBmp reads
        // full colour values.
        myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];
        bit.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        myBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++){
            if(allpixels[i] == Color.TRANSPARENT)
                allpixels[i] = Color.WHITE;
            else
                allpixels[i] = Color.BLACK;
        }

        // The converted pixels replace the earlier copy, and the source bitmap itself is left
        // unchanged.
        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
        return myBitmap;
    }
}

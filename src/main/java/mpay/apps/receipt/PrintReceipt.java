/*
 * Starts print jobs by aiming an Intent at one of three printer service classes and starting it as
 * a service. The public methods only pick the target class, and one of them also adds the
 * transaction type and a reprint flag. printReceipt fills receipt extras from the static
 * Util.currentTranObj, the merchant and bank tables, and the copy type.
 * printDailySettlementReceipt attaches a report list under a settlement action instead. Before a
 * receipt job starts, the current transaction reference is stored in Util.receiptTranObj. Two
 * private helpers compare dates by calendar day.
 */
package mpay.apps.receipt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import android_serialport_api.HDXPosPrinter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.newland.NewlandPrinter;
import mpay.apps.printer.WizarPosPrinter;
import mpay.apps.util.Util;

public class PrintReceipt extends Activity {
    /**
     * Selects the COPYTYPE text placed on the receipt: MERCHANT COPY or CUSTOMER COPY.
     */
    public enum CopyType {
        MERCHANT_COPY, CUSTOMER_COPY
    }

     public static void printWizarReceipt(Context context, CopyType copyType) {
        Intent intent = new Intent(context, WizarPosPrinter.class);
        printReceipt(intent,context,copyType);

    }

    public static void printHDXPosReceipt(Context context, CopyType copyType){
        Intent intent = new Intent(context, HDXPosPrinter.class);
        printReceipt(intent, context, copyType);
    }

    public static void printWizarDailySettlement(Context context, ArrayList<DailyReportObject> droList){
        Intent intent = new Intent(context, WizarPosPrinter.class);
        printDailySettlementReceipt(intent,context,droList);
    }

    public static void printHDXPosDailySettlement(Context context, ArrayList<DailyReportObject> droList){
        Intent intent = new Intent(context, HDXPosPrinter.class);
        printDailySettlementReceipt(intent,context,droList);
    }

    /**
     * Shared by the three settlement entry points: tags the intent with the
     * DAILY_SETTLEMENT_REPORT action and attaches the report list, with none of the transaction,
     * merchant or bank lookups that printReceipt does.
     */
    private static void printDailySettlementReceipt(Intent intent,Context context,ArrayList<DailyReportObject> droList){
        intent.putExtra("ACTION", "DAILY_SETTLEMENT_REPORT");
        intent.putExtra("DAILY_SETTLEMENT_DATA",droList);
        context.startService(intent);
    }

    /**
     * Adds TRANTYPE and ISREPRINT extras before the shared receipt builder; the other receipt
     * entry points send neither.
     */
    public static void printNLReceipt(Context context, CopyType copyType, int tran_type, boolean isReprint) {
        Intent intent = new Intent(context, NewlandPrinter.class);
        intent.putExtra("TRANTYPE",tran_type);
        intent.putExtra("ISREPRINT",isReprint);
        printReceipt(intent, context, copyType);

    }

    public static void printNLDailySettlement(Context context, ArrayList<DailyReportObject> droList){
        Intent intent = new Intent(context,NewlandPrinter.class);
        printDailySettlementReceipt(intent, context, droList);
    }
    /**
     * Fills the intent in a fixed order: merchant and bank identifiers or a logo choice, then
     * currency, then the copy label, and finally starts the service.
     */
    private static void printReceipt(Intent intent, Context context, CopyType copyType) {
        // Reads the first project parameter row only to log its logo URL; an empty parameter table
        // makes get(0) throw before anything is printed.
        Log.i("LOGO", new ProjectParams(context).getProjectParamsData().get(0).getLogoUrl());
        // With no payment profile ID, bank details are added only for the voucher transaction
        // type. A name type of zero or below takes the logo branch instead, and any other positive
        // type adds neither.
        if(Util.currentTranObj.getPaymentProfileID() == null){
            if(Util.currentTranObj.getTranNameType() > 0){
                if(Util.currentTranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER){
                    Merchant merchantDB = new Merchant(context);
                    ArrayList<Merchant> merchantDetails = merchantDB.getMerchantData();
                    String companyName = merchantDetails.get(0).getCompanyName();
                    Bank bankDB = new Bank(context);
                    Bank merchantBankDetails = bankDB.selectBankById("19");

                    intent.putExtra("COMPANYNAME", companyName);
                    intent.putExtra("BANKMID", merchantBankDetails.getMdexMid());
                    intent.putExtra("TERMINALUID", merchantBankDetails.getTIDUniqueID());
                }
            }else{
                // LOGO is set only when a network is active; the app label is upper-cased first,
                // so the marker check ignores letter case.
                if(isNetworkConnected(context)){
                    if(Util.currentTranObj.getAppLabel().toUpperCase().contains("MPAY"))
                        intent.putExtra("LOGO","MPAY");
                    else
                        intent.putExtra("LOGO","https://uat.receipts.example/app/mobile/iphone/images/ECPOS/Receipt/powerby.png");
                }
            }
        }else{
            // A payment profile ID selects the bank row that supplies the merchant ID and the
            // terminal unique ID, sent alongside the first merchant row's company name.
            Merchant merchantDB = new Merchant(context);
            ArrayList<Merchant> merchantDetails = merchantDB.getMerchantData();
            String companyName = merchantDetails.get(0).getCompanyName();
            Bank bankDB = new Bank(context);
            Bank merchantBankDetails = bankDB.selectBankById(Util.currentTranObj.getPaymentProfileID());//Get Bank details by ID

            intent.putExtra("COMPANYNAME", companyName);
            intent.putExtra("BANKMID", merchantBankDetails.getMdexMid());
            intent.putExtra("TERMINALUID", merchantBankDetails.getTIDUniqueID());
        }
        // Currency is fixed when Util.isParcelpay is set; otherwise it comes from the first row of
        // getBankData("A"), so that query must return at least one row.
        if(Util.isParcelpay)
            intent.putExtra("CURRENCY","MYR");
        else{
            Bank currencyDB = new Bank(context);
            ArrayList<Bank> bankDetails = currencyDB.getBankData("A");
            intent.putExtra("CURRENCY", bankDetails.get(0).getCurrencyName());
        }
        // These are two separate checks, so a null copyType leaves COPYTYPE unset.
        if (copyType == CopyType.MERCHANT_COPY) {
            intent.putExtra("COPYTYPE", "MERCHANT COPY");

        }
        if (copyType == CopyType.CUSTOMER_COPY) {
            intent.putExtra("COPYTYPE", "CUSTOMER COPY");
        }

        // Until Util.currentTranObj is reassigned, both fields point at the same transaction
        // object; reassigning it later leaves receiptTranObj on this one.
        Util.receiptTranObj = Util.currentTranObj;
        context.startService(intent);
    }

    /**
     * Counts the device as connected whenever ConnectivityManager reports any active network.
     */
    private static boolean isNetworkConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }
    /**
     * Both dates are truncated to midnight in the default time zone. For example, 10:15 and 23:50
     * on the same date both become 00:00, compareTo gives 0, and the method returns true.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        int dateMargin = getZeroTimeDate(date2).compareTo(getZeroTimeDate(date1));
        if (dateMargin == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns a new Date set to 00:00:00.000 on the given date's day, using a default-zone
     * Calendar; the input Date is left unchanged.
     */
    private static Date getZeroTimeDate(Date date) {
        Date res = date;
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        res = calendar.getTime();

        return res;
    }
}

/*
 * Shows a week of daily sales built from locally stored transactions and, when a day is tapped,
 * updates that day's records before opening DailyReport for it. displayCurrentWeek computes the
 * per-day figures and initSummaryView turns them into seven rows. A tap starts a callback chain:
 * initPendingSettlementRequest picks the day's pending records, IONQueryRequest queries the server
 * for one record, and proceedGeneralQueryResponse saves the reply and calls IONQueryRequest with
 * the next index. When that chain ends, IONTransactionInfoRequest merges a remote log for bank
 * "16" into local storage and processGenerateQRLog starts the report or shows an alert. The steps
 * share one progress dialog, tranObj and the cancel/refund flags.
 */
package mpay.apps.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.dailyreport.DailyReport;
import mpay.apps.guiadapter.SummaryListAdapter;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SystemSetting;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;

/**
 * Network callbacks, dialog builders and runOnUiThread calls reach the fragment through the static
 * mFragment rather than through this, so they use the context and activity of the instance most
 * recently created by newInstance.
 */
public class SummaryFragment extends MasterFragment {

    /**
     * Tag for most log lines in this class; the orientation logs in onCreateView use an empty tag
     * instead.
     */
    private final static String TAG = SummaryFragment.class.getSimpleName();
    /**
     * Set by newInstance and read by the click listener, the dialog builders and every
     * runOnUiThread call, so newInstance must have run before any of them is reached.
     */
    private static SummaryFragment mFragment = null;
    private ListView listView;
    private TextView txtTotal;
    private SummaryListAdapter adapter;
    /**
     * Backing rows for the list; each map holds the keys day, date, count, sales and isToday, and
     * the list is replaced on every resume.
     */
    private ArrayList<HashMap<String, String>> list;

    /**
     * Reused by displayCurrentWeek, which reloads it for each of the seven days; the local
     * variable and the parameters named tranList in the query chain shadow this field and are
     * separate lists.
     */
    private ArrayList<MasterTrans> tranList = new ArrayList<MasterTrans>();
    /**
     * Transaction currently being queried. IONQueryRequest sets it from the list, and the response
     * handlers and resetVoidToDefault change it and then save it, so it must not be replaced
     * between sending a query and handling its reply. displayCurrentWeek also uses it as its loop
     * variable.
     */
    MasterTrans tranObj;

    /**
     * The progress dialog for the tap chain. A new tap dismisses the previous one before creating
     * another, intermediate steps only change its message through runOnUiThread, and each terminal
     * path of the chain dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Last failure alert shown; each failure path dismisses it before showing the next one so
     * alerts do not stack on screen.
     */
    private AlertDialog mAlertDialog;

    /**
     * Per-query type flags: IONQueryRequest clears them and sets isCancelTran or isRefundTran from
     * the record's type and sub type, and the response handlers read them to decide how a reply is
     * applied.
     */
    private boolean isSaleTran = false;
    private boolean isRefundTran = false;
    private boolean isCancelTran = false;

    /**
     * Pending records of the tapped day, rebuilt on each tap and handed to IONQueryRequest as its
     * list, so every index in the chain refers to this list.
     */
    private ArrayList<MasterTrans> pendingTransData;

    /**
     * Parses transaction_timestamp and alipay_pay_time values from replies, which must look like
     * "yyyy-MM-dd HH:mm:ss.SSS"; a value that fails to parse leaves the stored sale time in place.
     */
    private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Creates a fresh instance and records it in mFragment, which the rest of the class uses for
     * context, activity and UI-thread access.
     */
    public static Fragment newInstance(String strArg) {
        mFragment = new SummaryFragment();
        return mFragment;
    }

    /**
     * Locks the activity orientation from the R.bool.landscape resource, inflates summary_frag and
     * binds listView and txtTotal, which initSummaryView writes to when onResume runs after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Check landscape or portrait layout
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Create fragment
        View v = inflater.inflate(R.layout.summary_frag, null);
        // Without this call the fragment's onCreateOptionsMenu, which inflates invi_menu, would
        // not be invoked.
        setHasOptionsMenu(true);

        listView = (ListView) v.findViewById(R.id.list_summary);
        txtTotal = (TextView) v.findViewById(R.id.txtTotal);

        return v;
    }

    /**
     * The summary is rebuilt on every resume, so sales recorded while another screen was in front
     * show up as soon as the user returns here.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Initialize list and check if adapter is available
        list = new ArrayList<HashMap<String, String>>();
        // On the first resume there is no adapter yet; on later ones the old adapter is notified
        // before initSummaryView replaces list and installs a new adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        //Show summary of the latest week
        initSummaryView();
    }

    /**
     * Initialize and display summary of a week
     */
    private void initSummaryView() {

	/*summary row 1 - 0*/
        list = new ArrayList<HashMap<String, String>>();
        // displayCurrentWeek returns flat keys suffixed 0 to 6, where suffix 0 is today and 6 is
        // six days earlier, plus total. Each block below copies one suffix into its own row map
        // with unsuffixed keys, and rows are added in suffix order, so today is row 0 and the
        // oldest day is row 6.
        HashMap<String, String> hashData = displayCurrentWeek();
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("day", hashData.get("day0"));
        temp.put("date", hashData.get("date0"));
        temp.put("count", hashData.get("count0"));
        temp.put("sales", hashData.get("sales0"));
        temp.put("isToday", hashData.get("isToday0"));
        list.add(temp);

	/*summary row 2 - 1*/
        HashMap<String, String> temp2 = new HashMap<String, String>();
        temp2.put("day", hashData.get("day1"));
        temp2.put("date", hashData.get("date1"));
        temp2.put("count", hashData.get("count1"));
        temp2.put("sales", hashData.get("sales1"));
        temp2.put("isToday", hashData.get("isToday1"));
        list.add(temp2);

	/*summary row 3 - 2*/
        HashMap<String, String> temp3 = new HashMap<String, String>();
        temp3.put("day", hashData.get("day2"));
        temp3.put("date", hashData.get("date2"));
        temp3.put("count", hashData.get("count2"));
        temp3.put("sales", hashData.get("sales2"));
        temp3.put("isToday", hashData.get("isToday2"));
        list.add(temp3);

	/*summary row 4 - 3*/
        HashMap<String, String> temp4 = new HashMap<String, String>();
        temp4.put("day", hashData.get("day3"));
        temp4.put("date", hashData.get("date3"));
        temp4.put("count", hashData.get("count3"));
        temp4.put("sales", hashData.get("sales3"));
        temp4.put("isToday", hashData.get("isToday3"));
        list.add(temp4);

	/*summary row 5 - 4*/
        HashMap<String, String> temp5 = new HashMap<String, String>();
        temp5.put("day", hashData.get("day4"));
        temp5.put("date", hashData.get("date4"));
        temp5.put("count", hashData.get("count4"));
        temp5.put("sales", hashData.get("sales4"));
        temp5.put("isToday", hashData.get("isToday4"));
        list.add(temp5);

	/*summary row 6 - 5*/
        HashMap<String, String> temp6 = new HashMap<String, String>();
        temp6.put("day", hashData.get("day5"));
        temp6.put("date", hashData.get("date5"));
        temp6.put("count", hashData.get("count5"));
        temp6.put("sales", hashData.get("sales5"));
        temp6.put("isToday", hashData.get("isToday5"));
        list.add(temp6);

	/*summary row 7 - 6*/
        HashMap<String, String> temp7 = new HashMap<String, String>();
        temp7.put("day", hashData.get("day6"));
        temp7.put("date", hashData.get("date6"));
        temp7.put("count", hashData.get("count6"));
        temp7.put("sales", hashData.get("sales6"));
        temp7.put("isToday", hashData.get("isToday6"));
        list.add(temp7);

        // A new adapter is built over the rebuilt list on each call, replacing the one set on the
        // previous resume.
        adapter = new SummaryListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Dismisses any progress dialog left from an earlier tap before showing the new
                // one, so only the latest dialog is on screen.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = new ProgressDialog(mFragment.getContext());
                mProgressDialog.setMessage("Checking Pending Requests...");
                // Not cancelable, so the dialog stays up until a step of the chain dismisses it on
                // success or failure.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // Passes the row's date string, formatted "d-M-yyyy" by displayCurrentWeek; it is
                // parsed for filtering and later sent unchanged to DailyReport as reportDate.
                initPendingSettlementRequest(list.get(position).get("date"));
            }
        });
        // total is the sum of the seven per-day sales figures, already formatted to two decimals.
        txtTotal.setText(hashData.get("total"));
    }

    /**
     * Starts the tap chain: finds the tapped day's pending records and either queries them one by
     * one or, if there are none, moves straight on to the log update.
     */
    private void initPendingSettlementRequest(String date) {
        // Loads every stored record whose response code is "XX", the code this class also gives to
        // pending records in the log merge, so they can be filtered by day below.
        ArrayList<MasterTrans> tranList = new MasterTrans(mFragment.getContext()).getMasterTransDataByResponseCode("XX");

        Date currentDate;

        // The row date is "d-M-yyyy" but is parsed with "dd-MM-yy"; SimpleDateFormat still accepts
        // one-digit day and month fields and reads a year with other than two digits literally, so
        // a four-digit year keeps its value.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
        try {
            currentDate = sdf.parse(date);
        } catch (Exception e) {
            // An unparsable date ends the tap with the failure alert; no query is sent.
            processSettlementPendingResult(false, date);
            return;
        }

        // Rebuilt on every tap so records from a previously tapped day are not queried again.
        pendingTransData = new ArrayList<MasterTrans>();

        // The local tranObj inside this loop shadows the field; the field is set later, per query,
        // by IONQueryRequest.
        for (int j = 0; j < tranList.size(); j++) {
            MasterTrans tranObj = tranList.get(j);
            // A record qualifies when it is flagged isAlipay or has a positive tran name type, is
            // not an MPAY voucher, and its sale time falls on the tapped calendar day in the
            // device time zone.
            if (tranObj.isAlipay() || tranObj.getTranNameType() > 0) {
                if (tranObj.getTranNameType() != MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER)
                    if (isSameDay(tranObj.getSaleDateTime(), currentDate)) {
                        pendingTransData.add(tranObj);
                    }
            }
        }

        // No pending records means nothing to query, so this reports success and goes on to the
        // log update.
        if (pendingTransData.isEmpty()) {
            processSettlementPendingResult(true, date);
        } else {
            // The chain starts at index 0 and each reply handler advances it by one.
            IONQueryRequest(pendingTransData, 0, date);
        }
    }

    /**
     * Sends the query for tranList[pos] and returns; the reply callback continues the chain with
     * pos + 1. Reaching the end of the list, or meeting a null element, counts as success and
     * leads to the log update; a missing payment profile or a failed call stops the chain with the
     * failure alert.
     */
    private void IONQueryRequest(final ArrayList<MasterTrans> tranList, final int pos, final String date) {

        // Flags are cleared first so a type set for the previous record cannot carry over to this
        // one.
        isCancelTran = false;
        isRefundTran = false;
        isSaleTran = false;

        // True once pos equals the list size: with 3 records the calls run with pos 0, 1 and 2,
        // and the call with pos 3 finishes the chain.
        if (pos + 1 > tranList.size()) {
            processSettlementPendingResult(true, date);
            return;
        }

        // The field is replaced here with the list element itself, so the reply handlers change
        // that same object rather than a copy.
        tranObj = tranList.get(pos);
        // Captured for the callback, so the reply handler continues with the next record.
        final int newPos = pos + 1;

        // A null element ends the chain as if every record were done; any elements after it are
        // not queried.
        if (tranObj == null) {
            processSettlementPendingResult(true, date);
            return;
        }

        // Progress is shown one-based, so pos 0 of 3 reads "(1/3)"; the dialog change is posted to
        // the UI thread.
        mFragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage("Settling Pending Request (" + (pos + 1) + "/" + tranList.size() + ")");
            }
        });

        String paymentProfileID;

        if (tranObj.getPaymentProfileID() == null) {
            paymentProfileID = null;
        } else {
            paymentProfileID = tranObj.getPaymentProfileID();
        }

        // Without a payment profile ID no query can be built, so the whole chain stops with the
        // failure alert rather than skipping this record.
        if (paymentProfileID == null) {
            processSettlementPendingResult(false, date);
            return;
        }

        Log.i(TAG, "ION GENERAL QR QUERY REQUEST");
        // The query endpoint is looked up from CustomUrl under MPOSQRQueryURL for each record.
        String urlString = new CustomUrl(getContext().getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL);
        Log.i(TAG, "URL IS " + urlString);

        String transaction_type;

        // Under 0200, sub types 02 and 42, and 0400/00, are queried as VOID and 0200/32 as REFUND.
        // Anything not matched is sent as SALE.
        if ((tranObj.getTranType().equals("0200") && (tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42")))
                || (tranObj.getTranType().equals("0400") && tranObj.getSubType().equals("00"))) {
            transaction_type = "VOID";
            // isCancelTran makes a rejected or failed reply in the non-refund branch restore the
            // record as an approved original through resetVoidToDefault instead of marking it
            // failed.
            isCancelTran = true;
        } else if (tranObj.getTranType().equals("0200") && tranObj.getSubType().equals("32")) {
            transaction_type = "REFUND";
            // isRefundTran sends the reply to the refund branch of the handler, where any error
            // reply marks the record failed.
            isRefundTran = true;
        } else {
            transaction_type = "SALE";
        }

        // The checksum text joins the transaction ID, the type word, the payment profile ID and
        // the literal QUERY with no separators; for ID 123, SALE and profile P1 it is
        // "123SALEP1QUERY", hashed with SHA-256 into 64 uppercase hex characters.
        String checkSum = tranObj.getmTrxId() + transaction_type + paymentProfileID + "QUERY";
        String checkSumHash = genSecureHash("SHA-256", checkSum);

        // Request body carrying the same three values that went into the checksum, plus the
        // checksum itself.
        JsonObject jsonObj = new JsonObject();

        jsonObj.addProperty("mastertrxid", tranObj.getmTrxId());
        jsonObj.addProperty("transaction_type", transaction_type);
        jsonObj.addProperty("payment_profile_id", paymentProfileID);
        jsonObj.addProperty("checksum", checkSumHash);

        Log.i(TAG, "REQUEST = " + jsonObj.toString());

        // The chain continues only from onCompleted below; nothing after execute() runs further
        // steps.
        new ConnectUtil().with(getContext().getApplicationContext()).load(urlString).setJsonObjectBody(jsonObj).asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object data) {
                        // A transport error or an empty reply stops the chain; the failure alert
                        // is posted to the UI thread because it creates and shows a dialog.
                        if (e != null) {
                            e.printStackTrace();
                            mFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processSettlementPendingResult(false, date);
                                }
                            });
                        } else if (data == null) {
                            mFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processSettlementPendingResult(false, date);
                                }
                            });
                        } else {
                            // The reply is handed on with newPos so the handler resumes the chain
                            // at the next record.
                            JsonObject result = (JsonObject) data;
                            processQueryResponse(result, tranList, newPos, date);
                        }
                    }
                }).execute();
    }

    /**
     * Joins the query chain to the next stage: success moves on to the log update with the
     * progress dialog still open, failure closes it and shows the retry alert.
     */
    private void processSettlementPendingResult(boolean isProcessed, String date) {
        if (isProcessed) {
            initGenerateQRLog(date);
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            // OK only closes the alert; tapping the row again reloads the still-pending records
            // and starts the chain over.
            AlertDialog.Builder alert = new AlertDialog.Builder(mFragment.getContext());
            alert.setTitle("Data Retrieval Failed");
            alert.setMessage("Failed to settle all pending transaction. Please try again.");

            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            mAlertDialog = alert.show();
        }
    }

    /**
     * Second stage of the tap: builds the list of banks whose logs are merged, which here holds at
     * most the bank with ID "16", and starts IONTransactionInfoRequest at index 0.
     */
    private void initGenerateQRLog(final String date) {
        mFragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage("Checking Transaction Log...");
            }
        });
        final ArrayList<Bank> bankList = new ArrayList<Bank>();
        // If no bank with this ID is stored the list stays empty and IONTransactionInfoRequest
        // finishes at once with success, so the report opens without a log update.
        Bank boostBank = new Bank(getActivity().getApplicationContext()).selectBankById("16");
        if (boostBank != null) {
            bankList.add(boostBank);
        }
        IONTransactionInfoRequest(bankList, 0, date);
    }

    /**
     * Merges one bank's remote transaction log into local storage and then calls itself with the
     * next index; after the last bank it opens the report. Only bank ID "16" is handled, any other
     * ID fails the stage, and a pending sale left after the merge stops it with the pending alert.
     */
    private void IONTransactionInfoRequest(final ArrayList<Bank> bankList, final int pos, final String date) {
        // pos equal to the list size means every bank was processed, so the report opens.
        if (pos >= bankList.size()) {
            processGenerateQRLog(true, date);
            return;
        }
        final Bank bankObj = bankList.get(pos);
        final int newPos = pos + 1;

        // A null entry fails the stage with the log alert.
        if (bankObj == null) {
            processGenerateQRLog(false, date);
            return;
        }

        if (bankObj.getBankId().equals("16")) {
            // Held in single-element arrays and read back as message[0] and urlLink[0], including
            // from the Runnable that sets the dialog text.
            final String[] message = {"Updating Boost Log..."};
            final String[] urlLink = {new CustomUrl(getActivity().getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.boostTransactionInfoRequestURL)};
            mFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mProgressDialog.setMessage(message[0]);
                }
            });
            Merchant merchant = new Merchant(getActivity().getApplicationContext());
            // The first merchant record supplies the terminal ID for the request; without it the
            // stage fails before any call is made.
            if (merchant == null || merchant.getMerchantData() == null || merchant.getMerchantData().get(0) == null) {
                processGenerateQRLog(false, date);
                return;
            }
            final Merchant merchantObj = new Merchant(getActivity().getApplicationContext()).getMerchantData().get(0);
            ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getActivity()).getAllSystemSetting();

            int period;

            // The day count sent as days comes from the first system setting's delete-log period,
            // or 15 when no setting is stored.
            if (systemSettingArrayList.size() > 0) {
                period = systemSettingArrayList.get(0).getDelete_log_period();
            } else {
                period = 15;
            }
            Log.i(TAG, "URL is " + urlLink[0]);
            // A missing or blank log URL fails the stage without a network call.
            if (urlLink[0] == null || urlLink[0].trim().isEmpty()) {
                processGenerateQRLog(false, date);
                return;
            }
            JsonObject jsonObj = new JsonObject();
            if (bankObj.getBankId().equals("16")) {
                // Highest stored mTrxId for this type; it is sent as mastertrxid and also bounds
                // which local records are tallied below.
                final int latestMtrxid = new MasterTrans(getActivity().getApplicationContext()).getLatestMtrxId(MasterTrans.TRAN_NAME_TYPE_BOOST);
                jsonObj.addProperty("mpaymid", bankObj.getMdexMid());
                jsonObj.addProperty("mastertrxid", String.valueOf(latestMtrxid));
                jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
                jsonObj.addProperty("days", String.valueOf(period));
                // Tallies local records of this type with IDs up to latestMtrxid. Sub type "00"
                // records count by response code: 00 as success, FF as failed, XX as pending,
                // anything else not at all. Any other sub type adds one to successSaleCount and,
                // when its code is 00, one to successVoidCount. Example: an approved sale, a
                // pending sale and an approved void give success 2, failed 0, pending 1, void 1.
                List<MasterTrans> transList = new MasterTrans(getActivity().getApplicationContext()).getAllTransactionByType(MasterTrans.TRAN_NAME_TYPE_BOOST);
                int successSaleCount = 0, failedSaleCount = 0, pendingSaleCount = 0, successVoidCount = 0;
                for (MasterTrans tranData : transList) {
                    // mTrxId is compared as an int, so every stored ID of this type has to be a
                    // plain decimal number for the tally to complete; Integer.parseInt throws
                    // otherwise.
                    if (Integer.parseInt(tranData.getmTrxId()) <= latestMtrxid) {
                        if (tranData.getSubType().equals("00")) {
                            if (tranData.getResponseCode().equals("00"))
                                successSaleCount++;
                            else if (tranData.getResponseCode().equals("FF"))
                                failedSaleCount++;
                            else if (tranData.getResponseCode().equals("XX"))
                                pendingSaleCount++;
                        } else {
                            successSaleCount++;
                            if (tranData.getResponseCode().equals("00"))
                                successVoidCount++;
                        }
                    }
                }
                // All four counts, like the other fields, go out as JSON strings rather than
                // numbers.
                jsonObj.addProperty("success_sale_count", String.valueOf(successSaleCount));
                jsonObj.addProperty("failed_sale_count", String.valueOf(failedSaleCount));
                jsonObj.addProperty("pending_sale_count", String.valueOf(pendingSaleCount));
                jsonObj.addProperty("success_void_count", String.valueOf(successVoidCount));

            }

            Log.i(TAG, "REQUEST = " + jsonObj.toString());

            // The log request goes to the URL read above with the tallied body; the rest of the
            // stage runs in onCompleted.
            new ConnectUtil().with(getActivity()).load(urlLink[0]).setJsonObjectBody(jsonObj).asJsonObject()
                    .setCallback(new ConnectUtilCallback() {
                        @Override
                        public void onCompleted(Exception e, Object data) {
                            // A call error or empty reply fails the stage and shows the log alert;
                            // nothing is merged.
                            if (e != null) {
                                e.printStackTrace();
                                processGenerateQRLog(false, date);
                            } else if (data == null) {
                                processGenerateQRLog(false, date);
                            } else {
                                JsonObject result = (JsonObject) data;
                                Log.i(TAG, "RESULT = " + result.toString());
                                if (bankObj.getBankId().equals("16")) {
                                    // A reply without response_code, or with any code but "00",
                                    // fails the stage before local data is touched.
                                    if (!result.has("response_code") || !result.get("response_code").getAsString().equals("00")) {
                                        processGenerateQRLog(false, date);
                                        return;
                                    } else {
                                        // When record_sycn is false, every local record of this
                                        // type is deleted first so the server's list becomes the
                                        // whole local log; when true, the received records are
                                        // merged into what is already stored.
                                        if (!result.get("record_sycn").getAsBoolean()) {
                                            Log.i(TAG, "Delete All Boost Transaction Log");
                                            new MasterTrans(getActivity().getApplicationContext()).deleteAllTransaction(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                        }
                                        // An empty transaction_info array leaves local records as
                                        // they are and goes straight to the pending check.
                                        JsonArray trxnList = result.getAsJsonArray("transaction_info");
                                        if (trxnList.size() != 0) {
                                            Log.i(TAG, "Updating Boost Transaction Log");
                                            for (int x = 0; x < trxnList.size(); x++) {
                                                boolean isDataExisted = false;
                                                JsonObject trxnObj = trxnList.get(x).getAsJsonObject();
                                                // Records are matched by mastertrxid: an existing
                                                // row is updated in place, otherwise a new one is
                                                // filled and added.
                                                MasterTrans transObj = new MasterTrans(getActivity().getApplicationContext()).selectMasterTransById(trxnObj.get("mastertrxid").getAsString());
                                                if (transObj == null) {
                                                    transObj = new MasterTrans(getActivity().getApplicationContext());
                                                } else {
                                                    isDataExisted = true;
                                                }
                                                // Fields the remote log does not carry get fixed
                                                // values: tran ID and origin ID "000000", and the
                                                // trace number copies mastertrxid.
                                                transObj.setTranId("000000");
                                                transObj.setTraceNo(trxnObj.get("mastertrxid").getAsString());
                                                transObj.setmTrxId(trxnObj.get("mastertrxid").getAsString());
                                                transObj.setAmount(trxnObj.get("transaction_amount").getAsDouble());
                                                // Maps the remote status to a local response code:
                                                // success to 00 with reference numbers and customer
                                                // tag, fail to FF, and pending or any other value to
                                                // XX, which the pending check after the loop looks
                                                // for.
                                                String mpayTranStatus = trxnObj.get("mpay_transaction_status").getAsString();
                                                if (mpayTranStatus.equals("success")) {
                                                    transObj.setResponseCode("00");
                                                    transObj.setResponseMessage("Approved");
                                                    transObj.setRefNo(trxnObj.get("boost_ref_num").getAsString());
                                                    transObj.setVoidRefNo(trxnObj.get("void_boost_ref_num").getAsString());
                                                    // Timestamps are expected as
                                                    // "yyyy-MM-dd'T'HH:mm:ss"; a value that fails to
                                                    // parse leaves the sale time null.
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                    Date convertedDate = null, voidConvertedDate = null;
                                                    try {
                                                        convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                    } catch (Exception e1) {

                                                    }
                                                    // The void time is parsed only when the void
                                                    // timestamp string is non-empty; an unparsable one
                                                    // is stored as null.
                                                    if (!trxnObj.get("void_boost_transaction_time").getAsString().isEmpty()) {
                                                        try {
                                                            voidConvertedDate = dateFormat.parse(trxnObj.get("void_boost_transaction_time").getAsString());
                                                        } catch (Exception e1) {
                                                        }
                                                        transObj.setVoidDateTime(voidConvertedDate);
                                                    }
                                                    transObj.setSaleDateTime(convertedDate);
                                                    // Only successful records get the customer tag,
                                                    // reference numbers and void time; failed and
                                                    // pending ones get just the code and sale time.
                                                    transObj.setUserAccTag(trxnObj.get("customer_last4digit_msisdn").getAsString());
                                                } else if (mpayTranStatus.equals("fail")) {
                                                    transObj.setResponseCode("FF");
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                    Date convertedDate = null;
                                                    try {
                                                        convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                    } catch (Exception e1) {

                                                    }
                                                    transObj.setSaleDateTime(convertedDate);
                                                } else if (mpayTranStatus.equals("pending")) {
                                                    transObj.setResponseCode("XX");
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                    Date convertedDate = null;
                                                    try {
                                                        convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                    } catch (Exception e1) {

                                                    }
                                                    transObj.setSaleDateTime(convertedDate);
                                                } else {
                                                    transObj.setResponseCode("XX");
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                    Date convertedDate = null;
                                                    try {
                                                        convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                    } catch (Exception e1) {

                                                    }
                                                    transObj.setSaleDateTime(convertedDate);
                                                }

                                                // PAYMENT becomes a 0200/00 sale and VOID a 0200/02
                                                // void; any other type fails the whole stage at this
                                                // record, after earlier records in the array have
                                                // already been saved.
                                                if (trxnObj.get("transaction_type").getAsString().equals("PAYMENT")) {
                                                    transObj.setTranTypeString("Boost-Sale");
                                                    transObj.setTranType("0200");
                                                    transObj.setSubType("00");
                                                } else if (trxnObj.get("transaction_type").getAsString().equals("VOID")) {
                                                    transObj.setTranTypeString("Boost-Void");
                                                    transObj.setTranType("0200");
                                                    transObj.setSubType("02");
                                                } else {
                                                    processGenerateQRLog(false, date);
                                                    return;
                                                }
                                                // Marks the record with TRAN_NAME_TYPE_BOOST and
                                                // read mode "07"; that type is also what the tally
                                                // and the pending check select on.
                                                transObj.setAppLabel("Boost");
                                                transObj.setOriginId("000000");
                                                transObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                                transObj.setReadMode("07");

                                                // isDataExisted, set when the lookup found a row,
                                                // decides between update and insert.
                                                if (isDataExisted) {
                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(transObj);
                                                } else {
                                                    new MasterTrans(getActivity().getApplicationContext()).addMasterTransData(transObj);
                                                }
                                            }
                                        }


                                        // After the merge, any local sale (sub type 00) of this
                                        // type still at XX stops the report with the pending
                                        // alert; voids are not checked.
                                        if (bankObj.getBankId().equals("16")) {
                                            List<MasterTrans> transList = new MasterTrans(getActivity().getApplicationContext()).getAllTransactionByType(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                            boolean isPendingExisted = false;
                                            for (MasterTrans tranData : transList) {
                                                if (tranData.getSubType().equals("00")) {
                                                    if (tranData.getResponseCode().equals("XX")) {
                                                        isPendingExisted = true;
                                                        // One pending sale is enough, so the scan stops at
                                                        // the first match.
                                                        break;
                                                    }
                                                }
                                            }
                                            if (isPendingExisted) {
                                                failGenerateQRLogPendingResult();
                                            } else {
                                                // No pending sale left: continue with the next bank,
                                                // which ends the stage when this was the last one.
                                                IONTransactionInfoRequest(bankList, newPos, date);
                                            }
                                            return;
                                        }
                                    }
                                } else {
                                    processGenerateQRLog(false, date);
                                }
                            }
                        }
                    }).execute();

        } else {
            // Banks other than ID "16" have no log request here and fail the stage.
            processGenerateQRLog(false, date);
        }
    }

    /**
     * Ends the tap chain: success closes the progress dialog and opens DailyReport for the tapped
     * day, failure closes it and shows the log alert.
     */
    private void processGenerateQRLog(boolean isProcessed, String date) {
        if (isProcessed) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Intent intent = new Intent(mFragment.getContext(), DailyReport.class);
            // The date goes in the "d-M-yyyy" form taken from the summary row, under the
            // reportDate extra.
            intent.putExtra("reportDate", date);
            startActivity(intent);
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(mFragment.getContext());
            alert.setTitle("Update Log Failed");
            alert.setMessage("Failed to update log. Please try again.");

            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            mAlertDialog = alert.show();
        }
    }

    /**
     * Shown when pending sales remain after the log merge; it uses the same title and message as
     * the query-chain failure in processSettlementPendingResult.
     */
    private void failGenerateQRLogPendingResult() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mFragment.getContext());
        alert.setTitle("Data Retrieval Failed");
        alert.setMessage("Failed to settle all pending transaction. Please try again.");

        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        mAlertDialog = alert.show();
    }

    /**
     * Display summary according to the latest refresh date
     */
    private HashMap<String, String> displayCurrentWeek() {
        // Builds the flat map read by initSummaryView. Starting from now, it steps back one day
        // per pass for seven passes and stores, for each pass index n, dateN, dayN, isTodayN,
        // salesN and countN, plus the seven-day total.
        HashMap<String, String> hashDate = new HashMap<String, String>();
        Calendar calendar = null;
        double sumAmount, total;
        int j; //iterator

        // Day and month are written without zero padding; this string is both shown in the row and
        // passed on when the row is tapped.
        final DateFormat format = new SimpleDateFormat("d-M-yyyy");
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        String[] days = new String[7];

        total = 0.00;
        int dayCounter = 0;
        int count;
        while (dayCounter < 7) {
            count = 0;
            days[dayCounter] = format.format(calendar.getTime());
            hashDate.put("date" + dayCounter, days[dayCounter]);
            // Short weekday name in US English, independent of the device language.
            hashDate.put("day" + dayCounter, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));

            if (isToday(calendar.getTime())) {
                hashDate.put("isToday" + dayCounter, "true");
            } else {
                hashDate.put("isToday" + dayCounter, "false");
            }

            sumAmount = 0.00;

            // isBefore is true for today and earlier days; a day for which it is false gets a
            // blank sales value and count 0.
            if (isBefore(calendar.getTime())) {
                Log.i("", "isbefore: " + calendar.getTime());

                if (tranList != null) {
                    tranList.clear();
                }
                // Reloads every approved ("00") record for each day and filters by day below, so a
                // record updated in the query chain counts only once it is saved with 00.
                tranList = new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("00");

                tranObj = new MasterTrans(getActivity().getApplicationContext());

                if (!tranList.isEmpty()) {
                    j = 0;
                    while (j < tranList.size()) {
                        tranObj = tranList.get(j);
                        if (tranObj.getTranNameType() != MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER)
                            if (isSameDay(tranObj.getSaleDateTime(), calendar.getTime())) {
                                // Counting rules, checked in this order: a 0200/00 sale adds 1 to
                                // count and its amount to sales; an MBBORS 0200 with sub type 01,
                                // 22 or 43 does the same, while other MBBORS 0200 records only
                                // count 1; a remaining 2200 or void (0200/02, 0200/42, 0400/00)
                                // counts 2 with no amount; a 0200/32 refund counts 1 and subtracts
                                // its amount. Example: sales of 10.00 and 5.50 and a 2.00 refund
                                // give count 3 and sales 13.50.
                                if (tranObj.getTranType().equalsIgnoreCase("0200")
                                        && tranObj.getSubType().equalsIgnoreCase("00")) {
                                    count++;
                                    sumAmount += tranObj.getAmount();
                                } else if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS && tranObj.getTranType().equalsIgnoreCase("0200")) {
                                    if (tranObj.getSubType().equalsIgnoreCase("01") || tranObj.getSubType().equalsIgnoreCase("22") || tranObj.getSubType().equalsIgnoreCase("43")) {
                                        count++;
                                        sumAmount += tranObj.getAmount();
                                    } else
                                        count++;

                                } else if (tranObj.getTranType().equalsIgnoreCase("2200")) {
                                    count += 2;
                                } else if ((tranObj.getTranType().equals("0200") && (tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42")))
                                        || (tranObj.getTranType().equals("0400") && tranObj.getSubType().equals("00"))) {
                                    count += 2;
                                } else if ((tranObj.getTranType().equals("0200") && tranObj.getSubType().equals("32"))) {
                                    count++;
                                    sumAmount -= tranObj.getAmount();
                                }
                            }
                        j++;
                    }
                }
                // Two-decimal formatting uses the default locale, so the decimal separator follows
                // the device setting; only today and earlier days add to total.
                hashDate.put("sales" + dayCounter, String.format("%.2f", sumAmount));
                total += sumAmount;
            } else {
                hashDate.put("sales" + dayCounter, "");
            }

            //Move to the previous day
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            // The calendar has already moved back a day, but count still belongs to the day just
            // processed.
            hashDate.put("count" + dayCounter, Integer.toString(count));
            dayCounter++;

        }
        // Sum of the salesN values, formatted the same way.
        hashDate.put("total", String.format("%.2f", total));

        return hashDate;
    }

    /**
     * Turns a voided record back into what it voided after a void query comes back rejected: sub
     * type 02 becomes a 0200/00 sale and 42 becomes a 0200/32 refund. A 0400/00 record matches
     * neither case and keeps its codes; the callers set response code 00 before calling this.
     */
    private void resetVoidToDefault() {
        if (tranObj.getSubType().equals("02")) {
            tranObj.setTranType("0200");
            tranObj.setSubType("00");
        } else if (tranObj.getSubType().equals("42")) {
            tranObj.setTranType("0200");
            tranObj.setSubType("32");
        }
    }

    /**
     * Only checks that the reply has response_code and passes it to proceedGeneralQueryResponse; a
     * reply without it stops the chain with the failure alert.
     */
    private void processQueryResponse(JsonObject result, ArrayList<MasterTrans> tranList, int pos, String date) {
        Log.i(TAG, "RESPONSE: " + result.toString());
        if (result.has("response_code")) {
            proceedGeneralQueryResponse(result, tranList, pos, date);
        } else {
            processSettlementPendingResult(false, date);
            return;
        }
    }

    /**
     * Applies a query reply to tranObj and continues the chain. Code 00 marks it approved and
     * copies the reply's fields, 01 stops the chain with the failure alert, and 02 or any other
     * code marks it failed, except that a void in the non-refund branch restores the original
     * record instead. Each outcome that continues posts IONQueryRequest with pos, which already
     * points at the next record.
     */
    private void proceedGeneralQueryResponse(final JsonObject result, final ArrayList<MasterTrans> tranList, final int pos, final String date) {

        if (result.has("response_code")) {

            String responseResult = result.get("response_code").getAsString();

            if (isRefundTran) {

                if (responseResult.equals("00")) {
                    // A record already stored as 00 is not rewritten; the chain simply moves on.
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {
                        // Only fields present in the reply are copied, so absent ones keep their
                        // stored values; the record is then saved by updateMasterTransData.
                        tranObj.setResponseCode("00");
                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }
                        tranObj.setSaleDateTime(trans_date);

                        if (result.has("bank_mid")) {
                            tranObj.setMerchantId(result.get("bank_mid").getAsString());
                        }

                        if (result.has("bank_tid")) {
                            tranObj.setTerminalId(result.get("bank_tid").getAsString());
                        }

                        if (result.has("merchant_name")) {
                            tranObj.setMerchantName(result.get("merchant_name").getAsString());
                        }

                        if (result.has("transaction_type")) {
                            tranObj.setTranTypeString(result.get("transaction_type").getAsString());
                        }

                        if (result.has("channel")) {
                            tranObj.setTransChannel(result.get("channel").getAsString());
                        }

                        if (result.has("account")) {
                            tranObj.setUserAccID(result.get("account").getAsString());
                        }

                        if (result.has("amount1")) {
                            tranObj.setTranAmount1(result.get("amount1").getAsString());
                        }

                        if (result.has("amount2")) {
                            tranObj.setTranAmount2(result.get("amount2").getAsString());
                        }

                        if (result.has("currency1")) {
                            tranObj.setTranCurrency1(result.get("currency1").getAsString());
                        }

                        if (result.has("currency2")) {
                            tranObj.setTranCurrency2(result.get("currency2").getAsString());
                        }

                        if (result.has("rate1")) {
                            tranObj.setExchangeRate1(result.get("rate1").getAsString());
                        }

                        if (result.has("transaction_id")) {
                            tranObj.setRefNo(result.get("transaction_id").getAsString());
                        }

                        if (result.has("ori_transaction_id")) {
                            tranObj.setVoidRefNo(result.get("ori_transaction_id").getAsString());
                        }


                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }

                } else if (responseResult.equals("01")) {
                    // Code 01 stops the whole chain: the remaining records are not queried and the
                    // report does not open.
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("02")) {
                    String strResponseMessage = "TRANSACTION FAILED";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }

                    // Code 02 marks the refund failed with the reply's response_message in upper
                    // case, or TRANSACTION FAILED when there is none.
                    tranObj.setResponseCode("FF");
                    tranObj.setResponseMessage(strResponseMessage);

                    new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else {
                    // Any other code also marks the refund failed, with VENDOR HOST ERROR as the
                    // default message.
                    String strResponseMessage = "VENDOR HOST ERROR";

                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }

                    tranObj.setResponseCode("FF");
                    tranObj.setResponseMessage(strResponseMessage);
                    new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                }
            } else {
                // Sales and voids: the 00 handling matches the refund branch, while failures
                // depend on isCancelTran.
                if (responseResult.equals("00")) {
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {
                        tranObj.setResponseCode("00");
                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }
                        tranObj.setSaleDateTime(trans_date);

                        if (result.has("bank_mid")) {
                            tranObj.setMerchantId(result.get("bank_mid").getAsString());
                        }

                        if (result.has("bank_tid")) {
                            tranObj.setTerminalId(result.get("bank_tid").getAsString());
                        }

                        if (result.has("merchant_name")) {
                            tranObj.setMerchantName(result.get("merchant_name").getAsString());
                        }

                        if (result.has("transaction_type")) {
                            tranObj.setTranTypeString(result.get("transaction_type").getAsString());
                        }

                        if (result.has("channel")) {
                            tranObj.setTransChannel(result.get("channel").getAsString());
                        }

                        if (result.has("account")) {
                            tranObj.setUserAccID(result.get("account").getAsString());
                        }

                        if (result.has("amount1")) {
                            tranObj.setTranAmount1(result.get("amount1").getAsString());
                        }

                        if (result.has("amount2")) {
                            tranObj.setTranAmount2(result.get("amount2").getAsString());
                        }

                        if (result.has("currency1")) {
                            tranObj.setTranCurrency1(result.get("currency1").getAsString());
                        }

                        if (result.has("currency2")) {
                            tranObj.setTranCurrency2(result.get("currency2").getAsString());
                        }

                        if (result.has("rate1")) {
                            tranObj.setExchangeRate1(result.get("rate1").getAsString());
                        }

                        if (result.has("transaction_id")) {
                            tranObj.setRefNo(result.get("transaction_id").getAsString());
                        }

                        if (result.has("ori_transaction_id")) {
                            tranObj.setVoidRefNo(result.get("ori_transaction_id").getAsString());
                        }

                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }

                } else if (responseResult.equals("01")) {
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("02")) {
                    String strResponseMessage = "TRANSACTION FAILED";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }

                    // A rejected void leaves the original transaction in force, so the record is
                    // stored as approved and resetVoidToDefault rewrites it to the sale or refund
                    // its sub type points to.
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                } else {
                    String strResponseMessage = "VENDOR HOST ERROR";

                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }

                    // Same rule for other error codes: a non-void record is marked failed, a void
                    // record is restored through resetVoidToDefault.
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                }
            }
        } else {
            processSettlementPendingResult(false, date);
        }
    }

    /**
     * Applies a reply whose outcome is in response_result, tagging tranObj with
     * TRAN_NAME_TYPE_WECHAT first. SUCCESS marks it approved and copies fee, currency and rate
     * fields; in-progress and error statuses stop the chain; refusal statuses mark it failed, or
     * for a void restore the original through resetVoidToDefault.
     */
    private void proceedWeChatPayQueryResponse(JsonObject result, final ArrayList<MasterTrans> tranList, final int pos, final String date) {
        tranObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_WECHAT);
        if (result.has("response_result")) {

            String responseResult = result.get("response_result").getAsString();

            if (isRefundTran) {
                // For refunds, SUCCESS approves; REFUNDCLOSE, FAILED and unlisted statuses mark it
                // failed; PROCESSING, CHANGE, MPAYFAILED, BANKERROR and SYSTEMERROR stop the
                // chain.
                if (responseResult.equals("SUCCESS")) {
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {
                        tranObj.setResponseCode("00");
                        // transaction_id is read without a has() check, unlike most fields here,
                        // so a SUCCESS reply is expected to carry it.
                        tranObj.setRefNo(result.get("transaction_id").getAsString());

                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }
                        tranObj.setSaleDateTime(trans_date);

                        if (result.has("transaction_type")) {
                            tranObj.setTranTypeString(result.get("transaction_type").getAsString());
                        }

                        if (result.has("openid")) {
                            tranObj.setUserAccID(result.get("openid").getAsString());
                        }

                        if (result.has("total_fee_MYR")) {
                            tranObj.setTranAmount1(result.get("total_fee_MYR").getAsString());
                        }

                        if (result.has("currency1")) {
                            tranObj.setTranCurrency1(result.get("currency1").getAsString());
                        }

                        if (result.has("rate_USD")) {
                            tranObj.setExchangeRate1(result.get("rate_USD").getAsString());
                        }

                        if (result.has("total_fee_USD")) {
                            tranObj.setTranAmount2(result.get("total_fee_USD").getAsString());
                        }

                        if (result.has("currency2")) {
                            tranObj.setTranCurrency2(result.get("currency2").getAsString());
                        }

                        if (result.has("rate_CNY")) {
                            tranObj.setExchangeRate2(result.get("rate_CNY").getAsString());
                        }

                        if (result.has("total_fee_CNY")) {
                            tranObj.setTranAmount3(result.get("total_fee_CNY").getAsString());
                        }

                        if (result.has("currency3")) {
                            tranObj.setTranCurrency3(result.get("currency3").getAsString());
                        }

                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }

                } else if (responseResult.equals("PROCESSING")) {
                    // These statuses stop the chain with the failure alert and leave the refund
                    // pending.
                    processSettlementPendingResult(false, date);

                } else if (responseResult.equals("REFUNDCLOSE")) {
                    String strResponseMessage = "REFUNDCLOSE";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    tranObj.setResponseCode("FF");
                    tranObj.setResponseMessage(strResponseMessage);

                    new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);

                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                } else if (responseResult.equals("CHANGE")) {
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("MPAYFAILED")) {
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR")) {
                    processSettlementPendingResult(false, date);

                } else if (responseResult.equals("FAILED")) {
                    String strResponseMessage = "TRANSACTION FAILED";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    tranObj.setResponseCode("FF");
                    tranObj.setResponseMessage(strResponseMessage);

                    new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);

                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                } else {
                    String strResponseMessage = "VENDOR HOST ERROR";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    tranObj.setResponseCode("FF");
                    tranObj.setResponseMessage(strResponseMessage);

                    new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);

                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                }

            } else {
                // For sales and voids, SUCCESS approves; REFUND, NOTPAY, CLOSED, REVOKED, FAILED
                // and unlisted statuses mark a sale failed or restore a void; USERPAYING,
                // MPAYFAILED, BANKERROR and SYSTEMERROR stop the chain.
                if (responseResult.equals("SUCCESS")) {
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {
                        tranObj.setResponseCode("00");
                        tranObj.setRefNo(result.get("transaction_id").getAsString());

                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("transaction_timestamp").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }
                        tranObj.setSaleDateTime(trans_date);

                        if (result.has("transaction_type")) {
                            tranObj.setTranTypeString(result.get("transaction_type").getAsString());
                        }

                        if (result.has("openid")) {
                            tranObj.setUserAccID(result.get("openid").getAsString());
                        }

                        if (result.has("total_fee_MYR")) {
                            tranObj.setTranAmount1(result.get("total_fee_MYR").getAsString());
                        }

                        if (result.has("currency1")) {
                            tranObj.setTranCurrency1(result.get("currency1").getAsString());
                        }

                        if (result.has("rate_USD")) {
                            tranObj.setExchangeRate1(result.get("rate_USD").getAsString());
                        }

                        if (result.has("total_fee_USD")) {
                            tranObj.setTranAmount2(result.get("total_fee_USD").getAsString());
                        }

                        if (result.has("currency2")) {
                            tranObj.setTranCurrency2(result.get("currency2").getAsString());
                        }

                        if (result.has("rate_CNY")) {
                            tranObj.setExchangeRate2(result.get("rate_CNY").getAsString());
                        }

                        if (result.has("total_fee_CNY")) {
                            tranObj.setTranAmount3(result.get("total_fee_CNY").getAsString());
                        }

                        if (result.has("currency3")) {
                            tranObj.setTranCurrency3(result.get("currency3").getAsString());
                        }

                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }

                } else if (responseResult.equals("REFUND") || responseResult.equals("NOTPAY")) {
                    // REFUND or NOTPAY mark a sale failed; for a void record the original is
                    // restored instead.
                    String strResponseMessage = "TRANSACTION REFUND/NOTPAY";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else if (responseResult.equals("USERPAYING")) {
                    // USERPAYING stops the chain and leaves the record pending for the next tap.
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("CLOSED") || responseResult.equals("REVOKED")) {
                    String strResponseMessage = "TRANSACTION CLOSED/REVOKED";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else if (responseResult.equals("MPAYFAILED")) {
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("BANKERROR") || responseResult.equals("SYSTEMERROR")) {
                    processSettlementPendingResult(false, date);
                } else if (responseResult.equals("FAILED")) {
                    String strResponseMessage = "TRANSACTION FAILED";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else {
                    String strResponseMessage = "VENDOR HOST ERROR";
                    if (result.has("response_message")) {
                        strResponseMessage = result.get("response_message").getAsString().toUpperCase();
                    }
                    if (!isCancelTran) {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage(strResponseMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                }

            }

        } else {
            // A reply without response_result stops the chain with the failure alert.
            processSettlementPendingResult(false, date);
            return;
        }
    }

    /**
     * Applies a reply whose outcome is in result, flagging tranObj with setAlipay first.
     * TRADE_SUCCESS copies the buyer, rate and amount fields; TRADE_CLOSED and FAILED or FAIL mark
     * it failed or restore a void; Waiting Alipay and unknown values stop the chain.
     */
    private void proceedAlipayQueryResponse(JsonObject result, final ArrayList<MasterTrans> tranList, final int pos, final String date) {

        tranObj.setAlipay(true);

        if (result.has("result")) {
            String responseResult = result.get("result").getAsString();

            if (isRefundTran) {

                if (responseResult.equals("TRADE_SUCCESS")) {
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {

                        // The pay time falls back to the stored sale time when it is missing or
                        // fails to parse.
                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }
                        tranObj.setResponseCode("00");
                        // These five fields are read without has() checks, so a TRADE_SUCCESS
                        // reply has to include all of them.
                        tranObj.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
                        tranObj.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
                        tranObj.setExchangeRate1(result.get("exchange_rate").getAsString());
                        tranObj.setTranAmount1(result.get("trans_amount_cny").getAsString());
                        tranObj.setRefNo(result.get("alipay_trans_id").getAsString());
                        tranObj.setSaleDateTime(trans_date);

                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }

                } else if (responseResult.equals("TRADE_CLOSED")) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (isCancelTran) {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage("TRADE_CLOSED");
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else if (responseResult.equalsIgnoreCase("Waiting Alipay")) {
                    processSettlementPendingResult(false, date);

                } else if (responseResult.equals("FAILED") || responseResult.equals("FAIL")) {
                    tranObj.setResponseCode("FF");
                    String errMessage;
                    if (result.has("error_msg")) {
                        // error_msg is taken through toString, which keeps the JSON quotes, so the
                        // quotes are stripped and underscores turned into spaces: a value written
                        // as "X_Y" becomes X Y.
                        errMessage = result.get("error_msg").toString()
                                .replace("_", " ")
                                .replace("\"", "");
                    } else {
                        errMessage = "ALIPAY HOST ERROR";
                    }
                    if (isCancelTran) {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseMessage(errMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }
                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });

                } else {
                    processSettlementPendingResult(false, date);
                }

            } else {
                // The sale and void branch applies the same mapping as the refund branch above.
                if (responseResult.equals("TRADE_SUCCESS")) {
                    if (tranObj.getResponseCode().equals("00")) {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    } else {
                        Date trans_date;
                        try {
                            trans_date = generalQuerySDF.parse(result.get("alipay_pay_time").getAsString());
                        } catch (Exception e1) {
                            trans_date = tranObj.getSaleDateTime();
                        }

                        tranObj.setResponseCode("00");
                        tranObj.setUserAccTag(result.get("alipay_buyer_login_id").getAsString());
                        tranObj.setUserAccID(result.get("alipay_buyer_user_id").getAsString());
                        tranObj.setExchangeRate1(result.get("exchange_rate").getAsString());
                        tranObj.setTranAmount1(result.get("trans_amount_cny").getAsString());
                        tranObj.setRefNo(result.get("alipay_trans_id").getAsString());
                        tranObj.setSaleDateTime(trans_date);

                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                IONQueryRequest(tranList, pos, date);
                            }
                        });
                    }
                } else if (responseResult.equals("TRADE_CLOSED")) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (isCancelTran) {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseCode("FF");
                        tranObj.setResponseMessage("TRADE_CLOSED");
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }

                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                } else if (responseResult.equalsIgnoreCase("Waiting Alipay")) {
                    processSettlementPendingResult(false, date);

                } else if (responseResult.equals("FAILED") || responseResult.equals("FAIL")) {
                    tranObj.setResponseCode("FF");
                    String errMessage;
                    if (result.has("error_msg")) {
                        errMessage = result.get("error_msg").toString()
                                .replace("_", " ")
                                .replace("\"", "");
                    } else {
                        errMessage = "ALIPAY HOST ERROR";
                    }
                    if (isCancelTran) {
                        tranObj.setResponseCode("00");
                        resetVoidToDefault();
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    } else {
                        tranObj.setResponseMessage(errMessage);
                        new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
                    }

                    mFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            IONQueryRequest(tranList, pos, date);
                        }
                    });
                } else {
                    processSettlementPendingResult(false, date);
                }
            }
        } else {
            processSettlementPendingResult(false, date);
            return;
        }
    }

    /**
     * Applies a reply whose status is in response_result, matched case-insensitively. It first
     * stamps tranObj with the first merchant's terminal ID, the getMdexMid value of bank 16 and
     * read mode "08". success stores amount, reference and time as the sale or, for a void, as the
     * void; fail or failed marks a sale FF or restores a void; other statuses stop the chain.
     */
    private void proceedBoostQueryResponse(JsonObject result, final ArrayList<MasterTrans> tranList, final int pos, final String date) {
        tranObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
        Merchant merchantObj = new Merchant(getContext().getApplicationContext()).getMerchantData().get(0);
        Bank bankObj = new Bank(getContext()).selectBankById("16");
        tranObj.setTerminalId(merchantObj.getTerminalId());
        tranObj.setMerchantId(bankObj.getMdexMid());
        tranObj.setReadMode("08");
        String mpayTranStatus = result.get("response_result").getAsString();
        if (mpayTranStatus.equalsIgnoreCase("success")) {
            tranObj.setResponseCode("00");
            tranObj.setResponseMessage("Approved");
            tranObj.setAmount(result.get("transaction_amount").getAsDouble());
            if (isCancelTran) {
                tranObj.setTranTypeString("Boost-Void");
                tranObj.setVoidRefNo(result.get("boost_ref_num").getAsString());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date voidConvertedDate = null;
                try {
                    voidConvertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
                } catch (Exception e1) {
                    // An unparsable time falls back to the stored sale time, which for a void is
                    // then stored as the void time.
                    voidConvertedDate = tranObj.getSaleDateTime();
                }
                tranObj.setVoidDateTime(voidConvertedDate);
            } else {
                tranObj.setTranTypeString("Boost-Sale");
                tranObj.setRefNo(result.get("boost_ref_num").getAsString());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date convertedDate = null;
                try {
                    convertedDate = dateFormat.parse(result.get("boost_transaction_time").getAsString());
                } catch (Exception e1) {
                    convertedDate = tranObj.getSaleDateTime();
                }
                tranObj.setSaleDateTime(convertedDate);
            }
            // A transaction_type in the reply overrides the Boost-Sale or Boost-Void label set
            // just above.
            if (result.has("transaction_type")) {
                tranObj.setTranTypeString(result.get("transaction_type").getAsString());
            }

            tranObj.setUserAccTag(result.get("customer_last4digit_msisdn").getAsString());

            new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
            mFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    IONQueryRequest(tranList, pos, date);
                }
            });
        } else if (mpayTranStatus.equalsIgnoreCase("fail") || mpayTranStatus.equalsIgnoreCase("failed")) {
            // FF is set first and then replaced with 00 for a void record, which
            // resetVoidToDefault then rewrites to its original type.
            tranObj.setResponseCode("FF");
            if (!isCancelTran) {
                new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
            } else {
                tranObj.setResponseCode("00");
                resetVoidToDefault();
                new MasterTrans(getContext().getApplicationContext()).updateMasterTransData(tranObj);
            }
            mFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    IONQueryRequest(tranList, pos, date);
                }
            });
        } else if (mpayTranStatus.equalsIgnoreCase("pending")) {
            // pending and unknown statuses stop the chain with the failure alert and leave the
            // record pending.
            processSettlementPendingResult(false, date);
        } else {
            processSettlementPendingResult(false, date);
        }
    }

    /**
     * Check if two dates are the same day
     *
     * @param date
     * @param date2
     * @return true if its the same day
     */
    private boolean isSameDay(Date date, Date date2) {

        // Compares both dates truncated to midnight by getZeroTimeDate, so any two times on the
        // same calendar day in the device time zone match.
        int dateMargin = getZeroTimeDate(date2).compareTo(getZeroTimeDate(date));

        if (dateMargin == 0) {
            return true;
        }

        return false;
    }

    /**
     * @return true if the date is today or earlier
     */
    private boolean isBefore(Date date) {
        // True when date falls on today or any earlier day; the time of day is ignored.
        Date currentDate = new Date();
        int dateMargin = getZeroTimeDate(currentDate).compareTo(getZeroTimeDate(date));

        if (dateMargin >= 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the date is today
     */
    private boolean isToday(Date date) {
        // True only when date falls on the current calendar day.
        Date currentDate = new Date();
        int dateMargin = getZeroTimeDate(currentDate).compareTo(getZeroTimeDate(date));

        if (dateMargin == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new Date with hour, minute, second and millisecond set to zero in the default time
     * zone, for the day comparisons above.
     */
    private static Date getZeroTimeDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Hides the soft keyboard once the view exists, using the view's window token.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Closing the soft keyboard**/
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Create invisible menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.invi_menu, menu);
    }

    /**
     * Digit lookup for hex output: index 0 to 15 gives the uppercase hex character.
     */
    final static char[] HEX_TABLE =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'A', 'B', 'C', 'D', 'E', 'F'
            };


    /**
     * Hashes the string's ISO-8859-1 bytes with the algorithm named by mdInstance and returns the
     * digest as uppercase hex; SHA-256, as used for the query checksum, yields 32 bytes and so 64
     * characters.
     */
    public static String genSecureHash(String mdInstance, String originalString) {
        byte[] ba = null;

        try {
            MessageDigest md = MessageDigest.getInstance(mdInstance);
            ba = md.digest(originalString.getBytes("ISO-8859-1"));
        } catch (Exception e) {
        }
        return hex(ba);
    }

    /**
     * Writes two characters per byte, high nibble first, into a buffer sized exactly twice the
     * input length.
     */
    static String hex(byte input[]) {

        StringBuffer sb = new StringBuffer(input.length * 2);

        for (int i = 0; i < input.length; i++) {


            // The shift keeps the sign of negative bytes and the 0x0F mask removes it: byte 0xAF
            // is -81, -81 >> 4 is -6, and -6 & 0x0F is 10, giving A; -81 & 0x0F is 15, giving F.
            sb.append(HEX_TABLE[((input[i] >> 4) & 0x0F)]);
            sb.append(HEX_TABLE[(input[i] & 0x0F)]);
        }
        return sb.toString();
    }
}

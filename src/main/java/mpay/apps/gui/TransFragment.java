/*
 * Shows the stored payment records in a searchable, pull-to-refresh list that a segmented control
 * splits into general transactions, PayText invoices and voucher-type records. fetchtranList and
 * refreshPayTextList each read records from the MasterTrans store by response code, keep those
 * matching currentLogType, sort them newest first and bind them to a new TranListAdapter; pending
 * PayText invoices are queried on a web service and updated from hash-checked replies. Creating
 * the view prunes records older than the configured period, then a delayed checkTransactions pass
 * drains bankCheckList one request at a time behind a progress dialog. tranList, tempList and
 * searchList hold the filtered, shown and matched records.
 */
package mpay.apps.gui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import mpay.apps.guiadapter.TranListAdapter;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.SearchSegment;
import mpay.apps.mpayconnect.TransactionDetail;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SystemSetting;
import mpay.apps.paytext.PayTextHash;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.urlconnect.ResponseCodeNotOKException;
import mpay.apps.util.Util;

public class TransFragment extends MasterFragment
{

    private ListView listView;
    /**
     * Replaced by a new TranListAdapter on every rebuild and on a search with matches. The
     * listeners in onCreateView call notifyDataSetChanged on this field after fetchtranList, so
     * the call reaches the adapter that fetchtranList has just bound, not the one created in
     * onCreateView.
     */
    private TranListAdapter adapter;
    private TextView txtTitle;
    /**
     * Picks which field a search in the transaction view compares: trace number, card number or
     * approval code. It is made visible only while the search box has focus and currentLogType is
     * TYPE_TRANSACTION; any other log type keeps it hidden.
     */
    private SearchSegment searchSegment;
    /**
     * Chooses currentLogType. Its listener resets the query and reloads the list; the whole
     * control is hidden when neither the voucher nor the PayText choice applies to this terminal.
     */
    private SearchSegment logTypeSegement;
    private RadioButton radioBtnCardNo, radioBtnTraceNo, radioBtnApprCode, radioBtnTransaction, radioBtnPayText,  radioBtnVoucher;
    /**
     * Records that passed the log-type filter, sorted, as built by fetchtranList. searchtranList
     * matches against this list, so a search only looks at records of the current view.
     * fetchtranList assigns it a new list read from the store rather than refilling the old one.
     */
    private ArrayList<MasterTrans> tranList = new ArrayList<MasterTrans>();

    /**
     * Scratch reference reassigned for each record inside deleteExpiredTransaction; no other
     * method reads it.
     */
    MasterTrans tranObj;
    /**
     * Records the adapter shows after fetchtranList or searchtranList: either every record of
     * tranList or just the search matches. The list object is cleared and refilled, never
     * reassigned, and the click handler indexes into it by list position.
     */
    private ArrayList<MasterTrans> tempList = new ArrayList<MasterTrans>();
    /**
     * Matches collected by the last searchtranList call; cleared at the start of each search.
     */
    private ArrayList<MasterTrans> searchList = new ArrayList<MasterTrans>();
    SearchView searchView;

    /**
     * Set by newInstance to the most recently created fragment; static, so it outlives any one
     * view.
     */
    private static TransFragment mFragment;
    private static final String TAG = TransFragment.class.getName();
    /**
     * Compared with Bank.getBankId() to pick the Boost request, its URL and its failure message; a
     * bank with any other id fails the sync at once.
     */
    private final static String BOOST = "16";

    private RefreshLayout refreshLayout;
    private ArrayList<String> tranNameArray;
    private ProgressDialog mProgress;
    /**
     * Set true at the start of each sync pass and false by updateTransactionLogFailed. When the
     * bank stack empties, the pending QR detail screen opens only if this is still true, so one
     * failed bank in a pass suppresses it.
     */
    private boolean updateSuccess = false;
    /**
     * Banks awaiting a transaction-log sync. A Stack pops in last-in, first-out order, so banks
     * pushed later are synced first; a new stack is made by each checkTransactions call.
     */
    private Stack<Bank> bankCheckList;

    /**
     * Read by the filters in fetchtranList and refreshPayTextList, by searchtranList to choose the
     * field compared for the trace-number option, and by the focus listener that shows or hides
     * searchSegment. Starts as the general transaction view.
     */
    private LogType currentLogType = LogType.TYPE_TRANSACTION;

    /**
     * Parses the tranDate field of a successful PayText reply, with date, time and milliseconds; a
     * reply that does not fit this pattern falls back to the record's sale time.
     */
    private SimpleDateFormat generalQuerySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Records built by refreshPayTextList, kept apart from tranList; the pull-to-refresh path
     * binds the adapter to payTextTempList, a copy of this list.
     */
    private ArrayList<MasterTrans> payTextTranList = new ArrayList<MasterTrans>();
    private ArrayList<MasterTrans> payTextTempList = new ArrayList<MasterTrans>();
    /**
     * Completed records of refreshPayTextList; the list is rebound when counter equals total.
     */
    private int counter = 0;
    /**
     * Number of completions the current refreshPayTextList branch waits for: the size of the list
     * its loop walks. Reset, together with counter, at the start of each branch.
     */
    private int total = 0;

    /**
     * Creates a new fragment and stores it in mFragment; the text argument is not read.
     */
    public static Fragment newInstance(String text) {
        mFragment = new TransFragment();
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {

        // Locks the activity to the orientation chosen by the boolean resource R.bool.landscape,
        // so resource qualifiers can give different devices different orientations for this
        // screen.
        if(getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final View v = inflater.inflate(R.layout.tran_list, null);
        // Needed for onCreateOptionsMenu to be called, which inflates invi_menu into the action
        // bar.
        this.setHasOptionsMenu(true);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("Transaction Logs");
        actionBar.setIcon(null);

        listView = (ListView) v.findViewById(R.id.tranListView);
        searchView = (SearchView) v.findViewById(R.id.tranSearchBar);

        // Closing the search box discards any search result: the list is rebuilt from the store
        // for the current log type.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                fetchtranList();
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        // The close button belongs to the platform SearchView layout, so it is looked up by its
        // framework id name to replace its default click behaviour with the one below.
        int searchCloseButtonId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);

        // With text in the box, the click clears the query without submitting it, drops focus,
        // toggles the iconified state and reloads the full list, undoing a search. With an empty
        // box it only toggles between expanded and collapsed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!searchView.getQuery().toString().isEmpty())
                {
                    searchView.setQuery("", false);
                    searchView.clearFocus();

                    if (searchView.isIconified()) {
                        searchView.setIconified(false);
                    } else {
                        searchView.setIconified(true);
                    }

                    fetchtranList();
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    if (searchView.isIconified()) {
                        searchView.setIconified(false);
                    } else {
                        searchView.setIconified(true);
                    }

                }
            }
        });

        // A tap on the search view itself toggles between the expanded box and the collapsed icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(searchView.isIconified())
                {
                    searchView.setIconified(false);
                }
                else
                {
                    searchView.setIconified(true);
                }

            }
        });

        // The search-field choice makes sense only in the general transaction view, so the segment
        // appears on focus there and is hidden on focus loss; in the PayText and voucher views it
        // is hidden whatever the focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(currentLogType.equals(LogType.TYPE_TRANSACTION))
                {
                    if(hasFocus)
                    {
                        if(searchSegment.getVisibility() == View.GONE)
                        {
                            searchSegment.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        searchSegment.setVisibility(View.GONE);
                    }
                }
                else
                {
                    searchSegment.setVisibility(View.GONE);
                }
            }
        });

        // Typing only logs the text; filtering happens in onQueryTextSubmit, and searchtranList
        // reads the query from searchView rather than from the argument.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()  {
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("mpay","String: " +searchView.getQuery().toString());
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i("mpay", "String is: " + searchView.getQuery().toString());
                searchtranList();
                searchView.clearFocus();
                return true;
            }

        });


        radioBtnTraceNo = (RadioButton) v.findViewById(R.id.button_traceno);
        radioBtnCardNo = (RadioButton) v.findViewById(R.id.button_cardno);
        radioBtnApprCode = (RadioButton) v.findViewById(R.id.button_apprcode);

        radioBtnTransaction = (RadioButton) v.findViewById(R.id.button_logtype_transaction);
        radioBtnPayText = (RadioButton) v.findViewById(R.id.button_logtype_paytext);
        radioBtnVoucher = (RadioButton) v.findViewById(R.id.button_logtype_voucher);

        // Trace number is the default search field; searchtranList reads the checked state of
        // these buttons directly when a search is submitted.
        radioBtnTraceNo.setChecked(true);

        // Both extra log views start as available and are removed below when the terminal lacks
        // the matching setup.
        boolean isVoucherExist = true;
        boolean isPayTextExist = true;

        // The voucher view is offered only when the store holds a bank with id "19"; otherwise its
        // button is hidden.
        Bank bankDB = new Bank(getActivity().getApplicationContext()).selectBankById("19");

        if(bankDB == null)
        {
            isVoucherExist = false;
            radioBtnVoucher.setVisibility(View.GONE);
        }

        // Takes the first KernelConfig row; when that configuration has no PayText profile, the
        // PayText view is removed.
        KernelConfig kernelConfig = new KernelConfig(getActivity().getApplicationContext()).getConfigData().get(0);
        if(!kernelConfig.isPayTextProfileExist())
        {
            isPayTextExist = false;
            radioBtnPayText.setVisibility(View.GONE);
        }

        Log.i("isVoucherExist", "" + isVoucherExist);
        Log.i("isPayTextExist", "" + isPayTextExist);

        // With both extra views hidden only the transaction choice would remain, so the whole
        // log-type control is hidden instead.
        if(!isVoucherExist && !isPayTextExist)
        {
            v.findViewById(R.id.segment_log_type).setVisibility(View.GONE);
        }

        searchSegment = (SearchSegment) v.findViewById(R.id.segment_tran_search);
        // Only the hint changes here; the choice of field takes effect when searchtranList checks
        // which button is checked.
        searchSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID)
            {
                switch (checkID)
                {
                    case R.id.button_traceno:
                        searchView.setQueryHint("Search by Trace No");
                        break;
                    case R.id.button_cardno:
                        searchView.setQueryHint("Search by Card No");
                        break;
                    case R.id.button_apprcode:
                        searchView.setQueryHint("Search by Appr Code");
                        break;
                    default:
                        // Nothing to do
                }
            }
        });

        logTypeSegement = (SearchSegment) v.findViewById(R.id.segment_log_type);
        // currentLogType is set before fetchtranList because the filter there reads it. Each
        // branch empties the query so the list is not left showing matches from another view. The
        // transaction branch also resets the field choice to trace number and shows searchSegment
        // if the box has focus; the voucher branch searches by mTrxId and the PayText branch by
        // invoice number, matching the branches in searchtranList.
        logTypeSegement.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID)
            {
            switch (checkID)
            {
                case R.id.button_logtype_transaction:
                    currentLogType = LogType.TYPE_TRANSACTION;
                    if(searchView.hasFocus())
                    {
                        searchSegment.setVisibility(View.VISIBLE);
                    }
                    radioBtnTraceNo.setChecked(true);
                    searchView.setQueryHint("Search by Trace No");
                    searchView.setQuery("", false);
                    fetchtranList();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.button_logtype_voucher:
                    searchSegment.setVisibility(View.GONE);
                    currentLogType = LogType.TYPE_VOUCHER;
                    searchView.setQueryHint("Search by Trace No");
                    searchView.setQuery("", false);
                    fetchtranList();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.button_logtype_paytext:
                    searchSegment.setVisibility(View.GONE);
                    currentLogType = LogType.TYPE_PAYTEXT;
                    searchView.setQueryHint("Search by Invoice No");
                    searchView.setQuery("", false);
                    fetchtranList();
                    adapter.notifyDataSetChanged();

                    break;
                default:
                    // Nothing to do
            }
            }
        });

        // Bound while tempList is still empty; fetchtranList further down fills tempList and binds
        // a new adapter.
        adapter = new TranListAdapter(getActivity(), tempList);
        listView.setAdapter(adapter);

        // Opens the detail screen for the tapped row, read from tempList at the same position.
        // Every handled kind passes mTrxId under "traceNo" except PayText, which passes the
        // invoice number under "invoiceNo".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intent = new Intent(getActivity(),
                        TransactionDetail.class);

                // Positive name types each pick a branch; a positive type not listed here starts
                // the detail screen with no extra at all.
                if(tempList.get(position).getTranNameType() > 0)
                {
                    if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_BOOST)
                    {
                        Log.i(TAG, "boost mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_WECHAT)
                    {
                        Log.i(TAG, "wechat mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER)
                    {
                        Log.i(TAG, "mpay voucher mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT)
                    {
                        Log.i(TAG, "paytext invoiceNo is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("invoiceNo", tempList.get(position).getInvoiceNo());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY)
                    {
                        Log.i(TAG, "mpay loyalty mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD)
                    {
                        Log.i(TAG, "mpay gift mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS)
                    {
                        Log.i(TAG, "MBBORS mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_TNG)
                    {
                        Log.i(TAG, "TNG mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBQRPAY)
                    {
                        Log.i(TAG, "MBBQRPAY mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GRABPAY)
                    {
                        Log.i(TAG, "GrabPay mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                    else if(tempList.get(position).getTranNameType() == MasterTrans.TRAN_NAME_TYPE_SARAWAKPAY)
                    {
                        Log.i(TAG, "SarawakPay mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                        intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                    }
                }
                else if (tempList.get(position).isAlipay())
                {
                    Log.i(TAG, "alipay mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                    intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                }
                else
                {
                    Log.i(TAG, "other mtrxID is " +tempList.get(position).getmTrxId() + " with position " + position);
                    intent.putExtra("traceNo", tempList.get(position).getmTrxId());
                }

                startActivity(intent);

            }

        });

        // Pull-down runs refreshPayTextList, and load-more is turned off, so the footer never
        // starts a load.
        refreshLayout = (RefreshLayout)v.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity().getApplicationContext()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity().getApplicationContext()));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Runs for every log type, not just PayText: refreshPayTextList filters by
                // currentLogType and calls finishRefresh itself once its work ends.
                refreshPayTextList();
            }
        });
        refreshLayout.setEnableLoadMore(false);

        // Get Log Period
        ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getActivity()).getAllSystemSetting();
        // Retention in days comes from the first SystemSetting row, with 15 when there are no
        // rows. With 15, a record whose sale time is 16 whole days back is deleted; one 15 days
        // and 23 hours back is kept.
        int period;
        if (systemSettingArrayList.size() > 0){
            Log.e("LoginActivity", "Delete log saved with value = " + systemSettingArrayList.get(0).getDelete_log_period());
            period =  systemSettingArrayList.get(0).getDelete_log_period();
        } else
            period = 15;
        // Pruning runs before the first fetch so expired records never reach the list.
        deleteExpiredTransaction(period);

        fetchtranList();
        adapter.notifyDataSetChanged();

        // The dialog goes up at once, and the Handler runs checkTransactions on this thread 1000
        // ms later; checkTransactionUpdate closes the dialog when no bank is left to sync.
        showProgress("Checking Data", "Checking Data...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTransactions();
            }
        }, 1000);

        return v;

    }

    /**
     * Closes any progress dialog when the fragment leaves its activity, so it does not stay on
     * screen after this view is gone.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        hideProgress();
    }

    /**
     * Starts a sync pass: a fresh bank stack, updateSuccess set to true, then
     * checkTransactionUpdate, which drains the stack and closes the progress dialog once it is
     * empty.
     */
    private void checkTransactions()
    {
        Log.i(TAG,"checkTransactions");

        // A new stack drops any banks left from an earlier pass that ended on a failure.
        bankCheckList = new Stack<Bank>();

        // Loads the banks that getBankData returns for the argument "A"; the loop that follows
        // pushes nothing onto bankCheckList.
        ArrayList<Bank> bankList = new Bank(getActivity().getApplicationContext()).getBankData("A");

        for (Bank bank:bankList)
        {
        }

        // Set before draining so that only a failure during this pass can clear it.
        updateSuccess = true;
        checkTransactionUpdate();
    }

    /**
     * Takes one bank off the stack per call. Each request's completion calls back in here, so at
     * most one sync is in flight. When the stack is empty, the progress dialog closes. If
     * Util.viewQRBuyerScanId is set and no update failed, the detail screen then opens once for that
     * id.
     */
    private void checkTransactionUpdate()
    {
        Log.i(TAG,"checkTransactionUpdate");

        if(!bankCheckList.isEmpty())
        {
            Log.i(TAG,"Update");
            // The popped bank is sent now; its callback, or the failure dialog's OK button, calls
            // back into this method for the next one.
            Bank bankObj = bankCheckList.pop();

            IONTransactionInfoRequest(bankObj);

        }
        else {
            Log.i(TAG,"Empty");
            hideProgress();
            // Util.viewQRBuyerScanId is cleared before startActivity, so a later pass does not
            // open the same detail screen again.
            if(Util.viewQRBuyerScanId != null && updateSuccess)
            {
                Intent intent = new Intent(getActivity(),
                        TransactionDetail.class);

                intent.putExtra("traceNo", Util.viewQRBuyerScanId);
                Util.viewQRBuyerScanId = null;
                startActivity(intent);
            }

        }

    }

    /**
     * Dismisses any current dialog right away, then builds and shows the new one through
     * runOnUiThread, which runs at once when already on the UI thread. The dialog cannot be
     * cancelled by back or outside touch; only hideProgress removes it.
     */
    private void showProgress(final String title, final String message)
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress = new ProgressDialog(getActivity());
                mProgress.setTitle(title);
                mProgress.setMessage(message);
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);
                mProgress.show();
            }
        });
    }

    /**
     * Does nothing when no dialog is held; clearing the field after dismissing makes a second call
     * a no-op.
     */
    private void hideProgress()
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Marks the pass as failed, closes the progress dialog and shows an alert whose message
     * depends on whether the bank is Boost. The pass resumes only when the user taps OK, which
     * calls checkTransactionUpdate for the next bank, so one failure pauses the drain rather than
     * ending it.
     */
    private void updateTransactionLogFailed(Bank bankObj)
    {
        updateSuccess = false;

        hideProgress();
        String message;

        if(bankObj.getBankId().equals(BOOST))
        {
            message = "Boost Update Failed. Please try again later.";
        }
        else
        {
            message = "Invalid Update Action. Please try again later.";
        }

        // set dialog message
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getActivity());
        dialog.setTitle("Transaction Log Update Failed")
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.dismiss();
                        checkTransactionUpdate();
                    }
                });
        dialog.show();
    }

    /**
     * Sends one sync request for a bank and merges the reply into the local store. Only the Boost
     * bank is handled: the request carries its merchant id, the latest stored Boost master id, the
     * terminal id, the retention days and counts of local records; the reply's records are
     * inserted or updated. Any early failure goes through updateTransactionLogFailed, whose OK
     * button continues the pass.
     */
    private void IONTransactionInfoRequest(final Bank bankObj)
    {
        String title = "Update Transaction Log";
        String message;
        String urlLink;


        // Only the Boost bank has a URL here; any other bank fails before a dialog or request is
        // made.
        if(bankObj.getBankId().equals(BOOST))
        {
            message = "Updating Boost Log...";
            urlLink = new CustomUrl(getActivity().getApplicationContext())
                    .getWebServiceUrl(CustomUrl.customUrlLinkName.boostTransactionInfoRequestURL);
        }
        else
        {
            updateTransactionLogFailed(bankObj);
            return;
        }

        // Replaces the general checking dialog with one naming the bank being updated.
        showProgress(title,message);
        final Merchant merchantObj;
        Merchant merchant = new Merchant(getActivity().getApplicationContext());
        // Merchant data must have a first row to supply the terminal id; without it the bank
        // fails.
        if(merchant == null || merchant.getMerchantData() == null || merchant.getMerchantData().get(0) == null)
        {
            updateTransactionLogFailed(bankObj);
            return;
        }else
            merchantObj = new Merchant(getActivity().getApplicationContext()).getMerchantData().get(0);

        // Get Log Period
        ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getActivity()).getAllSystemSetting();
        // Same retention rule as the pruning in onCreateView, 15 days when no setting exists; it
        // is sent as "days".
        int period;
        if (systemSettingArrayList.size() > 0){
            period =  systemSettingArrayList.get(0).getDelete_log_period();
        } else
            period = 15;

        Log.i(TAG, "URL is " +urlLink);
        // A missing or blank URL from CustomUrl fails the bank before any request is built.
        if (urlLink == null || urlLink.trim().isEmpty())
        {
            updateTransactionLogFailed(bankObj);
            return;
        }

        JsonObject jsonObj = new JsonObject();

        if(bankObj.getBankId().equals(BOOST))
        {
            // The latest stored Boost master id is sent as "mastertrxid" and also bounds which
            // local records are counted below.
            int latestMtrxid = (new MasterTrans(getActivity().getApplicationContext()).getLatestMtrxId(MasterTrans.TRAN_NAME_TYPE_BOOST));

            jsonObj.addProperty("mpaymid", bankObj.getMdexMid());
            jsonObj.addProperty("mastertrxid", String.valueOf(latestMtrxid));
            jsonObj.addProperty("mpaytid", merchantObj.getTerminalId());
            jsonObj.addProperty("days", String.valueOf(period));

            List<MasterTrans> transList = new MasterTrans(getActivity().getApplicationContext()).getAllTransactionByType(MasterTrans.TRAN_NAME_TYPE_BOOST);

            // Counts cover Boost records with an mTrxId at or below that latest id. Records with
            // sub type "00" count by response code ("00" success, "FF" failed, "XX" pending); any
            // other sub type adds to success_sale_count and, with code "00", to
            // success_void_count. Three records, sale "00", sale "FF" and a "02" record with "00",
            // give success 2, failed 1, pending 0 and void 1.
            int successSaleCount = 0;
            int successVoidCount = 0;
            int failedSaleCount = 0;
            int pendingSaleCount = 0;

            for (MasterTrans tranData:transList)
            {
                if(Integer.parseInt(tranData.getmTrxId()) <= latestMtrxid)
                {
                    if(tranData.getSubType().equals("00"))
                    {
                        if(tranData.getResponseCode().equals("00"))
                        {
                            successSaleCount++;
                        }
                        else if(tranData.getResponseCode().equals("FF"))
                        {
                            failedSaleCount++;
                        }
                        else if(tranData.getResponseCode().equals("XX"))
                        {
                            pendingSaleCount++;
                        }
                    }
                    else
                    {
                        successSaleCount++;
                        if(tranData.getResponseCode().equals("00"))
                        {
                            successVoidCount++;
                        }
                    }
                }
            }

            jsonObj.addProperty("success_sale_count", String.valueOf(successSaleCount));
            jsonObj.addProperty("failed_sale_count", String.valueOf(failedSaleCount));
            jsonObj.addProperty("pending_sale_count", String.valueOf(pendingSaleCount));
            jsonObj.addProperty("success_void_count", String.valueOf(successVoidCount));
        }

        Log.i(TAG, "REQUEST = " + jsonObj.toString());

        // The request runs through ConnectUtil, and only the callback continues the pass; until it
        // completes, no other bank is popped.
        new ConnectUtil().with (getActivity())
                .load(urlLink)
                .setJsonObjectBody(jsonObj)
                .asJsonObject()
                .setCallback(new ConnectUtilCallback()
                {

                    @Override
                    public void onCompleted(Exception e, Object data)
                    {
                        // Any transport error fails the bank and stops here; the list is not
                        // rebuilt.
                        if (e != null)
                        {
                            e.printStackTrace();

                            updateTransactionLogFailed(bankObj);

                        }
                        else
                        {
                            if (data != null)
                            {
                                JsonObject result = (JsonObject) data;
                                Log.i(TAG, "RESULT = " + result.toString());

                                if(bankObj.getBankId().equals(BOOST))
                                {
                                    // A reply is accepted only with "response_code" equal to "00";
                                    // a missing or different code fails the bank.
                                    if(result.has("response_code"))
                                    {
                                        if(result.has("response_code"))
                                        {
                                            if(result.get("response_code").getAsString().equals("00"))
                                            {
                                                // When "record_sycn" is false the reply is taken as
                                                // the whole Boost log, so every stored Boost record
                                                // is deleted first; when true the reply is merged
                                                // into what is stored.
                                                if(!result.get("record_sycn").getAsBoolean())
                                                {
                                                    Log.i(TAG, "Delete All Boost Transaction Log");
                                                    //delete all boost transaction log
                                                    new MasterTrans(getActivity().getApplicationContext()).deleteAllTransaction(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                                }

                                                // Each entry is keyed by its "mastertrxid"; an empty
                                                // array leaves the store unchanged, and the list is
                                                // still rebuilt below.
                                                JsonArray trxnList = result.getAsJsonArray("transaction_info");
                                                if(trxnList.size() != 0)
                                                {
                                                    Log.i(TAG, "Updating Boost Transaction Log");

                                                    for (int x = 0; x < trxnList.size(); x++)
                                                    {
                                                        boolean isDataExisted = false;
                                                        JsonObject trxnObj = trxnList.get(x).getAsJsonObject();

                                                        // An entry whose id is already stored updates that
                                                        // record; otherwise a new record is built and
                                                        // inserted.
                                                        MasterTrans transObj = new MasterTrans(getActivity().getApplicationContext()).selectMasterTransById(trxnObj.get("mastertrxid").getAsString());
                                                        if(transObj == null)
                                                            transObj = new MasterTrans(getActivity().getApplicationContext());
                                                        else
                                                            isDataExisted = true;

                                                        // Boost records carry fixed tran and origin ids, and
                                                        // the master id doubles as trace number and mTrxId,
                                                        // which the click handler and searches use.
                                                        transObj.setTranId("000000");
                                                        transObj.setTraceNo(trxnObj.get("mastertrxid").getAsString());
                                                        transObj.setmTrxId(trxnObj.get("mastertrxid").getAsString());
                                                        transObj.setAmount(trxnObj.get("transaction_amount").getAsDouble());

                                                        String mpayTranStatus = trxnObj.get("mpay_transaction_status").getAsString();

                                                        // "success" becomes "00" with ref numbers, times and
                                                        // the customer tag; "fail" becomes "FF" and
                                                        // "pending" becomes "XX" with only the sale time;
                                                        // any other status is stored as "XX" too. A time
                                                        // string that does not parse leaves the date null.
                                                        if(mpayTranStatus.equals("success"))
                                                        {
                                                            transObj.setResponseCode("00");
                                                            transObj.setResponseMessage("Approved");
                                                            transObj.setRefNo(trxnObj.get("boost_ref_num").getAsString());
                                                            transObj.setVoidRefNo(trxnObj.get("void_boost_ref_num").getAsString());

                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                            Date convertedDate = null;
                                                            Date voidConvertedDate = null;

                                                            try
                                                            {
                                                                convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                            }
                                                            catch (Exception e1)
                                                            {

                                                            }

                                                            // A void time is set only when the reply gives a
                                                            // non-empty one; otherwise an updated record keeps
                                                            // the void time it already had.
                                                            if(!trxnObj.get("void_boost_transaction_time").getAsString().isEmpty())
                                                            {
                                                                try
                                                                {
                                                                    voidConvertedDate = dateFormat.parse(trxnObj.get("void_boost_transaction_time").getAsString());
                                                                }
                                                                catch (Exception e1)
                                                                {

                                                                }

                                                                transObj.setVoidDateTime(voidConvertedDate);
                                                            }

                                                            transObj.setSaleDateTime(convertedDate);
                                                            transObj.setUserAccTag(trxnObj.get("customer_last4digit_msisdn").getAsString());
                                                        }
                                                        else if(mpayTranStatus.equals("fail"))
                                                        {
                                                            transObj.setResponseCode("FF");

                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                            Date convertedDate = null;

                                                            try
                                                            {
                                                                convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                            }
                                                            catch (Exception e1)
                                                            {

                                                            }

                                                            transObj.setSaleDateTime(convertedDate);
                                                        }
                                                        else if(mpayTranStatus.equals("pending"))
                                                        {
                                                            transObj.setResponseCode("XX");

                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                            Date convertedDate = null;

                                                            try
                                                            {
                                                                convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                            }
                                                            catch (Exception e1)
                                                            {

                                                            }

                                                            transObj.setSaleDateTime(convertedDate);
                                                        }
                                                        else
                                                        {
                                                            transObj.setResponseCode("XX");
                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                            Date convertedDate = null;

                                                            try
                                                            {
                                                                convertedDate = dateFormat.parse(trxnObj.get("boost_transaction_time").getAsString());
                                                            }
                                                            catch (Exception e1)
                                                            {

                                                            }
                                                            transObj.setSaleDateTime(convertedDate);
                                                        }

                                                        // "PAYMENT" and "VOID" map to sub types "00" and
                                                        // "02" under tran type "0200"; the counts above read
                                                        // these sub types. Any other type fails the bank and
                                                        // returns, leaving entries before this one already
                                                        // saved and skipping the list rebuild.
                                                        if(trxnObj.get("transaction_type").getAsString().equals("PAYMENT"))
                                                        {

                                                            transObj.setTranTypeString("Boost-Sale");
                                                            transObj.setTranType("0200");
                                                            transObj.setSubType("00");
                                                        }
                                                        else if(trxnObj.get("transaction_type").getAsString().equals("VOID"))
                                                        {
                                                            transObj.setTranTypeString("Boost-Void");
                                                            transObj.setTranType("0200");
                                                            transObj.setSubType("02");
                                                        }
                                                        else
                                                        {
                                                            updateTransactionLogFailed(bankObj);
                                                            return;
                                                        }

                                                        transObj.setAppLabel("Boost");
                                                        transObj.setOriginId("000000");
                                                        // Name type 1 is how the list filter, the click
                                                        // handler and the next sync's getLatestMtrxId(MasterTrans.TRAN_NAME_TYPE_BOOST)
                                                        // recognise these rows.
                                                        transObj.setTranNameType(MasterTrans.TRAN_NAME_TYPE_BOOST);
                                                        transObj.setReadMode("07");

                                                        // The flag from the lookup above decides between
                                                        // updating the existing row and inserting a new one.
                                                        if(isDataExisted)
                                                        {
                                                            new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(transObj);
                                                        }
                                                        else
                                                        {
                                                            new MasterTrans(getActivity().getApplicationContext()).addMasterTransData(transObj);
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                updateTransactionLogFailed(bankObj);
                                                return;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    updateTransactionLogFailed(bankObj);
                                    return;
                                }

                            }
                            else
                            {
                                updateTransactionLogFailed(bankObj);
                                return;
                            }
                            // Unless a failure dialog was shown above, the visible list is rebuilt
                            // from the database and the next queued bank is taken.
                            updateTranList();
                            checkTransactionUpdate();
                        }
                    }
                }).execute();
    }

    /**
     * Hides the soft keyboard when the view is first shown, so the search box does not open with
     * it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Util.isInitTranFragment is a one-shot request to show the transaction view: it is cleared,
     * the view and its radio button are reset and the query emptied. Checking the button runs the
     * log-type listener only if it was not already checked; updateTranList then prunes and
     * rebuilds in every case.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(Util.isInitTranFragment)
        {
            Util.isInitTranFragment = false;
            currentLogType = LogType.TYPE_TRANSACTION;
            radioBtnTransaction.setChecked(true);
            searchView.setQuery("", false);
        }
        updateTranList();
    }

    /**
     * Prunes expired records and rebuilds the list; called on every resume and after each
     * successful Boost sync, so the period setting is read fresh each time.
     */
    private void updateTranList()
    {
        // Get Log Period
        ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getActivity()).getAllSystemSetting();
        int period;
        if (systemSettingArrayList.size() > 0){
            Log.e("LoginActivity", "Delete log saved with value = " + systemSettingArrayList.get(0).getDelete_log_period());
            period =  systemSettingArrayList.get(0).getDelete_log_period();
        } else
            period = 15;

        deleteExpiredTransaction(period);
        fetchtranList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // invi_menu is inflated here; onOptionsItemSelected returns false for every item, leaving
        // selections to other handlers.
        inflater.inflate(R.menu.invi_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    /**
     * Rebuilds tranList and tempList for currentLogType and binds a new adapter. Pending PayText
     * records are queried along the way, but the replies only update the store and the record
     * objects; this method does not wait for them and nothing rebinds the list when they arrive,
     * so a new status shows in full after the next rebuild.
     */
    public void fetchtranList()
    {
        // Both lists are emptied first; tranList is then replaced by a new list from the store,
        // while tempList keeps its object and is refilled at the end.
        if(tranList!=null)
            tranList.clear();
        if(tempList!=null)
            this.tempList.clear();

        ArrayList<MasterTrans> allTrans = new MasterTrans(getActivity().getApplicationContext()).getAllTrans();
        Log.i(TAG,"Number of ALLTRAN before filter is " + allTrans.size());

        // The list is the union of records with six response codes, in this order; records with
        // any other code are not shown. Records coded "VS" are read only to log their origin ids.
        tranList = new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("99");
        tranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("88"));
        tranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("00"));
        tranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("XX"));
        tranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("FF"));
        tranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("EX"));


        Log.i(TAG,"Number of translist before filter is " + tranList.size());

        ArrayList<MasterTrans> voidTranList = new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("VS");

        for(int i = 0; i < voidTranList.size(); i++)
        {
            Log.e(TAG,voidTranList.get(i).getOriginId());
        }

        // A copy taken before filtering, so the non-PayText branch below can still find pending
        // PayText records that the current view hides.
        ArrayList<MasterTrans> beforeFilterList = new ArrayList<MasterTrans>();
        beforeFilterList.addAll(tranList);

        ArrayList<MasterTrans> filterList = new ArrayList<MasterTrans>();
        // Voucher, loyalty and gift card records go to the voucher view, PayText records to the
        // PayText view, and every other name type to the transaction view.
        for (MasterTrans tranData:tranList)
        {
            if(tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER
                    || tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY
                    || tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD)
            {
                if(currentLogType.equals(LogType.TYPE_VOUCHER))
                {
                    filterList.add(tranData);
                }
            }
            else if(tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT)
            {
                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                {
                    filterList.add(tranData);
                }
            }
            else
            {
                if(currentLogType.equals(LogType.TYPE_TRANSACTION))
                {
                    filterList.add(tranData);

                }
            }
        }

        tranList.clear();
        tranList.addAll(filterList);

        // The merchant id from the first merchant row is part of every PayText query and its hash.
        Merchant merchantObj = new Merchant(getActivity().getApplicationContext()).getMerchantData().get(0);
        Log.i(TAG, "ION PAYTEXT QUERY REQUEST");
        String urlString = new CustomUrl(getActivity().getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.payTextQueryRequestURL);
        Log.i(TAG, "URL IS " + urlString);

        // With Util.isDemo set no query is sent, and the list is built from the store as it is.
        if(!Util.isDemo)
        {
            if (currentLogType.equals(LogType.TYPE_PAYTEXT))
            {
                Log.i("PayTextSync 1", "AAAAAA");
                // In the PayText view tranList holds only PayText records, so checking the
                // response code alone picks the pending ones.
                for (final MasterTrans payTextTranData : tranList) {

                    Log.i("PayTextSync 1", "BBBBBB");
                    Log.i("PayTextSync 1", payTextTranData.getResponseCode());
                    Log.i("PayTextSync 1", "XX");
                    if (payTextTranData.getResponseCode().equalsIgnoreCase("XX")) {

                        Log.i("PayTextSync 1", "CCCCCC");
                        // The amount is formatted to two decimals for both the request and its
                        // hash: 12.5 becomes "12.50".
                        final String amountString = String.format("%.2f", payTextTranData.getAmount());

                        final JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("mid", merchantObj.getMerchantId());
                        jsonObj.addProperty("invno", payTextTranData.getInvoiceNo());
                        jsonObj.addProperty("amount", amountString);
                        // The request hash covers the fixed prefix followed by merchant id,
                        // invoice number and amount string. With merchant "M1", invoice "INV9" and
                        // amount "12.50", the text after the prefix is "M1INV912.50".
                        jsonObj.addProperty("secureHash", PayTextHash.genSecureHash("PAYTEXT_SECRET_KEY" + merchantObj.getMerchantId() + payTextTranData.getInvoiceNo() + amountString));

                        Log.i(TAG, "REQUEST = " + jsonObj.toString());
                        Log.i("PayTextSync 1", jsonObj.toString());
                        new ConnectUtil().with(getActivity().getApplicationContext())
                                .load(urlString)
                                .setJsonObjectBody(jsonObj)
                                .asJsonObject()
                                .setCallback(new ConnectUtilCallback() {
                                    @SuppressWarnings("static-access")
                                    @Override
                                    public void onCompleted(Exception e,
                                                            Object data) {
                                        // A reply that arrives after the fragment has left its
                                        // activity is dropped without touching the store.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // The error and empty-reply branches post empty runnables
                                        // and change nothing, so the record stays "XX" and is
                                        // queried again on the next rebuild.
                                        if (e != null) {
                                            e.printStackTrace();
                                            if (e instanceof ResponseCodeNotOKException)
                                            {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            } else {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            }

                                        } else {
                                            if (data == null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });

                                            } else {

                                                JsonObject result = (JsonObject) data;

                                                Log.i(TAG, "PAYTEXT QUERY RESULT: " + result);

                                                // The reply is used only when these six fields are
                                                // present and the hash recomputed over responseCode,
                                                // authCode, invno, maskedPAN and amount, after the
                                                // same prefix, equals its secureHash; otherwise the
                                                // record is left as it was.
                                                if (result.has("secureHash")
                                                        && result.has("responseCode")
                                                        && result.has("authCode")
                                                        && result.has("invno")
                                                        && result.has("maskedPAN")
                                                        && result.has("amount"))
                                                {
                                                    String respSecureHash = PayTextHash.genSecureHash(
                                                            "PAYTEXT_SECRET_KEY"
                                                                    + result.get("responseCode").getAsString()
                                                                    + result.get("authCode").getAsString()
                                                                    + result.get("invno").getAsString()
                                                                    + result.get("maskedPAN").getAsString()
                                                                    + result.get("amount").getAsString());

                                                    if (respSecureHash.equals(result.get("secureHash").getAsString()))
                                                    {
                                                        String responseCode = result.get("responseCode").getAsString();

                                                        // "0" marks the record approved ("00") with the card
                                                        // details, taking the time from tranDate or, failing
                                                        // that, the sale time. "M0009" and "M0010" keep it
                                                        // pending ("XX"), "M0015" sets "EX", and any other
                                                        // code sets "FF"; each of these stores the reply's
                                                        // description and clears the card fields.
                                                        switch (responseCode) {
                                                            case "0":
                                                                // success
                                                                payTextTranData.setResponseCode("00");
                                                                payTextTranData.setAuthCode(result.get("authCode").getAsString());
                                                                payTextTranData.setMaskedCardNo(result.get("maskedPAN").getAsString());
                                                                payTextTranData.setCardType(result.get("cardType").getAsString());
                                                                payTextTranData.setCardName(result.get("cardHolderName").getAsString());
                                                                try {
                                                                    payTextTranData.setPayTextSuccessDateTime(generalQuerySDF.parse(result.get("tranDate").getAsString()));
                                                                } catch (Exception e1) {
                                                                    payTextTranData.setPayTextSuccessDateTime(payTextTranData.getSaleDateTime());
                                                                }
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0009":
                                                                payTextTranData.setResponseCode("XX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0010":
                                                                payTextTranData.setResponseCode("XX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0015":
                                                                payTextTranData.setResponseCode("EX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            default:
                                                                if (!payTextTranData.getResponseCode().equals("FF")) {

                                                                    payTextTranData.setResponseCode("FF");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }).execute();
                    }
                }
            }
            else
            {
                Log.i("PayTextSync 2", "AAAAAA");
                // Outside the PayText view, pending PayText records are still queried by walking
                // the unfiltered copy and checking the name type as well, so their status stays
                // current while hidden.
                for (final MasterTrans payTextTranData : beforeFilterList) {

                    Log.i("PayTextSync 2", "BBBBBB");
                    if (payTextTranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT && payTextTranData.getResponseCode().equalsIgnoreCase("XX")) {

                        Log.i("PayTextSync 2", "CCCCCC");
                        final String amountString = String.format("%.2f", payTextTranData.getAmount());

                        final JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("mid", merchantObj.getMerchantId());
                        jsonObj.addProperty("invno", payTextTranData.getInvoiceNo());
                        jsonObj.addProperty("amount", amountString);
                        jsonObj.addProperty("secureHash", PayTextHash.genSecureHash("PAYTEXT_SECRET_KEY" + merchantObj.getMerchantId() + payTextTranData.getInvoiceNo() + amountString));

                        Log.i(TAG, "REQUEST = " + jsonObj.toString());
                        Log.i("PayTextSync 2", jsonObj.toString());
                        new ConnectUtil().with(getActivity().getApplicationContext())
                                .load(urlString)
                                .setJsonObjectBody(jsonObj)
                                .asJsonObject()
                                .setCallback(new ConnectUtilCallback() {
                                    @SuppressWarnings("static-access")
                                    @Override
                                    public void onCompleted(Exception e,
                                                            Object data) {
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        if (e != null) {
                                            e.printStackTrace();
                                            if (e instanceof ResponseCodeNotOKException)
                                            {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            } else {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            }

                                        } else {
                                            if (data == null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });

                                            } else {

                                                JsonObject result = (JsonObject) data;

                                                Log.i(TAG, "PAYTEXT QUERY RESULT: " + result);

                                                if (result.has("secureHash")
                                                        && result.has("responseCode")
                                                        && result.has("authCode")
                                                        && result.has("invno")
                                                        && result.has("maskedPAN")
                                                        && result.has("amount"))
                                                {
                                                    String respSecureHash = PayTextHash.genSecureHash(
                                                            "PAYTEXT_SECRET_KEY"
                                                                    + result.get("responseCode").getAsString()
                                                                    + result.get("authCode").getAsString()
                                                                    + result.get("invno").getAsString()
                                                                    + result.get("maskedPAN").getAsString()
                                                                    + result.get("amount").getAsString());

                                                    if (respSecureHash.equals(result.get("secureHash").getAsString())) {
                                                        String responseCode = result.get("responseCode").getAsString();

                                                        switch (responseCode) {
                                                            case "0":
                                                                // success
                                                                payTextTranData.setResponseCode("00");
                                                                payTextTranData.setAuthCode(result.get("authCode").getAsString());
                                                                payTextTranData.setMaskedCardNo(result.get("maskedPAN").getAsString());
                                                                payTextTranData.setCardType(result.get("cardType").getAsString());
                                                                payTextTranData.setCardName(result.get("cardHolderName").getAsString());

                                                                try {
                                                                    payTextTranData.setPayTextSuccessDateTime(generalQuerySDF.parse(result.get("tranDate").getAsString()));
                                                                } catch (Exception e1) {
                                                                    payTextTranData.setPayTextSuccessDateTime(payTextTranData.getSaleDateTime());
                                                                }

                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0009":
                                                                payTextTranData.setResponseCode("XX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0010":
                                                                payTextTranData.setResponseCode("XX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            case "M0015":
                                                                payTextTranData.setResponseCode("EX");
                                                                payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                payTextTranData.setAuthCode("");
                                                                payTextTranData.setMaskedCardNo("");
                                                                payTextTranData.setCardType("");
                                                                payTextTranData.setCardName("");
                                                                payTextTranData.setPayTextSuccessDateTime(null);
                                                                new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                break;

                                                            default:
                                                                if (!payTextTranData.getResponseCode().equals("FF")) {

                                                                    payTextTranData.setResponseCode("FF");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }).execute();
                    }
                }
            }
        }


        // The PayText comparator sorts oldest first and treats a pair as equal when either sale
        // time is null; the reverse then puts the newest first. The other views compare sale times
        // directly in descending order.
        if(currentLogType.equals(LogType.TYPE_PAYTEXT))
        {
            Collections.sort(tranList, new Comparator<MasterTrans>()
            {
                @Override
                public int compare(MasterTrans a, MasterTrans b) {
                    return a.getSaleDateTime() != null && b.getSaleDateTime() != null ? a.getSaleDateTime().compareTo(b.getSaleDateTime()) : 0;
                }
            });
            Collections.reverse(tranList);
        }
        else
        {
            Collections.sort(tranList, new Comparator<MasterTrans>() {
                public int compare(MasterTrans p1, MasterTrans p2) {

                    return Long.valueOf(p2.getSaleDateTime().getTime()).compareTo(Long.valueOf(p1.getSaleDateTime().getTime()));
                }
            });
        }

        Log.i(TAG,"Number of translist is " + tranList.size());
        // tempList takes every filtered record, and the new adapter bound here is the one the
        // callers' notifyDataSetChanged reaches.
        tempList.addAll(tranList);
        adapter = new TranListAdapter(getActivity(), tempList);
        listView.setAdapter(adapter);
    }




    /**
     * Filters tranList by the submitted query. Each record is tested once per checked button; card
     * number and approval code use a case-sensitive substring match. The trace-number option
     * compares traceNo in the transaction view, the invoice number ignoring case in the PayText
     * view and mTrxId in the voucher view. A query of "12" matches trace number "000123". An empty
     * query matches every record whose field is not null.
     */
    public void searchtranList()
    {
        searchList.clear();
        tempList.clear();

        Log.i(TAG,"number of tran before search is " +tranList.size());
        // tempList starts as the full list, so when nothing matches the screen keeps showing every
        // record behind the no-result dialog.
        tempList.addAll(tranList);

        for (MasterTrans trans : tranList)
        {
            if (radioBtnCardNo.isChecked())
            {
                Log.i(TAG,"search by card no");

                if(trans.getMaskedCardNo() != null)
                {
                    if(trans.getMaskedCardNo().contains(searchView.getQuery().toString()))
                    {
                        searchList.add(trans);
                    }
                }
                else
                {
                    Log.i(TAG, "maskedcard null");
                }
            }
            if (radioBtnApprCode.isChecked())
            {
                Log.i(TAG,"search by appr code");

                if(trans.getAuthCode() != null)
                {
                    if(trans.getAuthCode().contains(searchView.getQuery().toString()))
                    {
                        searchList.add(trans);
                    }
                }
                else
                {
                    Log.i(TAG, "appr code null");
                }
            }
            if (radioBtnTraceNo.isChecked())
            {
                Log.i(TAG,"search by trace no");

                if(currentLogType.equals(LogType.TYPE_TRANSACTION))
                {
                    if(trans.getTraceNo() != null)
                    {
                        if(trans.getTraceNo().contains(searchView.getQuery().toString()))
                        {
                            searchList.add(trans);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "trace no null");
                    }

                }
                else if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                {
                    if(trans.getInvoiceNo() != null)
                    {
                        if(trans.getInvoiceNo().toUpperCase().contains(searchView.getQuery().toString().toUpperCase()))
                        {
                            searchList.add(trans);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "invoice no null");
                    }

                }
                else
                {
                    if(trans.getmTrxId() != null)
                    {
                        if(trans.getmTrxId().contains(searchView.getQuery().toString()))
                        {
                            searchList.add(trans);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "mTrx null");
                    }
                }

            }

        }


        // A new adapter is bound only when there are matches; otherwise the current one stays on
        // the full list.
        if(searchList.size() > 0)
        {
            tempList.clear();
            tempList.addAll(searchList);
            adapter = new TranListAdapter(getActivity(), tempList);
            listView.setAdapter(adapter);
        }

        Log.i(TAG, "number of tran is " +tempList.size());

        // The dialog's OK button rebuilds the list from the store, which also re-runs the PayText
        // queries.
        if(searchList.size() == 0)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Setting Dialog Title
            builder.setTitle("");

            // Setting Dialog Message
            builder.setMessage("No result found, please search again.");

            // Setting Positive "Ok" Button
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    fetchtranList();
                    adapter.notifyDataSetChanged();
                }
            });
            // Showing Alert Message
            builder.show();
        }
        else
        {

            adapter.notifyDataSetChanged();
        }



    }

    /**
     * Deletes every record whose sale time is more than day whole days back and reports whether
     * any was deleted. PayText records are deleted by invoice number, all others by mTrxId. A
     * record with no sale time gives a difference of 0 and is kept. With day 15, a record 16 days
     * old goes and one 15 days old stays.
     */
    private boolean deleteExpiredTransaction(int day){

        boolean isTranDeleted = false;
        ArrayList<MasterTrans> allTranList = new MasterTrans(getActivity().getApplicationContext()).getAllTrans();
        tranObj = new MasterTrans(getActivity().getApplicationContext());
        Date date = new Date();
        // The list is read once before the loop, so deletions inside the loop do not change the
        // records it walks.
        if (!allTranList.isEmpty()){
            for (int i = 0; i < allTranList.size() ; i++) {
                tranObj = allTranList.get(i);
                Log.e("TransFragment", "Sales Time = " + tranObj.getSaleDateTime());
                Log.e("TransFragment", "Current Time = " + date);
                Log.e("TransFragment", "Date Different = " + getDateDiff(tranObj.getSaleDateTime(), date, TimeUnit.DAYS));
                Log.e("TransFragment", "Period = " + day);
                if (getDateDiff(tranObj.getSaleDateTime(), date, TimeUnit.DAYS) > day) {
                    if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT)
                        new MasterTrans(getActivity().getApplicationContext()).deleteMasterTransDataWithInv(tranObj.getInvoiceNo());
                    else
                        new MasterTrans(getActivity().getApplicationContext()).deleteMasterTransData(tranObj.getmTrxId());
                    isTranDeleted = true;
                }
            }
        }
        return isTranDeleted;
    }

    /**
     * Get a diff between two dates
     * @param date1 the oldest date
     * @param date2 the newest date
     * @param timeUnit the unit in which you want the diff
     * @return the diff value, in the provided unit
     */
    private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        if (date1 == null || date2 == null){
            return 0;
        } else{
            // TimeUnit.convert truncates toward zero, so 47 hours gives 1 day; when date1 is after
            // date2 the result is negative and can never exceed a positive period.
            long diffInMillies = date2.getTime() - date1.getTime();
            return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Reads "period" from the "log" preferences with 15 as default; the methods shown take the
     * period from SystemSetting instead.
     */
    private int getPeriod() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("log", Context.MODE_PRIVATE);
        return pref.getInt("period", 15);
    }

    /**
     * The three views chosen by the log-type control; the filters send voucher, loyalty and gift
     * card records to TYPE_VOUCHER, PayText records to TYPE_PAYTEXT and the rest to
     * TYPE_TRANSACTION.
     */
    public enum LogType
    {
        TYPE_TRANSACTION,
        TYPE_PAYTEXT,
        TYPE_VOUCHER
    }


    /**
     * Pull-to-refresh version of fetchtranList: it filters the same way into payTextTranList, but
     * the list is rebound, to payTextTempList, and the refresh finished only after every record
     * counted in total has completed, a queried one when its reply comes back. counter and total
     * track this across callbacks; an empty list or demo mode ends the refresh at once.
     */
    public void refreshPayTextList()
    {


        // Both lists are emptied; payTextTranList is then replaced with a new list from the store,
        // and payTextTempList is refilled when the rebuild completes.
        payTextTranList.clear();
        payTextTempList.clear();

        payTextTranList = new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("99");
        payTextTranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("88"));
        payTextTranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("00"));
        payTextTranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("XX"));
        payTextTranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("FF"));
        payTextTranList.addAll(new MasterTrans(getActivity().getApplicationContext()).getMasterTransDataByResponseCode("EX"));

        Log.i(TAG,"Number of translist before filter is " + payTextTranList.size());

        ArrayList<MasterTrans> beforeFilterList = new ArrayList<MasterTrans>();
        beforeFilterList.addAll(payTextTranList);

        // Same log-type filter as in fetchtranList, applied to the refresh's own list.
        ArrayList<MasterTrans> filterList = new ArrayList<MasterTrans>();
        for (MasterTrans tranData:payTextTranList)
        {
            if(tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER
                    || tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY
                    || tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD)
            {
                if(currentLogType.equals(LogType.TYPE_VOUCHER))
                {
                    filterList.add(tranData);
                }
            }
            else if(tranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT)
            {
                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                {
                    filterList.add(tranData);
                }
            }
            else
            {
                if(currentLogType.equals(LogType.TYPE_TRANSACTION))
                {
                    filterList.add(tranData);

                }
            }
        }

        payTextTranList.clear();
        payTextTranList.addAll(filterList);

        // The first merchant row supplies the merchant id for each query and its hash.
        Merchant merchantObj = new Merchant(getActivity().getApplicationContext()).getMerchantData().get(0);
        Log.i(TAG, "ION PAYTEXT QUERY REQUEST");
        String urlString = new CustomUrl(getActivity().getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.payTextQueryRequestURL);
        Log.i(TAG, "URL IS " + urlString);

        if(!Util.isDemo)
        {
            if (currentLogType.equals(LogType.TYPE_PAYTEXT))
            {
                // counter counts completed records up to total. The list is rebuilt and the refresh
                // finished in whichever branch sees them equal.
                counter = 0;
                total = payTextTranList.size();

                // the loop below goes over payTextTranList, so an empty one must end the refresh here
                if(payTextTranList.size() != 0)
                {
                    // Example: three PayText records, one of them "XX". The loop counts the other
                    // two at once (counter 2 of 3), and the reply for the third brings counter to
                    // 3, which rebinds the list and finishes the refresh.
                    for (final MasterTrans payTextTranData : payTextTranList)
                    {

                        // A queried record counts toward total when its reply arrives; any other
                        // record counts at once.
                        if (payTextTranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT && payTextTranData.getResponseCode().equalsIgnoreCase("XX"))
                        {


                            final String amountString = String.format("%.2f", payTextTranData.getAmount());

                            final JsonObject jsonObj = new JsonObject();
                            jsonObj.addProperty("mid", merchantObj.getMerchantId());
                            jsonObj.addProperty("invno", payTextTranData.getInvoiceNo());
                            jsonObj.addProperty("amount", amountString);
                            // Same request and hash layout as the queries in fetchtranList: the
                            // prefix, merchant id, invoice number and two-decimal amount.
                            jsonObj.addProperty("secureHash", PayTextHash.genSecureHash("PAYTEXT_SECRET_KEY" + merchantObj.getMerchantId() + payTextTranData.getInvoiceNo() + amountString));

                            Log.i(TAG, "REQUEST = " + jsonObj.toString());
                            new ConnectUtil().with(getActivity().getApplicationContext())
                                    .load(urlString)
                                    .setJsonObjectBody(jsonObj)
                                    .asJsonObject()
                                    .setCallback(new ConnectUtilCallback() {
                                        @SuppressWarnings("static-access")
                                        @Override
                                        public void onCompleted(Exception e,
                                                                Object data) {
                                            // counter is raised before the activity check, so a
                                            // reply that arrives after detaching still counts
                                            // toward total, though its record is not updated.
                                            counter++;
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if (e != null) {
                                                e.printStackTrace();
                                                if (e instanceof ResponseCodeNotOKException) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                } else {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }

                                            } else {
                                                if (data == null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });

                                                } else {

                                                    JsonObject result = (JsonObject) data;

                                                    Log.i(TAG, "PAYTEXT QUERY RESULT: " + result);

                                                    // As in fetchtranList, a reply without all six
                                                    // fields or with a hash that does not match leaves
                                                    // the record unchanged, but it has already been
                                                    // counted.
                                                    if (result.has("secureHash")
                                                            && result.has("responseCode")
                                                            && result.has("authCode")
                                                            && result.has("invno")
                                                            && result.has("maskedPAN")
                                                            && result.has("amount")) {
                                                        String respSecureHash = PayTextHash.genSecureHash(
                                                                "PAYTEXT_SECRET_KEY"
                                                                        + result.get("responseCode").getAsString()
                                                                        + result.get("authCode").getAsString()
                                                                        + result.get("invno").getAsString()
                                                                        + result.get("maskedPAN").getAsString()
                                                                        + result.get("amount").getAsString());

                                                        if (respSecureHash.equals(result.get("secureHash").getAsString())) {
                                                            String responseCode = result.get("responseCode").getAsString();

                                                            switch (responseCode) {
                                                                case "0":
                                                                    // success
                                                                    payTextTranData.setResponseCode("00");
                                                                    payTextTranData.setAuthCode(result.get("authCode").getAsString());
                                                                    payTextTranData.setMaskedCardNo(result.get("maskedPAN").getAsString());
                                                                    payTextTranData.setCardType(result.get("cardType").getAsString());
                                                                    payTextTranData.setCardName(result.get("cardHolderName").getAsString());

                                                                    try {
                                                                        payTextTranData.setPayTextSuccessDateTime(generalQuerySDF.parse(result.get("tranDate").getAsString()));
                                                                    } catch (Exception e1) {
                                                                        payTextTranData.setPayTextSuccessDateTime(payTextTranData.getSaleDateTime());
                                                                    }

                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0009":
                                                                    payTextTranData.setResponseCode("XX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0010":
                                                                    payTextTranData.setResponseCode("XX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0015":
                                                                    payTextTranData.setResponseCode("EX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                default:
                                                                    if (!payTextTranData.getResponseCode().equals("FF")) {

                                                                        payTextTranData.setResponseCode("FF");
                                                                        payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                        payTextTranData.setAuthCode("");
                                                                        payTextTranData.setMaskedCardNo("");
                                                                        payTextTranData.setCardType("");
                                                                        payTextTranData.setCardName("");
                                                                        payTextTranData.setPayTextSuccessDateTime(null);
                                                                        new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    }
                                                                    break;
                                                            }
                                                        }
                                                    }

                                                }
                                            }

                                            // Reached once per reply; only the reply that brings
                                            // counter to total sorts and rebinds, so the list is
                                            // built once, after every queried record has been
                                            // updated.
                                            if(counter == total)
                                            {
                                                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                                                {
                                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>()
                                                    {
                                                        @Override
                                                        public int compare(MasterTrans a, MasterTrans b) {
                                                            return a.getSaleDateTime() != null && b.getSaleDateTime() != null ? a.getSaleDateTime().compareTo(b.getSaleDateTime()) : 0;
                                                        }
                                                    });
                                                    Collections.reverse(payTextTranList);
                                                }
                                                else
                                                {
                                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>() {
                                                        public int compare(MasterTrans p1, MasterTrans p2) {

                                                            return Long.valueOf(p2.getSaleDateTime().getTime()).compareTo(Long.valueOf(p1.getSaleDateTime().getTime()));
                                                        }
                                                    });
                                                }


                                                // payTextTempList is refilled from the sorted list
                                                // and bound to a new adapter; tranList and tempList
                                                // are left as they were.
                                                Log.i(TAG,"Number of paytexttranslist is " + payTextTranList.size());
                                                payTextTempList.clear();
                                                payTextTempList.addAll(payTextTranList);
                                                adapter = new TranListAdapter(getActivity(), payTextTempList);
                                                listView.setAdapter(adapter);

                                                Log.i("PayTextSync 3", "EEEEEE");
                                                // Ends the pull-down animation, reporting success
                                                // whatever the individual replies were.
                                                refreshLayout.finishRefresh(true);
                                            }
                                        }
                                    }).execute();
                        }
                        else
                        {
                            // A record that is not queried counts at once. If it is the last to
                            // complete, the list is rebuilt and the refresh finished right here.
                            counter++;
                            // If no queried record is pending, each record counts here and the
                            // last one in the loop triggers the rebuild.
                            if(counter == total)
                            {
                                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                                {
                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>()
                                    {
                                        @Override
                                        public int compare(MasterTrans a, MasterTrans b) {
                                            return a.getSaleDateTime() != null && b.getSaleDateTime() != null ? a.getSaleDateTime().compareTo(b.getSaleDateTime()) : 0;
                                        }
                                    });
                                    Collections.reverse(payTextTranList);
                                }
                                else
                                {
                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>() {
                                        public int compare(MasterTrans p1, MasterTrans p2) {

                                            return Long.valueOf(p2.getSaleDateTime().getTime()).compareTo(Long.valueOf(p1.getSaleDateTime().getTime()));
                                        }
                                    });
                                }


                                Log.i(TAG,"Number of paytexttranslist is " + payTextTranList.size());
                                payTextTempList.clear();
                                payTextTempList.addAll(payTextTranList);
                                adapter = new TranListAdapter(getActivity(), payTextTempList);
                                listView.setAdapter(adapter);

                                Log.i("PayTextSync 3", "EEEEEE");
                                refreshLayout.finishRefresh(true);
                            }
                        }
                    }
                }
                else
                {
                    refreshLayout.finishRefresh(true);
                }
            }
            else
            {
                // Outside the PayText view every stored record counts, not just the shown ones,
                // because the loop walks the unfiltered copy. Example: ten records with two
                // pending PayText ones: eight count at once, and the list is rebuilt when the
                // second reply arrives.
                Log.i("PayTextSync 2", "AAAAAA");
                counter = 0;
                // total is the unfiltered size, while the list rebound at the end is the filtered
                // payTextTranList.
                total = beforeFilterList.size();
                if(beforeFilterList.size() != 0)
                {
                    for (final MasterTrans payTextTranData : beforeFilterList)
                    {

                        Log.i("PayTextSync 2", "BBBBBB");
                        if (payTextTranData.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT && payTextTranData.getResponseCode().equalsIgnoreCase("XX")) {

                            Log.i("PayTextSync 2", "CCCCCC");
                            final String amountString = String.format("%.2f", payTextTranData.getAmount());

                            final JsonObject jsonObj = new JsonObject();
                            jsonObj.addProperty("mid", merchantObj.getMerchantId());
                            jsonObj.addProperty("invno", payTextTranData.getInvoiceNo());
                            jsonObj.addProperty("amount", amountString);
                            jsonObj.addProperty("secureHash", PayTextHash.genSecureHash("PAYTEXT_SECRET_KEY" + merchantObj.getMerchantId() + payTextTranData.getInvoiceNo() + amountString));

                            Log.i(TAG, "REQUEST = " + jsonObj.toString());
                            new ConnectUtil().with(getActivity().getApplicationContext())
                                    .load(urlString)
                                    .setJsonObjectBody(jsonObj)
                                    .asJsonObject()
                                    .setCallback(new ConnectUtilCallback() {
                                        @SuppressWarnings("static-access")
                                        @Override
                                        public void onCompleted(Exception e,
                                                                Object data) {
                                            // Counted first, as in the PayText branch, so a
                                            // dropped or failed reply still lets the refresh
                                            // finish.
                                            counter++;
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            if (e != null) {
                                                e.printStackTrace();
                                                if (e instanceof ResponseCodeNotOKException) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                } else {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }

                                            } else {
                                                if (data == null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });

                                                } else {

                                                    JsonObject result = (JsonObject) data;

                                                    Log.i(TAG, "PAYTEXT QUERY RESULT: " + result);

                                                    if (result.has("secureHash")
                                                            && result.has("responseCode")
                                                            && result.has("authCode")
                                                            && result.has("invno")
                                                            && result.has("maskedPAN")
                                                            && result.has("amount"))
                                                    {
                                                        String respSecureHash = PayTextHash.genSecureHash(
                                                                "PAYTEXT_SECRET_KEY"
                                                                        + result.get("responseCode").getAsString()
                                                                        + result.get("authCode").getAsString()
                                                                        + result.get("invno").getAsString()
                                                                        + result.get("maskedPAN").getAsString()
                                                                        + result.get("amount").getAsString());

                                                        // A verified reply updates the hidden PayText record
                                                        // in the store; it shows in the PayText view on its
                                                        // next rebuild.
                                                        if (respSecureHash.equals(result.get("secureHash").getAsString()))
                                                        {
                                                            String responseCode = result.get("responseCode").getAsString();

                                                            switch (responseCode) {
                                                                case "0":
                                                                    // success
                                                                    payTextTranData.setResponseCode("00");
                                                                    payTextTranData.setAuthCode(result.get("authCode").getAsString());
                                                                    payTextTranData.setMaskedCardNo(result.get("maskedPAN").getAsString());
                                                                    payTextTranData.setCardType(result.get("cardType").getAsString());
                                                                    payTextTranData.setCardName(result.get("cardHolderName").getAsString());

                                                                    try {
                                                                        payTextTranData.setPayTextSuccessDateTime(generalQuerySDF.parse(result.get("tranDate").getAsString()));
                                                                    } catch (Exception e1) {
                                                                        payTextTranData.setPayTextSuccessDateTime(payTextTranData.getSaleDateTime());
                                                                    }

                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0009":
                                                                    payTextTranData.setResponseCode("XX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0010":
                                                                    payTextTranData.setResponseCode("XX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                case "M0015":
                                                                    payTextTranData.setResponseCode("EX");
                                                                    payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                    payTextTranData.setAuthCode("");
                                                                    payTextTranData.setMaskedCardNo("");
                                                                    payTextTranData.setCardType("");
                                                                    payTextTranData.setCardName("");
                                                                    payTextTranData.setPayTextSuccessDateTime(null);
                                                                    new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    break;

                                                                default:
                                                                    if (!payTextTranData.getResponseCode().equals("FF")) {

                                                                        payTextTranData.setResponseCode("FF");
                                                                        payTextTranData.setResponseMessage(result.get("responseDesc").getAsString());
                                                                        payTextTranData.setAuthCode("");
                                                                        payTextTranData.setMaskedCardNo("");
                                                                        payTextTranData.setCardType("");
                                                                        payTextTranData.setCardName("");
                                                                        payTextTranData.setPayTextSuccessDateTime(null);
                                                                        new MasterTrans(getActivity().getApplicationContext()).updateMasterTransData(payTextTranData);
                                                                    }
                                                                    break;
                                                            }
                                                        }
                                                    }

                                                }
                                            }

                                            // Only the completion that reaches total rebinds;
                                            // every earlier one has only updated its record.
                                            if(counter == total)
                                            {
                                                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                                                {
                                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>()
                                                    {
                                                        @Override
                                                        public int compare(MasterTrans a, MasterTrans b) {
                                                            return a.getSaleDateTime() != null && b.getSaleDateTime() != null ? a.getSaleDateTime().compareTo(b.getSaleDateTime()) : 0;
                                                        }
                                                    });
                                                    Collections.reverse(payTextTranList);
                                                }
                                                else
                                                {
                                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>() {
                                                        public int compare(MasterTrans p1, MasterTrans p2) {

                                                            return Long.valueOf(p2.getSaleDateTime().getTime()).compareTo(Long.valueOf(p1.getSaleDateTime().getTime()));
                                                        }
                                                    });
                                                }


                                                Log.i(TAG,"Number of paytexttranslist is " + payTextTranList.size());
                                                payTextTempList.clear();
                                                payTextTempList.addAll(payTextTranList);
                                                adapter = new TranListAdapter(getActivity(), payTextTempList);
                                                listView.setAdapter(adapter);

                                                Log.i("PayTextSync 3", "EEEEEE");
                                                refreshLayout.finishRefresh(true);
                                            }
                                        }
                                    }).execute();
                        }
                        else
                        {
                            // Non-PayText and non-pending records count immediately; when none are
                            // pending, the last record of the loop completes the refresh.
                            counter++;
                            if(counter == total)
                            {
                                if(currentLogType.equals(LogType.TYPE_PAYTEXT))
                                {
                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>()
                                    {
                                        @Override
                                        public int compare(MasterTrans a, MasterTrans b) {
                                            return a.getSaleDateTime() != null && b.getSaleDateTime() != null ? a.getSaleDateTime().compareTo(b.getSaleDateTime()) : 0;
                                        }
                                    });
                                    Collections.reverse(payTextTranList);
                                }
                                else
                                {
                                    Collections.sort(payTextTranList, new Comparator<MasterTrans>() {
                                        public int compare(MasterTrans p1, MasterTrans p2) {

                                            return Long.valueOf(p2.getSaleDateTime().getTime()).compareTo(Long.valueOf(p1.getSaleDateTime().getTime()));
                                        }
                                    });
                                }


                                Log.i(TAG,"Number of paytexttranslist is " + payTextTranList.size());
                                payTextTempList.clear();
                                payTextTempList.addAll(payTextTranList);
                                adapter = new TranListAdapter(getActivity(), payTextTempList);
                                listView.setAdapter(adapter);

                                Log.i("PayTextSync 3", "EEEEEE");
                                refreshLayout.finishRefresh(true);
                            }
                        }
                    }
                }
                else
                {
                    // No stored records at all: nothing to wait for, so the refresh ends at once.
                    refreshLayout.finishRefresh(true);
                }

            }
        }
        else
        {
            // In demo mode the list is rebuilt by fetchtranList, which also skips queries, and the
            // refresh ends at once; this path binds tempList, not payTextTempList.
            fetchtranList();
            refreshLayout.finishRefresh(true);
        }
    }
}

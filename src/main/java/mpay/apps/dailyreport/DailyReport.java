/*
 * Builds and shows a per-host daily transaction report for the date passed in the launching
 * intent, and lets the user print it on a supported terminal or send a summary to a web service.
 * onCreate parses the date, then calls setupView and setupData. setupData reads the merchant and
 * bank records and walks an ordered list of bank IDs. For each ID it filters that day's
 * transactions with response code "00" through getFiltererTranList and tallies them into
 * DailyReportObject rows for the list adapter. The doVisa, doMaster and doEdebit fields are shared
 * between the two and decide which card label a bank "1" or "3" row matches. The final* fields sum
 * counts during setupData, and sendCentralizeReport later posts those sums.
 */
package mpay.apps.dailyreport;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mpay.apps.guiadapter.DailyListAdapter;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.receipt.PrintReceipt;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;

public class DailyReport extends Activity {

	/**
	 * Holds the rows built in setupData: the header first, then one row per bank entry, plus an
	 * extra row after bank "19". The print path reads this same list.
	 */
	private DailyListAdapter adapter;
	private ArrayList<DailyReportObject> dailyReportList;
	private static final List <String>bankIDList = Arrays.asList("1","1", "11", "16", "17", "22", "19", "20", "21","3");   

	/**
	 * The send request in progress, if any. sendCentralizeReport cancels and replaces it, and the
	 * callback reads it to tell a cancelled request from a finished one.
	 */
	private ConnectUtil QueryReq = null;
	/**
	 * Raw report date from the intent in dd-MM-yy form. It is parsed in both onCreate and
	 * setupData and sent unchanged as report_date.
	 */
	private String dateString;
	/**
	 * These three flags are set in sequence by setupData and read by getFiltererTranList. They
	 * make the first bank "1" entry match one card label, the second bank "1" entry another, and
	 * bank "3" a third. All start false and are reset only by setupData's own loop.
	 */
	private boolean doVisa = false; 
	private boolean doMaster = false;
	private boolean doEdebit = false;
	private ProgressDialog progressDialog;
	private ListView listView;

	/**
	 * Progress dialog for the send flow only, kept apart from progressDialog so sendFailed and
	 * sendSuccess dismiss the right one.
	 */
	ProgressDialog mProgress;

	/**
	 * Activity-wide running totals, added to only by the standard sale/refund tally in setupData
	 * and never by the reward or gift card tallies. They are not reset, so they sum every bank row
	 * of one setupData run; sendCentralizeReport posts them.
	 */
	int finalSaleCount = 0;
	int finalRefundCount = 0;
	int finalVoidCount = 0;
	int finalVoidRefundCount = 0;

	double finalSaleTotal = 0.00;
	double finalRefundTotal = 0.00;
	double finalVoidTotal = 0.00;
	double finalVoidRefundTotal = 0.00;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate and setContentView so the layout is
		// inflated once in the chosen orientation.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_report);
		Bundle bundle = getIntent().getExtras();
		// The intent must carry "reportDate"; without it the activity only shows a failure alert,
		// which finishes it.
		if(bundle.containsKey("reportDate")){

			dateString = bundle.getString("reportDate");
			ActionBar actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);   

			Date currentDate = null;
			try{
				// A string that does not fit dd-MM-yy throws here, and the return keeps setupView
				// and setupData from running with no usable date.
				currentDate = new SimpleDateFormat("dd-MM-yy").parse(dateString);
			}catch(Exception ex){
				showLoadFailed("System Error. Please try again.");
				return;
			}

			actionBar.setTitle("Report ("+new SimpleDateFormat("dd/MM/yy").format(currentDate)+")");
			// setupView must run first because setupData ends by setting the adapter on listView.
			setupView();
			setupData();
		}else{
			showLoadFailed("Invalid Action. Please Try Again.");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The home/up arrow just closes the report.
		case android.R.id.home:       	
			finish();
			break;
		case R.id.action_print:
			printSettlementReport();
			break;
		case R.id.action_send_email:
			sendCentralizeReport();
			break;
		default:
			break;
		}
		// Each handled case still falls through to the superclass, so the item result comes from
		// the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		if(Util.isWizarPOSTerminal || Util.isHDXPOSTerminal || Util.isNewlandTerminal){
			getMenuInflater().inflate(R.menu.right_print_menu, menu);
		} else{
			getMenuInflater().inflate(R.menu.right_send_email_menu, menu);
		}
		return true;
	}

	private void toggleProgressView(boolean isShow, String title, String message){
		// Each show builds a new dialog and overwrites progressDialog, so a hide dismisses only
		// the most recent one.
		if(isShow){
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}else{
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	}

	private void setupView(){
		listView = (ListView) findViewById(R.id.dailyReportListView);
	}

	private void setupData(){

		// The loading dialog is dismissed either at the end of this method or by showLoadFailed on
		// each early-failure path.
		toggleProgressView(true, "Loading Report", "Loading...");

		dailyReportList = new ArrayList<DailyReportObject>();

		ArrayList<Merchant> merchantData = (new Merchant(this)).getMerchantData();

		// Only the first merchant record is used. Each missing address part is replaced with "-"
		// so the header never prints "null".
		if(merchantData.isEmpty()){
			showLoadFailed("System Data Corrupted");
		}else{
			String companyName = (merchantData.get(0).getCompanyName() == null ? "-" : merchantData.get(0).getCompanyName());
			String companyAddress = (merchantData.get(0).getAddress() == null ? "-" : merchantData.get(0).getAddress());
			String companyZip = (merchantData.get(0).getZip() == null ? "-" : merchantData.get(0).getZip());
			String companyState = (merchantData.get(0).getState() == null ? "-" : merchantData.get(0).getState());
			String companyCity = (merchantData.get(0).getCity() == null ? "-" : merchantData.get(0).getCity());
			String companyCountry = (merchantData.get(0).getCountry() == null ? "-" : merchantData.get(0).getCountry());

			String addDisplay = companyName+"\n"+companyAddress+", "+companyCity+"\n"+companyZip+" "+companyState+"\n"+companyCountry;

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
			Date currentDate = new Date();
			Date reportDate = null;
			try{
				// dateString is parsed again here, so a failure at this point also ends in the
				// failure alert rather than a half-built list.
				reportDate = sdf.parse(dateString);
			}catch(Exception ex){
				showLoadFailed("System Error. Please try again.");
				return;
			}
			String reportTitle = "";
			if(isSameDay(currentDate, reportDate)){
				reportTitle = "Daily Transaction Report\nfor "+new SimpleDateFormat("dd/MM/yy").format(reportDate);
			}else{
				reportTitle = "Daily Transaction Report\nfor "+new SimpleDateFormat("dd/MM/yy").format(reportDate);
			}

			// The header row is always first in dailyReportList, ahead of every bank row.
			DailyReportObject droHeader = new DailyReportObject();
			droHeader.setHeader(true);
			droHeader.setReportLogo(getLogoBitMap());
			droHeader.setReportAddress(addDisplay.toUpperCase());
			droHeader.setReportTitle(reportTitle);
			dailyReportList.add(droHeader);	

			ArrayList<Bank> allBankList = new Bank(getApplicationContext()).getBankData("A");

			ArrayList<Bank> bankList = new ArrayList<Bank>();
			ArrayList<Bank> filteredBankList = new ArrayList<Bank>();
			List<String> list = new ArrayList<String>();

			// Null entries are skipped, and banks with IDs "2", "7" and "10" are left out of the
			// report entirely.
			for(int i = 0; i < allBankList.size(); i++){
				if(allBankList.get(i) != null){

					if(!allBankList.get(i).getBankId().equals("2") && !allBankList.get(i).getBankId().equals("7") 
							&& !allBankList.get(i).getBankId().equals("10")){
						filteredBankList.add(allBankList.get(i));
						list.add(allBankList.get(i).getBankId());
					}
				}
			}

			LinkedHashSet<Bank> hashSet = new LinkedHashSet<Bank>(filteredBankList);
			// A LinkedHashSet drops repeated IDs but keeps first-seen order, e.g. [1, 3, 1, 19]
			// becomes [1, 3, 19].
			Set<String> uniqueBankIds = new LinkedHashSet<String>(list);

			List<String> finalStringList = new ArrayList<>();
			// Position matters: add(1, "1") places the extra "1" second, so [1, 3, 19] becomes [1,
			// 1, 3, 19]. It needs at least one unique ID, since add at index 1 of an empty list
			// throws IndexOutOfBoundsException.
			finalStringList.addAll(uniqueBankIds);

			// Bank "1" is listed twice so that it yields both a Visa and a Master entry
			finalStringList.add(1, "1");

			// selectBankById results that come back null are dropped, so bankList can be shorter
			// than finalStringList, as the log line below shows.
			for(String bankID : finalStringList){
				Bank bankObj = new Bank(getApplicationContext()).selectBankById(bankID);
				if(bankObj != null){
					bankList.add(bankObj);
				}
			}

			Log.i("bankList", "banklist.size = "+Integer.toString(bankList.size())+" "+Integer.toString(finalStringList.size()));

			// Starting with doVisa true makes the first bank "1" in bankList the first card-label
			// row. Bank "3" gets its own branch only after that row has set doEdebit. If "3" comes
			// before any "1" (e.g. [3, 1, 1]), it goes through the generic branch instead.
			doVisa = true;
			Boolean doUnionPay = true;

			for(Bank bankObj : bankList){
				int saleCount = 0;
				int refundCount = 0;
				int voidSaleCount = 0;
				int voidRefundCount = 0;

				double totalSale = 0.00;
				double totalRefund = 0.00;
				double totalSaleVoid = 0.00;
				double totalRefundVoid = 0.00;

				int instantRewardCount = 0;
				int pointRedemptionCount = 0;
				int valueRedemptionCount = 0;
				int giftCodeRedemptionCount = 0;
				int hotDealRedemptionCount = 0;

				int instantRewardVoidCount = 0;
				int pointRedemptionVoidCount = 0;
				int valueRedemptionVoidCount = 0;
				int giftCodeRedemptionVoidCount = 0;
				int hotDealRedemptionVoidCount = 0;

				double totalInstantReward = 0.00;
				double totalPointRedemption = 0.00;
				double totalValueRedemption = 0.00;
				double totalGiftCodeRedemption = 0.00;
				double totalHotDealRedemption = 0.00;

				double totalInstantRewardVoid = 0.00;
				double totalPointRedemptionVoid = 0.00;
				double totalValueRedemptionVoid = 0.00;
				double totalGiftCodeRedemptionVoid = 0.00;
				double totalHotDealRedemptionVoid = 0.00;


				DailyReportObject dro = new DailyReportObject();

				ArrayList<MasterTrans> tranList;

				// The flags are flipped only after getFiltererTranList returns, because that
				// method reads them. Flipping first would make this row filter by the second
				// label.
				if(bankObj.getBankId().equals("1") && doVisa){		

					tranList = getFiltererTranList("1", reportDate);

					doVisa = false;
					doMaster = true;
					doEdebit = true;
					dro.setReportHost("Visa");
					if(tranList.size() > 0){
						// The TID shown comes from the first matching transaction, and a single
						// space is used when there are none; the MTID always comes from the bank
						// record.
						dro.setReportTID(tranList.get(0).getBtid());
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}else{
						dro.setReportTID(" ");
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}

					dro.setSalesExist(true);
					dro.setRefundExist(true);
					dro.setSalesVoidExist(true);
					dro.setRefundVoidExist(true);

					dro.setIsInstantRewardExist(false);
					dro.setIsPointRedemptionExist(false);
					dro.setIsValueRedemptionExist(false);
					dro.setIsGiftCodeRedemptionExist(false);
					dro.setIsHotDealRedemptionExist(false);

					dro.setIsInstantRewardVoidExist(false);
					dro.setIsPointRedemptionVoidExist(false);
					dro.setIsValueRedemptionVoidExist(false);
					dro.setIsGiftCodeRedemptionVoidExist(false);
					dro.setIsHotDealRedemptionVoidExist(false);	
					dro.setCurrency("RM");			
				}else if(bankObj.getBankId().equals("1") && doMaster){
					tranList = getFiltererTranList("1", reportDate);
					doMaster = false;
					dro.setReportHost("Master");

					if(tranList.size() > 0){
						dro.setReportTID(tranList.get(0).getBtid());
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}else{
						dro.setReportTID(" ");
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}

					dro.setSalesExist(true);
					dro.setRefundExist(true);
					dro.setSalesVoidExist(true);
					dro.setRefundVoidExist(true);

					dro.setIsInstantRewardExist(false);
					dro.setIsPointRedemptionExist(false);
					dro.setIsValueRedemptionExist(false);
					dro.setIsGiftCodeRedemptionExist(false);
					dro.setIsHotDealRedemptionExist(false);

					dro.setIsInstantRewardVoidExist(false);
					dro.setIsPointRedemptionVoidExist(false);
					dro.setIsValueRedemptionVoidExist(false);
					dro.setIsGiftCodeRedemptionVoidExist(false);
					dro.setIsHotDealRedemptionVoidExist(false);	
					dro.setCurrency("RM");		
				}else if(bankObj.getBankId().equals("3") && doEdebit){
					tranList = getFiltererTranList("3", reportDate);
					doEdebit = false;
					dro.setReportHost("My Debit");

					if(tranList.size() > 0){
						dro.setReportTID(tranList.get(0).getBtid());
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}else{
						dro.setReportTID(" ");
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}

					dro.setSalesExist(true);
					dro.setRefundExist(true);
					dro.setSalesVoidExist(true);
					dro.setRefundVoidExist(true);

					dro.setIsInstantRewardExist(false);
					dro.setIsPointRedemptionExist(false);
					dro.setIsValueRedemptionExist(false);
					dro.setIsGiftCodeRedemptionExist(false);
					dro.setIsHotDealRedemptionExist(false);

					dro.setIsInstantRewardVoidExist(false);
					dro.setIsPointRedemptionVoidExist(false);
					dro.setIsValueRedemptionVoidExist(false);
					dro.setIsGiftCodeRedemptionVoidExist(false);
					dro.setIsHotDealRedemptionVoidExist(false);		
					dro.setCurrency("RM");	
				}else if(bankObj.getBankId().equals("19")){
					tranList = getFiltererTranList("19", reportDate, MasterTrans.TRAN_NAME_TYPE_LOYALTY);
					dro.setReportHost("Loyalty");

					if(tranList.size() > 0){
						dro.setReportTID(tranList.get(0).getBtid());
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}else{
						dro.setReportTID(" ");
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}

					dro.setSalesExist(true);
					dro.setRefundExist(false);
					dro.setSalesVoidExist(true);
					dro.setRefundVoidExist(false);		
					dro.setCurrency("RM");	
				}else{
					// Every other bank is matched on payment profile ID equal to the bank ID and
					// shown under the bank's own name.
					tranList = getFiltererTranList(bankObj.getBankId(), reportDate);
					dro.setReportHost(bankObj.getBankName());

					if(tranList.size() > 0){
						dro.setReportTID(tranList.get(0).getBtid());
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}else{
						dro.setReportTID(" ");
						dro.setReportMTID(bankObj.getTIDUniqueID());
					}

					dro.setSalesExist(true);
					dro.setRefundExist(true);
					dro.setSalesVoidExist(true);
					dro.setRefundVoidExist(true);

					dro.setIsInstantRewardExist(false);
					dro.setIsPointRedemptionExist(false);
					dro.setIsValueRedemptionExist(false);
					dro.setIsGiftCodeRedemptionExist(false);
					dro.setIsHotDealRedemptionExist(false);

					dro.setIsInstantRewardVoidExist(false);
					dro.setIsPointRedemptionVoidExist(false);
					dro.setIsValueRedemptionVoidExist(false);
					dro.setIsGiftCodeRedemptionVoidExist(false);
					dro.setIsHotDealRedemptionVoidExist(false);

					dro.setCurrency("RM");		
				}

				// Reward path: each transaction is counted under its sub type ("01", "12", "22",
				// "33", anything else). A tran type of "2200" is also counted in that sub type's
				// void tally, so a void appears in both. Sub type "33" keeps counts only, with no
				// amounts.
				if(dro.getIsInstantRewardExist()){
					for(MasterTrans tranObj: tranList){
						if(tranObj.getSubType().equals("01")){
							instantRewardCount = instantRewardCount + 1;
							totalInstantReward = totalInstantReward + (tranObj.getAmount());

							if(tranObj.getTranType().equals("2200")){  
								instantRewardVoidCount = instantRewardVoidCount + 1;
								totalInstantRewardVoid = totalInstantRewardVoid + (tranObj.getAmount());
							}

						}else if(tranObj.getSubType().equals("12")){
							pointRedemptionCount = pointRedemptionCount + 1;
							totalPointRedemption = totalPointRedemption + (tranObj.getAmount());

							if(tranObj.getTranType().equals("2200")){  
								pointRedemptionVoidCount = pointRedemptionVoidCount + 1;
								totalPointRedemptionVoid = totalPointRedemptionVoid + (tranObj.getAmount());
							}

						}else if(tranObj.getSubType().equals("22")){
							valueRedemptionCount = valueRedemptionCount + 1;
							totalValueRedemption = totalValueRedemption + (tranObj.getAmount());

							if(tranObj.getTranType().equals("2200")){  
								valueRedemptionVoidCount = valueRedemptionVoidCount + 1;
								totalValueRedemptionVoid = totalValueRedemptionVoid + (tranObj.getAmount());
							}

						}else if(tranObj.getSubType().equals("33")){
							giftCodeRedemptionCount = giftCodeRedemptionCount + 1;

							if(tranObj.getTranType().equals("2200")){  
								giftCodeRedemptionVoidCount = giftCodeRedemptionVoidCount + 1;
							}

						}else{
							hotDealRedemptionCount = hotDealRedemptionCount + 1;
							totalHotDealRedemption = totalHotDealRedemption + (tranObj.getAmount());

							if(tranObj.getTranType().equals("2200")){  
								hotDealRedemptionVoidCount = hotDealRedemptionVoidCount + 1;
								totalHotDealRedemptionVoid = totalHotDealRedemptionVoid + (tranObj.getAmount());
							}
						}
					}
				}else{ 
					for(MasterTrans tranObj: tranList){
						// The filter has already matched on date, so this recheck is always true
						// for lists from getFiltererTranList.
						if(this.isSameDay(tranObj.getSaleDateTime(), reportDate)){

							// Tally rules: "0200/00" is a sale; "0200/32" is a refund; "0200/42"
							// counts as both refund and void refund; "0200/02" and "0400/00" count
							// as both sale and void sale. Other combinations are ignored. Example:
							// a 10.00 "0200/00" plus a 10.00 "0400/00" gives saleCount 2,
							// totalSale 20.00, voidSaleCount 1, totalSaleVoid 10.00.
							if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("00")){
								saleCount++;
								finalSaleCount++;
								totalSale = totalSale + (tranObj.getAmount());	
								finalSaleTotal = finalSaleTotal + (tranObj.getAmount());

							}else if((tranObj.getTranType().equals("0200") && (tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42"))) || 
									(tranObj.getTranType().equals("0400") && tranObj.getSubType().equals("00"))){

								if(tranObj.getSubType().equals("42")){
									voidRefundCount = voidRefundCount + 1;
									finalVoidRefundCount = finalVoidRefundCount + 1;
									refundCount = refundCount + 1;
									finalRefundCount = finalRefundCount + 1;
									totalRefund = totalRefund + (tranObj.getAmount());
									finalRefundTotal = finalRefundTotal + (tranObj.getAmount());
									totalRefundVoid = totalRefundVoid + (tranObj.getAmount());
									finalVoidRefundTotal = finalVoidRefundTotal + (tranObj.getAmount());
								}else{
									voidSaleCount = voidSaleCount + 1;
									finalVoidCount = finalVoidCount + 1;
									saleCount++;
									finalSaleCount++;
									totalSale = totalSale + (tranObj.getAmount());
									finalSaleTotal = finalSaleTotal + (tranObj.getAmount());
									totalSaleVoid = totalSaleVoid + (tranObj.getAmount());	
									finalVoidTotal = finalVoidTotal + (tranObj.getAmount());
								}

							}else if(tranObj.getTranType().equals("0200") && tranObj.getSubType().equals("32")){
								refundCount = refundCount + 1;
								finalRefundCount = finalRefundCount + 1;
								totalRefund = totalRefund + (tranObj.getAmount());
								finalRefundTotal = finalRefundTotal + (tranObj.getAmount());
							}
						}
					}
				}

				// The MID comes from the first matching transaction; a bank with no transactions
				// that day shows an empty MID.
				if(tranList.size() > 0){
					dro.setReportMID(tranList.get(0).getMerchantId());
				}else{
					dro.setReportMID("");
				}

				// Date and time stamp the moment the report was generated, not the report date.
				dro.setReportDate(new SimpleDateFormat("dd/MM/yy").format(currentDate));
				dro.setReportTime(new SimpleDateFormat("HH:mm:ss").format(currentDate));
				dro.setSalesCount(saleCount);
				dro.setRefundCount(refundCount);
				dro.setSalesVoidCount(voidSaleCount);
				dro.setRefundVoidCount(voidRefundCount);

				dro.setInstantRewardCount(instantRewardCount);
				dro.setPointRedemptionCount(pointRedemptionCount);
				dro.setValueRedemptionCount(valueRedemptionCount);
				dro.setGiftCodeRedemptionCount(giftCodeRedemptionCount);
				dro.setHotDealRedemptionCount(hotDealRedemptionCount);

				dro.setInstantRewardVoidCount(instantRewardVoidCount);
				dro.setPointRedemptionVoidCount(pointRedemptionVoidCount);
				dro.setValueRedemptionVoidCount(valueRedemptionVoidCount);
				dro.setGiftCodeRedemptionVoidCount(giftCodeRedemptionVoidCount);
				dro.setHotDealRedemptionVoidCount(hotDealRedemptionVoidCount);

				dro.setTotalSale(totalSale);
				dro.setTotalRefund(totalRefund);
				dro.setTotalSaleVoid(totalSaleVoid);
				dro.setTotalRefundVoid(totalRefundVoid);

				dro.setTotalInstantReward(totalInstantReward);
				dro.setTotalPointRedemption(totalPointRedemption);
				dro.setTotalValueRedemption(totalValueRedemption);
				dro.setTotalGiftCodeRedemption(totalGiftCodeRedemption);
				dro.setTotalHotDealRedemption(totalHotDealRedemption);

				dro.setTotalInstantRewardVoid(totalInstantRewardVoid);
				dro.setTotalPointRedemptionVoid(totalPointRedemptionVoid);
				dro.setTotalValueRedemptionVoid(totalValueRedemptionVoid);
				dro.setTotalGiftCodeRedemptionVoid(totalGiftCodeRedemptionVoid);
				dro.setTotalHotDealRedemptionVoid(totalHotDealRedemptionVoid);

				dailyReportList.add(dro);

				// Bank "19" gets a second row built from gift card type transactions, using the
				// same tally rules as above but without touching the final* totals.
				if(bankObj.getBankId().equals("19")){
					ArrayList<MasterTrans> tranListGift = getFiltererTranList("19", reportDate, MasterTrans.TRAN_NAME_TYPE_GIFTCARD);

					saleCount = 0;
					refundCount = 0;
					voidSaleCount = 0;
					voidRefundCount = 0;

					totalSale = 0.00;
					totalRefund = 0.00;
					totalSaleVoid = 0.00;
					totalRefundVoid = 0.00;

					DailyReportObject giftDro = new DailyReportObject();
					giftDro.setReportHost("Giftcard");
					// The gift card row uses the bank's unique ID as its TID, not a transaction's
					// terminal ID.
					giftDro.setReportTID(bankObj.getTIDUniqueID());
					giftDro.setSalesExist(true);
					giftDro.setRefundExist(false);
					giftDro.setSalesVoidExist(true);
					giftDro.setRefundVoidExist(false);
					giftDro.setCurrency("RM");	

					for(MasterTrans tranObj: tranListGift){
						if(this.isSameDay(tranObj.getSaleDateTime(), reportDate)){

							if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("00")){
								saleCount++;
								totalSale = totalSale + (tranObj.getAmount());	

							}else if((tranObj.getTranType().equals("0200") && (tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42"))) || 
									(tranObj.getTranType().equals("0400") && tranObj.getSubType().equals("00"))){

								if(tranObj.getSubType().equals("42")){
									voidRefundCount = voidRefundCount + 1;
									refundCount = refundCount + 1;
									totalRefund = totalRefund + (tranObj.getAmount());
									totalRefundVoid = totalRefundVoid + (tranObj.getAmount());
								}else{
									voidSaleCount = voidSaleCount + 1;
									saleCount++;
									totalSale = totalSale + (tranObj.getAmount());
									totalSaleVoid = totalSaleVoid + (tranObj.getAmount());	
								}

							}else if(tranObj.getTranType().equals("0200") && tranObj.getSubType().equals("32")){
								refundCount = refundCount + 1;
								totalRefund = totalRefund + (tranObj.getAmount());
							}
						}
					}

					// The MID comes from the loyalty list already fetched, falling back to the
					// first merchant record's MID when that list is empty.
					if(tranList.size() > 0){
						giftDro.setReportMID(tranList.get(0).getMerchantId());
					}else{
						giftDro.setReportMID(merchantData.get(0).getMerchantId());
					}

					giftDro.setReportDate(new SimpleDateFormat("dd/MM/yy").format(currentDate));
					giftDro.setReportTime(new SimpleDateFormat("HH:mm:ss").format(currentDate));
					giftDro.setSalesCount(saleCount);
					giftDro.setRefundCount(refundCount);
					giftDro.setSalesVoidCount(voidSaleCount);
					giftDro.setRefundVoidCount(voidRefundCount);

					giftDro.setTotalSale(totalSale);
					giftDro.setTotalRefund(totalRefund);
					giftDro.setTotalSaleVoid(totalSaleVoid);
					giftDro.setTotalRefundVoid(totalRefundVoid);

					dailyReportList.add(giftDro);
				}
			}

			// The adapter is created once with the full list, after all rows are added.
			adapter = new DailyListAdapter(getApplicationContext(), dailyReportList);
			listView.setAdapter(adapter);

			toggleProgressView(false, null, null);
		}
	}

	/**
	 * Reloads every transaction with response code "00" on each call and keeps those on the same
	 * calendar day as tranDate. Banks "1" and "3" are both matched by card label through the
	 * shared flags, whichever ID is passed. The label only needs to contain the keyword,
	 * case-insensitively. If none of the flags is true, the result for these banks is empty.
	 */
	private ArrayList<MasterTrans> getFiltererTranList(String bankId, Date tranDate){
		ArrayList<MasterTrans> returnList = new ArrayList<MasterTrans>();
		ArrayList<MasterTrans> tranList = (new MasterTrans(this)).getMasterTransDataByResponseCode("00");

		for(MasterTrans tranObj: tranList){
			if(this.isSameDay(tranObj.getSaleDateTime(), tranDate)){
				if(bankId.equals("1") || bankId.equals("3")){
					// Entries with a positive tran-name type, or with the boolean payment-method
					// flag set, are left out of the card-label hosts.
					if(tranObj.getTranNameType()>0 || tranObj.isAlipay()){
						// card transactions only
					}else{
						if(doVisa){
							if((tranObj.getPaymentProfileID() == null) && (tranObj.getAppLabel().toUpperCase().contains("VISA"))){
								returnList.add(tranObj);
							}
						}else if(doMaster){
							if((tranObj.getPaymentProfileID() == null) && (tranObj.getAppLabel().toUpperCase().contains("MASTER"))){
								returnList.add(tranObj);
							}
						}else if(doEdebit){
							if(tranObj.getPaymentProfileID() == null && tranObj.getAppLabel().toUpperCase().contains("MCCS")){
								returnList.add(tranObj);
							}
						}
					}
				}else{
					// For other banks only entries whose payment profile ID equals the bank ID are
					// kept; entries with no profile never match here.
					if(bankId != null && tranObj.getPaymentProfileID() != null){
						if(tranObj.getPaymentProfileID().equals(bankId)){
							returnList.add(tranObj);
						}
					}
				}
			}
		}

		// Clearing the loaded list does not affect returnList, which holds its own references to
		// the kept entries.
		tranList.clear();

		return returnList;
	}

	/**
	 * Only bank "19" can return entries; any other ID gives an empty list. It keeps same-day
	 * entries whose tran-name type equals transNameType exactly.
	 */
	private ArrayList<MasterTrans> getFiltererTranList(String bankId, Date tranDate, int transNameType){
		ArrayList<MasterTrans> returnList = new ArrayList<MasterTrans>();
		ArrayList<MasterTrans> tranList = (new MasterTrans(this)).getMasterTransDataByResponseCode("00");

		for(MasterTrans tranObj: tranList){
			if(this.isSameDay(tranObj.getSaleDateTime(), tranDate)){
				if(bankId.equals("19")){
					if(tranObj.getTranNameType() == transNameType){
						returnList.add(tranObj);
					}
				}
			}
		}

		tranList.clear();

		return returnList;
	}


	/**
	 * Dismisses any loading dialog first, then shows an alert that cannot be dismissed except by
	 * OK, which closes the activity.
	 */
	private void showLoadFailed(String message){
		toggleProgressView(false, null, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(DailyReport.this);
		alert.setTitle("Report Generation Failed");
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DailyReport.this.finish();
			}
		});
		alert.setCancelable(false);
		alert.show();
	}

	private void printSettlementReport(){
		// The first true terminal flag picks the printer routine; if none is set nothing is
		// printed, which matches the menu only offering print on those terminals.
		if(Util.isWizarPOSTerminal){
			PrintReceipt.printWizarDailySettlement(this, dailyReportList);
		}else if(Util.isHDXPOSTerminal){
			PrintReceipt.printHDXPosDailySettlement(this, dailyReportList);
		} else if (Util.isNewlandTerminal){
			PrintReceipt.printNLDailySettlement(this, dailyReportList);
		}
	}
	
	/**
	 * Does nothing at all when there is no merchant record, with no dialog shown. Otherwise it
	 * posts a JSON summary using the first merchant's e-mail, MID and terminal ID, plus the final*
	 * totals from setupData.
	 */
	private void sendCentralizeReport(){
		if(new Merchant(getApplicationContext()).getMerchantData().size() > 0){
			mProgress = new ProgressDialog(this);
			mProgress.setTitle("Send E-Daily Transaction Report");
			mProgress.setMessage("Sending...");
			mProgress.show();
			mProgress.setCancelable(false);
			mProgress.setCanceledOnTouchOutside(false);
			
			Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
			Log.i("ReceiptEmail", "ION SEND TRANSACTION REPORT");

            String urlString = (new CustomUrl(getApplicationContext())).getWebServiceUrl(CustomUrl.customUrlLinkName.alipayServiceURLCr);
            Log.i("ReceiptEmail", "URL IS " + urlString);
			
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("mastertrxid", "");
			jsonObj.addProperty("cardholder_email", "");
			jsonObj.addProperty("transaction_type", "");
			jsonObj.addProperty("type", "daily_report");
			jsonObj.addProperty("merchant_email", merchantObj.getEmail());
			jsonObj.addProperty("mid", merchantObj.getMerchantId());
			jsonObj.addProperty("tid", merchantObj.getTerminalId());
			jsonObj.addProperty("report_date", dateString);
			jsonObj.addProperty("sales_count", Integer.toString(finalSaleCount));
			jsonObj.addProperty("refund_count", Integer.toString(finalRefundCount));
			jsonObj.addProperty("void_sales_count", Integer.toString(finalVoidCount));
			jsonObj.addProperty("void_refund_count", Integer.toString(finalVoidRefundCount));
			// Amounts are sent with Double.toString, so a total of 20 goes out as "20.0"; counts
			// are sent as plain integer strings.
			jsonObj.addProperty("total_sales_amt", Double.toString(finalSaleTotal));
			jsonObj.addProperty("total_refund_amt", Double.toString(finalRefundTotal));
			jsonObj.addProperty("total_sales_void_amt", Double.toString(finalVoidTotal));
			jsonObj.addProperty("total_refund_void_amt", Double.toString(finalVoidRefundTotal));

			Log.i("Receipt Email", "REQUEST = "+jsonObj.toString());
			
			// Any earlier request is cancelled before a new one starts, so a retry never leaves
			// two sends in flight.
			if (QueryReq != null) {
				QueryReq.cancel();
				QueryReq = null;
			}
			QueryReq = new ConnectUtil().with(getApplicationContext())
					.load(urlString).setTimeout(10000, 10000)
					.setJsonObjectBody(jsonObj)
					.asJsonObject().setCallback(new ConnectUtilCallback() {
						@Override
						public void onCompleted(Exception e, Object data) {
							// A cancelled request returns without any dialog. Only a nonzero
							// error, null data or a response_code other than "00" lead to
							// sendFailed.
							if (QueryReq == null) {
								sendFailed();
							} else if (QueryReq.isCancelled()) {
								return;
							} else if (e != null) {
								e.printStackTrace();
								sendFailed();
								return;
							} else {
								if (data == null) {
									sendFailed();
								} else {
									JsonObject result = (JsonObject) data;
									Log.i("IONSendEmail", result.toString());
									// JsonElement.toString keeps the JSON quotes, so "\"00\"" is
									// stripped to "00" before the comparison.
									if(result.get("response_code").toString().replace("\"", "").equals("00")){
										sendSuccess();
									}else{
										sendFailed();
									}
								}
							}
						}

					}).execute();
		}
	}

	/**
	 * Closes the send progress dialog and asks to retry. The positive button is labelled "No" and
	 * closes the activity; the negative one, labelled "Yes", calls sendCentralizeReport again,
	 * which opens a new progress dialog.
	 */
	private void sendFailed(){

		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("E-Daily Report failed to send. Do you want to retry?");

		alert.setPositiveButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DailyReport.this.finish();
			}
		});

		alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendCentralizeReport();
			}
		});

		alert.show();
	}

	/**
	 * Closes the send progress dialog and confirms delivery; OK closes the activity.
	 */
	private void sendSuccess(){

		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("E-Daily Transaction Report delivered");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DailyReport.this.finish();
			}
		});
		alert.show();
	}

	/**
	 * Reads the logo from the "logoBitMap" preferences file under key "logoBM". A missing entry
	 * leaves the logo null, and the header row gets that null.
	 */
	private Bitmap getLogoBitMap(){
		String logoBMInString = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE).getString("logoBM", "");
		Bitmap logoBM = null;

		if(!logoBMInString.equals("")){
			logoBM = stringToBitMap(logoBMInString);
		}

		return logoBM;
	}

	/**
	 * Returns null when the text is not valid Base64, because the decode throws and is caught;
	 * BitmapFactory also returns null for bytes it cannot decode.
	 */
	private Bitmap stringToBitMap(String encodedString) {
		Bitmap bitmap;
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
		return bitmap;
	}

	/**
	 * Truncates both dates to midnight in the device's default time zone and compares them. For
	 * example, 10:15 and 23:59 on the same date both become 00:00 and match.
	 */
	private boolean isSameDay(Date date, Date date2) {
		Date zeroDate2 = getZeroTimeDate(date2);
		Date zeroDate = getZeroTimeDate(date);

		int dateMargin = zeroDate2.compareTo(zeroDate);

		if(dateMargin == 0){
			return true;
		}

		return false;
	}

	/**
	 * Uses a fresh Calendar in the default time zone and zeroes hour, minute, second and
	 * millisecond, leaving the calendar date unchanged.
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

	/**
	 * Changes the given list in place, keeping the first occurrence of each element by equals and
	 * hashCode, so [a, b, a] becomes [a, b]. It returns that same list.
	 */
	public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list) {

		// Create a new LinkedHashSet
		Set<T> set = new LinkedHashSet<T>();

		// Add the elements to set
		set.addAll(list);

		// Clear the list
		list.clear();

		// add the elements of set with no duplicates to the list
		list.addAll(set);

		// return the list
		return list;
	}
}

/*
 * Shows a read-only screen of the transaction held in Util.currentTranObj. onCreate copies it into
 * tranObj, and setupView then fills one TextView per field. A null field is shown as empty text.
 * The action bar's up button closes the screen.
 */
package mpay.apps.pinpad;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class DebugLog extends Activity{
	private MasterTrans tranObj;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_log);
		// tranObj is read only once, here. If Util.currentTranObj is null, setupView is skipped
		// and the layout keeps its default text.
		tranObj = Util.currentTranObj;
		//setup ActionBar
		ActionBar actionBar = getActionBar();
		// Turning on home-as-up makes the action bar deliver android.R.id.home, which
		// onOptionsItemSelected handles by finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Debug Log");
		
		if(tranObj != null){
			setupView();
		}
	}

	/**
	 * Requires a non-null tranObj, because the getters are called on it without checking it first.
	 */
	public void setupView(){
		//Auth Code
		((TextView) findViewById(R.id.authCode)).setText(tranObj.getAuthCode()!=null? tranObj.getAuthCode():"");
		
		//Tran Type
		if(tranObj.getTranType() != null && tranObj.getSubType() != null){
			// Any type/subtype pair not matched below leaves this empty string, so the field shows
			// blank. For example, "0100" with "32" gives blank. Both codes are compared ignoring
			// case.
			String tranType = "";
			if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("00")){
				tranType = "SALE";
			}
			else if(tranObj.getTranType().equalsIgnoreCase("0100") && tranObj.getSubType().equalsIgnoreCase("00")){
				tranType = "PREAUTH";
			}
			else if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("32")){
				tranType = "REFUND";
			}
			else if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("02")){
				tranType = "VOID SALE";
			}
			else if(tranObj.getTranType().equalsIgnoreCase("0200") && tranObj.getSubType().equalsIgnoreCase("42")){
				tranType = "VOID REFUND";
			}
			
			((TextView) findViewById(R.id.tranType)).setText(tranType);
		}
		else{
			((TextView) findViewById(R.id.tranType)).setText("");
		}
		
		//Card Holder Name
		((TextView) findViewById(R.id.name)).setText(tranObj.getCardName()!=null?tranObj.getCardName():"");
		
		//CardType , appLabel
		((TextView) findViewById(R.id.cardType)).setText(tranObj.getAppLabel()!=null?tranObj.getAppLabel():"");
		
		//Date time
		if(tranObj.getSaleDateTime() != null){
			// The pattern gives a 14-digit, 24-hour stamp with no separators, formatted in the
			// device's default time zone and locale.
			DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateTime = dateFormatter.format(tranObj.getSaleDateTime());
			((TextView) findViewById(R.id.dateTime)).setText(dateTime);
		}
		else{
			((TextView) findViewById(R.id.dateTime)).setText("");
		}
		
		//CardNo
		((TextView) findViewById(R.id.cardNo)).setText(tranObj.getMaskedCardNo()!=null?tranObj.getMaskedCardNo():"");
		
		//status response code
		if(tranObj.getResponseCode() != null){
			String statusMessage = "[" + tranObj.getResponseCode() + "] ";
			// Only the code "XX" takes its detail from getResponseMessage; every other code uses
			// getBankStatusInfo. For code "05" with bank info "DECLINED", the status reads "[05]
			// DECLINED". With a null detail it reads just "[05] ".
			String statusDetail = tranObj.getResponseCode().equals("XX")?tranObj.getResponseMessage():tranObj.getBankStatusInfo();
			statusMessage += statusDetail!=null?statusDetail:"";
			((TextView) findViewById(R.id.status)).setText(statusMessage);
		}
		else{
			((TextView) findViewById(R.id.status)).setText("");
		}
		
		//TVR
		((TextView) findViewById(R.id.tvr)).setText(tranObj.getTvr()!=null?tranObj.getTvr():"");
		
		//TSI
		((TextView) findViewById(R.id.tsi)).setText(tranObj.getTsi()!=null?tranObj.getTsi():"");
		
		//ISR
		((TextView) findViewById(R.id.isr)).setText(tranObj.getIsr()!=null?tranObj.getIsr():"");
		
		//AC
		((TextView) findViewById(R.id.ac)).setText(tranObj.getAc()!=null?tranObj.getAc():"");
		
		//AID
		((TextView) findViewById(R.id.aid)).setText(tranObj.getAid()!=null?tranObj.getAid():"");
		
		//RRN
		((TextView) findViewById(R.id.rrn)).setText(tranObj.getRrn()!=null?tranObj.getRrn():"");
		
		//Amount
		((TextView) findViewById(R.id.amount)).setText(String.format("%.2f", tranObj.getAmount()));
		
		//Tips
		((TextView) findViewById(R.id.tips)).setText(String.format("%.2f", tranObj.getAmountOther()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, including ones not matched above, so the event is always
		// reported as consumed.
		return true;
	}
}

/*
 * Lets the user set a tip for the current transaction, either by typing it on an on-screen keypad
 * or by picking a percentage button. It then stores the tip on Util.currentTranObj. The bill total
 * comes from the "totalAmount" extra. The tip text field is the shared state: keypad keys rebuild
 * it through formatTotalAmount, and calculateTips then derives the percentage from it. Percentage
 * buttons go the other way, computing the amount and writing it into the field. A label shows the
 * calculation as total x percent = tip. AddTips, reached from the button or the menu, parses the
 * field, stores the value and closes the screen.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class TipsActivity extends Activity {
	/**
	 * Used only to pick the currency label.
	 */
	ArrayList<Bank> bankList;
	EditText txtTipsAmount;
	TextView showTipsAmount,currencyLbl;
	/**
	 * totalAmt stays 0 when no "totalAmount" extra is given. The percentage division then yields
	 * Infinity or NaN instead of throwing, because these are doubles.
	 */
	double totalAmt,tipsAmt;
	String tipsPercentage;
	
	Button noTipsBtn,fiveTipsBtn,tenTipsBtn,fifteenTipsBtn,twentyTipsBtn;
	ImageButton btnAddTips;

	OnClickListener onClickListenerHandler = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Every keypad key edits the field and then recalculates with btnPressed false, so the
			// shown percentage follows the typed amount.
			switch (v.getId()) {

			case R.id.number1:
				formatTotalAmount("1", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number2:
				formatTotalAmount("2", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number3:
				formatTotalAmount("3", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number4:
				formatTotalAmount("4", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number5:
				formatTotalAmount("5", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number6:
				formatTotalAmount("6", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number7:
				formatTotalAmount("7", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number8:
				formatTotalAmount("8", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number9:
				formatTotalAmount("9", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number00:
				formatTotalAmount("00", false,true);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.number0:
				formatTotalAmount("0", false,false);
				calculateTips(0.0,false,false,false);
				break;
			case R.id.numberdelete:
				formatTotalAmount("", true,false);
				calculateTips(0.0,false,false,false);
				break;
			// The five percentage buttons work as a single-choice group. Each one selects itself,
			// clears the other four, and recalculates from its fixed percentage.
			case R.id.noTipsBtn:
				noTipsBtn.setSelected(true);
				fiveTipsBtn.setSelected(false);
				tenTipsBtn.setSelected(false);
				fifteenTipsBtn.setSelected(false);
				twentyTipsBtn.setSelected(false);
				// noTipsPressed makes the label read "No Tips" in place of "0.00%".
				calculateTips(0.0,true,true,false);
				break;
				
			case R.id.fiveTipsBtn:
				noTipsBtn.setSelected(false);
				fiveTipsBtn.setSelected(true);
				tenTipsBtn.setSelected(false);
				fifteenTipsBtn.setSelected(false);
				twentyTipsBtn.setSelected(false);
				calculateTips(5.0,true,false,false);
				break;
			case R.id.tenTipsBtn:
				noTipsBtn.setSelected(false);
				fiveTipsBtn.setSelected(false);
				tenTipsBtn.setSelected(true);
				fifteenTipsBtn.setSelected(false);
				twentyTipsBtn.setSelected(false);
				calculateTips(10.0,true,false,false);
				break;
			case R.id.fifteenTipsBtn:
				noTipsBtn.setSelected(false);
				fiveTipsBtn.setSelected(false);
				tenTipsBtn.setSelected(false);
				fifteenTipsBtn.setSelected(true);
				twentyTipsBtn.setSelected(false);
				calculateTips(15.0,true,false,false);
				break;
			case R.id.twentyTipsBtn:
				noTipsBtn.setSelected(false);
				fiveTipsBtn.setSelected(false);
				tenTipsBtn.setSelected(false);
				fifteenTipsBtn.setSelected(false);
				twentyTipsBtn.setSelected(true);
				calculateTips(20.0,true,false,false);
				break;
			case R.id.btnAddTips:
				AddTips();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("","Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Landscape
		} else {
			Log.i("","Portrait");
			// Portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
				super.onCreate(savedInstanceState);
				setContentView(R.layout.tips_layout);
				
				
				ActionBar ab = getActionBar();
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setTitle("Add Tips");
				
				txtTipsAmount = (EditText) findViewById(R.id.txtTipsAmount);
				showTipsAmount=(TextView)findViewById(R.id.showTipsAmount);
				currencyLbl=(TextView)findViewById(R.id.lblCurrency);
				noTipsBtn=(Button)findViewById(R.id.noTipsBtn);
				fiveTipsBtn=(Button)findViewById(R.id.fiveTipsBtn);
				tenTipsBtn=(Button)findViewById(R.id.tenTipsBtn);
				fifteenTipsBtn=(Button)findViewById(R.id.fifteenTipsBtn);
				twentyTipsBtn=(Button)findViewById(R.id.twentyTipsBtn);
				btnAddTips = (ImageButton) findViewById(R.id.btnAddTips);
				
				bankList=new ArrayList<Bank>();
				Bank bankObj=new Bank(getApplicationContext());
				bankList=bankObj.getBankData("A");
				
				currencyLbl.setText("$");
				// The label uses the currency name of the first bank record of type "A" when it
				// has one, and otherwise stays "$". The list from getBankData is used without a
				// null check.
				if(bankList.size()>0 && bankList.get(0).getCurrencyName()!=null){
					currencyLbl.setText(bankList.get(0).getCurrencyName());
				}
				
				Bundle extras = getIntent().getExtras();
				// The total is optional. Without it, totalAmt keeps its default of 0.
				if (extras != null) {
					if (extras.containsKey("totalAmount"))
						totalAmt = extras.getDouble("totalAmount");
				}
				
				setupListeners();
                // onStart true refills the field with the tip already stored on an existing
                // transaction. It must run after totalAmt is read, because the percentage is
                // computed from it.
                calculateTips(0.0, false, false, true);
		  txtTipsAmount.setInputType(InputType.TYPE_NULL);  // no soft keyboard, the on-screen keypad is used
		}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.add_tips_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_addTips:
				AddTips();
				break;
		}
		// Returns true for every item, so unknown items are never passed to the superclass.
		return true;

	} 

	public void setupListeners() {

		findViewById(R.id.number0).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number1).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number2).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number3).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number4).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number5).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number6).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number7).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number8).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number9).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.number00).setOnClickListener(onClickListenerHandler);
		findViewById(R.id.numberdelete).setOnClickListener(onClickListenerHandler);
		
		noTipsBtn.setOnClickListener(onClickListenerHandler);
		fiveTipsBtn.setOnClickListener(onClickListenerHandler);
		tenTipsBtn.setOnClickListener(onClickListenerHandler);
		fifteenTipsBtn.setOnClickListener(onClickListenerHandler);
		twentyTipsBtn.setOnClickListener(onClickListenerHandler);
		btnAddTips.setOnClickListener(onClickListenerHandler);
		
	}
	
	
	

	/**
	 * Works like a cash-register entry: the digit string is appended, then the value is shifted.
	 * For example, "1.23" plus "4" parses as 1.234, and times 10 gives 12.34. "00" gives 1.2300,
	 * and times 100 gives 123.00. Delete parses 1.23 and divides by 10, giving 0.123, which is
	 * shown as 0.12. Once the text reaches 12 characters, digits no longer shift the value, which
	 * caps the input. The field must already hold a number, because an empty string fails to
	 * parse.
	 */
	private void formatTotalAmount(String concatStr,boolean clearClicked,boolean doubleZero) {
		
		double amount = 0;
		Log.i("","in tips format");
		
		
		amount = Double.parseDouble(txtTipsAmount.getText().toString().concat(concatStr).replace(",", ""));
		if (clearClicked){
			amount = amount / 10;
		}
		else if (txtTipsAmount.length() < 12) {
			if (doubleZero) {
				amount = amount * 100;
			} else {
				amount = amount * 10;
			}

		}
		// Format with three decimals and drop the last character to keep two decimals
		String temp = String.format(Locale.US, "%.3f", amount);
		// Formatting to three decimals and dropping the last digit truncates instead of rounding.
		// It also hides floating error: 12.339999… formats as "12.340" and becomes "12.34".
		String newString = temp.substring(0, temp.length()-1);
		//for checking and getting formatted number
		newString = MasterActivity.getFormatedNumber(newString,2);
		txtTipsAmount.setText(newString);
		
		
		
		// Keeps the cursor after the last digit.
		txtTipsAmount.setSelection(txtTipsAmount.getText().length());
	}
	
	
	
private void calculateTips(double tips, boolean btnPressed, boolean noTipsPressed, boolean onStart) {
	
    String tipsSymAmtStr;
    // A transaction is created when none exists. Only an existing transaction on the first call
    // loads its stored tip into the field.
    if(Util.currentTranObj == null){
        	Util.currentTranObj = new MasterTrans(); 
    }else{
    	if(Util.currentTranObj != null && onStart){
    		txtTipsAmount.setText( String.format(Locale.US, "%.2f", Util.currentTranObj.getAmountOther()) );
    	}
    }
    
    if (!btnPressed) {
    	tipsSymAmtStr = txtTipsAmount.getText().toString();
    	tipsAmt = Double.parseDouble( txtTipsAmount.getText().toString().replace(",", "") ); //taking amount from the text
    	// The percentage is 100 × tip / total. For example, a total of 50 with a typed tip of 7.50
    	// gives 15.00.
    	tipsPercentage = ( 100 * ( tipsAmt / totalAmt) ) + "";
    	
    	tipsPercentage = String.format("%.2f", Double.parseDouble(tipsPercentage.replace(",","")) );
    	tipsPercentage = MasterActivity.getFormatedNumber(tipsPercentage,2);  //if we want two decimals only
    	
    	
        } else {
        	tipsPercentage = tips + "";
        	tipsPercentage = String.format("%.2f", Double.parseDouble(tipsPercentage.replace(",","")) );
        	// The amount is total × percent / 100. For example, a total of 80 at 15 gives 12.00,
        	// which is written back into the field.
        	tipsAmt = totalAmt * tips / 100; //finding the calculated tips amount into tipsAmt var
        	tipsSymAmtStr = MasterActivity.getFormatedNumber(String.format("%.2f", tipsAmt),2); //if we want two decimals only 
        	//finally printing the tips value into text
        	txtTipsAmount.setText(tipsSymAmtStr);
        }
    
        // The label always shows the total with two decimals, followed by either "No Tips" or the
        // percentage, and then the tip amount.
        if (noTipsPressed) {
            showTipsAmount.setText("("+String.format("%.2f", totalAmt) + " x No Tips = " + tipsSymAmtStr +")");
        } else{
        	showTipsAmount.setText("("+String.format("%.2f", totalAmt) + " x " + tipsPercentage + "% = " + tipsSymAmtStr+")");
        } 
        
        }
 
    	/**
    	 * Grouping commas are stripped before parsing. If parsing fails, the stack trace is
    	 * printed and the screen stays open with nothing stored. Util.currentTranObj is expected
    	 * to be non-null here because calculateTips creates it in onCreate.
    	 */
    	private void AddTips() {
	
	double tipsValue = 0; 
	String temp = txtTipsAmount.getText().toString();
	temp = temp.replace(",", ""); 
	try{
		tipsValue = Double.parseDouble(temp); 
		
		// Store the tips amount on the current transaction and close the screen
		
		Util.currentTranObj.setAmountOther(tipsValue);
		// Closing happens only after the tip is stored on the shared transaction.
		finish();
	}catch(Exception e){
		e.printStackTrace();
		
		return;
	}
	
}

}

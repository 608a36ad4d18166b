/*
 * Lets the user key in a cash back amount for the current sale on an on-screen keypad, and stores
 * it on the shared transaction in Util.currentTranObj. The sale total arrives as the "totalAmount"
 * intent extra. Each key press goes through onClickListenerHandler, which first rewrites the
 * amount text with formatTotalAmount and then recomputes the amount and its percentage of the
 * total with calculateCashBack. The add button saves the typed value on the transaction and closes
 * the screen, while the Up button closes it without saving.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class CashBackActivity extends Activity{
	
	EditText txtCashBackAmount;
	TextView currencyLbl;
	ImageButton btnAddCashBack;		
	/**
	 * Bank records loaded in onCreate; only the first entry's currency name is used, for the
	 * currency label.
	 */
	ArrayList<Bank> bankList;
		
	/**
	 * Sale total taken from the intent extra; it stays 0 when the extra is missing.
	 */
	double totalAmt;
	double cashBackAmt;
	/**
	 * Cash back as a percent of totalAmt, formatted to two decimals and refreshed on each key
	 * press.
	 */
	String cashBackPercentage;
	
	View.OnClickListener onClickListenerHandler = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			// Every digit key and delete follow the same two steps, reshaping the text and then
			// recomputing from it, so cashBackAmt and cashBackPercentage match the shown text
			// after each key.
			switch (v.getId()) {
			case R.id.number1:
				formatTotalAmount("1", false, false);
				calculateCashBack(0,false,false,false);
				break;
			case R.id.number2:
				formatTotalAmount("2", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number3:
				formatTotalAmount("3", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number4:
				formatTotalAmount("4", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number5:
				formatTotalAmount("5", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number6:
				formatTotalAmount("6", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number7:
				formatTotalAmount("7", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number8:
				formatTotalAmount("8", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number9:
				formatTotalAmount("9", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number00:
				// The 00 key sets doubleZero so the amount shifts two places at once rather than
				// one.
				formatTotalAmount("00", false, true);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.number0:
				formatTotalAmount("0", false, false);
				calculateCashBack(0,false,false,false);
				break;
				
			case R.id.numberdelete:
				// An empty string with clearClicked set drops the last digit instead of adding
				// one.
				formatTotalAmount("", true, false);
				calculateCashBack(0,false,false,false);
				break;

			case R.id.btnAddCashBack:
				AddCashBack();
				break;
				
			default:
				break;
			}
		}
		
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashback_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		txtCashBackAmount = (EditText)findViewById(R.id.txtCashBackAmount);
		currencyLbl = (TextView)findViewById(R.id.lblCurrency);
		btnAddCashBack = (ImageButton)findViewById(R.id.btnAddCashBack);

		bankList = new ArrayList<Bank>();
		bankList = new Bank(getApplicationContext()).getBankData("A");
		
		// The label falls back to "$" when the bank list is empty or its first bank has no
		// currency name.
		currencyLbl.setText("$");
		if(bankList.size() > 0)
			if(bankList.get(0).getCurrencyName() != null)
				currencyLbl.setText(bankList.get(0).getCurrencyName());
		
		Bundle  bundle = getIntent().getExtras();
		if (bundle != null) {
			// totalAmt must be set before calculateCashBack below, which divides by it.
			if (bundle.containsKey("totalAmount")) {
				totalAmt = bundle.getDouble("totalAmount");
			}
		}

		setupListeners();						
		// With onStart true, a cash back already stored on the current transaction is put into the
		// field before the percentage is worked out.
		calculateCashBack(0, false, false, true);
		
		// TYPE_NULL keeps the soft keyboard from editing the field, so only the keypad handlers
		// change it.
		txtCashBackAmount.setInputType(InputType.TYPE_NULL);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_cashback_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	
	/*
	 * Sets up the listener for controls
	 * */
	public void setupListeners()
	{
		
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

		btnAddCashBack.setOnClickListener(onClickListenerHandler);
		
	}



	/*
	 * Formats the string to the total amount field.
	 * */
	private void formatTotalAmount(String concatStr, boolean clearClicked,
			boolean doubleZero) {
		
		Log.i("", "in CashBack format");
		// The field text is parsed with the new key appended and grouping commas removed, e.g.
		// "1.23" plus "4" reads as 1.234.
		double amount = Double.parseDouble(txtCashBackAmount.getText().toString()
				.concat(concatStr).replace(",", ""));
		String newString = "";
		if (clearClicked) {
			// Delete divides by ten: 12.34 becomes 1.234, and the third decimal is cut off below,
			// leaving 1.23.
			amount = amount / 10;
		} else {
			// Only shift in new digits while the field is shorter than 12 characters
			if (txtCashBackAmount.length() < 12) {
				// Multiplying moves the new digit into place: 1.234 times 10 gives 12.34, and
				// "1.2300" read as 1.23 times 100 gives 123.00.
				if (doubleZero)
					amount = amount * 100;
				else
					amount = amount * 10;
			}
		}
		String temp = "";

		// Three decimals are printed and the last one is cut off, so a delete truncates rather
		// than rounds; at 12 or more characters "123,456,789.12" plus "5" gives "123456789.125",
		// trimmed back to the unchanged 123456789.12.
		temp = String.format("%.3f", amount);

		newString = MasterActivity.getFormatedNumber(
				temp.substring(0, temp.length() - 1), 2);
		
		txtCashBackAmount.setText(newString);
		// Keeps the cursor at the end of the new text.
		txtCashBackAmount.setSelection(txtCashBackAmount.getText().length());

	}
 
	/*
	 * Calculates the cash back amount and percentage of the total amount
	 * */
	private void calculateCashBack(double cashBack, boolean btnPressed,	boolean noCashBackPressed, boolean onStart) {
		// Creates an empty transaction when none is shared yet, so AddCashBack has one to write
		// to.
		if (Util.currentTranObj == null) 
			Util.currentTranObj = new MasterTrans();
		else if (Util.currentTranObj != null && onStart) {
			// Locale.US gives a dot as the decimal separator, which the Double.parseDouble call
			// below relies on.
			txtCashBackAmount.setText(String.format(Locale.US, "%.2f",Util.currentTranObj.getCashBack()));
		}
		
		if (!btnPressed) {
			String temp = txtCashBackAmount.getText().toString();

			cashBackAmt = Double.parseDouble(txtCashBackAmount.getText().toString().replace(",", ""));	
						
			// Percentage from amount: 5.00 of a 50.00 total gives 10.00.
			temp = String.format("%.2f", (cashBackAmt / totalAmt) * 100);
			cashBackPercentage = MasterActivity.getFormatedNumber(temp, 2);

		} else {
			// Here cashBack is a percentage: 10 on a 50.00 total gives 5.00, which is written back
			// into the field.
			cashBackPercentage = String.format("%.2f", cashBack);
			cashBackAmt = (cashBack*totalAmt)/100;

			String temp = String.format("%.2f", cashBackAmt);
			String txtCashBack =  MasterActivity.getFormatedNumber(temp, 2);
			txtCashBackAmount.setText(txtCashBack);
		}
	}
	
	/*
	 * Sets the entered cash back on the current transaction and closes the screen
	 * */
	private void AddCashBack() 
	{
				
		double cashBackValue = 0;
		
		// Grouping commas are stripped before parsing, as in the keypad handlers.
		String temp = txtCashBackAmount.getText().toString().replace(",", "");

		// On a parse failure nothing is stored and the screen stays open.
		try {
			cashBackValue = Double.parseDouble(temp);
			Util.currentTranObj.setCashBack(cashBackValue);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

}

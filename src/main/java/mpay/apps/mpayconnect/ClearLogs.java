/*
 * Deletes transaction logs and lets the user choose how long logs are kept. Yes deletes every
 * stored transaction when there are any and reports the result in an alert. No closes the screen
 * or, when the app was opened through a URL scheme request, sends that request's cancel response
 * instead. The spinner offers 15, 30 or 45 days and starts at the period stored in the first
 * system setting record. The Save menu item writes the chosen period back to that record, or
 * creates one.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.SystemSetting;
import mpay.apps.session.SessionManager;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

public class ClearLogs extends Activity implements AdapterView.OnItemSelectedListener {
	Button btnClearYes, btnClearNo;
	TextView textView1;
	Spinner spinner;
	/**
	 * Filled by yesClick only to test whether any transactions exist before deleting.
	 */
	ArrayList<MasterTrans> masterTransList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_settings);
		
		btnClearYes = (Button) findViewById(R.id.clearRevYes);
		btnClearNo = (Button) findViewById(R.id.clearRevNo);
		textView1 = (TextView) findViewById(R.id.textView1);
		
		textView1.setText("Do you want to delete Transaction Log? (Note that this process cannot be undone)");
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Delete Logs");
		
		// Listen for the buttons
		setupListener();
	}

	public void setupListener()
	{
		btnClearYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				yesClick();
			}
		});
		
		btnClearNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// For a URL scheme request the cancel URI goes back to the caller and sendResponse
				// closes the screen itself, so this branch returns before finish.
				if (Util.isUrlScheme) {
					UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
					Uri response = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
					sendResponse(response);
					// Clearing the flag ends URL scheme handling for later presses of No.
					Util.isUrlScheme = false;
					return;
				} 
				finish();
			}
		});
		
		// Spinner element
		spinner = (Spinner) findViewById(R.id.spinner);
		
		// Spinner click listener
		spinner.setOnItemSelectedListener(this);
		
		// Spinner Drop down elements
		List<String> categories = new ArrayList<String>();
		// Positions 0 to 2 map to 15, 30 and 45 days here, in the selection below and in
		// SaveClicked, so the three must stay in step.
		categories.add("15 days");
		categories.add("30 days");
		categories.add("45 days");
		
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
		
		// Drop down layout style
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		
		// 15 days is used when no system setting record exists; a stored period other than 15, 30
		// or 45 leaves the spinner's selection unchanged.
		int period = 15;
		
		ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getApplicationContext()).getAllSystemSetting();
		
		if(systemSettingArrayList.size() > 0){
			period = systemSettingArrayList.get(0).getDelete_log_period();
		}
		
		if(period == 15) {
			spinner.setSelection(0);
		} else if(period == 30) {
			spinner.setSelection(1);
		} else if(period == 45) {
			spinner.setSelection(2);
		}
	}
	
	public void yesClick()
	{
		masterTransList = new ArrayList<MasterTrans>();
		masterTransList = new MasterTrans(getApplicationContext()).getAllTrans();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		
		// Deletion only runs when at least one transaction is found; otherwise the alert says
		// there is nothing to delete.
		if (!masterTransList.isEmpty()){			 
			
			new MasterTrans(getApplicationContext()).deleteAllMasterTransData();
			alert.setMessage("Transaction Logs deleted successfully");
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			
		}else{
			alert.setMessage("No transactions to be deleted");
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {				
				}
			});

			alert.show();			
		}		
	}

	 @Override
	 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	 }
	 
	 @Override
	 public void onNothingSelected(AdapterView<?> arg0) {

	 }
	 
	/**
	 * Writes the period under the "period" key in the private "log" preferences file.
	 */
	private void setPeriod(int period){
			
			SharedPreferences pref = getApplicationContext().getSharedPreferences("log", Activity.MODE_PRIVATE); 
			
			SharedPreferences.Editor editor = pref.edit();
	        editor.putInt("period", period);
	        editor.apply();
		}
		
	/**
	 * Reads the same key, returning 15 when no period has been stored.
	 */
	private int getPeriod(){
		
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("log", Activity.MODE_PRIVATE); 
			
			int period = sharedPref.getInt("period", 15);
			
			return period;
		}
	
	private void SaveClicked() {
		
		ArrayList<SystemSetting> systemSettingArrayList = new SystemSetting(getApplicationContext()).getAllSystemSetting();
		// period stays 0 if the spinner position is not 0, 1 or 2.
		int period=0;
		
		if(spinner.getSelectedItemPosition() == 0) {
			period = 15;
			
		} 
		
		else if(spinner.getSelectedItemPosition() == 1) {
			period = 30;
		
		} 
		
		else if(spinner.getSelectedItemPosition() == 2) {
			period = 45;
			
		} 
		
		
		
		
		// Only the first system setting record is updated; with none stored, a new record holding
		// just this period is added.
		if (systemSettingArrayList.size() > 0) {
			
			Log.e("ClearLogs", "Record Exist, Update to " + period);
			SystemSetting systemSetting = systemSettingArrayList.get(0);
			systemSetting.setDelete_log_period(period);
			
			new SystemSetting(getApplicationContext()).updateSystemDeleteLogPeriod(systemSetting);
				
		} else {
			Log.e("ClearLogs", "Record Not Exist, Create new with period = " + period);
			SystemSetting systemSetting = new SystemSetting();
			systemSetting.setDelete_log_period(period);

			new SystemSetting(getApplicationContext()).addSystemSetting(systemSetting);
		}

		// The toast echoes the spinner's label, e.g. "30 days Selected".
		String item = spinner.getSelectedItem().toString();

		Toast.makeText(this, item + " Selected", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Hands the response URI to whichever app handles it, then logs out. If no app handles it,
	 * startActivity throws, the logout is skipped and an alert is shown instead. The screen closes
	 * after the logout, or once the alert is confirmed.
	 */
	private void sendResponse(Uri responseUri) {
		try {
			Log.i("",responseUri.toString());
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			startActivity(sendIntent);
			new SessionManager(getApplicationContext()).logoutUser();
			finish();
		}catch(Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
					
				}
			});
			alert.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.right_save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_Save:
			SaveClicked();
			break;
		}
		return true;
	}
}

/*
 * Shows a settings screen where the user picks an idle-screen timeout from four choices, backed by
 * an int in the "idleSettings" preferences file that is stored in seconds, with 0 meaning never.
 * On creation it fixes the orientation from a resource flag, loads the stored value (seeding 30
 * when none is saved) and maps it to a spinner position; Save maps the position back to seconds
 * and writes it. The choice can be edited and saved only when the bank data holds an ID listed in
 * IDLE_ENABLED_BANK. Otherwise the spinner is disabled and Save shows a dialog that closes the
 * screen.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaypro.entity.Bank;

public class IdleSettings extends Activity {
	/**
	 * Name of the private preferences file that holds the timeout; setupView reads it and
	 * SaveClicked writes it.
	 */
	private static final String IDLE_SETTING = "idleSettings";
	/**
	 * Key of the timeout, stored as seconds: 15, 30, 60, or 0 for never; -1 marks it as unset.
	 */
	private static final String IDLE_SETTING_TIMEOUT = "idleSettings_Timeout";
	/**
	 * Each entry is matched, ignoring case, against the ID of every bank returned by getBankData.
	 */
	public static final String [] IDLE_ENABLED_BANK = { "11", "16", "17" }; // bank IDs that allow the idle feature

	private Spinner idleTimeoutSpinner;
	/**
	 * Kept so that a repeated save cancels the previous toast before showing a new one.
	 */
	private Toast toast;
	/**
	 * Set once in setupView; decides whether Save writes the value or shows the not-available
	 * dialog.
	 */
	private boolean isIdleSupported = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The landscape resource flag picks a fixed orientation instead of following the device
		// rotation.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.idle_settings);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Idle Screen Settings");

		// Must be assigned before setupView, which fills this spinner and reads from it.
		idleTimeoutSpinner = (Spinner) findViewById(R.id.idleTimeoutSpinner);

		setupView();
	}

	private void setupView() {
		// Spinner Drop down elements
		List<String> categories = new ArrayList<String>();
		// The order of these entries defines positions 0 to 3, which both the load mapping below
		// and SaveClicked rely on.
		categories.add("After 15 seconds Inactivity");
		categories.add("After 30 seconds Inactivity");
		categories.add("After 1 minute Inactivity");
		categories.add("Never");

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		idleTimeoutSpinner.setAdapter(dataAdapter);

		SharedPreferences pref = getApplicationContext().getSharedPreferences(IDLE_SETTING, MODE_PRIVATE);

		int idleTimeout = pref.getInt(IDLE_SETTING_TIMEOUT, -1);

		// On the first visit, default to 30 seconds and store it at once, so the saved value and
		// the spinner agree.
		if (idleTimeout == -1) { // Not saved
			idleTimeout = 30;

			Editor editor = pref.edit();
			editor.putInt(IDLE_SETTING_TIMEOUT, idleTimeout);
			editor.apply();
		}

		// Maps seconds to a list position; any other stored value leaves the spinner on its
		// default first entry.
		if (idleTimeout == 15) {
			idleTimeoutSpinner.setSelection(0);
		} else if (idleTimeout == 30) {
			idleTimeoutSpinner.setSelection(1);
		} else if (idleTimeout == 60) {
			idleTimeoutSpinner.setSelection(2);
		} else if (idleTimeout == 0) { // never
			idleTimeoutSpinner.setSelection(3);
		}

		// Selection changes are only logged; nothing is saved until Save is pressed.
		idleTimeoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.i("Test", "Selected pos: " + pos + " -> " + categories.get(pos));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("Test", "Not showing anything");
			}
		});
		
		// idle is supported only if one of the listed bank ids is present
		ArrayList<Bank> bankList = new Bank(getApplicationContext()).getBankData("A");
		// Stops at the first bank whose ID matches; an empty bank list leaves the feature
		// unsupported.
		for(Bank bankObj: bankList){
			for (String bankId : IDLE_ENABLED_BANK){
				if (bankObj.getBankId().equalsIgnoreCase(bankId)){
					isIdleSupported = true;
					break;
				}
			}
			if (isIdleSupported)	break;
		}
		
		if(!isIdleSupported) {	// no need to lock if it is supported
			lockIdleFunction();
		}
		
	}
	
	/**
	 * Only disables the spinner; the Save menu item stays active and is handled in
	 * onOptionsItemSelected.
	 */
	private void lockIdleFunction (){
		idleTimeoutSpinner.setEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.right_save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Without idle support, Save writes nothing and the dialog's OK button closes the
			// screen.
			case R.id.action_Save:
				if(isIdleSupported)
					SaveClicked();
				else{
					AlertDialog.Builder alert = new AlertDialog.Builder(IdleSettings.this);
					alert.setMessage("Idle setting is not available.");
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();		// return back to caller
						}
					});
					alert.show();
				}
					
				break;
			default:
				break;
		}
		return true;
	}

	private void SaveClicked() {
		// save to preference
		int newIdleTimeout = -1;
		// This is the reverse of the mapping in setupView, so position 2 gives 60. With no
		// selection, none of these branches match and -1 is stored, which setupView later treats
		// as unsaved and resets to 30.
		if (idleTimeoutSpinner.getSelectedItemPosition() == 0) {
			newIdleTimeout = 15;
		} else if (idleTimeoutSpinner.getSelectedItemPosition() == 1) {
			newIdleTimeout = 30;
		} else if (idleTimeoutSpinner.getSelectedItemPosition() == 2) {
			newIdleTimeout = 60;
		} else if (idleTimeoutSpinner.getSelectedItemPosition() == 3) {
			newIdleTimeout = 0;		// never
		}

		SharedPreferences pref = getApplicationContext().getSharedPreferences(IDLE_SETTING, MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(IDLE_SETTING_TIMEOUT, newIdleTimeout);
		editor.apply();

		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), "Idle Settings Saved Successfully!", Toast.LENGTH_SHORT);
		toast.show();
	}
}

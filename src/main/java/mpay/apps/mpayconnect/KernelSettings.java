/*
 * Shows a screen for editing the kernel connection: four IP octet fields, a port and a port
 * indicator. The IP and port come from the first stored KernelConfig record, or from a fresh
 * object when none exists, and are written back through updateConfigData on Save. The indicator
 * lives separately in the "port_indicator" preferences file. onCreate seeds the indicator when it
 * is unset, then setupControls reads everything into the form. Save first checks that every IP
 * field and the port are filled, then stores the indicator and the record and reports the outcome
 * in a dialog.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.util.Util;

public class KernelSettings extends Activity {

	public static final String KERNAL_PRIMARY_KEY = "kernalData";
	public static final String PORT_INDICATOR_KEY = "portIndicator";
	EditText txtIP1, txtIP2, txtIP3, txtIP4, txtPort, txtIndicator;
	/**
	 * The record being edited; it is replaced by the first stored record when one exists.
	 */
	KernelConfig kernelConfigObj;
	ArrayList<KernelConfig> kernelConfigList;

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

		setContentView(R.layout.kernel_settings);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Kernel Settings");
		actionBar.setDisplayHomeAsUpEnabled(true); // show the left arrow icon on
													// action bar

		initKernalData();
		setupControls();
	}

	private void initKernalData() {
		initKernalData(this);
	}

	/**
	 * Seeds the indicator only when none is stored: 2 when Util.isProduction is set, 99 otherwise.
	 * An existing value is never overwritten.
	 */
	public void initKernalData(Context context) {
		if (getPortIndicator().isEmpty()) {
			if (Util.isProduction) {
				setPortIndicator("2");
			} else {// pointing to test
				setPortIndicator("99");
			}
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
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_Save:
			SaveClicked();
			break;
		default:
			break;
		}
		return true;
	}

	private void setupControls() {
		txtIP1 = (EditText) findViewById(R.id.txtKernelIP1);
		txtIP2 = (EditText) findViewById(R.id.txtKernelIP2);
		txtIP3 = (EditText) findViewById(R.id.txtKernelIP3);
		txtIP4 = (EditText) findViewById(R.id.txtKernelIP4);
		txtPort = (EditText) findViewById(R.id.txtKernelPort);
		txtIndicator = (EditText) findViewById(R.id.txtPointTo);

		setupListeners();

		kernelConfigObj = new KernelConfig(getApplicationContext());
		kernelConfigList = new KernelConfig(getApplicationContext())
				.getConfigData();
		// When no record is stored, the freshly built object is kept and its empty fields fill the
		// form.
		if (kernelConfigList.size() > 0)
			kernelConfigObj = kernelConfigList.get(0);

		String[] arrayIP;
		// A null IP yields an empty array, and each field takes its part only if that part exists.
		// For example, "10.0.5" fills the first three fields and leaves the fourth blank.
		if (kernelConfigObj.getConfigIp() == null) {
			arrayIP = new String[0];
		} else {
			arrayIP = kernelConfigObj.getConfigIp().split("\\.");
		}
		txtIP1.setText(arrayIP.length >= 1 ? arrayIP[0] : "");
		txtIP2.setText(arrayIP.length >= 2 ? arrayIP[1] : "");
		txtIP3.setText(arrayIP.length >= 3 ? arrayIP[2] : "");
		txtIP4.setText(arrayIP.length >= 4 ? arrayIP[3] : "");
		txtPort.setText(kernelConfigObj.getConfigPort());
		// Focus is reset here because filling a three-digit octet above fires its watcher, which
		// moves focus to the next field.
		txtIP1.requestFocus();

		String indicator = getPortIndicator();
		// Shows 99 when the preference is still empty.
		if (indicator.isEmpty()) {
			indicator = "99";
		}
		txtIndicator.setText(indicator);
	}

	private void setupListeners() {
		// Each watcher moves focus on once its field holds more than two characters, for example
		// on typing the third digit of "192". The fourth field has no watcher, so focus stays
		// there.
		txtIP1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (txtIP1.getText().toString().length() > 2)
					txtIP2.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		txtIP2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (txtIP2.getText().toString().length() > 2)
					txtIP3.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		txtIP3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (txtIP3.getText().toString().length() > 2)
					txtIP4.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void SaveClicked() {
		if (checkValidation()) {
			kernelConfigObj.setConfigIp(txtIP1.getText().toString() + "."
					+ txtIP2.getText().toString() + "."
					+ txtIP3.getText().toString() + "."
					+ txtIP4.getText().toString());
			kernelConfigObj.setConfigPort(txtPort.getText().toString());
			String indicator = txtIndicator.getText().toString();
			// An empty indicator field is saved as 99, matching the default shown in
			// setupControls.
			if (indicator.equals("")) {
				indicator = "99";
			}
			Log.i("SaveClicked", "Indicator =" + indicator);
			// The indicator is written before the record update, so it is kept even when
			// updateConfigData returns false.
			setPortIndicator(indicator);
			AlertDialog.Builder alert = new AlertDialog.Builder(
					KernelSettings.this);
			alert.setTitle("");
			// On success the dialog's button closes the screen; on failure the form stays open for
			// another try.
			if (new KernelConfig(getApplicationContext())
					.updateConfigData(kernelConfigObj)) {
				alert.setMessage("Kernel Settings updated succesfully");
				alert.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else {
				alert.setMessage("Kernel Settings could not be updated. Please try again");
				alert.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}

			alert.show();

		}
	}

	/**
	 * The preferences file and the key both use the name port_indicator.
	 */
	public void setPortIndicator(String port_indicator) {
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("port_indicator", MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString("port_indicator", port_indicator);
		editor.apply();
	}

	public String getPortIndicator() {
		// An empty string means no indicator is stored; callers test for it with isEmpty.
		String port_indicator = "";
		port_indicator = getApplicationContext()
				.getSharedPreferences("port_indicator", MODE_PRIVATE)
				.getString("port_indicator", "");
		return port_indicator;
	}

	private boolean checkValidation() {
		boolean isOK = false;
		AlertDialog.Builder alert = new AlertDialog.Builder(KernelSettings.this);
		alert.setTitle("");
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		// The IP fields are checked before the port, so only one message shows at a time. Any
		// missing field returns false and the save is skipped.
		if (txtIP1.getText().length() > 0 && txtIP2.getText().length() > 0
				&& txtIP3.getText().length() > 0
				&& txtIP4.getText().length() > 0) {
			if (txtPort.getText().length() > 0) {
				isOK = true;
			} else {
				alert.setMessage("Kernel Port is required");
				alert.show();
			}
		} else {
			alert.setMessage("Kernel IP is required");
			alert.show();
		}

		return isOK;
	}

}

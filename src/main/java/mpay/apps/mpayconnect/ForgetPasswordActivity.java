/*
 * Resets the merchant's password from an activation ID. The submit action checks that the ID is
 * not empty, then shows a progress dialog the user cannot cancel and starts
 * WebServiceDownloadTask. In the background, the task sends the activation ID with the stored
 * merchant and terminal IDs to the reset-password URL from CustomUrl. Back on the UI thread, an
 * answer that is neither empty nor "error" is encrypted and saved as the merchant's password. The
 * outcome is then shown, and only the success alert closes the screen.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.webservices.WebServiceManager;

public class ForgetPasswordActivity extends Activity {

	private static final String TAG = ForgetPasswordActivity.class.getSimpleName();

	EditText txtActivationID;
	Intent intent;
	Merchant merchantObj;
	ProgressDialog mProgressDialog;
	String result;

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
		setContentView(R.layout.forget_password_layout);
		// Takes the first stored merchant, so getMerchantData must return at least one record.
		merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
		txtActivationID = (EditText) findViewById(R.id.activationID);
		intent = new Intent(ForgetPasswordActivity.this,
				LoginActivity.class);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Forget Password");
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.right_submit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.action_Submit:
			SubmitClicked();
			break;
		default:
			break;
		}
		return true;
	}

	private void SubmitClicked() {

		// call method to check validation
		checkValidation();

	}

	private void checkValidation() {

		// Only a completely empty field is rejected; whitespace alone passes.
		if (txtActivationID.getText().length() <= 0) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("");
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});

			alert.setMessage("Activation ID is mandatory");
			alert.show();
		} else {

			mProgressDialog = new ProgressDialog(ForgetPasswordActivity.this);
			mProgressDialog.setTitle("Requesting Reset Password");
			mProgressDialog.setMessage("Sending...");
			mProgressDialog.show();

			// These are set after show but still apply to the showing dialog, so the user cannot
			// dismiss it while the request runs.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);

			// run the reset request in the background
			new WebServiceDownloadTask().execute("");

		}

	}

	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work ends.
		 */
		String passwordRetrieved;

		@Override
		protected Void doInBackground(String...urlString) {

			String urlStr = new CustomUrl(getApplicationContext())
			.getWebServiceUrl(CustomUrl.customUrlLinkName.resetPasswordURL);
			
			Log.i(TAG, urlStr);

			passwordRetrieved = WebServiceManager.resetPassword(urlStr,
					txtActivationID.getText().toString(), merchantObj.getMerchantId(),
					merchantObj.getTerminalId());
			return null;

		}

		@Override
		protected void onPostExecute(Void unused) {

			// The reply must be non-null; "error" in any case, or an empty reply, leads to the
			// "Invalid activation Id" alert.
			if(!passwordRetrieved.toString().equalsIgnoreCase("error") && !passwordRetrieved.isEmpty())
			{
				
				Log.i("",String.format("Merchant Id %s, replacing password",merchantObj.getMerchantId()));
				// The returned password is stored only in encrypted form.
				String encryptedPass = PasswordEncryption.encryptPassword(passwordRetrieved);
				merchantObj.setPassword(encryptedPass);
				Log.i("",String.format("Merchant Id %s, password replaced",merchantObj.getMerchantId()));
				
				// The saved result picks the outcome: true gives "Success", false gives "Fail",
				// and each branch dismisses the progress dialog.
				if(new Merchant(getApplicationContext()).updateMerchantPassword(merchantObj)){
					result = "Success";
					if(mProgressDialog != null)
						if(mProgressDialog.isShowing())
							mProgressDialog.dismiss();
				}else
				{
					result = "Fail";
					if(mProgressDialog != null)
						if(mProgressDialog.isShowing())
							mProgressDialog.dismiss();
				}
			} else
			{
				if(mProgressDialog != null)
					if(mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				result = "Error";
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(ForgetPasswordActivity.this);

			// result only ever holds one of three string literals, which Java interns, so these ==
			// checks match the value set above.
			if(result == "Fail")
			{
				alert.setTitle("");
				alert.setMessage("Password reset failed");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
				alert.show();
		
			}else if(result == "Error") {
				alert.setTitle("");
				alert.setMessage("Invalid activation Id");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
				alert.show();
			}
			else
			{
				alert.setTitle("");
				alert.setMessage("Password reset successful\nNew password was sent to your email");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						finish();
					}
				});
				alert.show();
			}


		}

	}

	@Override
	protected void onDestroy() {

		// Dismissing here keeps the progress dialog from staying attached to a destroyed activity
		// if the screen closes mid-request.
		if(mProgressDialog != null)
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();

		super.onDestroy();
	}

}

/*
 * Shows whether a security certificate is stored and lets the user download it from the action bar
 * menu. onCreate picks the enabled or disabled image from the "certPresent" extra, and when the
 * certificate is present it shows the last download time read from Certificate records. The
 * download action opens a progress dialog that cannot be cancelled and looks up the URL through
 * CustomUrl. An AsyncTask then fetches the bytes off the UI thread. On the UI thread,
 * mpayCertificate saves the bytes, the text and image are refreshed on success, and an alert
 * replaces the progress dialog in both outcomes.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import mpay.apps.mpaypro.entity.Certificate;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.security.mpayCertificate;
import mpay.apps.webservices.WebServiceManager;

public class SecurityCertificate extends Activity {

	private ImageView imageCert;

	private TextView tvLastDownDate;
	/**
	 * The progress dialog is shared by initDownloadCertificate, displayDownloadStatus and
	 * onDestroy. Each of them checks it for null before dismissing it.
	 */
	private ProgressDialog mProgress;
	private boolean isCertPresent;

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
		setContentView(R.layout.certificate_display);
		ActionBar action = getActionBar();
		action.setDisplayHomeAsUpEnabled(true);
		String actionTitle = "Certificate";
		action.setTitle(actionTitle);

		imageCert = (ImageView) findViewById(R.id.certificateImage);
		tvLastDownDate = (TextView) findViewById(R.id.tvLastDownDate);

		Bundle bundle = getIntent().getExtras();
		// This expects the launching intent to carry extras. A missing "certPresent" key or a
		// false value shows the disabled image and leaves the date text untouched.
		if (bundle.containsKey("certPresent") && bundle.getBoolean("certPresent")) {
			imageCert.setImageResource(R.drawable.security_enabled);
			setTextInScreen();
		}else{
			imageCert.setImageResource(R.drawable.security_disabled);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.right_download_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_Download:
			initDownloadCertificate();
			break;

		}
		// Returns true for every item, including unknown ones, so unmatched items never reach the
		// superclass.
		return true;

	}

	/**
	 * Only the first record's last download time is shown, formatted with the default locale's
	 * month names. A null or empty record list shows a prompt to download instead.
	 */
	private void setTextInScreen() {
		
		Certificate cert = new Certificate(getApplicationContext());
		ArrayList<Certificate> certList = cert.getCertificateData();
		if(certList != null){
			if(certList.size() > 0){
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				String lastDownDate = dateFormat.format(certList.get(0).getLastDownDateTime());
    			tvLastDownDate.setText(String.format("Last Downloaded : %s", lastDownDate));
			}else{
				tvLastDownDate.setText("Please Downlaod The Certificate");
			}	
		}else{
			tvLastDownDate.setText("Please Downlaod The Certificate");
		}	
	}

	private void initDownloadCertificate() {
		// A new dialog is created for each download. It is made non-cancelable so the user cannot
		// leave it while the task runs.
		mProgress = new ProgressDialog(this);
		mProgress.setTitle("Download Certificate");
		mProgress.setMessage("Downloading...");
		mProgress.show();
		mProgress.setCancelable(false);
		mProgress.setCanceledOnTouchOutside(false);
		String customUrl = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.certUrl);
	    // The URL is passed as the task's only parameter, and doInBackground reads it at index 0.
	    new certificateDownloadTask().execute( new String[]{ customUrl });
	}

	private class certificateDownloadTask extends AsyncTask<String, Void, Void> {

		/**
		 * The field is written on the background thread and read in onPostExecute on the UI
		 * thread. AsyncTask runs these in that order.
		 */
		byte[] certificateData;

		@Override
		protected Void doInBackground(String... urlString) {
			
			certificateData = WebServiceManager.downloadCertificate(urlString[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			// Null or empty data counts as a failure, and so does a failed save. On success the
			// alert comes first, then the date text and image are refreshed from the newly saved
			// data.
			if(certificateData != null && certificateData.length > 0){
				mpayCertificate certObj = new	mpayCertificate(getApplicationContext());
				if(certObj.saveCertificateToDirectory(certificateData)){
					displayDownloadStatus(true);
					setTextInScreen();
					imageCert.setImageResource(R.drawable.security_enabled);
				}
				else
					displayDownloadStatus(false);
			}else
				displayDownloadStatus(false);
		}
	}


	private void displayDownloadStatus(boolean isCertificateDownloadSuccess) {
		// The progress dialog is dismissed before the result alert is shown, so the two never
		// stack.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		// The Ok button has an empty handler and only closes the alert.
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		if (isCertificateDownloadSuccess) {
			alert.setMessage("Certificate Download Successful");
		} else {
			alert.setMessage("Certificate Download Failed. \nPlease contact Helpline");
		}
		alert.show();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving the activity's
		// window if the screen closes mid-download.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}
}

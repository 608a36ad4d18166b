/*
 * Downloads and shows the stored merchant's profile, refreshing it from the server in a chain of
 * three background steps. Tapping the download menu item starts the merchant-info request. On
 * success it moves to the project-params request and then to the logo request, each step run by a
 * new WebServiceDownloadTask. The three boolean fields tell that shared task which step it is
 * running. Each init method sets them before starting the task, and onPostExecute reads them again
 * to pick the next step. Any failure, or the end of the logo step, closes the progress dialog
 * through merchantInfoDownloadStatus.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.webservices.WebServiceManager;
import mpay.apps.xmlparser.MerchantInfoXMLParser;

public class MerchantInformation extends Activity {

	/**
	 * Labels filled by setupControls from the first stored merchant record.
	 */
	TextView txtCompanyName, txtCompanyId, txtAddress, txtCity, txtState, txtCountry, txtZip, txtPhone, txtFax,
			txtEmail, txtContactPerson, txtUserId, txtUsername;

	/**
	 * Holds the stored merchants after setupControls, then the downloaded ones once the
	 * merchant-info step has run.
	 */
	ArrayList<Merchant> merchantArrayList;
	Merchant merchantObj;
	ArrayList<ProjectParams> projectParamArrayList;
	ProjectParams projectParamObj;

	/**
	 * Step selectors read by WebServiceDownloadTask, both in the background and in onPostExecute.
	 * Only one is set at a time by the init methods.
	 */
	boolean isMerchantInfoDownload, isProjectParamDownload;
	boolean downloadLogo;
	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is fixed from a resource flag before super.onCreate, so the screen is
		// built in the chosen orientation.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_info);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Merchant Info");
		actionBar.setDisplayHomeAsUpEnabled(true);

		setupControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.right_download_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item returns true, including ones this switch doesn't handle.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_Download:
			initMerchantDownload();
			break;
		}
		return true;
	}

	public void setupControls() {
		txtCompanyName = (TextView) findViewById(R.id.lblMerchantName);
		txtCompanyId = (TextView) findViewById(R.id.lblMerchantId);

		txtAddress = (TextView) findViewById(R.id.lblMerchantAddr);
		txtCity = (TextView) findViewById(R.id.lblMerchantCity);
		txtState = (TextView) findViewById(R.id.lblMerchantState);
		txtCountry = (TextView) findViewById(R.id.lblMerchantCountry);
		txtZip = (TextView) findViewById(R.id.lblMerchantZip);
		txtPhone = (TextView) findViewById(R.id.lblMerchantPhone);
		txtFax = (TextView) findViewById(R.id.lblMerchantFax);
		txtEmail = (TextView) findViewById(R.id.lblMerchantEmail);
		txtContactPerson = (TextView) findViewById(R.id.lblMerchantContact);
		txtUserId = (TextView) findViewById(R.id.lblMerchantUserId);
		txtUsername = (TextView) findViewById(R.id.lblMerchantUserName);

		// Only the first stored merchant is used. If the list is empty, merchantObj keeps its
		// earlier value, which is null on first entry, and the labels are left as they were.
		merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
		if (merchantArrayList != null && merchantArrayList.size() > 0) {
			merchantObj = merchantArrayList.get(0);
		}

		if (merchantObj != null) {

			// Null fields are shown as empty text rather than passed to setText.
			txtCompanyName.setText(merchantObj.getCompanyName() == null ? "" : merchantObj.getCompanyName());
			txtCompanyId.setText(merchantObj.getMerchantId() == null ? "" : merchantObj.getMerchantId());

			txtAddress.setText(merchantObj.getAddress() == null ? "" : merchantObj.getAddress());
			txtCity.setText(merchantObj.getCity() == null ? "" : merchantObj.getCity());
			txtState.setText(merchantObj.getState() == null ? "" : merchantObj.getState());
			txtCountry.setText(merchantObj.getCountry() == null ? "" : merchantObj.getCountry());
			txtZip.setText(merchantObj.getZip() == null ? "" : merchantObj.getZip());

			txtPhone.setText(merchantObj.getPhoneNo() == null ? "" : merchantObj.getPhoneNo());
			txtFax.setText(merchantObj.getFaxNo() == null ? "" : merchantObj.getFaxNo());
			txtEmail.setText(merchantObj.getEmail() == null ? "" : merchantObj.getEmail());
			txtContactPerson.setText(merchantObj.getContactPerson() == null ? "" : merchantObj.getContactPerson());

			txtUserId.setText(merchantObj.getOpId() == null ? "" : merchantObj.getOpId());
			txtUsername.setText(merchantObj.getOpName() == null ? "" : merchantObj.getOpName());
		}
	}

	private void initMerchantDownload() {
		// The dialog can't be cancelled by the user, so it stays until merchantInfoDownloadStatus
		// dismisses it at the end of the chain.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Merchant Info Download");
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.show();
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		// Clearing downloadLogo here matters because initProjectParamDownload does not reset it.
		isMerchantInfoDownload = true;
		isProjectParamDownload = false;
		downloadLogo = false;

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.merchantInfoURL);

		// An empty URL or no stored merchant ends the chain with the failure dialog and starts no task.
		if (urlString.isEmpty() || merchantObj == null) {
			merchantInfoDownloadStatus(false);
		} else {
			new WebServiceDownloadTask().execute(urlString);
		}
	}

	/**
	 * Second step, called from onPostExecute only after the merchant download returned at least
	 * one record.
	 */
	private void initProjectParamDownload() {
		isMerchantInfoDownload = false;
		isProjectParamDownload = true;

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.activationURL);

		// An empty activation URL ends the chain with the failure dialog, and the downloaded
		// merchant data is not saved.
		if (urlString.isEmpty()) {
			merchantInfoDownloadStatus(false);
		} else {
			new WebServiceDownloadTask().execute(urlString);
		}
	}

	/**
	 * Last step. The empty string passed to execute is only logged, because the logo branch takes
	 * its URL from the first downloaded project params.
	 */
	private void initDownloadLogo() {
		isMerchantInfoDownload = false;
		isProjectParamDownload = false;
		downloadLogo = true;
		new WebServiceDownloadTask().execute("");
	}

	// Runs merchant info, project params and logo downloads in turn, chosen by the download flags
	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urlString) {

			// The merchant step sends the stored merchant's terminal id with the URL, so
			// merchantObj must be non-null here, which initMerchantDownload checks.
			Log.i("", urlString[0]);
			if (isMerchantInfoDownload) {
				merchantArrayList = new ArrayList<Merchant>();
				merchantArrayList = WebServiceManager.downloadMerchantInfo(urlString[0], merchantObj.getTerminalId());
			} else if (isProjectParamDownload) {
				projectParamArrayList = new ArrayList<ProjectParams>();
				projectParamArrayList = WebServiceManager.downloadProjectParams(urlString[0]);
			} else if (downloadLogo) {
				downloadLogo = true;

				byte[] imageByte;
				imageByte = WebServiceManager.downloadLogo(projectParamArrayList.get(0).getLogoUrl());
				if (imageByte != null) {
					saveLogoData(projectParamArrayList.get(0).getLogoUrl(), imageByte);
					saveImageToDirectory(imageByte);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The flags are still the ones set by the init method that started this task, so the
			// success check matches the request that just ran.
			if (isMerchantInfoDownload) {
				if (merchantArrayList.size() > 0) {

					initProjectParamDownload();

					Log.i("", "merchant info download successful");
				} else {
					merchantInfoDownloadStatus(false);

					Log.i("", "merchant info download failed");
				}
			} else if (isProjectParamDownload) {
				if (projectParamArrayList.size() > 0) {

					// The downloaded merchant takes its currency name, currency number and
					// password from the previously stored merchant before it replaces that record.
					Merchant newMerchantObj = merchantArrayList.get(0);
					newMerchantObj.setCurrencyName(merchantObj.getCurrencyName());
					newMerchantObj.setCurrencyNum(merchantObj.getCurrencyNum());
					newMerchantObj.setPassword(merchantObj.getPassword());

					// Delete then add leaves exactly one merchant stored, which is the one
					// setupControls reads at index 0.
					new Merchant(getApplicationContext()).deleteAllMerchantData();
					new Merchant(getApplicationContext()).addMerchantData(newMerchantObj);

					// Stored custom URLs, project params and kernel config are each cleared and
					// then refilled from the downloaded params and the parser's custom-URL and
					// config data.
					new CustomUrl(getApplicationContext()).deleteAllCustomUrl();
					new ProjectParams(getApplicationContext()).deleteAllProjectParamsData();
					new ProjectParams(getApplicationContext())
							.addProjectParamsData(projectParamArrayList.get(0));

					ArrayList<CustomUrl> customUrlArray = new ArrayList<CustomUrl>();
					customUrlArray = MerchantInfoXMLParser.getCustomUrlData();
					CustomUrl customUrlObj = new CustomUrl(getApplicationContext());
					for (int i = 0; i < customUrlArray.size(); i++) {
						customUrlObj.addCustomUrl(customUrlArray.get(i));
					}

					new KernelConfig(getApplicationContext()).deleteAllConfigData();
					new KernelConfig(getApplicationContext())
							.addKernelData(MerchantInfoXMLParser
									.getConfigData().get(0));
					// Re-reads the newly stored merchant into merchantObj and refreshes the labels
					// before the logo step.
					setupControls();

					Log.i("", "project param download successful");
					initDownloadLogo();

				} else {
					merchantInfoDownloadStatus(false);

					Log.i("", "project param download failed");
				}
			} else if (downloadLogo) {
				merchantInfoDownloadStatus(true);
			}
		}
	}

	/**
	 * Stores the logo URL under "logoURL" and its bytes, Base64-encoded, under "logoBM" in the
	 * private "logoBitMap" preferences. apply() writes them asynchronously.
	 */
	private void saveLogoData(String logoURL, byte[] byteData) {
		String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);

		SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("logoURL", logoURL); // Saving string
		editor.putString("logoBM", logoBMInString); // Saving string

		editor.apply();
	}

	/**
	 * Writes the logo bytes to photo.jpg at the root of external storage, deleting any earlier
	 * file first. Errors are printed and otherwise ignored, and the stream is closed in finally.
	 */
	private void saveImageToDirectory(byte[] imageByte) {
		File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file.getPath());
			outputStream.write(imageByte);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ends every download path: it closes the progress dialog and shows a success or failure
	 * message whose Ok button only dismisses it.
	 */
	public void merchantInfoDownloadStatus(boolean merchantInfoDownloadStatus) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");

		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		if (merchantInfoDownloadStatus) {
			alert.setMessage("Merchant Download Successful");
		} else {
			alert.setMessage("Merchant Download Failed. \nPlease contact Helpline");
		}
		alert.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		super.onDestroy();
	}
}

/*
 * Lists the stored banks' names and opens PaymentProfileDetail with the tapped name. The download
 * menu item refreshes the list from the server for the stored merchant's terminal id. The
 * background task downloads the bank list, then fetches each bank's profile logo only when its
 * logo date differs from the one cached in the "bankBitMap" preferences. Back on the UI thread, it
 * replaces the stored banks, rebuilds the list and shows a result dialog. If the download returns
 * no banks, the stored banks are left untouched.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mpay.apps.guiadapter.ListAdapter;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.webservices.WebServiceManager;

public class PaymentProfile extends Activity {

	ListAdapter adapter;
	/**
	 * Stored banks after setupControls, replaced by the downloaded list during a refresh.
	 */
	ArrayList<Bank> bankArrayList;
	Bank bankObj;

	ProgressDialog mProgressDialog;
	ArrayList<Merchant> merchantArrayList;
	Merchant merchantObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_profile);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Payment Profile");
		actionBar.setDisplayHomeAsUpEnabled(true);

		setupControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.payment_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_download:
			initBankDownload();
			break;

		}
		return true;
	}

	public void setupControls() {
		ListView listBankName = (ListView) findViewById(R.id.lvBankName);

		bankArrayList = new Bank(getApplicationContext()).getBankNameData("");
		bankObj = new Bank(getApplicationContext());
		// With no stored banks, one placeholder row is shown with every item disabled, so it can't
		// be tapped through to the detail screen.
		if (bankArrayList.size() > 0) {
			// The names are added in the same order as bankArrayList, so a clicked position
			// indexes the matching name, which is passed under the "BankName" extra.
			final ArrayList<String> bankNameArray = new ArrayList<String>();
			for (int i = 0; i < bankArrayList.size(); i++) {
				bankNameArray.add(bankArrayList.get(i).getBankName());

				adapter = new ListAdapter(this, bankNameArray);

				listBankName.setAdapter(adapter);
				listBankName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Intent intent = new Intent(PaymentProfile.this, PaymentProfileDetail.class);
						intent.putExtra("BankName", bankNameArray.get(position));
						startActivity(intent);
					}
				});
			}
		} else {
			ArrayList<String> noProfile = new ArrayList<>();
			noProfile.add(new String("No Payment Profiles Found"));
			adapter = new ListAdapter(this, noProfile) {
				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}

				@Override
				public boolean isEnabled(int position) {
					return false;
				}
			};
			listBankName.setAdapter(adapter);
		}

	}

	/**
	 * Needs a stored merchant for its terminal id. Without one, the failure dialog is shown and no
	 * task starts.
	 */
	private void initBankDownload() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Bank Info Download");
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.show();
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		String urlString = new CustomUrl(getApplicationContext())
				.getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL);
		merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
		// Only the first stored merchant is used.
		if (merchantArrayList.size() > 0) {
			merchantObj = merchantArrayList.get(0);
			new WebServiceDownloadTask().execute(urlString);
		} else {
			bankInfoDownloadStatus(false);
		}
	}

	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urlString) {

			Log.i("", urlString[0]);

			bankArrayList = new ArrayList<Bank>();
			bankArrayList = WebServiceManager.downloadBankInfo(urlString[0], merchantObj.getTerminalId());

			// Logos are fetched here, off the UI thread.
			if (bankArrayList.size() > 0) {
				for (int i = 0; i < bankArrayList.size(); i++) {
					// for profile image

					if (bankArrayList.get(i).getProfileLogoDate() != null
							&& !bankArrayList.get(i).getProfileLogoDate().isEmpty()) {

						SharedPreferences pref = getApplicationContext().getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
						String logoDate = pref.getString(bankArrayList.get(i).getBankId() + "Date", null);
						Log.i("paymentprofile", "Logo Date = " + logoDate);
						if (logoDate == null) {

							if (bankArrayList.get(i).getProfileLogoPath() != null
									&& !bankArrayList.get(i).getProfileLogoPath().isEmpty()) {
								Log.i("paymentprofile", "Bank id = " + bankArrayList.get(i).getBankId());
								Log.i("paymentprofile",
										"Bank id profile = " + bankArrayList.get(i).getProfileLogoPath());
								byte[] imageByte;
								imageByte = WebServiceManager.downloadLogo(bankArrayList.get(i).getProfileLogoPath());
								if (imageByte != null) {
									// The new date is saved only together with non-null bytes, so
									// a failed download leaves the old date and the logo is tried
									// again on the next refresh.
									saveBankLogoData(bankArrayList.get(i).getBankId(), imageByte,
											bankArrayList.get(i).getProfileLogoDate());
								}
							} else {
								Log.i("paymentprofile", "Bank id skip = " + bankArrayList.get(i).getBankId());
							}
						} else if (!logoDate.equals(bankArrayList.get(i).getProfileLogoDate())) {
							if (bankArrayList.get(i).getProfileLogoPath() != null
									&& !bankArrayList.get(i).getProfileLogoPath().isEmpty()) {
								Log.i("paymentprofile", "Bank id = " + bankArrayList.get(i).getBankId());
								Log.i("paymentprofile",
										"Bank id profile = " + bankArrayList.get(i).getProfileLogoPath());
								byte[] imageByte;
								imageByte = WebServiceManager.downloadLogo(bankArrayList.get(i).getProfileLogoPath());
								if (imageByte != null) {
									saveBankLogoData(bankArrayList.get(i).getBankId(), imageByte,
											bankArrayList.get(i).getProfileLogoDate());
								}
							} else {
								Log.i("paymentprofile", "Bank id skip = " + bankArrayList.get(i).getBankId());
							}

						} else {
							Log.i("paymentprofile", "Bank id skip = " + bankArrayList.get(i).getBankId());
						}

					} else {
						Log.i("paymentprofile", "Bank id skip = " + bankArrayList.get(i).getBankId());
					}

					// for profile image end
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after the logo work. An empty result leaves the stored banks
			// as they were.
			if (bankArrayList.size() > 0) {

				Log.i("", "bank info download successful");
				// Clearing first means the stored banks afterwards are exactly the downloaded
				// list.
				new Bank(getApplicationContext()).deleteAllBankData();

				for (int i = 0; i < bankArrayList.size(); i++) {
					new Bank(getApplicationContext()).addBankData(bankArrayList.get(i));
				}

				// Rebuilds the list from storage so the new bank names are shown.
				setupControls();
				bankInfoDownloadStatus(true);
				Log.i("", "project param download successful");
			} else {
				bankInfoDownloadStatus(false);

				Log.i("", "bank info download failed");
			}

		}
	}

	/**
	 * Caches a bank's logo as Base64 under its bank id, and its logo date under bank id + "Date",
	 * which the background task compares on the next refresh.
	 */
	private void saveBankLogoData(String logoId, byte[] byteData, String date) {

		String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);

		SharedPreferences pref = getApplicationContext().getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(logoId + "Date", date); // Saving string
		editor.putString(logoId, logoBMInString); // Saving string

		editor.apply();
	}

	/**
	 * Closes the progress dialog and shows the outcome, with an Ok button that only dismisses the
	 * alert.
	 */
	public void bankInfoDownloadStatus(boolean bankInfoDownloadStatus) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("");

		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		if (bankInfoDownloadStatus) {
			alert.setMessage("Bank Download Successful");
		} else {
			alert.setMessage("Bank Download Failed. \nPlease contact Helpline");
		}
		alert.show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing so it doesn't outlive the activity.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		super.onDestroy();
	}
}

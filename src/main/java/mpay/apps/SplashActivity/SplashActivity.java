/*
 * Runs a chain of startup checks and downloads on a splash screen, then opens the login screen or
 * marks the user logged in. onResume calls resumeCheck, which starts the first step whose boolean
 * flag is still false. The steps are the app version check, the EMV configuration check (not run
 * on MP200 terminals), merchant info, project params, bank info and logo. The last four share one
 * WebServiceDownloadTask whose work is chosen by curDownloadType. Each successful step sets its
 * flag and starts the next. Failures open a Retry/Skip dialog, and onPause cancels whatever task
 * is running, so the interrupted step restarts on the next resume.
 */
package mpay.apps.SplashActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import mpay.apps.gcm.GCMTokenService;
import mpay.apps.mpayconnect.LoginActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.util.NewLandDevice;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;
import mpay.apps.xmlparser.MerchantInfoXMLParser;

import org.json.JSONObject;

import updatechecker.AppUtils;
import updatechecker.HttpUtils;
import updatechecker.UpdateDialog;

public class SplashActivity extends Activity {
	private static final String TAG = SplashActivity.class.getSimpleName();
	private Context mContext;

	private MPayVersionChecking mPayVersionChecking;
	/**
	 * Progress flags for each step, set true only when that step finishes. resumeCheck uses them
	 * to pick where to restart, so a step that already succeeded is not repeated after a pause or
	 * a Retry.
	 */
	private boolean isAppVersionChecked, isMerchantInfoChecked, isProjectParamChecked,
					isBankInfoChecked, isLogoChecked, isEmvChecked;
	private EMVEnforceDateChecking emvEnforceDateChecking;
	private WebServiceDownloadTask webServiceDownloadTask;
	/**
	 * Guards proceedToApp so the delayed hand-off runs once. It is never reset, so later calls are
	 * ignored after the first one.
	 */
	private boolean isProceeding = false;

	/**
	 * Must be set by an init method before WebServiceDownloadTask.execute. The task reads it in
	 * both doInBackground and onPostExecute to decide what to download and which step follows.
	 */
	private DownloadType curDownloadType;
	private ProgressBar simpleProgressBar;
	private TextView txtProgressBar;
	/**
	 * Only created when an update is required; the broadcast receiver writes download percentages
	 * into it or dismisses it on failure.
	 */
	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Application context, used to start LoginActivity from the delayed runnable and to show
		// Toasts from the version-check task.
		mContext = getApplication();

		Log.i("FCM Token", "ALEX");
		// The Firebase instance ID token is fetched asynchronously and only logged; nothing in
		// this class waits for it.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (task.isSuccessful()) {
							// Get new Instance ID token
							String token = task.getResult().getToken();

							// Log
							String msg = getString(R.string.fcm_token, token);
							Log.i("FCM Token", msg);
						}
					}
				});
		Intent intent = new Intent(this, GCMTokenService.class);
		startService(intent);


		// Orientation comes from a boolean resource, so each build or device configuration can fix
		// the splash screen to landscape or portrait.
		if (getResources().getBoolean(R.bool.landscape)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.splashactivity);
		
		simpleProgressBar = (ProgressBar) this.findViewById(R.id.simpleProgressBar);
		txtProgressBar = (TextView) this.findViewById(R.id.txtProgressBar);
		
		// Shows 0% until the first task's onPreExecute moves the bar; the checks themselves start
		// from onResume, not here.
		updateProgress("Checking Network", 0);
		
		// A fresh onCreate clears every flag, so a newly created activity always runs the whole
		// chain from the version check.
		isProceeding = false;
		isAppVersionChecked = false; isEmvChecked = false; isMerchantInfoChecked = false;
		isBankInfoChecked = false; isProjectParamChecked = false; isLogoChecked = false;

		// Network state is only logged here; resumeCheck tests it again and shows the retry dialog
		// when it is down.
		if (this.isNetworkActive()) {
			Log.i(TAG, "is Connected");
		}else{
			Log.i(TAG, "is Not Connected");
		}

		// Newland terminals get their device handle stored in the shared Util field and connected
		// before any step runs.
		if (Util.isNewlandTerminal) {
			Util.newLandDevice = NewLandDevice.getInstance(this);
			Util.newLandDevice.connectDevice();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Splash", "onResume");
		// Runs after onCreate and after every return to the foreground. Because onPause cancels
		// tasks, this restarts the step that was interrupted.
		resumeCheck();
	}
	
	/**
	 * Cancels any running task, then starts exactly one step: the first whose flag is false. For
	 * example, if merchant info succeeded but project params were cut off, isMerchantInfoChecked
	 * is true and isProjectParamChecked is false, so initProjectParamDownload runs. When every
	 * flag is true it goes straight to proceedToApp(true).
	 */
	private void resumeCheck(){
		if (mPayVersionChecking != null) {
			mPayVersionChecking.cancel(true);
			mPayVersionChecking = null;
		}if (emvEnforceDateChecking != null) {
			emvEnforceDateChecking.cancel(true);
			emvEnforceDateChecking = null;
		}if (webServiceDownloadTask != null) {
			webServiceDownloadTask.cancel(true);
			webServiceDownloadTask = null;
		}if (this.isNetworkActive()) {
			if (!isAppVersionChecked) {
				mPayVersionChecking = new MPayVersionChecking();
				mPayVersionChecking.execute();
			} else if (!isEmvChecked) {
				// MP200 terminals skip the EMV request entirely and mark it done. They only
				// require at least one bank row already stored locally before moving to the
				// merchant download.
				if (!Util.isMP200) {
					emvEnforceDateChecking = new EMVEnforceDateChecking();
					emvEnforceDateChecking.execute();
				}
				else
				{
					isEmvChecked = true;
                    Bank bank = new Bank(getApplicationContext());
                    ArrayList<Bank> bankArrayList = bank.getBankNameData("");
        			
        			if(bankArrayList.size() > 0){
        				initMerchantDownload();
        			}else{
        				retryQuery("Bank Info Not Found!");
        			}
				}
			}else if (!isMerchantInfoChecked) {
				initMerchantDownload();
			}else if (!isProjectParamChecked) {
				initProjectParamDownload();
			}else if (!isBankInfoChecked) {
				initBankDownload();
			}else if (!isLogoChecked) {
				initDownloadLogo();
			}else {
				this.proceedToApp(true);
			}
		}else{
			// No network gives the same Retry/Skip choice as a failed step; Retry re-enters this
			// method and tests the network again.
			retryQuery("No Network Detected!");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mPayVersionChecking != null) {
			mPayVersionChecking.cancel(true);
			mPayVersionChecking = null;
		}if (emvEnforceDateChecking != null) {
			emvEnforceDateChecking.cancel(true);
			emvEnforceDateChecking = null;
		}if (webServiceDownloadTask != null) {
			webServiceDownloadTask.cancel(true);
			webServiceDownloadTask = null;
		}
	}
	
	/**
	 * Non-cancelable dialog, so the user must pick one. Retry calls resumeCheck, which resumes at
	 * the first unchecked step. Skip calls proceedToApp(false), which leaves the splash with
	 * whatever data is already stored. The work is posted with runOnUiThread so the dialog is
	 * built on the main thread.
	 */
	private void retryQuery(final String title){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(SplashActivity.this);
				alert.setCancelable(false);
				alert.setTitle(title);
				alert.setMessage("Do you wish to skip or retry update?");
				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resumeCheck();
					}
				});
				alert.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						proceedToApp(false);
					}
				});
				alert.show();
			}
		});
	}
	
	/**
	 * Shows a completion or failure message with a full bar (progress -1), then after 2000 ms
	 * either starts LoginActivity or sets Util.isLoggedIn when login is skipped. In both cases it
	 * finishes this activity. The Handler is created on the calling thread, which is the main
	 * thread for every caller here.
	 */
	private void proceedToApp(boolean isSuccess){
		if (!isProceeding) {
			isProceeding = true;
			Log.i(TAG, "Proceeding to App "+String.valueOf(isSuccess));
			if (isSuccess) {
				updateProgress("Completed. Proceeding to App", -1);
			}else{
				updateProgress("Update Failed. Proceeding to App", -1);
			}
			
			new Handler().postDelayed(new Runnable() {
            	public void run() {
            		if (!Util.isSkipLogin) {
            			Intent i = new Intent(mContext, LoginActivity.class);
	                    startActivity(i);
					} else{
						Util.isLoggedIn = true;
					}
                   finish();
            	}
            }, 2000);
		}
	}

	/**
	 * Reads the "xac" preferences key formed by appending "contact" to the device id, defaulting
	 * to "0". For device id "R1" the key is "R1contact". The EMV check passes the stored device
	 * from getXacDevice.
	 */
	public String getReaderContactVersion(String deviceId)
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
		return pref.getString(deviceId + "contact", "0");
	}

	/**
	 * Stored reader device id from the "xac" preferences, or an empty string when none is saved.
	 */
	public String getXacDevice()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
		return pref.getString("device", "");
	}

	/**
	 * Stored KSN from the "ksn" preferences, empty when absent; the EMV check sends it with the
	 * request.
	 */
	public String getXacKsn()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("ksn", Context.MODE_PRIVATE);
		return pref.getString("ksn", "");
	}

	/**
	 * Stored serial number from the "xac_serialNO" preferences, empty when absent; also sent with
	 * the EMV request.
	 */
	public String getSerialNumber()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("xac_serialNO", Context.MODE_PRIVATE);
		return pref.getString("serialNo", "");
	}

	/**
	 * Takes its URL from the activationURL entry of the custom URLs, which the merchant-info step
	 * has just replaced. An empty URL opens the retry dialog instead of starting a task. Unlike
	 * the other init methods it leaves the progress text as the previous step set it.
	 */
	private void initProjectParamDownload(){
		Log.i(TAG, "initProjectParamDownload");
		curDownloadType = DownloadType.PROJECT_PARAM;
		CustomUrl customUrl = new CustomUrl(getApplicationContext());
		String urlString = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.activationURL);
		if (urlString.isEmpty()) {
			Log.i(TAG, "initProjectParamDownload failed: corrupted");
			retryQuery("Project Param Corrupted!");
		}else{
			if (webServiceDownloadTask != null) {
				webServiceDownloadTask.cancel(true);
				webServiceDownloadTask = null;
			}
			webServiceDownloadTask = new WebServiceDownloadTask();
			webServiceDownloadTask.execute(urlString);
		}
	}

	/**
	 * Writes the bytes to photo.jpg in external storage, deleting any existing file first. Write
	 * errors are only printed, and the stream is closed in finally even when the write throws.
	 */
	private void saveImageToDirectory(byte[] imageByte){
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		if (photo.exists()) {
			photo.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(photo.getPath());
			try {
				fos.write(imageByte);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Listens for broadcasts with the action "MyDownloadService", registered when an update
     * download starts. The "progress" extra is a string: "45" becomes "Please wait, downloading:
     * 45%". The value "XX" (any case) means the download failed, so the dialog is dismissed and OK
     * reruns the version check from scratch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
            
            if (bundle != null) {
                if (bundle.containsKey("progress")) {
                	Log.i(TAG, "Download: "+bundle.getString("progress"));
                    if (progressDialog != null) {
                        if (!bundle.getString("progress").equalsIgnoreCase("XX")){
                            String progress = bundle.getString("progress")+"%";
                        	progressDialog.setMessage("Please wait, downloading: " + progress);
                        }else{
                        	progressDialog.dismiss();
                        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Download Failed");
                            builder.setMessage("Press OK try again")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
											// Clearing the flag before restarting keeps
											// resumeCheck consistent with the rerun if the
											// activity is paused and resumed meanwhile.
											SplashActivity.this.isAppVersionChecked = false;
											if (mPayVersionChecking != null) {
												mPayVersionChecking.cancel(true);
												mPayVersionChecking = null;
											}
											mPayVersionChecking = new MPayVersionChecking();
											mPayVersionChecking.execute();
                                        }

                                    });
                            builder.show();
                        }
                    }
                }
            }
        }
    };

	/**
	 * Back presses do nothing, so the user cannot leave while the checks run.
	 */
	@Override
    public void onBackPressed() {
  
}
	
	/**
	 * Picks the update JSON for the terminal type and the production flag. The first true flag
	 * among WizarPOS, HDX and Alcatel wins. If none is set it returns an empty string.
	 */
	private String GetVersionCheckingURL(){
		String url = "";
		if (Util.isWizarPOSTerminal) {
			if (Util.isProduction) {
				url = "https://www.payvendor.example/vendor/download/APKDownload/APP/wz_update.json";
			}else{
				url = "https://uat.payvendor.example/vendor2/download/APKDownload/APP/wz_update.json";
			}
		}else if (Util.isHDXPOSTerminal) {
			if (Util.isProduction) {
				url = "https://www.payvendor.example/vendor/download/APKDownload/APP/update.json";
			}else{
				url = "https://uat.payvendor.example/vendor2/download/APKDownload/APP/update.json";
			}
		}else if (Util.isAlcatel) {
			if (Util.isProduction) {
				url = "https://www.payvendor.example/vendor/download/APKDownload/APP/alcatel_update.json";
			}else{
				url = "https://uat.payvendor.example/vendor2/download/APKDownload/APP/alcatel_update.json";
			}
		}
		return url;
	}
	
	/**
	 * A progress of -1 means finished: the bar is filled and no percentage is shown. For example,
	 * ("Checking App Version", 20) displays "Checking App Version..... 20%" with the bar at 20.
	 * The null check covers calls made before setContentView has bound the views.
	 */
	private void updateProgress(final String message, final int progress){
		if (txtProgressBar != null && simpleProgressBar != null) {
			if (progress == -1) {
				txtProgressBar.setText(message+".....");
				simpleProgressBar.setProgress(100);
			}else{
				txtProgressBar.setText(message+"..... "+progress+"%");
				simpleProgressBar.setProgress(progress);
			}
		}
	}
	
	/**
	 * Counts a network that is still connecting as active; no active network at all yields false.
	 */
	private boolean isNetworkActive(){
		ConnectivityManager cm =
	        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = activeNetwork != null &&
	                          activeNetwork.isConnectedOrConnecting();
		return (isConnected);
	}
	
	/**
	 * Saves the logo as Base64 together with its URL. The LOGO download compares that URL on the
	 * next run and skips the download when it is unchanged.
	 */
	private void saveLogoData(String logoURL, byte[] byteData){
		String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);
		SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("logoURL", logoURL);
        editor.putString("logoBM", logoBMInString);
        editor.apply();
	}
	
	/**
	 * Each bank logo is stored under its bank id, and its date under the bank id plus "Date". The
	 * bank download compares that date with the server's to decide whether to fetch the logo
	 * again.
	 */
	private void saveBankLogoData(String bankId, byte[] byteData, String date){
		String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);
		SharedPreferences pref = getApplicationContext().getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(bankId+"Date", date);
        editor.putString(bankId, logoBMInString);
        editor.apply();
	}
	
	/**
	 * Returns null when no logo has ever been saved, which forces the LOGO branch to download.
	 */
	private String getLogoURL(){
		SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE);
		String logoURL = pref.getString("logoURL", null);
		return logoURL;
	}
	
	// Checks the published app version and starts the update if a newer one exists
	private class MPayVersionChecking extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Results written by doInBackground and read by onPostExecute on the main thread.
		 */
		String updateMessage = "";
		String apkURL = "";
		boolean isUpdateRequired = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            Log.i(TAG, "Checking App Version");
			updateProgress("Checking App Version", 20);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try { 
				Log.i(TAG, "URL is " + SplashActivity.this.GetVersionCheckingURL());
				String response = HttpUtils.get(SplashActivity.this.GetVersionCheckingURL());
				JSONObject obj = new JSONObject(response);
				String updateMessage = obj.getString("updateMessage");
				String apkUrl = obj.getString("url");
				int apkCode = obj.getInt("versionCode");
				
				int versionCode = AppUtils.getVersionCode(mContext);
				if(apkCode > versionCode) {
					isUpdateRequired = true;
					this.updateMessage = updateMessage;
					apkURL = apkUrl;
			    }else{
			    	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, mContext.getString(R.string.update_checker_dialog_text_up_to_date), Toast.LENGTH_SHORT).show();
						}
					});
			    }
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			if (!isCancelled()) {
				if (isSuccess) {
					if (isUpdateRequired) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						SplashActivity.this.progressDialog = new ProgressDialog(SplashActivity.this);
						SplashActivity.this.progressDialog.setMessage("Please wait, Downloading");
						SplashActivity.this.progressDialog.setCancelable(false);
						SplashActivity.this.progressDialog.setCanceledOnTouchOutside(false);
						SplashActivity.this.progressDialog.show();
						SplashActivity.this.registerReceiver(SplashActivity.this.receiver, new IntentFilter("MyDownloadService"));
						UpdateDialog.showDialogWithoutByPassButton(SplashActivity.this, updateMessage, apkURL);
					}else{
						if (emvEnforceDateChecking != null) {
							emvEnforceDateChecking.cancel(true);
							emvEnforceDateChecking = null;
						}if (!Util.isMP200) {
							emvEnforceDateChecking = new EMVEnforceDateChecking();
							emvEnforceDateChecking.execute();
						}else{
							isEmvChecked = true;
							Bank bank = new Bank(getApplicationContext());
	                        ArrayList<Bank> bankArrayList = bank.getBankNameData("");
	        				
	        				if(bankArrayList.size() > 0){
	        					initMerchantDownload();
	        				}else{
	        					retryQuery("Bank Info Not Found!");
	        				}
						}
					}
				}else{
					if (emvEnforceDateChecking != null) {
						emvEnforceDateChecking.cancel(true);
						emvEnforceDateChecking = null;
					}if (!Util.isMP200) {
						emvEnforceDateChecking = new EMVEnforceDateChecking();
						emvEnforceDateChecking.execute();
					}else{
						isEmvChecked = true;
						Bank bank = new Bank(getApplicationContext());
                        ArrayList<Bank> bankArrayList = bank.getBankNameData("");
        				
        				if(bankArrayList.size() > 0){
                            initMerchantDownload();
        				}else{
        					retryQuery("Bank Info Not Found!");
        				}
					}
				}
				// Set on both success and failure, so a later resumeCheck moves past the version
				// step either way.
				isAppVersionChecked = true;
			}
		}
	}
	
	/**
	 * Sets the download type before creating the task, because the task reads it when it runs. Any
	 * previous task is cancelled so only one download uses the shared field.
	 */
	private void initMerchantDownload(){
		Log.i(TAG, "initMerchantDownload");
		curDownloadType = DownloadType.MERCHANT_INFO;
		updateProgress("Downloading Merchant Info", 70);
		CustomUrl customUrl = new CustomUrl(getApplicationContext());
		String urlString = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.merchantInfoURL);
		if (urlString.isEmpty()) {
			Log.i(TAG, "initMerchantDownload failed: corrupted");
			retryQuery("Merchant Info Corrupted!");
		}else{
			if (webServiceDownloadTask != null) {
				webServiceDownloadTask.cancel(true);
				webServiceDownloadTask = null;
			}
			webServiceDownloadTask = new WebServiceDownloadTask();
			webServiceDownloadTask.execute(urlString);
		}
	}
	
	/**
	 * Same pattern as the merchant download, using the bankInfoURL entry and showing 80%.
	 */
	private void initBankDownload(){
		Log.i(TAG, "initBankDownload");
		curDownloadType = DownloadType.BANK_INFO;
		updateProgress("Downloading Bank Info", 80);
		CustomUrl customUrl = new CustomUrl(getApplicationContext());
		String urlString = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL);
		if (urlString.isEmpty()) {
			Log.i(TAG, "initBankDownload failed: corrupted");
			retryQuery("Bank Info Corrupted!");
		}else{
			if (webServiceDownloadTask != null) {
				webServiceDownloadTask.cancel(true);
				webServiceDownloadTask = null;
			}
			webServiceDownloadTask = new WebServiceDownloadTask();
			webServiceDownloadTask.execute(urlString);
		}
	}

	/**
	 * Asks the server whether the card reader's EMV configuration must be updated. The answer only
	 * sets Util.readerUpdateNeeded, then the chain continues to the merchant download if banks are
	 * stored locally.
	 */
	private class EMVEnforceDateChecking extends AsyncTask<Void, Void, Boolean> {
		private boolean isUpdateRequired = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            Log.i(TAG, "EMVEnforceDateChecking");
			updateProgress("Checking Emv Configuration", 50);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Builds the request path from the stored KSN, the first stored merchant's
				// terminal id and the serial number. It asks only when that path is non-empty, so
				// an empty path counts as success with no update. With no merchant row, get(0)
				// throws, the method returns false and the user sees "EMV Update Failed!".
				String ksn = getXacKsn();

				CustomUrl customUrl = new CustomUrl(getApplicationContext());
				String url = customUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.emvConfigValidateURL);

				Merchant merchant = new Merchant(getApplicationContext());
				Merchant merchantObj = merchant.getMerchantData().get(0);
				String urlString = WebServiceManager.getEMVConfigPath(url, merchantObj.getTerminalId(), ksn, getSerialNumber());

				Log.i(TAG, "Url String = " + urlString);
				if (urlString != null && !urlString.equals("")) {
					isUpdateRequired = WebServiceManager.EMVEnforcementDateChecking(getReaderContactVersion(getXacDevice()), urlString);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			if (!isCancelled()) {
				if (isSuccess) {
					// Marked done before the bank check, so a Retry after "Bank Info Not Found!"
					// skips the EMV request and goes straight to the merchant step.
					isEmvChecked = true;
					
					if (isUpdateRequired) {
						
						if (!Util.isMP200) {
							Util.readerUpdateNeeded = true;
						}
					}
					Bank bank = new Bank(getApplicationContext());
					ArrayList<Bank> bankArrayList = bank.getBankNameData("");
    				
    				if(bankArrayList.size() > 0){
    					initMerchantDownload();
    				}else{
    					retryQuery("Bank Info Not Found!");
    				}
				}else{
					retryQuery("EMV Update Failed!");
				}
			}
		}
	}
	
	// Async Task to download file from URL
	private class WebServiceDownloadTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Filled in doInBackground and read in onPostExecute to decide whether the step succeeded.
		 */
		private ArrayList<Merchant> merchantList;
		private ArrayList<ProjectParams> projectParamList;
		private ArrayList<Bank> bankList;
		private Merchant merchantObj;
	
		@Override
		protected Boolean doInBackground(String... urlString) {
			if (isCancelled()) {
				return false;
			}
			try {
				// Reads the first stored merchant for its terminal id before downloading. The new
				// record keeps the stored currency name, currency number and password. The
				// merchant, custom URL and kernel config tables are then each cleared and refilled
				// from the parser's data, saving only the first kernel config entry. The refreshed
				// URLs are the ones the project-param and bank steps read next.
				if (curDownloadType.equals(DownloadType.MERCHANT_INFO)) {
					Merchant merchant = new Merchant(getApplicationContext());
					merchantList = merchant.getMerchantData();
					if (merchantList != null && merchantList.size() > 0) {
						merchantObj = merchantList.get(0);
					}
					
					// merchantList is replaced here by the downloaded list, which is what
					// onPostExecute tests for success.
					merchantList = WebServiceManager.downloadMerchantInfo(urlString[0], merchantObj.getTerminalId());

					if(merchantList.size() > 0){
						Merchant newMerchantObj = merchantList.get(0);
						
						// guna old data for currency info
						newMerchantObj.setCurrencyName(merchantObj.getCurrencyName());
						newMerchantObj.setCurrencyNum(merchantObj.getCurrencyNum());
						newMerchantObj.setPassword(merchantObj.getPassword());

						merchant = new Merchant(getApplicationContext());
						merchant.deleteAllMerchantData();
						merchant = new Merchant(getApplicationContext());
						merchant.addMerchantData(newMerchantObj);

						ArrayList<CustomUrl> customUrlArray = MerchantInfoXMLParser.getCustomUrlData();
						
						CustomUrl customUrl = new CustomUrl(getApplicationContext());
						customUrl.deleteAllCustomUrl();
						customUrl = new CustomUrl(getApplicationContext());
						
						for (int i = 0; i < customUrlArray.size(); i++) {
							CustomUrl obj = customUrlArray.get(i);
							customUrl.addCustomUrl(obj);
						}
						
						KernelConfig kernelConfig = new KernelConfig(getApplicationContext());
						kernelConfig.deleteAllConfigData();
						
						// get latest kernel config in xml, and save into DB
						kernelConfig = new KernelConfig(getApplicationContext());
						ArrayList<KernelConfig> configData = MerchantInfoXMLParser.getConfigData();
						kernelConfig.addKernelData(configData.get(0));
					}
				}else if (curDownloadType.equals(DownloadType.PROJECT_PARAM)) {
					// Replaces the stored project params with the first downloaded entry only when
					// the download returned at least one; otherwise the old data stays.
					projectParamList = WebServiceManager.downloadProjectParams(urlString[0]);

					if(projectParamList != null && projectParamList.size() > 0) {
						ProjectParams projectParams = new ProjectParams(getApplicationContext());
						projectParams.deleteAllProjectParamsData();
						projectParams = new ProjectParams(getApplicationContext());
						projectParams.addProjectParamsData(projectParamList.get(0));
					}
				}
				else if (curDownloadType.equals(DownloadType.BANK_INFO)) {
					// Replaces the bank table row by row, then decides per bank whether to fetch
					// its logo. A bank with no stored date downloads. A stored date that differs
					// from the server's (say "D1" against "D2") downloads again. An equal date, an
					// empty logo date or an empty path skips. The date is saved only with a
					// non-null image, so a failed fetch is retried on the next run.
					Merchant merchant = new Merchant(getApplicationContext());
					merchantList = merchant.getMerchantData();
					if (merchantList != null && merchantList.size() > 0) {
						merchantObj = merchantList.get(0);
					}
					
					bankList = WebServiceManager.downloadBankInfo(urlString[0], merchantObj.getTerminalId());


					if(bankList.size() > 0){
						Bank bank = new Bank(getApplicationContext());
						bank.deleteAllBankData();

						for (int i = 0; i < bankList.size(); i++) {
							bank = new Bank(getApplicationContext());
							bank.addBankData(bankList.get(i));
							
							if (bankList.get(i).getProfileLogoDate() != null && !bankList.get(i).getProfileLogoDate().isEmpty()) {
								SharedPreferences pref = getApplicationContext().getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
								String logoDate = pref.getString(bankList.get(i).getBankId()+"Date", null);
                                Log.i(TAG, "Logo Date = "+logoDate);
                                if (logoDate == null) {
									if (bankList.get(i).getProfileLogoPath() != null && !bankList.get(i).getProfileLogoPath().isEmpty()){
										Log.i(TAG, "Bank id = "+bankList.get(i).getBankId());
										Log.i(TAG, "Bank id profile = "+bankList.get(i).getProfileLogoPath());
										byte[] imageByte = WebServiceManager.downloadLogo(bankList.get(i).getProfileLogoPath());
										if (imageByte != null) {
											saveBankLogoData(bankList.get(i).getBankId(), imageByte, bankList.get(i).getProfileLogoDate());
										}
									}else{
										Log.i(TAG, "Bank id skip = "+bankList.get(i).getBankId());
									}
								}else if (!logoDate.equals(bankList.get(i).getProfileLogoDate())){							
									if (bankList.get(i).getProfileLogoPath() != null && !bankList.get(i).getProfileLogoPath().isEmpty()){
										Log.i(TAG, "Bank id = "+bankList.get(i).getBankId());
										Log.i(TAG, "Bank id profile = "+bankList.get(i).getProfileLogoPath());
										byte[] imageByte = WebServiceManager.downloadLogo(bankList.get(i).getProfileLogoPath());
										if (imageByte != null) {
											saveBankLogoData(bankList.get(i).getBankId(), imageByte, bankList.get(i).getProfileLogoDate());
										}
									}else{
										Log.i(TAG, "Bank id skip = "+bankList.get(i).getBankId());
									}
								}else{
									Log.i(TAG, "Bank id skip = "+bankList.get(i).getBankId());
								}
							}else{
								Log.i(TAG, "Bank id skip = "+bankList.get(i).getBankId());
							}
						}
					}
				}else if (curDownloadType.equals(DownloadType.LOGO)) {
					// Uses the first stored project param's logo URL. When it equals the saved URL
					// the download is skipped; otherwise a non-null image is saved along with that
					// URL.
					ProjectParams projectParams = new ProjectParams(getApplicationContext());
					projectParamList = projectParams.getProjectParamsData();
					
					if (getLogoURL() != null && projectParamList.get(0).getLogoUrl().equals(getLogoURL())) {
						Log.i(TAG, "Logo Download Skipped");
					}else{
						byte[] imageByte = WebServiceManager.downloadLogo(projectParamList.get(0).getLogoUrl());
						if (imageByte != null) {
							saveLogoData(projectParamList.get(0).getLogoUrl(), imageByte);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (!isCancelled()) {
				if (isSuccess) {
					if (curDownloadType.equals(DownloadType.MERCHANT_INFO)) {
						if(merchantList.size() > 0){
							isMerchantInfoChecked = true;
							Log.i(TAG, "Merchant Info Download: Success");
							initProjectParamDownload();
						}else{
							Log.i(TAG, "Merchant Info Download: Failed");
							retryQuery("Merchant Info Update Failed!");
						}
					}else if(curDownloadType.equals(DownloadType.PROJECT_PARAM)) {
						if (projectParamList.size() > 0) {
							isProjectParamChecked = true;
							
							Log.i(TAG, "Project Param Download: Success");
							initBankDownload();
						}else{
							Log.i(TAG, "Project Param Download: Failed");
							retryQuery("Project Param Update Failed!");
						}
					}else if(curDownloadType.equals(DownloadType.BANK_INFO)) {
						if(bankList.size() > 0){
							isBankInfoChecked = true;
							Log.i(TAG, "Bank Info Download: Success");
							initDownloadLogo();
						}else{
							Log.i(TAG, "Bank Info Download: Failed");
							retryQuery("Bank Info Update Failed!");
						}
					}else if(curDownloadType.equals(DownloadType.LOGO)) {
						isLogoChecked = true;
						Log.i(TAG, "Download logo download success");
						proceedToApp(true);
					}
				}else{
					retryQuery("Failed to Update!");
				}
			}
		}
	}
	
	/**
	 * Needs no URL, so it executes with an empty string; the LOGO branch gets its URL from the
	 * stored project params.
	 */
	private void initDownloadLogo(){
		Log.i(TAG, "initDownloadLogo");
		curDownloadType = DownloadType.LOGO;
		updateProgress("Downloading Logo", 90);
		if (webServiceDownloadTask != null) {
			webServiceDownloadTask.cancel(true);
			webServiceDownloadTask = null;
		}
		webServiceDownloadTask = new WebServiceDownloadTask();
		webServiceDownloadTask.execute("");
	}
	
	/**
	 * Values for curDownloadType, one per step handled by WebServiceDownloadTask.
	 */
	public enum DownloadType{
		MERCHANT_INFO, PROJECT_PARAM, BANK_INFO, LOGO;
	}
}

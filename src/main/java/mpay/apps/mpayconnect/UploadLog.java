/*
 * Uploads the stored log of one transaction, chosen by the numeric PIN typed in, which is matched
 * against the transaction's mTrxId. The Upload menu item runs initUploadLog, which shows a
 * progress dialog and then uploads at once through WebServiceDownloadTask. When the trace number
 * is "000000", it first runs initGetTraceNo on a worker thread to fill in the trace number,
 * merchant id and batch from a web service. Both paths end in uploadLogStatus on the UI thread,
 * which dismisses the progress dialog and reports success or failure. tranToUpload is shared by
 * these steps, and only its first element is used.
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.webservices.WebServiceManager;

public class UploadLog extends Activity{

	private static final String TAG = UploadLog.class.getName();
	
	/**
	 * PIN field that accepts numbers only, up to 15 characters through a LengthFilter.
	 */
	private EditText txtPinCode;
	/**
	 * Transactions matching the PIN. initUploadLog sets this list, and the worker thread and
	 * upload task read it later, so it must stay in place while an upload runs.
	 */
	private ArrayList<MasterTrans> tranToUpload;
	/**
	 * Progress dialog shown during the upload. uploadLogStatus and onDestroy dismiss it only when
	 * it is showing.
	 */
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Manage the screen orientation
        if(this.getResources().getBoolean(R.bool.landscape)){
			// only for landscape mode:
			
			Log.i("","Landscape");
			//Manage the screen orientation
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}else{
        	// only for portrait mode:
			Log.i("","Portrait");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_log);

        ActionBar action = getActionBar();
        action.setTitle("Upload Log");
        action.setDisplayHomeAsUpEnabled(true);

        txtPinCode = (EditText)findViewById(R.id.txtPinCode);
        txtPinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(15);
		txtPinCode.setFilters(fArray);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Home closes the screen and the Upload item starts the upload. True is returned for every
		// item.
		case android.R.id.home:
			this.finish();
			break;
			case R.id.action_Upload:
				this.initUploadLog();
				break;
		}
		return true;
	}
	
	// fetches trace number, merchant id and terminal id before uploading the log
	private void initGetTraceNo() {
		// The network calls run on this worker thread, and each dialog they lead to is posted back
		// through runOnUiThread.
		Thread thread = new Thread() {
			public void run() {
				CustomUrl clsUrl = new CustomUrl(getApplicationContext());
				String urlString = clsUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.getTraceNoURL);
				// isUrl is true only for a non-empty trace-number URL. Otherwise the upload is
				// reported as failed.
				boolean isUrl = (urlString != null) & (urlString.length() > 0);
				
				Log.i(TAG, "url is " + urlString);
				
				if (isUrl) {

					HashMap<String, String> getInvoke = WebServiceManager.getTraceNo(tranToUpload.get(0).getmTrxId(), urlString);
					// A missing trace_number key counts as a failed lookup. An empty value keeps
					// the existing trace number, but the upload still goes ahead.
					if (getInvoke.get("trace_number") != null) {
						if (getInvoke.get("trace_number").length() > 0) {
							Log.i(TAG, "traceNo is " + getInvoke.get("trace_number"));
							tranToUpload.get(0).setTraceNo(getInvoke.get("trace_number"));
						}
						
						// The merchant id is replaced only when mpay_mid is non-empty.
						if (getInvoke.get("mpay_mid").length() > 0) {
							Log.i(TAG, "mpay mid is " + getInvoke.get("mpay_mid"));
							tranToUpload.get(0).setMerchantId(getInvoke.get("mpay_mid"));
						}
						
						// The batch is filled from the tid value only when it is null.
						if(tranToUpload.get(0).getBatch() == null){
							tranToUpload.get(0).setBatch(getInvoke.get("tid"));
						}
						
						CustomUrl uploadUrl = new CustomUrl(getApplicationContext());
						String uploadUrlString = uploadUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.kernelStatusInfoURL);
						
						// An empty upload URL ends as a failed upload, and the service is not
						// called.
						if (uploadUrlString.isEmpty()){
							// dialogs must be shown on the UI thread
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									uploadLogStatus(false);
								}
							});
						} else {
							// run web service here
							new WebServiceDownloadTask().execute(uploadUrlString);
						}
					} else {
						
						Log.i(TAG, "getTraceNo failed");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								uploadLogStatus(false);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uploadLogStatus(false);
						}
					});
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Checks the PIN, loads the matching transactions and picks one of the two upload paths.
	 */
	private void initUploadLog() {
		
		tranToUpload = new ArrayList<MasterTrans>();
		
		// Spaces are stripped before the length check, so a field holding only spaces counts as
		// empty.
		if (txtPinCode.getText().toString().replace(" ", "").length() <= 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("");
			alert.setMessage("All fields are required");

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				                    int which) {

				}
			});
			alert.show();
		} else {
			// The lookup receives the text exactly as typed; spaces are stripped only for the
			// emptiness check.
			tranToUpload = new MasterTrans(getApplicationContext()).getTransactionWithMtrxId(txtPinCode.getText().toString());
			Log.i("PinCode", txtPinCode.getText().toString());
			
			if (tranToUpload.size() > 0) {
				
				dialog=new ProgressDialog(this);
				dialog.setMessage("Uploading log. Please wait.");
				dialog.show();
				
				// A trace number of "000000" on the first match routes the flow through
				// initGetTraceNo before the upload.
				if (tranToUpload.get(0).getTraceNo().equals("000000")){
					this.initGetTraceNo();
				} else {
					CustomUrl clsUrl = new CustomUrl(getApplicationContext());
					String urlString = clsUrl.getWebServiceUrl(CustomUrl.customUrlLinkName.kernelStatusInfoURL);
					
					if (urlString.isEmpty()){
						// This call already runs on the UI thread, so it can show its dialog
						// directly.
						uploadLogStatus(false);
					} else {
						// running web service in background
						new WebServiceDownloadTask().execute(urlString);
					}
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("");
				alert.setMessage("No transaction found. Please enter valid PIN.");
				alert.setPositiveButton("Ok",
				                        new DialogInterface.OnClickListener() {
					                        public void onClick(DialogInterface dialog,
					                                            int which) {
						
					                        }
				                        });
				alert.show();
			}
		}
	}
	
	/**
	 * returnData is written in doInBackground and read in onPostExecute, which AsyncTask runs on
	 * the UI thread after the background step.
	 */
	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {
		
		boolean returnData;
		@Override
		protected Void doInBackground(String... params) {
			
			// running as background
			returnData = WebServiceManager.uploadLog(params[0], tranToUpload.get(0));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			uploadLogStatus(returnData);
		}
	}
	
	/**
	 * Must run on the UI thread because it dismisses and builds dialogs. True shows the success
	 * message and false the failure message.
	 */
	private void uploadLogStatus(boolean status) {
		
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		if (status) {
			alert.setMessage("Transaction Log Upload Successful");
		} else {
			alert.setMessage("Transaction Log Upload Failed");
		}

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

			}
		});
		alert.show();
	}
	
	@Override
	protected void onDestroy(){
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}
}

/*
 * Runs the screen where a user enters an activation ID, a four-part mobile PIN, a user ID and a
 * user name, then activates or re-activates the app against a remote service. Each step is chosen
 * by a set of boolean flags on the activity, and each step runs in a fresh WebServiceDownloadTask.
 * The task's onPostExecute calls downloadFromDatabase, which checks what that step returned and
 * either shows an "Activation Failed" alert or starts the next step. The steps run in this order:
 * project list (only when the project is not yet stored), merchant activation, bank list (skipped
 * for Parcelpay), project params, logo, and certificate. After the certificate step the stored
 * merchant, URL, config, bank and params data are replaced in one pass, and when the screen was
 * opened by a URL scheme request, a success or failure URI is sent back to the caller.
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
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import mpay.apps.gcm.GCMTokenService;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectList;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.security.mpayCertificate;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;
import mpay.apps.xmlparser.MerchantInfoXMLParser;

/**
 * The step state lives in fields shared by the UI thread and the background task. Only one task is
 * started at a time, and each task is started only after the previous one has finished, so the two
 * never touch these fields at once.
 */
public class ReactivationActivity extends Activity 
{

	/**
	 * Created on submit and kept open through every step; it is dismissed on any failure, on
	 * success or in onDestroy.
	 */
	ProgressDialog mProgressDialog;
	
	EditText txtIP1, txtIP2, txtIP3, txtIP4;
	EditText txtActivationID, txtUserID, txtUserName;
	
	String pin1, pin2, pin3, pin4;
	String userId, userName, activationId;
	/**
	 * Starts as "" and becomes "false" if any project row fails to store, or "true" once all are
	 * stored; downloadFromDatabase reads it to choose the failure branch.
	 */
	String result = "";
	
	ProjectList projectListObj;
	
	/**
	 * Step selectors for WebServiceDownloadTask: each init method sets exactly one of the first
	 * four flags or downloadLogo to true and clears the rest.
	 */
	boolean projectListFlag, merchantFlag, projectParamsFlag, bankFlag, downloadLogo;
	/**
	 * activationSuccess selects the certificate step and, once set, is never cleared here;
	 * isComplete marks that the downloaded data has been written and the success dialog is due.
	 */
	boolean isComplete, activationSuccess;
	
	ArrayList<ProjectList> projectList;
	ArrayList<Merchant> merchantList;
	ArrayList<CustomUrl> customUrl;
	ArrayList<KernelConfig> kernelConfig;
	ArrayList<Bank> bankList;
	ArrayList<ProjectParams> projectParamsList;
	
	byte[] certificate;
	/**
	 * Taken from the "isReactivate" intent extra; it changes the title, whether Up is shown, and
	 * whether back simply finishes.
	 */
	boolean isReactivate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		/* Orientation */
		if (getResources().getBoolean(R.bool.landscape)) 
		{
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(mpay.apps.mpayconnect.R.layout.reactivation);
		
		Bundle bundle = getIntent().getExtras();
	    if (null != bundle) 
	    {
	    	if(bundle.containsKey("isReactivate"))
	    	{
		    	isReactivate = bundle.getBoolean("isReactivate");
	    	}
	    }	    
	    
	    ActionBar actionBar = getActionBar();
	    if(isReactivate)
	    {
	    	actionBar.setTitle("Re-activate");
		    actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	    else
	    {
	    	actionBar.setTitle("Activate");
		    actionBar.setDisplayHomeAsUpEnabled(false);
	    }		
	    
		setupControls();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// When the activity was started by a URL scheme request, the user ID and name fields are
		// filled from that request on every resume.
		if(Util.isUrlScheme)
		{
			txtUserID.setText(Util.urlSchemeRequest.getUserId());
			txtUserName.setText(Util.urlSchemeRequest.getUserName());		
		}		
	}
	
	/*--- Load menu item ---*/
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.right_submit_menu, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	    case android.R.id.home:
	    	// Up is shown only when re-activating. In that case Up closes the screen, while for a
	    	// URL scheme caller it reports failure back through the caller's failure URI and
	    	// clears the scheme mode.
	    	if(isReactivate && !Util.isUrlScheme)
	    	{
	    		finish();
	    	}
	    	else if(Util.isUrlScheme)
	    	{
				UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
				Uri responseUri = respFormat.sendUrlResponseForActivation(Util.urlSchemeRequest.getXFailure());
				
				sendResponse(responseUri);
				Util.isUrlScheme = false;
	    	}	    	
	        break;
        
	    case R.id.action_Submit:
	    	SubmitClicked();
	        break;  
	    default:
	    	
	    	break;
        }
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back mirrors Up. On a first activation outside URL scheme mode, finishAffinity closes
    	// every activity in this task, so the user cannot go back past activation.
    	if(isReactivate && !Util.isUrlScheme)
    	{
    		finish();
    	}
    	else if(Util.isUrlScheme)
    	{
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri = respFormat.sendUrlResponseForActivation(Util.urlSchemeRequest.getXFailure());
			
			sendResponse(responseUri);
			Util.isUrlScheme = false;
    	}
    	else
    	{
    		finishAffinity();
    	}
    }
	
	private void setupControls()
	{
		txtIP1 = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtMobilePin1);
		txtIP2 = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtMobilePin2);
		txtIP3 = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtMobilePin3);
		txtIP4 = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtMobilePin4);
		
		txtActivationID = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtActivationID);
		
		// The filters are applied after each view is found; setupListeners then wires the PIN
		// fields.
		InputFilter[] fArray = new InputFilter[1];
		// The one filter array is shared, so activation ID, user ID and user name all end up
		// limited to 15 characters (activation IDs such as MPAY0112000001 have 14).
		fArray[0] = new InputFilter.LengthFilter(12);
		
		txtActivationID.setFilters(fArray);
		
		fArray[0] = new InputFilter.LengthFilter(15);
		
		txtUserID = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtUserID);
		txtUserID.setFilters(fArray);
		
		fArray[0] = new InputFilter.LengthFilter(15);
		
		txtUserName = (EditText) findViewById(mpay.apps.mpayconnect.R.id.txtUserName);
		txtUserName.setFilters(fArray);
		
		setupListeners();		
	}
	
	private void setupListeners()
	{
		// Each of the first three PIN fields moves focus to the next one once its text grows past
		// 3 characters. For example, typing the 4th digit into txtIP1 focuses txtIP2. txtIP4 has
		// no watcher, so focus stays there.
		txtIP1.addTextChangedListener(new TextWatcher() {		
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(txtIP1.getText().toString().length() > 3)
				{
					txtIP2.requestFocus();	
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		txtIP2.addTextChangedListener(new TextWatcher() {		
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(txtIP2.getText().toString().length() > 3)
				{
					txtIP3.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		txtIP3.addTextChangedListener(new TextWatcher() {		
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(txtIP3.getText().toString().length() > 3)
				{
					txtIP4.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	
	/**
	 * Runs the validation first; only a valid form starts the download chain with a progress
	 * dialog that cannot be cancelled.
	 */
	private void SubmitClicked()
	{
		Log.i("mpay", "Submit click");	
		
		if(checkValidation())
		{
			// Characters 7 and 8 of the activation ID are the project id. For "ABCDEF07XXXX" this
			// gives "07", which parses to 7. checkValidation has already required at least 8
			// non-space characters and that these two are digits.
			String activationId = txtActivationID.getText().toString().substring(6, 8);
			// Looks up the stored project by that id. A null result means the project list has
			// never been stored, so the chain starts with the project list download.
			projectListObj = new ProjectList(getApplicationContext()).getProjectListById(Integer.parseInt(activationId));
			
			if(projectListObj == null)
			{
				mProgressDialog = new ProgressDialog(ReactivationActivity.this);
				mProgressDialog.setTitle("Activation Process");
				mProgressDialog.setMessage("Activating...");  		
			  		        
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);		
				mProgressDialog.setCanceledOnTouchOutside(false);
				
				initProjectListDownload();				
			}
			else
			{
				mProgressDialog = new ProgressDialog(ReactivationActivity.this);
				mProgressDialog.setTitle("Activation Process");
				mProgressDialog.setMessage("Activating...");  		
			  		        
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);		
				mProgressDialog.setCanceledOnTouchOutside(false);
				
				Log.i("mpay", "Already have data");
				
				// The project is already stored, so the whole stored list is loaded into
				// projectList. The merchant step needs this list to find the project URL, and the
				// project list download is skipped.
				projectList = new ProjectList(getApplicationContext()).getProjectListData();				
				initMerchantListDownload();
			}			
		}
	}

	
	/**
	 * The init methods each set the step flags and then start a new task. AsyncTask instances can
	 * run only once, so each step needs its own.
	 */
	private void initProjectListDownload()
	{
		projectListFlag = true;
		merchantFlag = false;
		bankFlag = false;
		projectParamsFlag = false;
		downloadLogo = false;
		isComplete = false;		
		
		new WebServiceDownloadTask().execute("");
	}
	
	private void initMerchantListDownload()
	{
		projectListFlag = false;
		merchantFlag = true;
		bankFlag = false;
		projectParamsFlag = false;
		downloadLogo = false;
		isComplete = false;		
		
		// The form values are copied into fields here on the UI thread, because doInBackground
		// reads these strings rather than the views.
		pin1 = txtIP1.getText().toString();
		pin2 = txtIP2.getText().toString();
		pin3 = txtIP3.getText().toString();
		pin4 = txtIP4.getText().toString();
				
		activationId = txtActivationID.getText().toString();
		userId = txtUserID.getText().toString();
		userName = txtUserName.getText().toString();
		
		new WebServiceDownloadTask().execute("");
	}
	
	private void initBankListDownload()
	{
		projectListFlag = false;
		merchantFlag = false;
		bankFlag = true;
		projectParamsFlag = false;
		downloadLogo = false;
		isComplete = false;		
		
		new WebServiceDownloadTask().execute("");
	}
	
	private void initProjectParamsListDownload()
	{
		projectListFlag = false;
		merchantFlag = false;
		bankFlag = false;
		projectParamsFlag = true;
		downloadLogo = false;
		isComplete = false;		
		
		new WebServiceDownloadTask().execute("");
	}
	
	private void initDownloadLogo()
	{
		projectListFlag = false;
		merchantFlag = false;
		bankFlag = false;
		projectParamsFlag = false;
		downloadLogo = true;
		isComplete = false;		
		
		new WebServiceDownloadTask().execute("");
	}	
	
	/**
	 * Shows one alert per failed check and returns true only when the activation ID and all four
	 * PIN fields are filled and the ID has at least 8 non-space characters, the 7th and 8th being digits (the project id).
	 */
	private boolean checkValidation()
	{	
		boolean result = false;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
		alert.setTitle("");			
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		
		if(txtActivationID.getText().length() <= 0)
		{			
			alert.setMessage("Activation ID is required");
			alert.show();
		}
		else if(txtIP1.getText().length() <= 0 || txtIP2.getText().length() <= 0 
				|| txtIP3.getText().length() <= 0 ||  txtIP4.getText().length() <= 0)
		{
			alert.setMessage("Mobile Pin is required");
			alert.show();
		}
		else
		{
			if(txtActivationID.getText().toString().replaceAll("\\s","").length() < 8
					|| !txtActivationID.getText().toString().substring(6, 8).matches("[0-9]{2}"))
			{
				alert.setTitle("Activation Failed");
				alert.setMessage("Invalid Activation ID or Mobile Pin");
				alert.show();	
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Runs one network step off the UI thread, chosen by the first true flag in the order
	 * projectListFlag, merchantFlag, bankFlag, projectParamsFlag, activationSuccess, downloadLogo.
	 * Results are left in the activity's list fields for onPostExecute and downloadFromDatabase.
	 */
	private class WebServiceDownloadTask extends AsyncTask<String, Void, Void>{	
		@Override
		protected Void doInBackground(String... urlString) {
			
			if(projectListFlag)
			{
				projectList = new ArrayList<ProjectList>();
				// Replaces the list created on the previous line with the web service result.
				projectList = WebServiceManager.downloadProjectList();
				
				Log.i("mpay", "Project List WS");							
			}
			else if(merchantFlag)
			{
				// The four PIN parts are joined with dashes; for example, 1234, 5678, 9012 and
				// 3456 give "1234-5678-9012-3456".
				String mobilePin = pin1 + "-" + pin2 + "-" + pin3 + "-" + pin4;			
				
				merchantList = new ArrayList<Merchant>();
				String activationID = activationId.substring(6, 8);
								
				// Sends the activation request to the URL of every project whose id matches
				// characters 7 and 8 of the activation ID. If none matches, merchantList stays
				// empty and downloadFromDatabase reports failure.
				for(int i = 0; i < projectList.size(); i ++)
				{
					if(projectList.get(i).getProjectId() == Integer.parseInt(activationID))
					{
						merchantList = WebServiceManager.activationRequest(activationId, mobilePin, userId, userName, 
							projectList.get(i).getProjectUrl());											
					}
				}				
								
				Log.i("mpay", "Merchant List WS");							
			}
			else if(bankFlag)
			{		
				// Uses only the first custom URL named bankInfoURL. merchantList.get(0) is safe
				// here because the bank step starts only after a non-empty merchant list.
				for(int i = 0; i < customUrl.size(); i ++)
				{
					if(CustomUrl.customUrlLinkName.bankInfoURL.toString().equals(customUrl.get(i).getUrlName()))
					{
						bankList = new ArrayList<Bank>();
						bankList = WebServiceManager.downloadBankInfo(customUrl.get(i).getUrlLink(), merchantList.get(0).getTerminalId());
						
						Log.i("mpay", "Bank List WS");
						
						for(int a = 0; a < bankList.size(); a ++)
						{
							// A bank's logo is fetched only when both its logo date and logo path
							// are non-empty. Banks without a path are only logged.
							if(bankList.get(a).getProfileLogoDate() != null && !bankList.get(a).getProfileLogoDate().isEmpty())
							{
								if(bankList.get(a).getProfileLogoDate() != null && !bankList.get(a).getProfileLogoDate().isEmpty())
								{									
									if(bankList.get(a).getProfileLogoPath() != null && !bankList.get(a).getProfileLogoPath().isEmpty())
									{
										Log.i("reactivate", "Bank id = " + bankList.get(a).getBankId());
										
										byte[] imageByte = WebServiceManager.downloadLogo(bankList.get(a).getProfileLogoPath());
										
										if(imageByte != null)
										{
											Log.i("reactivate", "Bank id and date = " + bankList.get(a).getBankId() + " " + bankList.get(a).getProfileLogoDate());
											// The first argument is the bank id, so the stored
											// keys are the id itself and the id plus "Date".
											saveBankLogoData(bankList.get(a).getBankId(), imageByte, bankList.get(a).getProfileLogoDate());
										}
									}
									else
									{
										Log.i("reactivate", "Bank id skip = " + bankList.get(a).getBankId());
									}
								}							
							}
						}
						break;
					}
				}
			}
			else if(projectParamsFlag)
			{
				// Takes the project params from the first custom URL named activationURL.
				for(int i = 0; i < customUrl.size(); i ++)
				{
					if(CustomUrl.customUrlLinkName.activationURL.toString().equals(customUrl.get(i).getUrlName()))
					{
						projectParamsList = new ArrayList<ProjectParams>();
						projectParamsList = WebServiceManager.downloadProjectParams(customUrl.get(i).getUrlLink());
						
						Log.i("mpay", "Project Params WS");
						
						break;
					}
				}			
			}
			else if(activationSuccess)
			{
				// Reached after the logo step has set activationSuccess and cleared the other step
				// flags. downloadLogo is still true, but this branch is tested first, so the
				// certificate is downloaded instead of the logo.
				for(int i = 0; i < customUrl.size(); i ++)
				{
					if(CustomUrl.customUrlLinkName.certUrl.toString().equals(customUrl.get(i).getUrlName()))
					{
						certificate = WebServiceManager.downloadCertificate(customUrl.get(i).getUrlLink());
						
						Log.i("mpay", "Certificate Download Success");
						
						break;
					}
				}			
			}			
			else if(downloadLogo)
			{
				
				// The logo is downloaded only when the URL differs from the one stored in the
				// "logoBitMap" preferences. get(0) is safe because the logo step starts only after
				// a non-empty params list.
				if(getLogoURL() != null && projectParamsList.get(0).getLogoUrl().equals(getLogoURL()))
				{
					Log.i("mpay", "Logo Download Skipped");
				}
				else
				{
					byte[] imageByte = WebServiceManager.downloadLogo(projectParamsList.get(0).getLogoUrl());
					
					if(imageByte != null)
					{
						saveLogoData(projectParamsList.get(0).getLogoUrl() ,imageByte);
					}
				}				
			}			
			
			return null;
		}	
		
		private void saveLogoData(String logoURL, byte[] byteData)
		{			
			// The image bytes are stored as Base64 text next to their URL, so the next run can
			// compare URLs and getLogoBitMap can rebuild the image.
			String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);

			SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("logoURL", logoURL);
			editor.putString("logoBM", logoBMInString);
			editor.apply();
		}
		
		private void saveBankLogoData(String logoURL, byte[] byteData, String date)
		{			
			String logoBMInString = Base64.encodeToString(byteData, Base64.DEFAULT);

			SharedPreferences pref = getApplicationContext().getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(logoURL + "Date", date);
			editor.putString(logoURL, logoBMInString);
			editor.apply();
		}
		
		/**
		 * Returns null when no logo has been saved yet; the caller then always downloads.
		 */
		private String getLogoURL()
		{
			String logoURL = getApplicationContext().getSharedPreferences("logoBitMap", MODE_PRIVATE).getString("logoURL", null);
			
			return logoURL;
		}

	    @Override
	    protected void onPostExecute(Void r) 
	    {    	
	    	// After the merchant step, the custom URL and kernel config lists are read from
	    	// MerchantInfoXMLParser. The bank, params and certificate steps search those URLs by
	    	// name.
	    	if(merchantFlag)
	    	{
	    		customUrl = MerchantInfoXMLParser.getCustomUrlData();
	    		kernelConfig = MerchantInfoXMLParser.getConfigData();
	    	}
	    	else if(activationSuccess)
    		{
	    		// Every stored merchant, URL, config, bank and params row is deleted before the
	    		// new ones are written, so the stored data reflects only this activation.
	    		new Merchant(getApplicationContext()).deleteAllMerchantData();
		    	new CustomUrl(getApplicationContext()).deleteAllCustomUrl();
		    	new KernelConfig(getApplicationContext()).deleteAllConfigData();
		    	new Bank(getApplicationContext()).deleteAllBankData();
		    	new ProjectParams(getApplicationContext()).deleteAllProjectParamsData();
		    	
		    	for(int i = 0; i < merchantList.size(); i ++)
		    	{
		    		new Merchant(getApplicationContext()).addMerchantData(merchantList.get(i));
		    	}
		    	
		    	Log.i("mpay", "Merchant");
		    	
		    	for(int i = 0; i < customUrl.size(); i ++)
		    	{
		    		new CustomUrl(getApplicationContext()).addCustomUrl(customUrl.get(i));
		    	}
		    	
		    	Log.i("mpay", "CustomUrl");
		    	
		    	for(int i = 0; i < kernelConfig.size(); i ++)
		    	{
		    		new KernelConfig(getApplicationContext()).addKernelData(kernelConfig.get(i));
		    	}
		    	
		    	Log.i("mpay", "Kernel");
		    	
		    	// With Parcelpay the bank step is skipped, so no bank rows are written.
		    	if(!Util.isParcelpay)
		    	{
			    	for(int i = 0; i < bankList.size(); i ++)
			    	{
			    		new Bank(getApplicationContext()).addBankData(bankList.get(i));
			    	}
			    	
			    	Log.i("mpay", "Bank");
		    	}
		    	
		    	for(int i = 0; i < projectParamsList.size(); i ++)
		    	{
		    		new ProjectParams(getApplicationContext()).addProjectParamsData(projectParamsList.get(i));
		    	}
		    	
		    	Log.i("mpay", "ProjectParams");
		    	
		    	new mpayCertificate(getApplicationContext()).saveCertificateToDirectory(certificate);
		    	
		    	Log.i("mpay", "Save logo image to path");
		    	Log.i("mpay", "Update to DB");
		    	    
		        // Clearing downloadLogo and setting isComplete sends the next downloadFromDatabase
		        // call to the success branch.
		        downloadLogo = false;
		        isComplete = true;
    		} 	    	
	    	
	    	downloadFromDatabase();
	    }
	}
	
	/**
	 * Acts on the result of the step that just finished. It stores the project list, shows a
	 * failure alert when a step returned nothing, or starts the next step.
	 */
	public void downloadFromDatabase()
	{
		if(projectList.size() > 0 && projectListFlag)
    	{
    		for(int i = 0; i < projectList.size(); i ++)
    		{
    			boolean status = new ProjectList(getApplicationContext()).addProjectListData(projectList.get(i));
    		
    			if(!status)
    			{
    				result = "false";    				
    			}
    		}
    		
    		
    		// When a row failed to store, projectListFlag is cleared and the method calls itself.
    		// The call then falls into the result == "false" failure branch.
    		if(result != "false")
    		{
    			result = "true";
    			initMerchantListDownload();
    		}
    		else
    		{
    			projectListFlag = false;
    			downloadFromDatabase();
    		}
    	}
		else if(result == "false" || projectList.isEmpty())
    	{
			// The failure alert's OK runs ActivationFailed, which only answers a URL scheme
			// caller; otherwise the user stays on the form.
			if(mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}   
			
			AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
			alert.setTitle("");			
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					ActivationFailed();				
				}			
			});		
						
		    alert.setMessage("Activation Failed");
		    alert.show();
    	}
		else
    	{
			if(merchantFlag)
			{
				if(merchantList.size() <= 0)
				{
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}   
						
					AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
					alert.setTitle("");			
					alert.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ActivationFailed();				
						}			
					});			
							
				    alert.setMessage("Activation Failed");
				    alert.show();
				}
				else
				{
					// Parcelpay goes from merchant straight to project params; other builds fetch
					// bank info first.
					if(Util.isParcelpay)
					{
						initProjectParamsListDownload();
					}
					else
					{
						initBankListDownload();
					}
				}				
			}
			else if(bankFlag)
			{
				if(bankList.size() <= 0)
				{
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}   
						
					AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
					alert.setTitle("");			
					alert.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ActivationFailed();				
						}			
					});			
							
				    alert.setMessage("Activation Failed");
				    alert.show();
				}
				else
				{
					initProjectParamsListDownload();	
				}				
			}
			else if(projectParamsFlag)
			{
				if(projectParamsList.size() <= 0)
				{
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}   
						
					AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
					alert.setTitle("");			
					alert.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							ActivationFailed();				
						}			
					});			
							
				    alert.setMessage("Activation Failed");
				    alert.show();
				}
				else
				{
					initDownloadLogo();	
				}				
			}
			else if(downloadLogo)
			{
				// The logo step is done, so the certificate step is queued. The logo outcome is
				// not checked here; a skipped or failed logo download still continues the chain.
				activationSuccess = true;
				
				projectListFlag = false;
				merchantFlag = false;
				bankFlag = false;
				projectParamsFlag = false;
				
				new WebServiceDownloadTask().execute("");
			}
			else if(isComplete)
			{		
				// On success the GCM token is removed through GCMTokenService, and then the
				// success alert is shown.
				GCMTokenService.removeGCMToken(ReactivationActivity.this);
				
				Log.i("", "dismiss dialog");
				if(mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}   
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
				alert.setTitle("");			
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
						
						// On OK the screen closes, opens the login screen unless Util.isSkipLogin
						// is set, and sends the success URI to a URL scheme caller.
						if(!Util.isSkipLogin)
						{
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
						}
						
						if(Util.isUrlScheme)
						{
				    		UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
				    		Uri responseUri = respFormat.sendUrlResponseForActivation(Util.urlSchemeRequest.getXSuccess());
							
							sendResponse(responseUri);
							Util.isUrlScheme = false;
						}
					}			
				});			
						
			    alert.setMessage("Activation Successful");
			    alert.show();
			}			
    	}
	}
	
	/**
	 * Rebuilds the logo saved by the logo step, or returns null when nothing has been stored.
	 */
	public Bitmap getLogoBitMap()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", MODE_PRIVATE);
		String logoBMInString = pref.getString("logoBM", ""); 		
		
		Bitmap logoBM = null;
		if(!logoBMInString.equals(""))
		{
			logoBM = StringToBitMap(logoBMInString);			
		}
		
		return logoBM; 
	}
	
	/**
	 * Returns null when the text is not valid Base64. BitmapFactory also returns null when the
	 * bytes are not a decodable image.
	 */
	public Bitmap StringToBitMap(String encodedString)
	{
	    try
	    {
	        byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
	        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	        return bitmap;
	    }
	    catch(Exception e)
	    {
	        e.getMessage();
	        return null;
	    }
	}
	
	/**
	 * Writes the bytes to photo.jpg at the root of external storage, replacing any existing file.
	 * The public Pictures directory is looked up but its result is not used. Write errors are only
	 * printed.
	 */
	private void saveImageToDirectory(byte[] imageByte)
	{
		Environment.getExternalStoragePublicDirectory(
		        Environment.DIRECTORY_PICTURES);

		File photo=new File(Environment.getExternalStorageDirectory(), "photo.jpg");

		  if (photo.exists()) 
		  {
		    photo.delete();
		  }

		  try 
		  {
			  FileOutputStream out=new FileOutputStream(photo.getPath());
			  try {
				  out.write(imageByte);
			  } finally {
				  out.close();
			  }
		  }
		  catch (FileNotFoundException e) 
		  {
			  e.printStackTrace();
		  }
		  catch (IOException e)
		  {
			  e.printStackTrace();
		  }
	}
		
	/**
	 * Does nothing outside URL scheme mode; in that mode it sends the caller's failure URI once
	 * and turns the mode off.
	 */
	private void ActivationFailed()
	{
		if(Util.isUrlScheme)
		{
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri = respFormat.sendUrlResponseForActivation(Util.urlSchemeRequest.getXFailure());
			
			sendResponse(responseUri);
			Util.isUrlScheme = false;
		}
	}
	
	private void sendResponse(Uri responseUri)
	{
		try 
		{	
			Log.i("", responseUri.toString());
			
			// Hands the response URI to whatever app handles it. If no app handles it,
			// startActivity throws, and the catch block tells the user the receiver app is
			// missing.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(sendIntent);
		}
		catch(Exception e)
		{	
			e.printStackTrace();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(ReactivationActivity.this);
		    alert.setTitle("Receiver Not Found");
		    alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
		 		    			    			
		    alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() 
		    {	      	  
		      public void onClick(DialogInterface dialog, int whichButton)
		      {
		      }       
		    });
		    
		    alert.show();	
		}		
	}
	
	@Override
	protected void onDestroy() 
	{
		// The progress dialog is dismissed before the activity goes away, so the dialog window is
		// not left attached to a finished activity.
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}   
		
		super.onDestroy();
	}
}

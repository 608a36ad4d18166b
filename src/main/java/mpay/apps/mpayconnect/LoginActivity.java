/*
 * Shows a password login screen for the first stored merchant record, with a lockout after
 * repeated wrong passwords and a cached merchant logo. onCreate fixes the orientation, seeds a
 * default system setting, shows a logo from shared preferences, a download or a local photo.jpg,
 * and wires the login and forgot-password buttons. It also resumes any lockout whose end time was
 * saved in the session. checkPassword counts failures, and on the third one showBlockScreen starts
 * a Timer whose MyTask counts down the shared blockSec each second until disableBlock restores the
 * form. WebServiceDownloadTask picks a merchant-info, project-parameter or logo download from mode
 * flags that the init methods set before it runs.
 */
package mpay.apps.mpayconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.gcm.GCMTokenService;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.mpaypro.entity.SystemSetting;
import mpay.apps.session.SessionManager;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;
import mpay.apps.xmlparser.MerchantInfoXMLParser;

public class LoginActivity extends Activity{

    /**
     * Seconds left in the current lockout. showBlockScreen and onCreate write it, and MyTask
     * decrements it on the Timer thread while the UI thread reads it for display.
     */
    int blockSec;
    /**
     * Drives MyTask while a lockout is shown. onDestroy cancels it, and onCreate cancels any
     * earlier one before resuming a saved lockout.
     */
    Timer timer=null;
    /**
     * Counts failed attempts, starting at 1. The OK handler in checkPassword raises it, and it
     * returns to 1 once a lockout begins.
     */
    int login_counter=1;
    ImageView imgLogo;
    Merchant merchantObj;
    TextView txtVersionInfo, txtMerchantDispName, tvCountdown;
    EditText txtPassEntered;
    Button btnLogin, btnForgotPass;
    Intent intentFP;
    /**
     * True between onPause and onResume. While it is true, showBlockScreen changes the views but
     * schedules no timer.
     */
    boolean isResume=false;
    LinearLayout countdownBox;
    AlertDialog.Builder alert;
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Filled by WebServiceDownloadTask on its background thread and read in onPostExecute. The
     * project-parameter branch also reads the merchant list left by an earlier merchant-info run.
     */
    ArrayList<Merchant> merchantArrayList;
    ArrayList<ProjectParams> projectParamArrayList;

    /**
     * isMerchantInfoDownload, isProjectParamDownload and downloadLogo choose the
     * WebServiceDownloadTask branch, checked in that order, so the first true flag wins. The init
     * methods must set them before the task executes.
     */
    boolean isProcessing=false, update, isMerchantInfoDownload, isProjectParamDownload, downloadLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The boolean resource R.bool.landscape decides which fixed orientation this screen uses.
        if(getResources().getBoolean(R.bool.landscape)){
            Log.i("","Landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        else{
            Log.i("","Portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        float density = getResources().getDisplayMetrics().density;
        int densityDPI = getResources().getDisplayMetrics().densityDpi;
        Log.e("LoginActivity", "density is = "+density + " densitydpi = "+ densityDPI);

        // An empty settings table gets one default row with a delete-log period of 15, so later
        // reads find a record.
        ArrayList<SystemSetting> systemSettingArrayList= new SystemSetting(getApplicationContext()).getAllSystemSetting();

        if(systemSettingArrayList.size() == 0){
            Log.e("LoginActivity", "NO System Setting record");
            SystemSetting systemSetting = new SystemSetting();
            systemSetting.setDelete_log_period(15);
            new SystemSetting(getApplicationContext()).addSystemSetting(systemSetting);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page_layout);
        findViewById(R.id.powerByLogo).setVisibility(View.GONE);

        txtVersionInfo = (TextView) findViewById(R.id.versionInfo);
        txtMerchantDispName = (TextView) findViewById(R.id.merchantDispName);
        txtPassEntered = (EditText) findViewById(R.id.passwordEntered);

        // Caps typed passwords at 16 characters.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(16);
        txtPassEntered.setFilters(fArray);

        tvCountdown = (TextView) findViewById(R.id.countdown);
        countdownBox = (LinearLayout) findViewById(R.id.countdownBox);
        btnLogin = (Button) findViewById(R.id.loginBtn);
        imgLogo = (ImageView) findViewById(R.id.logoImg);

        // With Util.isParcelpay set, the logo comes only from photo.jpg in external storage, and
        // only when that file exists.
        if(Util.isParcelpay) {
            final File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
            if (photo.exists()) {
                imgLogo.setImageURI(Uri.fromFile(photo));
            }
        }else {
            // Otherwise the logo cached in shared preferences wins, and a network download is
            // tried only when nothing is cached or the cache fails to decode.
            Bitmap mLogoBM = getLogoBitMap();

            if(mLogoBM == null){
                if(isNetworkConnected()){
                    Log.e("LoginActivity", "isNetworkConnected");

                    ArrayList<ProjectParams> projectParamArrayList = new ProjectParams(getApplicationContext()).getProjectParamsData();
                    // The download uses the logo URL of the first stored ProjectParams row.
                    new DownloadImageTask(imgLogo).execute(projectParamArrayList.get(0).getLogoUrl());
                    // Three seconds later, if the download has not yet set a drawable, photo.jpg
                    // is shown. A download finishing after that still replaces it in
                    // onPostExecute.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //there might be some delay to download the logo
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if(imgLogo.getDrawable()==null) {
                                        Log.e("LoginActivity","isGetDrawable null");
                                        final File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
                                        if (photo.exists()) {
                                            imgLogo.setImageURI(Uri.fromFile(photo));
                                        }
                                    }
                                }
                            }, 3000);
                        }
                    });
                }else {
                    Log.e("LoginActivity","no network");
                    final File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
                    if (photo.exists()) {
                        imgLogo.setImageURI(Uri.fromFile(photo));
                    }
                }
            }else{
                imgLogo.setImageBitmap(mLogoBM);
            }
        }

        // On a correct password a login session is created under the displayed merchant name, the
        // pending-login flag is cleared and the screen closes.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(checkPassword())
                {
                    SessionManager session = new SessionManager(getApplicationContext());
                    session.createLoginSession(txtMerchantDispName.getText().toString(),"");
                    Util.isLoginPending=false;
                    finish();
                }
            }
        });


        intentFP = new Intent(this, ForgetPasswordActivity.class);
        btnForgotPass = (Button) findViewById(R.id.forgotPassLink);

        btnForgotPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(intentFP);
            }
        });

        // When Util.isUrlScheme is set, the password step is skipped: a session is created and
        // finish() is called. finish() does not return early, so the rest of onCreate still runs.
        if(Util.isUrlScheme) {
            SessionManager session = new SessionManager(getApplicationContext());
            session.createLoginSession(txtMerchantDispName.getText().toString(),"");
            Util.isLoginPending=false;
            finish();
        }



        // Falls back to an empty Merchant when no record is stored, so setupControls has an object
        // to read.
        ArrayList<Merchant> merchantListArray = new Merchant(getApplicationContext()).getMerchantData();
        merchantObj = (merchantListArray.size() > 0) ? merchantListArray.get(0) : new Merchant();

        // The version and merchant name labels are filled only when at least one bank record
        // exists.
        ArrayList<Bank> bankArrayList= new Bank(getApplicationContext()).getBankNameData("");
        if(bankArrayList.size() > 0){
            setupControls();
        }

        // This pattern must match the one checkPassword uses when it saves the lockout end time,
        // or parse throws ParseException and the restore is skipped.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            // Resume a login block that is still running, if one was saved
            String count = new SessionManager(getApplicationContext()).getUserDetails().get("countdown");

            // The saved value is the lockout end time, and blockSec is its distance from now. An
            // end time 120 s ahead gives 120 and resumes the block. A past end time gives zero or
            // less, so the form keeps its layout and the stored value is left in place.
            if(count!=null&&count.length()>0){
                Log.i("","countdown is not null with date "+new SessionManager(getApplicationContext()).getUserDetails().get("countdown"));
                Date strDate = dateFormat.parse(new SessionManager(getApplicationContext()).getUserDetails().get("countdown"));
                Calendar nowDate = Calendar.getInstance();
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(strDate);
                nowDate.setTime(new Date());
                // The millisecond difference is cast to int first and then divided by 1000.
                blockSec=(int) (newDate.getTimeInMillis()-nowDate.getTimeInMillis()) / 1000;
                Log.i("","seconds is "+blockSec);
                if(blockSec>0) {
                    // Cancelling the earlier timer first keeps two MyTask instances from
                    // decrementing blockSec at the same time.
                    if(timer!=null){
                        Log.i("","timer is not null");
                        timer.cancel();
                        timer=null;
                    }
                    showBlockScreen(blockSec);
                }
            }else{
                Log.i("","countdown is null");
                // With no saved lockout, the form is made visible and the stored countdown is set
                // to null.
                disableBlock();
            }
        } catch (ParseException e1) {e1.printStackTrace();}

        // Starts GCMTokenService on every onCreate.
        Intent intent = new Intent(this, GCMTokenService.class);
        startService(intent);
    }

    public void onPause()
    {
        super.onPause();
        // Lets showBlockScreen, which runs its work through runOnUiThread, know the activity is
        // paused.
        isResume=true;
    }

    public void onResume()
    {
        super.onResume();
        isResume=false;

        // Repeats the bank check so the version and merchant labels refresh on each return to this
        // screen.
        ArrayList<Bank> bankArrayList= new Bank(getApplicationContext()).getBankNameData("");
        if(bankArrayList.size() > 0){
            setupControls();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if(alert!=null)alert.show().cancel();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so MyTask stops posting updates to this activity's views after it is
        // destroyed.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	// Back asks for confirmation to exit instead of leaving the login screen.
    	exitApp();
    }
    
    public void exitApp(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setMessage("Confirm to Exit?");

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		// Yes clears the in-memory current transaction objects, deletes stored current-transaction
		// items, logs the session out and resets the login and pending flags. It also sets
		// Util.isExit before finishing.
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
                Util.currentTranItems = null;
                Util.currentTranObj = null;
                Util.sglCurrentTranItems = null;
                new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");
				// Clear the session data
                new SessionManager(getApplicationContext()).logoutUser();
				Util.isLoggedIn = false;
				Util.isCheckedLogIn=false;
                Util.isExit=true;
                Util.isLoginPending=false;
				finish();
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						System.exit(0);
					}
				});
			}
		});

		alert.show();
    }

    public void setupControls()
    {
        // If the package lookup fails, versionName stays empty and the label reads just "Version
        // ".
        String versionName="";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            Log.e("LoginActivity","Version Name =" +versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        txtVersionInfo.setText("Version " + versionName);
        txtMerchantDispName.setText(merchantObj.getOpName());
    }

    /**
     * The merchant is reloaded from storage on each attempt, so a password saved after onCreate
     * ran is the one checked. The stored encrypted password and the typed text go to
     * PasswordEncryption.compareEncryptedData.
     */
    public boolean checkPassword(){
        ArrayList<Merchant> merchantListArray = new Merchant(getApplicationContext()).getMerchantData();
        merchantObj = (merchantListArray.size() > 0) ? merchantListArray.get(0) : new Merchant();

        if(PasswordEncryption.compareEncryptedData(merchantObj.getPassword(), txtPassEntered.getText().toString())){
            Util.isLoggedIn=true;
            return true;
        }else{
            // On a mismatch the method returns false straight away. Counting the attempt and any
            // lockout happen only when the user taps OK.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Login Failed");
            alert.setMessage("Invalid password entered");

            alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After three failed attempts, block login for five minutes
                    if(login_counter<3){
                        txtPassEntered.setText("");
                        txtPassEntered.requestFocus();
                        login_counter++;
                    }else{
                        // A 300-second block matches the five-minute end time saved below. Saving
                        // the end time lets onCreate resume the block if the activity is
                        // recreated.
                        showBlockScreen(300);
                        Date blockDate = new Date();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTime(blockDate);
                        newDate.add(Calendar.MINUTE, 5);
                        new SessionManager(getApplicationContext()).createCountdownSession(dateFormat.format(newDate.getTime()));
                        // Resetting to 1 means the user gets three more attempts after the block
                        // ends.
                        login_counter=1;
                        txtPassEntered.setText("");
                    }
                }
            });

            alert.show();

            return false;
        }
    }

    /**
     * Sets Util.isCountingDown, hides the name, password, forgot-password and login boxes, and
     * shows the countdown box. The text reads "Calculating time..." until MyTask's first tick, one
     * second after scheduling, followed by one tick per second.
     */
    private void showBlockScreen(final int sec){
        Util.isCountingDown=true;
        blockSec=sec;
        runOnUiThread(new Runnable() {
            public void run() {
                txtMerchantDispName.setVisibility(View.GONE);
                countdownBox.setVisibility(View.VISIBLE);
                findViewById(R.id.passwordBox).setVisibility(View.GONE);
                findViewById(R.id.forgotPassBox).setVisibility(View.GONE);
                findViewById(R.id.loginBox).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.welcomeText)).setText("Access blocked. Try again after");
                Log.i("","textview is "+tvCountdown);
                tvCountdown.setVisibility(View.VISIBLE);
                tvCountdown.setText("Calculating time...");
                if(!isResume){
                    Log.i("","not Resume");
                    timer = new Timer();
                    MyTask mt = new MyTask();
                    timer.schedule(mt, 1000, 1000);
                }
            }
        });
    }

    /**
     * Reverses showBlockScreen and stores a null countdown, so the next onCreate finds no lockout
     * to restore. MyTask calls it from the Timer thread, which is why the view changes go through
     * runOnUiThread.
     */
    private void disableBlock(){
        Util.isCountingDown=false;
        runOnUiThread(new Runnable() {
            public void run() {
                countdownBox.setVisibility(View.GONE);
                txtMerchantDispName.setVisibility(View.VISIBLE);
                findViewById(R.id.passwordBox).setVisibility(View.VISIBLE);
                findViewById(R.id.forgotPassBox).setVisibility(View.VISIBLE);
                findViewById(R.id.loginBox).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.welcomeText)).setText("Welcome, ");
                tvCountdown.setVisibility(View.GONE);
                new SessionManager(getApplicationContext()).createCountdownSession(null);
            }
        });
    }

    /**
     * Splits seconds into minutes and two-digit seconds, with minutes unpadded. For example, 125
     * gives minute 2 and second 5, shown as "2:05".
     */
    private String displayCountdown(int sec){

        int minute = sec / 60;
        int second = sec % 60;
        Log.i("","minute "+minute+" second "+second);

        return String.format("%s:%02d", minute, second);
    }

    /**
     * Runs on the Timer thread. Starting from 300, the first tick shows 299 ("4:59"), the 300th
     * tick shows "0:00", and the 301st finds blockSec at 0, cancels itself and calls disableBlock.
     */
    private class MyTask extends TimerTask {

        @Override
        public void run() {

            if (blockSec <= 0) {
                cancel();
                disableBlock();
            } else {
                --blockSec;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i("", "Display countdown " + blockSec);
                        tvCountdown.setText(displayCountdown(blockSec));
                    }
                });
            }
        }

    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports connected whenever an active network exists, without testing whether the server
        // can be reached.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Keeps the logo as a Base64 PNG together with its URL in the "logoBitMap" preferences file.
     * apply() writes in the background. getLogoBitMap reads only the image, not the URL.
     */
    public void setLogoBitMap(String logoURL, Bitmap logoBitMap){
        String logoBMInString = BitMapToString(logoBitMap);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("logoBitMap", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("logoURL", logoURL);
        editor.putString("logoBM", logoBMInString);
        editor.apply();
    }

    /**
     * Returns null when nothing is cached or the cached text fails to decode.
     */
    public Bitmap getLogoBitMap(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences( "logoBitMap", Context.MODE_PRIVATE);

        String logoBMInString = prefs.getString("logoBM", "");

        Bitmap logoBM = null;

        if(!logoBMInString.equals(""))
            logoBM = StringToBitMap(logoBMInString);

        return logoBM;
    }

    public String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        byte [] b=baos.toByteArray();
        String temp= Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, which the catch turns into
     * null. decodeByteArray itself returns null for bytes that are not an image.
     */
    public Bitmap StringToBitMap(String encodedString){
        try{
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        }catch(Exception e){
            e.getMessage();
            return null;
        }
    }

    /**
     * Each default EMV configuration URL is inserted only when nothing is stored under its name,
     * so existing values are kept.
     */
    public void CustomUrlChecking(){
        String emvConfigURL = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.emvConfigURL);
        if(emvConfigURL == null || emvConfigURL.equals("")){
            CustomUrl customUrl = new CustomUrl();
            customUrl.setUrlName("emvConfigURL");
            customUrl.setUrlLink("https://gateway.example/mdex2/emvconfigDL/");
            new CustomUrl(getApplicationContext()).addCustomUrl(customUrl);
        }

        String emvConfigValidateURL = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.emvConfigValidateURL);
        if(emvConfigValidateURL == null || emvConfigValidateURL.equals("")){
            CustomUrl customUrl = new CustomUrl();
            customUrl.setUrlName("emvConfigValidateURL");
            customUrl.setUrlLink("https://gateway.example/mdex2/api/emvconfig/getEMVConfVersion");
            new CustomUrl(getApplicationContext()).addCustomUrl(customUrl);
        }
    }

    /**
     * Performs one download chosen by the mode flags, stores the result in the activity fields on
     * the background thread, then acts on it in onPostExecute on the UI thread.
     */
    private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urlString) {

            Log.i("", urlString[0]);


            // send request to service
            if(isMerchantInfoDownload){
                merchantArrayList = new ArrayList<Merchant>();
                // Falls back to the first stored merchant when merchantObj is null. The merchant's
                // terminal ID is sent with the download request.
                if (merchantObj == null) {
                    merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();
                    if (merchantArrayList != null && merchantArrayList.size() > 0) {
                        merchantObj = merchantArrayList.get(0);
                    }
                }
                merchantArrayList = WebServiceManager.downloadMerchantInfo(urlString[0], merchantObj.getTerminalId());
            }else if(isProjectParamDownload){
                projectParamArrayList = new ArrayList<ProjectParams>();
                projectParamArrayList = WebServiceManager.downloadProjectParams(urlString[0]);
            }else if(downloadLogo){
                downloadLogo = true;
                // This branch uses the logo URL from projectParamArrayList, so a project-parameter
                // download must have filled that list first.
                byte[] imageByte = WebServiceManager.downloadLogo(projectParamArrayList.get(0).getLogoUrl());
                if(imageByte != null){
                    // Writes to photo.jpg, the same file the logo fallbacks in onCreate and
                    // DownloadImageTask read.
                    saveImageToDirectory(imageByte);
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {

            if(isMerchantInfoDownload){
                if(merchantArrayList.size() > 0){
                    Log.i("", "merchant info download successful");
                }else{
                    Log.i("", "merchant info download failed");
                }
            }else if(isProjectParamDownload){
                // Merchant and project data are replaced only when both downloads returned rows.
                // The new merchant keeps the local currency name, currency number and password
                // before the stored merchant, custom URLs, project parameters and kernel config
                // are wiped and rewritten. The URL and kernel data come from
                // MerchantInfoXMLParser's static results, so the parse must have run during the
                // downloads.
                if(projectParamArrayList.size() > 0){
                    if(merchantArrayList.size() > 0){
                        Merchant newMerchantObj = merchantArrayList.get(0);
                        newMerchantObj.setCurrencyName(merchantObj.getCurrencyName());
                        newMerchantObj.setCurrencyNum(merchantObj.getCurrencyNum());
                        newMerchantObj.setPassword(merchantObj.getPassword());
                        new Merchant(getApplicationContext()).deleteAllMerchantData();
                        new Merchant(getApplicationContext()).addMerchantData(newMerchantObj);

                        new CustomUrl(getApplicationContext()).deleteAllCustomUrl();
                        new ProjectParams(getApplicationContext()).deleteAllProjectParamsData();
                        new ProjectParams(getApplicationContext()).addProjectParamsData(projectParamArrayList.get(0));

                        ArrayList<CustomUrl> customUrlArray = new ArrayList<CustomUrl>();
                        customUrlArray = MerchantInfoXMLParser.getCustomUrlData();
                        CustomUrl customUrlObj = new CustomUrl(getApplicationContext());
                        for(int i = 0; i < customUrlArray.size(); i++){
                            customUrlObj.addCustomUrl(customUrlArray.get(i));
                        }

                        new KernelConfig(getApplicationContext()).deleteAllConfigData();
                        new KernelConfig(getApplicationContext()).addKernelData(MerchantInfoXMLParser.getConfigData().get(0));
                        setupControls();
                        Log.i("", "project param download successful");
                    }else{
                        // isProcessing is cleared here and in the logo branch. Other outcomes
                        // leave it as it was.
                        isProcessing = false;
                    }

                }else{
                    Log.i("", "project param download failed");
                }
            }else if(downloadLogo){
                Log.e("LoginActivity","Download logo download success");
                isProcessing = false;
            }

        }
    }

    /**
     * Sets merchant-info mode and isProcessing but starts no task. It only refreshes the labels
     * when a merchant-info URL is stored.
     */
    private void initMerchantDownload(){
        Log.e("Login Activity", "initMerchantDownload");
        isProcessing = true;
        isMerchantInfoDownload = true;
        isProjectParamDownload = false;
        downloadLogo = false;
        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.merchantInfoURL);
        if(urlString.isEmpty()){
            Log.e("LoginActivity","Merchant download failed");
        }else{
            setupControls();
        }
    }

    /**
     * Leaves downloadLogo as it is, but the branch order in doInBackground still runs the
     * project-parameter download first. Nothing runs when no activation URL is stored.
     */
    private void initProjectParamDownload(){
        isMerchantInfoDownload = false;
        isProjectParamDownload = true;
        String urlString = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.activationURL);
        if(urlString.isEmpty()){
            Log.e("LoginActivity","Project Param download failed");
        }else{
            new LoginActivity.WebServiceDownloadTask().execute(urlString);
        }
    }

    /**
     * Only selects logo mode. A task started after this call downloads the logo.
     */
    private void initDownloadLogo(){
        isMerchantInfoDownload = false;
        isProjectParamDownload = false;
        downloadLogo = true;
    }

    /**
     * Fetches the logo from a URL in the background. On success it caches the image in preferences
     * and shows it; otherwise it falls back to photo.jpg.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imgLogo;
        String url;

        public DownloadImageTask(ImageView imgLogo) {
            this.imgLogo = imgLogo;
        }

        protected Bitmap doInBackground(String... urls) {
            url = urls[0];
            Log.e("LOGO URL",url);
            Bitmap myBitMap = null;
            try {
                // An UnknownHostException, for example when offline, is caught first and quietly
                // leaves the result null. The finally block closes the stream even if decoding
                // throws.
                InputStream in = new URL(url).openStream();
                try {
                    myBitMap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (UnknownHostException e) {

            } catch (MalformedURLException mue) {
                Log.e("Error", mue.getMessage());
                mue.printStackTrace();
                myBitMap = null;
            } catch (IOException ioe) {
                Log.e("Error", ioe.getMessage());
                ioe.printStackTrace();
                myBitMap = null;
            }
            return myBitMap;
        }

        protected void onPostExecute(Bitmap result) {
            if(result != null){
                setLogoBitMap(url, result);
                imgLogo.setImageBitmap(result);
            }else{
                final File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
                if (photo.exists()) {
                    imgLogo.setImageURI(Uri.fromFile(photo));
                }
            }
        }
    }



    /**
     * Replaces photo.jpg at the external storage root with the downloaded bytes, deleting any
     * earlier file first. Write failures are only printed, so a partial or missing file is
     * possible.
     */
    private void saveImageToDirectory(byte[] imageByte){
        //Save Image to Folder
        Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );
        final File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");

        if (photo.exists()) {
            photo.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(photo.getPath());
            try {
                out.write(imageByte);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Answers a URL-scheme status query for a stored transaction and sends the result back to the
 * calling app by opening a response URI. onCreate fixes the orientation, then setupView starts a
 * loading animation and runs checkTran, which looks up transactions by the reference in
 * Util.urlSchemeRequest. A found transaction with response code "XX" goes to TransactionDetail for
 * a status check, and onActivityResult repeats the lookup and replies when that screen returns.
 * Any other found transaction, or no transaction, is answered at once. Each reply goes through
 * sendResponse and clears Util.isUrlScheme before the activity finishes, and tranObj holds the
 * transaction being reported.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

public class TranStatus extends Activity
{

    /**
     * Request code sent with the TransactionDetail launch and matched in onActivityResult, so only
     * that result triggers the second lookup.
     */
    private final static int REQUEST_CODE_CHECK_STATUS = 1;
    /**
     * The transaction reported to the caller: a blank placeholder from resetTran until a lookup
     * finds a row, then the first row found.
     */
    private MasterTrans tranObj;
    ImageView loading;
    /**
     * Delays the start of the animation; it is kept in a field so onDestroy can cancel a task that
     * is still pending.
     */
    Timer animationTimer;
    private static final String TAG = TranStatus.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The orientation comes from a boolean resource and is requested before super.onCreate and
        // setContentView, so the layout is inflated for the locked orientation.
        if (getResources().getBoolean(R.bool.landscape)) {
            // only for landscape mode:

            Log.i("","Landscape");
            //Manage the screen orientation
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // only for portrait mode:
            Log.i("","Portrait");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_status_layout);

        ActionBar actionBar = getActionBar();
        // The back arrow is turned on here, but startAnimation turns it off again on the UI
        // thread, so no back arrow shows while the check runs.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setupView can call finish() from inside onCreate when the answer is known at once, so
        // the activity closes without staying on screen.
        setupView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        if (animationTimer != null) {
            // Cancelling drops a MyAnimationRoutine that has not run yet, so it never touches the
            // views of a destroyed activity.
            animationTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the only selectable item is the action bar home button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home sends the cancel response to the caller's x-cancel URI and then closes. True is
            // returned for every item.
            case android.R.id.home:
                this.cancelClick();
                this.finish();
            default:
                break;
        }
        return true;
    }

    /**
     * Replaces tranObj with a fresh MasterTrans whose text fields are empty, whose amounts are
     * 0.0, and whose response code and message are those of INVALID_TRAN. The failure branches of
     * checkTran send this placeholder, so the caller gets an invalid-transaction answer with no
     * leftover data.
     */
    public void resetTran()
    {
        tranObj = null;
        tranObj = new MasterTrans(getApplicationContext());
        tranObj.setAc("");
        tranObj.setAid("");
        tranObj.setAmount(0.0);
        tranObj.setAmountOther(0.0);
        tranObj.setCashBack(0.0);
        tranObj.setAppLabel("");
        tranObj.setAuthCode("");
        tranObj.setBankStatus("");
        tranObj.setBankStatusInfo("");
        tranObj.setBatch("");
        tranObj.setBmid("");
        tranObj.setBtid("");
        tranObj.setCardName("");
        tranObj.setCardType("");
        tranObj.setChecksum("");
        tranObj.setConfigName("");
        tranObj.setCustomerName("");
        tranObj.setIsr("");
        tranObj.setKernelVersion("");
        tranObj.setMaskedCardNo("");
        tranObj.setMerchantId("");
        tranObj.setmTrxId("");
        tranObj.setOrderId("");
        tranObj.setOriginId("");
        tranObj.setProtocol("");
        tranObj.setReadMode("");
        tranObj.setReceiptEmail("");
        tranObj.setReference("");
        tranObj.setReference("");
        tranObj.setRefNo("");
        // Two separate ResponseCode lookups of the same type supply the code and the message.
        tranObj.setResponseCode(new ResponseCode().getResponse(ResponseCode.ResponseCodeType.INVALID_TRAN).getResponseCode());
        tranObj.setResponseMessage(new ResponseCode().getResponse(ResponseCode.ResponseCodeType.INVALID_TRAN).getResponseMsg());
        tranObj.setRrn("");
        tranObj.setSignLocation("");
        tranObj.setSubType("");
        tranObj.setTerminalId("");
        tranObj.setTraceNo("");
        tranObj.setTranId("");
        tranObj.setTranType("");
        tranObj.setTsi("");
        tranObj.setTvr("");
        tranObj.setSpecialparam("");
    }

    public void setupView() {
        // loading must be set before startAnimation, because its runnable reads the field.
        loading = (ImageView) findViewById(R.id.loading_image);
        startAnimation();
        // checkTran runs while the animation is only scheduled, so the immediate-reply paths can
        // finish before the animation starts.
        checkTran();
    }

    public void checkTran(){


        Log.i("transtatus","check tran");
        UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
        // Looks up transactions by the reference from the incoming URL-scheme request. When
        // several rows match, only the first is used.
        ArrayList<MasterTrans> tranArray = new MasterTrans(this.getApplicationContext()).getTransactionWithReference(Util.urlSchemeRequest.getReference());

        // The reset comes after the lookup so the failure branches below send the blank
        // INVALID_TRAN placeholder.
        this.resetTran();

        if (tranArray!= null){

            if (tranArray.size() > 0)
            {

                Log.i("transtatus","got log");
                tranObj = tranArray.get(0);
                Log.i(TAG, "checkTran: "+ tranObj.toString());

                // "XX" is treated as pending, as the log text says. TransactionDetail checks the
                // status, given the trace number and checkStatus set to true, and the reply waits
                // for onActivityResult. This branch neither replies nor finishes.
                if ((tranObj.getResponseCode().equals("XX"))){

                    Log.i("transtatus","QR Pending Response");
                    Intent trns_intent = new Intent(this, TransactionDetail.class);
                    trns_intent.putExtra("traceNo", tranObj.getTraceNo());
                    trns_intent.putExtra("checkStatus", true);
                    startActivityForResult(trns_intent, REQUEST_CODE_CHECK_STATUS);


                }
                else {

                    // A settled transaction is reported as VALID_TRAN to the caller's x-success
                    // URI. Clearing Util.isUrlScheme afterwards marks the URL-scheme request as
                    // handled.
                    Uri responseUri = respFormat.sendUrlResponseForTranStatus(tranObj, ResponseCode.ResponseCodeType.VALID_TRAN, Util.urlSchemeRequest.getXSuccess());
                    this.sendResponse(responseUri);
                    Util.isUrlScheme = false;
                    finish();
                }

            }
            else
            {
                Log.i("transtatus","no log");
                // An empty list and a null list get the same answer: the placeholder tranObj as
                // INVALID_TRAN, sent to x-failure.
                Uri responseUri = respFormat.sendUrlResponseForTranStatus(tranObj, ResponseCode.ResponseCodeType.INVALID_TRAN,Util.urlSchemeRequest.getXFailure());
                this.sendResponse(responseUri);
                Util.isUrlScheme = false;
                finish();
            }
        }
        else
        {
            Log.i("transtatus","log null");
        Uri responseUri = respFormat.sendUrlResponseForTranStatus(tranObj, ResponseCode.ResponseCodeType.INVALID_TRAN,Util.urlSchemeRequest.getXFailure());
        this.sendResponse(responseUri);
            Util.isUrlScheme = false;
            finish();
        }






    }

    /**
     * Runs when TransactionDetail returns, whatever its resultCode. The transaction is read from
     * storage again so the reply carries any status written meanwhile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHECK_STATUS)
        {

            Log.i(TAG, "onActivityResult:  testing di sini");
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            Uri responseUri;
            ArrayList<MasterTrans> tranArray = new MasterTrans(this.getApplicationContext()).getTransactionWithReference(Util.urlSchemeRequest.getReference());

            this.resetTran();

            if (tranArray==null)
            {
                Log.i(TAG, "onActivityResult: tranArray == null");
            }
            else {
                Log.i(TAG, "onActivityResult: tranArray size" +tranArray.size());
            }

            // Only a non-empty lookup replies and finishes. With no rows, the activity stays open
            // on the loading view.
            if (tranArray!= null && tranArray.size() > 0) {


                tranObj = tranArray.get(0);
                Log.i(TAG, "onClick: updtate master transa "+ tranObj.toString());
                responseUri = respFormat.sendUrlResponseForTranStatus(tranObj, ResponseCode.ResponseCodeType.VALID_TRAN, Util.urlSchemeRequest.getXSuccess());
                Log.i(TAG, "onClick: updtate master transa "+ responseUri.toString());
                this.sendResponse(responseUri);
                Util.isUrlScheme = false;
                finish();
            }
        }
        
    }

    /**
     * Replies to the caller's x-cancel URI with no transaction data. The caller finishes the
     * activity afterwards.
     */
    public void cancelClick(){

        UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
        Uri responseUri = respFormat.sendUrlResponseForTranStatusCancel(Util.urlSchemeRequest.getXCancel());
        this.sendResponse(responseUri);
        Util.isUrlScheme = false;
    }

    /**
     * Hands the response URI to whichever app handles it, through an ACTION_VIEW intent with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void sendResponse(Uri responseUri) {
        try {
            Log.i("", responseUri.toString());
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(TranStatus.this);
            alert.setTitle("Receiver Not Found");
            alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();



       }

    }

    /**
     * Posts to the UI thread because it changes views. It hides the action bar home controls, sets
     * the frame animation as the background of loading, then schedules MyAnimationRoutine to run
     * 500 ms later, after onCreate has returned.
     */
    public void startAnimation(){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                TranStatus.this.getActionBar().setDisplayHomeAsUpEnabled(false); // disable title back button
                TranStatus.this.getActionBar().setDisplayShowHomeEnabled(false);

                // The image is cleared so only the animated background shows.
                TranStatus.this.loading.setImageDrawable(null);
                TranStatus.this.loading.setBackgroundResource(R.anim.loading_animation);


                animationTimer = new Timer();
                MyAnimationRoutine animationTask = new MyAnimationRoutine();
                animationTimer.schedule(animationTask, 500);
            }

        });
    }

    /**
     * Starts the background AnimationDrawable of the loading image. It runs on the Timer thread,
     * so it only reads the view there and posts start() back to the UI thread. The null check
     * covers a view whose getBackground returns nothing.
     */
    class MyAnimationRoutine extends TimerTask {

        @Override
        public void run() {
            AnimationDrawable frameAnimation = new AnimationDrawable();

            ImageView img = (ImageView)findViewById(R.id.loading_image);
            frameAnimation = (AnimationDrawable) img.getBackground();

            if (frameAnimation != null) {
                final AnimationDrawable anim = frameAnimation;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        anim.start();
                    }
                });
            }


        }}


}

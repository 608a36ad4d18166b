/*
 * Waits for a card on two readers at once: an MSR read through MSRFunction and an RF card reader
 * opened through ActionManager. A successful MSR read, or card text arriving on wizarHandler as
 * message 99, leads to successProcessing. That method forwards the card data and the TransType
 * extra to the next activity and finishes. After each message 99 the RF reader is closed and
 * reopened a second later while the activity stays open. An MSR failure offers a retry dialog
 * unless the user has already backed out, and onDestroy stops both readers.
 */
package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meltatia.apidemo.function.ActionCallbackImpl;
import com.meltatia.apidemo.manager.ActionContainerImpl;
import com.meltatia.datatype.MSRTrackData;
import com.meltatia.function.MSRCallBack;
import com.meltatia.function.MSRFunction;
import com.meltatia.mvc.base.ActionManager;

import java.util.HashMap;
import java.util.Map;

import mpay.apps.mpayconnect.R;

public class CardRedeemProcessing extends Activity {

    private static final String TAG = CardRedeemProcessing.class.getSimpleName();
    private String transType;
    /**
     * Passed as the timeout to every MSRFunction.startCardReading call, including retries.
     */
    private int Timeout = 20000;
    /**
     * Cleared by onBackPressed so that an MSR failure reported after the user leaves does not open
     * the retry dialog.
     */
    boolean isProcessing = true;
    private String track2;
    String card_no = null;
    AnimationDrawable cardAnimation;
    TextView tvPresentCard;
    ImageView imgProcessing;
    AlertDialog.Builder builder;
    public Context mContext;
    /**
     * host, wizarHandler and callback are public and static, so they outlive the instance.
     * onDestroy clears them only while host still refers to this instance.
     */
    public static Handler wizarHandler;
    public static Activity host;
    protected Context context;
    Map<String, Object> param;
    public static ActionCallbackImpl callback;
    Runnable RFActionRunnable;
    Toast toastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_card_redeem_processing);


        // The action container is set up before the first doSubmit, which is made at the end of
        // onCreate.
        ActionManager.initActionContainer(new ActionContainerImpl(this, "WIZARPOS", getString(R.string.FUNCTION_LIST)));
        host = this;
        context = this;
        param = new HashMap<>();
        param.put("host", host);
        // Messages from RF card actions reach handlerCallback through this handler, which callback
        // is built around.
        wizarHandler = new Handler(handlerCallback);
        callback = new ActionCallbackImpl(wizarHandler);

        // Kept in a field so that onDestroy can remove a pending delayed reopen posted after
        // message 99.
        RFActionRunnable = new Runnable() {
            @Override
            public void run() {
                ActionManager.doSubmit("RFCardAction/open", context, param, callback);
            }
        };

        imgProcessing = (ImageView)findViewById(R.id.imgProcessing);
        imgProcessing.setBackgroundResource(R.drawable.swipe_mpay_animation);
        // The AnimationDrawable is read back from the background set on the line above, so these
        // two lines must stay in this order.
        cardAnimation = (AnimationDrawable)imgProcessing.getBackground();

        tvPresentCard = (TextView)findViewById(R.id.tvPresentCard1);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before either reader can succeed, since successProcessing branches on
        // transType.
        setupValue();

        // Opens the RF reader, and startProcess then starts the MSR read, so both readers wait for
        // a card at the same time.
        ActionManager.doSubmit("RFCardAction/open", context, param, callback);

        startProcess();
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Codes 1 to 6 and unknown codes are only logged. Only 99 acts on card data.
            switch(msg.what) {
                case 1:
                    Log.e("handlerCallBack","log");
                    break;
                case 2:
                    Log.e("handlerCallBack","log success = "+msg.obj);
                    break;
                case 3:
                    Log.e("handlerCallBack","log failed");
                    break;
                case 4:
                    Log.e(TAG, "IMG_VISIBLE");
                    break;
                case 5:
                    Log.e(TAG, "IMG_INVISIBLE");
                    break;
                case 6:
                    Log.e(TAG, "IMG_SHOW");
                    break;
                case 99:
                    Log.e("handlerCallBack","NFC");
                    Log.e("NFC","card data received");
                    // Skips result handling once the activity is destroyed. msg.obj must be
                    // non-null here because toString is called on it.
                    if(!isDestroyed()) {
                        // Passes 0 as the number because a non-null string always takes the string
                        // path.
                        cardScanningResultProcessing(0,msg.obj.toString());
                    }
                    // Close the RF reader and reopen it after a second, unless the screen is closing.
                    ActionManager.doSubmit("RFCardAction/close",context,param,callback);
                    // The reopen is queued on wizarHandler and removed in onDestroy. For example,
                    // a card read at t=0 reopens the reader at t=1000 ms.
                    if (!isFinishing() && !isDestroyed()) {
                        wizarHandler.postDelayed(RFActionRunnable, 1000);
                    }
                    break;
                default:
                    Log.e("handlerCallBack","default");
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    };

    public void setupValue()
    {
        transType = getIntent().getStringExtra("TransType");
    }

    public void startProcess()
    {
        Log.i(TAG, "Before animation");
        cardAnimation.start();
        Log.i(TAG, "After animation");

            // Each attempt reports once. Success forwards the card, and failure may offer a retry
            // that calls startProcess again.
            MSRFunction.startCardReading(Timeout, new MSRCallBack() {
                @Override
                public void onCompleted(boolean success, MSRTrackData msrTrackData) {
                    if (success){
                        Log.i(TAG, "MSR Track 1 read");
                        Log.i(TAG, "MSR Track 2 read");
                        // track2 is stored before successProcessing, which sends it as the
                        // ScanResult extra.
                        track2 = msrTrackData.getTrack2();
                        Log.i(TAG, "MSR Track 3 read");

                        cardAnimation.stop();

                        // UI changes from the reader callback are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvPresentCard.setText("Card Detected");
                                imgProcessing.setBackgroundResource(R.drawable.transaction_successful_icon);

                                successProcessing();
                            }
                        });

                    }
                    else{
                        // With isProcessing false the failure is ignored: no text change and no
                        // dialog.
                        if(isProcessing) {
                            Log.i(TAG, "MSR FAILED");
                            cardAnimation.stop();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvPresentCard.setText("Card Detect Fail");
                                    imgProcessing.setVisibility(View.GONE);

                                    // The Material alert theme is only requested on API 21 and
                                    // above.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(mContext);
                                    }

                                    builder.setTitle("Card Detect Failed")
                                            .setMessage("Do you want to swipe again?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    tvPresentCard.setText("Please Present Card");
                                                    imgProcessing.setVisibility(View.VISIBLE);
                                                    // Retry restarts the animation and a fresh MSR read
                                                    // with the same Timeout. The RF reader is left as it
                                                    // is.
                                                    startProcess();
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Declining finishes the activity, and onDestroy
                                                    // then stops the MSR read and closes the RF reader.
                                                    finish();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            });
                        }
                    }
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.

                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so unhandled items are also reported as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Set before finish so that a late MSR failure callback stays silent.
        isProcessing = false;
        finish();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both readers are stopped on every destroy, whether or not this instance still owns the
        // static fields.
        MSRFunction.stopMSRReading();

        ActionManager.doSubmit("RFCardAction/close",context,param,callback);

        // If a newer instance has already replaced host, its handler and callback are left in
        // place.
        if (host == this) {
            wizarHandler.removeCallbacks(RFActionRunnable);
            host = null;
            wizarHandler = null;
            callback = null;
        }
    }

    public void successProcessing()
    {
        cardAnimation.stop();
        tvPresentCard.setText("Card Detected");
        imgProcessing.setBackgroundResource(R.drawable.transaction_successful_icon);

        // Both check-balance types go to CheckBalanceActivity, and any other type goes to
        // LoyaltyGiftProcessing. All three branches send activity "cardRedeem", TransType, and
        // track2 as ScanResult, then finish this screen.
        if(transType.equals("loyaltycheckbal"))
        {

            Intent intent = new Intent(this,CheckBalanceActivity.class);
            intent.putExtra("activity","cardRedeem");
            intent.putExtra("TransType",transType);
            intent.putExtra("ScanResult",track2);
            startActivity(intent);
            finish();
        }
        else if(transType.equals("giftcheckbal"))
        {
            Intent intent = new Intent(this,CheckBalanceActivity.class);
            intent.putExtra("activity","cardRedeem");
            intent.putExtra("TransType",transType);
            intent.putExtra("ScanResult",track2);
            startActivity(intent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this,LoyaltyGiftProcessing.class);
            intent.putExtra("activity","cardRedeem");
            intent.putExtra("TransType",transType);
            intent.putExtra("ScanResult",track2);
            startActivity(intent);
            finish();
        }
    }

    /**
     * "CardError" (trimmed, any case) only shows a toast. Any other string is trimmed into card_no
     * and track2 and forwarded at once. A null string only turns number into decimal text, without
     * forwarding.
     */
    public void cardScanningResultProcessing(@Nullable long number, @Nullable String numberStr)
    {
        if (numberStr != null && numberStr.trim().equalsIgnoreCase("CardError")) {
            // Cancels the previous toast so that a repeated error replaces it instead of queuing
            // behind it.
            if (toastMessage != null) {
                toastMessage.cancel();
            }
            toastMessage = Toast.makeText(getApplicationContext(), "Card scan error. Please try again.", Toast.LENGTH_LONG);
            toastMessage.show();
        } else {
            if (numberStr != null) {
                //card data is string
                card_no = numberStr.trim();
                track2 = card_no;
                toastMessage = Toast.makeText(getApplicationContext(), "Card No = " + card_no, Toast.LENGTH_LONG);
                toastMessage.show();
                successProcessing();
            } else {
                //card data is long number
                card_no = Long.toString(number);
            }

            // Formatting happens after successProcessing, so only card_no changes. track2 keeps
            // the unformatted text that was already forwarded.
            if (card_no.length() >= 16) {
                card_no = formatCardNo(card_no);
            }
        }
    }

    // Formats the first 16 digits as four dash-separated groups of four.
    private String formatCardNo(String card_no) {
        // Requires at least 16 characters, which the only caller checks. Characters after the 16th
        // are dropped; for example, 1234567890123456789 gives 1234-5678-9012-3456.
        String formattedCardNo = "";
        String[] splitedCardNo = new String[4];
        int count = 0;
        // Both branches build the same result. This one cuts the input to 16 characters first,
        // while the other reads an input of exactly 16 characters directly.
        if (card_no.length() > 16) {
            String s = card_no.substring(0, 16);
            for (int i = 0; i < 16; i += 4) {
                splitedCardNo[count] = s.substring(i, i + 4);
                // The first group is taken as is and each later group is joined with a dash,
                // giving three dashes in all.
                if (count > 0) {
                    formattedCardNo = formattedCardNo + "-" + splitedCardNo[count];
                } else {
                    formattedCardNo = splitedCardNo[count];
                }
                count++;
            }
        } else {
            for (int i = 0; i < 16; i += 4) {
                splitedCardNo[count] = card_no.substring(i, i + 4);
                if (count > 0) {
                    formattedCardNo = formattedCardNo + "-" + splitedCardNo[count];
                } else {
                    formattedCardNo = splitedCardNo[count];
                }
                count++;
            }

        }
        return formattedCardNo;
    }
}

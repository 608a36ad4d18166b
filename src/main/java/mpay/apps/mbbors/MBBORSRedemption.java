/*
 * Shows the MBB ORS redemption menu, hides any of the five buttons whose bank flag does not end in
 * "Y", and sends each choice onward. Instant, point and value redemption open the numpad screen
 * straight away, each with its own subTranType. Gift code and hot deal first show a dialog built
 * from one shared set of labels and fields, check the code and quantity, and then start the
 * processing or numpad screen. Bluetooth messages from the shared Connection arrive on btHandler,
 * which feeds payloads to a static DataSync and also posts data packets to EventBus on a
 * background thread. onCreate must wire the connection and call initView before any button is
 * used.
 */
package mpay.apps.mbbors;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import de.greenrobot.event.EventBus;

import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.Utility;
import mpay.apps.loyaltygiftcard.numpadActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.util.Util;

/**
 * Serves as the click listener for the menu buttons; onClick picks the action by view id.
 */
public class MBBORSRedemption extends Activity implements View.OnClickListener{

    /**
     * The menu buttons are looked up in initView, and each one is hidden there when its bank flag
     * is off.
     */
    private Button btnInstantReward,btnPointRedemption,btnValueRedemption,btnGiftCodeRedemption,btnHotDealRedemption;
    private String tranType;
    /**
     * Holds the last dialog kept for dismissal, either the hot deal dialog or the "Not Supported"
     * notice; onOptionsItemSelected dismisses it before showing a new notice.
     */
    private AlertDialog alert;
    /**
     * These labels are created in code by initView rather than taken from the layout, and each
     * dialog moves them into its own container; the text of titleTV and codeTV is rewritten for
     * each dialog.
     */
    private TextView titleTV,codeTV,quantityTV;
    /**
     * Input fields shared by both dialogs; the filters set in initView limit codeET to 9
     * characters and quantityET to 2, and both fields are cleared whenever a dialog button is
     * pressed.
     */
    private EditText quantityET,codeET;
    /**
     * Read when the class loads, and again from Util.connection in onCreate.
     */
    private static Connection mConnection  =  mpay.apps.util.Util.connection;
    /**
     * The log tag is the class name of MBBORSProcessing, so entries from this screen carry that
     * name.
     */
    private static final String TAG = MBBORSProcessing.class.getName();
    /**
     * Static receiver shared across instances; dispatchMessages pushes each incoming payload into
     * it, and pushes null when a send fails.
     */
    private static DataSync dataSync = new DataSync();
    /**
     * Static flag: the first failed check in a dialog press sets it true so that later checks in
     * the same press stay silent, and it is reset to false each time a dialog opens.
     */
    private static boolean inputRejected = false;
    /**
     * Key slot is "59" by default; onCreate switches it to "5A" when either production flag is
     * set.
     */
    private String keyslot = "59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the shared connection again here, since it may have been set or replaced after the
        // class loaded.
        mConnection = mpay.apps.util.Util.connection;

        // A boolean resource fixes the orientation, so the screen does not follow device rotation.
        if (getResources().getBoolean(R.bool.landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Requires a theme with an action bar; the up arrow enabled here is handled in
        // onOptionsItemSelected as a back press.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("MBB ORS");
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_mbborsredemption);

        // Routes Bluetooth callbacks to this screen's btHandler and context; with no connection
        // the menu still works but receives no device messages.
        if(mConnection !=null){
            mConnection.setHandler(btHandler);
            mConnection.setContext(this);
        }

        // Either flag alone selects "5A", and both checks set the same value, so their order does
        // not matter.
        if (Util.isEMVProduction){
            keyslot = "5A";
        }

        if(Util.isProduction){
            keyslot = "5A";
        }

        // Must run after setContentView, because initView finds the buttons by id in that layout.
        initView();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Instant, point and value redemption go straight to the numpad screen and differ only in
        // subTranType; gift code and hot deal collect a code and a quantity first.
        switch(v.getId()){
            case R.id.btn_instantReward:
                intent = new Intent(this, numpadActivity.class);
                intent.putExtra("tranType", "mbbors");
                intent.putExtra("subTranType", "01");
                startActivity(intent);
                break;

            case R.id.btn_pointRedemption:
                intent = new Intent(this, numpadActivity.class);
                intent.putExtra("tranType", "mbbors");
                intent.putExtra("subTranType", "12");
                startActivity(intent);
                break;
            case R.id.btn_valueRedemption:
                intent = new Intent(this, numpadActivity.class);
                intent.putExtra("tranType", "mbbors");
                intent.putExtra("subTranType", "22");
                startActivity(intent);
                break;
            case R.id.btn_giftCodeRedemption:
                // Rewrites the shared labels for this dialog and clears any rejection left from an
                // earlier attempt.
                titleTV.setText("Gift Code Redemption");
                codeTV.setText("Gift Code");
                inputRejected = false;

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                // The labels and fields belong to this screen and are shared by both dialogs. A view
                // can have only one parent, so every button of the dialog ends with removeAllViews
                // to free them for the next dialog's layout.
                layout.addView(titleTV);
                layout.addView(codeTV);
                layout.addView(codeET);
                layout.addView(quantityTV);
                layout.addView(quantityET);

                AlertDialog.Builder codeAlert = new AlertDialog.Builder(this);
                codeAlert.setView(layout);
                // The dialog cannot be cancelled, so it closes only through CONTINUE or Cancel,
                // and each of them releases the shared views.
                codeAlert.setCancelable(false);

                codeAlert.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogA, int which) {
                        String codeText = codeET.getText().toString();
                        String quantityText = quantityET.getText().toString();
                        // Stays 0 when the quantity is empty or not a number; for example, "-"
                        // alone makes parseDouble throw, and the zero check then reports it.
                        double quantity = 0;
                        // Checks run in a fixed order and at most one message is meant to show. An
                        // empty quantity leaves quantity at 0, which the zero check below would
                        // otherwise also report.
                        if (quantityText.isEmpty() && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity is empty.");
                            // The flag is set before show so that the checks below are skipped;
                            // show does not block, so the method keeps running past this point.
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        } else {
                            try {
                                // The field accepts signed whole numbers of at most two
                                // characters, so parsed values run from -9 to 99.
                                quantity = Double.parseDouble(quantityText);
                            } catch (NumberFormatException e) {
                                quantity = 0;
                            }
                        }

                        if (codeText.isEmpty() && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your Gift Code is empty.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // Catches a typed "0" or "00" as well as an entry that could not be
                        // parsed, such as "-".
                        if (quantity == 0 && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity is 0.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // The code must be exactly 9 characters; the filter already caps input at
                        // 9, so this rejects shorter codes, such as one of 8 characters.
                        if (codeText.length() != 9 && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your Gift Code is invalid.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // Reached only when every earlier check passed; for example, "-5" with a
                        // 9-character code is non-empty and nonzero, then rejected here as
                        // negative.
                        if (quantity < 0 && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity less than 0.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        if (inputRejected == false) {
                            // Pads a one-character quantity to two, so "5" becomes "05"; a
                            // quantity that passed the checks is never empty here.
                            if (quantityET.getText().length() < 2) {
                                quantityET.setText("0" + quantityET.getText());
                            }
                            // Gift code requests go to the processing screen with subTranType
                            // "33", while hot deals go to the numpad screen.
                            Intent intent = new Intent(MBBORSRedemption.this, MBBORSProcessing.class);
                            intent.putExtra("tranType", "mbbors");
                            intent.putExtra("subTranType", "33");
                            // Code and quantity are passed as strings, and quantity carries the
                            // padded text rather than the parsed number.
                            intent.putExtra("code", codeET.getText() + "");
                            intent.putExtra("quantity", quantityET.getText() + "");
                            startActivity(intent);
                        }

                        // Runs on every press, pass or fail; the positive button closes the dialog
                        // even after a failed check, so the user reopens it and retypes both
                        // fields.
                        codeET.setText("");
                        quantityET.setText("");
                        layout.removeAllViews();
                    }
                });
                codeAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogA, int which) {
                        // Cancel clears the fields without any checks and starts nothing.
                        codeET.setText("");
                        quantityET.setText("");
                        layout.removeAllViews();
                        return;
                    }
                });
                // This dialog is not stored in alert, so the menu handler does not dismiss it.
                codeAlert.show();
                break;

            // Follows the same flow as gift code, with hot deal labels and the same rules for the
            // shared views.
            case R.id.btn_hotDealRedemption:
                titleTV.setText("Hot Deal Redemption");
                codeTV.setText("Hot Deal");
                inputRejected = false;

                LinearLayout layout2 = new LinearLayout(this);
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.addView(titleTV);
                layout2.addView(codeTV);
                layout2.addView(codeET);
                layout2.addView(quantityTV);
                layout2.addView(quantityET);

                AlertDialog.Builder dealAlert = new AlertDialog.Builder(this);
                dealAlert.setView(layout2);
                dealAlert.setCancelable(false);

                dealAlert.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String codeText = codeET.getText().toString();
                        String quantityText = quantityET.getText().toString();
                        double quantity = 0;
                        if(quantityText.isEmpty() && inputRejected == false){
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity is empty.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        } else {
                            try {
                                quantity = Double.parseDouble(quantityText);
                            } catch (NumberFormatException e) {
                                quantity = 0;
                            }
                        }

                        if(codeText.isEmpty() && inputRejected == false){
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your Hot Deal is empty.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // Treats "0", "00" and an unparsable entry such as "-" as zero.
                        if (quantity == 0 && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity is 0.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // Here the negative check runs before the length check, so "-5" with an
                        // 8-character code reports the quantity, whereas the gift code dialog
                        // reports the code.
                        if (quantity < 0 && inputRejected == false) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your quantity less than 0.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        // Accepts only a code of exactly 9 characters, the same limit the input
                        // filter sets.
                        if(codeText.length() != 9 && inputRejected == false){
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(MBBORSRedemption.this);
                            aBuilder.setCancelable(false);
                            aBuilder.setTitle("Invalid Input");
                            aBuilder.setMessage("Your Hot Deal is invalid.");
                            inputRejected = true;
                            aBuilder.setPositiveButton("RETURN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            aBuilder.show();
                        }

                        if(inputRejected == false) {
                            // Uses the same padding as gift code, so "7" becomes "07".
                            if (quantityET.getText().length() < 2) {
                                quantityET.setText("0" + quantityET.getText());
                            }
                            // Hot deal requests open the numpad screen with subTranType "43" and
                            // carry the code and the padded quantity.
                            Intent intent = new Intent(MBBORSRedemption.this, numpadActivity.class);
                            intent.putExtra("tranType", "mbbors");
                            intent.putExtra("subTranType", "43");
                            intent.putExtra("code", codeET.getText() + "");
                            intent.putExtra("quantity", quantityET.getText() + "");
                            startActivity(intent);
                        }

                        // Clears both fields and detaches the shared views after every press,
                        // whether the input passed or failed.
                        codeET.setText("");
                        quantityET.setText("");
                        layout2.removeAllViews();
                    }
                });

                dealAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        codeET.setText("");
                        quantityET.setText("");
                        layout2.removeAllViews();
                    }
                });
                // Kept in alert so that onOptionsItemSelected can dismiss it.
                alert = dealAlert.show();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            // Any other menu item first dismisses the stored dialog so that dialogs do not stack,
            // then shows a notice whose OK button only closes it.
            default:
                if(alert!=null){
                    alert.dismiss();
                }
                AlertDialog.Builder alertBuilder= new AlertDialog.Builder(this);
                alertBuilder.setCancelable(false);
                alertBuilder.setTitle("Not Supported");
                alertBuilder.setMessage("This feature is currently under development.");
                alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert = alertBuilder.show();
                break;
        }
        // Returns true for every item, so no item is passed on to other handlers.
        return true;
    }

    /**
     * Event posted on EventBus; one constructor sets the raw device bytes and the other sets an
     * error text, and the unset field stays null.
     */
    private static class PinPadEvent {
        public byte[] emvData;
        public String errorMsg;

        public PinPadEvent(byte[] emvData) {
            this.emvData = emvData;
        }

        public PinPadEvent(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Sorts Connection messages: state, error and finish messages are ignored, data and bypass
     * payloads go to dataSync, toast and service text is logged, and a send error is logged and
     * passes null to dataSync.
     */
    private void dispatchMessages(Message msg){
        switch (msg.what) {
            case Connection.MESSAGE_STATE_CHANGE:
            case Connection.MESSAGE_BT_ERROR:
            case Connection.MESSAGE_BT_FINISH:
                break;
            case Connection.MESSAGE_BT_DATA:
                // msg.obj must be a byte array here and a String in the logging cases below; any
                // other type throws ClassCastException.
                byte[] bRsp = (byte[])msg.obj;
                dataSync.dataIn(bRsp);
                break;
            case Connection.MESSAGE_BT_BY_PASS:
                bRsp = (byte[])msg.obj;
                dataSync.dataIn(bRsp);
                break;
            case Connection.MESSAGE_TOAST:
            case Connection.MESSAGE_BT_SERVICE:
                Log.i(TAG, (String)msg.obj);
                break;
            case Connection.MESSAGE_BT_SEND_ERROR:
                Log.i(TAG, (String)msg.obj);
                // Passes null into dataSync as the payload for the failed send.
                dataSync.dataIn(null);
                break;
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so it handles messages on
     * that thread's looper; every message reaches dispatchMessages after the branches below.
     */
    private Handler btHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A data packet is posted to EventBus here and also fed to dataSync through
            // dispatchMessages, so two consumers see each packet.
            if(msg.what == Connection.MESSAGE_BT_DATA){
                byte[] bRsp = (byte[])msg.obj;
                // Reads the length directly, so a data message must carry a non-null array.
                Log.i(TAG, "[RCV] "+bRsp.length+" bytes");
                final PinPadEvent pin = new PinPadEvent(bRsp);
                pin.emvData = bRsp;
                PostData(bRsp);
            }
            else
                if(msg.what == Connection.MESSAGE_BT_SEND_ERROR)
                    Log.i(TAG, "BT Send Error");
            // Runs for every message, including data packets already posted above.
            dispatchMessages(msg);
        }
    };

    /**
     * Static, so it needs no activity instance. Each call starts a new thread, so packets posted
     * in quick succession may reach subscribers out of order, and subscribers run on that thread
     * unless their own thread mode says otherwise.
     */
    static public void PostData(final byte[] bRsp){
        new Thread(new Runnable(){
            @Override
            public void run(){
                EventBus.getDefault().post(new PinPadEvent(bRsp));
            }
        }).start();
    }

    /**
     * Finds the menu buttons, builds the shared dialog views, then hides buttons according to the
     * bank flags; onCreate calls it once.
     */
    private void initView(){
        btnInstantReward = (Button)findViewById(R.id.btn_instantReward);
        btnPointRedemption = (Button)findViewById(R.id.btn_pointRedemption);
        btnValueRedemption = (Button)findViewById(R.id.btn_valueRedemption);
        btnGiftCodeRedemption = (Button)findViewById(R.id.btn_giftCodeRedemption);
        btnHotDealRedemption = (Button)findViewById(R.id.btn_hotDealRedemption);

        // One LayoutParams object is shared by both field labels, giving 20 px side margins, a 15
        // px top margin and no bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(20, 15, 20, 0);

        // Separate filter arrays: 9 characters for the code and 2 for the quantity.
        InputFilter[] FilterArray = new InputFilter[1];
        InputFilter[] FilterArray2 = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(9);
        FilterArray2[0] = new InputFilter.LengthFilter(2);

        titleTV = new TextView(this);
        titleTV.setText("Title");
        titleTV.setTextSize(25);
        titleTV.setTextColor(Color.WHITE);
        // Title bar colours: white text on a red background built from RGB components.
        titleTV.setBackgroundColor(Color.rgb(176, 28, 46));
        titleTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        codeTV = new TextView(this);
        // Placeholder text; each dialog replaces it with "Gift Code" or "Hot Deal".
        codeTV.setText("Quantity");
        codeTV.setTextSize(20);
        codeTV.setLayoutParams(params);

        codeET = new EditText(this);
        codeET.setHint("Code");
        codeET.setFilters(FilterArray);
        codeET.setSingleLine();

        quantityTV = new TextView(this);
        quantityTV.setText("Quantity");
        quantityTV.setTextSize(20);
        quantityTV.setLayoutParams(params);

        quantityET = new EditText(this);
        quantityET.setHint("Quantity");
        quantityET.setFilters(FilterArray2);
        // Signed number input lets a minus sign through; the dialogs then reject it as less than
        // 0, or as 0 when the sign is typed alone.
        quantityET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // Requires at least one bank record for "A", because get(0) throws on an empty list.
        List<?> listBanks = new Bank(getApplicationContext()).getBankData("A");
        Bank bankObj = (Bank) listBanks.get(0);

        // A button stays visible only when its flag ends in "Y"; for example, "Y" shows it and "N"
        // hides it, and the same rule applies to each of the five flags below.
        if(!bankObj.getOrsGiftcodeRedemption().endsWith("Y"))
            btnGiftCodeRedemption.setVisibility(View.GONE);
        if(!bankObj.getOrsHotdealRedemption().endsWith("Y"))
            btnHotDealRedemption.setVisibility(View.GONE);
        if(!bankObj.getOrsInstantReward().endsWith("Y"))
            btnInstantReward.setVisibility(View.GONE);
        if(!bankObj.getOrsValueRedemption().endsWith("Y"))
            btnValueRedemption.setVisibility(View.GONE);
        if(!bankObj.getOrsPointsRedemption().endsWith("Y"))
            btnPointRedemption.setVisibility(View.GONE);
    }
}

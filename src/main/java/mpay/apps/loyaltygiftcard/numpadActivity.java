/*
 * Collects a payment amount from an on-screen keypad and sends it to the next step of a loyalty or
 * gift-card transaction. Each digit button appends to the amount field. A text watcher re-reads
 * the text as a whole number of cents, reformats it with two decimals and a length cap, and copies
 * the value into the shared Util.sglCurrentTranItems. On pay, a positive amount is required. It
 * then goes either to MBBORSProcessing as intent extras, or into both shared Util transaction
 * objects before RedeemSelectActivity opens.
 */
package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.util.Util;

import java.util.Locale;

public class numpadActivity extends Activity {

    private LinearLayout productListView;
    private LinearLayout imageOptionsView;
    private LinearLayout calculatorView;
    private EditText txtTotalAmount;
    private Button btnPay;
    private TextView currencyLbl;
    /**
     * Compared ignoring case with "mbbors" to pick the pay route; set to empty when the launching
     * intent has no such extra.
     */
    private String tranType;
    /**
     * Sub-type code from the intent; "12" switches the label to POINT, and the values "01", "12",
     * "22", "33" and "43" are forwarded on the mbbors route.
     */
    private String subTranType;
    /**
     * Read from the intent only when the sub-type is neither "12" nor "22", and forwarded only for
     * sub-type "43".
     */
    private String code;
    private String quantity ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numpad);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Both shared holders are created here if absent, because the text watcher and the pay
        // step write into them without creating them.
        if (Util.sglCurrentTranItems == null)
            Util.sglCurrentTranItems = new SaleTranItems();

        if (Util.currentTranObj == null)
            Util.currentTranObj = new MasterTrans();

        imageOptionsView = (LinearLayout) findViewById(R.id.productImage_options);
        calculatorView = (LinearLayout) findViewById(R.id.calculator_view);

        txtTotalAmount = (EditText) findViewById(R.id.txtEcposTotal);
        txtTotalAmount.setSelection(txtTotalAmount.getText().length());
        txtTotalAmount.addTextChangedListener(txtTotalAmountWatcher);
        // TYPE_NULL keeps the soft keyboard out, so the keypad buttons are the only way to change
        // the amount.
        txtTotalAmount.setInputType(InputType.TYPE_NULL);
        btnPay = (Button) findViewById(R.id.btnPay);
        currencyLbl = (TextView) findViewById(R.id.lblCurrencyECPOS);
        // Default label; setupValue may replace it, so it must run after currencyLbl is looked up.
        currencyLbl.setText("MYR");

        setupListeners();



        setupValue();


    }

    private TextWatcher txtTotalAmountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
        public void onTextChanged (CharSequence s, int start,
                int before, int count) {

            double ammount = 0;
            // Commas and the decimal point are stripped so the whole text reads as cents; for
            // example, "12.34" followed by a typed 5 gives "12.345", which becomes "12345".
            String strAmount = txtTotalAmount.getText().toString().replaceAll("[,.]", "");
            try{
                // The cents value is divided by 100, so 12345 becomes 123.45; text that will not
                // parse, such as an empty field, counts as zero.
                ammount = Double.parseDouble (strAmount) / 100.00;
            }
            catch (Exception ex){
                ammount = 0;

            }
            // Locale.US fixes the separators as comma and dot on any device, which matches the
            // characters stripped above and in checkValidation.
            strAmount = String.format(Locale.US, "%,.2f", ammount);
            // drop trailing digits until the formatted amount fits in 10 characters
            while(strAmount.length() > 10) {
                // Example: "123,456.78" plus a typed 9 formats as "1,234,567.89" (12 characters);
                // dropping the last character and reparsing gives "123,456.78" again, so the extra
                // digit is rejected.
                strAmount = strAmount.substring(0, strAmount.length() - 1);
                strAmount = strAmount.replaceAll("[,.]", "");
                try{
                    ammount = Double.parseDouble (strAmount) / 100.00;
                }
                catch (Exception ex){
                    ammount = 0;
                }
                strAmount = String.format(Locale.US, "%,.2f", ammount);
            }

            if (Util.sglCurrentTranItems!=null) {
                try{
                    // Commas are removed because parseDouble does not accept grouping separators.
                    Util.sglCurrentTranItems.setTotalAmount(Double.parseDouble(strAmount.replace(",","")));
                }
                catch (Exception ex){
                    Util.sglCurrentTranItems.setTotalAmount(0);
                }
            }
            // The watcher is detached during setText so that writing the formatted text does not
            // call onTextChanged again recursively.
            txtTotalAmount.removeTextChangedListener(txtTotalAmountWatcher);
            txtTotalAmount.setText( strAmount );
            txtTotalAmount.addTextChangedListener(txtTotalAmountWatcher);
        }

        public void afterTextChanged(Editable s) {
            // move cursor to the end of String
            txtTotalAmount.setSelection(txtTotalAmount.getText().toString().length());
        }
    };

    /**
     * A single handler serves every digit, delete and pay button, and tells them apart by view id.
     */
    public void setupListeners() {
        findViewById(R.id.number0).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number1).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number2).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number3).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number4).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number5).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number6).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number7).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number8).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number9).setOnClickListener(onClickListenerHandler);
        findViewById(R.id.number00).setOnClickListener(onClickListenerHandler);

        findViewById(R.id.numberdelete).setOnClickListener(onClickListenerHandler);
        // The pay button is wired only if the layout provided one.
        if (btnPay!=null) {
            btnPay.setOnClickListener(onClickListenerHandler);
        }
    }

    /**
     * Reads the launch extras into the type fields and sets the currency label to match the
     * sub-type.
     */
    public void setupValue() {
        Intent existing_intent = getIntent();
        Bundle intent_extras = existing_intent.getExtras();
        if (intent_extras.containsKey("tranType")) {
            tranType = intent_extras.getString("tranType");
        }
        else {
            tranType = "";
        }
        if (intent_extras.containsKey("subTranType")) {
            subTranType = intent_extras.getString("subTranType");
            if(subTranType.equals("12")){
                currencyLbl.setText("POINT");
            }else if (subTranType.equals("22")) {
                currencyLbl.setText("MYR");
            }
            else{
                // Codes other than "12" and "22" also carry an item code and quantity as string
                // extras.
                code = intent_extras.getString("code");
                quantity = intent_extras.getString("quantity");
                currencyLbl.setText("MYR");
            }
        }
        else {
            subTranType = "";
        }
    }

    /**
     * Digit keys append raw characters; the text watcher then turns the appended text back into a
     * formatted amount.
     */
    View.OnClickListener onClickListenerHandler = new View.OnClickListener() {
        public void onClick(View paramView) {
            switch (paramView.getId()) {

                case R.id.number1:
                    txtTotalAmount.append("1");
                    break;
                case R.id.number2:
                    txtTotalAmount.append("2");
                    break;
                case R.id.number3:
                    txtTotalAmount.append("3");
                    break;
                case R.id.number4:
                    txtTotalAmount.append("4");
                    break;
                case R.id.number5:
                    txtTotalAmount.append("5");
                    break;
                case R.id.number6:
                    txtTotalAmount.append("6");
                    break;
                case R.id.number7:
                    txtTotalAmount.append("7");
                    break;
                case R.id.number8:
                    txtTotalAmount.append("8");
                    break;
                case R.id.number9:
                    txtTotalAmount.append("9");
                    break;
                case R.id.number00:
                    txtTotalAmount.append("00");
                    break;
                case R.id.number0:
                    txtTotalAmount.append("0");
                    break;
                case R.id.numberdelete:
                    // Delete drops the last character of the formatted text, and the watcher
                    // reparses it: "123.45" becomes "123.4", which is read as 1234 cents, or
                    // 12.34.
                    txtTotalAmount.setText( txtTotalAmount.getText().toString().substring(0, txtTotalAmount.getText().toString().length()-1));
                    break;
                case R.id.btnPay:
                    btnPayClicked();
                    break;
            }
        }
    };

    private boolean checkValidation() {
        // Parses the displayed amount without commas; a zero amount shows a dialog and blocks
        // payment.
        boolean ret = true;

        // Check for a valid amount.
        if (Double.parseDouble(txtTotalAmount.getText().toString().replace(",","")) <= 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(numpadActivity.this);
            alert.setTitle("");
            alert.setMessage("Payable amount required");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
            ret = false;
        }

        return ret;
    }

    public void btnPayClicked(){
        if (!checkValidation()) return ;
        // The mbbors route passes the amount and sub-type as extras and leaves the shared
        // transaction objects as the watcher last set them.
        if (tranType.equalsIgnoreCase("mbbors")){
            Intent intent = new Intent(this, MBBORSProcessing.class);
            intent.putExtra("tranType", "mbbors");
            // The amount is sent as text with commas removed, for example "1234.56".
            intent.putExtra("totalAmount", txtTotalAmount.getText().toString().replace(",",""));
            // Only these five sub-type codes are forwarded; any other code sends no subTranType
            // extra.
            if(subTranType.equalsIgnoreCase("01")) {
                intent.putExtra("subTranType", "01");
            }
            else if(subTranType.equalsIgnoreCase("12")){
                intent.putExtra("subTranType", "12");
            }
            else if (subTranType.equalsIgnoreCase("22")) {
                intent.putExtra("subTranType", "22");
            }
            else if (subTranType.equalsIgnoreCase("33")) {
                intent.putExtra("subTranType", "33");
            }
            else if (subTranType.equalsIgnoreCase("43")) {
                // Sub-type "43" also carries the item code and quantity read in setupValue.
                intent.putExtra("code", code);
                intent.putExtra("quantity", quantity);
                intent.putExtra("subTranType", "43");
            }

            startActivity(intent);
            // finish removes the keypad so back navigation does not return to it after the
            // hand-off.
            finish();
        }
        else{
            // On the other route, the amount goes into both the sale items and the master
            // transaction before redemption selection starts.
            Util.sglCurrentTranItems.setTotalAmount(Double.parseDouble(txtTotalAmount.getText().toString().replace(",","")));
            Util.currentTranObj.setAmount(Double.parseDouble(txtTotalAmount.getText().toString().replace(",","")));
            Intent intent = new Intent(this, RedeemSelectActivity.class);
            // The next screen receives the type under the key "TransType", not the incoming
            // "tranType".
            intent.putExtra("TransType", tranType);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back button; every menu item is reported as handled by returning
        // true.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

}

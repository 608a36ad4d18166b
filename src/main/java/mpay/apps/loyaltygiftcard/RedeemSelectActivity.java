/*
 * Lets the user choose how the card is read for a loyalty redeem, award or balance check. The
 * screen labels the amount from Util.currentTranObj according to the TransType extra. The QR
 * button passes TransType on to QRRedeemProcessing and closes this screen, and the card button
 * only shows a notice dialog.
 */
package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class RedeemSelectActivity extends Activity implements
		View.OnClickListener {
	public Context mContext;
	private int integerPlaces;
	private int decimalPlaces;
	private Button btnQR;
	private Button btnCard;
	private String amountText;
	private String transType;
	private TextView tvProcess;
	private String amountString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_redeem_select);
		btnCard = (Button) findViewById(R.id.btn_redeem_card);
		btnCard.setOnClickListener(this);
		btnQR = (Button) findViewById(R.id.btn_redeem_qr);
		btnQR.setOnClickListener(this);
		tvProcess = (TextView) findViewById(R.id.tvProcesstype);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setupValue();
	}

	/**
	 * When there is no current transaction, a blank MasterTrans is stored in Util.currentTranObj
	 * and the amount shows as 0.00. A single decimal digit gets a trailing zero, so an amount of
	 * -12.5 becomes "12.5" and then "12.50", while "12.35" stays as it is.
	 */
	public void setupValue() {
		Intent intent = getIntent();
		// The intent must carry extras; without a TransType, transType stays null and the checks
		// below cannot run.
		if (intent.getExtras().get("TransType") != null)
			transType = intent.getStringExtra("TransType");

		if (Util.currentTranObj != null) {
			amountText = Double.toString(Math.abs(Util.currentTranObj
					.getAmount()));
		} else {
			amountText = "0.00";
			Util.currentTranObj = new MasterTrans();
		}
		integerPlaces = amountText.indexOf('.');
		decimalPlaces = amountText.length() - integerPlaces - 1;
		if (decimalPlaces < 2) {
			amountString = amountText + "0";
		} else {
			amountString = amountText;
		}

		if (transType.equals("loyaltyredeem")) {
			tvProcess.setText("Redeeming RM" + amountString);
		} else if (transType.equals("loyaltyaward")) {
			tvProcess.setText("Awarding RM" + amountString);
		} else if (transType.equals("loyaltycheckbal")) {
			// Any TransType other than these three leaves the label text from the layout.
			tvProcess.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_redeem_qr:
			Intent intent = new Intent(this, QRRedeemProcessing.class);
			intent.putExtra("TransType", transType);
			startActivity(intent);
			// Closed so that going back from the QR screen skips this chooser.
			finish();
			break;
		case R.id.btn_redeem_card:
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setMessage("This feature is currently unavailable.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar home button behaves like the back key.
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
}

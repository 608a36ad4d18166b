/*
 * Shows the details of one payment profile, chosen by the bank name passed in the launching
 * intent's extras. onCreate finds every bank row with that name and joins their card types into
 * one comma-separated string. It then reads the merchant rows and fills four text views from the
 * first bank and the first merchant, showing "-" when a lookup returns no rows. The options menu
 * only handles the home button, which closes the screen.
 */
package mpay.apps.mpayconnect;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.Merchant;

@SuppressLint("NewApi")
public class PaymentProfileDetail extends Activity {

	ArrayList<Bank> bankArray = new ArrayList<Bank>();
	ArrayList<Merchant> merchantArray;
	Bank bankObj;
	String cardType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is locked from a resource flag before the layout is set, so each device
		// configuration gets one fixed orientation.
		boolean islandscape = getResources().getBoolean(R.bool.landscape);
		if (islandscape) {

			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {
			
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_profile_detail);

		android.app.ActionBar actionBar = getActionBar();
		actionBar.setTitle("Profile Details");
		actionBar.setDisplayHomeAsUpEnabled(true);

		TextView txtProfileName = (TextView) findViewById(R.id.tvProfileName);
		TextView txtCardType = (TextView) findViewById(R.id.tvCardType);
		TextView txtMpayMid = (TextView) findViewById(R.id.tvMpayMid);
		TextView txtMpayTid = (TextView) findViewById(R.id.tvMpayTid);

		Bundle bundle;
		bundle = getIntent().getExtras();

		if (bundle != null && bundle.containsKey("BankName")) {

			bankArray = new Bank(getApplicationContext())
					.selectBankByName(bundle.getString("BankName"));

		}

		// Puts ", " between card types but not after the last one; e.g. rows with Visa and Master
		// give "Visa, Master", and no rows leave the empty string.
		for (int i = 0; i < bankArray.size(); i++) {

			cardType = cardType + bankArray.get(i).getCardType();

			if (i < bankArray.size() - 1) {
				cardType = cardType + ", ";
			}
		}
		
		merchantArray = new Merchant(getApplicationContext()).getMerchantData();

		// Without extras the text views keep what the layout sets; with extras but no matching
		// bank they show "-".
		if (bundle != null) {

			if (bankArray.size() > 0) {

				// Name and merchant ID come from the first matching row only, while the card type
				// line covers all rows.
				txtProfileName.setText(bankArray.get(0).getBankName());
				txtCardType.setText(cardType);
				txtMpayMid.setText(bankArray.get(0).getMdexMid());
				
			} else {
				
				txtProfileName.setText("-");
				txtCardType.setText("-");
				txtMpayMid.setText("-");
				
			}

			if (merchantArray.size() > 0) {
				
				txtMpayTid.setText(merchantArray.get(0).getTerminalId());
				
			} else {
				
				txtMpayTid.setText("-");
				
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.payment_profile_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The up arrow closes the screen; every item, handled or not, reports true.
		case android.R.id.home:
			finish();
		}
		return true;
	}
}

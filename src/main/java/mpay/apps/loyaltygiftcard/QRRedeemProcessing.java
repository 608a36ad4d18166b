package mpay.apps.loyaltygiftcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import mpay.apps.mpayconnect.R;

/**
 * Scans the customer's loyalty or gift card QR with the ZXing camera scanner and hands the code
 * on, like CardRedeemProcessing does with a card: balance queries go to CheckBalanceActivity,
 * the other types to LoyaltyGiftProcessing. A cancelled scan closes the screen.
 */
public class QRRedeemProcessing extends Activity {

	private static final String TAG = QRRedeemProcessing.class.getSimpleName();
	private String transType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_redeem_scan);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		transType = getIntent().getStringExtra("TransType");

		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
		integrator.setPrompt("Scan QR Here");
		integrator.setCameraId(0);
		integrator.setBeepEnabled(false);
		integrator.setOrientationLocked(true);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null && result.getContents() != null) {
			Log.i(TAG, "QR scanned for " + transType);
			Intent intent;
			if (transType.equals("loyaltycheckbal") || transType.equals("giftcardcheckbal")) {
				intent = new Intent(this, CheckBalanceActivity.class);
			} else {
				intent = new Intent(this, LoyaltyGiftProcessing.class);
			}
			intent.putExtra("activity", "QRRedeem");
			intent.putExtra("TransType", transType);
			intent.putExtra("ScanResult", result.getContents());
			startActivity(intent);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}

/*
 * Lets the user pick a QR payment method and opens QRProcessing with the chosen profile ID. Each
 * of the three buttons is shown only when a Bank lookup finds its ID ("10", "11" or "17");
 * otherwise it is hidden. Back and the action-bar home button set isBackClicked and close the
 * screen, using finishAffinity under a URL scheme. In that case onDestroy sends the caller's
 * cancel URI. Choosing a method never sets isBackClicked, so no cancel response follows.
 */
package mpay.apps.qr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

public class QRSelection extends Activity {
	
	private static final String TAG = QRSelection.class.getSimpleName();
	private ImageButton btnAlipay, btnWechatpay, btnMpay;
	private boolean isBackClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation comes from a resource flag and is requested before super.onCreate and
		// setContentView.
		if (getResources().getBoolean(R.bool.landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_selection);
		
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.debug_log, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up button behaves exactly like back.
		case android.R.id.home:
			isBackClicked = true;
			if (Util.isUrlScheme) {
				finishAffinity();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancel response is sent only when a URL scheme request is active and the user backed
		// out.
		if (Util.isUrlScheme && isBackClicked) {
			UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
			Uri responseUri = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
			sendResponse(responseUri);
			Util.isUrlScheme = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		isBackClicked = true;
		if (Util.isUrlScheme) {
			finishAffinity();
		} else {
			finish();
		}
	}
	
	private void sendResponse(Uri responseUri){
		try {
			
			Log.i(TAG, responseUri.toString());
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, responseUri);
			// startActivity throws when no installed app handles the URI, which the catch turns
			// into an alert.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sendIntent);	
			if(Util.isUrlScheme){
				finish();		
			}
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
			// "Ok" only dismisses the alert.
			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface arg0, int arg1) {
				
			  }
			});
			alert.show();
		}
	}
	
	private void initView() {
		ActionBar actionBar = getActionBar();				
		// getActionBar needs a theme with an action bar; otherwise actionBar is null here.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Select QR Payment Method");
				
		btnMpay = (ImageButton) findViewById(R.id.btn_qr_mpay);		
		// A null lookup result means that bank is not set up, so its button is hidden and gets no
		// listener.
		if(new Bank(getApplicationContext()).selectBankById("10") != null){
			btnMpay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proceedPayment("10");
				}
			});	
		}
		else{
			btnMpay.setVisibility(View.GONE);
		}
		
		btnAlipay = (ImageButton) findViewById(R.id.btn_qr_alipay);		
		if(new Bank(getApplicationContext()).selectBankById("11") != null){
			btnAlipay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proceedPayment("11");
				}
			});	
		}
		else{
			btnAlipay.setVisibility(View.GONE);
		}

		btnWechatpay = (ImageButton) findViewById(R.id.btn_qr_wechatpay);
		if(new Bank(getApplicationContext()).selectBankById("17") != null){
			btnWechatpay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proceedPayment("17");
				}
			});
		}
		else{
			btnWechatpay.setVisibility(View.GONE);
		}
	}

	private void proceedPayment(String paymentProfileID) {
		Intent intent = new Intent(QRSelection.this, QRProcessing.class);
		intent.putExtra("paymentProfileID", paymentProfileID);
		startActivity(intent);
		// Finishing here means returning from QRProcessing skips this screen.
		finish();
	}
}

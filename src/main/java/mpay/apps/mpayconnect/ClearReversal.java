/*
 * Lets the user confirm or decline clearing pending reversals. On Yes, yesClick asks MasterTrans
 * for the transactions that still need a reversal, sets response code "RR" on each, saves every
 * one back and reports the result in a dialog. On No, a screen opened through a URL scheme request
 * sends the cancel response back to the calling app through sendResponse; otherwise the screen
 * just closes. Util.isUrlScheme and Util.urlSchemeRequest are static state shared with the rest of
 * the app.
 */
package mpay.apps.mpayconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.session.SessionManager;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

public class ClearReversal extends Activity {

	Button btnClearYes, btnClearNo;
	ArrayList<MasterTrans> masterTransList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Orientation is fixed from the landscape boolean resource, so this screen does not rotate
		// with the device.
		if (getResources().getBoolean(R.bool.landscape)) {
			Log.i("", "Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i("", "Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_reversal_layout);

		btnClearYes = (Button) findViewById(R.id.clearRevYes);
		btnClearNo = (Button) findViewById(R.id.clearRevNo);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Clear Reversal");

		setupListener();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	public void setupListener() {

		btnClearYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yesClick();
			}
		});

		btnClearNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Util.urlSchemeRequest must already hold the request whenever isUrlScheme is
				// true, because its cancel value builds the response URI.
				if(Util.isUrlScheme){
					UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
					Uri response = respFormat.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
					sendResponse(response);
					// The flag is cleared so later screens do not treat the app as still answering
					// this URL scheme request.
					Util.isUrlScheme = false;
					// Returning skips the finish below, because sendResponse closes the screen
					// itself, either after logout or once its alert is confirmed.
					return;
				}
				
				finish();
			}
		});
	}
	
	public void yesClick(){
		
		masterTransList = new ArrayList<MasterTrans>();
		// clearReversalChecking supplies the transactions still waiting for a reversal; an empty
		// list takes the "No transactions" branch.
		masterTransList = new MasterTrans(getApplicationContext()).clearReversalChecking();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		
		if(!masterTransList.isEmpty()){
			
			// All rows are marked first, then each is saved through its own MasterTrans instance;
			// the shown code does not check what the update returns.
			for (int i = 0; i < masterTransList.size(); i++) {
				masterTransList.get(i).setResponseCode("RR");
			}
			
			for (int i = 0; i < masterTransList.size(); i++) {
				new MasterTrans(getApplicationContext()).updateMasterTransData(masterTransList.get(i));
			}
			
			// The OK handler is empty, so the dialog only dismisses and this screen stays open.
			alert.setMessage("Reversal cleared successfully");
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
								
			alert.show();
		}else {
			alert.setMessage("No transactions to be reversed");
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
								
			alert.show();
		}
	}
	
	/**
	 * The response URI is opened with ACTION_VIEW so the calling app receives it. The user is
	 * logged out only if startActivity returns normally. If it throws, for example because no app
	 * handles the URI, the session is kept and an alert is shown instead. The screen closes after
	 * the logout, or once the alert is confirmed.
	 */
	private void sendResponse(Uri responseUri) {

		try {
			Log.i("", responseUri.toString());
			Intent sendIntent = new Intent("android.intent.action.VIEW", responseUri);
			startActivity(sendIntent);
			
			// reset session after handing the response back
						SessionManager sessionMgr = new SessionManager(
								getApplicationContext());
						sessionMgr.logoutUser();
						finish();

		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Receiver Not Found");
			alert.setMessage("The Receiver App is not installed. It must be installed to send data.");

			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});

			alert.show();
		}

	}
	
}

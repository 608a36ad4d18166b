/*
 * Shows the app's about screen. It fixes the screen orientation from a boolean resource, shows the
 * installed version name, and renders the text from AboutData as justified HTML in a WebView whose
 * default font size follows the screen size class. When Util.isProduction is false, tapping the
 * version label opens a chain of dialogs. Those dialogs write static fields on Util: the demo
 * flag, or the EMV production flag together with the two reader config file names.
 * insertDummyTransaction empties the MasterTrans store and saves one fixed sample record.
 */
package mpay.apps.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import mpay.apps.guidata.AboutData;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class AboutFragment extends MasterFragment {
	
	
	/**
	 * Assigned in onCreateView; it shows the version text and is the tap target for the settings
	 * dialogs in non-production builds.
	 */
	TextView tvVersion;

	/**
	 * The text argument is ignored. Each call returns a new instance.
	 */
	public static Fragment newInstance(String text){		
		AboutFragment fragment = new AboutFragment();		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle bundle) {

		View v;
		
		//Change layout based on landscape or portrait
		boolean layoutHorizontal = getResources().getBoolean(R.bool.landscape);
			// The landscape flag comes from a bool resource, so its value can differ by device
			// configuration; the requested orientation then stays fixed for this screen.
			if (layoutHorizontal) {
				Log.i("", "Landscape");
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				Log.i("", "Portrait");
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		//Set layout
		v = inflater.inflate(R.layout.about, null);
		// Without this call the framework never invokes onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		
		tvVersion = (TextView) v.findViewById(R.id.tvVers);
		
		// Starts empty so that if the package lookup throws, the label still reads "Version " with
		// nothing after it.
		String versionName = "";
		
	    try {
	        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        versionName = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		
		tvVersion.setText("Version " + versionName);
		
		// The listener is attached only in non-production builds; in production, tapping the label
		// does nothing.
		if(!Util.isProduction) {
			tvVersion.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {	
					TypeOfChangesSelection();
				}
				
			});
		}

		WebView webView = (WebView)v.findViewById(R.id.wvAbout);
		
		WebSettings webSettings = webView.getSettings();	
		
        // Masking keeps only the size bits of screenLayout. For example, a normal-size phone gets
        // 18, while xlarge or undefined sizes fall through to 35.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
        switch(screenSize) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        	webSettings.setDefaultFontSize(16);
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			webSettings.setDefaultFontSize(18);
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			webSettings.setDefaultFontSize(30);
			break;
		default:
			webSettings.setDefaultFontSize(35);
		}

		AboutData data = new AboutData();

		// AboutData's text is concatenated as raw HTML, so any markup in it is rendered rather
		// than shown literally.
		String about = "<html><body>"
				+ "<p align=\"justify\">"
				+ data.getAboutData()
				+ "</p>" + "</body></html>";

		// Loads the page straight from the string, with a null base URL and a null history URL.
		webView.loadDataWithBaseURL(null, about, "text/html", "utf-8", null);
		
		return v;
	}
	
	//Create dialog to change settings
	private void TypeOfChangesSelection() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder
			.setMessage("Which setting do you wish to change")
			.setPositiveButton("Mode",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
   					ModeSelection();
				}
			})
			.setNegativeButton("Reader Type",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
   					PromptSelection();
				}
			});
		 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();  
	}
	
	//Handle mode selection
	private void ModeSelection() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder
			.setMessage("Do you want to switch to?")
			.setPositiveButton("Demo Mode",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
   					Util.isDemo = true;
				}
			})
			.setNegativeButton("Normal Mode",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
   					Util.isDemo = false;
				}
			});
		 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();  
	}
	
	//handle reader type selection
	private void PromptSelection() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder
			.setMessage("Which kind of XAC reader are you using?")
			.setPositiveButton("Production",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
   					Util.isEMVProduction = true;
   					Util.emvConfigFile = "XACC_pro.xml";
   					Util.emvCtlsConfigFile = "XACCL_pro.xml";
				}
			})
			.setNegativeButton("UAT",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
   					Util.isEMVProduction = false;
   					Util.emvConfigFile = "XACC.xml";
   					Util.emvCtlsConfigFile = "XACCL.xml";
				}
			});
		 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();  
	}
	
	/**
	 * All existing master transaction data is deleted first, so if the delete succeeds, the store
	 * afterwards holds only this one record. Its sale time is the moment of the call.
	 */
	public void insertDummyTransaction() {
		new MasterTrans(getActivity()).deleteAllMasterTransData();
		
		MasterTrans t = new MasterTrans();
		t.setAmount(0.04f);
		t.setAmountOther(0.0);
		t.setCashBack(0.0);
		t.setAccountType("00");
		t.setTerminalId("000001-2-010");
		t.setMerchantId("000001-06-07-01");
		t.setConfigName("ACQUIRER");
		t.setCardName("SMITH/JANE");
		t.setAppLabel("AMEX");
		t.setTvr("0000080000");
		t.setTsi("f800");
		t.setIsr("");
		t.setAc("");
		t.setAid("a000000025010402");
		t.setReadMode("01");
		t.setRrn("000561150247");
		t.setMaskedCardNo("379185******5467");
		t.setBatch("06");
		t.setmTrxId("2169362");
		t.setTraceNo("150247");
		t.setResponseCode("00");
		t.setAuthCode("127480");
		t.setResponseMessage("APPROVED");
		t.setTranType("0200");
		t.setSubType("00");
		t.setSaleDateTime(new Date());
		
		new MasterTrans(getActivity()).addMasterTransData(t);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hides any soft keyboard left open, using the window token of the newly created view.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the items from the invi_menu resource as this screen's options menu.
		inflater.inflate(R.menu.invi_menu, menu);
	}
}

/*
 * Starts a balance inquiry as soon as its view is built. It clears the current sale items, resets
 * the shared transaction state on Util, and then launches the PinPadProcessing activity. The
 * Intent carries no extras, so the only data prepared for that screen is the Util state set just
 * before startActivity. The inflated layout is still returned and sits beneath the launched
 * activity.
 */
package mpay.apps.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.util.Util;

public class BaInquiryFragment extends MasterFragment{
	

	/**
	 * The text argument is unused; each call returns a fresh fragment.
	 */
	public static Fragment newInstance(String text){		
		BaInquiryFragment fragment = new BaInquiryFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		
		View v;
		
		//Change layout based on landscape or portrait
		boolean layoutHorizontal = getResources().getBoolean(R.bool.landscape);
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
		v = inflater.inflate(R.layout.balance_inquiry, null);
		setHasOptionsMenu(true);
		
		// This runs each time the view is created, so returning to this fragment clears the state
		// again and relaunches the pin pad screen.
		new SaleTranItems(getActivity()).deleteAllCurrentTranData("");
		Util.multipleProdTotal = 0;
        // Zero amount, the type and subtype codes, and contact payment are all written before the
        // launch below.
        Util.currentTranObj.setAmount(0);
        Util.currentTranObj.setTranType("0100");
		Util.currentTranObj.setSubType("00");
		Util.paymentMethod = "contact";
		
		Intent i = new Intent(getActivity(), PinPadProcessing.class);
		// Both coordinates are fixed at 0.0, so the GPS string and the sign location each become
		// "0.0,0.0".
		String latitude = Double.toString(0.0);
		String longititude = Double.toString(0.0);
		Util.gpsCoordinates = String.format("%s,%s", latitude, longititude);
		Util.currentTranObj.setSignLocation(String.format("%s,%s", latitude, longititude));
		
		startActivity(i);
		
		return v;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hides any soft keyboard still open from the previous screen.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.invi_menu, menu);
	}
}

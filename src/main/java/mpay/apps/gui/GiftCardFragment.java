/*
 * Shows three gift card actions as buttons, with the fragment itself acting as the click listener
 * for all of them. On creation it fixes the orientation from a bool resource, sets the action bar
 * title, and wires the buttons. Redemption and top-up open numpadActivity with a "tranType" extra.
 * Check balance opens RedeemSelectActivity with a "TransType" extra, a key spelled differently
 * from the other two.
 */
package mpay.apps.gui;

import android.app.ActionBar;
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
import android.widget.Button;

import androidx.fragment.app.Fragment;

import mpay.apps.loyaltygiftcard.RedeemSelectActivity;
import mpay.apps.loyaltygiftcard.numpadActivity;
import mpay.apps.mpayconnect.R;

public class GiftCardFragment extends MasterFragment implements View.OnClickListener {
	
	/**
	 * Each button is looked up in onCreateView and routed to onClick through this fragment.
	 */
	private Button btn_giftRedemption;
	private Button btn_giftTopup;
	private Button btn_giftCheckBalance;

	public static Fragment newInstance(String text){		
		GiftCardFragment fragment = new GiftCardFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle bundle) {
		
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
		v = inflater.inflate(R.layout.giftcard, null);
		setHasOptionsMenu(true);

		// Sets the action bar title and removes its icon whenever the view is created.
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle("Gift Card");
		actionBar.setIcon(null);
		
		btn_giftRedemption = (Button) v.findViewById(R.id.btn_giftRedemption);
		// Passing this sends the click to the switch in onClick below, which picks the target by
		// view id.
		btn_giftRedemption.setOnClickListener(this);
		
		btn_giftTopup = (Button) v.findViewById(R.id.btn_giftTopup);
		btn_giftTopup.setOnClickListener(this);
		
		btn_giftCheckBalance = (Button) v.findViewById(R.id.btn_giftCheckBalance);
		btn_giftCheckBalance.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hides any soft keyboard still open when the view appears.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the items from the invi_menu resource as this screen's options menu; no
		// onOptionsItemSelected override is defined here.
		inflater.inflate(R.menu.invi_menu, menu);
	}

	@Override
	public void onClick(View view) {
		// As in LoyaltyFragment: redemption and top-up key their amount on the numpad screen; check
		// balance goes straight to the QR or card choice. A view id without a case here does nothing.
		switch(view.getId()) {
			case R.id.btn_giftRedemption:
				// The tranType value tells numpadActivity which gift card operation the keyed
				// amount is for.
				startActivity(new Intent(getActivity(), numpadActivity.class).putExtra("tranType", "giftcardredeem"));
				break;
			case R.id.btn_giftTopup:
				startActivity(new Intent(getActivity(), numpadActivity.class).putExtra("tranType", "giftcardtopup"));
				break;
			case R.id.btn_giftCheckBalance:
				// This target reads a different key, "TransType", than the numpad buttons above
				// use.
				startActivity(new Intent(getActivity(), RedeemSelectActivity.class).putExtra("TransType", "giftcardcheckbal"));
				break;
			default:
				break;
		}
	}
}

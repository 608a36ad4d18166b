/*
 * Offers three loyalty actions as buttons and starts a separate activity for each. onCreateView
 * locks the orientation, inflates the layout and titles the framework action bar. It also
 * registers this fragment as the click listener of all three buttons, and onClick then picks the
 * target by view id. Redemption and award both open numpadActivity and differ only in the
 * transaction-type extra, while balance check opens RedeemSelectActivity.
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

public class LoyaltyFragment extends MasterFragment implements View.OnClickListener {

    private Button btn_Redemption;
    private Button btn_CheckBalance;
    private Button btn_Award;

    /**
     * The text argument is ignored; each call returns a new instance.
     */
    public static Fragment newInstance(String text) {
        LoyaltyFragment fragment = new LoyaltyFragment();
        return fragment;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
        }

        View v = inflater.inflate(R.layout.loyalty, null);
        setHasOptionsMenu(true);

        // Uses the activity's framework ActionBar, not a support one; setting the icon to null
        // removes any icon beside the title.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("Loyalty");
        actionBar.setIcon(null);

        btn_Redemption = (Button) v.findViewById(R.id.btn_redemption);
        btn_Redemption.setOnClickListener(this);
        btn_Award = (Button) v.findViewById(R.id.btn_award);
        btn_Award.setOnClickListener(this);
        btn_CheckBalance = (Button) v.findViewById(R.id.btn_checkbalance);
        btn_CheckBalance.setOnClickListener(this);

        return  v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only because onCreateView called setHasOptionsMenu(true).
        inflater.inflate(R.menu.invi_menu, menu);
    }

    @Override
    public void onClick(View v){
        // Only the three registered buttons reach this method; an id outside the three cases
        // starts nothing.
        switch (v.getId()){
            case R.id.btn_redemption:
                Intent intent1 = new Intent(getActivity() , numpadActivity.class);
                // numpadActivity reads the flow from the tranType extra; the value loyaltyredeem
                // versus loyaltyaward is the only thing separating the two paths.
                intent1.putExtra("tranType", "loyaltyredeem");
                startActivity(intent1);
                break;
            case R.id.btn_award:
                Intent intent2 = new Intent(getActivity() , numpadActivity.class);
                intent2.putExtra("tranType", "loyaltyaward");
                startActivity(intent2);
                break;
            case R.id.btn_checkbalance:
                Intent intent3 = new Intent(getActivity(), RedeemSelectActivity.class);
                // The key here is TransType, spelled differently from tranType above, so
                // RedeemSelectActivity must read this exact key to see loyaltycheckbal.
                intent3.putExtra("TransType", "loyaltycheckbal");
                startActivity(intent3);
                break;
        }
    }
}

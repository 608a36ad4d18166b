/*
 * Offers MBB ORS redemption and points balance check, showing each button only when the matching
 * bank flags allow it, and attaches the device's latitude and longitude to the current
 * transaction. Location follows the fragment lifecycle: onResume builds and connects a Google Play
 * services location client, and onConnected takes the last known fix or requests updates. After
 * that, onLocationChanged keeps lat and lng current, and onPause stops updates and disconnects. A
 * button tap copies the latest lat and lng into shared Util fields before starting the chosen
 * activity, so the values sent come from the last fix, or are zero if none arrived.
 */
package mpay.apps.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mbbors.MBBORSRedemption;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.pinpad.PinPadSettings;
import mpay.apps.util.Util;

public class MBBORSFragment extends MasterFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Button btn_Redemption;
    private Button btn_CheckBalance;

    private static final String TAG = MBBORSFragment.class.getName();

    /**
     * Latest coordinates: reset to 0.0 in onCreateView and overwritten by onConnected or
     * onLocationChanged, so until a fix arrives a tap records 0.0,0.0.
     */
    private Double lat, lng;

    LocationManager locationManager;

    //Google Play Service Location
    Location mCurrentLocation;
    GoogleApiClient mLocationClient;
    LocationRequest mLocationReq;

    public static Fragment newInstance(String text) {
        MBBORSFragment fragment = new MBBORSFragment();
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

        lat = lng = 0.0;
        View v = inflater.inflate(R.layout.mbbors, null);
        setHasOptionsMenu(true);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("MBB ORS");
        actionBar.setIcon(null);
        btn_Redemption = (Button) v.findViewById(R.id.btn_redemption);
        btn_Redemption.setOnClickListener(this);
        btn_CheckBalance = (Button) v.findViewById(R.id.btn_checkbalance);
        btn_CheckBalance.setOnClickListener(this);

        // Reads the first bank record returned for key "A". Each ORS flag is tested with
        // endsWith("Y"), so a value of "Y" or "NY" both count as enabled.
        Bank bankObj = new Bank(getActivity().getApplicationContext()).getBankData("A").get(0);
        // Redemption is shown if any one of the five redemption flags is enabled. For example,
        // with only the points-redemption flag ending in Y the button stays visible, and with none
        // it is set to GONE, which also frees its layout space.
        if (bankObj.getOrsGiftcodeRedemption().endsWith("Y") ||
                bankObj.getOrsHotdealRedemption().endsWith("Y") ||
                bankObj.getOrsInstantReward().endsWith("Y") ||
                bankObj.getOrsPointsRedemption().endsWith("Y") ||
                bankObj.getOrsValueRedemption().endsWith("Y")) {

            btn_Redemption.setVisibility(View.VISIBLE);
        }else{
            btn_Redemption.setVisibility(View.GONE);
        }

        // Balance check depends on the points-inquiry flag alone.
        if (bankObj.getOrsPointsInquiry().endsWith("Y")) {
            btn_CheckBalance.setVisibility(View.VISIBLE);
        }else{
            btn_CheckBalance.setVisibility(View.GONE);
        }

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
        inflater.inflate(R.menu.pos_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for action_Info to mark the item handled; other items go to the superclass,
        // whose result is returned.
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.action_Info:
                Intent intent = new Intent(getActivity(), PinPadSettings.class);
                startActivity(intent);
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

    @Override
    public void onClick(View v){
        Intent intent;
        locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The same string is written to Util.gpsCoordinates and to the sign location of
        // Util.currentTranObj before the switch. With lat 3.1 and lng 101.7 both get "3.1,101.7";
        // before any fix both get "0.0,0.0".
        String latitude = Double.toString(lat);
        String longitude = Double.toString(lng);
        Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);
        Util.currentTranObj.setSignLocation(String.format("%s,%s", latitude, longitude));

        switch (v.getId()){
            case R.id.btn_redemption:
                intent = new Intent(getActivity() , MBBORSRedemption.class);
                startActivity(intent);
                break;
            case R.id.btn_checkbalance:
                intent = new Intent(getActivity(), MBBORSProcessing.class);
                // MBBORSProcessing gets the flow as tranType checkbalance with subTranType 00;
                // redemption opens MBBORSRedemption with no extras.
                intent.putExtra("tranType", "checkbalance");
                intent.putExtra("subTranType", "00");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        //Use the last known latitude,longitude if there is one
        if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient) != null) {
            Log.i(TAG, "location captured");
            // Unlike onLocationChanged, this path also writes the coordinates to the Util fields
            // right away, so they are set even before a button is tapped.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            lat = mCurrentLocation.getLatitude();
            lng =mCurrentLocation.getLongitude();

            String latitude = Double.toString(lat);
            String longitude = Double.toString(lng);
            Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);
            Util.currentTranObj.setSignLocation(String.format("%s,%s", latitude, longitude));
        }else {
            // The request uses mLocationReq from onResume and this fragment as listener; an
            // IllegalStateException is caught and only logged, leaving lat and lng unchanged.
            try {
                Log.i(TAG, "request location update");
                // Request location updates using static settings
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationReq, this);
                Log.i("Coordination", Util.gpsCoordinates + "");

            } catch (IllegalStateException ex) {
                Log.i(TAG, ex.toString());
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Create the LocationRequest object
        mLocationReq = new LocationRequest();
        // Use high accuracy
        mLocationReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationReq.setInterval(5000);

        // Create a new location client, using the enclosing class to handle callbacks.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous: the result arrives later in onConnected or
        // onConnectionFailed.
        mLocationClient.connect();
    }

    @Override
    public void onPause(){
        // Stop updates and release the client; onResume builds and connects a new one.
        if (mLocationClient != null) {
            // Updates are removed only from a connected client, while disconnect runs either way.
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; no reconnect is attempted here, and lat and lng keep their last values.
        Log.i(TAG, "Suspend");
    }

    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged");
        // Updates only these fields; the shared Util values are refreshed from them at the next
        // button tap.
        lat = location.getLatitude();
        lng =location.getLongitude();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs; without a connection, taps keep sending whatever lat and lng were last set,
        // 0.0 after onCreateView.
        Log.i(TAG, "Failed");
    }

}

/*
 * Displays a scanned table bill and starts payment for its net amount, capturing a GPS fix for the
 * transaction along the way. onCreate reads the bill map passed by TablePayActivity and the order
 * lines left in Util.arrayListOrders. It prepares the shared Util.currentTranObj and connects a
 * Google location client whose callbacks fill lat and lng. The Table Pay button copies the amount
 * and coordinates into the transaction, works out from the active banks and kernel config which
 * payment profiles exist, and hands over to PaymentSelection. onDestroy detaches location updates
 * and disconnects the client.
 */
package mpay.apps.TablePay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;

import mpay.apps.gsm.GCMRegistrarCompat;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

/**
 * Show Receipt Information
 */
public class BillActivity extends Activity
		implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private TextView tvReceiptNumber, tvStoreId, tvPosId, tvTableNumber, tvSubTotal, tvServiceCharge, tvTaxLabel, tvTaxAmount, tvNetAmount, tvOrders;
    private Button btnTablePay;
    private HashMap<String, String> hashMapBillDisplay;
	/**
	 * lat and lng stay null until onConnected or onLocationChanged supplies a fix; the pay handler
	 * substitutes 0.0 for null.
	 */
	Location mCurrentLocation;
	GoogleApiClient mLocationClient;
	LocationRequest mLocationReq;
	private Double lat;
	private Double lng;

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        /** Setup GCM Push Notification */
        setupGCM();
        
        /** Receive Bundle Data From Previous Activity **/
        hashMapBillDisplay = (HashMap<String, String>) getIntent().getExtras().get("hashMapBill");

        /** Initialize Transaction Obj */
        if(Util.currentTranObj == null){
            // An existing transaction object is reused, so fields set by earlier screens stay
            // unless they are overwritten below.
            Util.currentTranObj = new MasterTrans(getApplicationContext());
        }
        Util.currentTranObj.setTranType("0200");
        Util.currentTranObj.setSubType("00");

        /** Initialize Components */
        tvReceiptNumber = (TextView)findViewById(R.id.text_view_bill_receipt_number);
        tvStoreId = (TextView)findViewById(R.id.text_view_bill_store_id);
        tvPosId = (TextView)findViewById(R.id.text_view_bill_pos_id);
        tvTableNumber = (TextView)findViewById(R.id.text_view_bill_table_number);
        tvSubTotal = (TextView)findViewById(R.id.text_view_bill_sub_total);
        tvServiceCharge = (TextView)findViewById(R.id.text_view_bill_svc);
        tvTaxAmount = (TextView)findViewById(R.id.text_view_bill_gst);
        tvNetAmount = (TextView)findViewById(R.id.text_view_bill_net_amount);
        tvOrders = (TextView)findViewById(R.id.text_view_bill_order_list);

        /** Set Texts */
        tvReceiptNumber.setText("Receipt No: " + hashMapBillDisplay.get("RECEIPT_NO"));
        tvStoreId.setText("Store ID: " + hashMapBillDisplay.get("STORE_ID"));
        tvPosId.setText("POS ID: " + hashMapBillDisplay.get("POS_ID"));
        tvTableNumber.setText("Table No: " + hashMapBillDisplay.get("TABLE_NO"));
        tvSubTotal.setText("Sub-Total: "+hashMapBillDisplay.get("SUB_TTL"));
        tvServiceCharge.setText("SVC: "  + hashMapBillDisplay.get("SVC"));
        tvTaxAmount.setText("GST: " + hashMapBillDisplay.get("TAX_AMT"));
        tvNetAmount.setText("Total: " + hashMapBillDisplay.get("NET_AMT"));
        Log.i("asdadad", "asdadasd"+Util.arrayListOrders.size());
        String orders = "";
        // Each order becomes one line, so ["Item A","Item B"] gives "Item A\nItem B\n".
        for(int i =0;i<Util.arrayListOrders.size();i++){
            orders+= Util.arrayListOrders.get(i)+"\n";
        }
        tvOrders.setText(orders);

	 // Location
        mLocationReq = new LocationRequest();
		mLocationReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationReq.setInterval(5000);

		// connect() returns before the connection completes, so the isConnected check right after
		// usually sees false and the fix normally arrives through onConnected.
		mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).
				addConnectionCallbacks(this).
				addOnConnectionFailedListener(this).build();
		mLocationClient.connect();
        if (mLocationClient.isConnected()) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        }


        /** Table Pay Listener */
        btnTablePay = (Button)findViewById(R.id.btnTablePay);
        btnTablePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NET_AMT must parse as a double; a missing or non-numeric value makes
                // Double.valueOf throw before any navigation.
                Util.currentTranObj.setAmount(Double.valueOf(hashMapBillDisplay.get("NET_AMT")));
                Intent intent = new Intent(BillActivity.this, PaymentSelection.class);

            	// With a fix of 3.139 and 101.6869 both strings become "3.139,101.6869"; without a
            	// fix they become "0.0,0.0".
            	String latitude = Double.toString(lat != null ? lat : 0.0);
            	String longitude = Double.toString(lng != null ? lng : 0.0);
            	Util.gpsCoordinates = String.format("%s,%s", latitude, longitude);
            	Util.currentTranObj.setSignLocation(String.format("%s,%s", latitude, longitude));

                // PaymentSelection reads the payment profiles PosFragment puts there, from the active banks as it does
                boolean nr = false, balance = false, scanQR = false;
                // Flags are OR-ed over every active bank, so one matching bank is enough.
                // matches() tests the whole id, so "1" counts for nr but "11" does not, and scanQR
                // is set by any id outside the listed set.
                for (Bank bank : new Bank(BillActivity.this).getBankData("A")) {
                    nr |= bank.getBankId().matches("1|3|4|7");
                    balance |= bank.getBankId().equals("10");
                    scanQR |= !bank.getBankId().matches("1|3|4|7|10|9|12|13|14|15|19|22");
                }
                ArrayList<KernelConfig> configs = new KernelConfig(getApplicationContext()).getConfigData();
                intent.putExtra("isNRProfileExist", nr);
                intent.putExtra("isMPayBalanceProfileExist", balance);
                intent.putExtra("isScanQRProfileExist", scanQR);
                // Only the first kernel config row is consulted, and a null or empty config list
                // means no pay-text profile.
                intent.putExtra("isPayTextProfileExist", configs != null && !configs.isEmpty() && configs.get(0).isPayTextProfileExist());

                startActivity(intent);
                // Finishing drops the bill screen, so it is not shown again when the user returns
                // from payment.
                finish();
            }
        });
    }
    
	@Override
	public void onConnected(Bundle arg0) {
		
    	// A cached last location is used directly; otherwise updates are requested with the
    	// 5-second high-accuracy request built in onCreate and delivered to onLocationChanged.
    	if(LocationServices.FusedLocationApi.getLastLocation(mLocationClient) !=  null) {
    		Log.i("", "location captured");
    	    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
    	    lat = mCurrentLocation.getLatitude();
    	    lng = mCurrentLocation.getLongitude();
    	}
    	else {
    		try {
    			Log.i("", "request location update");
	    		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationReq, this);
	    	} catch (IllegalStateException e) {
	    		// The exception is only logged, which leaves lat and lng null.
	    		Log.i("", e.toString());
			}
    	}
		
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("Counter", "GPS OnLocationChanged");
		Log.i("", "The lat is " + lat + " & long is " + lng);
		// Each update overwrites the coordinates, so the pay handler sends the most recent fix
		// received.
		lat = location.getLatitude();
		lng = location.getLongitude();
		Log.i("", "The new lat is " + lat + " & new long is " + lng);
	}
    
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	@Override
	protected void onDestroy() {
		// Removing updates needs a connected client, so that step is skipped when the client is
		// not connected, while disconnect still runs.
		if (mLocationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
		}
		mLocationClient.disconnect();
		super.onDestroy();
	}

    
	/**
	 * Setup for GCM Push Notification
	 */
	private void setupGCM(){
		// Registration runs only when both checks pass; any of the three caught exceptions
		// disables it and is only logged.
		boolean deviceSupportGCM = true;
		try{
			GCMRegistrarCompat.checkDevice(this);
			GCMRegistrarCompat.checkManifest(this);
		}catch(UnsupportedOperationException err){
			Log.i("", "UnsupportedOperationException at setupGCM");
			deviceSupportGCM = false;
		}catch(IllegalStateException err){
			Log.i("", "IllegalStateException at setupGCM");
			deviceSupportGCM = false;
		}catch(NullPointerException err){
			Log.i("", "NullPointerException at setupGCM");
			deviceSupportGCM = false;
		}

		if(deviceSupportGCM){
			GCMRegistrarCompat.initGCMRegistrar(this);
		}
	}

}

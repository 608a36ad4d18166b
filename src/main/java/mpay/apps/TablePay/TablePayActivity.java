/*
 * Scans a QR code holding a JSON bill and opens BillActivity with its contents. The scanner view
 * is set to QR only, started in onCreate and onResume, and stopped in onPause. handleResult parses
 * each decoded text, putting the header fields into a map sent as an intent extra. It puts the
 * order lines into the static Util.arrayListOrders, which BillActivity reads. Invalid codes show a
 * toast and re-arm the scanner instead of leaving the screen.
 */
package mpay.apps.TablePay;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import mpay.apps.mpayconnect.R;
import mpay.apps.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR Scanner. Uses ZXingScannerView
 */
public class TablePayActivity extends Activity implements ZXingScannerView.ResultHandler{
    private ZXingScannerView zXingScannerView;
    private List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

    private HashMap<String, String> hashMapBill;
    private ArrayList<String> arrayListOrders;

    /** Life Cycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here is replaced at once by the scanner view created below, which fills
        // the whole screen.
        setContentView(R.layout.activity_table_pay);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        zXingScannerView = new ZXingScannerView(this);
        setContentView(zXingScannerView);

        /** Only scans QR codes */
        formats.add(BarcodeFormat.QR_CODE);
        zXingScannerView.setFormats(formats);
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Util.isTablePay is cleared by BarcodeActivity's confirm button, so coming back here
        // after a finished payment closes this screen. finish() does not return early, so the
        // camera is still started below.
        if(!Util.isTablePay){
            TablePayActivity.this.finish();
        }
        zXingScannerView.setResultHandler(this);
        zXingScannerView.startCamera();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stopping the camera in onPause releases it while the activity is not in front; onResume
        // starts it again.
        zXingScannerView.stopCamera();
    }

    @Override
    public void onBackPressed(){
        FragmentManager fm = this.getFragmentManager();
        int count  = getFragmentManager().getBackStackEntryCount();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Any fragment back stack entry is popped, but the activity finishes either way.
        if(fm.getBackStackEntryCount() > 0){
            fm.popBackStack();
        }
        this.finish();
    }

    /** Result Text from QR Scan */
    @Override
    public void handleResult(Result result) {
        Log.i("Result"," "+result.getText()+" "+result.getBarcodeFormat().toString());
        // Only text whose trimmed form starts with '{' is treated as a bill; anything else,
        // including empty text, goes to the invalid branch.
        if(!result.getText().trim().isEmpty() && result.getText().trim().charAt(0)=='{'){
            /** Redirect to BillActivity */
            try{
                JSONObject jsonResponse;
                String response = result.getText();
                Log.i("Result"," "+response);
                hashMapBill = new HashMap<String, String>();

                jsonResponse = new JSONObject(response);
                // ORDERS is optional: optJSONArray gives null when it is absent, and the loop then
                // leaves an empty order list. Each get() below throws JSONException for a missing
                // key, so all nine header keys are required.
                JSONArray jsonMainNode = jsonResponse.optJSONArray("ORDERS");
                arrayListOrders = new ArrayList<String>();
                hashMapBill.put("RECEIPT_NO", jsonResponse.get("RECEIPT_NO").toString());
                hashMapBill.put("STORE_ID", jsonResponse.get("STORE_ID").toString());
                hashMapBill.put("POS_ID", jsonResponse.get("POS_ID").toString());
                hashMapBill.put("TABLE_NO", jsonResponse.get("TABLE_NO").toString());
                hashMapBill.put("SUB_TTL", jsonResponse.get("SUB_TTL").toString());
                hashMapBill.put("SVC", jsonResponse.get("SVC").toString());
                hashMapBill.put("TAX_LABEL", jsonResponse.get("TAX_LABEL").toString());
                hashMapBill.put("TAX_AMT", jsonResponse.get("TAX_AMT").toString());
                hashMapBill.put("NET_AMT", jsonResponse.get("NET_AMT").toString());
                Util.arrayListOrders = new ArrayList<String>();
                for(int x =0;jsonMainNode != null && x<jsonMainNode.length();x++){
                    Util.arrayListOrders.add(jsonMainNode.get(x).toString());
                }
                Log.i("Size"," "+Util.arrayListOrders.size());

            }catch(JSONException err){
                err.printStackTrace();
                String tt = err.getMessage();
                Toast.makeText(this, "Invalid QR code", Toast.LENGTH_LONG).show();
                // resumeCameraPreview lets the scanner deliver the next result after a rejected
                // code.
                zXingScannerView.resumeCameraPreview(this);
                return;
            }
            Intent intent = new Intent(this, BillActivity.class);
            intent.putExtra("hashMapBill", hashMapBill);
            startActivity(intent);
            this.finish();
        }else{
            Toast.makeText(this, "Invalid QR code", Toast.LENGTH_LONG).show();
            zXingScannerView.resumeCameraPreview(this);
        }
    }

}

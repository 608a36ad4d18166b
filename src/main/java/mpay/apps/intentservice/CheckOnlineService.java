/*
 * Runs a repeating heartbeat: each run with a stored merchant posts the first merchant's company
 * name, merchant id, device serial and app version name as JSON, then schedules the next run on
 * the handler. onHandleIntent only posts the first run. Later runs come from postDelayed calls,
 * either in the request callback or right away when no merchant is stored. The interval starts at
 * 900 seconds and is replaced by a positive duration from a response whose resp_code is "00".
 */
package mpay.apps.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;

public class CheckOnlineService extends IntentService {
    private static final String TAG = CheckOnlineService.class.getName();
    /**
     * Holds the request in flight. The next run cancels it, and its callback reschedules only
     * while this field is non-null.
     */
    private ConnectUtil CheckOnline = null;
    private Context mContext;

    /**
     * Seconds between runs, multiplied by 1000L at each postDelayed, so 900 gives a delay of
     * 900000 ms.
     */
    int respDuration = 900; //default 15m
    String respCode;
    /**
     * Created with no Looper argument, so runs are queued on the looper of the thread that
     * constructs the service. onHandleIntent returns right after posting, and the chain continues
     * through this handler.
     */
    Handler handler = new Handler();


    public CheckOnlineService() {
        super("Check Online Service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG,"Check Online Service starting");

        startService();

    }

    private void startService(){

        handler.post(runCode);
    }

    private Runnable runCode = new Runnable() {
        @Override
        public void run() {
            mContext = getApplicationContext();
            Merchant merchant = new Merchant(getApplicationContext());
            ArrayList<Merchant> merchantList = merchant.getMerchantData();
            // With no stored merchant nothing is sent, but the else branch still reschedules, so
            // the check retries after the current interval.
            if(merchantList != null && !merchantList.isEmpty()){
                Merchant merchantDB = merchantList.get(0);
                Log.i(TAG,"Check Online");
                Log.i(TAG,String.valueOf(respDuration) + " on start");

                String urlString = "";
                Log.i(TAG,"ION CHECK ONLINE REQUEST");
                urlString = "http://uat.example/virtualmpos/api/awesomecontroller/wzpheartbeat";
                String version = "";
                // If the package lookup fails, version stays empty and the request is still sent.
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "URL IS "+ urlString);

                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("merchant_name",merchantDB.getCompanyName());
                jsonObj.addProperty("merchant_id",merchantDB.getMerchantId());
                jsonObj.addProperty("serial_number",Build.SERIAL);
                jsonObj.addProperty("version",version);
                Log.i(TAG, "REQUEST = " + jsonObj.toString());

                // Cancels and drops any earlier request before starting a new one, so at most one
                // is tracked at a time.
                if (CheckOnline != null) {
                    CheckOnline.cancel();
                    CheckOnline = null;
                }
                CheckOnline = new ConnectUtil()
                        .with(getApplicationContext())
                        .load(urlString)
                        .setJsonObjectBody(jsonObj)
                        .asJsonObject()
                        .setCallback(new ConnectUtilCallback() {
                            @Override
                            public void onCompleted(Exception e, Object result1) {
                                // When the field was cleared, the callback only logs and schedules
                                // no further run.
                                if (CheckOnline == null) {
                                    Log.i("CheckOnline", "CheckOnline null");
                                } else {
                                    if (e != null) {
                                        Log.i("printStackTrace","printStackTrace");
                                        e.printStackTrace();
                                    }else if(result1 ==null){
                                        Log.i(TAG,"null");
                                    }else{
                                        JsonObject jsonResponse = (JsonObject) result1;
                                        Log.i(TAG,jsonResponse.toString());
                                        if(jsonResponse.has("resp_code")){
                                            respCode = jsonResponse.get("resp_code").getAsString();
                                            Log.i(TAG, respCode);
                                            // The interval changes only for resp_code "00" with a
                                            // duration field. For example, duration 300 makes the
                                            // next run start 300 s later, while 0, a negative
                                            // value or another code keeps the previous interval.
                                            if(jsonResponse.has("duration") && respCode.equals("00")){

                                                int duration = jsonResponse.get("duration").getAsInt();
                                                if (duration > 0) {
                                                    respDuration = duration;
                                                }
                                                Log.i(TAG,String.valueOf(respDuration));
                                            }
                                        }
                                    }
                                    // Reached after an error, a null result or any response, so
                                    // the chain keeps running as long as CheckOnline is set.
                                    handler.postDelayed(runCode, respDuration * 1000L);
                                }
                            }
                        }).execute();
            }else{
                handler.postDelayed(runCode, respDuration * 1000L);
            }


        }
    };
}

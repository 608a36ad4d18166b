package mpay.apps.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import java.io.IOException;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;

public class GCMTokenService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    //GCM Unique ID Sender ID from Google Developers
    private static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String GCM_TOKEN_NAME = "GCMPushNotificationToken";

    /*Specify Topics if needed
    Will Need to Create Listener if specifying Topic Name
    */
    private static final String[] TOPICS = {"global"};

    private static final int MAX_UPDATE_RETRIES = 3;
    private int updateRetries = 0;

    public GCMTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i("GCMTokenService", "Initializing Service");

        try {
            //Setup Required Objects to Store Token Info
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            //Generate Token based on sender ID
            InstanceID instanceID = InstanceID.getInstance(this);
            String newSyncToken = instanceID.getToken(DEFAULT_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            //Check current Token Value in Phone
            String currentGCMToken = sharedPreferences.getString(GCM_TOKEN_NAME, null);

            //Compare current value and new value, refresh if not match
            if (currentGCMToken != null && currentGCMToken.equals(newSyncToken)) {
                Log.i("GCMTokenService", "No Token Refresh Required");
            } else {
                Log.i("GCMTokenService", "Refreshing Token");

                //Send the new token to ION before continuing with subscription
                IONGCMUpdateTokenRequest(newSyncToken);
            }

            //Subscribe Topics
            subscribeTopics(newSyncToken);

        } catch (Exception ex) {
            Log.d("GCMTokenService", "Failed to Complete Token Refresh", ex);
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Method to Perform ION Request to Update GCM Token Value
     * @param token the new GCM token
     */
    protected void IONGCMUpdateTokenRequest( final String token ) {

        //Setup Required Objects to Store Token Info
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final Merchant merchant = new Merchant(this);

        if ( merchant != null && merchant.getMerchantData() != null && !merchant.getMerchantData().isEmpty() ) {

            final Merchant merchantObj = new Merchant(this).getMerchantData().get(0);

            Log.i("GCMTokenService","ION GCM UPDATE TOKEN REQUEST");

            //Proceed to request ION to Update GCM Token
            //Retrieve ION URL for future use
            String urlString = new CustomUrl(this).getWebServiceUrl(CustomUrl.customUrlLinkName.gcmTokenUpdateURL);
            Log.i("GCMTokenService","URL IS "+urlString);

            if ( urlString != null && !urlString.trim().isEmpty() ) {

                //Setup JsonObject Body for the Web Service Call
                final JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("MTID", merchantObj.getTerminalId());
                jsonObj.addProperty("token", token);

                /*
                   Post Resquest to ION
                    Call the Request Here
                  */
                Log.i("GCMTokenService", "REQUEST = " + jsonObj.toString());
                new ConnectUtil().with(getApplicationContext())
                        .load(urlString)
                        .setJsonObjectBody(jsonObj).asJsonObject()
                        .setCallback(new ConnectUtilCallback() {
                            @Override
                            public void onCompleted(Exception e, Object result) {
                                if(e!=null) {
                                    e.printStackTrace();
                                    retryTokenUpdate(token);
                                    return;
                                } else if( result!= null ) {
                                    JsonObject response = (JsonObject) result;
                                    Log.i("FutureCallback", "RESULT = "+response.toString() );
                                    //Only update GCM Token if result is returned as true
                                    if ( response.has("result") && response.get("result").toString().replace("\"","").equals("true") ) {
                                        sharedPreferences.edit().putString(GCM_TOKEN_NAME, token).apply();
                                    }
                                } else {
                                    retryTokenUpdate(token);
                                    return;
                                }
                            }
                        }).execute();
            }


        }


    }

    /**
     * Sends the token update again after 3 seconds, at most MAX_UPDATE_RETRIES times. The reply
     * comes on the main thread, so the wait is posted rather than slept. The token is stored only
     * on success, so the next start sends it again.
     */
    private void retryTokenUpdate(final String token) {
        if (updateRetries++ < MAX_UPDATE_RETRIES) {
            // wait for 3 seconds before sending another request
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    IONGCMUpdateTokenRequest(token);
                }
            }, 3000);
        }
    }

    /**
     * Method to remove the stored GCM Token
     */
    public static void removeGCMToken( Context current ) {
        Log.i("GCMTokenService","GCM Token Removed");
        //Remove the Token Value from Phone Database
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(current);
        sharedPreferences.edit().remove(GCM_TOKEN_NAME).apply();
    }
}

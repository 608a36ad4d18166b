/*
 * Handles cloud messages that the base class routes to onMessage, onError or onDeleted, all of
 * which feed dumpEvent. dumpEvent logs every extra and stores the transaction id and appMessage in
 * fields. When appMessage is uploadLog, sendNotification looks up the stored transaction with that
 * id. WebServiceDownloadTask then uploads that transaction's log to the kernel status URL off the
 * main thread and posts a success or failure notification. Fields carry state between these steps,
 * so the id must be stored before the lookup runs.
 */
package mpay.apps.gsm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.webservices.WebServiceManager;

public class GCMIntentService extends GCMBaseIntentServiceCompat {
    private String mtrxId;
    private String appMessage;
    public static final int NOTIFICATION_ID = 1;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * sendNotification sets this just before starting the task, and doInBackground reads it, so it
     * must be assigned first.
     */
    MasterTrans tranObj;

    public GCMIntentService() {
        super("GCMIntentService");
        mtrxId = "";
        appMessage = "";
        Log.i("","GCMIntentService");
    }

    @Override
    protected void onMessage(Intent message) {
        dumpEvent("onMessage", message);
    }

    @Override
    protected void onError(Intent message) {
        dumpEvent("onError", message);
    }

    @Override
    protected void onDeleted(Intent message) {
        dumpEvent("onDeleted", message);
    }

    private void dumpEvent(String event, Intent message) {
        Log.i("","dumpEvent");
        Bundle extras = message.getExtras();
        Log.i("","bundle extra " + extras);
        for (String key : extras.keySet()) {
            Log.d(
                    "The payload is "
                    , String.format("%s: %s=%s",
                            event, key, extras.getString(key)));
        }
        mtrxId = extras.getString("mastertrxid");
        appMessage = extras.getString("appMessage");
        Log.i("","mtrxId"+mtrxId);
        // Matching ignores case. A missing appMessage yields null, which matches neither branch,
        // so nothing further happens.
        if("uploadLog".equalsIgnoreCase(appMessage)) {
            sendNotification(mtrxId);
        }else if("".equalsIgnoreCase(appMessage)){
            showNotification("");
        }
    }

    private void showNotification(String msg) {
    }

    // Upload the log of the matching transaction in the background.
    private void sendNotification(String msg) {
        Log.i("","sendNotification");
        // The lookup reads the mtrxId field set by dumpEvent; the msg argument carries the same
        // value here but is not read.
        ArrayList<MasterTrans> trans = new MasterTrans(getApplicationContext()).getTransactionWithMtrxId(mtrxId);
        String urlString = new CustomUrl(getApplicationContext())
                .getWebServiceUrl(CustomUrl.customUrlLinkName.kernelStatusInfoURL);
        // Only the first matching transaction is uploaded. With no match, no task starts and no
        // notification appears.
        if(trans.size()>0) {
            tranObj = trans.get(0);
            new WebServiceDownloadTask().execute(urlString);
        }
    }

    private class WebServiceDownloadTask extends AsyncTask<String, Void, Void> {
        boolean returnData;

        @Override
        protected Void doInBackground(String... param) {
            Log.i("","WebServiceDownloadTask doInBackground");
            // The upload result is kept in a field because doInBackground returns nothing;
            // onPostExecute reads it on the main thread afterwards.
            returnData = WebServiceManager.uploadLog(param[0],tranObj);
            return null;
        }

        @Override
        protected void onPostExecute(Void params1) {
            Log.i("","onPostExecute");
            String msg = "";
            if(returnData){
                msg = "Upload Transaction Success";
            }else {
                msg = "Upload Transaction Fail";
            }
            Log.i("", "msg "+msg);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.icon_info)
                            .setContentTitle("MPay Pro")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Because the id is fixed at 1, each new result replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}

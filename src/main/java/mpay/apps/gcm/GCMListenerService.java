package mpay.apps.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.util.Util;

/**
 * Class to Handle Received GCM Notifications
 */
public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "GCMListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        //A set of variable to hold incoming data
        String title, message, type;
        int msgId;

        //Sets Message Title & Message Body Accordingly to the Notification Type
        title = (data.getString("title") == null ) ? "Receieved Notification":data.getString("title");
        message = (data.getString("message") == null ) ? "You have received a notification":data.getString("message");

        //Set Notification Type for Later Use
        type = (data.getString("type") == null ) ? "":data.getString("type");

        //Set Message ID for Later Use
        try {
            msgId = (data.getString("msgId") == null ) ? 0:Integer.parseInt(data.getString("msgId"));
        } catch ( Exception ex ) {
            msgId = 0;
        }

        //Log Values to help with debugging
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Title: "+ title);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "MsgId: " + msgId);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

    }

    /**
     * Open MasterActivity directly when the user is logged in,
     * otherwise show a notification that opens it.
     *
     * @param title The Title for the notification
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, int msgId, String type) {

        //Check to see if user is logged in
        if ( Util.isLoggedIn ) {

            //Start Intent using Notification activity
            Intent notificationIntent;
            notificationIntent = new Intent(this, MasterActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("notificationType",type);
            notificationIntent.putExtra("qrBuyerScanId", String.valueOf(msgId));
            startActivity(notificationIntent);


        }else {

            //User is not logged in, show a notification instead
            Intent intent;
            PendingIntent pendingIntent;

            intent = new Intent(this, MasterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notificationType", type);
            intent.putExtra("qrBuyerScanId", String.valueOf(msgId));
            pendingIntent = PendingIntent.getActivity(this, msgId, intent, PendingIntent.FLAG_ONE_SHOT);


            //Proceed Notification Steps
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(msgId, notificationBuilder.build());

        }
    }
}

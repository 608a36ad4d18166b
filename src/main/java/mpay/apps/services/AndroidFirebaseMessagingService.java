/*
 * On each incoming push message, logs the sender and data, then builds a high-priority system
 * notification from the message's notification title and the data map's "message" and "title"
 * entries. onMessageReceived pulls out the notification part, which may be null, and the data map,
 * and passes both to sendNotification. That method posts the notification, which opens
 * MasterActivity when tapped. It then sends an app-wide broadcast so other components can react.
 * On Android 8.0 and later, the channel is created before posting, under the same string-resource
 * id the builder uses.
 */
package mpay.apps.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;

import org.json.JSONObject;

public class AndroidFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Log tag for every call in this class: the fully qualified class name.
     */
    private  static  final  String TAG =AndroidFirebaseMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "JANE HELLO 1");
        Log.d(TAG, "From1: " + remoteMessage.getFrom());
        Log.d(TAG, "From2: " + remoteMessage.getData());
        Log.d(TAG, "From3: " + remoteMessage.getData().size());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // getNotification returns null for data-only messages, so each later use of it is guarded
        // with a null check.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();


        // A JSON copy of the data map, used here only to log it as one string.
        JSONObject para = new JSONObject(data);
        Log.d(TAG, "From7: " + para.toString());
        Log.d(TAG, "From4: " + (notification != null ? notification.getTitle() : null));
        Log.d(TAG, "From5: " + data);
        Log.d(TAG, "From6: " + remoteMessage);

        sendNotification(notification, data);
    }

    @SuppressLint("WrongConstant")
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // The large icon is decoded from a drawable resource again on every message.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.paytext_logo_banner);

            Log.i(TAG, "JANE HELLO 2");

            Intent intent = new Intent(this, MasterActivity.class);
            intent.putExtra("PayText's Payment Received Notification", "JANE ANN DOE");
            // CLEAR_TOP makes a running MasterActivity come to the top and drops any activities
            // above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire once. It serves as both the tap action
            // and the full-screen intent set below.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Missing "message" or "title" keys give null text. setTimeoutAfter(6000) removes the
            // notification after 6 seconds where the platform supports it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setContentTitle(notification != null ? notification.getTitle() : null)
                    .setContentText(data.get("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setContentInfo(data.get("title" ))
                    .setLargeIcon(bitmap)
                    .setLights(Color.RED, 1000, 300)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.icon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setFullScreenIntent(pendingIntent,true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setTimeoutAfter(6000)
                    .setChannelId(getString(R.string.default_notification_channel_id));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = "PayText's Payment Received Notification";
            // Channels exist only from API 26. Without creating this channel there, a notification
            // carrying its id would not be shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "JANE HELLO 3");
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // Every message uses id 0, so each new notification replaces the one before instead of
            // adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            // Sent after notify, so receivers of this action run once the notification is already
            // posted.
            Intent i = new Intent("Received.Mpay.Push.Notification");
            sendBroadcast(i);

    }


}

/*
 * Receives cloud message broadcasts and hands each one to GCMIntentService through
 * WakefulIntentService, which holds a wake lock while that service works.
 */
package mpay.apps.gsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * BroadcastReceiver for Google Cloud Messaging
 * messages, using WakefulIntentService.
 */
public class GCMBroadcastReceiverCompat extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("", "GCMBroadcastReceiver receive message");
        Log.i("", "context "+context);
        // Retargeting the received intent lets sendWakefulWork start GCMIntentService with the
        // broadcast's original extras.
        intent.setClass(context, GCMIntentService.class);
        WakefulIntentService.sendWakefulWork(context, intent);
    }
}

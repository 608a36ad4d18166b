package mpay.apps.gsm;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Skeleton base class for Google Cloud
 * Messaging intent services supporting
 * older Android releases via wakelocks.
 */
public abstract class GCMBaseIntentServiceCompat extends
        WakefulIntentService {

    /**
     * Class constructor.
     *
     * @param name short name for the subclass,
     *             used for naming things like wake
     *             locks, so make it something simple
     */
    public GCMBaseIntentServiceCompat(String name) {

        super(name);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doWakefulWork(Intent intent) {
        try {
            // gcm is the Google Cloud Messaging Client
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            //the messageType can be differentiated from the message received
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                onError(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                onDeleted(intent);
            } else {
                onMessage(intent);
            }
        }catch (Exception ex) {
            Log.e("Exception","Exception Caught "+ex.toString());
        }catch(NoClassDefFoundError ex) {
            Log.e("Exception","Exception Caught "+ex.toString());
        }


    }

    /**
     * Called when a cloud message has been received.
     *
     * @param intent Intent containing the extras
     *               with the message payload.
     */
    protected abstract void onMessage(Intent intent);

    /**
     * Called when a cloud message has been deleted.
     *
     * @param intent Intent containing the extras
     *               with the message payload.
     */
    protected abstract void onDeleted(Intent intent);

    /**
     * Called when a send error has been reported.
     *
     * @param intent Intent containing the extras
     *               with the message payload.
     */
    protected abstract void onError(Intent intent);
}

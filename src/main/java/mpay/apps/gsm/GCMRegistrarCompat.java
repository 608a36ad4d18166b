package mpay.apps.gsm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import mpay.apps.gcm.GCMTokenService;

/**
 * Checks that the device and the app can take Google Cloud Messaging, and starts the
 * registration: GCMTokenService gets the token and sends it to the host.
 */
public class GCMRegistrarCompat {

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Throws UnsupportedOperationException when the Google services framework is not installed. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the app declares no receiver for GCM messages. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
        }
    }

    public static void initGCMRegistrar(Context context) {
        context.startService(new Intent(context, GCMTokenService.class));
    }
}

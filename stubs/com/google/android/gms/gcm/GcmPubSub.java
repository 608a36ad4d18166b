// Stand-in for Google Cloud Messaging's GcmPubSub (play-services-gcm is not served; GCM is shut down): topics can't be joined, so subscribe fails with SERVICE_NOT_AVAILABLE.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}

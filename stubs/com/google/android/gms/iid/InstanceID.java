// Stand-in for Google Cloud Messaging's InstanceID (play-services-gcm is not served; GCM is shut down): no token can be had, so getToken fails with SERVICE_NOT_AVAILABLE.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}

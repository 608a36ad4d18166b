/*
 * Implements the Play services location listener, but onLocationChanged has an empty body and
 * nothing assigns the coordinate fields.
 */
package mpay.apps.location;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

public class LocationManager implements LocationListener {
    private float longitude;
    private float latitude;

    @Override
    public void onLocationChanged(Location location) {

    }
}

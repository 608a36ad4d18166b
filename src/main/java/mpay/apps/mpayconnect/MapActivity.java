package mpay.apps.mpayconnect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mpay.apps.util.Util;

/**
 * The location that goes with the signature (Util.gpsCoordinates, "lat,lng"). "Use current
 * location" takes the device's last known fix, from GPS or else the network.
 */
public class MapActivity extends Activity {

    private TextView tvLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        tvLocation = new TextView(this);
        Button btnLocate = new Button(this);
        btnLocate.setText(R.string.use_current_location);
        btnLocate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateLocation();
            }
        });
        layout.addView(tvLocation);
        layout.addView(btnLocate);
        setContentView(layout);
        setTitle("Location");
        if (Util.gpsCoordinates.isEmpty()) {
            updateLocation();
        }
        showLocation();
    }

    private void updateLocation() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        try {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            location = null;
        }
        if (location == null) {
            try {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
        }
        if (location != null) {
            Util.gpsCoordinates = String.format("%s,%s", Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
            if (Util.currentTranObj != null) {
                Util.currentTranObj.setSignLocation(Util.gpsCoordinates);
            }
        }
        showLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateLocation();
        }
    }

    private void showLocation() {
        if (Util.gpsCoordinates.isEmpty()) {
            tvLocation.setText("Location not available. Turn on Location Services and try again.");
        } else {
            String[] latLng = Util.gpsCoordinates.split(",");
            tvLocation.setText("Latitude: " + latLng[0] + "\nLongitude: " + (latLng.length > 1 ? latLng[1] : ""));
        }
    }
}

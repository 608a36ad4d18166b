package mpay.apps.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpay.apps.util.Util;

/**
 * Follows the Bluetooth link of the stored MP200 reader (prefs "mp200"/"device"): an ACL connect
 * of that device sets Util.isMP200Connected, a disconnect clears it.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String stored = context.getSharedPreferences("mp200", Context.MODE_PRIVATE).getString("device", "");
        if (device == null || stored.isEmpty() || !stored.equals(device.getName())) {
            return;
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            Log.i(TAG, "Reader connected: " + stored);
            Util.isMP200Connected = true;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            Log.i(TAG, "Reader disconnected: " + stored);
            Util.isMP200Connected = false;
        }
    }
}

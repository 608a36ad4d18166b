package mpay.apps.helper;

import android.util.Log;

import java.util.Arrays;

public class DataSync {
    byte[] buffer = null;

    public synchronized byte[] waitData(long timeout) {
        buffer = null;
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            Log.i("TEST", "Data Sync Timeout : " + e.toString());
            return null;
        }
        return buffer;
    }

    public synchronized void dataIn(byte[] data) {
        buffer = null;
        if (data != null)
            buffer = Arrays.copyOf(data, data.length);
        notify();
    }
}

package mpay.apps.helper;

import android.util.Log;

import java.util.Arrays;

public class DataSync {
    byte[] buffer = null;

    public synchronized byte[] waitData(long timeout) {
        try {
            // A reply that came after the sender's clear() but before this call is taken at once.
            if (buffer == null)
                wait(timeout);
        } catch (InterruptedException e) {
            Log.i("TEST", "Data Sync Timeout : " + e.toString());
            return null;
        }
        byte[] data = buffer;
        buffer = null;
        return data;
    }

    /**
     * Drops a reply that nobody waited for. A sender calls it just before the command whose reply
     * it waits for.
     */
    public synchronized void clear() {
        buffer = null;
    }

    public synchronized void dataIn(byte[] data) {
        buffer = null;
        if (data != null)
            buffer = Arrays.copyOf(data, data.length);
        notify();
    }
}

package mpay.apps.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.meltatia.scanserver.aidl.IScanService;

/**
 * Binds the terminal's scan service and hands its IScanService, with the connection used to bind
 * it, to the listener that asked.
 */
public class AidlController {
    private static final String TAG = "AidlController";
    private static final String SCAN_SERVICE_PACKAGE = "com.meltatia.scanserver";
    private static AidlController instance;

    public static synchronized AidlController getInstance() {
        if (instance == null) {
            instance = new AidlController();
        }
        return instance;
    }

    /**
     * Returns false when the terminal has no scan service to bind.
     */
    public boolean startScanService(Context context, final IAIDLListener listener) {
        Intent intent = new Intent(IScanService.class.getName());
        intent.setPackage(SCAN_SERVICE_PACKAGE);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                listener.serviceConnected(IScanService.Stub.asInterface(service), this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "Scan service disconnected");
            }
        };
        boolean bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.i(TAG, "No scan service to bind");
        }
        return bound;
    }
}

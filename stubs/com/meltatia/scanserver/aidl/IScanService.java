// Stand-in for the WizarPOS terminal's scan service interface (com.meltatia.scanserver.aidl.IScanService), a device.
// Stub.asInterface hands back the IScanService a binder of this process carries; any other binder gives null.
package com.meltatia.scanserver.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanService extends IInterface {
    ScanResult scanBarcode(ScanParameter parameter) throws RemoteException;

    abstract class Stub extends Binder implements IScanService {
        private static final String DESCRIPTOR = "com.meltatia.scanserver.aidl.IScanService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IScanService) ? (IScanService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package mpay.apps.scanner;

import android.content.ServiceConnection;

/**
 * The service arrives as Object, so implementers must check its type.
 */
public interface IAIDLListener {
    int STATE_UNKNOW = -1;

    /**
     * Called when a bound service becomes available.
     * @param service	the service object of the started service
     * @param conn	the connection used to bind the service
     */
    void serviceConnected(Object service, ServiceConnection conn) ;

}

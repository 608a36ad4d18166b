package mpay.apps.urlconnect;

/**
 * Callback for classes using ConnectUtil for the http/https connection.
 * When connection is completed, the parsed result is returned to the implementing class
 */
public interface ConnectUtilCallback {
    /**
     * e is set on failure, and result is then null.
     */
    void onCompleted(Exception e, Object result);
}

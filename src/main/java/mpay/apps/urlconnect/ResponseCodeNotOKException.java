package mpay.apps.urlconnect;

/**
 * Custom exception for when a HTTP connection to the server returns a response code not 200
 */
public class ResponseCodeNotOKException extends Exception {
    /**
     * The message carries the status code and any response body read.
     */
    public ResponseCodeNotOKException(String s) {
        super(s);
    }
}

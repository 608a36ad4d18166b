/*
 * Holds shared string keys for login name and closed connection.
 */
package mpay.apps.socket;

public class Constants {
    public static final String LOGIN_NAME = "login_name";
    public static final String CLOSED_CONNECTION = "closed_connection";
}

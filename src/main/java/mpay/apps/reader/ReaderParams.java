/*
 * Public static string keys for apdu, rpdu, power on and power off; they are not final, so they
 * can be reassigned.
 */
package mpay.apps.reader;

public class ReaderParams {
    public static String  APDU_PARAM = "apdu";
    public static String RPDU_PARAM = "rpdu";
    public static String POWER_ON = "poweron";
    public static String POWER_OFF = "poweroff";
}

// Stand-in for the Newland terminal's android.newland.os.NlBuild (firmware build info); a plain device stand-in.
package android.newland.os;

public class NlBuild {
    /** The terminal's TUSN; null on hardware that is not a Newland terminal. */
    public static String TUSN = null;

    public static class VERSION {
        /** Terminal firmware version, e.g. "V2.1.05"; null on hardware that is not a Newland terminal. */
        public static String NL_FIRMWARE = null;
        /** Terminal hardware id, e.g. "SA1"; null on hardware that is not a Newland terminal. */
        public static String NL_HARDWARE_ID = null;
    }
}

/*
 * Holds the app-specific C2D_MESSAGE permission name as a compile-time constant.
 */
package mpay.apps.mpayconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mpay.apps.mpayconnect.permission.C2D_MESSAGE";
    }
}

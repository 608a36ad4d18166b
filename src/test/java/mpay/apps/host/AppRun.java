package mpay.apps.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import mpay.apps.mpayconnect.MasterActivity;

/**
 * Part of the Robolectric host's set-up: runs the program as a user starts it, from its launcher
 * activity MasterActivity, with the permissions it asks for granted as the user would.
 */
public final class AppRun {

    /** What MasterActivity asks for before it shows anything. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS};

    private AppRun() {
    }

    /** Launches MasterActivity with the launcher's intent, as the home screen does. */
    public static ActivityController<MasterActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MasterActivity.class.getName());
        ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return master;
    }

    /** Lets the main looper and the app's background work run until done holds (30 s at most). */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}

/*
 * Each test starts PaymentHost and activates the terminal in @Before, then drives a real
 * SplashActivity under Robolectric. AppRun.waitFor waits until the activity's background work
 * shows on screen. The three tests cover an up-to-date version, missing bank data followed by a
 * retry, and a newer published version that blocks the way to login. The host is stopped once
 * after all tests, and the static Util.isAlcatel flag is cleared so later test classes do not
 * inherit an Alcatel terminal.
 */
package mpay.apps.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.LoginActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;

/**
 * SplashActivity launched on its own on an activated Alcatel terminal: its app-version check against the
 * host's update file, then the refresh of merchant info, project params, bank info and logos, then login.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process on an Alcatel terminal (MasterActivity tells the model at start), activated. */
    @Before
    public void activatedAlcatel() throws Exception {
        PaymentHost.start();
        // Set before any activity is built, so the model check during start-up already sees these
        // values.
        ShadowBuild.setManufacturer("TCL");
        ShadowBuild.setBrand("TCL");
        AppRun.activate();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
        Util.isAlcatel = false;
    }

    @Test
    public void sameVersionRefreshesTheTerminalDataThenOpensLogin() {
        // Both image stores are emptied first, so the later non-null checks prove the images were
        // downloaded in this run rather than left over.
        context.getSharedPreferences("bankBitMap", 0).edit().clear().commit();
        context.getSharedPreferences("logoBitMap", 0).edit().clear().commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView progress = splash.findViewById(R.id.txtProgressBar);
        AppRun.waitFor(() -> progress.getText().toString().startsWith("Completed. Proceeding to App"));
        assertEquals(context.getString(R.string.update_checker_dialog_text_up_to_date), ShadowToast.getTextOfLatestToast());
        assertNotNull(context.getSharedPreferences("bankBitMap", 0).getString("1", null));
        assertNotNull(context.getSharedPreferences("logoBitMap", 0).getString("logoBM", null));
        // Advances the main looper by two seconds so that a delayed start of LoginActivity after
        // the completion message gets to run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noStoredBankAsksToRetryAndTheRetryDownloadsThem() {
        new Bank(context).deleteAllBankData();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.waitFor(() -> "Bank Info Not Found!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView progress = splash.findViewById(R.id.txtProgressBar);
        AppRun.waitFor(() -> progress.getText().toString().startsWith("Completed. Proceeding to App"));
        // The retry passes only if at least one bank name is stored again afterwards.
        assertFalse(new Bank(context).getBankNameData("").isEmpty());
    }

    @Test
    public void newerPublishedVersionForcesTheUpdate() throws Exception {
        // Setting the installed version code to 0 in the package manager shadow makes any
        // published version newer.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 0;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.waitFor(() -> "A new version of the app is available.".equals(AppRun.message()));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", String.valueOf(shadowOf(update).getTitle()));
        assertFalse(shadowOf(update).isCancelable());
        // Three seconds of main-looper time pass while the dialog is open, and no activity may
        // have started: the update blocks the way to login.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Update downloads the package from the version file's url and hands it to the installer
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs on its own thread, so the test waits until the installer intent has
        // been queued.
        AppRun.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent installer = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The data URI is opened through the content resolver, and the served package is read as a
        // zip whose first entry must be PLACEHOLDER.txt.
        try (ZipInputStream apk = new ZipInputStream(context.getContentResolver().openInputStream(installer.getData()))) {
            assertEquals("PLACEHOLDER.txt", apk.getNextEntry().getName());
        }
    }
}

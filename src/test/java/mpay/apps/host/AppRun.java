package mpay.apps.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.meltatia.scanserver.ScanService;
import com.meltatia.scanserver.aidl.IScanService;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import mpay.apps.SplashActivity.SplashActivity;
import mpay.apps.bluetooth.BTService;
import mpay.apps.guidata.Item;
import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpayconnect.ActivatePage;
import mpay.apps.mpayconnect.LoginActivity;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReactivationActivity;
import mpay.apps.qr.QRProcessing;
import mpay.apps.util.Util;

/**
 * Part of the Robolectric host's set-up: runs the program as a user starts it, from its launcher
 * activity MasterActivity, with the permissions it asks for granted as the user would, on a device
 * that has what a terminal has: its id, the GPS provider on with a fix, and on a WizarPOS terminal
 * (Build manufacturer and brand "wizarpos") the scan server's service to bind.
 */
public final class AppRun {

    /** What MasterActivity asks for before it shows anything. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS};

    /** The first test terminal of stubs/mpayhost/host.json. */
    public static final String ACTIVATION_ID = "MPAY0112000001", PIN = "1111-2222-3333-4444", PASSWORD = "123456";

    /** The device's ANDROID_ID, and the fix its GPS provider has (Kuala Lumpur). */
    public static final String DEVICE_ID = "9f3c2a71b8e4d056";
    public static final double LATITUDE = 3.1390, LONGITUDE = 101.6869;

    private static ActivityController<MasterActivity> master;

    /** The application whose MasterActivities SalesScreens watches (Robolectric makes a new one for each test). */
    private static Application salesScreensOf;

    private AppRun() {
    }

    /**
     * Robolectric never stops a screen that another covers; a device hides its window. Here a resumed MasterActivity
     * (launched again, or called by another app's URL) hides the others': under Robolectric's frame clock two Sales
     * screens' banner marquees, each scrolling while the other waits to restart, would keep the main looper's idle()
     * running forever.
     */
    private static final class SalesScreens implements Application.ActivityLifecycleCallbacks {
        final Set<Activity> screens = Collections.newSetFromMap(new WeakHashMap<>());

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MasterActivity) {
                screens.add(activity);
                for (Activity screen : screens) {
                    if (screen.getWindow().peekDecorView() != null) {
                        screen.getWindow().peekDecorView().setVisibility(screen == activity ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Launches MasterActivity with the launcher's intent, as the home screen does. */
    public static ActivityController<MasterActivity> launch() {
        // A new process: the login cycle's flags, the terminal flags, the reader links, the Ezypay choice, the event bus and the current transaction start as Util declares them (Robolectric keeps statics between tests).
        Util.isLoggedIn = Util.isCheckedLogIn = Util.isLoginPending = Util.isCountingDown = Util.isLive = Util.isExit = Util.isUrlScheme = false;
        Util.isWizarPOSTerminal = Util.isHDXPOSTerminal = false;
        Util.isMP200 = Util.isMP200Found = Util.isMP200Connected = false;
        Util.isEasyPay = false;
        Util.easyPayData = null;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // the screens earlier tests left registered
        // BTService's loop, started once per JVM, reads Util.connection twice a pass; an app process never sees it turn null, so it changes while that loop sleeps
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (long end = System.currentTimeMillis() + 10000; busy(thread) && System.currentTimeMillis() < end; ) {
                Thread.onSpinWait();
            }
        }
        Util.connection = null;
        Util.currentTranObj = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        device(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MasterActivity.class.getName());
        if (salesScreensOf != RuntimeEnvironment.getApplication()) {
            salesScreensOf = RuntimeEnvironment.getApplication();
            salesScreensOf.registerActivityLifecycleCallbacks(new SalesScreens());
        }
        master = Robolectric.buildActivity(MasterActivity.class, launcher).setup();
        // MBBORSProcessing keeps the connection it finds when its class loads; in a new process that is this launch's, not an earlier test's
        ReflectionHelpers.setStaticField(MBBORSProcessing.class, "mConnection", Util.connection);
        ShadowLooper.idleMainLooper();
        return master;
    }

    /** Whether the thread is in a pass of BTService's loop, not in the loop's own Thread.sleep. */
    private static boolean busy(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        int caller = 0;
        while (caller < stack.length && stack[caller].getClassName().equals(Thread.class.getName())) {
            caller++;
        }
        return Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(BTService.class.getName()) && frame.getMethodName().equals("startService"))
                && !(caller > 0 && stack[caller].getClassName().equals(BTService.class.getName()));
    }

    /**
     * The device's id, readable both ways as on a device (Android answers Settings.System's android_id
     * from Settings.Secure); its GPS provider on with a fix; on a WizarPOS terminal the scan server's
     * service (stubs/com/meltatia/scanserver) bound by its action and package, as the device app is.
     */
    private static void device(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, DEVICE_ID);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        if (Build.MANUFACTURER.toLowerCase().contains("wizarpos") && Build.BRAND.toLowerCase().contains("wizarpos")) {
            Intent scan = new Intent(IScanService.class.getName()).setPackage("com.meltatia.scanserver");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scan, new ComponentName(scan.getPackage(), ScanService.class.getName()),
                    Robolectric.buildService(ScanService.class, scan).create().get().onBind(scan));
        }
    }

    /** Launches an activated terminal again: MasterActivity opens SplashActivity, whose checks and downloads end by opening LoginActivity (returned). */
    public static Intent relaunch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started(launch().get(), SplashActivity.class)).setup().get();
        waitFor(() -> splash.isFinishing());
        return started(splash, LoginActivity.class);
    }

    /** Presses the digit keys of the screen's amount keypad. */
    public static void key(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            screen.findViewById(screen.getResources().getIdentifier("number" + c, "id", screen.getPackageName())).performClick();
        }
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

    /**
     * On a new install: from the program's start, presses ActivatePage's Activate, fills ReactivationActivity's
     * form with the activation id and the PIN's four parts and submits it. Returns the form, working.
     */
    public static ReactivationActivity submitActivation(String activationId, String pin) {
        ActivityController<ActivatePage> page = Robolectric.buildActivity(ActivatePage.class,
                started(launch().pause().stop().get(), ActivatePage.class)).setup();
        page.get().findViewById(R.id.btnActivate).performClick();
        ReactivationActivity form = Robolectric.buildActivity(ReactivationActivity.class,
                started(page.get(), ReactivationActivity.class)).setup().get();
        page.pause().stop().destroy();
        String[] parts = pin.split("-");
        int[] fields = {R.id.txtMobilePin1, R.id.txtMobilePin2, R.id.txtMobilePin3, R.id.txtMobilePin4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(parts[i]);
        }
        ((EditText) form.findViewById(R.id.txtActivationID)).setText(activationId);
        shadowOf(form).clickMenuItem(R.id.action_Submit);
        return form;
    }

    /** Keys the amount on the Sales screen, presses Pay, then QR Pay on the payment choice; returns that screen. */
    public static Activity qrPay(MasterActivity master, String digits) {
        key(master, digits);
        master.findViewById(R.id.btnPay).performClick();
        Activity selection = Robolectric.buildActivity(PaymentSelection.class, started(master, PaymentSelection.class)).setup().get();
        selection.findViewById(R.id.btn_qrpay).performClick();
        return selection;
    }

    /** Opens the QR screen that screen started and hands it the code, as the ZXing scanner returns it. */
    public static QRProcessing scan(Activity screen, String code) {
        QRProcessing qr = Robolectric.buildActivity(QRProcessing.class, started(screen, QRProcessing.class)).setup().get();
        Intent scanner = shadowOf(qr).getNextStartedActivityForResult().intent;
        shadowOf(qr).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return qr;
    }

    /** Taps the drawer row with that title, as the user does with the drawer open. */
    public static void click(MasterActivity master, String title) {
        ListView drawer = drawerList(master);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((Item) drawer.getAdapter().getItem(i)).mTitle.equals(title)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    public static ListView drawerList(Activity master) {
        ListView found = find(master.getWindow().getDecorView());
        assertNotNull(found);
        return found;
    }

    private static ListView find(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof mpay.apps.guiadapter.DrawerAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen that screen started, checked to be the expected one. */
    public static Intent started(Activity screen, Class<?> expected) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the app's alert with this message and presses its button; returns the screen then started. */
    public static Intent answer(Activity screen, String message) {
        waitFor(() -> message.equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The message of the latest alert the app showed, or null. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Activates the test terminal through the app's own path; returns the screen it opens then (LoginActivity). */
    public static Intent activate() {
        return answer(submitActivation(ACTIVATION_ID, PIN), "Activation Successful");
    }

    /** Opens the login screen the app started, types the password and presses Login. */
    public static LoginActivity login(Intent loginScreen, String password) {
        return enter(Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get(), password);
    }

    /** Types the password on the login screen and presses Login. */
    public static LoginActivity enter(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.passwordEntered)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /** Activates the test terminal, logs in with its password and returns MasterActivity, back on top (its Sales screen). */
    public static MasterActivity activateAndLogin() {
        assertTrue(login(activate(), PASSWORD).isFinishing());
        return master.restart().resume().get();
    }

    /** The master screen's controller of the last launch, to pause and resume it as other screens cover it. */
    public static ActivityController<MasterActivity> master() {
        return master;
    }
}

package mpay.apps.pinpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mpay.apps.host.AppRun;
import mpay.apps.mpayconnect.LoginActivity;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.ReactivationActivity;

/** TEMPORARY until AppRun.activate() lands on startapp. */
final class TempSetup {
    static ActivityController<MasterActivity> activateAndLogin() {
        ActivityController<MasterActivity> master = AppRun.launch();
        Activity page = Robolectric.buildActivity(mpay.apps.mpayconnect.ActivatePage.class, shadowOf(master.get()).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.btnActivate).performClick();
        ReactivationActivity act = Robolectric.buildActivity(ReactivationActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) act.findViewById(R.id.txtActivationID)).setText("MPAY0112000001");
        ((EditText) act.findViewById(R.id.txtMobilePin1)).setText("1111");
        ((EditText) act.findViewById(R.id.txtMobilePin2)).setText("2222");
        ((EditText) act.findViewById(R.id.txtMobilePin3)).setText("3333");
        ((EditText) act.findViewById(R.id.txtMobilePin4)).setText("4444");
        shadowOf(act).clickMenuItem(R.id.action_Submit);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        System.err.println("DIALOG " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.passwordEntered)).setText("123456");
        login.findViewById(R.id.loginBtn).performClick();
        master.pause().resume();
        AppRun.waitFor(() -> master.get().findViewById(R.id.btnPay) != null);
        return master;
    }
}

/*
 * Runs the terminal's first-start flows under Robolectric against a PaymentHost: activation,
 * relaunch with refreshed data, login, the wrong-password lockout and the password reset. Each
 * test drives the screens through AppRun helpers. It then checks either the rows the entity
 * classes read back through the application context or the views on the resulting screen. Two
 * tests reach the host's private static methods by reflection, one to change its terminal data and
 * one to read it, so they depend on those method names and their single String parameter. The host
 * must be running before any activation, which setUp arranges.
 */
package mpay.apps.mpayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpay.apps.gui.PosFragment;
import mpay.apps.host.AppRun;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.util.Util;
import mpayhost.PaymentHost;

/** The start-up jobs from the program's start (MasterActivity) against the payment host replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The Robolectric application, so entity classes built with it read the same storage the
     * activities wrote during the test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Started for every test rather than once per class, and paired with the stop in @After.
        PaymentHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** The host reads its data file again at the next start: forgot-password changes a terminal's password. */
    @After
    public void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void activationStoresTheTerminalAndOpensLogin() {
        // activate returns the intent for the next screen, and only its target class is checked.
        Intent next = AppRun.activate();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T0000001", new Merchant(context).getMerchantData().get(0).getTerminalId());
        assertTrue(new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL).startsWith("https://payment.example"));
        assertEquals(1, new KernelConfig(context).getConfigData().size());
        assertEquals(9, new Bank(context).getBankNameData("").size());
        assertEquals("Demo Acquirer", new ProjectParams(context).getProjectParamsData().get(0).getBankDescription());
    }

    /** A relaunch of an activated terminal passes through SplashActivity, which takes the host's changed merchant record and the bank logos before its login. */
    @Test
    public void relaunchRefreshesTheTerminalDataBeforeLogin() throws Exception {
        AppRun.activate();
        // merchantOf is private and static, so it is invoked with a null receiver after
        // setAccessible. The test relies on the edit to the returned record reaching what the host
        // serves at relaunch.
        Method merchantOf = PaymentHost.class.getDeclaredMethod("merchantOf", String.class);
        merchantOf.setAccessible(true);
        ((JsonObject) merchantOf.invoke(null, "T0000001")).getAsJsonObject("record").addProperty("companyName", "Demo Cafe Bangsar");
        // Clearing the logo store first makes the later contains("1") prove that the relaunch
        // wrote the logos again, rather than finding ones kept from activation.
        context.getSharedPreferences("bankBitMap", 0).edit().clear().commit();
        AppRun.relaunch();
        assertEquals("Demo Cafe Bangsar", new Merchant(context).getMerchantData().get(0).getCompanyName());
        assertTrue(context.getSharedPreferences("bankBitMap", 0).contains("1"));
    }

    @Test
    public void wrongPinFailsActivation() {
        // A PIN that the host refuses: the failure message must show, and no merchant row may be
        // stored.
        AppRun.answer(AppRun.submitActivation(AppRun.ACTIVATION_ID, "1111-2222-3333-0000"), "Activation Failed");
        assertTrue(new Merchant(context).getMerchantData().isEmpty());
    }

    @Test
    public void loginOpensTheSalesScreen() {
        MasterActivity master = AppRun.activateAndLogin();
        // The static login flag is set by a successful login.
        assertTrue(Util.isLoggedIn);
        assertTrue(master.getSupportFragmentManager().findFragmentByTag("Sales") instanceof PosFragment);
        assertTrue(master.getSupportFragmentManager().findFragmentByTag("Sales").isVisible());
    }

    @Test
    public void threeWrongPasswordsBlockLoginForFiveMinutesAlsoAfterARestart() {
        // "000000" is not the terminal's password, so this and the next two attempts all fail, and
        // the third one starts the block.
        LoginActivity login = AppRun.login(AppRun.activate(), "000000");
        AppRun.answer(login, "Invalid password entered");
        AppRun.answer(AppRun.enter(login, "000000"), "Invalid password entered");
        AppRun.answer(AppRun.enter(login, "000000"), "Invalid password entered");
        TextView countdown = login.findViewById(R.id.countdown);
        // The regex accepts 4:50 to 4:59, which proves the countdown started from five minutes and
        // has already ticked.
        AppRun.waitFor(() -> countdown.getText().toString().matches("4:5\\d"));
        assertEquals("Access blocked. Try again after", ((TextView) login.findViewById(R.id.welcomeText)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.passwordBox).getVisibility());

        // A new LoginActivity from the relaunch intent still hides the password box, so the block
        // outlives the blocked activity instance.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, AppRun.relaunch()).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.passwordBox).getVisibility());
    }

    @Test
    public void forgotPasswordSetsTheHostsNewPassword() throws Exception {
        LoginActivity login = AppRun.login(AppRun.activate(), "000000");
        AppRun.answer(login, "Invalid password entered");
        login.findViewById(R.id.forgotPassLink).performClick();
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                AppRun.started(login, ForgetPasswordActivity.class)).setup().get();
        ((EditText) forgot.findViewById(R.id.activationID)).setText(AppRun.ACTIVATION_ID);
        shadowOf(forgot).clickMenuItem(R.id.action_Submit);
        AppRun.answer(forgot, "Password reset successful\nNew password was sent to your email");
        assertTrue(forgot.isFinishing());

        // The private static terminal method gives the host's current record for the terminal, and
        // its "password" field is the one the reset produced. Logging in with it must finish the
        // login screen.
        Method terminal = PaymentHost.class.getDeclaredMethod("terminal", String.class);
        terminal.setAccessible(true);
        String mailed = ((JsonObject) terminal.invoke(null, "T0000001")).get("password").getAsString();
        AppRun.enter(login, mailed);
        assertTrue(login.isFinishing());
    }
}

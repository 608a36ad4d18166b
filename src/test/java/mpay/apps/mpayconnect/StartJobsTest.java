package mpay.apps.mpayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpay.apps.host.AppRun;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpayhost.PaymentHost;

/** The start-up jobs from the program's start (MasterActivity) against the payment host replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        PaymentHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void activationStoresTheTerminalAndOpensLogin() {
        Intent next = AppRun.activate();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T0000001", new Merchant(context).getMerchantData().get(0).getTerminalId());
        assertTrue(new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL).startsWith("https://payment.example"));
        assertEquals(1, new KernelConfig(context).getConfigData().size());
        assertEquals(5, new Bank(context).getBankNameData("").size());
        assertEquals("Demo Acquirer", new ProjectParams(context).getProjectParamsData().get(0).getBankDescription());
    }

    @Test
    public void wrongPinFailsActivation() {
        AppRun.answer(AppRun.submitActivation(AppRun.ACTIVATION_ID, "1111-2222-3333-0000"), "Activation Failed");
        assertTrue(new Merchant(context).getMerchantData().isEmpty());
    }
}

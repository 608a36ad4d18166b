/*
 * Feeds a canned SOAP activation reply through ParserManager.parseMerchantInfo, stores the result
 * through Merchant and CustomUrl, and checks what comes back from storage. The parse returns the
 * merchants, and MerchantInfoXMLParser's static getters then hand out the custom URLs and kernel
 * configs gathered by that same parse, so they are read right after it. Robolectric supplies the
 * application Context that backs storage. A second test reuses the reply as a merchant download
 * and checks that no default password is kept.
 */
package mpay.apps.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.Merchant;

@RunWith(RobolectricTestRunner.class)
public class ActivationReplyTest {

    /**
     * One return element carrying one merchant, the configIP and configPort values, three URL
     * elements and defPassword 1234.
     */
    private static final String REPLY =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<ns:fncActivateAccountResponse xmlns:ns=\"http://webService\"><ns:fncActivateAccountReturn>"
            + "<ns:MBBreturnURL>https://payment.example/mbb</ns:MBBreturnURL>"
            + "<ns:terminalID>T0000001</ns:terminalID><ns:merchantID>M000000000001</ns:merchantID>"
            + "<ns:companyName>Corner Shop</ns:companyName><ns:stateName>Selangor</ns:stateName>"
            + "<ns:status>3</ns:status><ns:defPassword>1234</ns:defPassword>"
            + "<ns:configIP>kernel.example</ns:configIP><ns:configPort>7000</ns:configPort>"
            + "<ns:bankInfoURL>https://payment.example/bankInfo</ns:bankInfoURL>"
            + "<ns:resetPasswordURL>https://payment.example/resetPassword</ns:resetPasswordURL>"
            + "</ns:fncActivateAccountReturn></ns:fncActivateAccountResponse></soapenv:Body></soapenv:Envelope>";

    @Test
    public void activationReplyFillsMerchantAndCustomUrlRows() {
        Context context = RuntimeEnvironment.getApplication();

        // The false flag is used for the activation reply. The download test passes true.
        ArrayList<Merchant> merchants = ParserManager.parseMerchantInfo(REPLY, false);
        // These static getters take no argument and give what the parse just above collected.
        ArrayList<CustomUrl> urls = MerchantInfoXMLParser.getCustomUrlData();
        ArrayList<KernelConfig> configs = MerchantInfoXMLParser.getConfigData();
        assertEquals(1, merchants.size());
        assertEquals(1, configs.size());

        // stored as ReactivationActivity stores a successful activation
        for (Merchant merchant : merchants) new Merchant(context).addMerchantData(merchant);
        for (CustomUrl url : urls) new CustomUrl(context).addCustomUrl(url);

        // get(0) is expected to be the merchant just added. This relies on Robolectric giving each
        // test a fresh application, so no earlier row comes first.
        Merchant stored = new Merchant(context).getMerchantData().get(0);
        assertEquals("T0000001", stored.getTerminalId());
        assertEquals("M000000000001", stored.getMerchantId());
        assertEquals("Selangor", stored.getState());
        assertEquals("3", stored.getStatus());
        // The password is checked with compareEncryptedData against the plain 1234 from
        // defPassword, so the stored value is expected in encrypted form.
        assertTrue(PasswordEncryption.compareEncryptedData(stored.getPassword(), "1234"));

        // Each URL is looked up by a customUrlLinkName key named like its element in REPLY.
        CustomUrl lookup = new CustomUrl(context);
        assertEquals("https://payment.example/bankInfo",
                lookup.getWebServiceUrl(CustomUrl.customUrlLinkName.bankInfoURL));
        assertEquals("https://payment.example/resetPassword",
                lookup.getWebServiceUrl(CustomUrl.customUrlLinkName.resetPasswordURL));
        assertEquals("https://payment.example/mbb",
                lookup.getWebServiceUrl(CustomUrl.customUrlLinkName.MBBreturnURL));
    }

    @Test
    public void merchantDownloadKeepsNoDefaultPassword() {
        // Replacing the element prefix turns the same body into fncDownloadMerchantResponse and
        // fncDownloadMerchantReturn. Only the reply type and the true flag differ from the
        // activation case.
        String download = REPLY.replace("fncActivateAccount", "fncDownloadMerchant");
        ArrayList<Merchant> merchants = ParserManager.parseMerchantInfo(download, true);
        assertEquals(1, merchants.size());
        // With the download flag, the defPassword 1234 in the reply is not kept and the password
        // stays null.
        assertEquals(null, merchants.get(0).getPassword());
    }
}

/*
 * Stores and rereads Merchant and MasterTrans rows under Robolectric. Each entity class has a
 * no-argument constructor that makes a value object and a Context constructor that reads and
 * writes its table. Every read builds a new accessor, so each assertion checks what storage
 * returned, not the state of an object held by the test.
 */
package mpay.apps.mpaypro.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.encrypt.PasswordEncryption;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application context gives the entity classes their storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void merchantIsStoredAndItsPasswordUpdatedInPlace() {
        Merchant merchant = new Merchant();
        merchant.setTerminalId("T0000001");
        merchant.setMerchantId("M000000000001");
        merchant.setCompanyName("Corner Shop");
        // The password is stored encrypted, and at the end compareEncryptedData checks it against
        // the plain text "9876".
        merchant.setPassword(PasswordEncryption.encryptPassword("1234"));
        assertTrue(new Merchant(context).addMerchantData(merchant));

        ArrayList<Merchant> rows = new Merchant(context).getMerchantData();
        assertEquals(1, rows.size());
        Merchant stored = rows.get(0);
        assertEquals("T0000001", stored.getTerminalId());
        assertEquals("Corner Shop", stored.getCompanyName());

        stored.setPassword(PasswordEncryption.encryptPassword("9876"));
        // The update is given the row read back from storage, and the unchanged merchant id after
        // it shows the other fields stayed as stored.
        assertTrue(new Merchant(context).updateMerchantPassword(stored));
        Merchant reread = new Merchant(context).getMerchantData().get(0);
        assertTrue(PasswordEncryption.compareEncryptedData(reread.getPassword(), "9876"));
        assertEquals("M000000000001", reread.getMerchantId());

        // After deleteAll, the read returns an empty list.
        assertTrue(new Merchant(context).deleteAllMerchantData());
        assertTrue(new Merchant(context).getMerchantData().isEmpty());
    }

    @Test
    public void masterTransIsStoredAndFoundByTraceNumber() {
        MasterTrans tran = new MasterTrans();
        tran.setmTrxId("1001");
        tran.setTraceNo("000123");
        tran.setTranType("0200");
        tran.setSubType("00");
        tran.setAmount(12.50);
        tran.setResponseCode("00");
        tran.setAppLabel("VISA CREDIT");
        tran.setMerchantId("M000000000001");
        tran.setSaleDateTime(new Date());
        assertTrue(new MasterTrans(context).addMasterTransData(tran));

        ArrayList<MasterTrans> found = new MasterTrans(context).getTransactionWithTraceNo("000123");
        assertEquals(1, found.size());
        assertEquals("1001", found.get(0).getmTrxId());
        // The amount is a double, so it is compared within a tolerance of 0.001.
        assertEquals(12.50, found.get(0).getAmount(), 0.001);
        // An unknown trace number yields an empty list, not null.
        assertTrue(new MasterTrans(context).getTransactionWithTraceNo("999999").isEmpty());
        // the MBB ORS void finds its sale by trace number, app label and merchant
        assertEquals("1001", new MasterTrans(context).getMasterTransWithSpecialParam("000123", "VISA CREDIT", "M000000000001").getmTrxId());
    }
}

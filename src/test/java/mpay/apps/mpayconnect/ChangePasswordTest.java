/*
 * Saves a merchant whose password is the hash of 1111, then fills the ChangePassword screen three
 * times, saving through its options menu and reading the stored value after each try. The order
 * matters. A wrong current password and a mismatched confirmation must each leave the old hash in
 * place, and only the last, consistent try replaces it.
 */
package mpay.apps.mpayconnect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.mpaypro.entity.Merchant;

/** Change password: the current password is checked, the new one is stored as its hash. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Merchant merchant = new Merchant();
        merchant.setPassword(PasswordEncryption.encryptPassword("1111"));
        // This merchant row is the one stored() reads back as the first row.
        new Merchant(context).addMerchantData(merchant);
    }

    private void save(String current, String fresh, String confirm) {
        ChangePassword screen = Robolectric.setupActivity(ChangePassword.class);
        ((EditText) screen.findViewById(R.id.txtCurrentPass)).setText(current);
        ((EditText) screen.findViewById(R.id.txtNewPass)).setText(fresh);
        ((EditText) screen.findViewById(R.id.txtConfirmPass)).setText(confirm);
        // Save is triggered by passing a fake menu item with the save id straight to
        // onOptionsItemSelected, without inflating a menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_Save));
    }

    private String stored() {
        // Reads the first merchant row, the one added in setUp.
        return new Merchant(context).getMerchantData().get(0).getPassword();
    }

    @Test
    public void newPasswordIsStoredHashedOnlyAfterTheCurrentOneMatches() {
        save("9999", "2222", "2222");
        // With a wrong current password, the hash of 1111 stays.
        assertEquals(PasswordEncryption.encryptPassword("1111"), stored());

        save("1111", "2222", "2223");
        // The current password is right but the confirmation 2223 differs from 2222, so nothing
        // changes.
        assertEquals(PasswordEncryption.encryptPassword("1111"), stored());

        save("1111", "2222", "2222");
        // When all three fields agree, the stored value becomes the hash of 2222, never the plain
        // text.
        assertEquals(PasswordEncryption.encryptPassword("2222"), stored());
    }
}

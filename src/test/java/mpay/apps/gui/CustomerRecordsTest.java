/*
 * Drives AddEditCustomer and CustomerFragment under Robolectric against the customer store.
 * Records are saved through the save menu item, then listed and filtered in the fragment, which is
 * hosted by a bare FragmentActivity. They are removed through the edit screen's delete
 * confirmation. The assertions also read the store directly through Customer, so both the screens
 * and the stored rows are checked. The counts assume each test begins with no stored customers.
 */
package mpay.apps.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import mpay.apps.mpayconnect.AddEditCustomer;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Customer;

/** Customer records: added on AddEditCustomer, found by the list's search, deleted from its edit screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRecordsTest {

    /**
     * Opens the editor with the pageState extra, "Add" or "Edit". CustomerId is added only when an
     * id is given, as it is for editing.
     */
    private AddEditCustomer editor(String pageState, Integer id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditCustomer.class).putExtra("pageState", pageState);
        if (id != null) {
            intent.putExtra("CustomerId", id.intValue());
        }
        return Robolectric.buildActivity(AddEditCustomer.class, intent).setup().get();
    }

    private void add(String name, String email, String state) {
        AddEditCustomer add = editor("Add", null);
        ((EditText) add.findViewById(R.id.txtCustName)).setText(name);
        ((EditText) add.findViewById(R.id.txtCustEmail)).setText(email);
        ((EditText) add.findViewById(R.id.txtCustState)).setText(state);
        // The save action is sent straight to onOptionsItemSelected, bypassing the menu. A
        // finishing activity is the sign that the record was accepted.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveCustomer));
        assertTrue(add.isFinishing());
    }

    @Test
    public void customerIsAddedFoundBySearchAndDeleted() {
        add("Alice Tan", "alice@shop.com", "Selangor");
        // This customer's email is empty and the save must still finish, so an empty email is
        // accepted where a malformed one is not.
        add("Bob Lee", "", "Johor");

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CustomerFragment.newInstance("")).commitNow();
        ListView list = host.findViewById(R.id.customerListView);
        assertEquals(2, list.getAdapter().getCount());

        // Switches the search to the state field, so "Joh" matches Bob's state, Johor, rather than
        // a name.
        host.findViewById(R.id.button_state).performClick();
        ((SearchView) host.findViewById(R.id.customerSearchBar)).setQuery("Joh", true);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob Lee", list.getAdapter().getItem(0));

        // The id is looked up in the store by name, because the list items are plain name strings.
        int bobId = new Customer(host).searchCustomerData("name", "Bob").get(0).getId();
        AddEditCustomer edit = editor("Edit", bobId);
        assertEquals("Johor", ((EditText) edit.findViewById(R.id.txtCustState)).getText().toString());
        edit.findViewById(R.id.btnDeleteCustomer).performClick();
        // "Yes" is the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work left queued by the delete, so the activity has finished and the row is
        // gone before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals(1, new Customer(host).getCustomerData().size());
        assertEquals("Alice Tan", new Customer(host).getCustomerData().get(0).getName());
    }

    @Test
    public void customerWithoutNameOrWithBadEmailIsNotStored() {
        // Saves twice: first with an email but no name, then with a name but an email whose domain
        // has no dot. Neither save may finish the screen or store a row.
        AddEditCustomer add = editor("Add", null);
        ((EditText) add.findViewById(R.id.txtCustEmail)).setText("carol@shop.com");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveCustomer));
        ((EditText) add.findViewById(R.id.txtCustName)).setText("Carol");
        ((EditText) add.findViewById(R.id.txtCustEmail)).setText("carol@shop");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveCustomer));
        assertTrue(!add.isFinishing());
        assertTrue(new Customer(add).getCustomerData().isEmpty());
    }
}

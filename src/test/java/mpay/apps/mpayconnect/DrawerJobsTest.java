/*
 * Each test starts from AppRun.activateAndLogin against one PaymentHost that runs for the whole
 * class: it is started before the first test and stopped after the last. Drawer rows are pressed
 * by title through AppRun.click. Results are read as the master's current fragment (the first one
 * not detached), as the next activity the master started, or as the latest AlertDialog's title or
 * message. In the product and refund jobs, child activities are built by hand from the intents the
 * master started, and the master is paused and resumed around them through its ActivityController.
 * Layout checks compare window-coordinate positions against the window or the list holding the
 * views.
 */
package mpay.apps.mpayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mpay.apps.gui.AboutFragment;
import mpay.apps.gui.CustomerFragment;
import mpay.apps.gui.HelpFragment;
import mpay.apps.gui.PosFragment;
import mpay.apps.gui.ProductFragment;
import mpay.apps.gui.SettingFragment;
import mpay.apps.guidata.Item;
import mpay.apps.host.AppRun;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Product;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.product.AddEditProduct;
import mpay.apps.qr.QRProcessing;
import mpayhost.PaymentHost;

/**
 * The master screen's drawer, from the program's start with an activated, logged-in terminal:
 * each entry opens its screen, a product is added and edited through Products Management, and a
 * voucher is redeemed (once); a QR sale keyed on the Sales screen, then refunded from its detail and a drawer QR refund;
 * the drawer header's buttons open what they say, a cart row is removed alone,
 * and the screens fit Robolectric's default screen (native graphics measure text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        PaymentHost.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MasterActivity master = AppRun.activateAndLogin();
        // Titles come from the drawer adapter's Item rows, so this checks both the entries and
        // their order.
        ListView drawer = AppRun.drawerList(master);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((Item) drawer.getAdapter().getItem(i)).mTitle);
        }
        // There are exactly fifteen rows in this order, so an extra, missing or moved entry fails
        // here.
        assertEquals(List.of("Name", "POS", "Void", "Refund", "Table Pay", "Redeem Voucher", "Preauth", "Balance Inquiry", "Ezypay", "Products Management",
                "Customer Records", "System Settings", "About", "Helpline", "Logout"), titles);

        Fragment sales = current(master);
        // Clearing the started-activity queue first means an activity left over from login cannot
        // be mistaken for one started by Name.
        shadowOf(master).clearNextStartedActivities();
        AppRun.click(master, "Name");
        // Name neither swaps the fragment (the same instance, compared by reference) nor starts an
        // activity.
        assertTrue(sales == current(master) && shadowOf(master).getNextStartedActivity() == null);
        AppRun.click(master, "POS");
        assertTrue(current(master) instanceof ProductSale);
        AppRun.click(master, "Void");
        // The dialog appears asynchronously, so its title is polled; titleOf gives an empty string
        // until a dialog is showing.
        AppRun.waitFor(() -> titleOf(ShadowAlertDialog.getLatestAlertDialog()).equals("Choose Void Type"));
        // the location permission is granted and the device has a fix: the Void asks for nothing more
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog
                && titleOf((AlertDialog) d).equals("Location Permission Required")));
        // The dialog is dismissed so that the next latest dialog can only be Refund's.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppRun.click(master, "Refund");
        AppRun.waitFor(() -> titleOf(ShadowAlertDialog.getLatestAlertDialog()).equals("Choose Refund Type"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppRun.click(master, "Preauth");
        // Preauth reuses PosFragment and is told apart by its tag.
        assertEquals("Preauth", current(master).getTag());
        assertTrue(current(master) instanceof PosFragment);
        AppRun.click(master, "Balance Inquiry");
        // Balance Inquiry starts PinPadProcessing as an activity rather than swapping a fragment.
        assertEquals(PinPadProcessing.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        AppRun.click(master, "Ezypay");
        assertEquals("Ezypay", current(master).getTag());
        AppRun.click(master, "Products Management");
        assertTrue(current(master) instanceof ProductFragment);
        AppRun.click(master, "Customer Records");
        assertTrue(current(master) instanceof CustomerFragment);
        AppRun.click(master, "System Settings");
        assertTrue(current(master) instanceof SettingFragment);
        AppRun.click(master, "About");
        assertTrue(current(master) instanceof AboutFragment);
        AppRun.click(master, "Helpline");
        assertTrue(current(master) instanceof HelpFragment);
        AppRun.click(master, "Logout");
        // Logout only asks for confirmation, and the test ends with the dialog still open.
        assertEquals("Are you sure you want to logout? \nThis will quit the application",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void productIsAddedAndEditedFromProductsManagement() {
        MasterActivity master = AppRun.activateAndLogin();
        ActivityController<MasterActivity> screen = AppRun.master();
        AppRun.click(master, "Products Management");
        // Kept so that its product list can be read after the add screen closes.
        ProductFragment products = (ProductFragment) current(master);

        // The menu item starts AddEditProduct. The master is paused, as if the new screen covered
        // it, and that screen is built from the started intent.
        shadowOf(master).clickMenuItem(R.id.action_addProduct);
        screen.pause();
        AddEditProduct add = Robolectric.buildActivity(AddEditProduct.class, shadowOf(master).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.txtProdName)).setText("Kopi");
        ((EditText) add.findViewById(R.id.txtProdCode)).setText("K01");
        shadowOf(add).clickMenuItem(R.id.action_saveProduct);
        // Saving without a price shows this message and leaves the screen open.
        assertEquals("Product price is mandatory", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.txtPrice)).setText("3.50");
        ((EditText) add.findViewById(R.id.txtUom)).setText("cup");
        shadowOf(add).clickMenuItem(R.id.action_saveProduct);
        // Once the price and unit are filled in, saving finishes the screen.
        assertTrue(add.isFinishing());

        // Resuming the master refreshes the list, so the new product is its only row.
        screen.resume();
        ListView list = products.getView().findViewById(R.id.productListView);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 starts the edit screen with pageState Edit, which loads the stored
        // fields, as the name check shows.
        list.performItemClick(null, 0, 0);
        Intent editIntent = shadowOf(master).getNextStartedActivity();
        screen.pause();
        assertEquals("Edit", editIntent.getStringExtra("pageState"));
        AddEditProduct edit = Robolectric.buildActivity(AddEditProduct.class, editIntent).setup().get();
        assertEquals("Kopi", ((EditText) edit.findViewById(R.id.txtProdName)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtProdName)).setText("Kopi O");
        ((EditText) edit.findViewById(R.id.txtPrice)).setText("4.00");
        shadowOf(edit).clickMenuItem(R.id.action_saveProduct);
        assertTrue(edit.isFinishing());

        // The product is looked up by code K01; the edit changed the name and price of the stored
        // product.
        Product stored = new Product(master).searchProductData("prodCode", "K01").get(0);
        assertEquals("Kopi O", stored.getProdName());
        // Prices are doubles, so they are compared within 0.001.
        assertEquals(4.0, stored.getUPrice(), 0.001);
    }

    @Test
    public void qrSaleFromTheSalesKeypadIsApprovedAndStored() {
        MasterActivity master = AppRun.activateAndLogin();
        // the first Sales screen after activation and login shows the host's maintenance message
        AppRun.waitFor(() -> master.findViewById(R.id.text).getVisibility() == View.VISIBLE);
        // 1250 is keyed on the Sales keypad and the QR scan is answered. The stored sale reads
        // 12.50, so the keyed digits count in cents.
        QRProcessing qr = AppRun.scan(AppRun.qrPay(master, "1250"), "281234567890");
        // The poll waits for any summary text, so the next line reports which outcome came.
        AppRun.waitFor(() -> !((TextView) qr.findViewById(R.id.summaryMessage)).getText().toString().isEmpty());
        assertEquals("TRADE SUCCESS", ((TextView) qr.findViewById(R.id.summaryMessage)).getText().toString());
        assertEquals(12.50, new MasterTrans(qr).getMasterTransDataByResponseCode("00").get(0).getAmount(), 0.001);

        // the sale refunded from its detail, then a drawer QR refund: it goes to the QR refund, with no profile of that sale
        header(master, R.id.btnCustomer, "Transaction logs");
        ((ListView) master.findViewById(R.id.tranListView)).performItemClick(null, 0, 0);
        // The detail screen is built from the intent the master started for TransactionDetail, and
        // its Refund button is pressed.
        Robolectric.buildActivity(TransactionDetail.class, AppRun.started(master, TransactionDetail.class)).setup().get().findViewById(R.id.btnRefund).performClick();
        // Pausing and resuming put the master back in front after the detail screen.
        AppRun.master().pause().resume();
        // Refund is the screen shown, so its drawer row only closes the drawer: another screen first
        AppRun.click(master, "Products Management");
        AppRun.click(master, "Refund");
        AppRun.waitFor(() -> titleOf(ShadowAlertDialog.getLatestAlertDialog()).equals("Choose Refund Type"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // By the same cents reading, 300 keys a 3.00 refund, which Pay then submits.
        AppRun.key(master, "300");
        master.findViewById(R.id.btnPay).performClick();
        // This is checked on the started intent, before any QRProcessing screen is built.
        assertFalse(AppRun.started(master, QRProcessing.class).hasExtra("paymentProfileID"));
    }

    @Test
    public void voucherIsRedeemedFromTheDrawer() {
        MasterActivity master = AppRun.activateAndLogin();
        AppRun.click(master, "Redeem Voucher");
        // AppRun.scan answers the scan with the voucher code, and the redemption runs in
        // QRProcessing.
        QRProcessing voucher = AppRun.scan(master, "MPV000123456");
        AppRun.waitFor(() -> !new MasterTrans(voucher).getMasterTransDataByResponseCode("00").isEmpty());
        // The stored voucher data holds the scanned code.
        assertTrue(new MasterTrans(voucher).getMasterTransDataByResponseCode("00").get(0).getVoucherData().contains("MPV000123456"));
        AppRun.click(master, "Redeem Voucher");
        QRProcessing again = AppRun.scan(master, "MPV000123456");
        // A second scan of the same code ends with this status message.
        AppRun.waitFor(() -> ((TextView) again.findViewById(R.id.statusMessage)).getText().toString().equals("VOUCHER ALREADY REDEEMED"));
    }

    @Test
    public void drawerHeaderButtonsOpenWhatTheirLabelsSay() {
        MasterActivity master = AppRun.activateAndLogin();
        // Cleared so the MerchantInformation check below sees only the activity the header button
        // starts.
        shadowOf(master).clearNextStartedActivities();
        // Button ids and labels do not line up (btnCustomer reads Transaction logs), so each
        // button is checked by its label before it is pressed.
        header(master, R.id.btnCustomer, "Transaction logs");
        assertEquals("Transaction Logs", current(master).getTag());
        header(master, R.id.btnProduct, "Merchant information");
        assertEquals(MerchantInformation.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        header(master, R.id.btnTips, "POS");
        assertTrue(current(master) instanceof ProductSale);
    }

    /** At Robolectric's default screen (320x470 dp): the bottom bar, the Sales keypad and the POS cart show their controls whole. */
    @Test
    public void screensFitTheDefaultScreen() {
        // before activation the master screen shows its whole bottom bar: labels break between words only
        MasterActivity fresh = AppRun.launch().get();
        for (int id : new int[] {R.id.btn_menu_payment, R.id.btn_menu_voucher, R.id.btn_menu_giftCard, R.id.btn_menu_loyalty,
                R.id.btn_menu_mbb_loyalty, R.id.btn_menu_transLog}) {
            TextView button = fresh.findViewById(id);
            for (int line = 1; line < button.getLineCount(); line++) {
                assertEquals(' ', button.getText().charAt(button.getLayout().getLineStart(line) - 1));
            }
            // The button's bottom, in window coordinates, may not go past the window's height.
            assertTrue(bottom(button) <= fresh.getWindow().getDecorView().getHeight());
        }

        MasterActivity master = AppRun.activateAndLogin();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the Sales screen shows its Sale/Pay part a second after it opens
        View pay = master.findViewById(R.id.btnPay);
        // The Sales screen's scroll container is the parent of mainLayout.
        ScrollView sales = (ScrollView) master.findViewById(R.id.mainLayout).getParent();
        // Scrolling by the child's full height reaches the bottom, because ScrollView clamps the
        // offset to its range.
        sales.scrollTo(0, sales.getChildAt(0).getHeight());
        // Once scrolled, Pay must be shown and must end within the window.
        assertTrue(pay.isShown() && bottom(pay) <= master.getWindow().getDecorView().getHeight());

        for (String name : new String[] {"Kopi", "Teh", "Roti"}) {
            // Three products at 3.50, each with its code equal to its name, are added through the
            // entity before the POS screen opens.
            Product product = new Product(master);
            product.setProdName(name);
            product.setProdCode(name);
            product.setUPrice(3.50);
            product.addProductData(product);
        }
        AppRun.click(master, "POS");
        // Opens the product picker, and the looper is idled so the picker shows.
        master.findViewById(R.id.btnAddProduct).performClick();
        ShadowLooper.idleMainLooper();
        ListView products = master.findViewById(R.id.lvProductList);
        // All three rows exist as child views and the third ends within the list, so none needs
        // scrolling.
        assertEquals(3, products.getChildCount());
        assertTrue(products.getChildAt(2).getBottom() <= products.getHeight());
        // Picking the first product puts one row in the cart.
        products.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ListView cart = master.findViewById(R.id.lvSaleProductList);
        // The cart row's title must fit on one line.
        assertEquals(1, ((TextView) cart.getChildAt(0).findViewById(R.id.catTitle)).getLineCount());
        assertTrue(cart.getChildAt(0).getBottom() <= cart.getHeight());
    }

    /** At quantity 1 a cart row's minus removes that row alone: the product at its other price, and in a stored order, stays. */
    @Test
    public void removingACartRowKeepsTheProductsOtherRows() {
        MasterActivity master = AppRun.activateAndLogin();
        SaleTranItems rows = new SaleTranItems(master);
        // Three cart rows of the same product (id 7): order id empty at 3.5 and at 4.0, and order
        // id T1 at 3.5.
        for (String[] row : new String[][] {{"", "3.5"}, {"", "4.0"}, {"T1", "3.5"}}) {
            SaleTranItems item = new SaleTranItems();
            item.setProdId(7);
            item.setProdName("Kopi");
            item.setProdCode("Kopi");
            item.setUPrice(Double.parseDouble(row[1]));
            item.setQty(1);
            item.setTotalAmount(Double.parseDouble(row[1]));
            item.setOrderId(row[0]);
            rows.addSaleTranData(item);
        }
        AppRun.click(master, "POS");
        ShadowLooper.idleMainLooper();
        ListView cart = master.findViewById(R.id.lvSaleProductList);
        // Only two rows show in the cart, while all three stay in storage.
        assertEquals(2, cart.getChildCount());
        // Minus on the first shown row, at quantity 1, removes it.
        cart.getChildAt(0).findViewById(R.id.btnDecrement).performClick();
        List<String> left = new ArrayList<>();
        for (SaleTranItems item : rows.getTranItemData()) {
            left.add(item.getOrderId() + ":" + item.getUPrice());
        }
        // Each row prints as orderId:price, so the empty order id gives :4.0. The 3.5 row without
        // an order is gone, and the T1 row at the same price remains.
        assertEquals(List.of(":4.0", "T1:3.5"), left);
    }

    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // This is the top in window coordinates plus the height: a view at y 400 that is 60 tall
        // ends at 460.
        return at[1] + view.getHeight();
    }

    /** Checks the label of a button of the drawer's header (its POS row) and presses it. */
    private static void header(MasterActivity master, int id, String label) {
        ListView drawer = AppRun.drawerList(master);
        Button button = null;
        // The loop stops at the first row titled POS and takes the button from a view the adapter
        // builds for that row.
        for (int i = 0; button == null; i++) {
            if (((Item) drawer.getAdapter().getItem(i)).mTitle.equals("POS")) {
                button = drawer.getAdapter().getView(i, null, drawer).findViewById(id);
            }
        }
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Idling runs whatever the click posts to the main looper before the caller checks
        // results.
        ShadowLooper.idleMainLooper();
    }

    private static String titleOf(AlertDialog dialog) {
        // An empty string for a missing or dismissed dialog lets waitFor compare titles without a
        // null check.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static Fragment current(MasterActivity master) {
        // The current screen is the first fragment that is not detached, or null when every
        // fragment is detached.
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (!f.isDetached()) {
                return f;
            }
        }
        return null;
    }
}

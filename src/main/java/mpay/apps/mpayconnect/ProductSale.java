/*
 * Runs a product-sale cart screen: the product list adds items to a cart that is stored as
 * SaleTranItems rows with an empty order id, and the cart rows change through plus/minus buttons
 * or a swipe. The cart total lives in three places that are kept equal: netTotalToSend, the
 * tvAmount label and Util.multipleProdTotal. The transaction type chosen with the
 * sale/preauth/refund buttons is written into the shared Util.currentTranObj, and onResume reads
 * that object's customer name, tips and cashback for display. Views are bound in onCreateView,
 * Util.currentTranObj is created in onViewCreated, and the cart is rebuilt from storage in
 * onResume, so each step depends on the one before it. Pay checks the total against MAXLIMIT and
 * then opens one of three payment activities, chosen from the bank and kernel configuration.
 */
package mpay.apps.mpayconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mpay.apps.gui.MasterFragment;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Product;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.paytext.PaytextProcessing;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.product.AddEditProduct;
import mpay.apps.util.SwipeDismissListViewTouchListener;
import mpay.apps.util.Util;

/**
 * Also receives location callbacks, which store the latest coordinates in lat and lng.
 */
public class ProductSale extends MasterFragment implements
        LocationListener {
    /**
     * Cart rows with images left out. The list is replaced in onResume and then changed in place
     * by updateSaleAdapter, the product click handler and Clear All. saleAdapter wraps this same
     * list object, so notifyDataSetChanged is enough after each change.
     */
    ArrayList<SaleTranItems> saleTranList;
    /**
     * Storage helper created in onResume; the product click handler uses it to insert and update
     * rows, and Clear All uses it to delete them.
     */
    SaleTranItems saleTranDB;
    /**
     * Filled by getProductList. If loading fails it keeps the empty list set in onResume, and the
     * product list then shows nothing.
     */
    ArrayList<Product> productArrayList;
    Product productDB;
    ArrayList<Bank> bankArrayList;
    Bank bankDB;
    /**
     * Upper bound on the cart total. Every check uses '>', so a total of exactly 9999999.99 is
     * still accepted.
     */
    static final double MAXLIMIT = 9999999.99;
    ListView saleList, productList;
    Button btnSale, btnPreauth, btnRefund, btnAddProduct, btnHideAddProduct;
    ImageButton btnPay;
    TextView tvTotalAmount, tvCurrency, tvCustomerName, tvTips, tvCashBack;
    /**
     * Becomes true in btnPayClicked when an active bank has id "1". Together with isPayTextExist
     * it decides which payment activity opens.
     */
    Boolean isAllowNR = false;
    Boolean isPayTextExist = false;
    private ProductAdapter productAdapter;
    private SaleAdapter saleAdapter;
    /**
     * Running cart total. onResume rebuilds it by summing the rows, add and quantity changes
     * adjust it by the difference, and Clear All sets it to zero. Each change is copied to
     * Util.multipleProdTotal.
     */
    double netTotalToSend = 0.0;
    LinearLayout llAddProduct, lltop;
    /**
     * Set to 2 in demo mode and 1 otherwise; btnPayClicked sets it to 0 when no xac device is
     * stored.
     */
    private int flow;
    /**
     * Each newInstance call replaces this with a new fragment.
     */
    private static ProductSale mFragment;
    private Animation addProductShow, addProductHide;
    /**
     * Set to 0 in onCreateView and overwritten by onLocationChanged.
     */
    Double lat, lng;

    /**
     * Builds a new fragment without using the content argument and stores it in mFragment.
     */
    public static Fragment newInstance(String content) {
        mFragment = new ProductSale();
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The landscape bool resource locks the orientation here. The same flag also decides how
        // Add Product behaves and whether the options menu is inflated.
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            getActivity()
                    .setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            getActivity()
                    .setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Log.i("", "In ON CREATE VIEW");
        View v = inflater.inflate(R.layout.product_sale, null);

        // Without this, onCreateOptionsMenu is never called, and in portrait the Pay menu item
        // would not appear.
        setHasOptionsMenu(true);
        
        lltop = (LinearLayout) v.findViewById(R.id.llTop);
        llAddProduct = (LinearLayout) v.findViewById(R.id.llAddProduct);
        tvCurrency = (TextView) v.findViewById(R.id.tvCurrency);
        tvTotalAmount = (TextView) v.findViewById(R.id.tvAmount);
        tvCustomerName = (TextView) v.findViewById(R.id.tvCustomerName);
        tvTips = (TextView) v.findViewById(R.id.tvTips);
        tvCashBack = (TextView) v.findViewById(R.id.tvCashBack);
        saleList = (ListView) v.findViewById(R.id.lvSaleProductList);
        productList = (ListView) v.findViewById(R.id.lvProductList);
        btnSale = (Button) v.findViewById(R.id.btnSale);
        btnPreauth = (Button) v.findViewById(R.id.btnPreauth);
        btnRefund = (Button) v.findViewById(R.id.btnRefund);
        btnAddProduct = (Button) v.findViewById(R.id.btnAddProduct);
        btnHideAddProduct = (Button) v.findViewById(R.id.btnHideProduct);
        btnPay = (ImageButton) v.findViewById(R.id.btnPay);
        lltop.setVisibility(View.GONE);
        
        // Tells the user that swiping a cart row removes it; the touch listener set up below
        // handles the swipe.
        Toast.makeText(getActivity(), "Swipe to remove product from list", Toast.LENGTH_SHORT).show();

        // In demo mode flow starts at 2, otherwise at 1.
        if (Util.isDemo) {
            flow = 2;
        } else {
            flow = 1;
        }

        btnAddProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In portrait, Add Product slides in the inline panel, but only when it is not
                // already showing. In landscape it opens AddEditProduct in "Add" mode instead.
                if (!getResources().getBoolean(R.bool.landscape)) {
                    if (!llAddProduct.isShown()) {
                        llAddProduct.setVisibility(View.VISIBLE);
                        // This attaches the listeners to both animations. The hide animation's
                        // listener, which sets the panel to GONE when the animation ends, is
                        // therefore only in place after the panel has been shown once this way.
                        addProductAnimation();
                        llAddProduct.startAnimation(addProductShow);
                    }
                } else {
                    Intent intent = new Intent(getActivity(),
                            AddEditProduct.class);
                    intent.putExtra("pageState", "Add");
                    startActivity(intent);
                }
            }
        });

        // The hide button may be missing from a layout, in which case findViewById returns null;
        // the check skips the listener in that case.
        if (btnHideAddProduct != null) {
            btnHideAddProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llAddProduct.isShown()) {
                        llAddProduct.startAnimation(addProductHide);
                    }
                }
            });
        }

        // The three segment buttons work as one exclusive choice. Each writes its type/subtype
        // pair into Util.currentTranObj through setTransactionSegmentSelection.
        btnSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTransactionSegmentSelection(0);
            }
        });

        btnPreauth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTransactionSegmentSelection(1);
            }
        });

        btnRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTransactionSegmentSelection(2);
            }
        });

        // Pay is also reachable from the btn_Pay options menu item, so the image button may be
        // absent.
        if (btnPay != null) {
            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnPayClicked();
                }
            });
        }

        // Only the first bank returned decides the Preauth and Refund buttons. With no banks both
        // flags stay false and both buttons are disabled. A value of "Y", in any case, keeps a
        // button enabled.
        ArrayList<Bank> bankList = new Bank(getActivity()).getBankData("A");
        boolean isPreauth = false;
        boolean isRefund = false;
        if (bankList.size() > 0) {
            if (bankList.get(0).getPreauth().equalsIgnoreCase("Y")) {
                isPreauth = true;
            } else {
                isPreauth = false;
            }
            if (bankList.get(0).getRefund().equalsIgnoreCase("Y")) {
                isRefund = true;
            } else {
                isRefund = false;
            }
        }
        
        // These buttons are only disabled here; otherwise they keep the enabled state from the
        // layout.
        if (!isPreauth) {
            btnPreauth.setEnabled(false);
        }
        if (!isRefund) {
            btnRefund.setEnabled(false);
        }

        // Loaded once per view. addProductAnimation attaches their listeners later.
        addProductShow = AnimationUtils.loadAnimation(getActivity(),
                R.anim.overlay_show);
        addProductHide = AnimationUtils.loadAnimation(getActivity(),
                R.anim.overlay_hide);
        
        // Swiped positions arrive in descending order, so removing the higher index first keeps
        // the lower indices valid. Each row is removed by calling updateSaleAdapter with quantity
        // 0, which deletes the stored row and subtracts its total. The size check skips any
        // position past the end of the cart list.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                saleList, new SwipeDismissListViewTouchListener.OnDismissCallback() {
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            if (position < saleTranList.size()) {
                                updateSaleAdapter(0, position);
                            }
                        }
                    }
                });
        
        saleList.setOnTouchListener(touchListener);
        saleList.setOnScrollListener(touchListener.makeScrollListener());
        
        lat = lng = 0d;

        return v;
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        
        // setupTransactionType reads this object's fields, so the object must exist first.
        if (Util.currentTranObj == null) {
            Util.currentTranObj = new MasterTrans();
        }
        setupTransactionType();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();

        // The cart and helpers are rebuilt on every resume, not kept from before, so changes made
        // while another activity was on top show up.
        saleTranList = new ArrayList<SaleTranItems>();
        productArrayList = new ArrayList<Product>();
        bankArrayList = new ArrayList<Bank>();
        saleTranDB = new SaleTranItems(getActivity());
        productDB = new Product(getActivity());
        bankDB = new Bank(getActivity());
        
        // Loads only rows with the same order id value that the product click handler gives new
        // rows, without images.
        saleTranList = new SaleTranItems(getActivity())
                .getTranItemDataExcludeImageWithOrderId("");
        saleAdapter = new SaleAdapter(getActivity(),
                R.layout.product_sale_selectsaleslist, saleTranList);
        saleList.setAdapter(saleAdapter);

        // The currency label comes from the first bank and falls back to "$" when its name is
        // null. With no banks the layout text stays.
        bankArrayList = bankDB.getBankData("A");
        if (bankArrayList.size() > 0) {
            if (bankArrayList.get(0).getCurrencyName() != null) {
                tvCurrency.setText(bankArrayList.get(0).getCurrencyName());
            } else {
                tvCurrency.setText("$");
            }

        }

        // The total is recomputed from the line totals. For example, rows of 10.00 and 5.50 give
        // 15.50, which is formatted to two decimals. updateSaleAdapter later parses this label
        // text back after stripping commas.
        double total = 0.0;

        for (int i = 0; i < saleTranList.size(); i++) {
            total = total + saleTranList.get(i).getTotalAmount();
        }

        tvTotalAmount.setText(MasterActivity.getFormatedNumber(
                String.format("%.2f", total), 2));
        netTotalToSend = total;
        Util.multipleProdTotal = netTotalToSend;

        // Reloads the product list and sets up its click handler again.
        showProducts();

        // These labels start hidden and are shown only when the shared transaction holds a value;
        // a name, or a tips or cashback amount above zero.
        tvCustomerName.setVisibility(View.GONE);
        tvTips.setVisibility(View.GONE);
        tvCashBack.setVisibility(View.GONE);

        if (llAddProduct != null)
            llAddProduct.setVisibility(View.GONE);

        if (Util.currentTranObj == null) {
            Util.currentTranObj = new MasterTrans();
        }

        if (Util.currentTranObj.getCustomerName() != null
                && !Util.currentTranObj.getCustomerName().isEmpty()) {
            tvCustomerName.setVisibility(View.VISIBLE);
            tvCustomerName.setText(String.format(" %s ",
                    Util.currentTranObj.getCustomerName()));
        }

        if (Util.currentTranObj.getAmountOther() > 0) {
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setText(String.format(" Tips: %.2f ",
                    Util.currentTranObj.getAmountOther()));
        }

        if (Util.currentTranObj.getCashBack() > 0) {
            tvCashBack.setVisibility(View.VISIBLE);
            tvCashBack.setText(String.format(" CashBack: %.2f ",
                    Util.currentTranObj.getCashBack()));
        }

        // Brings the segment button selection in line with the type stored in the shared
        // transaction, which may have changed on another screen.
        setupTransactionType();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options menu, and so the Pay item, is only added in portrait.
        if (!getResources().getBoolean(R.bool.landscape)) {
            inflater.inflate(R.menu.product_sale_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.btn_Pay:
            btnPayClicked();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing unless checkValidation passes. It then clears the single-item selection, sets
     * the transaction amount to the cart total and picks the next activity. No PayText profile
     * with an NR bank opens PinPadProcessing. A PayText profile with no NR bank opens
     * PaytextProcessing. Both, or neither, open PaymentSelection with both flags as extras.
     */
    public void btnPayClicked() {
        if (checkValidation()) {
            Util.sglCurrentTranItems = null;
            Util.currentTranObj.setAmount(Util.multipleProdTotal);

            // An empty stored xac device, the default from getXacDevice, sets flow to 0.
            if (getXacDevice().length() == 0) {
                flow = 0;
            }
            // In ParcelPay mode the special parameter from the incoming URL-scheme request goes
            // into the transaction.
            if (Util.isParcelpay) {
                Util.currentTranObj.setSpecialparam(Util.urlSchemeRequest
                        .getSpecialParam());
            }
            
            ArrayList<Bank> bankList = new Bank(getActivity()).getBankData("A");
            
            for (int i = 0; i < bankList.size(); i++) {
                if (bankList.get(i).getBankId().equals("1")) {
                    isAllowNR = true;
                }
            }
            
            // Uses the first kernel config row, so at least one row must exist.
            KernelConfig kernelConfig = new KernelConfig(getActivity().getApplicationContext()).getConfigData().get(0);
            if (!kernelConfig.isPayTextProfileExist()) {
                isPayTextExist = false;
            } else {
                isPayTextExist = true;
            }
            
            // Passes this list object to the payment screens through Util, and marks the sale as
            // mini-POS.
            Util.miniPostTranItems = saleTranList;
            Util.isMinipos = true;
            
            // The first intent is replaced in every branch below.
            Intent intent = new Intent(getActivity(), PaymentSelection.class);
            if (!isPayTextExist && isAllowNR) {
                intent = new Intent(getActivity(), PinPadProcessing.class);
            } else if (isPayTextExist && !isAllowNR) {
                intent = new Intent(getActivity(), PaytextProcessing.class);
            } else {
                intent = new Intent(getActivity(), PaymentSelection.class);
                intent.putExtra("isNRProfileExist", isAllowNR);
                intent.putExtra("isPayTextProfileExist", isPayTextExist);
            }
            
            startActivity(intent);
        }
    }

    /**
     * Index 0 selects sale, 1 preauth and 2 refund, and any other value is handled like 0. Exactly
     * one button ends up selected, and the matching type and subtype are written to the shared
     * transaction.
     */
    private void setTransactionSegmentSelection(int index) {
        if (Util.currentTranObj == null) {
            Util.currentTranObj = new MasterTrans();
        }

        switch (index) {
        case 0:
            Log.i("", "sale is pressed");
            btnSale.setSelected(true);
            btnPreauth.setSelected(false);
            btnRefund.setSelected(false);
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
            break;

        case 1:
            btnSale.setSelected(false);
            btnPreauth.setSelected(true);
            btnRefund.setSelected(false);
            Util.currentTranObj.setTranType("0100");
            Util.currentTranObj.setSubType("00");
            break;

        case 2:
            btnSale.setSelected(false);
            btnPreauth.setSelected(false);
            btnRefund.setSelected(true);
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("32");
            break;

        default:
            btnSale.setSelected(true);
            btnPreauth.setSelected(false);
            btnRefund.setSelected(false);
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
            break;
        }
    }

    /**
     * Reads the shared transaction without changing it, except when either field is null; then it
     * falls back to sale through setTransactionSegmentSelection(0), which also writes the fields.
     * A pair that matches none of the three leaves the button selection as it was.
     */
    private void setupTransactionType() {

        if (Util.currentTranObj.getTranType() == null
                || Util.currentTranObj.getSubType() == null) {
            setTransactionSegmentSelection(0);
        } else {
            if (Util.currentTranObj.getTranType().equalsIgnoreCase("0200")
                    && Util.currentTranObj.getSubType()
                            .equalsIgnoreCase("00")) {
                btnSale.setSelected(true);
                btnPreauth.setSelected(false);
                btnRefund.setSelected(false);
            } else if (Util.currentTranObj.getTranType().equalsIgnoreCase(
                    "0100")
                    && Util.currentTranObj.getSubType().equalsIgnoreCase(
                            "00")) {
                btnSale.setSelected(false);
                btnPreauth.setSelected(true);
                btnRefund.setSelected(false);
            } else if (Util.currentTranObj.getTranType().equalsIgnoreCase(
                    "0200")
                    && Util.currentTranObj.getSubType().equalsIgnoreCase(
                            "32")) {
                btnSale.setSelected(false);
                btnPreauth.setSelected(false);
                btnRefund.setSelected(true);
            }
        }
    }

    /**
     * The show listener only logs. The hide listener sets the panel to GONE at the end of the
     * animation, so the panel stays visible while it slides out. Calling this again only replaces
     * the listeners.
     */
    private void addProductAnimation() {
        addProductShow.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {

            }

            public void onAnimationRepeat(Animation arg0) {

            }

            public void onAnimationEnd(Animation arg0) {
                Log.i("", "Animation end...");
            }
        });

        addProductHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llAddProduct.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Offers three choices. Clear Customer blanks the name and receipt email. Clear All also
     * zeroes tips, cashback and the cart total and deletes the stored cart rows. Cancel changes
     * nothing.
     */
    public void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("");
        alert.setMessage("Clear");

        alert.setNegativeButton("Clear Customer",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Util.currentTranObj.setCustomerName("");
                        Util.currentTranObj.setReceiptEmail("");
                        tvCustomerName.setVisibility(View.GONE);
                    }
                });

        alert.setNeutralButton("Clear All",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Util.currentTranObj.setCustomerName("");
                        Util.currentTranObj.setReceiptEmail("");
                        Util.currentTranObj.setAmountOther(0.0);
                        Util.currentTranObj.setCashBack(0.0);

                        Util.multipleProdTotal = 0.0;
                        // The list is cleared in place; the adapter shares it, so notifying is
                        // enough.
                        saleTranList.clear();
                        saleAdapter.notifyDataSetChanged();
                        // Deletes the stored rows under the same order id value that onResume
                        // loads.
                        saleTranDB.deleteAllCurrentTranData("");

                        netTotalToSend = 0.0;
                        tvCustomerName.setVisibility(View.GONE);
                        tvTips.setVisibility(View.GONE);
                        tvCashBack.setVisibility(View.GONE);
                        // Sets the label directly, since updateSaleAdapter later parses this text
                        // as the current total.
                        tvTotalAmount.setText("0.00");
                        
                        if (Util.isParcelpay) {
                            Util.currentTranObj.setSpecialparam("");
                        }
                    }
                });

        alert.setPositiveButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        alert.show();
    }

    /**
     * Returns true only for a total above 0 and no more than MAXLIMIT; otherwise it shows a
     * dialog. For example, 0.00 gives "Payable Amount Required", 10000000.00 gives the limit
     * message, and 9999999.99 passes.
     */
    private boolean checkValidation() {
        boolean valid = false;

        if (Util.multipleProdTotal <= 0.0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle("");
            alert.setMessage("Payable Amount Required");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            alert.show();
        } else if (Util.multipleProdTotal > MAXLIMIT) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle("");
            alert.setMessage("Total Amount cannot be more than 9999999.99");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alert.show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Shows one cart row per SaleTranItems entry. It reads from the same list the fragment
     * changes.
     */
    private class SaleAdapter extends ArrayAdapter<SaleTranItems> {
        private ArrayList<SaleTranItems> items;

        public SaleAdapter(Context context, int textViewResourceId,
                ArrayList<SaleTranItems> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Recycled views get fresh listeners on each bind, so saleDtl and position in the handlers
         * always match the row now shown.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.product_sale_selectsaleslist, null);

            }

            final SaleTranItems saleDtl = items.get(position);
            if (saleDtl != null) {
                TextView productName = (TextView) v
                        .findViewById(R.id.catTitle);
                TextView quantity = (TextView) v.findViewById(R.id.saleQty);
                TextView totalAmount = (TextView) v
                        .findViewById(R.id.prodAmount);
                TextView discount = (TextView) v.findViewById(R.id.discount);
                TextView txtQty = (TextView) v.findViewById(R.id.editQty);
                Button disclosure = (Button) v.findViewById(R.id.disclosure);
                Button increment = (Button) v.findViewById(R.id.btnIncrement);
                Button decrement = (Button) v.findViewById(R.id.btnDecrement);

                if (increment != null) {
                    increment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int netQty = saleDtl.getQty();
                            
                            // Adding one more unit must keep the total within MAXLIMIT. For
                            // example, a total of 9999990.00 plus a unit price of 20.00 is
                            // rejected and the quantity stays the same.
                            if (netTotalToSend + saleDtl.getUPrice() > MAXLIMIT) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        getActivity());

                                alert.setTitle("");
                                alert.setMessage("Total Amount cannot be more than 9999999.99");
                                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                                alert.show();
                            } else {
                                updateSaleAdapter(netQty + 1, position);
                            }
                        }
                    });
                }

                if (decrement != null) {
                    decrement.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int netQty = saleDtl.getQty();
                            // Going from quantity 1 to 0 removes the row through
                            // updateSaleAdapter, just as a swipe does.
                            updateSaleAdapter(netQty - 1, position);
                        }
                    });
                }

                // Finds the stored row id by product id and unit price. An id of 0 means no match,
                // and then nothing opens.
                disclosure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                AddToCartActivity.class);
                        int saleTranId = new SaleTranItems(getActivity()).getSaleId(
                                saleDtl.getProdId(), saleDtl.getUPrice());
                        if (saleTranId == 0) {
                            return;
                        }
                        intent.putExtra("SaleTranId", saleTranId);
                        startActivity(intent);
                    }
                });
                if (productName != null) {
                    productName.setText(saleDtl.getProdName());
                }
                if (quantity != null) {
                    // The saleQty view is blanked; the quantity is shown in editQty.
                    quantity.setText("");
                }
                if (txtQty != null) {
                    txtQty.setText(String.valueOf(saleDtl.getQty()));
                }
                if (totalAmount != null) {
                    Log.i("", "The value is " + saleDtl.getTotalAmount());
                    totalAmount.setText(MasterActivity.getFormatedNumber(
                            String.format("%.2f", saleDtl.getTotalAmount()), 2));
                }

                if (discount != null) {
                    // The discount is shown negated, with two decimals; for example, 1.5 shows as
                    // "-1.50".
                    discount.setText("-"
                            + String.format("%.2f", saleDtl.getDiscount()));
                }

            }
            return v;
        }
    }

    /**
     * On any exception it only logs, so productArrayList keeps its earlier value.
     */
    private void getProductList() {
        try {
            productArrayList = new Product(getActivity())
                    .getProductDataWithSelectedColumn();
        } catch (Exception e) {
            Log.e("MPAY", "Product : " + e.toString());
        }
    }

    /**
     * First argument is the new quantity for the row at index posVal. Zero or less removes the row
     * from the list and deletes its stored row by row id; otherwise the line total becomes
     * quantity * unit price - discount.
     */
    private void updateSaleAdapter(int position, int posVal) {

        double netTotal = 0.0;
        double updatedTotal = 0.0;
        double currentTotal = 0.0;
        // The current total is read back from the label, not from netTotalToSend, with commas
        // removed. For example, "1,234.50" becomes 1234.50.
        String total = tvTotalAmount.getText().toString().replace(",", "");

        netTotal = Double.parseDouble(total);

        SaleTranItems saleDtlObj = new SaleTranItems();

        // The row is read before any removal so its old total and id are still available.
        saleDtlObj = saleTranList.get(posVal);

        if (position <= 0) {
            currentTotal = saleDtlObj.getTotalAmount();
            updatedTotal = 0.0;
            saleTranList.remove(posVal);
            new SaleTranItems(getActivity()).deleteTranItemData(saleDtlObj
                    .getId());
        } else {
            String uPriceString = String.valueOf(saleDtlObj.getUPrice());
            String discString = String.valueOf(saleDtlObj.getDiscount());

            double productPrice = 0.0;
            double productDiscount = 0.0;

            productPrice = Double.parseDouble(uPriceString);
            productDiscount = Double.parseDouble(discString);

            // Example: quantity 2 at 5.00 with discount 1.00 gives a stored total of 9.00. A new
            // quantity of 3 gives 3*5.00-1.00 = 14.00, and the cart total rises by 5.00.
            currentTotal = saleDtlObj.getTotalAmount();
            double productTotal = (position * productPrice);
            productTotal = productTotal - productDiscount;
            updatedTotal = productTotal;
            saleDtlObj.setTotalAmount(productTotal);
            saleDtlObj.setQty(position);
            saleTranList.set(posVal, saleDtlObj);
            new SaleTranItems(getActivity()).updateTranItemData(saleDtlObj);
        }

        // Applies only the difference: the old line total is subtracted and the new one added,
        // which is 0 when the row was removed.
        netTotal = netTotal - currentTotal;
        netTotal += updatedTotal;
        netTotalToSend = netTotal;

        tvTotalAmount.setText(MasterActivity.getFormatedNumber(
                String.format("%.2f", netTotalToSend), 2));
        Util.multipleProdTotal = netTotalToSend;

        // Redraws the shared list after removing or updating the row.
        saleAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds the product adapter each time it is called. A click fetches the product again by
     * id, so the current stored price is used.
     */
    private void showProducts() {
        getProductList();

        productAdapter = new ProductAdapter(getActivity(),
                R.layout.add_prodlist_item, productArrayList);
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position,
                    long id) {

                Product productArray = new Product(getActivity())
                        .getProductById(productArrayList.get(position).getId());

                int quantity = 1; // by default only one quantity is selected
                
                SaleTranItems saleDtlObj = new SaleTranItems(getActivity());
                double productTotal = 0.0;
                double netTotal = 0.0;

                Log.i("", String.valueOf(saleTranList.size()));

                netTotal = netTotalToSend;
                
                // Checks the limit against one more unit price, whether the product becomes a new
                // row or raises an existing one.
                if (netTotalToSend + productArray.getUPrice() > MAXLIMIT) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            getActivity());

                    alert.setTitle("");
                    alert.setMessage("Total Amount cannot be more than 9999999.99");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    alert.show();
                } else {
                    boolean isExist = false;
                    int i;
                    // A cart row matches only on the same product id and an exactly equal unit
                    // price, so a product whose price has changed becomes a separate row. After a
                    // break, i points at the matching row.
                    for (i = 0; i < saleTranList.size(); i++) {

                        if (productArray.getId() == saleTranList.get(i)
                                .getProdId()
                                && productArray.getUPrice() == saleTranList
                                        .get(i).getUPrice()) {
                            isExist = true;
                            productTotal = saleTranList.get(i).getTotalAmount();
                            break;
                        }
                    }

                    if (isExist) {
                        // Example: an existing row with quantity 2, price 4.00 and discount 0.50
                        // (total 7.50) becomes quantity 3 with total 11.50, and the cart total
                        // rises by 4.00.
                        quantity = saleTranList.get(i).getQty() + 1;
                        double discount = saleTranList.get(i).getDiscount();
                        double unitPrice = saleTranList.get(i).getUPrice();

                        double total = (quantity * unitPrice);
                        total = total - discount;
                        netTotal = netTotal - productTotal;
                        netTotal += total;

                        saleTranList.get(i).setQty(quantity);
                        saleTranList.get(i).setDiscount(discount);
                        saleTranList.get(i).setTotalAmount(total);
                        saleTranDB.updateTranItemData(saleTranList.get(i));
                    } else {
                        // A new row starts at quantity 1 with no discount, so its line total is
                        // the unit price.
                        double total = (productArray.getUPrice());
                        netTotal += total;

                        saleDtlObj.setProdName(productArray.getProdName());
                        saleDtlObj.setProdId(productArray.getId());
                        saleDtlObj.setUPrice(productArray.getUPrice());
                        saleDtlObj.setQty(quantity);
                        saleDtlObj.setProdCode(productArray.getProdCode());
                        saleDtlObj.setTotalAmount(productArray.getUPrice());
                        saleDtlObj.setProdImage(productArray.getProdImage());
                        saleDtlObj.setOrderId("");

                        // The row is saved first and added to the list only when the insert
                        // returns an id other than -1. The in-memory copy then drops its image,
                        // like the rows onResume loads.
                        int saleid = saleTranDB
                                .addSaleTranData(saleDtlObj);
                        if (saleid != -1) {
                            saleDtlObj.setId(saleid);
                            saleDtlObj.setProdImage(null);
                            saleTranList.add(saleDtlObj);
                        }
                    }
                    // The new total goes to all three places: the field, the label and Util.
                    netTotalToSend = netTotal;
                    tvTotalAmount.setText(MasterActivity.getFormatedNumber(
                            String.format("%.2f", netTotalToSend), 2));
                    Util.multipleProdTotal = netTotalToSend;
                    saleAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Shows each product with its name and unit price, formatted to two decimals.
     */
    private class ProductAdapter extends ArrayAdapter<Product> {
        private ArrayList<Product> items;

        public ProductAdapter(Context context, int textViewResourceId,
                ArrayList<Product> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.add_prodlist_item, null);

            }
            Product productDtl = new Product();
            productDtl = items.get(position);
            if (productDtl != null) {
                TextView productName = (TextView) v
                        .findViewById(R.id.catTitle);
                TextView productPrice = (TextView) v
                        .findViewById(R.id.prodAmount);

                if (productName != null) {
                    productName.setText(productDtl.getProdName());

                }
                if (productPrice != null) {
                    productPrice.setText(String.format("%.2f",
                            productDtl.getUPrice(), 2));

                }

            }
            return v;
        }
    }
    
    /**
     * The log shows the previous coordinates, because it runs before they are replaced.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("", "The lat is " + lat + " & long is " + lng);
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // When the provider becomes available, tracking starts again.
        if (status == LocationProvider.AVAILABLE) {
            Log.i("", "provider available");
            trackGPSLocation();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // When a provider is switched off, the user is prompted to turn on location.
        displayUserAlert();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("", "provider is enabled");
        trackGPSLocation();
    }

    /**
     * Uses the best provider that is enabled under default Criteria. It delivers the last known
     * fix at once when there is one, then asks for updates every 2000 ms with no minimum distance,
     * with this fragment as listener. When no provider is enabled, nothing happens.
     */
    private void trackGPSLocation() {
        LocationManager locationManager = (LocationManager) getActivity()
                .getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);

        if (bestProvider != null) {
            Location loc = locationManager.getLastKnownLocation(bestProvider);
            if (loc != null) {
                onLocationChanged(loc);
            }
            locationManager.requestLocationUpdates(bestProvider, 2000L, 0.0F, this);
        }
    }

    private void displayUserAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("");
        alert.setMessage("Please activate GPS for accurate location capture");
        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings, using request code 1.
                startActivityForResult(gpsOptionsIntent, 1);
            }
        });
        alert.show();
    }
    
    /**
     * Reads "device" from the private "xac" preferences, returning "" when it is not set.
     */
    public String getXacDevice() {
        return getActivity().getSharedPreferences("xac", Context.MODE_PRIVATE).getString("device", "");
    }
}

/*
 * Runs the point-of-sale amount entry screen as a fragment. A numeric keypad builds a two-decimal
 * amount, the Sale, Preauth and Refund segment picks the transaction type pair, and a product
 * description, image, tips or cash back can be attached before a payment activity is opened. The
 * working transaction lives in the shared Util.currentTranObj and Util.sglCurrentTranItems, and
 * the bank rows read by applyBankSettings or initDataForUrlScheme decide which features and
 * payment routes are on. When Util.isUrlScheme is set, onResume checks Util.urlSchemeRequest in
 * ProcessDataFromUri; a rejected request is answered through the caller's callback URI, and an
 * accepted one goes through validRequestReceivedWithData to openPaymentScreen. Location comes from
 * the Google Play services fused client, which is connected in onResume and released in onPause,
 * and a background task fetches a maintenance message that a scrolling banner shows.
 */
package mpay.apps.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.meiji.library.MarqueeTextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.dataconversion.ConvertManager;
import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.gsm.GCMRegistrarCompat;
import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpaybalance.PaymentSelection;
import mpay.apps.mpayconnect.CashBackActivity;
import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpayconnect.PaymentProcessing;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.TipsActivity;
import mpay.apps.mpayconnect.TranStatus;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.KernelConfig;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProdDescription;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.pinpad.PinPadSettings;
import mpay.apps.pinpad.PinpadOffline;
import mpay.apps.product.PreviewImage;
import mpay.apps.qr.QRProcessing;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlRequest;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;

import tw.com.dravarel.ctpaylibrary.ErrorClass;

/**
 * The fragment implements the Play services connection and location callbacks itself. That lets
 * the same instance be passed as the listener to the GoogleApiClient built in onResume and to
 * requestLocationUpdates. Its lat and lng fields are what openPaymentScreen stamps onto the
 * transaction as the sign location.
 */
public class PosFragment extends MasterFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Hex digits indexed by a 4-bit value. hex uses them to turn each digest byte into two
     * uppercase characters.
     */
    static final char[] HEX_TABLE = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final String SYSTEM_MAINTENANCE_MESSAGE = "systemMaintenanceMessage";
    /**
     * Root view inflated in onCreateView. setupMaintenanceBanner looks the marquee up again
     * through it.
     */
    private View v;
    /**
     * Content URI returned by the gallery picker. onActivityResult opens it twice, once for each
     * decoding pass. Deleting the image or choosing Clear All resets it to null.
     */
    private Uri UriForImage = null;
    /**
     * Loaded at the end of setupListeners and played by hideBottomLayout, so panel switching
     * relies on setupListeners having run first.
     */
    private Animation animShow, animHide;

    /**
     * Panels that hideBottomLayout swaps. mainLayout as a whole is hidden while
     * Util.isAllPermissionGranted is false.
     */
    private LinearLayout productListView;
    private LinearLayout imageOptionsView;
    private LinearLayout calculatorView;
    private LinearLayout mainLayout;

    /* Texts */
    private EditText txtProdDesc;
    /**
     * Holds the formatted amount, for example 1,234.50. Its soft keyboard is switched off, digits
     * come from the on-screen keypad, and txtTotalAmountWatcher reformats every change.
     */
    private EditText txtTotalAmount;
    /**
     * Shows "$" from onViewCreated until onResume replaces it with MYR for Parcelpay or with the
     * first bank row's currency name. openPaymentScreen compares this text with "myr".
     */
    private TextView currencyLbl;

    private ListView productDescListView;
    /**
     * Saved product descriptions. The same list object is handed to ProdDescListAdapter, so
     * removing an entry here is what the adapter shows after notifyDataSetChanged.
     */
    private ArrayList<ProdDescription> productDescList;
    /**
     * Data access object for stored descriptions. It is also reused as the record passed to
     * addProductData when checkValidation saves a new name.
     */
    private ProdDescription prodDescObj;

    private ImageView imgProdImage;
    private String encryptedPass;
    /**
     * Attempt counter read and increased by checkPasswordCount.
     */
    private int passwordCount;

    /* Button */
    private ImageButton btnPay;
    private Button btnProductsMore;
    private Button btnPlusTips;
    private Button btnSale;
    private Button btnPreauth;
    private Button btnRefund;

    /**
     * Labels for the customer name, tips and cash back of Util.currentTranObj. onResume hides all
     * three and shows each one again only when its value is present.
     */
    private TextView lblCustomerName;
    private TextView lblTips;
    private TextView lblCashBack;

    /**
     * USERNAME and PASSWORD are joined with a colon and SHA-256 hashed into the Authorization
     * header of the maintenance message request.
     */
    private final String USERNAME = "SystemMaintenance";
    private final String PASSWORD = "YOUR_MAINTENANCE_PASSWORD";

    /**
     * Request codes for the camera and gallery results. They differ from 1, which onActivityResult
     * treats as the return from location settings.
     */
    private int GALLERY_ACTIVITY = 44444, CAMERA_ACTIVITY = 55555;

    /**
     * Bank rows loaded by initDataForUrlScheme. applyBankSettings uses its own local list with the
     * same name.
     */
    private ArrayList<Bank> bankList;
    private MarqueeTextView tv;
    /**
     * Maintenance message endpoint. onResume reads it from CustomUrl before starting the download
     * task.
     */
    private String urlString;
    /**
     * Feature flags filled by applyBankSettings or initDataForUrlScheme. openPaymentScreen turns
     * them into profile extras, and allowMCCS and allowTips also decide what btnPlusTips opens.
     */
    private boolean allowPayText, allowScanQR, allowMpayBalance;
    private boolean allowMCCS, allowEasyPay, allowAmex, allowNR, allowTips;
    /**
     * Chooses the next activity for terminals where isReal is false; the starting value 4 selects
     * PaymentSelection.
     */
    private int flow = 4;
    /**
     * Void, refund and preauth permissions plus the password requirements. initDataForUrlScheme
     * sets them from the first bank row and ProcessDataFromUri checks them.
     */
    private boolean allowVoid, requiredVoidPass, allowRefund, requiredRefundPass, allowPreauth;
    /**
     * Original transaction that was validated for a URL-scheme void. openPaymentScreen reads its
     * kind to choose the processing screen for void requests.
     */
    MasterTrans tranToVoid = null;
    /**
     * Profile id chosen from the kind of tranToVoid and passed on as the paymentProfileID extra.
     */
    String paymentProfileID = null;
    private boolean allowCashBack;

    /**
     * Kept in a field so the reader update dialog's Ok handler can dismiss it before opening
     * PinPadSettings.
     */
    private AlertDialog mAlertDialog;
    private LinearLayout bottomLayoutView;
    /**
     * Set by ProcessDataFromUri when a URL-scheme request may go on to payment. It is cleared
     * while a refund password dialog is pending, so the end of that method does not start the
     * payment as well.
     */
    private boolean isProceed = false;
    /**
     * False only when Util.isMP200 is off and Util.isDemo is on. openPaymentScreen sends real
     * terminals down the selection branch and the others through flow.
     */
    private boolean isReal;
    /**
     * Records whether the landscape panel shown last was the product list, so hiding animates that
     * panel rather than the image options.
     */
    boolean isProdList = false;

    /**
     * Returns a new fragment; all of its set-up happens in the lifecycle callbacks.
     */
    public static Fragment newInstance(String text) {
        PosFragment posFragment = new PosFragment();
        return posFragment;
    }

    /**
     * Rebuilt in every onResume around the freshly loaded productDescList.
     */
    private ProdDescListAdapter adapter;
    /**
     * True while the description rows show delete buttons. setEditingListView toggles it from the
     * Edit/Done button.
     */
    private boolean isProdDescListEditing;


    /* ETC */
    Context mContext;

    /* GPS related */
    private Double lat;
    /**
     * Together with lat, holds the latest coordinates from the fused client, the last known
     * provider location or onLocationChanged. Both are 0.0 from onCreateView until a fix arrives,
     * and openPaymentScreen writes them out as "lat,lng".
     */
    private Double lng;
    Location mCurrentLocation;
    /**
     * A new client is built and connected in every onResume and disconnected in onPause.
     */
    GoogleApiClient mLocationClient;
    LocationRequest mLocationReq;
    LocationManager locationManager;
    /**
     * MyTimerTask cancels this timer once both coordinates are non-zero. counter counts the runs
     * that had no fix.
     */
    Timer locationTimer;
    int counter;

    /**
     * Locks the orientation from the landscape resource flag and marks the merchant live when the
     * first merchant row has status "3". It then inflates the layout, looks up every view the
     * other methods use, and registers for push messages where supported.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getResources().getBoolean(R.bool.landscape)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Merchant mMerchant = new Merchant(getActivity());
        ArrayList<Merchant> mMList = mMerchant.getMerchantData();
        // Util.isLive is raised here and not cleared in this class. ProcessDataFromUri rejects
        // URL-scheme requests with ACTIVATION_ERROR while it is false.
        if (mMList.size() > 0 && mMList.get(0).getStatus().equals("3")) {
            Log.i("", "merchant available");
            Util.isLive = true;
        }

        // Both flags are always evaluated, because & does not short-circuit. Only a non-MP200 demo
        // set-up ends with isReal false.
        if (!Util.isMP200 & Util.isDemo) {
            this.isReal = false;
        } else {
            this.isReal = true;
        }

        Log.i("", "merchant is " + String.format("%s",
                Util.isLive ? "activated" : "not activated"));


        v = inflater.inflate(R.layout.ecpos_layout, null);
        setHasOptionsMenu(true);

        mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
        imageOptionsView = (LinearLayout) v.findViewById(R.id.productImage_options);
        calculatorView = (LinearLayout) v.findViewById(R.id.calculator_view);
        productListView = (LinearLayout) v.findViewById(R.id.productListLayout);
        imgProdImage = (ImageView) v.findViewById(R.id.imgViewEcpos);
        btnProductsMore = (Button) v.findViewById(R.id.btnMoreProducts);
        btnPlusTips = (Button) v.findViewById(R.id.btnPlusTips);
        txtProdDesc = (EditText) v.findViewById(R.id.txtProdDesc);
        txtTotalAmount = (EditText) v.findViewById(R.id.txtEcposTotal);
        // Puts the cursor at the end, so appended digits land after the existing amount.
        txtTotalAmount.setSelection(txtTotalAmount.getText().length());
        txtTotalAmount.addTextChangedListener(txtTotalAmountWatcher);
        bottomLayoutView = (LinearLayout) v.findViewById(R.id.bottomLayout);
        // TYPE_NULL keeps the soft keyboard away from the amount field; the keypad buttons supply
        // the digits instead.
        txtTotalAmount.setInputType(InputType.TYPE_NULL);
        lblCustomerName = (TextView) v.findViewById(R.id.lblCustomerName);
        lblTips = (TextView) v.findViewById(R.id.lblTips);
        lblCashBack = (TextView) v.findViewById(R.id.lblCashBack);
        btnSale = (Button) v.findViewById(R.id.btnSale);
        btnPreauth = (Button) v.findViewById(R.id.btnPreauth);
        btnRefund = (Button) v.findViewById(R.id.btnRefund);
        btnPay = (ImageButton) v.findViewById(R.id.btnPay);
        currencyLbl = (TextView) v.findViewById(R.id.lblCurrencyECPOS);
        productDescListView = (ListView) v.findViewById(R.id.prodDescList);

        tv = (MarqueeTextView) v.findViewById(R.id.text);

        prodDescObj = new ProdDescription(getActivity());
        txtProdDesc.setText("");
        // Coordinates start at 0.0, which onResume and MyTimerTask treat as no fix yet.
        lat = lng = 0.0;

        // An Alipay refund (0200/32) in progress turns the screen into a refund-amount prompt. The
        // description becomes a fixed label that cannot be focused, and the product list button
        // and the customer and tips labels are hidden.
        if (Util.currentTranObj != null && Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32")
                && Util.currentTranObj.isAlipay()) {
            txtProdDesc.setText("Please enter refund amount:");
            txtProdDesc.setClickable(false);
            txtProdDesc.setFocusable(false);
            btnProductsMore.setVisibility(View.GONE);
            lblCustomerName.setVisibility(View.INVISIBLE);
            lblTips.setVisibility(View.INVISIBLE);
        }

        // Push registration is skipped when Util.isWizarPOSTerminal or Util.isHDXPOSTerminal is
        // set.
        if (!Util.isWizarPOSTerminal && !Util.isHDXPOSTerminal) {
            setupGCM();
        }


        return v;
    }

    /**
     * Runs after onCreateView, so getView() is available to setupListeners. It hides any soft
     * keyboard and makes sure a Util.currentTranObj exists before the segment buttons are synced
     * to it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("", "POS Fragment VIEW CREATED");
        super.onViewCreated(view, savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(txtTotalAmount.getWindowToken(), 0);

        if (Util.currentTranObj == null)
            Util.currentTranObj = new MasterTrans(getActivity());

        // Placeholder currency until onResume reads the Parcelpay or bank settings.
        currencyLbl.setText("$");
        // setupTransactionType needs the Util.currentTranObj created above. setupListeners loads
        // the animations that the hideBottomLayout call in onResume later plays.
        setupTransactionType();
        setupListeners();
        setupMaintenanceBanner();


    }

    /**
     * Refreshes everything that may have changed while another activity was on top: the
     * description list, currency, amount, customer, tips and cash-back labels, and the product
     * image. It then reapplies the bank settings, starts the maintenance download, handles a
     * pending URL-scheme request and reconnects location.
     */
    @Override
    public void onResume() {
        super.onResume();
        mContext = getActivity().getApplicationContext();
        // The list is reloaded before the adapter is built, because the adapter keeps a reference
        // to this exact list object.
        getProductDescList();
        adapter = new ProdDescListAdapter(getActivity(), R.layout.listwithdelete_layout, productDescList);
        productDescListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Log.e("PosFragment", "Update needed ?");
        // MP200 set-ups never show the reader update prompt.
        if (Util.isMP200) {
            Util.readerUpdateNeeded = false;
        }
        // The dialog cannot be cancelled; its only button opens PinPadSettings.
        if (Util.readerUpdateNeeded) {
            Log.e("PosFragment", "Update needed yes");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message
            alertDialogBuilder
                    .setMessage("New reader configuration found.\n Kindly update before proceed.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            mAlertDialog.dismiss();
                            Intent printerSettingIntent = new Intent(getActivity(), PinPadSettings.class);
                            startActivity(printerSettingIntent);
                        }
                    });

            // create alert dialog
            mAlertDialog = alertDialogBuilder.create();

            // show it
            mAlertDialog.show();
        }

        // Sets the currency label to MYR for Parcelpay, otherwise to the first bank row's currency
        // name when there is one. With no rows, or a null name, the earlier text stays.
        if (Util.isParcelpay) {
            currencyLbl.setText("MYR");
        } else {
            ArrayList<Bank> idList = new ArrayList<>();
            idList = new Bank(getActivity()).getBankData("A");
            if (idList.size() > 0 && idList.get(0).getCurrencyName() != null) {
                currencyLbl.setText(idList.get(0).getCurrencyName());
            }
        }

        // Shows the keypad panel; in portrait the bottom bar comes back after a delay.
        hideBottomLayout(false, calculatorView);

        // Either shared object may have been cleared elsewhere, so each is recreated before the
        // amount and labels read them.
        if (Util.sglCurrentTranItems == null)
            Util.sglCurrentTranItems = new SaleTranItems();
        if (Util.currentTranObj == null)
            Util.currentTranObj = new MasterTrans(getActivity());

        // Setting the text runs txtTotalAmountWatcher. The watcher reparses the resulting text as
        // digits divided by 100 and stores that as the item total; for 12.50 that is 1250 / 100 =
        // 12.50.
        txtTotalAmount.setText(MasterActivity.getFormatedNumber(String.format("%.2f", Util.sglCurrentTranItems.getTotalAmount()), 2));
        lblCustomerName.setVisibility(View.GONE);
        lblTips.setVisibility(View.GONE);
        lblCashBack.setVisibility(View.GONE);
        // The labels were hidden just above; only a non-empty name and positive tips or cash back
        // are shown again.
        if (Util.currentTranObj != null) {
            if (Util.currentTranObj.getCustomerName() != null && !Util.currentTranObj.getCustomerName().isEmpty()) {
                lblCustomerName.setVisibility(View.VISIBLE);
                lblCustomerName.setText(String.format(" %s ", Util.currentTranObj.getCustomerName()));
            }
            if (Util.currentTranObj.getAmountOther() > 0) {
                lblTips.setVisibility(View.VISIBLE);
                lblTips.setText(String.format(" Tips: %.2f ", Util.currentTranObj.getAmountOther()));
            }
            if (Util.currentTranObj.getCashBack() > 0) {
                lblCashBack.setVisibility(View.VISIBLE);
                lblCashBack.setText(String.format(" CashBack: %.2f ", Util.currentTranObj.getCashBack()));
            }
        }
        // The stored image has to be scaled to the ImageView's measured size, which is known only
        // after layout. Scaling therefore waits for a global layout pass, and the listener then
        // removes itself so it runs once.
        ViewTreeObserver vto = imgProdImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ProcessingManager pm = new ProcessingManager(getActivity());
                if (Util.sglCurrentTranItems.getProdImage() != null) {
                    imgProdImage.setImageBitmap
                            (ProcessingManager.getResizedBitmap(ProcessingManager.getBitmapFromByteArray(Util.sglCurrentTranItems.getProdImage()), imgProdImage.getHeight(), imgProdImage.getWidth()));
                }
                PosFragment.removeOnGlobalLayoutListener(imgProdImage, this);
            }
        });


        // Reapplied on each resume, so the segment buttons and the bank-driven flags reflect state
        // changed by other screens.
        setupTransactionType();
        applyBankSettings();
        urlString = new CustomUrl(getActivity().getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.systemMaintenanceURL);
        Log.i("MaintenanceMessage", "System Maintenance URL: " + urlString);
        // A new task is created on every resume, because an AsyncTask instance can be executed
        // only once.
        MaintenanceMessageDownloadTask maintenanceMessageDownloadTask = new MaintenanceMessageDownloadTask();
        maintenanceMessageDownloadTask.execute();
        // URL-scheme requests: tranStatus opens TranStatus, activation is left alone, and any
        // other method is checked for location and then passed to ProcessDataFromUri.
        if (Util.isUrlScheme) {
            if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("tranStatus")) {
                Intent statusIntent = new Intent(getActivity(), TranStatus.class);
                startActivity(statusIntent);
            } else if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("activation")) {
                // activation requests are not processed here
            } else {
                // mCurrentLocation is set only in onConnected. While it is still null the user is
                // asked to open location settings, and the return is handled as request code 1.
                locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                if (mCurrentLocation == null) {
                    displayUserAlert();
                }

                Log.i("", "Lat: " + lat + " Lng: " + lng);
                // A stored location whose lat and lng are both still 0.0 also triggers the prompt.
                if (mCurrentLocation != null && lat == 0.0 && lng == 0.0) {
                    displayUserAlert();
                }

                Log.i("", "GPS Location " + Util.gpsCoordinates);

                ProcessDataFromUri();
            }
        }

        // When Util.isCloseApp is set, the host activity closes as soon as this screen resumes.
        if (Util.isCloseApp) {
            getActivity().finish();
        }

        // Create the LocationRequest object
        mLocationReq = new LocationRequest();
        // High-accuracy updates every 5000 ms. onConnected requests them only when there is no
        // last location.
        mLocationReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationReq.setInterval(5000);

        // The fragment acts as both the connection listener and the failure listener; onConnected
        // runs once connect() completes.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        mLocationClient.connect();

        // A one-shot flag. It is cleared and the amount reset to 0.00, and through the watcher the
        // item total becomes 0 as well.
        if (Util.isFragmentChanged) {
            Util.isFragmentChanged = false;

            if (txtTotalAmount != null) {
                txtTotalAmount.setText("0.00");
            }
        }

        Log.i("", "the lat n lng is "+lat + lng);


        // The whole entry layout stays hidden until Util.isAllPermissionGranted is true.
        if(Util.isAllPermissionGranted){
            mainLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Removes a layout listener with removeGlobalOnLayoutListener below API 16 and with
     * removeOnGlobalLayoutListener from 16 on, which is the level that introduced the second name.
     */
    @SuppressLint("NewApi")
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Inflates pos_menu. The setHasOptionsMenu(true) call in onCreateView is what makes this
     * callback run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.i("CREATED MENU", "CALLING CREATE MENU");
        inflater.inflate(R.menu.pos_menu, menu);
    }

    /**
     * The info item opens PinPadSettings; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_Info:
                Intent gotoSystemInfo = new Intent(getActivity(), PinPadSettings.class);
                startActivity(gotoSystemInfo);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncs the three segment buttons with the stored type pair. A missing type or subtype falls
     * back to setTransactionSegmentSelection(0), which also writes 0200/00. A pair not listed here
     * leaves the buttons as they were.
     */
    private void setupTransactionType() {
        if (Util.currentTranObj.getTranType() == null || Util.currentTranObj.getSubType() == null) {
            setTransactionSegmentSelection(0);
        } else {
            if (Util.currentTranObj.getTranType().equalsIgnoreCase("0200") && Util.currentTranObj.getSubType().equalsIgnoreCase("00")) {
                btnSale.setSelected(true);
                btnPreauth.setSelected(false);
                btnRefund.setSelected(false);
            } else if (Util.currentTranObj.getTranType().equalsIgnoreCase("0100") && Util.currentTranObj.getSubType().equalsIgnoreCase("00")) {
                btnSale.setSelected(false);
                btnPreauth.setSelected(true);
                btnRefund.setSelected(false);
            } else if (Util.currentTranObj.getTranType().equalsIgnoreCase("0200") && Util.currentTranObj.getSubType().equalsIgnoreCase("32")) {
                btnSale.setSelected(false);
                btnPreauth.setSelected(false);
                btnRefund.setSelected(true);
            }
        }
    }


    /**
     * Shows the message cached in shared preferences by MaintenanceMessageDownloadTask, so a
     * message fetched earlier appears before the new download finishes. With no message the banner
     * is hidden but still given a single space to scroll.
     */
    private void setupMaintenanceBanner() {
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("system_Maintenance_Message", Context.MODE_PRIVATE);
        String messageString = sharedPreferences.getString("maintenance_Message", "");

        tv = (MarqueeTextView) v.findViewById(R.id.text);
        if (!messageString.equalsIgnoreCase("") && (messageString != null)) {
            Log.i("MaintenanceMessage", "messageString != null");
            tv.setVisibility(View.VISIBLE);
            tv.setText(new String[]{messageString})
                    .setStep(2)
                    .setOrientation(0)
                    .create()
                    .startScroll();
        } else {
            Log.i("MaintenanceMessage", "messageString == null");
            tv.setVisibility(View.GONE);
            tv.setText(new String[]{" "})
                    .setStep(2)
                    .setOrientation(0)
                    .create()
                    .startScroll();
        }
    }

    /**
     * Payment starts only when checkValidation accepts; a failed check shows its own alert.
     */
    public void btnPayClicked() {
        if (checkValidation())
            proceedPayment();
    }

    /**
     * Turns the keypad entry into a single-item transaction. It clears the stored current
     * transaction data, fills Util.sglCurrentTranItems as one item at the entered price, maps the
     * selected segment to the type pair, refreshes the bank flags and opens the payment screen.
     */
    public void proceedPayment() {
        (new SaleTranItems(getActivity())).deleteAllCurrentTranData("");
        Util.multipleProdTotal = 0.00;
        if (Util.sglCurrentTranItems == null)
            Util.sglCurrentTranItems = new SaleTranItems();
        Util.sglCurrentTranItems.setProdName(txtProdDesc.getText().toString());
        Util.sglCurrentTranItems.setQty(1);
        Util.sglCurrentTranItems.setDiscount(0d);
        // Commas are removed before parsing; for example 1,234.50 becomes 1234.5 for both the
        // total and the unit price.
        Util.sglCurrentTranItems.setTotalAmount(Double.parseDouble(txtTotalAmount.getText().toString().replace(",", "")));
        Util.sglCurrentTranItems.setUPrice(Double.parseDouble(txtTotalAmount.getText().toString().replace(",", "")));

        // With no segment selected, the type pair already on Util.currentTranObj is kept.
        if (btnSale.isSelected()) {
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
        } else if (btnPreauth.isSelected()) {
            Util.currentTranObj.setTranType("0100");
            Util.currentTranObj.setSubType("00");
        } else if (btnRefund.isSelected()) {
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("32");
        }
        Util.currentTranObj.setAmount(Util.sglCurrentTranItems.getTotalAmount());

        // Parcelpay copies the special parameter from Util.urlSchemeRequest, so that request
        // object has to exist at this point.
        if (Util.isParcelpay)
            Util.currentTranObj.setSpecialparam(Util.urlSchemeRequest.getSpecialParam());
        // The bank flags are refreshed right before routing, because openPaymentScreen reads them.
        applyBankSettings();
        openPaymentScreen();
    }


    /**
     * Returns the device stored under "device" in the "mp200" preferences, or an empty string when
     * none was saved.
     */
    public String getMP200Device() {
        SharedPreferences prefs = getContext().getSharedPreferences("mp200", Context.MODE_PRIVATE);
        String result = prefs.getString("device", "");
        return result;
    }

    /**
     * Needs getView(), so it runs from onViewCreated. Every keypad, segment, toolbar and panel
     * button is routed through onClickListenerHandler, and both text fields through
     * onFocusChangeListenerHandler.
     */
    public void setupListeners() {
        getView().findViewById(R.id.number0).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number1).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number2).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number3).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number4).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number5).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number6).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number7).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number8).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number9).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.number00).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.numberdelete).setOnClickListener(onClickListenerHandler);
        btnSale.setOnClickListener(onClickListenerHandler);
        btnPreauth.setOnClickListener(onClickListenerHandler);
        btnRefund.setOnClickListener(onClickListenerHandler);

        if (btnPay != null) {
            btnPay.setOnClickListener(onClickListenerHandler);
        }

        // Called here so btnPreauth, btnRefund and btnPlusTips are enabled or disabled before the
        // user can tap them.
        applyBankSettings();

        getView().findViewById(R.id.btnToolbarCancel).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnCamera).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnGallery).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnPreview).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnDeleteImage).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnCancel_ProdDesc).setOnClickListener(onClickListenerHandler);
        getView().findViewById(R.id.btnEdit_ProdDesc).setOnClickListener(onClickListenerHandler);
        imgProdImage.setOnClickListener(onClickListenerHandler);
        btnProductsMore.setOnClickListener(onClickListenerHandler);
        btnPlusTips.setOnClickListener(onClickListenerHandler);
        txtProdDesc.setOnFocusChangeListener(onFocusChangeListenerHandler);
        txtTotalAmount.setOnFocusChangeListener(onFocusChangeListenerHandler);

        // Done on the description keyboard returns to the keypad. Returning false leaves the
        // action to the default handling.
        txtProdDesc.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int keycode, KeyEvent event) {

                if (keycode == EditorInfo.IME_ACTION_DONE) {
                    hideBottomLayout(false, calculatorView);
                }
                return false;
            }
        });

        // Picking a saved description copies it into the field and returns to the keypad.
        productDescListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                txtProdDesc.setText(productDescList.get(position).getProdName().toString());
                hideBottomLayout(false, calculatorView);
            }
        });

        animShow = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_show);
        animHide = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_hide);
    }

    /**
     * One click handler for all the buttons, dispatched by view id.
     */
    View.OnClickListener onClickListenerHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnPay:
                    btnPayClicked();
                    break;
                // Digit keys only append; txtTotalAmountWatcher then shifts the new digit into the
                // cents. For example 0.12 followed by 3 reads 0.123, which becomes 123 / 100 =
                // 1.23.
                case R.id.number1:
                    txtTotalAmount.append("1");
                    break;
                case R.id.number2:
                    txtTotalAmount.append("2");
                    break;
                case R.id.number3:
                    txtTotalAmount.append("3");
                    break;
                case R.id.number4:
                    txtTotalAmount.append("4");
                    break;
                case R.id.number5:
                    txtTotalAmount.append("5");
                    break;
                case R.id.number6:
                    txtTotalAmount.append("6");
                    break;
                case R.id.number7:
                    txtTotalAmount.append("7");
                    break;
                case R.id.number8:
                    txtTotalAmount.append("8");
                    break;
                case R.id.number9:
                    txtTotalAmount.append("9");
                    break;
                // The 00 key appends two zeros, which multiplies the amount by 100: 0.12 becomes
                // 0.1200, then 1200 / 100 = 12.00.
                case R.id.number00:
                    txtTotalAmount.append("00");
                    break;
                case R.id.number0:
                    txtTotalAmount.append("0");
                    break;
                // Deletes the last character and lets the watcher shift again; for example 1.23
                // becomes 1.2, then 12 / 100 = 0.12.
                case R.id.numberdelete:
                    txtTotalAmount.setText(txtTotalAmount.getText().toString().substring(0, txtTotalAmount.getText().toString().length() - 1));
                    break;

                //Transaction Segment Selection Caller
                case R.id.btnSale:
                    setTransactionSegmentSelection(0);
                    Log.i("", "sale is pressed");
                    break;
                case R.id.btnPreauth:
                    setTransactionSegmentSelection(1);
                    break;
                case R.id.btnRefund:
                    setTransactionSegmentSelection(2);
                    break;
                // With both MCCS and tips enabled, the user chooses between them. MCCS alone goes
                // straight to cash back, and any other case opens tips. Each activity receives the
                // current item total, or 0.00 when there is no item object.
                case R.id.btnPlusTips:
                    Log.e("HERE", allowTips + "");

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


                    if (allowMCCS && allowTips) {
                        alertDialogBuilder
                                .setMessage("Add")
                                .setPositiveButton("Cash Back",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Double tAmount = 0.00d;
                                                if (Util.sglCurrentTranItems != null) {
                                                    tAmount = Util.sglCurrentTranItems.getTotalAmount();
                                                }
                                                Intent nextIntent = new Intent(getActivity(), CashBackActivity.class);
                                                nextIntent.putExtra("totalAmount", tAmount);
                                                startActivity(nextIntent);
                                            }
                                        }).setNegativeButton("Tips", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Double tAmount = 0.00d;
                                if (Util.sglCurrentTranItems != null) {
                                    tAmount = Util.sglCurrentTranItems.getTotalAmount();
                                }
                                Intent nextIntent = new Intent(getActivity(), TipsActivity.class);
                                nextIntent.putExtra("totalAmount", tAmount);
                                startActivity(nextIntent);
                            }
                        });

                        alertDialogBuilder.show();

                    } else if (allowMCCS) {
                        Double tAmount = 0.00d;
                        if (Util.sglCurrentTranItems != null) {
                            tAmount = Util.sglCurrentTranItems.getTotalAmount();
                        }
                        Intent nextIntent = new Intent(getActivity(), CashBackActivity.class);
                        nextIntent.putExtra("totalAmount", tAmount);
                        startActivity(nextIntent);
                    } else {
                        Double tAmount = 0.00d;
                        if (Util.sglCurrentTranItems != null) {
                            tAmount = Util.sglCurrentTranItems.getTotalAmount();
                        }
                        Intent nextIntent = new Intent(getActivity(), TipsActivity.class);
                        nextIntent.putExtra("totalAmount", tAmount);
                        startActivity(nextIntent);
                    }
                    break;

                //Toolbar Layout
                case R.id.btnMoreProducts:
                    // Leaves edit mode, when the list is non-empty, before showing the product
                    // list.
                    setEditingListView(false);
                    hideBottomLayout(false, productListView);
                    break;

                // Preview and delete are enabled only when an image is stored on the item.
                case R.id.imgViewEcpos:
                    if (Util.sglCurrentTranItems.getProdImage() == null) {
                        getView().findViewById(R.id.btnPreview).setEnabled(false);
                        getView().findViewById(R.id.btnDeleteImage).setEnabled(false);
                    } else {
                        getView().findViewById(R.id.btnPreview).setEnabled(true);
                        getView().findViewById(R.id.btnDeleteImage).setEnabled(true);
                    }
                    hideBottomLayout(false, imageOptionsView);
                    break;

                // Hides the current panel, then returns to the keypad.
                case R.id.btnToolbarCancel:
                    hideBottomLayout(true, null);
                    hideBottomLayout(false, calculatorView);
                    break;

                case R.id.btnCamera:
                    capturePhoto();
                    break;

                case R.id.btnGallery:
                    selectFromGallery();
                    break;

                case R.id.btnPreview:
                    Intent nextIntent = new Intent(getActivity(), PreviewImage.class);
                    nextIntent.putExtra("comingFromPOS", true);
                    startActivity(nextIntent);
                    break;

                // Drops the image from the item, restores the placeholder drawable and returns to
                // the keypad.
                case R.id.btnDeleteImage:
                    UriForImage = null;
                    Util.sglCurrentTranItems.setProdImage(null);
                    imgProdImage.setImageResource(R.drawable.image_cambox);
                    hideBottomLayout(true, null);
                    hideBottomLayout(false, calculatorView);
                    break;

                // Toggles between editing (Done) and browsing (Edit).
                case R.id.btnEdit_ProdDesc:
                    setEditingListView(!isProdDescListEditing);
                    break;

                case R.id.btnCancel_ProdDesc:
                    hideBottomLayout(true, null);
                    hideBottomLayout(false, calculatorView);
                    break;
            }
        }
    };

    /**
     * Keeps the amount as whole cents shifted two places. All commas and dots are dropped, the
     * digits are divided by 100 and the result is formatted with US grouping and two decimals. The
     * value is written back with the watcher detached, so setText does not call it again.
     */
    private TextWatcher txtTotalAmountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            double result;
            String newString;
            // Stripping every separator makes the amount read as plain digits; for example 1,234.5
            // becomes 12345 and then 123.45.
            newString = txtTotalAmount.getText().toString().replaceAll("[,.]", "");

            try {
                result = Double.parseDouble(newString);
                result = result / 100;
            } catch (Exception e) {
                result = 0.00;
            }

            // Locale.US fixes comma grouping and a dot decimal point, which the separator
            // stripping above relies on.
            newString = String.format(Locale.US, "%,.2f", result);

            // drop trailing digits until the formatted amount fits
            while (newString.length() > 10) {

                // Ten characters allow at most 999,999.99. Typing a digit after 123,456.78 gives
                // 1,234,567.89, which is 12 characters; the last character is cut to leave
                // 1,234,567.8, re-read as 12345678 / 100 = 123,456.78, so the extra digit is
                // discarded.
                newString = newString.substring(0, newString.length() - 1);
                newString = newString.replaceAll("[,.]", "");

                try {
                    result = Double.parseDouble(newString);
                    result = result / 100;
                } catch (Exception e) {
                    result = 0.00;
                }

                newString = String.format(Locale.US, "%,.2f", result);
            }

            // The shared item total follows the displayed amount on every change; if parsing
            // fails, 0.0 is stored.
            if (Util.sglCurrentTranItems != null) {
                try {
                    Util.sglCurrentTranItems.setTotalAmount(Double.parseDouble(newString.replace(",", "")));
                } catch (Exception e) {
                    Util.sglCurrentTranItems.setTotalAmount(0.0);
                }
            }
            // Detaching, setting and reattaching keeps the watcher from recursing on its own
            // setText.
            txtTotalAmount.removeTextChangedListener(this);
            txtTotalAmount.setText(newString);
            txtTotalAmount.addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the cursor at the end after reformatting, so the next digit appends.
            txtTotalAmount.setSelection(txtTotalAmount.getText().toString().length());
        }
    };

    /**
     * Focus on the amount field returns to the keypad with the cursor at the end; focus on the
     * description hides the bottom panels.
     */
    View.OnFocusChangeListener onFocusChangeListenerHandler = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {

                case R.id.txtEcposTotal:
                    if (hasFocus) {
                        txtTotalAmount.setSelection(txtTotalAmount.getText().length());
                        hideBottomLayout(false, calculatorView);
                    }
                    break;

                case R.id.txtProdDesc:

                    if (hasFocus) {
                        hideBottomLayout(true, null);
                    }

                    break;
            }
        }
    };

    /**
     * Resets the route flags and recomputes them. Parcelpay enables only the NR route. Otherwise
     * the first bank row supplies the preauth, refund, tips and magstripe settings, and each row's
     * bank id adds a payment route. allowTips is not part of the reset, so a true value from an
     * earlier call stays.
     */
    private void applyBankSettings() {
        Log.i("applyBankSettings", "Setting Up");

        allowPayText = false;
        allowScanQR = false;
        allowMpayBalance = false;
        allowAmex = false;
        allowEasyPay = false;
        allowMCCS = false;
        allowNR = false;

        // In the Parcelpay case the segment and tips buttons are left as they are.
        if (Util.isParcelpay) {
            allowNR = true;
        } else {
            ArrayList<Bank> bankList = new Bank(getActivity()).getBankData("A");
            boolean isPreauth = false;
            boolean isRefund = false;
            boolean isTipsAllowed = false;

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
                if (bankList.get(0).getTips().equalsIgnoreCase("Y")) {
                    isTipsAllowed = true;
                } else {
                    isTipsAllowed = false;
                }

                Log.i("BankSetup", "Allow Mag" + bankList.get(0).getMagstripe().toString());
                // Util.allowMGS is true exactly when the first row's magstripe value is "0".
                Util.allowMGS = bankList.get(0).getMagstripe().equalsIgnoreCase("0");
                if (bankList.get(0).getTips().compareTo("Y") == 0) {
                    allowTips = true;
                }
                // Each row is classified by its id: 1 NR, 2 scan QR, 3 MCCS, 4 EasyPay, 7 Amex, 10
                // mPay balance. The ids listed after those change nothing, and any other id also
                // enables scan QR; for example rows with ids 3 and 11 set allowMCCS and
                // allowScanQR.
                for (int j = 0; j < bankList.size(); j++) {
                    if (bankList.get(j).getBankId().equals("1")) {
                        allowNR = true;
                    } else if (bankList.get(j).getBankId().equals("2")) {
                        allowScanQR = true;
                    } else if (bankList.get(j).getBankId().equals("3")) {
                        allowMCCS = true;
                    } else if (bankList.get(j).getBankId().equals("4")) {
                        allowEasyPay = true;
                    } else if (bankList.get(j).getBankId().equals("7")) {
                        allowAmex = true;
                    } else if (bankList.get(j).getBankId().equals("10")) {
                        allowMpayBalance = true;
                    } else if (bankList.get(j).getBankId().equals("9") || bankList.get(j).getBankId().equals("12")
                            || bankList.get(j).getBankId().equals("13") || bankList.get(j).getBankId().equals("14") || bankList.get(j).getBankId().equals("15")
                            || bankList.get(j).getBankId().equals("19") || bankList.get(j).getBankId().equals("22")) {
                        // these bank ids do not enable QR scanning
                    } else {
                        allowScanQR = true;
                    }
                }
            }

            //Check Paytext profile
            ArrayList<KernelConfig> configList = new KernelConfig(getActivity().getApplicationContext()).getConfigData();
            // Pay-text availability comes from the first kernel config row; with no rows it is
            // off.
            if (configList != null && configList.size() != 0) {
                KernelConfig config = configList.get(0);
                allowPayText = config.isPayTextProfileExist();
            } else {
                allowPayText = false;
            }

            // Preauth and refund follow the first bank row and end up disabled when there are no
            // rows. btnPlusTips is only ever enabled here, not disabled.
            btnPreauth.setEnabled(isPreauth);
            btnRefund.setEnabled(isRefund);
            if (isTipsAllowed || allowMCCS) {
                btnPlusTips.setEnabled(true);
            }
        }

    }

    /**
     * Replaces productDescList with a fresh list from storage. Callers must rebuild the adapter,
     * as onResume does, because an old adapter holds the previous list.
     */
    private void getProductDescList() {
        productDescList = prodDescObj.getProductDescData();
        Log.i("", "Size of list " + productDescList.size());
    }

    /**
     * Selects one segment and writes its type pair to Util.currentTranObj: 0 is Sale 0200/00, 1 is
     * Preauth 0100/00 and 2 is Refund 0200/32. Any other index behaves like 0, and a null
     * transaction is created first.
     */
    private void setTransactionSegmentSelection(int index) {
        if (Util.currentTranObj == null)
            Util.currentTranObj = new MasterTrans(getActivity());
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
     * flag true hides the current panel; flag false shows childToShow, which must then be non-null
     * because its id is read. Landscape keeps the keypad and animates the list or image panel in
     * beside it. Portrait hides bottomLayoutView, swaps its child and animates the bar back in
     * after a delay.
     */
    private void hideBottomLayout(boolean flag, LinearLayout childToShow) {
        if (getResources().getBoolean(R.bool.landscape)) {
            if (flag == false) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(txtTotalAmount.getWindowToken(), 0);
                txtProdDesc.clearFocus();
                switch (childToShow.getId()) {
                    case R.id.productImage_options:
                        productListView.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.VISIBLE);
                        imageOptionsView.startAnimation(animShow);
                        isProdList = false;
                        txtTotalAmount.clearFocus();
                        break;
                    case R.id.productListLayout:
                        imageOptionsView.setVisibility(View.GONE);
                        productListView.setVisibility(View.VISIBLE);
                        productListView.startAnimation(animShow);
                        isProdList = true;
                        txtTotalAmount.clearFocus();
                        break;
                    case R.id.calculator_view:
                    // Any other id, including the keypad, closes both side panels.
                    default:
                        productListView.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.GONE);
                        txtTotalAmount.setSelection(txtTotalAmount.getText().length());
                        break;
                }
            } else {
                // Hiding in landscape only plays animHide on the panel shown last; visibility is
                // not changed here.
                if (isProdList)
                    productListView.startAnimation(animHide);
                else
                    imageOptionsView.startAnimation(animHide);
                txtTotalAmount.setSelection(txtTotalAmount.getText().length());
            }
        } else {
            if (flag == false) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(txtTotalAmount.getWindowToken(), 0);
                txtProdDesc.clearFocus();
                bottomLayoutView.setVisibility(View.GONE);

                // The bar is hidden at once and shown again 1500 ms later when
                // Util.isWizarPOSTerminal is set, or 1000 ms later otherwise, after the keyboard
                // is dismissed.
                if (Util.isWizarPOSTerminal) {
                    Handler delay = new Handler();
                    delay.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            bottomLayoutView.startAnimation(animShow);
                            bottomLayoutView.setVisibility(View.VISIBLE);
                        }
                    }, 1500);
                } else {
                    Handler delay = new Handler();
                    delay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomLayoutView.startAnimation(animShow);
                            bottomLayoutView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }

                // Showing the list or the image options hides the keypad and the pay button; the
                // keypad case restores both.
                switch (childToShow.getId()) {
                    case R.id.productImage_options:
                        calculatorView.setVisibility(View.GONE);
                        btnPay.setVisibility(View.GONE);
                        productListView.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.VISIBLE);
                        txtTotalAmount.clearFocus();
                        break;
                    case R.id.productListLayout:
                        calculatorView.setVisibility(View.GONE);
                        btnPay.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.GONE);
                        productListView.setVisibility(View.VISIBLE);
                        txtTotalAmount.clearFocus();
                        break;
                    case R.id.calculator_view:
                    default:
                        productListView.setVisibility(View.GONE);
                        imageOptionsView.setVisibility(View.GONE);
                        calculatorView.setVisibility(View.VISIBLE);
                        btnPay.setVisibility(View.VISIBLE);
                        txtTotalAmount.setSelection(txtTotalAmount.getText().length());
                        break;
                }
            } else {
                // Hiding in portrait removes the whole bottom bar immediately, without animation.
                bottomLayoutView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the camera with CAMERA_ACTIVITY when the device reports a camera. If there is no
     * camera, or no app handles the intent, a plain alert is shown instead. No output URI is
     * given, so the result comes back as a small bitmap in the "data" extra that onActivityResult
     * reads.
     */
    private void capturePhoto() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            alert.setTitle("");
            alert.setMessage("No camera found on device");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alert.show();
        } else {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "img");
                values.put(MediaStore.Images.Media.DESCRIPTION, "description");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                startActivityForResult(cameraIntent, CAMERA_ACTIVITY);
            } catch (ActivityNotFoundException e) {
                alert.setTitle("");
                alert.setMessage("Could not capture image");
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        }

    }

    /**
     * Opens any app that offers image content, with GALLERY_ACTIVITY as the request code; the
     * chosen URI comes back in onActivityResult.
     */
    private void selectFromGallery() {
        Intent selectImage;
        try {
            selectImage = new Intent();
            selectImage.setAction(Intent.ACTION_GET_CONTENT);
            selectImage.setType("image/*");
            startActivityForResult(selectImage, GALLERY_ACTIVITY);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Could not retrieve image");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alert.show();
        }
    }

    /**
     * Request 1 is the return from the location settings opened by displayUserAlert, and it
     * retries the location lookup. Camera and gallery results are stored as image bytes on
     * Util.sglCurrentTranItems. The ImageView is not updated here; onResume's layout listener
     * draws the stored bytes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                trackGPSLocation();
                break;
            default:
                // A result without data, such as a cancelled picker, changes nothing.
                if (data != null) {
                    UriForImage = data.getData();

                    ProcessingManager pm = new ProcessingManager(getActivity().getApplicationContext());
                    if (requestCode == CAMERA_ACTIVITY && resultCode == Activity.RESULT_OK) {
                        Point size = new Point();
                        size = ProcessingManager.getScreenSize();

                        // The camera thumbnail is resized to the screen size before it is stored
                        // as bytes.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        Util.sglCurrentTranItems.setProdImage
                                (ProcessingManager.getByteArrayFromBitmap
                                        (ProcessingManager.getResizedBitmap(photo, size.x, size.y)));
                    } else if (requestCode == GALLERY_ACTIVITY && resultCode == Activity.RESULT_OK) {
                        Point size = new Point();
                        size = ProcessingManager.getScreenSize();

                        InputStream is;
                        try {
                            is = getActivity().getContentResolver().openInputStream(
                                    UriForImage);
                            // The first pass reads only the image dimensions, so a sample size can
                            // be chosen for the screen size. That pass consumes the stream, so it
                            // is closed and reopened for the real decode with inJustDecodeBounds
                            // turned off.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

                            options.inSampleSize = ConvertManager.calculateInSampleSize(
                                    options, size.x, size.y);
                            is.close();

                            is = getActivity().getContentResolver().openInputStream(
                                    UriForImage);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();

                            Util.sglCurrentTranItems.setProdImage(ProcessingManager.getByteArrayFromBitmap(bitmap));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
        }
    }

    /**
     * Only logs hardware keyboard changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("", "inconfig change");
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.i("", "keyboard visible");

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Log.i("", "keyboard hidden");

        }
    }

    /**
     * Rejects a total of zero or less with an alert. Otherwise a non-blank description is saved
     * unless a stored name matches it ignoring case; for example Coffee is not added when coffee
     * exists. A field of only spaces is skipped.
     */
    private boolean checkValidation() {
        Log.i("", "lat lng is " + lat + " " + lng);

        if (Util.sglCurrentTranItems.getTotalAmount() <= 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("");
            alert.setMessage("Payable amount required");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
            return false;
        } else {
            locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            boolean isProdExist = false;
            if (txtProdDesc.getText().toString().replace(" ", "").length() > 0) {
                for (int i = 0; i < productDescList.size(); i++) {
                    if (productDescList.get(i).getProdName().equalsIgnoreCase(txtProdDesc.getText().toString())) {
                        isProdExist = true;
                        break;
                    }
                }

                if (!isProdExist) {
                    prodDescObj.setProdName(txtProdDesc.getText().toString());
                    prodDescObj.addProductData(prodDescObj);
                }
            }
            return true;
        }
    }

    /**
     * Clear Customer blanks the name and receipt e-mail. Clear All also zeroes the amount, tips
     * and cash back, replaces the item object and resets the screen fields. Cancel does nothing.
     */
    public void showAlert() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("");
        alert.setMessage("Clear");
        alert.setNegativeButton("Clear Customer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.currentTranObj.setCustomerName("");
                Util.currentTranObj.setReceiptEmail("");
                lblCustomerName.setVisibility(View.GONE);
            }
        });
        alert.setNeutralButton("Clear All", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.currentTranObj.setCustomerName("");
                Util.currentTranObj.setReceiptEmail("");
                Util.currentTranObj.setAmount(0.0);
                Util.currentTranObj.setAmountOther(0.0);
                Util.currentTranObj.setCashBack(0.0);
                Util.sglCurrentTranItems = null;
                Util.sglCurrentTranItems = new SaleTranItems();
                lblCustomerName.setVisibility(View.GONE);
                lblTips.setVisibility(View.GONE);
                // The watcher is detached so that setting 0.00 does not run it against the new
                // item.
                txtTotalAmount.removeTextChangedListener(txtTotalAmountWatcher);
                txtTotalAmount.setText("0.00");
                txtTotalAmount.addTextChangedListener(txtTotalAmountWatcher);
                txtTotalAmount.setSelection(txtTotalAmount.getText().toString().length());
                UriForImage = null;
                imgProdImage.setImageResource(R.drawable.image_cambox);
                txtProdDesc.setText("");
            }
        });
        alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Each row shows a saved description, with a delete button that appears only in edit mode.
     * Rows are read from productDescList, the same list this adapter was built with.
     */
    private class ProdDescListAdapter extends ArrayAdapter<ProdDescription> {
        public ProdDescListAdapter(Context context, int textViewResourceId,
                                   List<ProdDescription> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View customView = convertView;
            // A recycled row is reused; only a null convertView is inflated.
            if (customView == null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                customView = li.inflate(R.layout.listwithdelete_layout, null);
            }

            TextView tvText = (TextView) customView.findViewById(R.id.txtRowData);
            Button btnDelete = (Button) customView.findViewById(R.id.btnRowDelete);
            tvText.setText(productDescList.get(position).getProdName());

            if (isProdDescListEditing)
                btnDelete.setVisibility(View.VISIBLE);
            else
                btnDelete.setVisibility(View.GONE);

            // Deletes the row from storage and from the list, then calls setEditingListView(true).
            // That keeps edit mode and redraws the rows, or hides the Edit button once the list is
            // empty.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prodDescObj.deleteProductDescData(productDescList.get(position).getId());
                    productDescList.remove(position);
                    setEditingListView(true);
                    adapter.notifyDataSetChanged();
                }
            });
            return customView;
        }
    }

    /**
     * With an empty list it hides the Edit button and leaves the editing flag and rows untouched.
     * Otherwise it shows the button, labelled Done while editing and Edit otherwise, and redraws
     * the rows so the delete buttons follow.
     */
    private void setEditingListView(boolean isEditing) {
        if (productDescList.size() <= 0) {
            getView().findViewById(R.id.btnEdit_ProdDesc).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btnEdit_ProdDesc).setVisibility(View.VISIBLE);
            if (isEditing) {
                isProdDescListEditing = true;
                ((Button) getView().findViewById(R.id.btnEdit_ProdDesc)).setText("Done");
            } else {
                ((Button) getView().findViewById(R.id.btnEdit_ProdDesc)).setText("Edit");
                isProdDescListEditing = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /*
        GPS related methods and subclasses
     */

    private void trackGPSLocation() {
        // When either location permission is granted, reads the last known fix from the best
        // enabled provider, skipping the passive one. Nothing changes if there is no provider or
        // no fix.
        Log.i("", "GPS trackGPSLocation");

        locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);

        Log.i("", "Provider " + bestProvider);
        if (bestProvider != null && !bestProvider.equalsIgnoreCase("passive")) {
            if(ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                Location lastLocation = locationManager.getLastKnownLocation(bestProvider);
                if (lastLocation != null) {
                    lat = lastLocation.getLatitude();
                    lng = lastLocation.getLongitude();
                }
            }
        }
    }

    /**
     * Ok opens the system location settings with request code 1, so coming back runs
     * trackGPSLocation through onActivityResult.
     */
    private void displayUserAlert() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("");
        alert.setMessage("Please activate GPS for accurate location capture");
        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent callGpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(callGpsOptionsIntent, 1);
            }
        });
        alert.show();
    }

    /**
     * Each run cancels locationTimer once both coordinates are non-zero, and otherwise counts a
     * miss; after more than five misses it only logs.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i("", "GPS TimerClass");

            if (lat != 0.0 && lng != 0.0) {
                locationTimer.cancel();
            } else {
                counter++;
            }

            Log.i("Counter", "counter " + String.valueOf(counter));

            if (counter > 5) {
                Log.i("", "LocationManager set to NETWORK");
            }
        }
    }


    /*
        URL SCHEME SPECIFIC METHODS AND ROUTINES / CALLBACKS
     */

    private void ProcessDataFromUri() {
        // Checks a URL-scheme request in order. It resets state and bank flags, copies the request
        // into Util.currentTranObj, then rejects it if the merchant is not live, a callback is
        // blank, or the amounts or type are not allowed. Each rejection opens the failure or
        // cancel callback, clears Util.isUrlScheme and finishes the task; an accepted request
        // reaches validRequestReceivedWithData.
        initDataForUrlScheme();

        UrlSchemeRespFormat format = new UrlSchemeRespFormat();

        // The request is copied before any check, so rejection responses carry the requested
        // amount and type.
        Util.currentTranObj.setAmount(Util.urlSchemeRequest.getAmount());
        Util.currentTranObj.setAmountOther(Util.urlSchemeRequest.getAmountOther());
        Util.currentTranObj.setCashBack(0.00);
        Util.currentTranObj.setTranType(Util.urlSchemeRequest.getTranType());
        Util.currentTranObj.setSubType(Util.urlSchemeRequest.getSubTranType());

        if (Util.isParcelpay) {
            Util.currentTranObj.setSpecialparam(Util.urlSchemeRequest.getSpecialParam());
        }

        // A merchant that is not live gets ACTIVATION_ERROR on the failure callback.
        if (!Util.isLive) {
            Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.ACTIVATION_ERROR,
                    Util.urlSchemeRequest.getXFailure());
            sendResponse(uri);
            Util.isUrlScheme = false;
            getActivity().finishAffinity();
        } else {
            // The success, failure and cancel callbacks must all be non-blank once spaces are
            // removed; otherwise URL_SCHEME_ERROR is sent.
            if (Util.urlSchemeRequest.getXSuccess().replace(" ", "").length() > 0 && Util.urlSchemeRequest.getXFailure().replace(" ", "").length() > 0
                    && Util.urlSchemeRequest.getXCancel().replace(" ", "").length() > 0) {
                // A zreport request is answered straight away: ZREPORT_SUCCESSFUL with its
                // reconcile date on the success callback, or INVALID_DATE on the failure callback
                // when no date was given.
                if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("zreport")) {
                    Uri uri;
                    if (Util.urlSchemeRequest.getReconcileDate() != null) {
                        uri = format.sendUrlResponseForZReport(Util.urlSchemeRequest.getReconcileDate(),
                                ResponseCode.ResponseCodeType.ZREPORT_SUCCESSFUL,
                                Util.urlSchemeRequest.getXSuccess());
                    } else {
                        uri = format.sendUrlResponseForZReport(null,
                                ResponseCode.ResponseCodeType.INVALID_DATE,
                                Util.urlSchemeRequest.getXFailure());
                    }
                    sendResponse(uri);
                    Util.isUrlScheme = false;
                    getActivity().finishAffinity();
                } else {
                    // The amount must be positive and tips and cash back must not be negative; for
                    // example an amount of 0 or tips of -1 give INVALID_AMOUNT.
                    if (Util.urlSchemeRequest.getAmount() <= 0 || Util.urlSchemeRequest.getAmountOther() < 0
                            || Util.urlSchemeRequest.getCashBack() < 0) {
                        Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.INVALID_AMOUNT,
                                Util.urlSchemeRequest.getXFailure());

                        sendResponse(uri);
                        Util.isUrlScheme = false;
                        getActivity().finishAffinity();
                    } else if (Util.urlSchemeRequest.getAmountOther() > 0 && !allowTips) {
                        Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TIPS_NOTALLOWED,
                                Util.urlSchemeRequest.getXFailure());

                        sendResponse(uri);
                        Util.isUrlScheme = false;
                        getActivity().finishAffinity();
                    } else {
                        isProceed = true;

                        if (Util.urlSchemeRequest.getTranType().equalsIgnoreCase("0200") && Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("00")) {
                            if (Util.urlSchemeRequest.getAmountOther() > 0 && !allowTips) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TIPS_NOTALLOWED,
                                        Util.urlSchemeRequest.getXFailure());

                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            }
                        } else if (Util.urlSchemeRequest.getTranType().equalsIgnoreCase("0100") && Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("00")) {
                            // Preauth needs the bank's preauth flag and must carry no tips.
                            if (!allowPreauth) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                                        Util.urlSchemeRequest.getXFailure());
                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            } else if (Util.urlSchemeRequest.getAmountOther() > 0) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TIPS_NOTALLOWED,
                                        Util.urlSchemeRequest.getXFailure());
                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            }
                            isProceed = true;
                        } else if (Util.urlSchemeRequest.getTranType().equalsIgnoreCase("0200") && Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("32")) {
                            // Refund needs the refund flag and no tips. When the bank demands it,
                            // a password is also checked against the first merchant row.
                            if (!allowRefund) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                                        Util.urlSchemeRequest.getXFailure());
                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            } else if (Util.urlSchemeRequest.getAmountOther() > 0) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TIPS_NOTALLOWED,
                                        Util.urlSchemeRequest.getXFailure());
                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            } else {
                                // isProceed is cleared so the end of this method does not start
                                // the payment. The dialog's Ok starts it after a matching
                                // password, and Cancel answers on the cancel callback.
                                if (requiredRefundPass) {
                                    isProceed = false;
                                    final EditText passwordText = new EditText(getActivity());
                                    passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setView(passwordText);
                                    alert.setTitle("");
                                    alert.setMessage("Please input password");
                                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String password = passwordText.getText().toString();
                                            // A wrong password is answered with INVALID_PASSWORD
                                            // rather than asking again.
                                            if (!PasswordEncryption.compareEncryptedData(new Merchant(getActivity()).getMerchantData().get(0).getPassword(), password)) {
                                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.INVALID_PASSWORD,
                                                        Util.urlSchemeRequest.getXFailure());
                                                sendResponse(uri);
                                                Util.isUrlScheme = false;
                                                getActivity().finishAffinity();
                                            } else {
                                                isProceed = true;
                                                validRequestReceivedWithData(Util.urlSchemeRequest, tranToVoid);
                                            }
                                        }
                                    });
                                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = format.sendUrlResponseForCancel(Util.urlSchemeRequest.getXCancel());
                                            sendResponse(uri);
                                            Util.isUrlScheme = false;
                                            getActivity().finishAffinity();
                                        }
                                    });
                                    alert.show();
                                } else {
                                    isProceed = true;
                                }
                            }
                        } else if (Util.urlSchemeRequest.getTranType().equalsIgnoreCase("0200") && (Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("02") || Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("42"))) {
                            // Void requests (0200 with 02 or 42) need the void flag and a matching
                            // original found by trace number.
                            if (!allowVoid) {
                                isProceed = false;
                                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                                        Util.urlSchemeRequest.getXFailure());
                                sendResponse(uri);
                                Util.isUrlScheme = false;
                                getActivity().finishAffinity();
                                return;
                            }
                            // checkValidityOfTranToVoid has already sent any rejection, so a null
                            // result here only closes the task.
                            tranToVoid = checkValidityOfTranToVoid();
                            if (tranToVoid == null) {
                                getActivity().finishAffinity();
                                return;
                            } else {
                                isProceed = true;

                                // Originals where isAlipay is true or the name type is positive
                                // are voided by their own transaction id. They get the profile id
                                // "11" for isAlipay, "16" for TRAN_NAME_TYPE_BOOST and "17" for
                                // TRAN_NAME_TYPE_WECHAT.
                                if (tranToVoid.isAlipay() || tranToVoid.getTranNameType() > 0) {
                                    tranToVoid.setOriginId(tranToVoid.getmTrxId());
                                    if (tranToVoid.isAlipay()) {
                                        paymentProfileID = "11";
                                    } else if (tranToVoid.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_BOOST) {
                                        paymentProfileID = "16";
                                    } else if (tranToVoid.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_WECHAT) {
                                        paymentProfileID = "17";
                                    }
                                }
                            }
                        } else {
                            // Any other type pair is rejected with TRAN_TYPE_ERROR.
                            Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                                    Util.urlSchemeRequest.getXFailure());
                            sendResponse(uri);
                            Util.isUrlScheme = false;
                            getActivity().finishAffinity();
                            return;
                        }

                        // Earlier transactions that share the request's reference are checked, but
                        // only for payment requests of type 0200/00.
                        ArrayList<MasterTrans> mList = new MasterTrans(getActivity().getApplicationContext()).getTransactionWithReference(Util.urlSchemeRequest.getReference());

                        // an existing transaction with the same reference is checked before proceeding
                        if (mList != null && mList.size() > 0) {
                            Uri uri;
                            MasterTrans transactionObject = mList.get(0);
                            if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("payment") && Util.urlSchemeRequest.getTranType().equalsIgnoreCase("0200") && Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("00")) {
                                // A reference already used by a different type pair is refused
                                // with REF_NO_EXISTED.
                                if (!transactionObject.getTranType().equalsIgnoreCase("0200") || !transactionObject.getSubType().equalsIgnoreCase("00")) {
                                    uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.REF_NO_EXISTED, Util.urlSchemeRequest.getXFailure());
                                    sendResponse(uri);
                                    Util.isUrlScheme = false;
                                    getActivity().finishAffinity();
                                    return;
                                } else {
                                    if (transactionObject.getResponseCode().equals("00") || transactionObject.getResponseCode().equals("00")) {
                                        // An approved original with the same amount is answered
                                        // APPROVED using the stored transaction, without paying
                                        // again; a different amount is refused. The amounts are
                                        // compared with exact double equality.
                                        if (transactionObject.getAmount() == Util.urlSchemeRequest.getAmount()) {
                                            uri = format.sendUrlResponseForPayment(transactionObject, ResponseCode.ResponseCodeType.APPROVED, Util.urlSchemeRequest.getXSuccess());
                                            sendResponse(uri);
                                            Util.isUrlScheme = false;
                                            getActivity().finishAffinity();
                                            return;
                                        } else {
                                            uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.REF_NO_EXISTED, Util.urlSchemeRequest.getXFailure());
                                            sendResponse(uri);
                                            Util.isUrlScheme = false;
                                            getActivity().finishAffinity();
                                            return;
                                        }
                                    } else {
                                        // An unapproved original with isAlipay or a positive name
                                        // type, response code XX and a different amount is
                                        // refused. Any other unapproved original lets the request
                                        // go on.
                                        if ((transactionObject.isAlipay() || transactionObject.getTranNameType() > 0) && transactionObject.getResponseCode().equals("XX")
                                                && transactionObject.getAmount() != Util.urlSchemeRequest.getAmount()) {
                                            uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.REF_NO_EXISTED, Util.urlSchemeRequest.getXFailure());
                                            sendResponse(uri);
                                            Util.isUrlScheme = false;
                                            getActivity().finishAffinity();
                                            return;
                                        }

                                    }

                                }
                            }
                        }

                        // isProceed is false here only while a refund password dialog is waiting
                        // or after an early rejection.
                        if (isProceed)
                            validRequestReceivedWithData(Util.urlSchemeRequest, tranToVoid);
                    }
                }
            } else {
                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.URL_SCHEME_ERROR,
                        Util.urlSchemeRequest.getXFailure());
                sendResponse(uri);
                Util.isUrlScheme = false;
                getActivity().finishAffinity();
            }
        }
    }

    /**
     * Clears the stored current-transaction data and rebuilds the single sale item from the
     * request's description, amount and image. It then sets the transaction amount and opens the
     * payment screen.
     */
    private void validRequestReceivedWithData(UrlRequest urlRequest, MasterTrans origTrans) {
        Log.e("UrlScheme", "valid request recceived with data");
        (new SaleTranItems(getActivity())).deleteAllCurrentTranData("");
        Util.multipleProdTotal = 0.00;
        Util.currentTranItems = null;
        Util.sglCurrentTranItems.setProdName(Util.urlSchemeRequest.getDescription());
        Util.sglCurrentTranItems.setQty(1);
        Util.sglCurrentTranItems.setDiscount(0d);
        Util.sglCurrentTranItems.setTotalAmount(Util.urlSchemeRequest.getAmount());
        Util.sglCurrentTranItems.setProdImage(Util.urlSchemeRequest.getProdImage());
        Util.sglCurrentTranItems.setUPrice(Util.urlSchemeRequest.getAmount());
        Util.currentTranObj.setAmount(Util.sglCurrentTranItems.getTotalAmount());
        openPaymentScreen();
    }

    /**
     * Allows three attempts: calls made with passwordCount at 0, 1 and 2 return false and count up
     * to 3, and every later call returns true without counting.
     */
    private boolean checkPasswordCount() {
        boolean limitCount = false;
        if (passwordCount < 3) {
            limitCount = false;
            passwordCount++;
        } else
            limitCount = true;
        return limitCount;
    }

    /**
     * Starts a URL-scheme request from a fresh transaction and item and reloads the permission
     * flags from the first bank row. allowNR, allowMCCS, allowEasyPay, allowAmex and
     * allowMpayBalance are only raised here, never reset, so earlier true values remain.
     */
    private void initDataForUrlScheme() {
        Util.currentTranObj = null;
        Util.currentTranObj = new MasterTrans(getActivity());
        Util.sglCurrentTranItems = new SaleTranItems();
        bankList = new ArrayList<>();
        bankList = new Bank(getActivity()).getBankData("A");
        allowPayText = false;
        allowScanQR = false;
        isProceed = false;
        requiredVoidPass = false;
        allowVoid = false;
        requiredRefundPass = false;
        allowRefund = false;
        allowPreauth = false;
        allowTips = false;
        if (!bankList.isEmpty()) {

            if (bankList.get(0).getTips().compareTo("Y") == 0) {
                allowTips = true;
            }

            if (bankList.get(0).getPreauth().compareTo("Y") == 0) {
                allowPreauth = true;
            }

            if (bankList.get(0).getRefund().compareTo("Y") == 0) {
                allowRefund = true;
            }

            if (bankList.get(0).getVoidTran().compareTo("Y") == 0) {
                allowVoid = true;
            }

            if (bankList.get(0).getRefundPass().compareTo("Y") == 0) {
                requiredRefundPass = true;
            }

            if (bankList.get(0).getVoidPass().compareTo("Y") == 0) {
                requiredVoidPass = true;
            }

            /*For MIG Stripe Only*/
            if (bankList.get(0).getMigstripe().compareTo("N") == 0) {
                Log.i("BankSetup", "Mig Stripe = " + bankList.get(0).getMigstripe());
                Util.allowMGS = false;
            }
            // Unlike applyBankSettings, this loop enables scan QR only for ids 2, 11, 16 and 17;
            // any other id changes nothing.
            for (int j = 0; j < bankList.size(); j++) {
                if (bankList.get(j).getBankId().equals("1")) {
                    allowNR = true;
                } else if (bankList.get(j).getBankId().equals("2")) {
                    allowScanQR = true;
                } else if (bankList.get(j).getBankId().equals("3")) {
                    allowMCCS = true;
                } else if (bankList.get(j).getBankId().equals("4")) {
                    allowEasyPay = true;
                } else if (bankList.get(j).getBankId().equals("7")) {
                    allowAmex = true;
                } else if (bankList.get(j).getBankId().equals("10")) {
                    allowMpayBalance = true;
                } else if (bankList.get(j).getBankId().equals("11")) {
                    allowScanQR = true;
                } else if (bankList.get(j).getBankId().equals("16")) {
                    allowScanQR = true;
                } else if (bankList.get(j).getBankId().equals("17")) {
                    allowScanQR = true;
                }
            }

        }

        //Check Paytext profile
        ArrayList<KernelConfig> configList = new KernelConfig(getActivity().getApplicationContext()).getConfigData();
        // Pay text is only switched on here; the reset above has already cleared it.
        if (configList != null && configList.size() != 0) {
            KernelConfig config = configList.get(0);
            allowPayText = config.isPayTextProfileExist();
        }

    }

    /**
     * Stamps the current coordinates on the transaction and chooses the processing activity.
     * Refunds go to pin pad or QR processing, voids follow the kind of the original, and other
     * types go through payment selection or the flow field. The four profile flags are passed as
     * extras to whichever screen is chosen.
     */
    public void openPaymentScreen() {
        boolean isGoForSelection = true;

        boolean isNRProfileExist = false;
        boolean isMPayBalanceProfileExist = allowMpayBalance;
        boolean isScanQRProfileExist = allowScanQR;
        boolean isPayTextProfileExist = allowPayText;

        // Any card-type route (NR, Amex, EasyPay or MCCS) counts as an NR profile.
        if (allowNR || allowAmex || allowEasyPay || allowMCCS) {
            isNRProfileExist = true;
        }
        Intent nextIntent = null;
        String latStr = Double.toString(lat);
        String lngStr = Double.toString(lng);
        // The coordinates are joined as "lat,lng"; for example 3.1 and 101.6 give 3.1,101.6, and
        // with no fix the result is 0.0,0.0.
        Util.gpsCoordinates = String.format("%s,%s", latStr, lngStr);
        Util.currentTranObj.setSignLocation(String.format("%s,%s", latStr, lngStr));

        if (Util.currentTranObj.getTranType().equals("0200") && Util.currentTranObj.getSubType().equals("32")) {
            // Util.isNormalRefund works once: it is cleared as it sends this refund to
            // PinPadProcessing. Otherwise refunds use QRProcessing, with
            // Util.refundPaymentProfileID passed on when it is set.
            if (Util.isNormalRefund) {
                Util.isNormalRefund = false;
                nextIntent = new Intent(getActivity(), PinPadProcessing.class);
            } else
                nextIntent = new Intent(getActivity(), QRProcessing.class);
            if (Util.refundPaymentProfileID != null) {
                nextIntent.putExtra("paymentProfileID", Util.refundPaymentProfileID);
            }
        } else if (Util.currentTranObj.getTranType().equals("0200") && (Util.currentTranObj.getSubType().equals("02") || Util.currentTranObj.getSubType().equals("42")) ||
                Util.currentTranObj.getTranType().equals("0400") && Util.currentTranObj.getSubType().equals("00")) {
            // && binds tighter than ||, so this branch covers 0200 with 02 or 42, and 0400/00.
            // tranToVoid must be set, as ProcessDataFromUri does for voids. QR-kind originals go
            // to QRProcessing with paymentProfileID, and the others go to PinPadProcessing.
            if (tranToVoid.getTranNameType() > 0) {
                nextIntent = new Intent(getActivity(), QRProcessing.class);
                if (paymentProfileID != null) {
                    nextIntent.putExtra("paymentProfileID", paymentProfileID);
                }
            } else if (tranToVoid.isAlipay()) {
                nextIntent = new Intent(getActivity(), QRProcessing.class);
                if (paymentProfileID != null) {
                    nextIntent.putExtra("paymentProfileID", paymentProfileID);
                }
            } else {
                nextIntent = new Intent(getActivity(), PinPadProcessing.class);
            }
        } else {
            // Real terminals go to PaymentSelection when isGoForSelection is true.
            if (this.isReal == true) {
                if (isGoForSelection == true) {
                    // Go to Payment Selection Screen
                    nextIntent = new Intent(getActivity(), PaymentSelection.class);
                } else {
                    if (isNRProfileExist) {
                        // check if MP200 is enabled. if yes, check for connectivity
                        // proceed if connected
                        boolean bProceedTransaction = false;

                        if (Util.isMP200 == true) {
                            if (Util.isMP200Connected == false) {
                                if (Util.isMP200Found == true) {
                                    /* Ensure a disconnection has been made before trying to connect a device */
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.castlesAPI.ctpDisconnectDevice();
                                            int lRetVal = Util.castlesAPI.ctpConnectBluetoothDevice(getMP200Device());
                                            if (lRetVal == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                                                Util.isMP200Connected = true;
                                                Util.isMP200Found = true;
                                            } else {
                                                Log.e("MP200", "Connect failed");
                                            }
                                        }
                                    });
                                }
                            } else {
                                bProceedTransaction = true;
                            }
                        } else {
                            bProceedTransaction = true;
                        }
                        if ((bProceedTransaction == false) && (Util.isMP200Found == true) && (Util.isMP200Connected == true)) {
                            bProceedTransaction = true;
                        }
                        if (bProceedTransaction) {
                            Log.i("PosFragment", "XAC Device: " + getXacDevice());
                            nextIntent = new Intent(getActivity(), PinPadProcessing.class);

                            if (currencyLbl.getText().toString().equalsIgnoreCase("myr")) {
                                Util.paymentMethod = "contact";
                            } else {

                                Util.paymentMethod = "dual";
                            }
                        }
                        else {
                            AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
                            mAlertDialogBuilder.setTitle("Warning")
                                    .setMessage("Failed to connect to " + getMP200Device() + ".\nKindly restart the device and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                            mAlertDialogBuilder.show();
                        }
                    } else if (isScanQRProfileExist || isMPayBalanceProfileExist) {
                        nextIntent = new Intent(getActivity(), QRProcessing.class);
                        if (Util.refundPaymentProfileID != null) {
                            nextIntent.putExtra("paymentProfileID", Util.refundPaymentProfileID);
                        }
                    } else {
                        applyBankSettings();
                        openPaymentScreen();
                        return;
                    }
                }
            } else {
                if (isGoForSelection == false && isScanQRProfileExist) {
                    nextIntent = new Intent(getActivity(), QRProcessing.class);
                    if (Util.refundPaymentProfileID != null) {
                        nextIntent.putExtra("paymentProfileID", Util.refundPaymentProfileID);
                    }
                } else {
                    // Terminals where isReal is false follow flow: 1 opens PaymentProcessing, 2
                    // opens PinPadProcessing with contact, 3 opens PinPadProcessing with dual, 4
                    // opens PaymentSelection and 5 opens PinpadOffline.
                    if (flow == 1) {
                        nextIntent = new Intent(getActivity(), PaymentProcessing.class);
                    } else if (flow == 2) {
                        nextIntent = new Intent(getActivity(), PinPadProcessing.class);
                        Util.paymentMethod = "contact";
                    } else if (flow == 3) {
                        nextIntent = new Intent(getActivity(), PinPadProcessing.class);
                        Util.paymentMethod = "dual";
                    } else if (flow == 4) {
                        nextIntent = new Intent(getActivity(), PaymentSelection.class);
                    } else if (flow == 5) {
                        nextIntent = new Intent(getActivity(), PinpadOffline.class);
                    }
                }
            }
        }

        nextIntent.putExtra("isNRProfileExist", isNRProfileExist);
        nextIntent.putExtra("isMPayBalanceProfileExist", isMPayBalanceProfileExist);
        nextIntent.putExtra("isScanQRProfileExist", isScanQRProfileExist);
        nextIntent.putExtra("isPayTextProfileExist", isPayTextProfileExist);
        startActivity(nextIntent);
    }

    /**
     * Finds the original of a void by trace number. It returns that original only if its type fits
     * the void subtype, the totals match, it is not a preauth and it was approved with 00; each
     * failure sends its own response and yields null. On success the original becomes
     * Util.currentTranObj, carrying the void's type pair.
     */
    public MasterTrans checkValidityOfTranToVoid() {
        UrlSchemeRespFormat format = new UrlSchemeRespFormat();

        MasterTrans tranToVoid = null;

        if (Util.urlSchemeRequest.getTraceNo().replace(" ", "").length() > 0) {
            ArrayList<MasterTrans> mList = new MasterTrans(getActivity()).getTransactionWithTraceNo(Util.urlSchemeRequest.getTraceNo());

            if (mList.size() <= 0) {
                Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.INVALID_MTRX,
                        Util.urlSchemeRequest.getXFailure());
                sendResponse(uri);
                Util.isUrlScheme = false;
            } else {
                boolean isValidTransactionTypeWithSubTranType = true;


                // Subtype 42 needs a refund original (0200/32), and subtype 02 needs a sale
                // original (0200/00).
                if (Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("42")) {
                    if (!mList.get(0).getTranType().equalsIgnoreCase("0200") || !mList.get(0).getSubType().equalsIgnoreCase("32")) {
                        isValidTransactionTypeWithSubTranType = false;
                    }
                } else if (Util.urlSchemeRequest.getSubTranType().equalsIgnoreCase("02")) {
                    if (!mList.get(0).getTranType().equalsIgnoreCase("0200") || !mList.get(0).getSubType().equalsIgnoreCase("00")) {
                        isValidTransactionTypeWithSubTranType = false;
                    }
                }

                if (!isValidTransactionTypeWithSubTranType) {
                    Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                            Util.urlSchemeRequest.getXFailure());
                    sendResponse(uri);
                    Util.isUrlScheme = false;
                }

                // Both totals include tips, so a request of 10.00 plus 1.00 matches a stored 11.00
                // plus 0.00.
                double incomingAmount = Util.urlSchemeRequest.getAmount() + Util.urlSchemeRequest.getAmountOther();
                double existingAmount = mList.get(0).getAmount() + mList.get(0).getAmountOther();
                if (!isValidTransactionTypeWithSubTranType) {
                    tranToVoid = null;
                } else if (existingAmount != incomingAmount) {
                    Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.AMOUNT_MISMATCH,
                            Util.urlSchemeRequest.getXFailure());
                    sendResponse(uri);
                    Util.isUrlScheme = false;
                } else if (mList.get(0).getTranType().equalsIgnoreCase("0100")) {
                    Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                            Util.urlSchemeRequest.getXFailure());
                    sendResponse(uri);
                    Util.isUrlScheme = false;
                } else if (!mList.get(0).getResponseCode().equalsIgnoreCase("00")) {
                    Uri uri = format.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.TRAN_TYPE_ERROR,
                            Util.urlSchemeRequest.getXFailure());
                    sendResponse(uri);
                    Util.isUrlScheme = false;
                } else {
                    new MasterTrans(getActivity());
                    tranToVoid = mList.get(0);
                }
            }
        }

        Util.currentTranObj = (Util.isUrlScheme) ? new MasterTrans(getActivity()) : Util.currentTranObj;
        Util.currentTranObj = tranToVoid;

        // When the result is null, Util.currentTranObj is left null.
        if (Util.currentTranObj != null) {
            Util.currentTranObj.setTranType(Util.urlSchemeRequest.getTranType());
            Util.currentTranObj.setSubType(Util.urlSchemeRequest.getSubTranType());
        }

        return tranToVoid;
    }

    /**
     * Opens the callback URI as a VIEW intent with CLEAR_TOP. If starting it fails, for example
     * because no app handles the scheme, a Receiver Not Found alert is shown instead.
     */
    private void sendResponse(Uri uri) {
        try {
            Log.i("", uri.toString());
            Intent sendIntent = new Intent("android.intent.action.VIEW", uri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Receiver Not Found");
            alert.setMessage("The Receiver App is not installed. It must be installed to send data.");
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alert.show();
        }
    }

    /**
     * Returns the device stored under "device" in the "xac" preferences, or an empty string.
     */
    public String getXacDevice() {
        SharedPreferences prefs = getActivity().getSharedPreferences("xac", Context.MODE_PRIVATE);
        String result = prefs.getString("device", "");
        return result;
    }

    /**
     * Stops updates only while the client is connected, since a disconnected GoogleApiClient
     * rejects the call, and then disconnects. onResume builds a new client.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            }
            mLocationClient.disconnect();
        }
    }

    /**
     * Connection failures are ignored, and the coordinates keep their previous values.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * With a location permission, takes the last fused location when there is one. For a
     * URL-scheme request other than activation, it stamps that location on the transaction at
     * once. Without a last location it asks for periodic updates, which arrive in
     * onLocationChanged.
     */
    @Override
    public void onConnected(Bundle arg0) {
        if(ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (LocationServices.FusedLocationApi.getLastLocation(mLocationClient) != null)
            {
                Log.i("", "location captured");
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                lat = mCurrentLocation.getLatitude();
                lng = mCurrentLocation.getLongitude();

                if (Util.isUrlScheme && !Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("activation")) {
                    String latStr = Double.toString(lat);
                    String lngStr = Double.toString(lng);
                    Util.gpsCoordinates = String.format("%s,%s", latStr, lngStr);
                    Util.currentTranObj.setSignLocation(String.format("%s,%s", latStr, lngStr));
                }
            } else {
                if(Util.isAllPermissionGranted){
                    try {
                        Log.i("", "request location update");
                        // Requested only when Util.isAllPermissionGranted is true; an
                        // IllegalStateException is only logged.
                        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationReq, this);
                    } catch (IllegalStateException ise) {
                        Log.i("", ise.toString());
                    }
                }

            }
        }
    }

    /**
     * Each update overwrites lat and lng, which openPaymentScreen reads when the payment starts.
     */
    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Registers for push messages only when the device and manifest checks pass; any of the three
     * exceptions caught here skips registration.
     */
    private void setupGCM() {
        boolean gcm = true;

        try {
            GCMRegistrarCompat.checkDevice(getActivity());
            GCMRegistrarCompat.checkManifest(getActivity());
        } catch (UnsupportedOperationException uoe) {
            Log.i("", "UnsupportedOperationException at setupGCM");
            gcm = false;
        } catch (IllegalStateException ise) {
            Log.i("", "IllegalStateException at setupGCM");
            gcm = false;
        } catch (NullPointerException npe) {
            Log.i("", "NullPointerException at setupGCM");
            gcm = false;
        }

        if (gcm) GCMRegistrarCompat.initGCMRegistrar(getActivity());

    }

    /**
     * Digests the ISO-8859-1 bytes of value with the named algorithm and returns the digest as
     * uppercase hex; SHA-256, for example, gives 64 characters.
     */
    public static String genSecureHash(String instance, String value) {
        byte[] ba = null;
        try {
            MessageDigest md = MessageDigest.getInstance(instance);
            ba = md.digest(value.getBytes("ISO-8859-1"));
        } catch (Exception e) {
        }
        return hex(ba);
    }

    /**
     * Writes each byte as two hex digits, high nibble first. The & 0x0f masks away sign extension,
     * so byte -1 (0xFF) gives FF instead of a negative index.
     */
    static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            sb.append(HEX_TABLE[(array[i] >> 4) & 0x0f]);
            sb.append(HEX_TABLE[array[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Fetches the maintenance message off the main thread and then shows the cached copy. The
     * banner is driven by shared preferences, not by the string that is returned.
     */
    class MaintenanceMessageDownloadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            HttpURLConnection urlConnection = null;
            try {
                // urlString is set in onResume; a malformed or missing URL ends in the catch and
                // leaves the cache untouched.
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                // The Authorization header is the hex SHA-256 of USERNAME, a colon and PASSWORD.
                String checksum = USERNAME + ":" + PASSWORD;
                String secureHash = genSecureHash("SHA-256", checksum);
                Log.i("MaintenanceMessage", "Secure Hash Value for System Maintenance generated");

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization", secureHash);

                // getResponseCode sends the POST and waits for the status.
                int responseCode = urlConnection.getResponseCode();

                // 204 and 401 only log, so any message cached earlier stays in place and the
                // banner keeps showing it.
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {    // 204
                    Log.i("MaintenanceMessage", responseCode + " No Content");
                } else if (responseCode == HttpURLConnection.HTTP_OK) {     // 200
                    // On 200 the body lines are joined without their line breaks and stored as the
                    // new cached message.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    try {
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                    } finally {
                        in.close();
                    }

                    Log.i("MaintenanceMessage", "systemMaintenanceURL Message: " + response.toString());
                    result = response.toString();
                    SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("system_Maintenance_Message", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("maintenance_Message", response.toString());
                    // apply() writes to disk in the background but updates the in-memory
                    // preferences at once, so onPostExecute reads the new message.
                    editor.apply();
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {   // 401
                    Log.i("MaintenanceMessage", responseCode + " Unauthorized");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("MaintenanceMessage", "download system maintenance message error");
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached during the download; in that case nothing is
            // shown.
            if (getActivity() == null) {
                return;
            }
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("system_Maintenance_Message", Context.MODE_PRIVATE);
            String messageString = sharedPreferences.getString("maintenance_Message", "");
            // Uses the same display rule as setupMaintenanceBanner: a non-empty cached message
            // scrolls, otherwise the banner is hidden.
            if (!messageString.equalsIgnoreCase("") && (messageString != null)) {
                Log.i("MaintenanceMessage", "messageString != null");
                tv.setVisibility(View.VISIBLE);
                Log.i("MaintenanceMessage", "result.toString() = " + messageString);
                tv.setText(new String[]{messageString})
                        .setStep(2)
                        .setOrientation(0)
                        .create()
                        .startScroll();
            } else {
                Log.i("MaintenanceMessage", "messageString == null");
                tv.setVisibility(View.GONE);
                Log.i("MaintenanceMessage", "result.toString() = " + "");
                tv.setText(new String[]{" "})
                        .setStep(2)
                        .setOrientation(0)
                        .create()
                        .startScroll();
            }
        }
    }
}

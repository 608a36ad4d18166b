/*
 * Hosts the terminal's main screen: a sliding menu drawer and a bottom button bar that swap tagged
 * fragments into one content container and set the type and subtype codes on the shared
 * Util.currentTranObj before card, QR or loyalty activities start. onCreate wires the drawer,
 * buttons, Bluetooth links, receivers, URL-scheme input and device detection. onResume rebuilds
 * the drawer list, checks permissions, routes to activation or login, and reacts to Util flags
 * left by other activities. Every fragment change goes through getFragment, detachFragment and
 * attachFragment into one pending FragmentTransaction that commitTransactions commits. A
 * one-second IdleTask counts untouched seconds on some screens and opens an idle view, while void
 * and refund flows depend on bank flags, an optional password and a location check.
 */
package mpay.apps.mpayconnect;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.bbpos.emvswipe.EmvSwipeController;
import com.newland.me.DeviceManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mpay.apps.TablePay.TablePayActivity;
import mpay.apps.bluetooth.BTService;
import mpay.apps.bluetooth.BluetoothBroadcastReceiver;
import mpay.apps.bluetooth.Connection;
import mpay.apps.encrypt.PasswordEncryption;
import mpay.apps.gui.AboutFragment;
import mpay.apps.gui.CustomerFragment;
import mpay.apps.gui.GiftCardFragment;
import mpay.apps.gui.HelpFragment;
import mpay.apps.gui.LoyaltyFragment;
import mpay.apps.gui.MBBORSFragment;
import mpay.apps.gui.PosFragment;
import mpay.apps.gui.ProductFragment;
import mpay.apps.gui.SettingFragment;
import mpay.apps.gui.SummaryFragment;
import mpay.apps.gui.TransFragment;
import mpay.apps.guiadapter.DrawerAdapter;
import mpay.apps.guidata.Content;
import mpay.apps.guidata.Item;
import mpay.apps.idle.IdleView;
import mpay.apps.intentservice.CheckOnlineService;
import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.pinpad.PinPadSettings;
import mpay.apps.pinpad.PinPadreadingMyCard;
import mpay.apps.qr.NLQrScanning;
import mpay.apps.qr.QRProcessing;
import mpay.apps.scanner.WizarPosScanner;
import mpay.apps.session.SessionManager;
import mpay.apps.SplashActivity.SplashActivity;
import mpay.apps.urlscheme.ResponseCode;
import mpay.apps.urlscheme.UrlSchemeReqFormat;
import mpay.apps.urlscheme.UrlSchemeRespFormat;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import tw.com.dravarel.ctpaylibrary.CastlesClass;
import tw.com.dravarel.ctpaylibrary.ErrorClass;

/**
 * Implements DrawerAdapter.MenuListener with an empty onActiveViewChanged, LocationListener so
 * checkAllPermission can register this activity for GPS and network updates, and
 * View.OnClickListener for the six bottom-bar buttons. Most shared state lives in static Util
 * fields that the activities started from here also read and write.
 */
public class MasterActivity extends FragmentActivity implements DrawerAdapter.MenuListener, LocationListener, View.OnClickListener{

    private static final String TAG = MasterActivity.class.getSimpleName();

    private static DeviceManager deviceManager;
    private static final String STATE_CURRENT_FRAGMENT = "net.simonvt.menudrawer.samples.FragmentSample";

    /**
     * For checking whether Scanner Aidl been initialize
     */
    private static boolean isAidlScannerStarted = false;

    /**
     * Manufacturer and brand pairs tested by checkDeviceModel. The goodchip/rockchip and wizarpos
     * pairs are matched with contains() on lowercased build values, the tcl, rockchip/android and
     * newland pairs with equalsIgnoreCase, and the first pair that matches in that method's order
     * sets the only flag.
     */
    private static final String ALCATEL_MANUFACTURER    = "tcl";
    private static final String ALCATEL_BRAND           = "tcl";

    private static final String ANDROID_POS_MANUFACTURER= "goodchip";
    private static final String ANDROID_POS_BRAND       = "rockchip";

    private static final String WIZAR_POS_MANUFACTURER  = "wizarpos";
    private static final String WIZAR_POS_BRAND         = "wizarpos";

    private static final String NEWLAND_MANUFACTURER    = "newland";
    private static final String NEWLAND_BRAND           = "qcom";

    private static final String ICOD_POS_MANUFACTURER  = "rockchip";
    private static final String ICOD_POS_BRAND         = "android";

    /**
     * Adapter that backs our list.
     */
    private DrawerAdapter mAdapter;
    public Context mContext;

    public String mCurrentFragmentTag;
    private MenuDrawer mMenuDrawer;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    /**
     * Drawer row the user last tapped; onResume passes it to the newly built DrawerAdapter, so the
     * highlight survives the adapter being replaced on every resume.
     */
    private int mActivePosition = 0;

    private Content content;
    public Button btnViewDetails;

    private ProgressDialog scannerProgress;

    private Activity thisActivity;

    private Button btnPayment, btnVoucher, btnGiftCard, btnLoyalty, btnMBBLoyalty, btnLogs;
    private LinearLayout mainLayoutBar, btn_layout;

    /**
     * Items shown in the drawer. Menu and refund paths reload it from
     * content.getContent(Content.OVERLAY_ITEM_ID), and the end of onMenuItemClicked pushes it into
     * mAdapter.
     */
    List<Object> menuItemList;

    private EmvSwipeController emvSwipeController;

    /**
     * Static copy of this activity's ContentResolver, reassigned on every onCreate.
     */
    public static ContentResolver contentResolver;

    private Bus bus;
    private SessionManager sessionManager;

    private BluetoothBroadcastReceiver bbr;
    private LocationManager locationManager;

    /* Receives function commands broadcast to this activity */
    BroadcastReceiver the_receiver;

    /**
     * True while one of this class's void or refund dialogs is on screen. IdleTask treats it like
     * a touch and resets its counter, so the idle view does not open over a pending password,
     * trace-number or type prompt.
     */
    private boolean isDialogShown = false;

    private boolean isContinueScanning = false;
    private String scanData = null;

    /**
     * Set by onRequestPermissionsResult once a denied permission no longer offers a rationale.
     * From then on checkAllPermission returns false without checking or prompting, which keeps
     * onResume hiding the button bar and returning early for the life of this instance.
     */
    private boolean stopAskingForPermission = false;
    /**
     * One flag per requested permission, set by checkAllPermission when Android reports that a
     * rationale should be shown. promptForPermission clears each flag as it shows that
     * permission's explanation, then asks for all five together.
     */
    private boolean isCameraAskRequired = false;
    private boolean isPhoneAskRequired = false;
    private boolean isLocationAskRequired = false;
    private boolean isStorageAskRequired = false;
    private boolean isContactAskRequired = false;

    /**
     * Request code for every runtime permission request made here, including the single location
     * request in checkValidate; onRequestPermissionsResult handles only this code.
     */
    public final static int ALL_PERMISSIONS_REQUEST = 99;

    /**
     * Boxed coordinates. checkAllPermission resets both to 0.0 once every permission is granted,
     * checkValidate overwrites them with the newest last-known fix, and proceedCancelTran formats
     * them into Util.gpsCoordinates.
     */
    private Double lat, lng;

    //Idle screen function
    private Handler idleHandler;
    /**
     * Seconds without a touch before the idle view opens, read from the idleSettings preferences.
     * -1 means not yet stored; IdleTask does not count at all while it is 0 or -1 and only keeps
     * rescheduling itself.
     */
    private int idleMaxTime = -1;
    /**
     * Whole seconds counted by IdleTask; toggleIdleTimer, any touch and any shown dialog set it
     * back to 0.
     */
    private int idleCount = 0;
    /**
     * Set only through toggleIdleTimer: true on the Sales, Refund, Transaction Logs and Summary
     * screens, false during fragment swaps, on other screens and in onPause.
     */
    private boolean isIdleEnabled = false;
    private boolean isTouchDetected = false;
    /**
     * Set when the idle view is launched; the next onResume clears it and returns to Sales with a
     * fresh 0200/00 transaction and cleared mode flags.
     */
    private boolean isFromIdleScreen = false;
    /**
     * Becomes true once an active bank's id is listed in IdleSettings.IDLE_ENABLED_BANK; nothing
     * in this class sets it back to false.
     */
    private boolean isIdleSupported = false;

    /**
     * Preference file and key holding the idle timeout in seconds; initializeIdleSettings writes
     * 30 into the key when it is missing.
     */
    private final static String IDLE_SETTING = "idleSettings";
    private final static String IDLE_SETTING_TIMEOUT = "idleSettings_Timeout";

    private String deviceName;
    private static final int TWO_MINUTES = 1000 * 60 * 2;


    /**
     * Builds the screen and the process-wide links in order: drawer and menu width, bottom
     * buttons, first fragment or notification handling, the Otto bus, the shared Bluetooth
     * Connection, MP200 pairing, URL-scheme intake, the command Receiver, device detection, the
     * Wizar services and the ACL receiver. Static guards (Util.connection, Util.isCheckOnline,
     * isAidlScannerStarted) keep the Bluetooth service, the online-check service and the Wizar
     * scanner from being started again when the activity is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Master activity on create");
        mContext = this; //get current context
        thisActivity = this;

        // requestFeature has to run before setContentView; Android throws if a window feature is
        // requested after content has been set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_master_clone);
        contentResolver = getContentResolver();

        // Setup Drawer activity. If no saved instance is detected, fallback to the default position
        // for the certain type of drawer.
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, getDrawerPosition(), getDragMode());
        // TOUCH_MODE_FULLSCREEN lets the drawer be dragged open from anywhere on the content, not
        // only from the screen edge.
        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);

        //Set Menu size
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The drawer takes four fifths of the width in portrait layouts and two fifths when the
        // landscape resource flag is set. Integer division runs first, so a 1080-pixel width gives
        // 1080/5*4 = 864 in portrait and 1080/5*2 = 432 in landscape, and a 1083-pixel width still
        // gives 864 because 1083/5 truncates to 216.
        if ( !getResources().getBoolean(R.bool.landscape)) {
            mMenuDrawer.setMenuSize(width / 5 * 4);
        } else {
            mMenuDrawer.setMenuSize(width / 5 * 2);
        }

        mainLayoutBar = (LinearLayout) findViewById(R.id.mainLayoutBar);

        //set button bar at the bottom
        btnPayment  = (Button) findViewById(R.id.btn_menu_payment);
        btnVoucher  = (Button) findViewById(R.id.btn_menu_voucher);
        btnGiftCard = (Button) findViewById(R.id.btn_menu_giftCard);
        btnLoyalty  = (Button) findViewById(R.id.btn_menu_loyalty);
        btnMBBLoyalty  = (Button) findViewById(R.id.btn_menu_mbb_loyalty);
        btnLogs     = (Button) findViewById(R.id.btn_menu_transLog);
        // All six bottom buttons share the onClick switch below, which swaps fragments or starts
        // the voucher scan.
        btnPayment.setOnClickListener(this);
        btnVoucher.setOnClickListener(this);
        btnGiftCard.setOnClickListener(this);
        btnLoyalty.setOnClickListener(this);
        btnMBBLoyalty.setOnClickListener(this);
        btnLogs.setOnClickListener(this);

        btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
        // On Newland terminals the whole bottom button bar is hidden from the start; onResume may
        // also hide it later for bank or project reasons.
        if (Util.isNewlandTerminal) {
            btn_layout.setVisibility(View.GONE);
        }

        // Fragment manager
        mFragmentManager = getSupportFragmentManager();

        // Try to restore previous position from savedInstanceState
        Bundle extra = null;
        if (extra != null) {
            Log.i(TAG, "Getting saved instances");
            mCurrentFragmentTag = extra.getString(STATE_CURRENT_FRAGMENT);
        } else {
            Log.i(TAG, "No saved instances. Proceed to create fragment");

            // Get intent's extras, if any
            Intent callingIntent = getIntent();
            // The launch extras decide the first screen: extras without a "message" key open
            // Transaction Logs, anything else opens Sales and, when a non-empty message is
            // present, also shows it in a dialog.
            Bundle extras = callingIntent.getExtras();

            // from a notification without a message to show: open the transaction logs
            if (extras != null && extras.getString("message") == null) {
                Log.d(TAG,"NOTIF GG1");
                // The tag is set before performClick because the transLog branch of onClick does
                // nothing while mCurrentFragmentTag is null.
                mCurrentFragmentTag = "Transaction Logs";
                btnLogs.performClick();
            } else {
                mCurrentFragmentTag = "Sales";

                // getFragment returns the fragment already registered under "Sales" or creates a
                // PosFragment; attaching and committing right away puts it on screen without
                // waiting for the drawer-close commit.
                Fragment f = getFragment(mCurrentFragmentTag, 0);

                attachFragment(mMenuDrawer.getContentContainer().getId(), f, mCurrentFragmentTag);
                commitTransactions();

                // Passing true selects the main-page bar, which shows the first merchant's company
                // name instead of the tag.
                getActionBarView(true, mCurrentFragmentTag);

                //get intent if run from push notification
                Log.d(TAG,"NOTIF GG2");
                Intent i = getIntent();
                Bundle bundle = i.getExtras();

                //if coming from push notification
                if (bundle!= null) {   // if notification comes through this activity
                    // retrieve extra from the notification
                    for (String key : bundle.keySet()) {
                        // Every extra is logged with its key and value before the notification
                        // title and message are read.
                        Object value = bundle.get(key);
                        Log.d(TAG,"NOTIF GG3");
                        Log.d(TAG, String.format("Extras received at onCreate:  Key: %s Value: %s", key, value));
                    }


                    //read notification message
                    Log.d(TAG,"NOTIF GG4");
                    // The notification's title and text come from the "title" and "message"
                    // extras; either may be absent, and only a non-empty message leads to the
                    // dialog.
                    String subject = bundle.getString("title");
                    String body = bundle.getString("message");

                    //if message contains notification message
                    if(body != null && body.length()>0) {
                        Log.d(TAG,"NOTIF GG5");
                        getIntent().removeExtra("body");
                        showNotificationInADialog(subject, body);
                    }
                }//end if
            }//end if
        }//end if


        // Fragment changes still pending in mFragmentTransaction are committed when the drawer
        // finishes closing. commitTransactions skips an absent or empty transaction, so this is
        // harmless after paths that already committed.
        mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                if (newState == MenuDrawer.STATE_CLOSED) {
                    commitTransactions();
                }
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
            }
        });

        // A Bus private to this activity: onOptionsItemSelected posts Boolean true on it for the
        // home button, and the @Subscribe method toggleMenu receives it. onResume registers again
        // and onPause unregisters, so home presses only reach toggleMenu while this instance is
        // registered.
        bus = new Bus();
        bus.register(this);

        // Util.connection is process-wide, so the Bluetooth Connection and BTService are created
        // by the first MasterActivity in the process only; later instances reuse that connection
        // and do not start the service again.
        if (Util.connection == null) {
            Util.connection = new Connection(MasterActivity.this, new Handler());
            Util.connection.setMasterContext(MasterActivity.this);
            Intent intent = new Intent(MasterActivity.this, BTService.class);
            startService(intent);
        }

        boolean isPairedDeviceExist = false;
        // The stored MP200 name comes from the "mp200" preferences with "" as default, so a device
        // that never saved one skips this block. With a name containing "MP200", a second
        // Connection scans, lists paired devices, and a connect task starts only if that exact
        // name is paired and no earlier attempt has ended connected.
        deviceName = getMP200Device();
        Log.e("MP200", "Device Name = " + deviceName);

        if (deviceName.contains("MP200") && deviceName != null) {
            Util.isMP200 = true;
            Connection con = new Connection(mContext, new Handler());
            con.setMasterContext(mContext);
            con.findNewDevice();

            ArrayList<String> deviceList = con.findPairDeviceList();
            // Exact, case-sensitive comparison against each paired device name; the loop stops at
            // the first match.
            for (int i = 0; i < deviceList.size(); i++) {
                Log.e("SplashScreen", "Found Device: " + deviceList.get(i));
                if (deviceName.equals(deviceList.get(i))) {
                    isPairedDeviceExist = true;
                    break;
                }
            }

            //if paired device exist
            if (isPairedDeviceExist && (!Util.isMP200Found || !Util.isMP200Connected)) {
                // THREAD_POOL_EXECUTOR runs the connect alongside other AsyncTasks instead of
                // queuing it behind them on the default serial executor.
                new ConnectMP200().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Getting intent from URL Scheme
        Uri data = getIntent().getData();
        // An app started through the URL scheme has its Uri parsed here; the data is then cleared
        // from the intent, so later getIntent().getData() calls in this instance return null. Any
        // exception during parsing ends the activity.
        if(data != null) {
            Log.i("MasterActivity", "App Called via URL Scheme");

            try {
                ProcessDataFromUri(data);
                getIntent().setData(null);
            } catch(Exception e) {
                e.printStackTrace();
                finish();
            }
        }

        // Kept once per instance; onResume uses it for checkLogin when a login is pending or a
        // countdown is running.
        if(sessionManager == null) {
            sessionManager = new SessionManager(getApplicationContext());
        }

        // Receiver handles command broadcasts for the action "mpay.apps.MasterActivity";
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it. onDestroy
        // unregisters it.
        the_receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter("mpay.apps.MasterActivity");
        registerReceiver(the_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // checkDeviceModel only ever sets flags to true, so once a terminal flag is set in this
        // process it stays set for later instances too.
        checkDeviceModel();
        Log.i("isWizarPOSTerminal", String.valueOf(Util.isWizarPOSTerminal));
        // The online-check service starts once per process on Wizar terminals; Util.isCheckOnline
        // is raised first so a recreated activity skips this.
        if( !Util.isCheckOnline && Util.isWizarPOSTerminal ) {
            Util.isCheckOnline = true;
            Intent CheckIntent = new Intent(this, CheckOnlineService.class);
            startService(CheckIntent);
        }

        // The Wizar scanner service starts once; the static isAidlScannerStarted is cleared in
        // onDestroy when the scanner is stopped, so the next instance starts it again.
        if (Util.isWizarPOSTerminal && !isAidlScannerStarted) {
            Util.wizarScanner = new WizarPosScanner(this);
            Util.wizarScanner.startWizarScannerService();
            isAidlScannerStarted = true ;
        }

        //check for BT interruption
        bbr = new BluetoothBroadcastReceiver();
        // The Bluetooth receiver hears ACL connect and disconnect events for as long as this
        // activity lives; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bbr, filter);
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes kept in secondary dex files can load
     * on platforms without native multidex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Shows a push notification's title and message with a single OK button that only cancels the
     * dialog.
     */
    private void showNotificationInADialog(java.lang.String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs once per process from onResume (guarded there by Util.isCheckedLogIn). It derives
     * Util.isLive and Util.isProduction from stored merchant and bank rows, then either answers or
     * routes a pending URL-scheme request, or sends a normal launch to SplashActivity or
     * ActivatePage.
     */
    private void setupActivationOrLogin() {
        Log.i("", "setupActivationOrLogin");
        // Only the first merchant row counts, and only status "3" marks the app live; with no
        // merchant rows, or another status, Util.isLive keeps whatever value it already had.
        ArrayList<Merchant> merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();

        if (merchantArrayList.size() > 0) {
            java.lang.String merchantStatus = merchantArrayList.get(0).getStatus();
            if (merchantStatus.equals("3")) {
                Log.i("", "merchant available");
                Util.isLive = true;
            }
        }

        // The first active ("A") bank decides production mode: any URL without the substring "uat"
        // sets Util.isProduction. Neither flag is cleared here when its check fails.
        ArrayList<Bank> bankList = new Bank(getApplicationContext()).getBankData("A");
        if (bankList.size() > 0) {
            Log.i("", "url is " + bankList.get(0).getUrl());
            if (!bankList.get(0).getUrl().contains("uat")) {
                Util.isProduction = true;
            }
        }

        if (Util.isUrlScheme) {
            Log.i("", "isUrlScheme");
            Intent myIntent;
            UrlSchemeRespFormat respFormat = new UrlSchemeRespFormat();
            // An activation request always opens ReactivationActivity; when the app is already
            // live the intent also carries isReactivate=true.
            if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("activation")) {
                Log.i("", "urlScheme activation");
                myIntent = new Intent(this, ReactivationActivity.class);
                if( Util.isLive ) {
                    myIntent.putExtra("isReactivate", true);
                    startActivity(myIntent);
                } else {
                    startActivity(myIntent);
                }
            } else if (Util.urlSchemeRequest.getMethodName().equalsIgnoreCase("tranStatus")) {
                Log.i("", "urlScheme tranStatus");
                // A tranStatus request opens TranStatus only when live. Otherwise the request's
                // amounts and type codes are copied into Util.currentTranObj together with the
                // ACTIVATION_ERROR code and message, the answer goes back through the caller's
                // failure URL, and the URL-scheme flag is cleared.
                myIntent = new Intent(this, TranStatus.class);
                if( Util.isLive ) {
                    startActivity(myIntent);
                } else {
                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }
                    Util.currentTranObj.setAmount(Util.urlSchemeRequest.getAmount());
                    Util.currentTranObj.setAmountOther(Util.urlSchemeRequest.getAmountOther());
                    Util.currentTranObj.setCashBack(Util.urlSchemeRequest.getCashBack());
                    Util.currentTranObj.setTranType(Util.urlSchemeRequest.getTranType());
                    Util.currentTranObj.setSubType(Util.urlSchemeRequest.getSubTranType());
                    Util.currentTranObj.setResponseCode(new ResponseCode().getResponse(ResponseCode.ResponseCodeType.ACTIVATION_ERROR).getResponseCode());
                    Util.currentTranObj.setResponseMessage(new ResponseCode().getResponse(ResponseCode.ResponseCodeType.ACTIVATION_ERROR).getResponseMsg());

                    Uri returnUri = respFormat.sendUrlResponseForTranStatus(Util.currentTranObj, ResponseCode.ResponseCodeType.ACTIVATION_ERROR, Util.urlSchemeRequest.getXFailure());
                    sendResponse(returnUri);
                    Util.isUrlScheme = false;
                }
            } else {
                Log.i("", "urlScheme others");
                // Any other method is answered at once with an ACTIVATION_ERROR payment response
                // when the app is not live, built from the request's amounts and type codes.
                if( !Util.isLive ) {
                    Log.i("", "App Not Live");
                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }

                    Util.currentTranObj.setAmount(Util.urlSchemeRequest.getAmount());
                    Util.currentTranObj.setAmountOther(Util.urlSchemeRequest.getAmountOther());
                    Util.currentTranObj.setCashBack(Util.urlSchemeRequest.getCashBack());
                    Util.currentTranObj.setTranType(Util.urlSchemeRequest.getTranType());
                    Util.currentTranObj.setSubType(Util.urlSchemeRequest.getSubTranType());
                    Log.i("", "Activation Error response");
                    Uri returnUri = respFormat.sendUrlResponseForPayment(Util.currentTranObj, ResponseCode.ResponseCodeType.ACTIVATION_ERROR, Util.urlSchemeRequest.getXFailure());
                    sendResponse(returnUri);
                    Util.isUrlScheme = false;
                } else {
                    // A live app leaves Util.isUrlScheme and the stored request in place here.
                    Log.i("","App Live");
                }
            }
        } else {
            // Outside URL-scheme calls, a live app goes through SplashActivity's checks and downloads
            // to its login, and an app that is not yet live goes to ActivatePage.
            if( Util.isLive ) {
                Util.isLoginPending = true;
                startActivity(new Intent(this, SplashActivity.class));
            } else {
                Intent myIntent = new Intent( this, ActivatePage.class );
                startActivity(myIntent);
            }
        }
    }

    /**
     * Commits the single pending transaction built by detachFragment and attachFragment, then
     * drops the reference so the next ensureTransaction begins a new one. Callers detach the old
     * fragment and attach the new one first, so both changes land in one commit; with nothing
     * queued this does nothing.
     */
    protected void commitTransactions() {
        if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            mFragmentTransaction = null;
        }
    }

    /**
     * Drag mode passed to MenuDrawer.attach in onCreate.
     */
    protected int getDragMode() {
        return MenuDrawer.MENU_DRAG_WINDOW;
    }

    /**
     * The drawer always attaches to the left edge.
     */
    protected Position getDrawerPosition() {
        return Position.LEFT;
    }

    /**
     * Handles a drawer row in two stages: first the row's own action (a dialog, an activity, or a
     * fragment swap that updates mCurrentFragmentTag), then codes on Util.currentTranObj chosen by
     * mCurrentFragmentTag. Logout and the test rows return before the second stage. Void, Refund
     * and Redeem Voucher leave mCurrentFragmentTag unchanged, so the second stage re-applies the
     * codes of the screen already showing.
     */
    protected void onMenuItemClicked(final int position, Item item) {

        if (item.mTitle.equalsIgnoreCase("Logout")) {
            logoutClicked();
            return;

        } else if (item.mTitle.equalsIgnoreCase("Redeem Voucher")) {
            // The voucher scan starts from a fresh 0200/00 transaction; isBackToDefault=true makes
            // the next onResume return to Sales.
            Util.currentTranObj = new MasterTrans();
            Util.isTablePay = false;
            Util.isBalanceInquiry = false;
            Util.isBackToDefault = true;
            Util.isAliPay = false;

            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");

            Intent i = new Intent(this, QRProcessing.class);
            i.putExtra("isMPAYVoucher", true);
            startActivity(i);


        } else if (item.mTitle.equalsIgnoreCase("Void")) {

            // Void continues only when checkValidate passes; on terminals other than HDX and Wizar
            // that needs a last-known location fix with non-zero coordinates, or a missing
            // location permission.
            if (checkValidate()) {

                // Only the first active bank is read; a login password is asked for first when its
                // void-pass flag ends with "Y".
                final Bank bobj = new Bank(getApplicationContext()).getBankData("A").get(0);
                if (bobj.getVoidPass().endsWith("Y")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
                    alert.setMessage("Please input login password:");
                    final EditText input = new EditText(MasterActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alert.setView(input);

                    alert.setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // The typed text is checked against the first merchant's stored
                            // password with PasswordEncryption.compareEncryptedData; a match leads
                            // to the void type chooser and a mismatch to an Invalid Password alert
                            // that does nothing further.
                            final String value = input.getText().toString();
                            Log.d(TAG, "Pin Value entered");

                            final Merchant mobj = new Merchant(getApplicationContext()).getMerchantData().get(0);
                            final String savedPass = mobj.getPassword();
                            if (PasswordEncryption.compareEncryptedData(savedPass, value)) {
                                // setup the alert builder
                                CharSequence[] voidType = {"Card Void", "QR Void"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                                builder.setTitle("Choose Void Type");
                                builder.setItems(voidType, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        proceedCancelTran(voidType, which);
                                    }
                                });

                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss( DialogInterface dialogInterface) {
                                        isDialogShown = false;
                                    }
                                });
                                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        isDialogShown = false;
                                    }
                                });

                                // create and show the alert dialog
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Raised when the chooser actually appears, 500 ms after
                                        // the password dialog was dismissed; during that gap
                                        // isDialogShown is already false because the password
                                        // dialog's dismiss listener cleared it.
                                        isDialogShown = true;
                                        builder.show();
                                    }
                                }, 500);

                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setMessage("Invalid Password!");
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alert.show();
                            }
                        }
                    });

                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss( DialogInterface dialogInterface) {
                            isDialogShown = false;
                        }
                    });

                    alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            isDialogShown = false;
                        }
                    });

                    // Raised before show so IdleTask stops counting for as long as the password
                    // prompt is open; the dismiss and cancel listeners lower it again.
                    isDialogShown = true;
                    alert.show();

                } else {

                    // setup the alert builder
                    CharSequence[] voidType = {"Card Void", "QR Void"};
                    // Without a void password the same two-choice chooser is built directly, still
                    // shown after a 500 ms delay.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                    builder.setTitle("Choose Void Type");
                    builder.setItems(voidType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            proceedCancelTran(voidType, which);
                        }
                    });

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss( DialogInterface dialogInterface) {
                            isDialogShown = false;
                        }
                    });
                    builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            isDialogShown = false;
                        }
                    });
                    // create and show the alert dialog
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isDialogShown = true;
                            builder.show();
                        }
                    }, 500);
                }
            }

        } else if (item.mTitle.equalsIgnoreCase("Refund")) {

            // Refund reads the same first-bank void-pass flag for its password prompt but does not
            // call checkValidate, so no location is required.
            final Bank bobj = new Bank(getApplicationContext()).getBankData("A").get(0);
            if (bobj.getVoidPass().endsWith("Y")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
                alert.setMessage("Please input login password:");
                final EditText input = new EditText(MasterActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);

                alert.setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        final String value = input.getText().toString();
                        Log.d(TAG, "Pin Value entered");

                        final Merchant mobj = new Merchant(getApplicationContext()).getMerchantData().get(0);
                        final String savedPass = mobj.getPassword();
                        if (PasswordEncryption.compareEncryptedData(savedPass, value)) {
                            // setup the alert builder
                            CharSequence[] refundType = {"Card Refund", "QR Refund"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                            builder.setTitle("Choose Refund Type");
                            builder.setItems(refundType, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // position is passed through so proceedRefundTran can detach
                                    // the current fragment and attach the Refund fragment with it.
                                    proceedRefundTran(refundType, which, position);
                                }
                            });

                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss( DialogInterface dialogInterface) {
                                    isDialogShown = false;
                                }
                            });
                            builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    isDialogShown = false;
                                }
                            });

                            // create and show the alert dialog
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isDialogShown = true;
                                    builder.show();
                                }
                            }, 500);

                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setMessage("Invalid Password!");
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                        }
                    }
                });

                alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });

                alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });

                isDialogShown = true;
                alert.show();

            } else {

                // setup the alert builder
                CharSequence[] refundType = {"Card Refund", "QR Refund"};
                AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                builder.setTitle("Choose Refund Type");
                builder.setItems(refundType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        proceedRefundTran(refundType, which, position);
                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });

                // create and show the alert dialog
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isDialogShown = true;
                        builder.show();
                    }
                }, 500);

            }

        } else if (item.mTitle.equalsIgnoreCase("Print Test") || item.mTitle.equalsIgnoreCase("Scan Test")) {
            // no more highlight the item
            return;
        } else {
            // Any other row swaps fragments: the current one is detached, the row's fragment
            // attached, and both committed together before the tag changes. For titles getFragment
            // has no fragment for, such as Balance Inquiry, nothing is attached but the tag still
            // changes.
            if (mCurrentFragmentTag != null) {
                Log.i(TAG, "Previous fragment found. Detach fragment");
                detachFragment(getFragment(mCurrentFragmentTag, position));
            }
            attachFragment(mMenuDrawer.getContentContainer().getId(), getFragment(item.mTitle, position), item.mTitle);
            commitTransactions();
            mCurrentFragmentTag = item.mTitle;
        }

        // Standard Transaction tempObj
        if (Util.currentTranObj == null) {
            Util.currentTranObj = new MasterTrans();
        }

        // Sales is the only menu screen shown with the main-page bar; its codes are 0200/00 and
        // EasyPay mode is cleared.
        if (mCurrentFragmentTag.equalsIgnoreCase("Sales")) {
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
            Util.isEasyPay = false;
            menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
            getActionBarView(true, "Sales");

        } else if (mCurrentFragmentTag.equalsIgnoreCase("Table Pay")) {
            Intent intent = new Intent(MasterActivity.this, TablePayActivity.class);
            Util.isTablePay = true;
            startActivity(intent);
        } else if (mCurrentFragmentTag.equalsIgnoreCase("Preauth")) {
            // Preauth screens use type 0100 with subtype 00.
            Util.currentTranObj.setTranType("0100");
            Util.currentTranObj.setSubType("00");
            Util.isEasyPay = false;
            menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
            getActionBarView(false, "Preauth");

        } else if (mCurrentFragmentTag.equalsIgnoreCase("Refund")) {
            // A refund screen reached from the menu uses 0200/32 and marks a normal (card) refund.
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("32");
            Util.isEasyPay = false;
            Util.isNormalRefund = true;
            menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
            getActionBarView(false, "Refund");
        } else if (mCurrentFragmentTag.equalsIgnoreCase("Ezypay")) {

            // Ezypay shares Sales' 0200/00 codes and differs only by Util.isEasyPay being true.
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
            Util.isEasyPay = true;
            menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);

            getActionBarView(false, "Ezypay");
        } else if (mCurrentFragmentTag == "Balance Inquiry") {
            // Balance inquiry clears the cart, zeroes the amount, uses 0100/00, marks a contact
            // read and opens PinPadProcessing directly. It does not reload menuItemList, so the
            // drawer is refreshed with the list it already holds.
            new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");
            Util.multipleProdTotal = 0.00;
            Util.currentTranObj.setAmount((double) 0);
            Util.currentTranObj.setTranType("0100");
            Util.currentTranObj.setSubType("00");
            Util.isEasyPay = false;
            Util.paymentMethod = "contact";

            Util.isBalanceInquiry = true;
            Intent i = new Intent(this, PinPadProcessing.class);

            // Coordinates are fixed at zero on this path, so Util.gpsCoordinates and the sign
            // location both become "0.0,0.0".
            double lat = 0.0;
            double lng = 0.0;

            String dlat = Double.toString(lat);
            String dlng = Double.toString(lng);

            Util.gpsCoordinates = String.format("%s,%s", dlat, dlng);
            Util.currentTranObj.setSignLocation(String.format("%s,%s", dlat, dlng));
            startActivity(i);

        } else {
            menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
            getActionBarView(false, mCurrentFragmentTag);
        }

        // Table Pay has already left for another activity, so the drawer list is not touched;
        // every other path pushes menuItemList into the adapter and closes the drawer.
        if( !Util.isTablePay )
        {
            mAdapter.setItems(menuItemList);
            mMenuDrawer.closeMenu();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the refund type picked in the chooser. Card refunds need the first active bank's refund
     * flag to equal "Y" and keep the existing transaction; QR refunds need its Alipay-refund flag
     * and start from a fresh one. Both show the Refund fragment with a title naming the chosen
     * type, and a missing permission shows a Permission Denied alert.
     */
    private void proceedRefundTran(CharSequence[] selectionList, int id, int position) {

        Bank bobj = new Bank(getApplicationContext()).getBankData("A").get(0);
        String selectedType = selectionList[id].toString();
        // selectionList[id] is the label of the tapped row, so the branches compare against the
        // same strings the chooser was built from.
        if (selectedType.equalsIgnoreCase("Card Refund")) {

            if (bobj.getRefund().equalsIgnoreCase("Y")) {

                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("32");
                Util.isEasyPay = false;
                Util.isNormalRefund = true;
                Util.isBackToDefault = true;
                menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);

                // The Refund fragment replaces the current screen in one commit even if the tag
                // was already "Refund"; attachFragment then re-attaches the existing fragment.
                if (mCurrentFragmentTag != null) {
                    Log.i(TAG, "Previous fragment found. Detach fragment");
                    detachFragment(getFragment(mCurrentFragmentTag, position));
                }
                attachFragment(mMenuDrawer.getContentContainer().getId(), getFragment("Refund", position), "Refund");
                commitTransactions();
                mCurrentFragmentTag = "Refund";

                // The bar reads "Card Refund" while the tag stays "Refund", which is what onResume
                // and the drawer compare against.
                getActionBarView(false, "Card Refund");
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Permission Denied");
                alert.setMessage("Unable to perform card refund!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.show();
            }
        } else if (selectedType.equalsIgnoreCase("QR Refund")) {
            if (bobj.getRefundAlipay().equalsIgnoreCase("Y")) {

                // A QR refund starts from a new transaction with no origin id and no saved payment
                // profile id, and clears isNormalRefund so it is told apart from a card refund.
                Util.currentTranObj = new MasterTrans();
                Util.isTablePay = false;
                Util.isBalanceInquiry = false;
                Util.isBackToDefault = true;
                Util.isAliPay = false;
                Util.isNormalRefund = false;
                Util.refundPaymentProfileID = null;

                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("32");
                Util.currentTranObj.setOriginId(null);
                menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);

                if (mCurrentFragmentTag != null) {
                    Log.i(TAG, "Previous fragment found. Detach fragment");
                    detachFragment(getFragment(mCurrentFragmentTag, position));
                }
                attachFragment(mMenuDrawer.getContentContainer().getId(), getFragment("Refund", position), "Refund");
                commitTransactions();
                mCurrentFragmentTag = "Refund";

                getActionBarView(false, "QR Refund");

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Permission Denied");
                alert.setMessage("Unable to perform QR refund!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Runs the void type picked in the chooser. A card void needs the first active bank's void
     * flag to equal "Y", asks for a trace number and starts the matching processing activity; a QR
     * void needs the Alipay-void flag and starts a scan. Otherwise a Permission Denied alert is
     * shown.
     */
    private void proceedCancelTran(CharSequence[] selectionList, int id) {
        Bank bobj = new Bank(getApplicationContext()).getBankData("A").get(0);
        String selectedType = selectionList[id].toString();
        if (selectedType.equalsIgnoreCase("Card Void")) {
            if (bobj.getVoidTran().equalsIgnoreCase("Y")) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Enter Trace No:");
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                alert.setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Do something with value!
                        String traceNo = input.getText().toString();
                        // Every stored transaction with the typed trace number is loaded; an empty
                        // list, or one with no match below, leads to the Record Does Not Exist
                        // alert.
                        ArrayList<MasterTrans> tranList = new MasterTrans(
                                getApplicationContext())
                                .getTransactionWithTraceNo(traceNo);


                        MasterTrans tranObj = null;
                        for (MasterTrans obj : tranList) {

                            // && binds tighter than ||, so a record with getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS
                            // matches whatever its isAlipay() flag or response code is. Any other
                            // record must be non-Alipay, have a name type of 0 or less, and a
                            // response code of "00". The first match in list order wins.
                            if (!obj.isAlipay() && obj.getTranNameType() <= 0
                                    && obj.getResponseCode().equalsIgnoreCase("00")
                                    || obj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS) {
                                tranObj = obj;
                                break;
                            }
                        }

                        if (tranObj != null) {
                            // A match whose type is 0200 with subtype 02 or 42, or whose type is
                            // 2200, is reported as already voided and nothing starts; these are
                            // the codes this method writes when it starts a void below.
                            if ((tranObj.getTranType().equals("0200") && (tranObj.getSubType()
                                    .equals("02") || tranObj.getSubType().equals("42")))
                                    || tranObj.getTranType().equals("2200")) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        MasterActivity.this);
                                alert.setTitle("Voided Transaction");
                                alert.setMessage("Transaction had been voided!");
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                                alert.show();
                                return;
                            }

                            // The stored record itself becomes Util.currentTranObj, so the type
                            // changes below are made on that same object.
                            Util.currentTranObj = tranObj;

                            Intent i;
                            // MBB ORS records go to MBBORSProcessing as type 2200 with tranType
                            // extra "void"; all others go to PinPadProcessing.
                            if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS) {
                                i = new Intent(MasterActivity.this, MBBORSProcessing.class);
                                Util.currentTranObj.setTranType("2200");
                                i.putExtra("tranType", "void");
                            } else {
                                i = new Intent(MasterActivity.this, PinPadProcessing.class);
                                Util.currentTranObj.setTranType("0200");
                                // Subtype 00 becomes 02 and any other subtype becomes 42; a record
                                // with subtype 32, for example, is voided as 0200/42.
                                Util.currentTranObj
                                        .setSubType(tranObj.getSubType().equals("00") ? "02" : "42");
                                i.putExtra("tranType", tranObj.getTranType());
                            }

                            // tranObj and Util.currentTranObj are one object, so the tranType and
                            // tranMode extras and the amounts carry the values just set, 2200 or
                            // 0200, not a separate copy of the stored record.
                            i.putExtra("tranMode", tranObj.getTranType());
                            i.putExtra("paymentType", tranObj.getAppLabel().toString());
                            Util.currentTranObj.setAmount(tranObj.getAmount());
                            Util.currentTranObj.setAmountOther(tranObj.getAmountOther());
                            // lat and lng hold the fix checkValidate chose before the chooser
                            // opened; a fix of 3.1 and 101.6, for example, gives
                            // Util.gpsCoordinates "3.1,101.6".
                            String dlat = Double.toString(lat);
                            String dlng = Double.toString(lng);
                            Util.gpsCoordinates = String.format("%s,%s", dlat, dlng);
                            startActivity(i);

                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
                            alert.setTitle("Record Does Not Exist");
                            alert.setMessage("Unable to find transaction record!");
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                            alert.show();
                        }
                    }
                });

                alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });
                alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        isDialogShown = false;
                    }
                });
                // create and show the alert dialog
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The trace-number prompt appears 500 ms after the chooser was dismissed
                        // and blocks idle counting until it is dismissed or cancelled.
                        isDialogShown = true;
                        alert.show();
                    }
                }, 500);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Permission Denied");
                alert.setMessage("Unable to perform card void!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.show();
            }
        } else if (selectedType.equalsIgnoreCase("QR Void")) {
            if (bobj.getVoidAlipay().equalsIgnoreCase("Y")) {

                Util.currentTranObj = new MasterTrans();
                Util.isTablePay = false;
                Util.isBalanceInquiry = false;
                // Unlike the QR refund and the voucher paths, a QR void leaves isBackToDefault
                // false, so onResume does not use that flag to return to Sales.
                Util.isBackToDefault = false;
                Util.isAliPay = false;

                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("02");
                Intent i = null;
                // On Newland terminals ScannerSelection starts its own scanning activity and i
                // stays null, so nothing more is started here.
                if(Util.isNewlandTerminal) {
                    ScannerSelection();
                } else {
                    i = new Intent(this, QRProcessing.class);
                }
                if (i != null) {
                    startActivity(i);
                }
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Permission Denied");
                alert.setMessage("Unable to perform QR void!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Asks which Newland camera to scan with; the dialog cannot be cancelled. Front camera sends
     * scanType 1 and back camera scanType 0, and both request a QR id and the "void" action from
     * NLQrScanning.
     */
    public void ScannerSelection() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please select scanner camera:")
                .setCancelable(false)
                .setPositiveButton("Front Camera",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                Intent intent = new Intent(mContext,NLQrScanning.class);
                                intent.putExtra("scanType",1);
                                intent.putExtra("isQRIDRequired",true);
                                intent.putExtra("action","void");
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("Back Camera",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent intent = new Intent(mContext,NLQrScanning.class);
                        intent.putExtra("scanType",0);
                        intent.putExtra("isQRIDRequired",true);
                        intent.putExtra("action","void");
                        startActivity(intent);
                    }
                });

        // create alert dialog
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Loads idle settings on every start and starts the one-second IdleTask when none is running
     * and Util.isAllowIdleScreen is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!Util.versionCheck) {
            Util.versionCheck = true;
        }

        //Check Idle Settings
        initializeIdleSettings();

        // IdleTask sets idleHandler to null when it opens the idle view and onDestroy does the
        // same, so coming back here creates a fresh handler and tick.
        if (idleHandler == null && Util.isAllowIdleScreen) {
            idleHandler = new Handler();
            idleHandler.postDelayed(IdleTask, 1000);
        }
    }

    /**
     * Runs on every return to this screen: permission gate, bus registration, a newly built drawer
     * list, exit or login routing, then reactions to flags left by other activities, notification
     * routing, and which bottom buttons stay visible for the bank setup.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Until every permission is granted only the bar is hidden and the rest of the method is
        // skipped; checkAllPermission has by then started the prompts.
        if (checkAllPermission()) {
            mainLayoutBar.setVisibility(View.VISIBLE);
        } else {
            mainLayoutBar.setVisibility(View.GONE);
            return;
        }

        try {
            // onCreate already registered this object, so the first resume registers it again; an
            // IllegalArgumentException from that is logged and ignored.
            bus.register(this);
        } catch (IllegalArgumentException e) {
            Log.i("Exception", e.toString());
        }

        Log.e(TAG, "onResume");
        // set list adapter
        final ListView mList = new ListView(this);
        // The drawer's ListView, Content and DrawerAdapter are rebuilt on every resume, and the
        // saved mActivePosition is applied to the new adapter.
        content = new Content(this);
        menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
        mAdapter = new DrawerAdapter(this, menuItemList);
        mAdapter.setListener(MasterActivity.this);
        mAdapter.setActivePosition(mActivePosition);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mItemClickListener);

        // set menu view
        mMenuDrawer.setMenuView(mList);
        mMenuDrawer.setSlideDrawable(R.drawable.ico_nav);
        mMenuDrawer.setDrawerIndicatorEnabled(true);

        //close activity
        if( Util.isExit) {
            // Util.isExit, set elsewhere, closes this activity and every activity below it in the
            // task.
            Util.isExit = false;
            finishAffinity();
        }
        //do checking for login / activation
        else {
            // Util.isCheckedLogIn makes setupActivationOrLogin run once per process until exitApp
            // clears the login flags; later resumes go through SessionManager.checkLogin instead.
            if (!Util.isLoggedIn && !Util.isCheckedLogIn) { //first entry.. need to check for login..
                Log.i("", "login is " + Util.isLoggedIn);
                Util.isCheckedLogIn = true;

                setupActivationOrLogin();

            } else if (Util.isLoginPending && !Util.isSkipLogin) {    /*Checking login pending*/
                // A pending login is checked on resume unless Util.isSkipLogin is set.
                sessionManager.checkLogin();
            }

            if (Util.isCountingDown) {
                // A running countdown forces a login check on every resume by marking the login
                // pending.
                Util.isLoginPending = true;
                sessionManager.checkLogin();
            }

            mAdapter.notifyDataSetChanged();

            if(mCurrentFragmentTag != null) {
                // onPause turned idle counting off; this re-applies the rule for the current
                // screen, switching it on again only on idle screens.
                verifyIdleIntegrity(mCurrentFragmentTag);
            }

            Log.i("mpay","Master activity on resume");
            //if come back from Idle screen, return to sales screen
            if (isFromIdleScreen) {
                // Coming back from the idle view always lands on Sales with a fresh 0200/00
                // transaction and every mode flag cleared.
                isFromIdleScreen = false;

                Util.currentTranObj = new MasterTrans();
                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("00");
                Util.isTablePay = false;
                Util.isBalanceInquiry = false;
                Util.isBackToDefault = false;
                Util.isAliPay = false;

                if (mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("Sales")) {
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                }
                Fragment f = getFragment("Sales", 1);
                attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Sales");
                commitTransactions();

                mCurrentFragmentTag = "Sales";
                getActionBarView(true, "Sales");

            }else if (Util.isRefundTriggered) {

                // A refund started elsewhere is shown on the Refund fragment titled "QR Refund";
                // the flag is cleared first so the next resume does not repeat this.
                Util.isRefundTriggered = false;

                if (mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("Refund")) {
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                }
                Fragment f = getFragment("Refund", 1);
                attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Refund");
                commitTransactions();

                mCurrentFragmentTag = "Refund";

                menuItemList = content.getContent(Content.OVERLAY_ITEM_ID);
                getActionBarView(false, "QR Refund");

            } else if (Util.isTablePay || Util.isBackToDefault || Util.isBalanceInquiry || Util.isAliPay) {

                // Any of these mode flags sends the screen back to Sales with 0200/00 codes; all
                // four are cleared afterwards so this happens once per flagged return.
                if (mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("Sales")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                }
                Fragment f = getFragment("Sales", 1);
                attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Sales");
                commitTransactions();

                mCurrentFragmentTag = "Sales";
                Util.isEasyPay = false;

                getActionBarView(true, "Sales");

                if( Util.currentTranObj == null ) {
                    Util.currentTranObj = new MasterTrans();
                }
                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("00");
                Util.isTablePay = false;
                Util.isBalanceInquiry = false;
                Util.isBackToDefault = false;
                Util.isAliPay = false;
                mMenuDrawer.closeMenu();
                mAdapter.notifyDataSetChanged();
            }

             /*
             * If notification has been clicked
             */
            if ( Util.isLoggedIn && Util.isCheckedLogIn) {
                // Notification routing runs only after login has been checked and passed, using
                // the extras of the intent that started this activity.
                Bundle bundle = getIntent().getExtras();

                if (bundle != null) {
                    String key = bundle.getString("notificationType");

                    if (key != null) {
                        if (key.equals("Boost")) {

                            String qrBuyerScanId = bundle.getString("qrBuyerScanId");

                            Util.viewQRBuyerScanId = qrBuyerScanId;

                            // Both extras are removed once handled, so a later resume with the
                            // same intent does not open the logs again.
                            getIntent().removeExtra("notificationType");
                            getIntent().removeExtra("qrBuyerScanId");

                            if (mCurrentFragmentTag != null) {
                                Log.i(TAG, "Previous fragment found. Detach fragment");
                                detachFragment(getFragment(mCurrentFragmentTag, 0));
                            }

                            // Raised before Transaction Logs is attached, matching what the bottom
                            // logs button does.
                            Util.isInitTranFragment = true;

                            attachFragment(mMenuDrawer.getContentContainer().getId(), getFragment("Transaction Logs", 0), "Transaction Logs");
                            commitTransactions();

                            mCurrentFragmentTag = "Transaction Logs";
                        }
                    }
                }
            }
        }

        //check for MBB Specific functions
        ArrayList<Bank> bList = new Bank(getApplicationContext()).getBankData("A");
        // With no active bank rows the buttons keep the visibility they already have.
        if (bList == null || bList.size() == 0) {
            //do nothing
        } else {

            Bank bobj = new Bank(getApplicationContext()).getBankData("A").get(0);

            // A missing ORS flag hides the MBB loyalty button; when no bank with id "19" is stored
            // the whole button bar is hidden as well.
            if (bobj.getOrsGiftcodeRedemption() == null ||
                    bobj.getOrsHotdealRedemption() == null ||
                    bobj.getOrsInstantReward() == null ||
                    bobj.getOrsPointsInquiry() == null ||
                    bobj.getOrsPointsRedemption() == null ||
                    bobj.getOrsValueRedemption() == null ||
                    bobj.getOrsVoidRedemption() == null
            ) {

                btnMBBLoyalty.setVisibility(View.GONE);

                //hide the whole button bar when bank 19 is not configured
                Bank bankObj = new Bank(getApplicationContext()).selectBankById("19");
                if (bankObj == null) {
                    btn_layout.setVisibility(View.GONE);
                }


            } else {
                // Each ORS flag is tested with endsWith("Y"), and one match is enough to show the
                // MBB loyalty button. Without bank "19" the gift card, loyalty and voucher buttons
                // are then hidden, leaving payment, MBB loyalty and logs.
                if (bobj.getOrsGiftcodeRedemption().endsWith("Y") ||
                        bobj.getOrsHotdealRedemption().endsWith("Y") ||
                        bobj.getOrsInstantReward().endsWith("Y") ||
                        bobj.getOrsPointsInquiry().endsWith("Y") ||
                        bobj.getOrsPointsRedemption().endsWith("Y") ||
                        bobj.getOrsValueRedemption().endsWith("Y") ||
                        bobj.getOrsVoidRedemption().endsWith("Y")
                        ) {
                    //means got ORS available
                    btnMBBLoyalty.setVisibility(View.VISIBLE);

                    //hide the other buttons when bank 19 is not configured
                    Bank bankObj = new Bank(getApplicationContext()).selectBankById("19");
                    if (bankObj == null) {
                        btnGiftCard.setVisibility(View.GONE);
                        btnLoyalty.setVisibility(View.GONE);
                        btnVoucher.setVisibility(View.GONE);
                    }
                } else {
                    btnMBBLoyalty.setVisibility(View.GONE);

                    //hide the whole button bar when bank 19 is not configured
                    Bank bankObj = new Bank(getApplicationContext()).selectBankById("19");
                    if (bankObj == null) {
                        btn_layout.setVisibility(View.GONE);
                    }

                }
            }
        }

        // Checked last, so on the Giant project the button bar is hidden whatever the bank checks
        // decided.
        if (Util.isGiantProject) {
            btn_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when all five runtime permissions are granted and asking has not been
     * stopped. Missing permissions start promptForPermission; full grants set
     * Util.isAllPermissionGranted, reset the coordinates and, except on HDX and Wizar terminals,
     * register location updates.
     */
    public boolean checkAllPermission() {
        boolean isCheckedAllPermission = true;
        if (stopAskingForPermission) {
            isCheckedAllPermission = false;
        }
        else {
            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.CALL_PHONE)) {
                    isPhoneAskRequired = true;
                }
                isCheckedAllPermission = false;
            }

            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // On Newland terminals no location explanation is queued, though a missing
                // location grant still fails the check and is still requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && !Util.isNewlandTerminal) {
                    isLocationAskRequired = true;
                }
                isCheckedAllPermission = false;
            }

            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    isStorageAskRequired = true;
                }
                isCheckedAllPermission = false;
            }

            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.CAMERA)) {
                    isCameraAskRequired = true;
                }
                isCheckedAllPermission = false;
            }

            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                    isContactAskRequired = true;
                }
                isCheckedAllPermission = false;
            }

            if (!isCheckedAllPermission) {
                promptForPermission();
            }
            else {
                Util.isAllPermissionGranted = true;
                lat = lng = 0.0;

                // Updates are requested from each enabled provider at most every 10,000 ms or 1
                // metre of movement; onLocationChanged only logs them and onPause removes them.
                // HDX and Wizar terminals never register, which also leaves locationManager unset
                // here.
                if(!Util.isHDXPOSTerminal && !Util.isWizarPOSTerminal) {
                    locationManager = (LocationManager)
                            getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager != null) {
                        if (locationManager.isProviderEnabled(locationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER,10000,1.0f,this);
                        }

                        //get location from network
                        if (locationManager.isProviderEnabled(locationManager.NETWORK_PROVIDER)) {
                            locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER,10000,1.0f,this);
                        }
                    }
                }
            }
        }

        return isCheckedAllPermission;
    }

    /**
     * Shows at most one explanation per call, in the fixed order phone, location, storage, camera,
     * contacts. Each dialog clears its flag and its Ok calls this method again, so the dialogs
     * chain until no flag is left, and the final call requests all five permissions in one
     * request.
     */
    private void promptForPermission() {
        if (isPhoneAskRequired) {
            isPhoneAskRequired = false;
            new AlertDialog.Builder(this)
                    .setTitle("Phone Permission Required")
                    .setMessage("Please enable phone permission so that you can make call to support via our app.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            promptForPermission();
                        }
                    }).create().show();
        }
        else if (isLocationAskRequired) {
            isLocationAskRequired = false;
            new AlertDialog.Builder(this)
                    .setTitle("Location Permission Required")
                    .setMessage("Please enable location request as the location of each transaction is needed for security measures.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            promptForPermission();
                        }
                    }).create().show();
        }
        else if (isStorageAskRequired) {
            isStorageAskRequired = false;
            new AlertDialog.Builder(this)
                    .setTitle("Storage Permission Required")
                    .setMessage("Please enable storage request as the transaction data is required to be stored in the phone.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            promptForPermission();
                        }
                    }).create().show();
        }
        else if (isCameraAskRequired) {
            isCameraAskRequired = false;
            new AlertDialog.Builder(this)
                    .setTitle("Camera Permission Required")
                    .setMessage("Please enable camera request as it is required for QR transaction.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            promptForPermission();
                        }
                    }).create().show();
        } else if (isContactAskRequired) {
            isContactAskRequired = false;
            new AlertDialog.Builder(this)
                    .setTitle("Contact Permission Required")
                    .setMessage("Please enable contact request as it is required for activation purpose.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            promptForPermission();
                        }
                    }).create().show();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS}, ALL_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Marks all granted first, then walks the results; the break in each denied branch ends the
     * loop, so only the first denied permission is examined. When Android no longer offers a
     * rationale for it, asking stops for this instance and a non-cancellable dialog closes the
     * task on Ok; a Newland location denial stops asking without any dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case ALL_PERMISSIONS_REQUEST:
                Util.isAllPermissionGranted = true;
                if (grantResults.length > 0) {
                    for (int x = 0; x < grantResults.length; x++) {
                        Log.i("PERMISSION_CHECK", "RUNNING ID: " + x);
                        if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                            Util.isAllPermissionGranted = false;
                            String stoppedPermission = permissions[x];
                            if (stoppedPermission.equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.CALL_PHONE)) {
                                    stopAskingForPermission = true;
                                    new AlertDialog.Builder(this)
                                            .setTitle("Phone Permission Required")
                                            .setMessage("Please enable phone permission so that you can make call to support via our app. Please enable it via the app setting.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    thisActivity.finishAffinity();
                                                }
                                            }).create().show();
                                }
                                break;
                            } else if (stoppedPermission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    stopAskingForPermission = true;
                                    if(!Util.isNewlandTerminal) {
                                        new AlertDialog.Builder(this)
                                                .setTitle("Location Permission Required")
                                                .setMessage("Please enable location request as the location of each transaction is needed for security measures. Please enable it via the app setting.")
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        thisActivity.finishAffinity();
                                                    }
                                                }).create().show();
                                    }
                                }
                                break;
                            } else if (stoppedPermission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    stopAskingForPermission = true;
                                    new AlertDialog.Builder(this)
                                            .setTitle("Storage Permission Required")
                                            .setMessage("Please enable storage request as the transaction data is required to be stored in the phone. Please enable it via the app setting.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    thisActivity.finishAffinity();
                                                }
                                            }).create().show();
                                }
                                break;
                            } else if (stoppedPermission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.CAMERA)) {
                                    stopAskingForPermission = true;
                                    new AlertDialog.Builder(this)
                                            .setTitle("Camera Permission Required")
                                            .setMessage("Please enable camera request as it is required for QR transaction. Please enable it via the app setting.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    thisActivity.finishAffinity();
                                                }
                                            }).create().show();
                                }
                                break;
                            } else if (stoppedPermission.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MasterActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                                    stopAskingForPermission = true;
                                    new AlertDialog.Builder(this)
                                            .setTitle("Contact Permission Required")
                                            .setMessage("Please enable contact request as it is required for activation purpose. Please enable it via the app setting.")
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    thisActivity.finishAffinity();
                                                }
                                            }).create().show();
                                }
                            }
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {

        try
        {
            // Any exception from unregistering, for example when this object is not registered, is
            // swallowed so onPause always completes.
            bus.unregister(this);
        }
        catch (Exception e)
        {

        }

        super.onPause();
        Log.i("mpay","Master activity on pause");
        if (emvSwipeController != null) {
            try {
                emvSwipeController.stopAudio();
                emvSwipeController.resetEmvSwipeController();
            } catch (Exception e) {
            }
        }

        //stop idle timer when leaving screen
        toggleIdleTimer(false);

        // Location updates registered by checkAllPermission are removed while the screen is not
        // visible; the next full grant in onResume registers them again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }



    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onActiveViewChanged(View v) {
    }

    /**
     * Back from any screen other than Sales returns to Sales with a fresh 0200/00 transaction and
     * cleared mode flags; back on Sales falls through to the default behaviour, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (!mCurrentFragmentTag.equalsIgnoreCase("Sales")) {

            Util.currentTranObj = new MasterTrans();
            Util.currentTranObj.setTranType("0200");
            Util.currentTranObj.setSubType("00");
            Util.isTablePay = false;
            Util.isBalanceInquiry = false;
            Util.isBackToDefault = false;
            Util.isAliPay = false;

            if (mCurrentFragmentTag != null) {
                if(!mCurrentFragmentTag.equals("Sales")) {
                    detachFragment(getFragment(mCurrentFragmentTag, 1));
                }
            }
            Fragment f = getFragment("Sales", 1);
            attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Sales");
            commitTransactions();

            mCurrentFragmentTag = "Sales";
            getActionBarView(true, "Sales");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for confirmation; Yes clears the in-memory transaction state and the temporary sale
     * rows, logs the session out, resets both login flags and kills this app's process.
     */
    public void exitApp() {
        //pop up confirmation with "exit" selection. if user selected exit, intent to quit the app :)
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage("Confirm to Exit?");
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Util.currentTranItems = null;
                Util.currentTranObj = null;
                Util.sglCurrentTranItems = null;
                new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");

                SessionManager manager = new SessionManager(getApplicationContext());
                manager.logoutUser();
                Util.isLoggedIn = false;
                Util.isCheckedLogIn = false;

                // The process is killed right after logout, so no later lifecycle callbacks of
                // this activity run.
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
                finish();
                System.exit(0);
            }
        });
        alert.show();
    }

    /**
     * Clears the static transaction objects and the temporary sale rows, stops the Wizar scanner,
     * unregisters both receivers and releases the idle handler.
     */
    @Override
    public void onDestroy() {
        //unregister
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        Util.currentTranItems = null;
        Util.currentTranObj = null;
        Util.sglCurrentTranItems = null;

        // isAidlScannerStarted is cleared with the stop so the next onCreate starts the scanner
        // service again.
        if (Util.wizarScanner != null) {
            isAidlScannerStarted = false;
            Util.wizarScanner.stopWizarScannerService();
        }

        //delete all temp cache
        new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");

        // Both receivers were registered in onCreate and are unregistered here in the same
        // lifetime.
        unregisterReceiver(the_receiver);
        unregisterReceiver(bbr);

        //Stop idle task
        idleHandler = null;

    }

    /**
     * Decides whether a tapped drawer row needs onMenuItemClicked or only a closed drawer. Tapping
     * the current screen's row re-runs it only when Util.currentTranObj's codes differ from that
     * screen's own (0200/00 for Sales and Ezypay, 0100/00 for Preauth, 0200/32 for Refund); Void
     * always re-runs.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Row 0 is ignored: no highlight change and no action.
            if (position == 0) {
                return;
            }
            Log.i(TAG, "clicked " + position);

            // The highlight moves before any action, so it also moves for rows that only close the
            // drawer.
            mActivePosition = position;
            mMenuDrawer.setActiveView(view, position);
            mAdapter.setActivePosition(position);

            if (mCurrentFragmentTag != null) {
                // A row whose title differs from the current tag always runs its action; the
                // chained checks below only apply to re-tapping the current screen.
                if (!mCurrentFragmentTag.equals(((Item) mAdapter.getItem(position)).mTitle)) {
                    onMenuItemClicked(position, (Item) mAdapter.getItem(position));
                } else if (((Item) mAdapter.getItem(position)).mTitle.equalsIgnoreCase("Sales") && (!Util.currentTranObj.getTranType().equalsIgnoreCase("0200") || !Util.currentTranObj.getSubType().equalsIgnoreCase("00"))) {
                    onMenuItemClicked(position, (Item) mAdapter.getItem(position));
                } else if (((Item) mAdapter.getItem(position)).mTitle.equalsIgnoreCase("Preauth") && (!Util.currentTranObj.getTranType().equalsIgnoreCase("0100") || !Util.currentTranObj.getSubType().equalsIgnoreCase("00"))) {
                    onMenuItemClicked(position, (Item) mAdapter.getItem(position));
                } else if (((Item) mAdapter.getItem(position)).mTitle.equalsIgnoreCase("Refund") && (!Util.currentTranObj.getTranType().equalsIgnoreCase("0200") || !Util.currentTranObj.getSubType().equalsIgnoreCase("32"))) {
                    onMenuItemClicked(position, ((Item) mAdapter.getItem(position)));
                } else if (((Item) mAdapter.getItem(position)).mTitle.equalsIgnoreCase("Void")) {
                    onMenuItemClicked(position, (Item) mAdapter.getItem(position));
                } else if (((Item) mAdapter.getItem(position)).mTitle.equalsIgnoreCase("Ezypay") && (!Util.currentTranObj.getTranType().equalsIgnoreCase("0200") || !Util.currentTranObj.getSubType().equalsIgnoreCase("00"))) {
                    onMenuItemClicked(position, (Item) mAdapter.getItem(position));
                } else {
                    mMenuDrawer.closeMenu();
                }
            } else {
                onMenuItemClicked(position, (Item) mAdapter.getItem(position));
            }
        }
    };

    /**
     * Bottom-bar handler. Every button except voucher does nothing until mCurrentFragmentTag is
     * set, and each fragment button detaches the current screen, attaches its own fragment in one
     * commit and resets the codes to 0200/00.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu_payment:
                if(mCurrentFragmentTag != null) {
                    if (!mCurrentFragmentTag.equals("Sales")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                    Fragment f = getFragment("Sales", 1);
                    attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Sales");
                    commitTransactions();

                    mCurrentFragmentTag = "Sales";
                    Util.isEasyPay = false;
                    getActionBarView(true, "Sales");

                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }
                    Util.currentTranObj.setTranType("0200");
                    Util.currentTranObj.setSubType("00");
                }
                break;
            case R.id.btn_menu_voucher:
                // The voucher button starts from a fresh 0200/00 transaction; isBackToDefault=true
                // makes the next onResume return to Sales.
                Util.currentTranObj = new MasterTrans();
                Util.isTablePay = false;
                Util.isBalanceInquiry = false;
                Util.isBackToDefault = true;
                Util.isAliPay = false;

                Util.currentTranObj.setTranType("0200");
                Util.currentTranObj.setSubType("00");

                Intent i = new Intent(this, QRProcessing.class);
                i.putExtra("isMPAYVoucher", true);
                startActivity(i);
                break;
            case R.id.btn_menu_giftCard:
                if(mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("Gift Card")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                    Fragment f = getFragment("Gift Card", 1);
                    attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Gift Card");
                    commitTransactions();

                    mCurrentFragmentTag = "Gift Card";
                    Util.isEasyPay = false;
                    getActionBarView(false, "Gift Card");

                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }
                    Util.currentTranObj.setTranType("0200");
                    Util.currentTranObj.setSubType("00");
                }
                break;
            case R.id.btn_menu_loyalty:
                if(mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("Loyalty")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                    Fragment f = getFragment("Loyalty", 1);
                    attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Loyalty");
                    commitTransactions();

                    mCurrentFragmentTag = "Loyalty";
                    Util.isEasyPay = false;
                    getActionBarView(false, "Loyalty");

                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }
                    Util.currentTranObj.setTranType("0200");
                    Util.currentTranObj.setSubType("00");
                }
                break;
            case R.id.btn_menu_mbb_loyalty:
                if(mCurrentFragmentTag != null) {
                    if(!mCurrentFragmentTag.equals("MBB ORS")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                    Fragment f = getFragment("MBB ORS", 1);
                    attachFragment(mMenuDrawer.getContentContainer().getId(), f, "MBB ORS");
                    commitTransactions();

                    mCurrentFragmentTag = "MBB ORS";
                    Util.isEasyPay = false;
                    getActionBarView(false, "MBB ORS");

                    if( Util.currentTranObj == null ) {
                        Util.currentTranObj = new MasterTrans();
                    }
                    Util.currentTranObj.setTranType("0200");
                    Util.currentTranObj.setSubType("00");
                }
                break;
            case R.id.btn_menu_transLog:
                // Transaction Logs sets Util.isInitTranFragment before attaching, the same as the
                // notification path in onResume.
                if(mCurrentFragmentTag != null) {
                    //fix for getting first record directly
                    Util.isInitTranFragment = true;

                    if(!mCurrentFragmentTag.equals("Transaction Logs")) {
                        Log.i(TAG, "Previous fragment found. Detach fragment");
                        detachFragment(getFragment(mCurrentFragmentTag, 1));
                    }
                    Fragment f = getFragment("Transaction Logs", 1);
                    attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Transaction Logs");
                    commitTransactions();

                    mCurrentFragmentTag = "Transaction Logs";
                    getActionBarView(false, mCurrentFragmentTag);
                }
                break;
        }
    }

    /**
     * Try to get the device
     */
    private String getXacDevice() {
        // Stored reader name from the "xac" preferences, "" when none was saved; it prefixes the
        // version keys read below.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        String xacDevice = pref.getString("device", "");
        return xacDevice;
    }

    /**
     * get Reader contact Version
     */
    private String getReaderContactVersion(String device) {
        // The key is the device name with "contact" appended, so a device named "R1" reads
        // "R1contact"; an unsaved value reads as "0".
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        String readerContactVersion = pref.getString(device + "contact", "0");
        return readerContactVersion;
    }

    /**
     * get Reader contactless Version
     */
    private String getReaderContactlessVersion(String device) {
        // Same lookup with "contactless" appended, for example "R1contactless", defaulting to "0".
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        String readerContactlessVersion = pref.getString(device + "contactless", "0");
        return readerContactlessVersion;
    }

    /**
     * Get Fragment from current fragment-stack
     */
    private Fragment getFragment(String tag, int position) {
        // Looks up a fragment already registered under the tag; only when none exists is a new one
        // built for the known titles. "Balance Inquiry" and unknown titles return null, and
        // attachFragment ignores null.
        Fragment f = mFragmentManager.findFragmentByTag(tag);

        Log.i("FragmentCheck", "Fragment there = " + tag );
        if (f == null) {
            if (tag.equalsIgnoreCase("Sales") || tag.equalsIgnoreCase("Preauth") || tag.equalsIgnoreCase("Refund") || tag.equalsIgnoreCase("Ezypay")) {
                f = PosFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("Balance Inquiry")) {
                // no fragment for balance inquiry

            } else if (tag.equalsIgnoreCase("Products Management")) {
                f = ProductFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("Customer Records")) {
                f = CustomerFragment.newInstance(tag);
                Log.i("FragmentCheck","Customer Fragment");
            } else if (tag.equalsIgnoreCase("Read IC")) {
                f = PinPadreadingMyCard.newInstance(tag);
                Log.i("FragmentCheck","IC");
            } else if (tag.equalsIgnoreCase("Summary")) {
                f = SummaryFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("Transaction Logs")) {
                f = TransFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("System Settings")) {
                f = SettingFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("About")) {
                f = AboutFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("Helpline")) {
                f = HelpFragment.newInstance(tag);

            } else if (tag.equalsIgnoreCase("POS")) {
                f = ProductSale.newInstance(tag);

            } else if(tag.equalsIgnoreCase("Loyalty")) {
                f = LoyaltyFragment.newInstance(tag);

            } else if(tag.equalsIgnoreCase("Gift Card")) {
                f = GiftCardFragment.newInstance(tag);
            }  else if(tag.equalsIgnoreCase("MBB ORS")) {
                f = MBBORSFragment.newInstance(tag);
            }
        }
        return f;
    }

    /**
     * Detach fragment from layout
     */
    protected void detachFragment(Fragment f) {
        //disable idle timer while fragment changing
        toggleIdleTimer(false);

        // Idle counting is switched off first, so a swap ends with idle off unless attachFragment
        // switches it on again for an idle screen. A null or already detached fragment queues
        // nothing.
        if (f != null && !f.isDetached()) {
            Log.i(TAG, "detaching fragment");
            ensureTransaction();
            mFragmentTransaction.detach(f);
        }
        Log.i("", "Detach fragment end");
    }


    /**
     * Ensure fragment transaction enabled
     */
    protected FragmentTransaction ensureTransaction() {
        // One transaction is reused until commitTransactions clears it, so a detach and the
        // following attach share a single commit.
        if (mFragmentTransaction == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction();

            // The open transition is set once, when the transaction is created.
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        return mFragmentTransaction;
    }

    /**
     * Attach Fragment to layout
     */
    protected void attachFragment(int layout, Fragment f, String tag) {
        // Records the tag change in Util and updates idle counting for the new screen, then queues
        // the fragment. A detached fragment is re-attached, a new one is added to R.id.mainFrame
        // under its tag so findFragmentByTag finds it next time, and an added, attached one is
        // queued for attach again.
        if (f != null) {

            // Util.isFragmentChanged is only ever set here, and only to true when the tag differs
            // from the last one; repeating the same tag leaves it unchanged.
            if (Util.lastFragmentTag == null) {
                Util.lastFragmentTag = tag;
                Util.isFragmentChanged = true;
            } else {
                if (!Util.lastFragmentTag.equals(tag)) {
                    Util.lastFragmentTag = tag;
                    Util.isFragmentChanged = true;
                }
            }

            //trigger to make sure idle integrity kept
            verifyIdleIntegrity(tag);

            if (f.isDetached()) {
                Log.i("", "Attach fragment f is detached");
                ensureTransaction();
                mFragmentTransaction.attach(f);

            } else if (!f.isAdded()) {
                Log.i("", "Attach fragment f is not added");
                ensureTransaction();
                mFragmentTransaction.add(R.id.mainFrame, f, tag);

            } else {
                Log.i("", "Attach fragment f is detached");
                ensureTransaction();
                mFragmentTransaction.attach(f);
            }
            Log.i("", "Attach fragment end");
        }
    }

    /*
    * Common Action Bar
    *
    * */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button posts true on the bus so toggleMenu opens or closes the drawer; other
        // items go to the default handling.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                bus.post(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Bus subscriber for the home-button post; only true toggles the drawer.
     */
    @Subscribe
    public void toggleMenu(Boolean toggle) {
        if (toggle)
            mMenuDrawer.toggleMenu();

    }

    /**
     * Logout confirmation; the "Yes" button is the negative one and ends the process with
     * System.exit(0), while "No" does nothing.
     */
    private void logoutClicked() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Logout");
        alert.setMessage("Are you sure you want to logout? \nThis will quit the application");
        alert.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                Util.isLoggedIn = false;
            }
        });
        alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.show();

    }

    /**
     * Closes the drawer, shows a non-cancellable "Logging out" progress dialog, clears the login
     * flag and two seconds later, on a Timer thread, dismisses the dialog and starts
     * LoginActivity.
     */
    private void resetApp() {

        mMenuDrawer.closeMenu();

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Logging out");
        progress.setMessage("Please Wait...");
        progress.show();
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        Util.isLoggedIn = false;

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                Intent intent = new Intent(MasterActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        };

        timer.schedule(task, 2000);


    }

    /**
     * Drops the URL-scheme request and mode so later screens treat the app as opened normally.
     */
    public void resetAppForUriScheme() {
        Util.isUrlScheme = false;
        Util.urlSchemeRequest = null;
    }

    /**
     * Strips commas and dots, parses the digits and divides by 10 to the given power. "1,234.56"
     * with 2 becomes 123456, then 123456/100 = 1234.56, formatted "1,234.56"; "5" with 2 gives
     * "0.05". Text that does not parse returns "0.00", and US symbols are used whatever the device
     * locale.
     */
    public static String getFormatedNumber(String text, int desimalPoint) {
        String cleanString = text.replaceAll("[,.]", "");
        double parsed;
        NumberFormat formatter = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        String formatted = "0.00";
        try {
            parsed = Double.parseDouble(cleanString);
            // The power of ten is cast to long before dividing, which for 2 decimal places is
            // exactly 100.
            double temp = Math.pow(10.0d, (double) desimalPoint);
            double result = parsed / ((double) ((long) temp));
            formatted = formatter.format(result).toString();
        } catch (Exception e) {
        }
        return formatted;
    }

    /**
     * Builds the custom action bar view. The main page shows the first merchant's company name at
     * the title dimension, or an empty title when no merchant is stored; other pages show the
     * given title at the layout's own size.
     */
    private void getActionBarView(boolean isMainPage, String title) {
        ActionBar actionBar = getActionBar();

        if (isMainPage) {
            Merchant mobj = null;

            ArrayList<Merchant> merchantArrayList = new Merchant(getApplicationContext()).getMerchantData();

            if (merchantArrayList == null || merchantArrayList.size() <= 0) {

            } else {
                mobj = merchantArrayList.get(0);
            }

            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView customTitle = (TextView) v.findViewById(R.id.actionTitle);
            customTitle.setText(mobj == null ? "" : mobj.getCompanyName());
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));

            getActionBar().setCustomView(v, params);
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView customTitle = (TextView) v.findViewById(R.id.actionTitle);
            customTitle.setText(title);
            getActionBar().setCustomView(v, params);

            actionBar.setDisplayShowTitleEnabled(false);
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Marks the app as opened by the URL scheme, clears wasUrlScheme and passes the Uri to
     * UrlSchemeReqFormat.getPaymentRequest.
     */
    private void ProcessDataFromUri(Uri data) {
        Util.isUrlScheme = true;
        Util.wasUrlScheme = false;


        UrlSchemeReqFormat reqFormat = new UrlSchemeReqFormat();
        reqFormat.getPaymentRequest(data);

    }

    /*
     * Send to responser App
     *
     * */
    private void sendResponse(Uri returnUri) {
        // The answer goes to the caller as a VIEW intent with FLAG_ACTIVITY_CLEAR_TOP; if no app
        // can handle the Uri, startActivity throws and the catch shows a Receiver Not Found alert
        // instead.
        try {

            Log.i("", returnUri.toString());
            Intent myIntent2 = new Intent(Intent.ACTION_VIEW, returnUri);
            myIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		/*
		 * Should pass back result by calling from another application and call this URIs
		 */
            startActivity(myIntent2);

        } catch (Exception e) {
            e.printStackTrace();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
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
     * True when the mobile or the Wi-Fi network reports CONNECTED; either one is enough.
     */
    public boolean checkConnection() {
        boolean isConnected = false;

        ConnectivityManager cnnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = cnnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cnnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Detect the terminal type from the device manufacturer and brand
     */
    private void checkDeviceModel() {
        // Sets at most one terminal flag from the build's manufacturer and brand. The pairs are
        // tried in order, HDX, Wizar, Alcatel, ICOD, Newland, and the first match stops the chain,
        // so a device matching two pairs gets only the earlier flag.
        Log.i(TAG, "MANUFACTURER: " + Build.MANUFACTURER);
        Log.i(TAG, "BRAND: " + Build.BRAND);

        if (Build.MANUFACTURER.toLowerCase().contains(ANDROID_POS_MANUFACTURER) && Build.BRAND.toLowerCase().contains(ANDROID_POS_BRAND)) {
            Util.isHDXPOSTerminal = true;
        } else if (Build.MANUFACTURER.toLowerCase().contains(WIZAR_POS_MANUFACTURER) && Build.BRAND.toLowerCase().contains(WIZAR_POS_BRAND)) {
            Util.isWizarPOSTerminal = true;
        } else if (Build.MANUFACTURER.equalsIgnoreCase(ALCATEL_MANUFACTURER) && Build.BRAND.equalsIgnoreCase(ALCATEL_BRAND)) {
            Util.isAlcatel = true;
        } else if (Build.MANUFACTURER.equalsIgnoreCase(ICOD_POS_MANUFACTURER) && Build.BRAND.equalsIgnoreCase(ICOD_POS_BRAND)) {
            Util.isICODPOSTerminal = true;
        } else if (Build.MANUFACTURER.equalsIgnoreCase(NEWLAND_MANUFACTURER) && Build.BRAND.equalsIgnoreCase(NEWLAND_BRAND)) {
            Util.isNewlandTerminal = true;
        }
    }

    /**
     * For Command Receiver
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * Executes numbered commands sent to this activity: 0 Sales, 1 Transaction Logs, 2
         * merchant information, 3 POS and 4 Summary. A missing "Function" extra or any other
         * number does nothing but close the drawer.
         */
        public Receiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // receivedFunction stays -1 when the extra is absent, which no case matches.
            Bundle bundle = intent.getExtras();
            int receivedFunction = -1;
            if (bundle.containsKey("Function")) {
                receivedFunction = bundle.getInt("Function"); // Command type
            }

            // Commands are acted on only while Util.wasUrlScheme is false.
            if (!Util.wasUrlScheme) {
                switch (receivedFunction) {

                    // Like the bottom-bar buttons, the fragment commands do nothing until
                    // mCurrentFragmentTag is set.
                    case 0:
                        Log.e("BR", "sales");
                        if (mCurrentFragmentTag != null) {
                            if (!mCurrentFragmentTag.equals("Sales")) {
                                Log.i(TAG, "Previous fragment found. Detach fragment");
                                detachFragment(getFragment(mCurrentFragmentTag, 1));
                            }
                            Fragment f = getFragment("Sales", 1);
                            attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Sales");
                            commitTransactions();

                            mCurrentFragmentTag = "Sales";
                            Util.isEasyPay = false;
                            getActionBarView(true, "Sales");

                            if (Util.currentTranObj == null) {
                                Util.currentTranObj = new MasterTrans();
                            }
                            Util.currentTranObj.setTranType("0200");
                            Util.currentTranObj.setSubType("00");
                        }

                        break;
                    case 1:
                        Log.e("BR", "logs");
                        if (mCurrentFragmentTag != null) {
                            Util.isInitTranFragment = true;
                            if (!mCurrentFragmentTag.equals("Transaction Logs")) {
                                Log.i(TAG, "Previous fragment found. Detach fragment");
                                detachFragment(getFragment(mCurrentFragmentTag, 1));
                            }
                            Fragment f = getFragment("Transaction Logs", 1);
                            attachFragment(mMenuDrawer.getContentContainer().getId(), f,
                                    "Transaction Logs");
                            commitTransactions();

                            mCurrentFragmentTag = "Transaction Logs";
                            getActionBarView(false, mCurrentFragmentTag);
                        }
                        break;

                    case 2:
                        Log.e("BR", "account");

                        // Command 2 opens MerchantInformation without changing fragments or the
                        // current tag.
                        Intent intentq = new Intent(MasterActivity.this,
                                MerchantInformation.class);
                        startActivity(intentq);
                        break;

                    case 3:
                        Log.i("", "POS clicked");

                        if (mCurrentFragmentTag != null) {
                            if (!mCurrentFragmentTag.equals("POS")) {
                                Log.i(TAG, "Previous fragment found. Detach fragment");
                                detachFragment(getFragment(mCurrentFragmentTag, 1));
                            }
                            Fragment f = getFragment("POS", 1);
                            attachFragment(mMenuDrawer.getContentContainer().getId(), f, "POS");
                            commitTransactions();

                            mCurrentFragmentTag = "POS";
                            getActionBarView(false, mCurrentFragmentTag);

                            if (Util.currentTranObj == null) {
                                Util.currentTranObj = new MasterTrans();
                            }
                            Util.currentTranObj.setTranType("0200");
                            Util.currentTranObj.setSubType("00");
                        }

                        break;
                    case 4:
                        Log.i("", "Summary clicked");

                        if (mCurrentFragmentTag != null) {
                            if (!mCurrentFragmentTag.equals("Summary")) {
                                Log.i(TAG, "Previous fragment found. Detach fragment");
                                detachFragment(getFragment(mCurrentFragmentTag, 1));
                            }
                            Fragment f = getFragment("Summary", 1);
                            attachFragment(mMenuDrawer.getContentContainer().getId(), f, "Summary");
                            commitTransactions();

                            mCurrentFragmentTag = "Summary";
                            getActionBarView(false, mCurrentFragmentTag);
                        }

                        break;
                }
            } else {
                Log.e(getClass().getSimpleName(), "FUCK OFF YOU SON OF BITCH!!!");
                // While Util.wasUrlScheme is set, any command is refused with an alert whose OK
                // finishes this activity and clears the flag.
                AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
                alert.setTitle("");
                alert.setMessage("Invalid attempt, returning to previous application.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                        finish();
                        finish();
                        Util.wasUrlScheme = false;
                    }
                });
                alert.show();
            }

            // The drawer is closed with animation after every command, handled or not.
            mMenuDrawer.closeMenu(true);
        }
    }

    /**
     * Listener for an EmvSwipeController. Only device information, low-battery warnings and device
     * plugging do anything; the other callbacks are empty.
     */
    class MyEmvSwipeControllerListener implements EmvSwipeController.EmvSwipeControllerListener {

        @Override
        public void onWaitingForCard() {
        }

        public void dismissDialog() {
        }

        @Override
        public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {

            // Each missing key becomes "" so the labelled lines below never print "null".
            String isSupportedTrack1 = deviceInfoData.get("isSupportedTrack1") == null ? "" : deviceInfoData.get("isSupportedTrack1");
            String isSupportedTrack2 = deviceInfoData.get("isSupportedTrack2") == null ? "" : deviceInfoData.get("isSupportedTrack2");
            String isSupportedTrack3 = deviceInfoData.get("isSupportedTrack3") == null ? "" : deviceInfoData.get("isSupportedTrack3");
            String bootloaderVersion = deviceInfoData.get("bootloaderVersion") == null ? "" : deviceInfoData.get("bootloaderVersion");
            String firmwareVersion = deviceInfoData.get("firmwareVersion") == null ? "" : deviceInfoData.get("firmwareVersion");
            String isUsbConnected = deviceInfoData.get("isUsbConnected") == null ? "" : deviceInfoData.get("isUsbConnected");
            String isCharging = deviceInfoData.get("isCharging") == null ? "" : deviceInfoData.get("isCharging");
            String batteryLevel = deviceInfoData.get("batteryLevel") == null ? "" : deviceInfoData.get("batteryLevel");
            String hardwareVersion = deviceInfoData.get("hardwareVersion") == null ? "" : deviceInfoData.get("hardwareVersion");

            Log.i("", "Battery Level " + batteryLevel);
            // A reading of 3.8 gives ((3.8 - 3.4) / 0.8) * 100 = 50, shown as "Battery Level :
            // 50%"; 3.81 gives 51.25, which the int cast shows as 51.
            double batLvl = ((Double.parseDouble(batteryLevel) - 3.4)/0.8)*100;
            String text = String.format("Battery Level : %d", (int)batLvl);
            // The percent sign is appended after String.format, where a bare % would be read as a
            // format specifier.
            text += "%";
            Toast toast = Toast.makeText(MasterActivity.this, text, Toast.LENGTH_LONG);
            toast.show();

            String data = "";
            data += getString(R.string.bootloader_version) + bootloaderVersion + "\n";
            data += getString(R.string.firmware_version) + firmwareVersion + "\n";
            data += getString(R.string.usb) + isUsbConnected + "\n";
            data += getString(R.string.charge) + isCharging + "\n";
            data += getString(R.string.battery_level) + batteryLevel + "\n";
            data += getString(R.string.hardware_version) + hardwareVersion + "\n";
            data += getString(R.string.track_1_supported) + isSupportedTrack1 + "\n";
            data += getString(R.string.track_2_supported) + isSupportedTrack2 + "\n";
            data += getString(R.string.track_3_supported) + isSupportedTrack3 + "\n";
        }

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        }

        @Override
        public void onReturnBatchData(String tlv) {
        }

        @Override
        public void onReturnTransactionLog(String tlv) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLength) {
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        }

        @Override
        public void onReturnPowerOffNfcResult(boolean isSuccess) {
        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLen) {
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> ksnTable) {
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> aidList) {

        }

        @Override
        public void onRequestSetAmount() {
        }

        @Override
        public void onRequestPinEntry() {
        }

        @Override
        public void onRequestCheckServerConnectivity() {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestTerminalTime() {
        }

        @Override
        public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        }

        @Override
        public void onRequestClearDisplay() {
        }

        @Override
        public void onRequestReferProcess(String pan) {
        }

        @Override
        public void onRequestAdviceProcess(String tlv) {
        }

        @Override
        public void onRequestFinalConfirm() {
        }

        @Override
        public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
            // LOW and CRITICALLY_LOW each get their own message; the dialog is shown in either
            // case with an Ok button that only closes it.
            AlertDialog.Builder alert = new AlertDialog.Builder(MasterActivity.this);
            alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            if (batteryStatus == EmvSwipeController.BatteryStatus.LOW) {
                alert.setMessage("Your reader battery is low. Please charge your reader.");
            } else if (batteryStatus == EmvSwipeController.BatteryStatus.CRITICALLY_LOW) {
                alert.setMessage("Your reader battery is critically low. Please charge your reader.");
            }
            alert.show();
        }

        @Override
        public void onNoDeviceDetected() {
        }

        @Override
        public void onDevicePlugged() {

            // A plugged reader is asked for its device information, which arrives in
            // onReturnDeviceInfo.
            Log.i("", "OnDevicePlugged");
            emvSwipeController.getDeviceInfo();
        }

        @Override
        public void onDeviceUnplugged() {
        }

        @Override
        public void onError(EmvSwipeController.Error errorState) {
        }

        @Override
        public void onPowerDown() {
        }

        @Override
        public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult,
                                           String ksn) {
        }

        @Override
        public void onDeviceHere(boolean arg0) {
        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean arg0,
                                                       String arg1) {
        }

        @Override
        public void onReturnEncryptPinResult(String pinBlock, String ksn) {
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean arg0) {
        }

        @Override
        public void onReturnEncryptDataResult(String encryptedData, String ksn) {
        }

        @Override
        public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus arg0,
                                          String arg1, int arg2) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus arg0,
                                                      String arg1) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus arg0) {

        }

        @Override
        public void onRequestVerifyID(String arg0) {

        }

        @Override
        public void onReturnAutoConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnSetConfigResult(boolean arg0) {

        }

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult arg0,
                                              Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnEmvCardNumber(String arg0) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(
                Hashtable<Integer, String> arg0) {

        }

        @Override
        public void onReturnViposExchangeApduResult(String arg0) {

        }
    }

    /**
     * Background check for newer reader configuration: it reads the configured emvConfigURL, sends
     * the stored contact and contactless versions of the saved reader, and when an update is
     * reported offers a dialog that opens PinPadSettings.
     */
    private class EmvConfigVersionChecking extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.emvConfigURL);
            Log.i(TAG, "url: " + url);
            // An empty configured URL skips the check completely.
            if( url.length() > 0 )
            {
                boolean emvConfigVerUpdate = WebServiceManager.checkEmvConfigVer(getReaderContactVersion(getXacDevice()), getReaderContactlessVersion(getXacDevice()), url);

                if (emvConfigVerUpdate) {
                    // doInBackground runs off the main thread, so the dialog is posted to the UI
                    // thread.
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(MasterActivity.this);
                            alertDialogBuilder.setTitle("New Reader Configuration")
                                    .setMessage("Kindly Update Reader Configuration")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(MasterActivity.this, PinPadSettings.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });


                            // show it
                            alertDialogBuilder.show();
                        }
                    });
                }
            }

            return null;
        }
    }

    /**
     * Event handler for Idle Screen
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here before any view handles it; the flag makes the next
        // IdleTask tick reset its count to 0.
        isTouchDetected = true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Loads the idle timeout and decides whether any active bank supports the idle screen.
     */
    private void initializeIdleSettings() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(IDLE_SETTING, Context.MODE_PRIVATE);
        idleMaxTime = pref.getInt(IDLE_SETTING_TIMEOUT, -1);

        // A timeout of 30 seconds is stored on first use, so later reads and IdleTask see 30
        // instead of -1.
        if(idleMaxTime == -1) {
            idleMaxTime = 30;

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(IDLE_SETTING_TIMEOUT, idleMaxTime);
            editor.apply();
        }

        // The first active bank whose id is in IdleSettings.IDLE_ENABLED_BANK sets isIdleSupported
        // and ends the search; the comparison ignores case.
        ArrayList<Bank> bankList = new Bank(getApplicationContext()).getBankData("A");
        for(Bank bankObj : bankList) {
            for(String bankId : IdleSettings.IDLE_ENABLED_BANK) {
                if(bankObj.getBankId().equalsIgnoreCase(bankId)) {
                    isIdleSupported = true;
                    return;
                }
            }
        }
    }

    /**
     * isFromIdleScreen is raised so the next onResume returns to Sales.
     */
    private void startIdleScreen() {
        Intent myIntent = new Intent(this, IdleView.class);
        startActivity(myIntent);
        isFromIdleScreen = true;
    }

    /**
     * Runs once a second on idleHandler. A second counts only when idle is supported, enabled for
     * the screen, untouched and no dialog is open; anything else clears the touch flag and the
     * count. With the default 30, the idle view opens on the 30th quiet tick and idleHandler is
     * set to null, so rescheduling stops until onStart makes a new handler.
     */
    final Runnable IdleTask = new Runnable () {
        @Override
        public void run() {
            if(idleMaxTime != 0 && idleMaxTime != -1) {
                if(isIdleSupported && isIdleEnabled && !isTouchDetected && !isDialogShown) {
                    idleCount++;
                } else {
                    isTouchDetected = false;
                    idleCount = 0;
                }

                if(idleCount >= idleMaxTime) {
                    idleCount = 0;
                    startIdleScreen();
                    idleHandler = null;
                } else {
                    if(idleHandler != null) {
                        idleHandler.postDelayed(this, 1000);
                    }
                }
            } else {
                if(idleHandler != null) {
                    idleHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Idle counting is on only for the Sales, Refund, Transaction Logs and Summary tags; those
     * also reload the idle settings so a changed timeout or bank list applies.
     */
    private void verifyIdleIntegrity(String fragmentTag) {
        Log.i("CheckIntegrity", fragmentTag);
        if(fragmentTag.equals("Sales") || fragmentTag.equals("Refund") || fragmentTag.equals("Transaction Logs") || fragmentTag.equals("Summary")) {
            //re-initialize bank data to get latest idle time config
            initializeIdleSettings();
            toggleIdleTimer(true);
        } else {
            toggleIdleTimer(false);
        }
    }

    /**
     * Any toggle restarts the count at 0, whether idle counting is being switched on or off.
     */
    private void toggleIdleTimer(boolean isEnable) {
        isIdleEnabled = isEnable;
        idleCount = 0;
    }

    /**
     * Decides whether Void may continue. On terminals other than HDX and Wizar with location
     * permission, it needs a last-known fix with non-zero coordinates and stores it in lat and
     * lng; without the permission it asks for it (except on Newland) but still returns true. HDX
     * and Wizar terminals always pass.
     */
    private boolean checkValidate() {
        boolean isValidated = false;

        if (!Util.isHDXPOSTerminal && !Util.isWizarPOSTerminal) {
            if (ContextCompat.checkSelfPermission(MasterActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location locationGPS = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
                Location locationNet = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);

                Log.i(TAG, "Location GPS: " + locationGPS);
                Log.i(TAG, "Location Net: " + locationNet);
                if (locationGPS == null && locationNet == null) {
                    displayUserAlert();
                }
                else {
                    long GPSLocationTime = 0;
                    long NetLocationTime = 0;

                    if ( null != locationGPS ) { GPSLocationTime = locationGPS.getTime(); }
                    if ( null != locationNet ) { NetLocationTime = locationNet.getTime(); }


                    // The newer fix wins: GPS only when its time is strictly greater. GPS at 1000
                    // and network at 900 picks GPS; equal times, or a missing GPS fix counted as
                    // time 0, pick the network fix.
                    if ( 0 < GPSLocationTime - NetLocationTime ) {
                        lat = locationGPS.getLatitude();
                        lng = locationGPS.getLongitude();
                    }
                    else {
                        lat = locationNet.getLatitude();
                        lng = locationNet.getLongitude();
                    }

                    Log.i(TAG, "Lat: " + lat + " Lng: " + lng);

                    // A fix at exactly 0,0 counts as no fix and shows the GPS alert, returning
                    // false.
                    if(lat == null || lng == null || (lat == 0 && lng == 0)) {
                        displayUserAlert();
                    }
                    else {
                        isValidated = true;
                    }
                }
            } else {
                if (!Util.isNewlandTerminal) {
                    new AlertDialog.Builder(this)
                            .setTitle("Location Permission Required")
                            .setMessage("Please enable location request as the location of each transaction is needed for security measures.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(MasterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ALL_PERMISSIONS_REQUEST);
                                }
                            }).create().show();
                }
                isValidated = true;
            }
        }
        else {
            isValidated = true;
        }

        return isValidated;
    }

    /**
     * Asks the user to turn on location and opens the system location settings when Ok is pressed;
     * the result of that screen is not handled here.
     */
    private void displayUserAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage("Please activate GPS for accurate location capture");
        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(i,1);
            }
        });
        alert.show();
    }

    /**
     * Updates requested in checkAllPermission are only logged; checkValidate reads the providers'
     * last-known fixes instead.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "Location Test: " + location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /*
	 * Get MP200 Name Device
	 */
    public String getMP200Device() {
        // Reader name saved in the "mp200" preferences, "" when none was saved.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("mp200", Context.MODE_PRIVATE);
        String mp200Device = pref.getString("device", "");
        return mp200Device;
    }

    /**
     * Connects the Castles reader named deviceName over Bluetooth on a pool thread, replacing
     * Util.castlesAPI with a new CastlesClass each time.
     */
    private class ConnectMP200 extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.e("MP200", "ConnectMP200");
            Util.castlesAPI = new CastlesClass();
            Util.isMP200Found = true;

            int ret = Util.castlesAPI.ctpConnectBluetoothDevice(deviceName);

            // The library returns an int that is compared with the ordinal of ErrorCode.SUCCESS;
            // only that value sets Util.isMP200Connected.
            if (ret == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                Log.e("MP200", "Connected");
                Util.isMP200Connected = true;
            } else {
                Log.e("MP200", "Connect FAILED " + ret);
            }
            return null;
        }
    }

    /**************************
     * Check Reversal
     **************************/
    public class RunReversal implements Runnable {
    /**
     * Looks for one stored transaction to reverse when a network is connected. Response code "99"
     * is checked first, then "88", then "51"; the first record of the first non-empty set becomes
     * Util.currentTranObj as 0400/00 and is passed to PinPadProcessing.runReversal in background
     * reversal mode. With none found both reversal flags are cleared, and with no connection
     * nothing changes.
     */
    @Override
    public void run() {

        if (checkConnection()) {

            MasterTrans mobj = new MasterTrans(getApplicationContext());
            PinPadProcessing ppp = new PinPadProcessing();

            // Each getMasterTransDataByResponseCode call queries again, so the size check, the
            // logged id and the record passed on come from separate lookups.
            if (mobj.getMasterTransDataByResponseCode("99").size() > 0) {
                Log.e(getClass().getSimpleName(), "transaction with 99 response code exist");
                Log.e(getClass().getSimpleName(), "size = " + mobj.getMasterTransDataByResponseCode("99").size());
                Log.e(getClass().getSimpleName(), "id = " + mobj.getMasterTransDataByResponseCode("99").get(0).getmTrxId());

                Util.isReversalExist = true;
                Util.isBackgroudReversalMode = true;
                Util.currentTranObj = mobj.getMasterTransDataByResponseCode("99").get(0);
                Util.currentTranObj.setTranType("0400");
                Util.currentTranObj.setSubType("00");
                ppp.runReversal(mobj.getMasterTransDataByResponseCode("99").get(0), getApplicationContext());

            } else if (mobj.getMasterTransDataByResponseCode("88").size() > 0) {
                Log.e(getClass().getSimpleName(), "transaction with 88 response code exist");

                Util.isReversalExist = true;
                Util.isBackgroudReversalMode = true;
                Util.currentTranObj = mobj.getMasterTransDataByResponseCode("88").get(0);
                Util.currentTranObj.setTranType("0400");
                Util.currentTranObj.setSubType("00");
                ppp.runReversal(mobj.getMasterTransDataByResponseCode("88").get(0), getApplicationContext());

            } else if (mobj.getMasterTransDataByResponseCode("51").size() > 0) {
                Log.e(getClass().getSimpleName(), "transaction with 51 response code exist");

                Util.isReversalExist = true;
                Util.isBackgroudReversalMode = true;
                Util.currentTranObj = mobj.getMasterTransDataByResponseCode("51").get(0);
                Util.currentTranObj.setTranType("0400");
                Util.currentTranObj.setSubType("00");
                ppp.runReversal(mobj.getMasterTransDataByResponseCode("51").get(0), getApplicationContext());

            } else {
                Log.e(getClass().getSimpleName(), "NO REVERSAL TO RUN");
                Util.isReversalExist = false;
                Util.isBackgroudReversalMode = false;
            }

            Log.e(getClass().getSimpleName(), "RETURN");
        }
        }
    }
}

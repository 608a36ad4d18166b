/*
 * Holds application-wide mutable state as public static fields that any code in the app reads and
 * writes directly, with no synchronization. These include the transaction objects and line items,
 * connection and scanner handles, terminal-model flags, payment-flow flags and EMV config file
 * names. Values last for the life of the process, so a flag set by one flow stays set until some
 * code resets it. It also has a version-check method that does no checking and a private HTTP GET
 * helper built on one shared AsyncHttpClient.
 */
package mpay.apps.util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import mpay.apps.bluetooth.Connection;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.scanner.WizarPosScanner;
import mpay.apps.urlscheme.UrlRequest;

import tw.com.dravarel.ctpaylibrary.CastlesClass;

public class Util {

    /**
     * ASCII end-of-text control character, code 3.
     */
    public static final char ETX = 0x03;

    /******************************************************************
     current utility info
     *******************************************************************/

    public static UrlRequest urlSchemeRequest = null;

    /**
     * Two separate transaction slots, so assigning one leaves the other unchanged. Both are null
     * until set elsewhere.
     */
    public static MasterTrans currentTranObj = null;
    public static MasterTrans receiptTranObj = null;
    public static ArrayList<SaleTranItems> currentTranItems = null;
    public static SaleTranItems sglCurrentTranItems = null;


    public static Connection connection = null;

    public static MasterTrans transToUpload = null;
    public static WizarPosScanner wizarScanner = null;

    public static String viewQRBuyerScanId = null;

    public static boolean isRefundTriggered = false;
    public static boolean   isLoginPending = false;
    public static String   refundPaymentProfileID = null;
    public static boolean isNewVersion = false;

    public static String lastFragmentTag = null;
    public static boolean isFragmentChanged = false;

    public static boolean isAllPermissionGranted = false;

    public static boolean isReversalExist = false;
    public static boolean update;
    public static boolean updateResponse;
    public static boolean readerUpdateNeeded = false;
    public static boolean     isBackgroudReversalMode = false;   // set to true if reversal transaction is being done on background

    /**
     * Terminal-type flags, all false until set elsewhere. Nothing here keeps them mutually
     * exclusive.
     */
    public static boolean isHDXPOSTerminal = false;
    public static boolean isWizarPOSTerminal = false;
    public static boolean isNewlandTerminal = false;
    public static boolean isAlcatel = false;
    public static boolean isICODPOSTerminal = false;
    public static boolean isNormalRefund = false;

    /**
     * Shared NewLandDevice handle, null until assigned. Its module getters work only after
     * connectDevice has succeeded.
     */
    public static NewLandDevice newLandDevice = null;

    public static HashMap<String, String> hashData = null;
    public static HashMap<String, String> easyPayData = null;

    public static int cvm = 0;

    public static ArrayList<String>   arrayListOrders = null;

    public static String   paymentMethod = "";

    public static boolean isEasyPay = false;

    public static boolean versionCheck = false;

    public static boolean   isUrlScheme = false;

    public static boolean   isCloseApp = false;

    public static boolean isTablet = false;

    public static boolean wasUrlScheme = false;

    public static HashMap<String, String>   receiptHashmap = null;

    /**
     * Held as a double, so sums of amounts are open to binary floating-point rounding.
     */
    public static double   multipleProdTotal = 0.00;

    public static boolean   isLive = false;

    public static boolean isLoggedIn = false;
    public static boolean isCheckedLogIn = false;
    public static boolean isCountingDown = false;

    public static boolean isExit = false;
    public static byte []    tempProdImage = null;
    public static boolean isBalanceInquiry = false;
    public static boolean isTablePay = false;
    public static boolean    isBackToDefault = false;

    public static boolean    isAliPay = false;

    public static boolean   isInitTranFragment = false;


    public static boolean  isDemo = false;
    public static int demoMtrxID = 112233;
    /**
     * Defaults to true, while isDemo and isEMVProduction default to false.
     */
    public static boolean isProduction =true;
    public static boolean  isSkipLogin = false;

    public static boolean isEMVProduction = false;

    public static boolean isByPassMCCS = false;

    public static boolean isAllowIdleScreen = false;
    public static boolean isAllowQRSelection = false;
    public static boolean isParcelpay = false;

    public static boolean isMpayBalance = false;
    public static boolean   isMPBuyerVoid = false;
    public static boolean   isGiantProject = false;

    public static CastlesClass  castlesAPI = null;
    public static boolean isMP200 = false;
    public static boolean isMP200Found = false;
    public static boolean isMP200Connected = false;



    /**
     * EMV config file names, one for contact and one for contactless, given by name only.
     */
    public static String   emvConfigFile = "XACC.xml";
    public static String   emvCtlsConfigFile = "XACCL.xml";

    public static boolean   allowMGS = true;

    public static String   playStoreURL = "";

    public static String gpsCoordinates = "";

    public static boolean isCheckOnline = false;


    /*******************************************************************
     *	Temporary DB
     ******************************************************************/

    public static ArrayList<SaleTranItems> miniPostTranItems = null;
    public static boolean isMinipos = false;

    /**
     * Ignores the context and checks nothing. It sets update to false and updateResponse to true,
     * and always returns false.
     */
    public static boolean getAppVersion(Context c){
        update = false;
        updateResponse = true;
        return update;
    }

    /*******************************************************************
     *	Async Http Client Get
     ******************************************************************/

    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Logs the URL under an empty tag, then passes the request to the single shared client. The
     * response arrives later through responseHandler.
     */
    private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        Log.i("","get json with url "+url);

        client.get(url, params, responseHandler);
    }

}

/*
 * Runs one QR scan on a Newland terminal's barcode scanner and hands the first decoded string to
 * QRProcessing. onResume calls SetupView, which reads the intent extras, binds the views and the
 * camera-switch listeners, and then calls StartScan. StartScan sets up the back camera (type 0,
 * with preview) or the front camera (type 1, with animation) and starts a timed scan. The flags
 * isTimeout, isFinish and isUserCancel are shared by StartScan, the switch buttons, the exit
 * dialog and the listener's onFinish, and decide whether a finished scan means timeout or cancel,
 * a camera switch to restart, or completion. SetupView takes the scanner from Util.newLandDevice,
 * which onCreate connects on Newland terminals.
 */
package mpay.apps.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.newland.me.DeviceManager;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.ScannerListener;

import java.util.concurrent.TimeUnit;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.newland.SoundPoolImpl;
import mpay.apps.util.NewLandDevice;
import mpay.apps.util.Util;

public class NLQrScanning extends Activity {

    private static String TAG = NLQrScanning.class.getName();
    private static DeviceManager deviceManager;
    private SurfaceView surfaceView;
    private ImageView scanIV;
    private LinearLayout frontLL;
    private Button frontBtn;
    private Button backBtn;
    private FrameLayout backFL;
    private AnimationDrawable scanAnim;
    private Context context;
    private SoundPoolImpl spi;
    private BarcodeScanner scanner;
    /**
     * 0 selects the back camera with a preview surface and 1 the front camera with an animation;
     * StartScan ends the activity on any other value.
     */
    private int scanType;
    private int timeout;
    private Handler scanHandler;
    /**
     * isTimeout is true while a scan started by StartScan runs, and is cleared only by a result or
     * a camera switch; isFinish becomes true once a result arrives.
     */
    private boolean isFinish = false;
    private boolean isTimeout = true;
    private boolean isUserCancel = false;
    /**
     * Set when the intent carries an "action" key; a result then starts a fresh void transaction.
     */
    private boolean isVoid = false;
    private long begintime = System.currentTimeMillis();
    /**
     * Stays null unless the launching intent supplies it, and is only forwarded when non-null.
     */
    private String paymentProfileID;



    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newland_scan_layout);
        scanner = null;

        // Message 1 restarts scanning on the main thread; other message codes are ignored.
        scanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        StartScan();
                        break;
                }
            }
        };

        context = this;

        // SetupView later reads the scanner from Util.newLandDevice, so the device must be
        // obtained and connected here.
        if (Util.isNewlandTerminal) {
            Util.newLandDevice = NewLandDevice.getInstance(this);
            Util.newLandDevice.connectDevice();
            Log.e(TAG, "Util.isNewlandTerminal = " + Util.isNewlandTerminal);
        }

        Bundle b = getIntent().getExtras();
        if (b != null && b.get("paymentProfileID") != null) {
            paymentProfileID = b.getString("paymentProfileID");
        }
    }

    @Override
    public void onBackPressed() {
        ExitConfirmation();
    }

    public void ExitConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NLQrScanning.this);
        alertDialogBuilder.setMessage("Do you want to cancel scanning?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set before stopScan so that onFinish, where isTimeout is still true,
                        // shows "User cancelled." instead of the timeout message.
                        isUserCancel = true;
                        scanner.stopScan();
                        Log.i(TAG, "onClick: jalan sini kah");

                        // When launched through a URL scheme, finishAffinity closes the whole
                        // task, and the flag is reset so later screens do not treat the flow as a
                        // scheme request.
                        if (Util.isUrlScheme) {
                            Util.isUrlScheme = false;
                            finishAffinity();
                            Log.i(TAG, "FINISH AFFINITYYY");
                        }

                        if (scanAnim != null && scanAnim.isRunning()) {
                            scanAnim.stop();
                        }
                        finish();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to the foreground rebuilds the scanner and starts a
        // new scan.
        SetupView();
    }

    public void SetupView() {
        scanner = Util.newLandDevice.getBarcodeScanner();
        spi = SoundPoolImpl.getInstance();
        spi.initLoad(this);

        Bundle b = getIntent().getExtras();

        // The launching intent must carry extras; without the key, scanType keeps its earlier
        // value, which is 0 on first use.
        if (b.containsKey("scanType")) {
            scanType = b.getInt("scanType");
            Log.e(TAG, "SCAN TYPE = " + scanType);
        }

        // Only the key's presence matters; its value is not read.
        if (b.containsKey("action")) {
            isVoid = true;
        }

        timeout = 60;
        surfaceView = findViewById(R.id.surfaceView);
        scanIV = findViewById(R.id.iv_scan);
        frontLL = findViewById(R.id.ll_front);
        frontBtn = findViewById(R.id.btn_switch_front);
        backBtn = findViewById(R.id.btn_switch_back);
        backFL = findViewById(R.id.fl_back);

        // Both switch buttons start hidden; the listeners below still define what a switch does.
        frontBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);

        frontBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                begintime = System.currentTimeMillis();
                // Clearing both flags before stopScan makes the stopped scan's onFinish take the
                // restart branch instead of closing; type 1 selects the front camera.
                isFinish = false;
                isTimeout = false;
                frontBtn.setEnabled(false);
                backBtn.setEnabled(true);
                scanner.stopScan();
                scanType = 1;
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                begintime = System.currentTimeMillis();
                // Same switch sequence as above, but type 0 returns to the back camera.
                isFinish = false;
                isTimeout = false;
                frontBtn.setEnabled(true);
                backBtn.setEnabled(false);
                scanner.stopScan();
                scanType = 0;
            }
        });

        StartScan();
    }

    public void StartScan() {
        // Reset on every start, so a scan that ends with neither a result nor a switch counts as
        // timeout or cancel.
        isTimeout = true;
        isFinish = false;
        try {
            if (scanType == 0) {
                frontLL.setVisibility(View.GONE);
                backFL.setVisibility(View.VISIBLE);
                scanner.initScanner(context, surfaceView, scanType);
            } else if (scanType == 1) {
                backFL.setVisibility(View.GONE);
                frontLL.setVisibility(View.VISIBLE);
                // The drawable of iv_scan must be an AnimationDrawable; otherwise the cast throws
                // and the catch below closes the activity.
                scanAnim = (AnimationDrawable) scanIV.getDrawable();
                if (scanAnim != null && !scanAnim.isRunning()) {
                    scanAnim.start();
                }
                scanner.initScanner(context, null, scanType);
            } else {
                MakeToast("Unsupported scanning type");
                finish();
                return;
            }
            // timeout is 60, so the scan ends after 60 seconds without a read.
            scanner.startScan(timeout, TimeUnit.SECONDS, new ScannerListener() {
                @Override
                public void onResponse(String[] strings) {
                    spi.play();
                    isTimeout = false;
                    // With isTimeout false and isFinish true, the following onFinish takes its
                    // last branch and simply finishes.
                    isFinish = true;

                    // For a void, Util.currentTranObj is replaced by a new MasterTrans with type
                    // 0200 and subtype 02, and the payment-mode flags are cleared.
                    if (isVoid) {
                        Util.currentTranObj = new MasterTrans();
                        Util.isTablePay = false;
                        Util.isBalanceInquiry = false;
                        Util.isBackToDefault = false;
                        Util.isAliPay = false;


                        Util.currentTranObj.setTranType("0200");    //Set transaction type for new object

                        //Action = 2 (void)
                        Util.currentTranObj.setSubType("02");
                    }

                    // Only the first decoded string is used, so the array must hold at least one
                    // entry.
                    String scanresult = strings[0];
                    Intent intent = new Intent(NLQrScanning.this, QRProcessing.class);
                    intent.putExtra("qrScanResult", scanresult);
                    intent.putExtra("isQRIDRequired", true);
                    if (paymentProfileID != null) {
                        intent.putExtra("paymentProfileID", paymentProfileID);
                    }
                    startActivity(intent);
                }

                @Override
                public void onFinish() {
                    // Result gives false/true and finish, switch gives false/false and restart,
                    // and timeout or cancel leaves isTimeout true, which shows a toast and
                    // finishes.
                    if (isTimeout) {
                        isFinish = true;
                        if (isUserCancel) {
                            MakeToast("User cancelled.");
                        } else {
                            MakeToast("Timeout! Please try again.");
                        }
                        finish();
                    } else if (isTimeout == false && isFinish == false) {
                        // scan stopped by a camera switch: restart with the new scan type
                        StartScan();
                    } else {
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isFinish = true;
            MakeToast("Scanner error, please try again");
            finish();
        }
    }

    public void MakeToast(String message) {
        final String mMessage = message;
        // Posting through runOnUiThread lets scanner callbacks call this whatever thread they run
        // on.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(context, mMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the sound pool loaded in SetupView.
        spi.release();
        super.onDestroy();
    }
}

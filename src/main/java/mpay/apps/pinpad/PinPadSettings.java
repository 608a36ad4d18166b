/*
 * Activity that lets the user pick a paired Bluetooth payment reader, remembers the choice in
 * SharedPreferences, connects to it and shows its model, firmware, build, serial, CID and battery
 * level. It can push downloaded EMV contact and contactless configuration to the reader. Readers
 * whose names contain "MP200" go through Util.castlesAPI (CastlesClass); all others go through the
 * shared Connection with VngCmd frames. Each reply from Connection reaches btHandler on the main
 * thread and takes two routes. PostData sends it over EventBus to onEvent and checkResp, which
 * update the screen. dispatchMessages feeds the static dataSync, which lets the blocking
 * exchangeVngCmd return. The update flow runs in a fixed order: GetKSN, then the KM reply in
 * checkResp, then EmvConfigDownloadTask, then UpdateConfiguration and UpdateEmvCtlsConfiguration.
 */
package mpay.apps.pinpad;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import mpay.apps.bluetooth.BTService;
import mpay.apps.bluetooth.Connection;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.util.Util;
import mpay.apps.webservices.WebServiceManager;

import tw.com.dravarel.ctpaylibrary.CastlesClass;
import tw.com.dravarel.ctpaylibrary.ErrorClass;

/**
 * Registered with the default EventBus at the end of onCreate and unregistered in onDestroy;
 * between those calls onEvent receives every PinPadEvent posted by PostData.
 */
public class PinPadSettings extends Activity {
    /**
     * Set from Util.connection when the class is loaded, and refreshed from it in onCreate and
     * whenever AddBtDevices creates a new Connection.
     */
    private static volatile Connection mConnection = Util.connection; //pass through connection object
    /**
     * Static, so every instance of this activity shares one reply buffer. exchangeVngCmd clears it
     * before each send and then waits on it, and dispatchMessages fills it from btHandler.
     */
    private static DataSync dataSync = new DataSync();
    private static final String TAG = PinPadSettings.class.getName();
    private final String countryCode = "0458";
    private final boolean chip_and_sign = false;
    private final String REGEXSTR = "^[0-9]*$";
    /**
     * Shown as the model text for MP200 readers, because MP200GetDeviceInfo does not read a model
     * field from the device.
     */
    private final String MP200_MODEL = "MP200";
    private String capk = "01";
    /**
     * Key index appended to the KSN request in GetKSN. It stays "59" unless Util.isEMVProduction
     * or Util.isProduction switches it to "5A". With "59", UpdateConfiguration first loads the two
     * fixed key blocks. With "5A", a KM reply other than "40" shows the restart toast.
     */
    private String keyIndex = "59";
    /**
     * One builder reused for every warning dialog. Each failure path replaces it with a new
     * builder before showing it, and onDestroy drops the reference.
     */
    AlertDialog.Builder mAlertDialogBuilder;
    boolean isConnected;
    AlertDialog alertDialog;
    boolean closeDialog;
    /**
     * Both orientation branches in onCreate set this to true, so onStart runs its connect branch
     * after onCreate.
     */
    boolean goConnect;
    /*
Control the spinner
*/
    ArrayAdapter<String> arrayAdapter;
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * fullKsn and ksn are filled from the KM reply in checkResp. ksn, which is fullKsn without its
     * last six characters, is later sent in the configuration URL built by EmvConfigDownloadTask.
     */
    protected String fullKsn = "";
    protected String ksn = "";
    /**
     * Spinner text captured when the KM reply arrives. EmvConfigDownloadTask skips the contactless
     * download when this name contains "E25M".
     */
    protected String deviceName = "";
    private Spinner btDeviceList;
    private Button btnSearchDevice, btnEditDevice, btnDeleteDevice, btnUpdate;
    private ImageView imgBatteryLevel;
    /**
     * Guard for bluetoothChecking, so a second call is ignored while a connect thread is still
     * running. The thread clears it as its last step.
     */
    private boolean isConnecting = false;
    private TextView txtPinpadStatus;
    private TextView txtCid;
    private TextView txtPercentage;
    private TextView txtSerialNo;
    private TextView txtDeviceModel;
    private TextView txtFirmwareVer;
    private TextView txtBuildNo;
    private Context context;
    /**
     * Shared progress dialog. Each flow (update, connect, info fetch) replaces it with a new one,
     * and whichever path finishes first dismisses it. Many paths check it for null, because a flow
     * may start before any dialog exists.
     */
    private ProgressDialog progress;
    /**
     * Created while the activity is being constructed on the main thread, so its messages are
     * handled on the main looper. Connection is given this handler in onCreate and in
     * AddBtDevices.
     */
    public Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For data messages, the raw bytes are logged as hex and handed to PostData. The
            // screen is then updated on the EventBus path, while dispatchMessages below delivers
            // the same bytes to dataSync for any waiting exchange.
            if (msg.what == Connection.MESSAGE_BT_DATA) {
                byte[] bRsp = (byte[]) msg.obj;
                String strMsg = Utility.byte2hex(bRsp);
                Log.i(TAG, "[RCV] " + strMsg);
                PinPadEvent pin = new PinPadEvent(bRsp);
                pin.emvData = bRsp;
                PostData(bRsp);
            } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
                Log.i(TAG, "BT Send Error");
            }
            // Runs for every message type, including the data and send-error cases already handled
            // above. A send error is logged here and also passes null into dataSync.
            dispatchMessages(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        Log.e("", "oncreate");
        context = PinPadSettings.this;
        mConnection = Util.connection;



        // When no shared Connection exists yet, AddBtDevices creates one later and attaches
        // btHandler then.
        if (mConnection != null) {
            mConnection.setHandler(btHandler);
            mConnection.setContext(this);
        }


        // R.bool.landscape comes from resources, so the locked orientation follows whichever
        // resource qualifier the device matches.
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.e("", "Landscape");
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("", "Landscape go connect = true");
            goConnect = true;
        } else {
            Log.i("", "Portrait");
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            goConnect = true;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinpad_connecting);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Device Info");

        //defining the components in the activity
        btDeviceList = (Spinner) findViewById(R.id.btDeviceList);
        // The spinner stays locked until the edit button switches into editing mode.
        btDeviceList.setEnabled(false);

        txtPinpadStatus = (TextView) findViewById(R.id.txt_pinpad_status);
        txtPercentage = (TextView) findViewById(R.id.txt_percentage);
        txtDeviceModel = (TextView) findViewById(R.id.txt_device_model);
        txtFirmwareVer = (TextView) findViewById(R.id.txt_firmware_ver);
        txtBuildNo = (TextView) findViewById(R.id.txt_build_no);
        txtSerialNo = (TextView) findViewById(R.id.txt_serial_no);
        txtCid = (TextView) findViewById(R.id.txt_cid);


        imgBatteryLevel = (ImageView) findViewById(R.id.img_battery_level);

        btnEditDevice = (Button) findViewById(R.id.btnEditDevice);
        btnUpdate = (Button) findViewById(R.id.btn_update);
        btnDeleteDevice = (Button) findViewById(R.id.btnDeleteDevice);
        btnSearchDevice = (Button) findViewById(R.id.btnSearchDevice);

        //set button search visibility hide
        btnSearchDevice.setVisibility(View.GONE);

        //change key if production
        if (Util.isEMVProduction) {
            keyIndex = "5A";
        }

        if (Util.isProduction) {
            btnDeleteDevice.setVisibility(View.GONE);
            keyIndex = "5A";
            capk = "02";
        }


        //disable btnUpdate first
        btnUpdate.setEnabled(false);

        //Click Update Button
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            // For Connection-based readers this starts the update chain. GetKSN sends the KSN
            // request, the KM reply in checkResp starts EmvConfigDownloadTask, and that task's
            // onPostExecute dismisses this non-cancelable dialog. For MP200 the dialog is
            // dismissed at once and nothing is sent.
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "update configuration");
                progress = new ProgressDialog(PinPadSettings.this);
                progress.setMessage("Updating Configuration");

                progress.setCancelable(false);
                progress.show();
                // Clearing this flag before the update runs means the update is treated as no
                // longer needed even if it fails. Only the successful path of
                // EmvConfigDownloadTask sets it to false again.
                Util.readerUpdateNeeded = false;


                if (Util.isMP200) {
                    progress.dismiss();
                } else {
                    GetKSN();
                }


            }
        });

        //hide update config if mp200 selected
        if (Util.isMP200) {
            btnUpdate.setVisibility(View.GONE);
        }

        //click edit device button
        btnEditDevice.setOnClickListener(new View.OnClickListener() {

            // The button toggles modes, using the spinner's clickable state as the mode flag. If
            // the spinner is clickable, this click saves and connects the selection. Otherwise it
            // unlocks the spinner and reloads the paired list.
            @Override

            public void onClick(View v) {
                if (btDeviceList.isClickable()) {

                    // Save branch. It locks the spinner, wipes both stored defaults and the stored
                    // KSN, and disconnects the current Connection before storing and connecting
                    // the new choice. The reader that was not chosen is left with no default.
                    btDeviceList.setClickable(false);
                    btDeviceList.setEnabled(false);
                    btnEditDevice.setBackgroundResource(R.drawable.ic_edit);//change image

                    setMP200Device("");
                    setMP200Device("");
                    //set empty for default xac device
                    setXacDevice("");
                    setXacKsn("");

                    if (mConnection != null) {
                        mConnection.disconnect();
                    }

                    //get value of selected item
                    if (btDeviceList.getSelectedItem() != null && btDeviceList.getSelectedItem().toString().length() > 0) {
                        // The choice of connect path rests only on whether the spinner text
                        // contains "MP200".
                        if (btDeviceList.getSelectedItem().toString().contains("MP200")) {
                            Util.isMP200 = true;
                            btnDeleteDevice.setVisibility(View.GONE);

                            //set default mp200 device
                            setMP200Device(btDeviceList.getSelectedItem().toString());

                            Util.readerUpdateNeeded = false;


                            // ConnectMP200 needs a CastlesClass instance.
                            if (Util.castlesAPI == null) {
                                Util.castlesAPI = new CastlesClass();
                            }

                            // ConnectMP200 connects in the background. After 10 seconds its
                            // onPreExecute timer shows a warning if the connection has still not
                            // been made.
                            new ConnectMP200().execute();
                        } else {
                            Util.isMP200 = false;
                            Util.isMP200Connected = false;
                            //set default xac device
                            setXacDevice(btDeviceList.getSelectedItem().toString());
                            Toast toast = Toast.makeText(PinPadSettings.this, "Default XAC Device set as: " + btDeviceList.getSelectedItem(), Toast.LENGTH_SHORT);
                            toast.show();

                            // Passing true makes the connect thread wait up to 5000 ms for the
                            // Connection to reach STATE_CONNECTED, instead of reporting failure at
                            // once.
                            bluetoothChecking(true);
                        }
                    }
                } else {

                    // Editing branch. It unlocks the spinner, shows the save icon, and refreshes
                    // the list with AddBtDevices so newly paired devices appear.
                    btDeviceList.setClickable(true);
                    btDeviceList.setEnabled(true);
                    btnEditDevice.setBackgroundResource(R.drawable.ic_save);
                    AddBtDevices();
                }
            }
        });


        //click delete device button
        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {

            // Clears the stored default only for the reader type currently active (Util.isMP200),
            // and disconnects the Connection for the non-MP200 case. The spinner is then moved
            // onto an empty entry.
            @Override
            public void onClick(View v) {

                //set default device for mp200 and xac to empty string
                if (Util.isMP200) {
                    Util.isMP200Connected = false;
                    setMP200Device("");
                } else {
                    setXacDevice("");

                    if (mConnection != null) {
                        mConnection.disconnect();
                    }

                }

                //set combo box to empty string
                if (arrayAdapter != null) {

                    // ArrayAdapter.getPosition returns -1 when the item is absent. The empty entry
                    // is added at most once, so repeated deletes do not stack blank rows.
                    if (arrayAdapter.getPosition("") < 0) {
                        arrayAdapter.add("");
                        btDeviceList.setAdapter(arrayAdapter);
                    }

                    int spinnerPosition = arrayAdapter.getPosition("");
                    btDeviceList.setSelection(spinnerPosition);


                    Toast toast = Toast.makeText(PinPadSettings.this, "Payment Device Cleared", Toast.LENGTH_SHORT);
                    toast.show();

                    // Resets every info field to the disconnected placeholders, because the stored
                    // device no longer matches what is shown.
                    refreshUI();
                }
            }
        });

        btnSearchDevice.setOnClickListener(new View.OnClickListener() {

            // Asks the Connection to discover new devices and merges their names into the spinner.
            // Names already present (getPosition != -1) are skipped, so the list holds no
            // duplicates.
            @Override
            public void onClick(View arg0) {

                ArrayList<String> arrayList = null;

                if (mConnection != null) {
                    mConnection.findNewDevice();
                    arrayList = mConnection.getNewDeviceList();
                }

                if (btDeviceList != null) {
                    final String[] deviceList = arrayList.toArray(new String[arrayList.size()]);


                    // The adapter is read and changed inside runOnUiThread so that spinner changes
                    // happen on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) btDeviceList.getAdapter();

                            if (arrayAdapter == null)
                                arrayAdapter = new ArrayAdapter<String>(PinPadSettings.this, android.R.layout.simple_spinner_item, deviceList);
                            else {
                                for (String i : deviceList) {
                                    if (arrayAdapter.getPosition(i) == -1)
                                        arrayAdapter.add(i);
                                }
                            }

                            btDeviceList.setAdapter(arrayAdapter);
                        }
                    });
                }

            }
        });

        /* Register event service */
        de.greenrobot.event.EventBus.getDefault().register(this);

    }


    @Override
    public void onStart() {
        super.onStart();

        if (!goConnect) {
            //follow the on start of pinpad activity
            Log.i(TAG, "On Start");

        } else {
            //init to perform action
            if (Util.isMP200) {

                if (!Util.isMP200Connected) {
                    //connect to mp200 using bluetooth
                    if (getMP200Device().length() > 0) {
                        new ConnectMP200Test().execute();
                    }
                } else {
                    //update ui
                    AddBtDevices();

                    //get kernel app details
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            MP200GetDeviceInfo();
                        }
                    });

                }
            } else {
                bluetoothChecking(false);
            }
        }
    }


    @Override
    public void onDestroy() {

        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }

        if (mAlertDialogBuilder != null) {
            mAlertDialogBuilder = null;
        }

        super.onDestroy();
        // Pairs with the registration at the end of onCreate. After this, late replies posted by
        // PostData no longer reach this activity.
        de.greenrobot.event.EventBus.getDefault().unregister(this);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {


                if (mConnection != null) {
                }
            }
        }, 500);
    }


    /**
     * Must run off the UI thread; callers use AsyncTask or a background thread. It marks the MP200
     * state flags, asks the device for its info block, and parses three tags from it. The results
     * go to the text views on the UI thread. A nonzero result shows a warning dialog instead.
     */
    private void MP200GetDeviceInfo() {

        Util.isMP200 = true;
        Util.isMP200Connected = true;
        Util.isMP200Found = true;

        // Zero is treated as success here. CastlesClass.deviceInfoData is read only after that
        // check.
        int getDeviceRes = Util.castlesAPI.ctpGetDeviceInfo();


        if (getDeviceRes == 0) {

            Log.e("RESULT", Utility.byte2hex(CastlesClass.deviceInfoData));
            final String firmwareVer = Util.castlesAPI.ctpGetVersion();
            String serialno = "";
            String buildNumber = "";
            String batlvl = "";


            //format to show in text view
            String deviceInfoResult = Utility.byte2hex(CastlesClass.deviceInfoData).replace(" ", "");
            // The tag search is case-sensitive, so it depends on Utility.byte2hex producing
            // lowercase hex. Only the first occurrence of each tag is used.
            String[] tag = {"dfc303", "dfc304", "dfc307"};

            for (int i = 0; i < tag.length; i++) {


                if (deviceInfoResult.contains(tag[i])) {
                    // TLV read: one length byte after the tag gives the value length in bytes, and
                    // doubling it gives hex characters. Example: "dfc307" followed by "01" and
                    // "5a" reads a length of 1, takes the two characters "5a", and parses them as
                    // 90.
                    int taglengthLocation = deviceInfoResult.indexOf(tag[i]) + tag[i].length();

                    String valueLength = deviceInfoResult.substring(taglengthLocation, taglengthLocation + 2);

                    int length = Integer.parseInt(valueLength, 16) * 2;

                    String value = deviceInfoResult.substring(taglengthLocation + 2, (taglengthLocation + 2) + length);

                    Log.e(" Tag ", tag[i] + " " + valueLength + " " + value);

                    if (tag[i].equals("dfc303")) {
                        // The serial value is converted to text and its first three characters are
                        // dropped. The value must therefore decode to at least three characters,
                        // or substring throws.
                        serialno = hex2Ascii(value).substring(3);
                    }

                    if (tag[i].equals("dfc304")) {
                        buildNumber = hex2Ascii(value);
                    }

                    if (tag[i].equals("dfc307")) {
                        // The battery level is zero-padded to three digits so it can match the
                        // fixed strings in the image table. Example: 90 becomes "090", which
                        // selects bat_full.
                        batlvl = String.format("%03d", Integer.parseInt(value, 16));
                    }
                }
            }

            final String buildNo = buildNumber;
            final String serialNo = serialno;
            final String batteryLevel = batlvl;

            //set ksn for mp200
            setMP200Ksn(serialno);

            // runOnUiThread only calls run() on the given object, so the wrapping Thread is never
            // started as a separate thread. The body runs on the main thread.
            runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {

                    //display payment device details
                    txtDeviceModel.setText(MP200_MODEL);
                    txtFirmwareVer.setText(firmwareVer);
                    txtBuildNo.setText(buildNo);

                    txtSerialNo.setText(serialNo);
                    // The MP200 path reads no CID from the device, so a fixed "0000" is shown.
                    txtCid.setText("0000");
                    txtPinpadStatus.setText("Device is connected");
                    // The regex strips leading zeros but keeps a lone zero. "090" shows as "90%",
                    // and "000" shows as "0%".
                    txtPercentage.setText(batteryLevel.replaceFirst("^0+(?!$)", "") + "%");


                    Log.i("", "Capacity: " + batteryLevel);

                    // Levels are bucketed in pairs, such as 100 and 090 giving full, down to 020
                    // and 010 giving low. Any other value, including ones that are not multiples
                    // of ten, leaves the previous image in place.
                    if (batteryLevel.equals("100") || batteryLevel.equals("090"))
                        imgBatteryLevel.setImageResource(R.drawable.bat_full);
                    else if (batteryLevel.equals("080") || batteryLevel.equals("070"))
                        imgBatteryLevel.setImageResource(R.drawable.bat_80);
                    else if (batteryLevel.equals("060") || batteryLevel.equals("050"))
                        imgBatteryLevel.setImageResource(R.drawable.bat_60);
                    else if (batteryLevel.equals("040") || batteryLevel.equals("030"))
                        imgBatteryLevel.setImageResource(R.drawable.bat_40);
                    else if (batteryLevel.equals("020") || batteryLevel.equals("010"))
                        imgBatteryLevel.setImageResource(R.drawable.bat_low);


                    if (progress != null) {
                        progress.dismiss();
                    }

                }
            }));

        } else {

            if (progress != null) {
                progress.dismiss();
            }

            // The failure path dismisses progress and builds the warning here, on the calling
            // background thread. It shows the dialog through runOnUiThread. The message reads the
            // spinner selection, so a selected item must exist.
            if (mAlertDialogBuilder != null) {
                mAlertDialogBuilder = null;
            }

            mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder
                    .setTitle("Warning")
                    .setMessage("3 - Failed to connect to " + btDeviceList.getSelectedItem().toString() + ".\nKindly restart the device and try again.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            runOnUiThread(new Runnable() {
                @Override

                public void run() {
                    if (mAlertDialogBuilder != null) {
                        mAlertDialogBuilder.show();
                    }
                }
            });


            Log.e("GET DEVICE INFO FAILED", "NOT YET IMPLEMENT");
        }

    }

    /**
     * Converts each pair of hex digits into one char. Example: "3132" becomes "12". The input must
     * have an even length, because an odd final digit makes substring(i, i + 2) throw.
     */
    private String hex2Ascii(String hex) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            output.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return output.toString();
    }

    //communication between device bluetooth connection
    private void bluetoothChecking(final boolean isReseted) {

        if (!isConnecting) {
            isConnecting = true;
            Thread connectThread = new Thread(new Runnable() {
                public void run() {

                    //function to add bluetooth device
                    AddBtDevices();

                    //service status 3 means the payment device is connected
                    if (mConnection == null || (mConnection.getServiceStatus() != Connection.STATE_CONNECTED && isReseted == false)) {

                        runOnUiThread(new Runnable() {
                            @Override

                            public void run() {
                                Toast toast = Toast.makeText(PinPadSettings.this, "XAC Device not connected", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });


                    } else {

                        if (isReseted)
                            BTService.waitConnection(5000);


                        //payment device connected
                        if (mConnection.getServiceStatus() == Connection.STATE_CONNECTED) {

                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    progress = new ProgressDialog(PinPadSettings.this);
                                    progress.setMessage("Setting up device info...");
                                    progress.setCancelable(true);
                                    progress.show();

                                }
                            }));


                            // Sends the battery query first. Its reply comes back through
                            // checkResp's "DI" branch.
                            GetCapacity(); //check device

                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // This Handler is built inside runOnUiThread, so it posts to
                                    // the main looper. GetInfo then starts its own thread two
                                    // seconds later, which spaces the R0 query after the battery
                                    // query. Both queries clear and wait on the shared dataSync.
                                    Handler handlerGetInfo = new Handler();
                                    handlerGetInfo.postDelayed(new Runnable() {
                                        public void run() {
                                            GetInfo();
                                        }
                                    }, 2000);

                                    //enable update button
                                    btnUpdate.setEnabled(true);



                                }
                            }));
                        } else { //payment device failed to connect
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(PinPadSettings.this, "XAC Device not connected", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                    }

                    // Cleared on every branch, including failure, so that a later refresh or save
                    // can start a new connect thread.
                    isConnecting = false;

                }

            });
            connectThread.start();
        }
    }

    private void GetKSN() {
        // The KSN request is the "4b 4d 34" bytes followed by keyIndex. The reply from
        // exchangeVngCmd is ignored here; the KM branch of checkResp handles it through EventBus
        // and starts the configuration download.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                VngCmd req = new VngCmd();
                Log.i(TAG, "getKSN - KM4-" + keyIndex);
                req.AddData(Utility.hex2Byte("4b 4d 34 " + keyIndex));

                exchangeVngCmd(req, 3000, false);

            }
        });
        thread.start();
    }

    private void GetInfo() {
        // Sends "R0". The model, firmware, build, serial and CID reply is parsed in checkResp's
        // "R0" branch, which also dismisses the progress dialog.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                VngCmd req = new VngCmd();
                req.AddData("R0");

                exchangeVngCmd(req, 3000, false);

            }
        });
        thread.start();
    }

    /**
     * Get payment device capacity
     */
    private void GetCapacity() {
        // The reply to "DI8" is handled in checkResp's "DI" branch, which updates the status text,
        // the percentage and the battery image.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                VngCmd req = new VngCmd();
                req.AddData("DI8");  //battery

                exchangeVngCmd(req, 3000, false);

            }
        });
        thread.start();
    }

    private void DownloadConfigFile(final String url) {


        Ion.with(context)
                .load(url)
                .progressBar(progressBar)
                .progressDialog(progressDialog)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        Log.e(TAG, downloaded + " / " + total);
                    }
                })
                // write response to File
                .write(new File("/sdcard/MP200/disp_config.txt"))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {

                        int ret = Util.castlesAPI.ctpUpdateFile(result, "disp_config.txt");

                        if (ret == ErrorClass.ErrorCode.SUCCESS.ordinal()) {


                        } else {
                            Log.e("MP200", "Connect FAILED with Code = " + ret);
                        }

                    }
                });
    }


    //hashmap =[profileName]  ,[data]

    public void UpdateConfiguration(ArrayList<HashMap> xmlData) {
        // Pushes the contact EMV configuration to the reader as a series of blocking VngCmd
        // exchanges, so it must run off the main thread; EmvConfigDownloadTask calls it from
        // doInBackground. An empty list only shows "Configuration up-to-date", and only if the
        // progress dialog is still showing. Otherwise it loads keys (key index "59" only), sends
        // the fixed reset commands, S8 and DP2, then AppConfig, then each contact profile. Last,
        // it stores the version taken from the first map.
        Log.i(TAG, "Update Configuration");

        if (xmlData.size() == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null && progress.isShowing()) {

                        progress.dismiss();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                        //set title and message
                        alertDialogBuilder
                                .setTitle("")
                                .setMessage("Configuration up-to-date")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        //show alert dialog
                        alertDialogBuilder.show();
                    }

                }
            });
        } else {

            HashMap tempHash = new HashMap();
            VngCmd req = new VngCmd();

            // The two fixed key blocks are sent only with the non-production key index "59". Both
            // requests reuse the same VngCmd, so Clear is needed between them.
            if (keyIndex.equals("59")) {

                //Load symmetric key data - slot 0
                Log.i(TAG, "KM3 - Load symmetric key data - slot 0");
                req.AddData(Utility.hex2Byte("4B 4D 33 30 30 30 30 30 54 42 32 43 35 39 33 42 37 44 41 37 37 32 36 35 37 44 42 38 31 43 37 35 30 36 37 33 31 44 45 33 41 30 39 30 34 44 32 33 41 38"));

                exchangeVngCmd(req, 3000, false);

                Log.i(TAG, "KM3 - Load symmetric key data - slot Y");
                req.Clear();
                req.AddData(Utility.hex2Byte("4B 4D 33 30 30 59 30 30 54 42 32 41 35 38 36 35 31 36 46 43 45 33 39 35 43 46 34 38 39 42 37 42 32 37 35 36 36 41 34 35 32 32 41 30 41 46 38 43 30 37 1E 00 0C 4B 53 FF FF 98 76 54 32 10 E0 00 00"));

                exchangeVngCmd(req, 3000, false);
            }

            // From here on every command is sent whatever the key index. Each exchange waits up to
            // 3000 ms, and a missing reply is only logged before the next command is sent.
            req.Clear();
            req.AddData(Utility.hex2Byte("59 4D 1E 00 06 B4 43 00 00 00 00"));

            exchangeVngCmd(req, 3000, false);

            //0x45-EmvDelAllProfile - Application Profile
            Log.i(TAG, "0x45 : EmvDelAllProfile - Application Profile");

            req.Clear();
            req.AddData(Utility.hex2Byte("59 4D 1E 00 06 45 43 02 00 00 00"));
            exchangeVngCmd(req, 3000, false);

            //0x45-EmvDelAllProfile - CAPK Profile
            Log.i(TAG, "0x45 : EmvDelAllProfile - CAPK Profile");

            req.Clear();
            req.AddData(Utility.hex2Byte("59 4D 1E 00 06 45 43 03 00 00 00"));

            exchangeVngCmd(req, 3000, false);


            //S8
            Log.i(TAG, "S8");
            exchangeVngCmd(new VngCmd("S800900"), 3000, false);

            Log.i(TAG, "DP2");

            req.Clear();
            req.AddData(Utility.hex2Byte("44 50 32 57 45 4c 43 4f 4d 45 1c 4d 50 41 59 1c 46"));
            exchangeVngCmd(req, 3000, false);

            // AppConfig maps are sent in a separate first pass, so they reach the reader before
            // any profile from the second loop, whatever their position in the list.
            for (int i = 0; i < xmlData.size(); i++) {
                tempHash = xmlData.get(i);

                String profileName = (String) tempHash.get("profileName");

                if (profileName.equalsIgnoreCase("AppConfig")) {
                    Log.i(TAG, "profileName: " + profileName);
                    // Whitespace is removed so that the byte length equals half the number of
                    // characters. The DF40 value is taken from the map as is, and the map must
                    // contain it.
                    String profile = ("DF40" + tempHash.get("DF40").toString()).replaceAll("\\s+", "");

                    String length = profile.length() / 2 + "";
                    // The outer length adds 6 for the four fixed bytes "B2 43 00 00" and the
                    // two-byte inner length. Example: profile "DF400102" is 8 characters, so 4
                    // bytes. The outer length is then "000a" and the inner length "0004".
                    String tempLength = convertDectoHex(Integer.parseInt(length) + 6);

                    req.Clear();
                    // The concatenated string mixes spaced and unspaced hex, so this relies on
                    // Utility.hex2Byte accepting both.
                    req.AddData(Utility.hex2Byte("59 4D 1E" + tempLength + "B2 43 00 00" + convertDectoHex(Integer.parseInt(length)) + profile));
                    exchangeVngCmd(req, 3000, false);
                }
            }


            //app ProfileName
            for (int i = 0; i < xmlData.size(); i++) {
                tempHash = xmlData.get(i);

                // Reset for each map. Names that match none of the branches below, such as
                // AppConfig and CAPKCL entries, clear it and are not sent.
                boolean isContact = true;

                String profileType = "";
                String length = "";
                String profile = "";

                String profileName = (String) tempHash.get("profileName");
                Log.i(TAG, "profileName: " + profileName);


                // Profile type codes: ICS is 00, TERMINAL is 01, names containing AppProfile are
                // 02, and CAPK names not starting with CAPKCL are 03. The type byte goes into the
                // frame built below.
                if (profileName.equalsIgnoreCase("ICS")) {
                    profileType = "00";
                    //tag
                    profile = "DF01" + tempHash.get("DF01").toString();

                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2 + "";

                } else if (profileName.equalsIgnoreCase("TERMINAL")) {

                    // Only the tags present in the map are appended, always in this fixed order.
                    // Values are appended as they stand after their tag, so each one must already
                    // be in the hex form the reader expects.
                    profileType = "01";

                    //country code
                    if (tempHash.containsKey("9F1A")) {
                        profile += ("9F1A" + tempHash.get("9F1A").toString());
                    }

                    //serial no
                    if (tempHash.containsKey("9F1E")) {
                        profile += ("9F1E" + tempHash.get("9F1E").toString());
                    }

                    if (tempHash.containsKey("9F53")) {
                        profile += ("9F53" + tempHash.get("9F53").toString());
                    }


                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2 + "";

                } else if (profileName.contains("AppProfile")) {
                    profileType = "02";

                    if (tempHash.containsKey("9F06")) {
                        profile += ("9F06" + tempHash.get("9F06").toString());//aid
                    }

                    if (tempHash.containsKey("9F09")) {
                        profile += ("9F09" + tempHash.get("9F09").toString());//app version
                    }

                    if (tempHash.containsKey("9F4E")) {
                        profile += ("9F4E" + tempHash.get("9F4E").toString());
                    }

                    if (tempHash.containsKey("DF10")) {
                        profile += ("DF10" + tempHash.get("DF10").toString());
                    }

                    if (tempHash.containsKey("9F01")) {
                        profile += ("9F01" + tempHash.get("9F01").toString());//acq id
                    }

                    if (tempHash.containsKey("9F15")) {
                        profile += ("9F15" + tempHash.get("9F15").toString());//merchant catg
                    }

                    if (tempHash.containsKey("9F16")) {
                        profile += ("9F16" + tempHash.get("9F16").toString());//merchant id
                    }

                    if (tempHash.containsKey("9F1C")) {
                        profile += ("9F1C" + tempHash.get("9F1C").toString());//terminal id

                    }

                    if (tempHash.containsKey("5F2A")) {
                        profile += ("5F2A" + tempHash.get("5F2A").toString());//transaction cur code
                    }

                    if (tempHash.containsKey("5F36")) {
                        profile += ("5F36" + tempHash.get("5F36").toString());//transaction cur exp
                    }

                    if (tempHash.containsKey("9F3C")) {
                        profile += ("9F3C" + tempHash.get("9F3C").toString());//ref cur code
                    }

                    if (tempHash.containsKey("DF11")) {
                        profile += ("DF11" + tempHash.get("DF11").toString());
                    }

                    if (tempHash.containsKey("9F3D")) {
                        profile += ("9F3D" + tempHash.get("9F3D").toString());//ref cur exp
                    }

                    if (tempHash.containsKey("DF12")) {
                        profile += ("DF12" + tempHash.get("DF12").toString());
                    }

                    if (tempHash.containsKey("DF13")) {
                        profile += ("DF13" + tempHash.get("DF13").toString());
                    }

                    if (tempHash.containsKey("DF14")) {
                        profile += ("DF14" + tempHash.get("DF14").toString());
                    }

                    if (tempHash.containsKey("DF15")) {
                        profile += ("DF15" + tempHash.get("DF15").toString());
                    }

                    if (tempHash.containsKey("DF16")) {
                        profile += ("DF16" + tempHash.get("DF16").toString());
                    }

                    if (tempHash.containsKey("9F1B")) {
                        profile += ("9F1B" + tempHash.get("9F1B").toString());//floor limit
                    }

                    if (tempHash.containsKey("9F1D")) {
                        profile += ("9F1D" + tempHash.get("9F1D").toString());
                    }

                    if (tempHash.containsKey("DF17")) {
                        profile += ("DF17" + tempHash.get("DF17").toString());
                    }

                    if (tempHash.containsKey("DF18")) {
                        profile += ("DF18" + tempHash.get("DF18").toString());
                    }

                    if (tempHash.containsKey("DF19")) {
                        profile += ("DF19" + tempHash.get("DF19").toString());
                    }

                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2 + "";

                } else if (profileName.contains("CAPK") == true && profileName.substring(0, 6).equals("CAPKCL") == false) {
                    profileType = "03";

                    if (tempHash.containsKey("DF20")) {
                        profile += ("DF20" + tempHash.get("DF20").toString());
                    }

                    if (tempHash.containsKey("9F22")) {
                        profile += ("9F22" + tempHash.get("9F22").toString());//capkid
                    }

                    if (tempHash.containsKey("DF21")) {
                        profile += ("DF21" + tempHash.get("DF21").toString());
                    }

                    if (tempHash.containsKey("DF22")) {
                        profile += ("DF22" + tempHash.get("DF22").toString());
                    }

                    if (tempHash.containsKey("DF23")) {
                        profile += ("DF23" + tempHash.get("DF23").toString());
                    }

                    if (tempHash.containsKey("DF24")) {
                        profile += ("DF24" + tempHash.get("DF24").toString());

                    }

                    if (tempHash.containsKey("DF25")) {
                        profile += ("DF25" + tempHash.get("DF25").toString());
                    }

                    if (tempHash.containsKey("DF26")) {
                        profile += ("DF26" + tempHash.get("DF26").toString());
                    }

                    profile = profile.replaceAll("\\s+", "");
                    length = profile.length() / 2 + "";

                } else {
                    Log.i(TAG, "not contact profile");
                    isContact = false;
                }

                if (isContact) {
                    //EmvSetProfile
                    Log.i(TAG, "EmvSetProfile - " + profileName);

                    req.Clear();
                    // Frame layout: "59 4D 1E", the outer length, "42 43", the profile type, "00",
                    // the inner length, then the TLV data. The 6 covers "42 43", the type byte,
                    // "00" and the two-byte length. Example: a 20-byte profile gives the outer
                    // length "001a" and the inner length "0014".
                    req.AddData(Utility.hex2Byte("59 4D 1E " + convertDectoHex(Integer.parseInt(length) + 6) + "42 43" + profileType + "00 " + convertDectoHex(Integer.parseInt(length)) + profile));


                    exchangeVngCmd(req, 3000, false);
                }

            }

            //update contact config version
            setReaderContactVersion(getXacDevice(), xmlData.get(0).get("version").toString());
        }
    }

    private void UpdateEmvCtlsConfiguration(ArrayList<HashMap> xmlData) {
        // Contactless counterpart of UpdateConfiguration, with the same empty-list dialog and the
        // same threading rule. After one fixed opening command, each recognised profile is sent as
        // "51 52 1E", the length plus 3, a one-byte type, a two-byte length and the TLV data.
        // Unlike the contact path, tags with empty values are skipped.
        Log.i(TAG, "Update Ctls Configuration");

        if (xmlData.size() == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null && progress.isShowing()) {

                        progress.dismiss();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                        //set title and message
                        alertDialogBuilder
                                .setTitle("")
                                .setMessage("Configuration up-to-date")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        //show alert dialog
                        alertDialogBuilder.show();
                    }

                }
            });
        } else {

            HashMap tempHash = new HashMap();
            VngCmd req = new VngCmd();

            req.AddData(Utility.hex2Byte("51 52 1E 00 04 F2 00 01 00"));
            exchangeVngCmd(req, 3000, false);

            // A new empty profile string is created for each map, so tags from one profile never
            // carry into the next.
            for (int i = 0; i < xmlData.size(); i++) {
                String profile = "";
                tempHash = xmlData.get(i);

                String profileName = (String) tempHash.get("profileName");
                Log.i(TAG, "profileName: " + profileName);

                int length = 0;

                if (profileName.equalsIgnoreCase("EMVParameter")) {

                    if (tempHash.containsKey("9F1A") && tempHash.get("9F1A").toString().length() > 0) {
                        profile = profile + "9F1A" + tempHash.get("9F1A").toString();
                    }

                    if (tempHash.containsKey("5F2A") && tempHash.get("5F2A").toString().length() > 0) {
                        profile = profile + "5F2A" + tempHash.get("5F2A").toString();
                    }

                    if (tempHash.containsKey("5F36") && tempHash.get("5F36").toString().length() > 0) {
                        profile = profile + "5F36" + tempHash.get("5F36").toString();
                    }

                    if (tempHash.containsKey("9F41") && tempHash.get("9F41").toString().length() > 0) {
                        profile = profile + "9F41" + tempHash.get("9F41").toString();
                    }


                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2;
                    req.Clear();
                    // The 3 added to the length covers the type byte ("61" here) and the two-byte
                    // inner length. Example: 12 bytes of data give "000f", then "61", then "000c".
                    req.AddData(Utility.hex2Byte("51 52 1E" + convertDectoHex(Integer.parseInt(length + "") + 3) + "61" + convertDectoHex(Integer.parseInt(length + "")) + profile));
                    exchangeVngCmd(req, 3000, false);


                } else if (profileName.contains("BrandTerminalCap")) {

                    if (tempHash.containsKey("C0") && tempHash.get("C0").toString().length() > 0) {
                        profile = profile + "C0" + tempHash.get("C0").toString();
                    }

                    if (tempHash.containsKey("9F33") && tempHash.get("9F33").toString().length() > 0) {
                        profile = profile + "9F33" + tempHash.get("9F33").toString();
                    }

                    if (tempHash.containsKey("9F35") && tempHash.get("9F35").toString().length() > 0) {
                        profile = profile + "9F35" + tempHash.get("9F35").toString();
                    }

                    if (tempHash.containsKey("9F40") && tempHash.get("9F40").toString().length() > 0) {
                        profile = profile + "9F40" + tempHash.get("9F40").toString();
                    }

                    if (tempHash.containsKey("9F66") && tempHash.get("9F66").toString().length() > 0) {
                        profile = profile + "9F66" + tempHash.get("9F66").toString();
                    }

                    if (tempHash.containsKey("DF33") && tempHash.get("DF33").toString().length() > 0) {
                        profile = profile + "DF33" + tempHash.get("DF33").toString();
                    }

                    if (tempHash.containsKey("DF35") && tempHash.get("DF35").toString().length() > 0) {
                        profile = profile + "DF35" + tempHash.get("DF35").toString();
                    }

                    if (tempHash.containsKey("9F7E") && tempHash.get("9F7E").toString().length() > 0) {
                        profile = profile + "9F7E" + tempHash.get("9F7E").toString();
                    }

                    if (tempHash.containsKey("DF1A") && tempHash.get("DF1A").toString().length() > 0) {
                        profile = profile + "DF1A" + tempHash.get("DF1A").toString();
                    }


                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("51 52 1E" + convertDectoHex(Integer.parseInt(length + "") + 3) + "63" + convertDectoHex(Integer.parseInt(length + "")) + profile));
                    exchangeVngCmd(req, 3000, false);


                } else if (profileName.contains("BrandAppParam")) {

                    if (tempHash.containsKey("C0") && tempHash.get("C0").toString().length() > 0) {
                        profile = profile + "C0" + tempHash.get("C0").toString();
                    }

                    if (tempHash.containsKey("DF08") && tempHash.get("DF08").toString().length() > 0) {
                        profile = profile + "DF08" + tempHash.get("DF08").toString();
                    }

                    if (tempHash.containsKey("DF09") && tempHash.get("DF09").toString().length() > 0) {
                        profile = profile + "DF09" + tempHash.get("DF09").toString();
                    }


                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("51 52 1E" + convertDectoHex(Integer.parseInt(length + "") + 3) + "21" + convertDectoHex(Integer.parseInt(length + "")) + profile));
                    exchangeVngCmd(req, 3000, false);


                } else if (profileName.contains("AppParam") && profileName.substring(0, 8).equalsIgnoreCase("AppParam")) {

                    if (tempHash.containsKey("C0") && tempHash.get("C0").toString().length() > 0) {
                        profile = profile + "C0" + tempHash.get("C0").toString();
                    }

                    if (tempHash.containsKey("DF0B") && tempHash.get("DF0B").toString().length() > 0) {
                        profile = profile + "DF0B" + tempHash.get("DF0B").toString();
                    }

                    if (tempHash.containsKey("DF0C") && tempHash.get("DF0C").toString().length() > 0) {
                        profile = profile + "DF0C" + tempHash.get("DF0C").toString();
                    }

                    if (tempHash.containsKey("DF19") && tempHash.get("DF19").toString().length() > 0) {
                        profile = profile + "DF19" + tempHash.get("DF19").toString();
                    }

                    if (tempHash.containsKey("DF0D") && tempHash.get("DF0D").toString().length() > 0) {
                        profile = profile + "DF0D" + tempHash.get("DF0D").toString();
                    }

                    if (tempHash.containsKey("DF0E") && tempHash.get("DF0E").toString().length() > 0) {
                        profile = profile + "DF0E" + tempHash.get("DF0E").toString();
                    }

                    if (tempHash.containsKey("DF0F") && tempHash.get("DF0F").toString().length() > 0) {
                        profile = profile + "DF0F" + tempHash.get("DF0F").toString();
                    }

                    if (tempHash.containsKey("DF10") && tempHash.get("DF10").toString().length() > 0) {
                        profile = profile + "DF10" + tempHash.get("DF10").toString();
                    }

                    if (tempHash.containsKey("DF11") && tempHash.get("DF11").toString().length() > 0) {
                        profile = profile + "DF11" + tempHash.get("DF11").toString();
                    }

                    if (tempHash.containsKey("DF12") && tempHash.get("DF12").toString().length() > 0) {
                        profile = profile + "DF12" + tempHash.get("DF12").toString();
                    }

                    if (tempHash.containsKey("9F06") && tempHash.get("9F06").toString().length() > 0) {
                        profile = profile + "9F06" + tempHash.get("9F06").toString();
                    }


                    if (tempHash.containsKey("50") && tempHash.get("50").toString().length() > 0) {
                        profile = profile + "50" + tempHash.get("50").toString();
                    }

                    if (tempHash.containsKey("9F09") && tempHash.get("9F09").toString().length() > 0) {
                        profile = profile + "9F09" + tempHash.get("9F09").toString();
                    }

                    if (tempHash.containsKey("9F15") && tempHash.get("9F15").toString().length() > 0) {
                        profile = profile + "9F15" + tempHash.get("9F15").toString();
                    }

                    if (tempHash.containsKey("9F6D") && tempHash.get("9F6D").toString().length() > 0) {
                        profile = profile + "9F6D" + tempHash.get("9F6D").toString();
                    }

                    if (tempHash.containsKey("9F1D") && tempHash.get("9F1D").toString().length() > 0) {
                        profile = profile + "9F1D" + tempHash.get("9F1D").toString();
                    }

                    if (tempHash.containsKey("DF13") && tempHash.get("DF13").toString().length() > 0) {
                        profile = profile + "DF13" + tempHash.get("DF13").toString();
                    }

                    if (tempHash.containsKey("DF22") && tempHash.get("DF22").toString().length() > 0) {
                        profile = profile + "DF22" + tempHash.get("DF22").toString();
                    }

                    if (tempHash.containsKey("DF26") && tempHash.get("DF26").toString().length() > 0) {
                        profile = profile + "DF26" + tempHash.get("DF26").toString();
                    }


                    if (tempHash.containsKey("9F1B") && tempHash.get("9F1B").toString().length() > 0) {
                        profile = profile + "9F1B" + tempHash.get("9F1B").toString();
                    }

                    if (tempHash.containsKey("9F7E") && tempHash.get("9F7E").toString().length() > 0) {
                        profile = profile + "9F7E" + tempHash.get("9F7E").toString();
                    }

                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("51 52 1E" + convertDectoHex(Integer.parseInt(length + "") + 3) + "42" + convertDectoHex(Integer.parseInt(length + "")) + profile));
                    exchangeVngCmd(req, 3000, false);
                } else if (profileName.contains("CAPKCL")) {

                    if (tempHash.containsKey("DF01") && tempHash.get("DF01").toString().length() > 0) {
                        profile = profile + "DF01" + tempHash.get("DF01").toString();
                    }

                    if (tempHash.containsKey("DF02") && tempHash.get("DF02").toString().length() > 0) {
                        profile = profile + "DF02" + tempHash.get("DF02").toString();
                    }

                    if (tempHash.containsKey("DF03") && tempHash.get("DF03").toString().length() > 0) {
                        profile = profile + "DF03" + tempHash.get("DF03").toString();
                    }

                    if (tempHash.containsKey("DF04") && tempHash.get("DF04").toString().length() > 0) {
                        profile = profile + "DF04" + tempHash.get("DF04").toString();
                    }

                    if (tempHash.containsKey("DF05") && tempHash.get("DF05").toString().length() > 0) {
                        profile = profile + "DF05" + tempHash.get("DF05").toString();
                    }

                    if (tempHash.containsKey("DF06") && tempHash.get("DF06").toString().length() > 0) {
                        profile = profile + "DF06" + tempHash.get("DF06").toString();
                    }

                    profile = profile.replaceAll("\\s+", "");

                    length = profile.length() / 2;
                    req.Clear();
                    req.AddData(Utility.hex2Byte("51 52 1E" + convertDectoHex(Integer.parseInt(length + "") + 3) + "12" + convertDectoHex(Integer.parseInt(length + "")) + profile));
                    exchangeVngCmd(req, 3000, false);

                } else {
                    Log.i(TAG, "not contactless profile");
                }


            }


            // Stored with the "contactless" suffix next to the contact version, in the same "xac"
            // preferences file.
            setReaderContactlessVersion(getXacDevice(), xmlData.get(0).get("version").toString());

        }
    }

    /**
     * Returns lowercase hex, left-padded with zeros to four digits. Example: 10 gives "000a" and
     * 300 gives "012c". Values above 65535 come back with more than four digits unpadded, and
     * negative values give eight digits.
     */
    public String convertDectoHex(int dec) {
        String hex = Integer.toHexString(dec);
        while (hex.length() < 4) {
            hex = "0" + hex;
        }

        return hex;
    }

    /**
     * Clears dataSync so that an earlier reply cannot satisfy this request, sends the frame, and
     * blocks for up to the timeout waiting for dispatchMessages to feed a reply. Replies arrive
     * through btHandler on the main thread, so calling this from the main thread would block the
     * delivery it waits for. Returns null on a send error or a timeout. dumpData is not read.
     */
    private VngCmd exchangeVngCmd(VngCmd req, int timeout, boolean dumpData) {
        VngCmd response = null;
        byte[] rData = null;
        byte[] bData = null;
        int ret = 0;

        //product hex command
        bData = req.BuildCmdBuffer(false);

        //send to payment device
        dataSync.clear();
        // Requires a non-null shared Connection. A nonzero result counts as a send failure.
        ret = mConnection.sendData(bData, bData.length);


        if (ret != 0) {
            Log.i(TAG, "Pinpad settings Send Error: " + ret);
            // On a send failure the progress dialog is dismissed, so progress must already exist,
            // and the screen is reset to disconnected.
            progress.dismiss();
            refreshUI();
        } else {

            String sndStr = "[SND] " + Utility.byte2hex(bData);
            Log.i(TAG, sndStr);

            //return value from payment device
            rData = dataSync.waitData(timeout);

            if (rData != null) {
                response = new VngCmd();
                response.AddData(rData);
            } else {
                Log.i(TAG, "Command No Response");
            }
        }

        return response;
    }

    public void AddBtDevices() {

        //set the device list to the spinner
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (btDeviceList != null) {
                    ArrayList<String> arrayList = null;

                    // The two creation branches are identical: both create a new Connection, store
                    // it in Util.connection and mConnection, and attach this activity's context
                    // and btHandler.
                    if (Util.connection == null) { //shared connection is null
                        // The new Connection goes into Util.connection and mConnection.
                        Util.connection = new Connection(context, new android.os.Handler());
                        mConnection = Util.connection;
                        Util.connection.setMasterContext(context);
                        Util.connection.setHandler(btHandler);
                        Util.connection.setContext(PinPadSettings.this);
                        arrayList = Util.connection.findPairDeviceList();

                    } else if (mConnection == null) { //connection is null
                        Util.connection = new Connection(context, new android.os.Handler());
                        mConnection = Util.connection;
                        Util.connection.setMasterContext(context);
                        Util.connection.setHandler(btHandler);
                        Util.connection.setContext(PinPadSettings.this);
                        arrayList = Util.connection.findPairDeviceList();

                    } else {  //connection is not null
                        arrayList = mConnection.findPairDeviceList();
                    }

                    // An empty paired list leaves the spinner's current adapter and selection
                    // unchanged.
                    if (arrayList.size() != 0) {
                        arrayAdapter = new ArrayAdapter<String>(PinPadSettings.this, android.R.layout.simple_spinner_item, arrayList);
                        btDeviceList.setAdapter(arrayAdapter);

                        Log.i(TAG, "XAC Device: " + getXacDevice());

                        String savedDevice = "";
                        // select the previously selected device
                        if (Util.isMP200) {
                            savedDevice = getMP200Device();
                        } else {
                            savedDevice = getXacDevice();
                        }

                        ArrayAdapter myAdap = (ArrayAdapter) btDeviceList.getAdapter();

                        if (savedDevice.length() > 0) {
                            // getPosition returns -1 when the saved name is no longer among the
                            // paired devices.
                            int spinnerPosition = myAdap.getPosition(savedDevice);
                            btDeviceList.setSelection(spinnerPosition);
                        } else {

                            // Adds the empty entry to the list just shown, so that a reader type
                            // with no stored device displays a blank selection.
                            arrayAdapter.add("");

                            btDeviceList.setAdapter(arrayAdapter);

                            int spinnerPosition = myAdap.getPosition("");
                            btDeviceList.setSelection(spinnerPosition);
                        }


                        // When nothing was stored, this writes "" back, because the blank entry is
                        // now selected.
                        if (btDeviceList.getSelectedItem() != null) {
                            if (!btDeviceList.getSelectedItem().toString().startsWith("MP200")) {
                                // set the spinner selected item to be the default item
                                setXacDevice(btDeviceList.getSelectedItem().toString());
                            }
                        }


                    }

                }

            }
        }));
    }

    @Override
    public void onResume() {
        Log.i("WTF3", "WTF3");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Routes data and bypass messages into dataSync so that a waiting exchangeVngCmd can return. A
     * send error hands null to dataSync, and the other message types are only logged.
     */
    private void dispatchMessages(Message msg) {
        if (msg.what == Connection.MESSAGE_TOAST) {
            Log.i(TAG, (String) msg.obj);

        } else if (msg.what == Connection.MESSAGE_BT_SERVICE) {
            Log.i(TAG, (String) msg.obj);

        } else if (msg.what == Connection.MESSAGE_BT_DATA) {
            byte[] bRsp = (byte[]) msg.obj;
            dataSync.dataIn(bRsp);
        } else if (msg.what == Connection.MESSAGE_BT_BY_PASS) {

            byte[] bRsp = (byte[]) msg.obj;
            dataSync.dataIn(bRsp);
        } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
            Log.i(TAG, (String) msg.obj);
            dataSync.dataIn(null);

        }
    }


    /**
     * Runs on the thread that posted the event, which PostData starts, so every screen change goes
     * through runOnUiThread. The first two characters select the reply type; the fields after them
     * are read in order with fixed widths.
     */
    private void checkResp(byte[] emvByte) {

        Log.i("", "checkresp");
        VngCmd rsp = new VngCmd();
        rsp.AddData(emvByte);
        String cmd = rsp.ParseString(2);

        if (rsp != null) {
            if (cmd.equals("R0")) {
                // The R0 reply is read in order as 16 characters of model, 8 of firmware, 8 of
                // build, 16 of serial and 4 of CID.
                final String model = rsp.ParseString(16);
                final String fwVersion = rsp.ParseString(8);
                final String buildNum = rsp.ParseString(8);
                final String serialNum = rsp.ParseString(16);
                final String cid = rsp.ParseString(4);


                Log.i(TAG, "Model: " + model);
                Log.i(TAG, "FW Version: " + fwVersion);
                Log.i(TAG, "Build#: " + buildNum);
                Log.i(TAG, "SN: " + serialNum);
                Log.i(TAG, "CID: " + cid);
                // The serial number is stored without leading zeros. EmvConfigDownloadTask later
                // reads it with getSerialNumber for the configuration URL.
                setSerialNumber(serialNum.replaceFirst("^0+", ""));

                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed model string is shown; the parsed model is only logged.
                        txtDeviceModel.setText("xCE-25");
                        txtFirmwareVer.setText(fwVersion);
                        txtBuildNo.setText(buildNum);
                        txtSerialNo.setText(serialNum.replaceFirst("^0+", ""));
                        txtCid.setText(cid);


                        if (progress != null) {
                            progress.dismiss();
                        }
                    }
                }));
            } else if (cmd.equals("DI")) {
                // One character selects the DI subtype, and "8" means battery. The next character
                // is read and dropped, and the three characters after it are the zero-padded
                // level.
                if (rsp.ParseString(1).equals("8")) { // battery
                    rsp.ParseString(1);
                    final String batteryLevel = rsp.ParseString(3);
                    Log.i(TAG, "Battery Capacity: " + batteryLevel + "%");

                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {

                            txtPinpadStatus.setText("Device is connected");
                            txtPercentage.setText(batteryLevel.replaceFirst("^0+(?!$)", "") + "%");
                            Log.i("", "Capacity: " + batteryLevel);

                            // Only the exact values 100, 080, 060, 040 and 020 change the image.
                            // Other levels update the percentage text but keep the previous image.
                            if (batteryLevel.equals("100"))
                                imgBatteryLevel.setImageResource(R.drawable.bat_full);
                            else if (batteryLevel.equals("080"))
                                imgBatteryLevel.setImageResource(R.drawable.bat_80);
                            else if (batteryLevel.equals("060"))
                                imgBatteryLevel.setImageResource(R.drawable.bat_60);
                            else if (batteryLevel.equals("040"))
                                imgBatteryLevel.setImageResource(R.drawable.bat_40);
                            else if (batteryLevel.equals("020"))
                                imgBatteryLevel.setImageResource(R.drawable.bat_low);
                        }
                    }));


                }
            } else if (cmd.equals("KM")) {
                // A "40" status means the remainder is the full KSN. ksn and deviceName must be
                // set before the download task starts, because its doInBackground reads both.
                if (rsp.ParseString(2).equalsIgnoreCase("40")) {
                    fullKsn = rsp.ParseString();
                    ksn = GetKSN(fullKsn);
                    setXacKsn(ksn);

                    deviceName = btDeviceList.getSelectedItem().toString();

                    EmvConfigDownloadTask downloadEMV = new EmvConfigDownloadTask();
                    downloadEMV.execute("");
                } else {
                    // Only the "5A" key index reports a failed KSN reply to the user. With "59"
                    // this branch does nothing.
                    if (keyIndex.equals("5A")) {

                        if (progress != null && progress.isShowing()) {

                            progress.dismiss();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Reader misbehave.\nKindly restart the reader.", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });

                    }
                }


            }
        }
    }

    /**
     * Drops the last six characters. Example: a 20-character raw KSN becomes its first 14
     * characters. Input shorter than six characters makes substring throw.
     */
    public String GetKSN(String rawKsn) {
        String ksnCut = "";
        Log.i(TAG, "KSN raw: " + rawKsn);
        ksnCut = rawKsn.substring(0, rawKsn.length() - 6);
        Log.i(TAG, "KSN cut off: " + ksnCut);
        return ksnCut;
    }

    public void setSerialNumber(String serialNo) {
        // Kept in its own preferences file. apply writes to disk asynchronously, but later reads
        // in this process see the new value.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac_serialNO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("serialNo", serialNo);
        editor.apply();
    }

    public String getSerialNumber() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac_serialNO", Context.MODE_PRIVATE);
        return pref.getString("serialNo", "");
    }

    public void setXacDevice(String device) {
        // The "xac" preferences file holds the default device under "device" and per-reader
        // configuration versions under reader name plus "contact" or "contactless".
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("device", device);
        editor.apply();
    }

    public String getXacDevice() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        return pref.getString("device", "");
    }

    public void setXacKsn(String ksn) {
        // An empty KSN is written when a device is saved through the edit button; checkResp writes
        // the real value after a KM reply.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ksn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ksn", ksn);
        editor.apply();
    }

    public void setMP200Ksn(String ksn) {
        // Holds the MP200 serial number, which MP200GetDeviceInfo stores here as the KSN.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MP200_KSN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("KSN", ksn);
        editor.apply();
    }

    public void setMP200Device(String device) {
        // An empty string means no MP200 is chosen. onStart and the refresh menu then skip
        // connecting.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("mp200", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("device", device);
        editor.apply();
    }

    public String getMP200Device() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("mp200", Context.MODE_PRIVATE);
        return pref.getString("device", "");
    }

    public String getXacKsn() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ksn", Context.MODE_PRIVATE);
        return pref.getString("ksn", "");
    }


    private void setReaderContactVersion(String reader, String version) {

        version = version.replaceAll("\\s+", "");
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(reader + "contact", version);
        editor.apply();
    }

    private void setReaderContactlessVersion(String reader, String version) {

        version = version.replaceAll("\\s+", "");
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(reader + "contactless", version);
        editor.apply();
    }

    public String getReaderContactVersion(String reader) {
        // Under Util.isProduction this returns "0" without reading the stored value. Otherwise it
        // returns the stored contact version, or "0" when none is stored.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);

        if (Util.isProduction)
            return "0";
        else
            return pref.getString(reader + "contact", "0");
    }

    public String getReaderContactlessVersion(String reader) {
        // The opposite of the contact getter: the stored value is read only under
        // Util.isProduction, and otherwise "0" is returned.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("xac", Context.MODE_PRIVATE);

        if (Util.isProduction)
            return pref.getString(reader + "contactless", "0");
        else
            return "0";
    }


    public void refreshUI() {
        // Runs through runOnUiThread, so worker threads such as the one in exchangeVngCmd can call
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgBatteryLevel.setImageResource(R.drawable.bat_loading);
                txtDeviceModel.setText("");
                txtFirmwareVer.setText("");
                txtBuildNo.setText("");
                txtSerialNo.setText("");
                txtCid.setText("");
                txtPinpadStatus.setText("Device is disconnected");
                txtPercentage.setText("");
            }
        });
    }

    public void PostData(final byte[] bRsp) {
        // Posts from a new thread. onEvent is delivered on the posting thread, so checkResp runs
        // off the main thread rather than on btHandler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PinPadEvent(bRsp));
            }
        }).start();
    }

    /**
     * EventBus finds this subscriber method by its onEvent name and its PinPadEvent parameter.
     */
    public void onEvent(final PinPadEvent event) {
        checkResp(event.emvData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pinpad_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
            case R.id.action_refresh:
                if (Util.isMP200) {
                    if (Util.isMP200Connected) {
                        AddBtDevices();

                        //get kernel app details
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                MP200GetDeviceInfo();
                            }
                        });
                    } else {

                        // btDeviceList is assigned in onCreate before the menu can exist, so in
                        // practice the else branch retries the MP200 connection.
                        if (btDeviceList == null) {
                            Toast toast = Toast.makeText(this, "Device not connected", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            new ConnectMP200Test().execute();
                        }
                    }

                } else {
                    bluetoothChecking(false);
                }
                break;
        }
        return true;
    }

    private class ConnectMP200 extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            // before executing doInBackground()
            super.onPreExecute();

            progress = new ProgressDialog(PinPadSettings.this);
            progress.setMessage("Setting up device info...");
            progress.setCancelable(true);
            progress.show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (!Util.isMP200Connected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (progress != null) {
                                    progress.dismiss();
                                }

                                if (mAlertDialogBuilder != null) {
                                    mAlertDialogBuilder = null;
                                }

                                mAlertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                                mAlertDialogBuilder
                                        .setTitle("Warning")
                                        .setMessage("Failed to connect to " + getMP200Device() + ".\nKindly follow the sequence as below:\n1. Forget reader from your device.\n2. Restart reader.\n3. Re-connect the reader.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                mAlertDialogBuilder.show();
                            }
                        });

                    }

                }
            }, 10000);
        }

        @Override
        protected Void doInBackground(Void... params) {
            //is connected return 0, so sink to 1
            int ret = 1;

            if (Util.castlesAPI != null) {
                Util.castlesAPI = new CastlesClass();
            }
            // Connects to the stored MP200 name, so setMP200Device must have run first; the edit
            // handler does this before executing the task.
            ret = Util.castlesAPI.ctpConnectBluetoothDevice(getMP200Device());

            if (ret == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                Log.e("MP200", "Connected");
                Util.isMP200Connected = true;
                // Success reads the device info on this background thread, which
                // MP200GetDeviceInfo needs. Setting Util.isMP200Connected first stops the
                // 10-second warning from appearing.
                MP200GetDeviceInfo();
            } else {
                Log.e("MP200", "Connect FAILED");
            }

            return null;
        }
    }

    private class ConnectMP200Test extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            // before executing doInBackground()
            super.onPreExecute();

            progress = new ProgressDialog(PinPadSettings.this);
            progress.setMessage("Setting up device info...");
            progress.setCancelable(true);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //is connected return 0, so sink to 1
            int ret = 1;

            Util.castlesAPI = new CastlesClass();
            Util.isMP200Found = true;
            ret = Util.castlesAPI.ctpConnectBluetoothDevice(getMP200Device());

            if (ret == ErrorClass.ErrorCode.SUCCESS.ordinal()) {
                Log.e("MP200", "Connected");
                Util.isMP200Connected = true;
            } else {
                Log.e("MP200", "Connect FAILED with Code = " + ret);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progress != null) {
                progress.dismiss();
            }

            // Success refreshes the spinner and reads the device info on the AsyncTask executor.
            // Failure shows a warning whose OK button closes the activity.
            if (Util.isMP200Connected) {
                AddBtDevices();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MP200GetDeviceInfo();
                    }
                });
            } else {
                if (mAlertDialogBuilder != null) {
                    mAlertDialogBuilder = null;
                }

                mAlertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                mAlertDialogBuilder
                        .setTitle("Warning")
                        .setMessage("Failed to connect to " + getMP200Device() + ".\nPlease restart your device and try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, close
                                // current activity
                                finish();
                            }
                        });

                mAlertDialogBuilder.show();
            }
        }
    }

    /**
     * Carries one raw reader reply through EventBus from PostData to onEvent. It keeps the array
     * it was given.
     */
    public static class PinPadEvent {

        public byte[] emvData;

        public PinPadEvent(byte[] emvData) {
            this.emvData = emvData;
        }

    }

    private class EmvConfigDownloadTask extends AsyncTask<String, Void, Void> {
        /**
         * Resolves the configuration path for this reader, then downloads and pushes the contact
         * and contactless configuration. All of this runs in doInBackground, because the update
         * methods block on reader exchanges. onPostExecute reports the result only if the progress
         * dialog is still showing.
         */
        private boolean isValidReader = true;

        @Override
        protected Void doInBackground(String... urlString) {

            String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.emvConfigValidateURL);
            // Uses the first stored merchant record, so at least one must exist.
            Merchant merchantObj = new Merchant(getApplicationContext()).getMerchantData().get(0);
            // The path depends on the terminal id, the KSN parsed from the KM reply, and the
            // serial number stored from the R0 reply. Both replies must have arrived before this
            // task runs.
            String urlPath = WebServiceManager.getEMVConfigPath(url, merchantObj.getTerminalId(), ksn, getSerialNumber());

            // Outside production, an empty path is replaced by a fixed fallback path.
            if (urlPath.equals("") && !Util.isProduction) {
                urlPath = "https://config.example/emvconfigDL/9/19/";
            }
            Log.i(TAG, "url: " + urlPath);


            if (urlPath != null && !urlPath.isEmpty() == true) {

                // Set true whenever a path exists, even if the downloads later return nothing.
                isValidReader = true;

                //contact
                ArrayList<HashMap> contactData = WebServiceManager.downloadEmvConfig(getReaderContactVersion(getXacDevice()), urlPath);
                // The stored contact version is passed to the download, and an empty result makes
                // UpdateConfiguration show "Configuration up-to-date".
                UpdateConfiguration(contactData);


                // Readers whose saved name contains "E25M" receive only the contact configuration.
                if (!deviceName.contains("E25M")) {
                    //contactless
                    ArrayList<HashMap> ctlsData = WebServiceManager.downloadEmvCtlsConfig(getReaderContactlessVersion(getXacDevice()), urlPath);
                    UpdateEmvCtlsConfiguration(ctlsData);
                }

            } else {

                // An empty path makes onPostExecute show the invalid-reader dialog.
                isValidReader = false;

            }

            return null;
        }


        @Override
        protected void onPostExecute(Void arg0) {

            if (progress != null && progress.isShowing()) {

                progress.dismiss();

                // Success also sets Util.readerUpdateNeeded to false. The invalid-reader case
                // leaves that flag unchanged.
                if (isValidReader) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                    //set title and message
                    alertDialogBuilder
                            .setTitle("")
                            .setMessage("Configuration successfully update")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    //show alert dialog
                    alertDialogBuilder.show();
                    Util.readerUpdateNeeded = false;

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PinPadSettings.this);
                    //set title and message
                    alertDialogBuilder
                            .setTitle("")
                            .setMessage("Invalid reader found.\nKindly use a valid reader.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    //show alert dialog
                    alertDialogBuilder.show();
                }

            }
        }

    }


}

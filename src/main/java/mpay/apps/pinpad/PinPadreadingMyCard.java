/*
 * Reads a set of text fields from a card inserted in a Bluetooth PIN pad and shows them in a
 * fragment. The scan button sends fixed command bytes on a worker thread, and the device's replies
 * arrive at btHandler. A reply starting 51 53 44 makes it run scanIC, which sends a fixed sequence
 * of read commands. Each reply starting 51 53 46 is sorted by the length of its hex text, decoded
 * and kept in a field until the address reply puts everything on screen. exchangeVngCmd pairs each
 * send with a wait on the shared DataSync, which dispatchMessages feeds from btHandler.
 */
package mpay.apps.pinpad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mpay.apps.bluetooth.Connection;
import mpay.apps.gui.MasterFragment;
import mpay.apps.helper.DataSync;
import mpay.apps.helper.Utility;
import mpay.apps.helper.VngCmd;
import mpay.apps.mpayconnect.R;
import mpay.apps.util.Util;

public class PinPadreadingMyCard extends MasterFragment {
    /**
     * Holds the last instance built by newInstance; it is static, so it outlives the view.
     */
    private static PinPadreadingMyCard mFragment;
    /**
     * Shares the connection object held in Util.connection. onCreateView installs this fragment's
     * handler on it, so device replies are routed here.
     */
    private static Connection mConnection  = Util.connection;
    /**
     * A single static rendezvous between the thread that sends a command and btHandler, which
     * receives the reply. Because it is static, every instance of this fragment uses the same one.
     */
    private static DataSync dataSync = new DataSync();
    private static final String TAG = PinPadSettings.class.getName();
    ArrayAdapter<String> arrayAdapter;
    private Spinner btDeviceList;
    /**
     * Decoded card values, written one by one by btHandler as each reply arrives and read back all
     * at once when the address reply completes the set.
     */
    protected String icAddress,icNumber,icName,icRace,icAddress2,icPostcode,icReligion,icGender;
    private TextView txticName,txticRace,txticAddress,txticReligion,txticNumber,txticAddress2;
    private TextView txticGender;
    private ProgressDialog progress;
    private Button scanIc;
    boolean isConnected;
    /**
     * Builds a new fragment and stores it in mFragment before returning it.
     */
    public static Fragment newInstance(String text) {
        mFragment = new PinPadreadingMyCard();
        return mFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {

        // Runs before any command is sent, so that every reply from the device reaches btHandler
        // and from there the DataSync.
        mConnection.setHandler(btHandler);
        mConnection.setContext(getActivity());
        View v = inflater.inflate(R.layout.pinpadread_iccard,null);
        txticName   = (TextView)v.findViewById(R.id.icName);
        txticNumber = (TextView)v.findViewById(R.id.icNumber);
        txticRace   = (TextView)v.findViewById(R.id.icRace);
        txticReligion=(TextView)v.findViewById(R.id.icReligion);
        txticAddress = (TextView)v.findViewById(R.id.icAddress);
        txticGender  = (TextView)v.findViewById(R.id.icGender);
        txticAddress2= (TextView)v.findViewById(R.id.icAddress2);
        scanIc   = (Button)v.findViewById(R.id.btnCardScan);

        // onCreateView runs on the UI thread, so this runnable executes at once. The button
        // therefore starts disabled and stays so until bluetoothChecking enables it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Jordan","Fragment Closing Button");
                if(!isConnected){
                    Log.i("Jordan","Fragment Closing Button !!!!!@#!@$");
                    scanIc.setEnabled(false);
                }


            }
        });


        // Does its work on a worker thread; the button is enabled and the delayed info request is
        // posted only after that thread finishes listing devices.
        bluetoothChecking();

        scanIc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by the user. It is dismissed by btHandler when
                // the card-inserted reply arrives, when the timeout reply arrives, or after the
                // address has been shown.
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Insert IC");
                progress.setCancelable(false);

                progress.show();
                // Waiting on a reply blocks for up to 3000 ms per command, so the exchange runs
                // off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        VngCmd req = new VngCmd();
                        // Clears the saved device name in the "xac" preferences before commands
                        // are sent.
                        setXacDevice("");
                        req.Clear();
                        req.AddData(Utility.hex2Byte("44 50 30 1A 1C 49 4e 53 45 52 54 20 49 43 20 43 41 52 44"));
                        // The second command is only sent after this one's reply arrives or its
                        // 3000 ms wait runs out, because exchangeVngCmd blocks until then.
                        exchangeVngCmd(req,3000,false);

                        Log.i("AR","Insert IC");
                        req.Clear();
                        req.AddData(Utility.hex2Byte("41 52 1e 00 04 00 01 00 0f"));
                        exchangeVngCmd(req, 3000, false);
                    }
                }).start();

            }
        });
        return v;


    }

    /**
     * Sends the read commands strictly in sequence, each one waiting for its reply before the next
     * is sent. Replies are parsed in btHandler, not here. The address group is sent last, and
     * btHandler treats the address reply as the signal that all fields are ready, so it must stay
     * at the end of the sequence.
     */
    private void scanIC() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                VngCmd req = new VngCmd();
                setXacDevice("");
                req.Clear();
                // These first five commands run before the first labelled group. The first group
                // of three after them has the same form as the number-length match in btHandler.
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0f 00 A4 04 00 0A A0 00 00 00 74 4A 50 4E 00 10"));
                exchangeVngCmd(req,3000,false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 00 C0 00 00 05"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 0D 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 01 00 01 00 10 01 0D 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 0D"));
                exchangeVngCmd(req, 3000, false);

                //get name
                Log.i("ICReading","Name");
                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 28 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 01 00 01 00 E9 00 28 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 28"));
                exchangeVngCmd(req, 3000, false);

                //get race
                Log.i("ICReading","Race");
                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 19 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 01 00 01 00 5A 01 19 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 19"));
                exchangeVngCmd(req, 3000, false);

                //get Gender
                Log.i("ICReading","Gender");
                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 01 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 01 00 01 00 1E 01 01 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 01"));
                exchangeVngCmd(req, 3000, false);

                //get Religion
                Log.i("ICReading","Religion");
                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 0B 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 01 00 01 00 73 01 0B 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 0B"));
                exchangeVngCmd(req, 3000, false);
                //Address
                Log.i("ICReading","Addrress");

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0a C8 32 00 00 05 08 00 00 94 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 0d CC 00 00 00 08 04 00 01 00 03 00 94 00"));
                exchangeVngCmd(req, 3000, false);

                req.Clear();
                // The length byte 0x94 here matches the second-to-last byte of the group's first
                // command.
                req.AddData(Utility.hex2Byte("51 53 45 1E 00 05 CC 06 00 00 94"));//total length = 0x94
                exchangeVngCmd(req, 3000, false);



            }
        }).start();
    }

    /**
     * Returns the reply wrapped in a new VngCmd, or null if sending failed or no data arrived
     * within timeout milliseconds.
     */
    private VngCmd exchangeVngCmd(VngCmd req, int timeout, boolean dumpData) {
        byte[] rData;
        String sndStr = "";
        VngCmd response = null;

        byte[] bData = req.BuildCmdBuffer(false);
        // Clearing before the send keeps a late reply to an earlier command from being taken as
        // the answer to this one.
        dataSync.clear();
        int ret = mConnection.sendData(bData, bData.length);

        if (ret != 0) {
            // Send error
            sndStr = "Pinpad settings Send Error: " + ret;
            Log.i(TAG, sndStr);
        } else {
            // Sent ok
            sndStr = "[SND] " + Utility.byte2hex(bData);
            Log.i(TAG, sndStr);

            // Blocks this worker thread until dispatchMessages hands the reply bytes to dataSync,
            // or until the timeout expires.
            rData = dataSync.waitData(timeout);
            if (rData != null) {
                response = new VngCmd();
                response.AddData(rData);
            }
        }

        return response;
    }

    /**
     * Creates a Connection only when the shared one is null; otherwise it reuses the one from
     * Util.connection.
     */
    private void bluetoothChecking(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mConnection == null) {
                    mConnection = new Connection(getActivity(), btHandler);
                }

                AddBtDevices();
                isConnected = false;
                isConnected = true;
                // Back on the UI thread, GetInfo is scheduled 2000 ms later and the scan button is
                // enabled. The Handler created here is bound to the UI thread's looper.
                getActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                GetInfo();
                            }
                        }, 2000);
                        scanIc.setEnabled(true);

                    }
                }));

            }
        }).start();
    }
    /**
     * Saves the name under key "device" in private preferences named "xac". apply() writes
     * asynchronously, so it does not block the calling thread.
     */
    public void setXacDevice(String device){

        SharedPreferences pref = getActivity().getSharedPreferences("xac", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("device", device);
        editor.apply();
    }

    /**
     * Does nothing unless btDeviceList is set, and also returns early if there are no paired
     * devices.
     */
    public void AddBtDevices() {
        getActivity().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (btDeviceList != null) {
                    ArrayList<String> arrayList = mConnection.findPairDeviceList();
                    if (arrayList.size() == 0) {
                        return;
                    }

                    arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arrayList);
                    btDeviceList.setAdapter(arrayAdapter);

                    int spinnerPosition;

                    Log.i(TAG, "XAC Device: " + getXacDevice());
                    String savedXacDevice = getXacDevice();

                    ArrayAdapter myAdap = (ArrayAdapter) btDeviceList.getAdapter();


                    // If a name was saved, the spinner selects it. Otherwise an empty entry is
                    // appended and selected, so the spinner always has a selection to persist
                    // below.
                    if (savedXacDevice.length() > 0) {
                        spinnerPosition = myAdap.getPosition(savedXacDevice);
                        btDeviceList.setSelection(spinnerPosition);
                    } else {
                        arrayAdapter.add("");
                        btDeviceList.setAdapter(arrayAdapter);
                        spinnerPosition = myAdap.getPosition("");
                        btDeviceList.setSelection(spinnerPosition);
                    }

                    if (btDeviceList.getSelectedItem() != null) {
                        // Writes the current selection back to preferences, so an empty entry
                        // selected here stores an empty name.
                        setXacDevice(btDeviceList.getSelectedItem().toString());
                    }
                }
            }
        }));
    }

    public String getXacDevice(){
        SharedPreferences pref = getActivity().getSharedPreferences("xac", Context.MODE_PRIVATE);
        return pref.getString("device", "");
    }

    /**
     * Reads two hex digits at a time and appends each pair as one char, so "4142" gives "AB". If
     * the length is odd, the final digit is ignored, because the loop stops at length minus one.
     * Any non-hex pair throws NumberFormatException.
     */
    public String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();



        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
            // temp collects the decimal values of each pair but is not part of the result.
            temp.append(decimal);
        }




        return sb.toString();
    }

    /**
     * Routes reply bytes, either normal data or bypass data, into dataSync, which releases the
     * thread waiting in exchangeVngCmd.
     */
    private void dispatchMessages(Message msg) {
        if (msg.what == Connection.MESSAGE_STATE_CHANGE) {
        } else if (msg.what == Connection.MESSAGE_TOAST) {
            Log.i(TAG,(String) msg.obj);
        } else if (msg.what == Connection.MESSAGE_BT_SERVICE) {
            Log.i(TAG,(String) msg.obj);
        } else if (msg.what == Connection.MESSAGE_BT_DATA) {
            byte[] bRsp = (byte[]) msg.obj;
            dataSync.dataIn(bRsp);
        } else if (msg.what == Connection.MESSAGE_BT_BY_PASS) {
            byte[] bRcv = (byte[]) msg.obj;
            dataSync.dataIn(bRcv);
        } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
            Log.i(TAG, (String) msg.obj);
            // On a send error, null is passed in place of reply data.
            dataSync.dataIn(null);
        } else if (msg.what == Connection.MESSAGE_BT_FINISH) {
        }
    }

    /**
     * Wraps the raw reply bytes of one message; btHandler builds one for each data message it
     * receives.
     */
    public static class PinPadEvent {
        public byte[] emvData;

        public PinPadEvent(byte[] emvData) {
            this.emvData = emvData;
        }
    }
    /**
     * Created while the fragment is constructed, so it runs on that thread's looper. Data messages
     * are parsed here first, and every message is then passed on to dispatchMessages.
     */
    public Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Connection.MESSAGE_BT_DATA) {
                byte[] bRsp = (byte[]) msg.obj;
                // The matches below compare this hex text. The literals use two digits plus a
                // space per byte, so a trimmed length L corresponds to (L+1)/3 bytes.
                String strMsg = Utility.byte2hex(bRsp);


                // This exact reply ends the wait with a timeout dialog that the user must close.
                if(strMsg.equals("41 52 1E 00 01 02")){
                    Log.i("IC","Time Out!");
                    if (progress != null) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setCancelable(false);
                    alert.setTitle("Ic Reading");
                    alert.setMessage("Time Out!");

                    // Setting Positive "Yes" Button
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {



                            dialog.dismiss();
                        }
                    });


                    alert.show();
                }

                String icdatamatching = strMsg.trim();
                // The first 8 characters hold the first three bytes, which are the prefix used to
                // choose the branch below.
                String icdatamatching1 = icdatamatching.substring(0,8);

                if(icdatamatching1.equals("51 53 46")){
                    if(icdatamatching.length()==53){
                        Log.i("Substring", "Testing substring");
                    }


                    // 65 characters is 22 bytes. Characters 21 to 59 skip the first 7 bytes and
                    // keep the next 13; once the spaces are stripped these give 26 hex digits,
                    // which decode to a 13-character number.
                    if(icdatamatching.length() == 65){
                        String icdatamatching2= icdatamatching.substring(21,59);
                        String hexTrim = icdatamatching2.replaceAll("\\s+", "");
                        icNumber = convertHexToString(hexTrim);

                        Log.i("IC Number", icNumber);
                    }else if (icdatamatching.length() == 470){
                        String icAddressCut1 = icdatamatching.substring(21,110);
                        String icAddressCut2 = icdatamatching.substring(110,200);
                        String icAddressCut3 = icdatamatching.substring(200,290);

                        // The postcode slice has only its spaces removed. It is not passed through
                        // convertHexToString, so it is shown as its hex digits.
                        String postcode = icdatamatching.substring(291,298);

                        String icAddressCut4 = icdatamatching.substring(300,375);
                        String icAddressCut5 = icdatamatching.substring(375,466);


                        icPostcode = postcode.replaceAll("\\s+", "");
                        //Address
                        String part1 = icAddressCut1.replaceAll("\\s+", "");
                        String part2 = icAddressCut2.replaceAll("\\s+", "");
                        String part3 = icAddressCut3.replaceAll("\\s+", "");

                        String part4 = icAddressCut4.replaceAll("\\s+", "");
                        String part5 = icAddressCut5.replaceAll("\\s+", "");

                        String addresspart1 = convertHexToString(part1);
                        String addresspart2 = convertHexToString(part2);
                        String addresspart3 = convertHexToString(part3);

                        String addresspart4 = convertHexToString(part4);
                        String addresspart5 = convertHexToString(part5);


                        // Each slice is trimmed before joining, so padding in a segment leaves no
                        // spaces around the commas.
                        icAddress = addresspart1.trim()+","+addresspart2.trim()+","+addresspart3.trim();
                        String icAddress2 = icPostcode+","+addresspart4.trim()+","+addresspart5.trim();

                        txticAddress.setText(icAddress);
                        txticNumber.setText(icNumber);
                        txticName.setText(icName);
                        txticGender.setText(icGender);
                        txticRace.setText(icRace);
                        txticReligion.setText(icReligion);
                        txticAddress2.setText(icAddress2);


                        // Sends two more commands on a new thread once the values are on screen.
                        clearScreen();

                        if (progress != null) {
                            progress.dismiss();
                        }
                        Log.i("ICReading","Address Lai liao = "+icAddress);
                    }else if(icdatamatching.length() == 101){
                        String icrace = icdatamatching.substring(21,95);
                        String hexTrim = icrace.replaceAll("\\s+", "");

                        icRace = convertHexToString(hexTrim);
                        Log.i("ICReading","Race Lai liao "+icRace);
                    }else if(icdatamatching.length() == 59){
                        String icreligion = icdatamatching.substring(21,53);
                        String hexTrim = icreligion.replaceAll("\\s+", "");

                        icReligion = convertHexToString(hexTrim);
                        Log.i("ICReading","Religion "+icReligion);

                    }else if(icdatamatching.length()==146){
                        String icname = icdatamatching.substring(21,140);
                        String hexTrim = icname.replaceAll("\\s+", "");

                        icName = convertHexToString(hexTrim);
                        Log.i("ICReading","icName "+icName);
                    }else if(icdatamatching.length()==29){
                        // 29 characters is 10 bytes. Characters 21 to 24 hold only byte 7, which
                        // decodes to a single character.
                        String icgender = icdatamatching.substring(21,24);
                        String hexTrim = icgender.replaceAll("\\s+", "");

                        icGender  = convertHexToString(hexTrim);

                        // Only the codes "L" and "P" are replaced with words; any other character
                        // is kept as decoded.
                        if(icGender.equals("L")){
                            icGender = "Male";
                        }else if(icGender.equals("P")){
                            icGender = "Female";
                        }

                        Log.i("IcReading","Gender = "+icGender);
                    }

                }else if(icdatamatching1.equals("51 53 44")){
                    Log.i("IC","Card Inserted");
                    if(progress !=null && progress.isShowing()){
                        progress.dismiss();
                    }

                    progress = new ProgressDialog(getActivity());
                    progress.setMessage("Scanning Ic.....");
                    progress.setCancelable(false);

                    progress.show();
                    scanIC();


                }

                Log.i(TAG, "[RCV] " + strMsg);

                PinPadEvent pin = new PinPadEvent(bRsp);
                pin.emvData = bRsp;
            } else if (msg.what == Connection.MESSAGE_BT_SEND_ERROR) {
                Log.i(TAG, "BT Send Error");
            }

            // Reached for every message, including data already parsed above, so reply bytes
            // always reach dataSync.
            dispatchMessages(msg);
        }
    };

    /**
     * Sends the text command "R0" on a worker thread; it is scheduled 2000 ms after
     * bluetoothChecking finishes.
     */
    private void GetInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd req = new VngCmd();
                req.AddData("R0");
                exchangeVngCmd(req, 3000, false);
            }
        }).start();
    }

    /**
     * Sends a fixed byte command and then the text command "QM00" in order on one worker thread,
     * each waiting up to 3000 ms for its reply.
     */
    public void clearScreen(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                VngCmd req = new VngCmd();
                req.AddData(Utility.hex2Byte("44 50 32 57 45 4c 43 4f 4d 45 1c 4d 50 41 59 1c 4f"));
                exchangeVngCmd(req,3000,false);
                exchangeVngCmd(new VngCmd("QM00"),3000,false);

            }
        }).start();
    }
}

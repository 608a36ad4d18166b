/*
 * Keeps one Android Bluetooth RFCOMM link to a device chosen by name and exchanges framed commands
 * over it. Callers build a Connection with a Handler and call connect with a device name. They
 * then call sendData, which wraps the payload as 0x02, payload, 0x03 and an LRC byte, writes it
 * through the inner BluetoothConnectionService, and polls the shared static iSendStatus until the
 * reader thread changes it. The service runs its accept, connect and connected threads under its
 * own lock. The connected thread parses incoming frames, answers them and posts payloads to the
 * Handler. Discovery results arrive through a receiver registered on masterContext, so
 * setMasterContext must be called before findNewDevice or before any connect that needs a scan.
 */
package mpay.apps.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mpay.apps.mpaypro.entity.Bank;

/**
 * Connection settings such as DEVICE_NAME, bSecure, bScan, bPassData, bDebug and iSendStatus are
 * static fields. Every Connection instance and the inner service threads therefore read and write
 * the same values.
 */
public class Connection{

    private static final String TAG  = "Service";
    private static final String TAG2 = "Send Data";
    private static final String TAG3 = "Receive Data";

    /**
     * Values the code passes as Message.what to the Handler. STATE_CHANGE carries the new state in
     * arg1. BT_DATA and BT_BY_PASS carry a byte count in arg1 and the bytes in obj. BT_FINISH
     * carries nothing, and the other kinds carry a String in obj.
     */
    public static final int MESSAGE_STATE_CHANGE = 0;
    public static final int MESSAGE_TOAST        = 1;
    public static final int MESSAGE_BT_SERVICE   = 2;
    public static final int MESSAGE_BT_ERROR     = 3;
    public static final int MESSAGE_BT_FINISH    = 4;
    public static final int MESSAGE_BT_DATA      = 5;
    public static final int MESSAGE_BT_SEND_ERROR= 6;
    public static final int MESSAGE_BT_BY_PASS   = 7;
    /**
     * Result slot shared by a sending thread and the reader thread. sendData sets it to 0xFF and
     * polls until it changes. The reader sets 0 on an ACK or SEND_RETRY_ERROR after too many NAKs,
     * and connectionLost sets SEND_BLUETOOTH_ERROR. The field is volatile so the polling loop sees
     * writes made by the reader.
     */
    public static volatile int iSendStatus           = 0;
    /**
     * The SEND_* values are what the sendData methods return. They return the bare literal 1 for
     * empty input and 3 on timeout, which equal SEND_PARAMETER_ERROR and SEND_TIMEOUT_ERROR.
     */
    public static final int SEND_OK              = 0;
    public static final int SEND_PARAMETER_ERROR = 1;
    public static final int SEND_RETRY_ERROR     = 2;
    public static final int SEND_TIMEOUT_ERROR   = 3;
    public static final int SEND_BLUETOOTH_ERROR = 4;
    public static final int SEND_UNKNOWN_ERROR   = 255;

    // Constants that indicate the current connection state
    public static final int STATE_DISCONNECTED   = 0;
    public static final int STATE_LISTEN         = 1;
    public static final int STATE_CONNECTING     = 2;
    public static final int STATE_CONNECTED      = 3;

    /**
     * The listening server socket and the outgoing client socket both use this one service UUID,
     * so the peer must use the same record.
     */
    private static final UUID   MY_UUID       = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Target name that connect sets. It is compared exactly with bonded device names and with
     * names reported by discovery.
     */
    public static        String DEVICE_NAME;
    /**
     * When true, the receiver collects every discovered name for findNewDevice. When false, it
     * looks only for DEVICE_NAME and connects to that device.
     */
    private static       boolean bScan        = true;
    /**
     * Selects secure or insecure RFCOMM sockets in both the accept and connect threads. When
     * false, the receiver also applies bPairCode with setPin.
     */
    private static       boolean bSecure      = true;
    /**
     * When true, the reader forwards each raw read as MESSAGE_BT_BY_PASS and skips frame parsing.
     */
    private static       boolean bPassData    = false;
    /**
     * Most Log calls run only when this flag is set. showLogMessage sets it for all instances.
     */
    private static       boolean bDebug       = false;

    /**
     * connect creates the service on first use. Until then it is null, and the send methods fail
     * inside their try blocks.
     */
    private BluetoothConnectionService mConnectionService;
    private BluetoothAdapter           mBluetoothAdapter  = null;
    private Handler                    mHandler;
    private Context                    mContext;
    /**
     * Context used to register and unregister the discovery receiver. It is separate from
     * mContext, which is handed to the service constructor.
     */
    private Context                    masterContext;
    private Utility                    mUtility           = new Utility();
    /**
     * Names reported by discovery during findNewDevice. Duplicates are removed when discovery
     * finishes.
     */
    ArrayList<String>                  mUnPairDevicesList;
    /**
     * PIN bytes given to setPin in insecure mode. connect replaces them with the bytes of
     * aDevicePin whenever that argument is not null.
     */
    private byte[]                     bPairCode          = {0x30,0x30,0x30,0x30};
    /**
     * One-shot request from cleanRxBuffer. The reader clears it and discards any partly assembled
     * frame.
     */
    boolean                            bCleanRx             = false;

        /**
         * Stores the context and handler and gets the default adapter, but creates no service. If
         * the adapter exists and is off, it tries to turn it on, only when the bank data for "A"
         * contains an ID of 1, 3, 4 or 7. Any exception, including one thrown by Bank, is
         * swallowed and logged only in debug mode.
         */
        public Connection(Context context, Handler handler)
    {
        mContext          = context;
        mHandler          = handler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            //<editor-fold desc="Check Bank List">
            Bank    bank      = new Bank(context);
            boolean bIsExistC = false;
            ArrayList<mpay.apps.mpaypro.entity.Bank > lstBank = bank.getBankData("A");

            // An empty list leaves bIsExistC false, so the adapter is left as it is. The loop
            // stops at the first listed ID it finds.
            if(lstBank.size() > 0)
            {
                for(int i = 0 ; i<lstBank.size();i++)
                {
                    if(lstBank.get(i).getBankId().equals("1"))
                    {
                        bIsExistC = true;
                        break;
                    }
                    else if(lstBank.get(i).getBankId().equals("3"))
                    {
                        bIsExistC = true;
                        break;
                    }
                    else if(lstBank.get(i).getBankId().equals("4"))
                    {
                        bIsExistC = true;
                        break;
                    }
                    else if(lstBank.get(i).getBankId().equals("7"))
                    {
                        bIsExistC = true;
                        break;
                    }
                }
            }

            // The null check comes first because getDefaultAdapter returns null when the device
            // has no Bluetooth. enable only reports whether switching on started, and a false
            // result posts a second toast.
            if (mBluetoothAdapter != null && bIsExistC && !mBluetoothAdapter.isEnabled())
            {
                mHandler.obtainMessage(MESSAGE_TOAST, "The Bluetooth Module is not Enable, Please Wait To Enable it!!").sendToTarget();
                boolean AEnable = mBluetoothAdapter.enable();
                if(!AEnable)
                    mHandler.obtainMessage(MESSAGE_TOAST, "Enable Bluetooth Module False!! Please to Check it.....").sendToTarget();
            }
            //</editor-fold>

        } catch (Exception e)
        {
            if(bDebug)
                Log.e(TAG,e.getMessage());
        }


    }

    /**
     * Replaces the handler here and, if the service exists, in the service too. Messages from
     * running threads then reach the new handler. A service created later gets mHandler through
     * connect.
     */
    public void setHandler(Handler mNewHandler)
    {
        mHandler = mNewHandler;
        if(mConnectionService!=null)
        mConnectionService.setHandler(mNewHandler);
    }
    /**
     * mContext is read only when connect creates the service, so a change has no effect on a
     * service that already exists.
     */
    public void setContext(Context mNewContext)
    {
        mContext = mNewContext;
    }
    public void setMasterContext(Context mNewContext)
    {
        masterContext = mNewContext;
    }

    public String getVersion()
    {
        return "0.1.0.14";
    }
////-----BlueTooth find
    public ArrayList<String> findPairDeviceList()
    {
        // Returns the names of bonded devices in the iteration order of the set. The list is empty
        // when nothing is bonded.
        ArrayList<String>           mPairedDevicesList = new ArrayList<String>();
        Set<BluetoothDevice>        pairedDevices      = this.mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices)
        {
            if(pairedDevices.size()>0)
            {
                mPairedDevicesList.add(device.getName());
            }
        }
        return mPairedDevicesList;
    }

    /**
     * Starts a general scan. bScan is set so the receiver collects names, the list is reset, and
     * "Scan...." is posted. Callers read the names with getNewDeviceList after MESSAGE_BT_FINISH
     * arrives.
     */
    public void findNewDevice()
    {
        bScan               = true;
        mUnPairDevicesList  = new ArrayList< String >();

        // A running discovery is cancelled so the new one starts with the receiver in scan mode.
        if (mBluetoothAdapter.isDiscovering())
        {
            mBluetoothAdapter.cancelDiscovery();
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver unregisters itself when it sees ACTION_DISCOVERY_FINISHED, so each scan
        // registers it again.
        masterContext.registerReceiver(mReceiver, filter);
        mBluetoothAdapter.startDiscovery();
        mHandler.obtainMessage(MESSAGE_BT_SERVICE,"Scan....").sendToTarget();
    }

    /**
     * Returns the live list, not a copy. It is null before the first scan, and the receiver can
     * still add to it until MESSAGE_BT_FINISH.
     */
    public ArrayList<String> getNewDeviceList()
    {
        return this.mUnPairDevicesList;
    }

    /**
     * First looks for a bonded device whose name equals DEVICE_NAME and connects to it directly.
     * Otherwise it starts discovery in target mode, and the receiver connects once a device with
     * that name is found.
     */
    private void findTargetDevice()
    {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices)
        {
            if(pairedDevices.size()>0)
            {
                if (device.getName().equals(DEVICE_NAME))
                {
                    mConnectionService.connect(device);
                    return;
                }
            }
        }

        // Insecure pairing needs a PIN for setPin. A zero-length bPairCode is reported as
        // MESSAGE_BT_ERROR, and no discovery starts.
        if(bSecure == false && bPairCode.length ==0)
        {
            mHandler.obtainMessage(MESSAGE_BT_ERROR, "Pair Code is Empty.").sendToTarget();
        }
        else
        {
            // Clearing bScan switches the receiver from collecting names to matching DEVICE_NAME.
            bScan = false;
            if (mBluetoothAdapter.isDiscovering())
            {
                mBluetoothAdapter.cancelDiscovery();
            }

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            masterContext.registerReceiver(mReceiver, filter);
            mBluetoothAdapter.startDiscovery();
        }
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // On each ACTION_FOUND, it either records the name in scan mode or, for a name equal to
        // DEVICE_NAME, confirms pairing, sets the PIN when insecure, and asks the service to
        // connect. On ACTION_DISCOVERY_FINISHED it unregisters itself. In scan mode it also
        // removes duplicate names and posts MESSAGE_BT_FINISH.
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device     = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(bScan)
                {
                    // Devices without a name are left out of the scan list.
                    if (device.getName() != null) {
                        // Creates the list if it is missing, so a found event never adds to null.
                        if (mUnPairDevicesList == null)
                            mUnPairDevicesList = new ArrayList<String>();
                        mUnPairDevicesList.add(device.getName());
                    }
                }
                else
                {
                    String deviceName = device.getName();
                    if(bDebug)
                        Log.d(TAG,"find device: " + deviceName);
                    if(deviceName !=null && deviceName.equals(DEVICE_NAME))
                    {
                        // Exceptions from setPairingConfirmation and setPin are ignored, and the
                        // finally block connects either way.
                        try
                       {
                            device.setPairingConfirmation(true);
                           if(!bSecure)
                             device.setPin(bPairCode);

                       }catch (Exception e)
                       {

                       }
                        finally
                       {
                            mConnectionService.connect(device);
                        }

                        // connect only starts a thread, so the state is normally CONNECTING at
                        // this point. The connect thread's run cancels discovery itself.
                        if(mConnectionService.getState() == STATE_CONNECTED)
                            mBluetoothAdapter.cancelDiscovery();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The call is guarded because unregistering a receiver that is not registered
                // throws IllegalArgumentException.
                try {
                    masterContext.unregisterReceiver(this);
                }catch (Exception e)
                {

                }
                // In target mode the end of discovery posts nothing, even when no matching device
                // was found.
                if (bScan) {
                    bScan = false;
                    removeDuplicate(mUnPairDevicesList);
                    mHandler.obtainMessage(MESSAGE_BT_FINISH).sendToTarget();
                    return;
                }
            }
        }
    };

    /**
     * Creates the service if needed, chooses socket security, stores the target name and PIN, then
     * searches for the device. aIsConnectType 0 gives insecure and 1 gives secure. Any other value
     * gives secure only from API level JELLY_BEAN_MR2 up. start runs before bSecure is updated, so
     * a newly created accept thread uses the previous security setting.
     */
    public void connect(String aDeviceName, String aDevicePin,int aIsConnectType)
    {

        if (mConnectionService == null)
            mConnectionService = new BluetoothConnectionService(mContext, mHandler);

        // The service starts only when it is disconnected. start would cancel a connected thread,
        // so a service that is listening or connected is left alone.
        if(mConnectionService.getState() == STATE_DISCONNECTED)
            mConnectionService.start();

        if(aIsConnectType == 0)
            bSecure     = false;
        else if(aIsConnectType == 1)
            bSecure     = true;
        else
            bSecure     = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? false : true);

        // DEVICE_NAME is static, so this overwrites the target for every Connection instance.
        DEVICE_NAME = aDeviceName;
        if(aDevicePin!=null)
            bPairCode   = aDevicePin.getBytes();

        findTargetDevice();
    }

    /**
     * Posts "Disconnect" even when no service exists. stop cancels every thread and posts
     * STATE_CHANGE with STATE_DISCONNECTED.
     */
    public void disconnect()
    {
        if (bDebug)
            Log.d(TAG, "stop connect .....");

        mHandler.obtainMessage(MESSAGE_BT_SERVICE, "Disconnect").sendToTarget();
        if (mConnectionService != null)
            mConnectionService.stop();
    }

    /**
     * Frames the text returned by mUtility.strToBin after spaces are removed, writes it, then
     * spins without sleeping for up to 10000 ms. It returns the first value of iSendStatus other
     * than 0xFF, or 3 on timeout. If the service is not connected, write sends nothing, so the
     * call waits the full time unless a lost link sets 4.
     */
    public int sendData(String strData)
    {
        int  iRtn =1;
        long st   =0;
        // Text that is empty once spaces are removed returns 1 without sending anything.
        String sData = strData.replaceAll(" ","");
        if(!sData.isEmpty())
        {
            try{
                sData.toUpperCase();
                byte[]  bCmdTmp = mUtility.strToBin(sData);
                // Frame layout is 0x02, the payload, 0x03, then the LRC. A 2-byte payload P1 P2
                // becomes 02 P1 P2 03 LRC, 5 bytes in all.
                byte[]  bCmd    =new byte[bCmdTmp.length+3];
                bCmd[0]         =2;
                System.arraycopy(bCmdTmp,0,bCmd,1,bCmdTmp.length);
                bCmd[bCmdTmp.length+1] =3;
                // calcLRC gets the whole buffer length while its last slot is still 0.
                bCmd[bCmdTmp.length+2] =mUtility.calcLRC(bCmd,bCmd.length);

                if(bDebug)
                    Log.d(TAG2,mUtility.binToStr(bCmd));
                // The marker is set before the write, so an ACK that arrives quickly still finds
                // 0xFF and records success.
                iSendStatus=0xFF;
                st =System.currentTimeMillis();
                mConnectionService.write(bCmd);
            }catch ( Exception e)
            {
                if(bDebug)
                    Log.e(TAG2,e.toString());
                // st is still 0 only when the failure came before the write, for example from
                // conversion or a null service. A failure after that point falls through to the
                // polling loop.
                if(st == 0)
                    return SEND_PARAMETER_ERROR;
            }
        }
        else{
            return iRtn;
        }

        // The loop is a do-while, so the status is checked at least once even when the deadline
        // has already passed.
        do
        {
            if(iSendStatus !=0xFF)
                return iSendStatus;
        } while(System.currentTimeMillis()-st <=10000);
        iRtn=3;
        return iRtn;
    }

    /**
     * Frames the first Len bytes of bData in the same way and waits under the same rules. It
     * returns 1 when bData is shorter than Len. For example, Len 4 gives a 7-byte frame. An
     * exception does not return early, and the polling loop still runs.
     */
    public int sendData(byte[] bData,int Len)
    {
        int  iRtn =1;
        long st   =0;
        if(bData.length>=Len) {
            try {
                byte[] bCmd = new byte[Len + 3];
                bCmd[0] = 2;
                System.arraycopy(bData, 0, bCmd, 1, Len);
                bCmd[Len + 1] = 3;
                bCmd[Len + 2] = mUtility.calcLRC(bCmd, bCmd.length);
                if (bDebug)
                    Log.d(TAG2, mUtility.binToStr(bCmd));
                iSendStatus = 0xFF;
                st = System.currentTimeMillis();
                mConnectionService.write(bCmd);
            } catch (Exception e) {
                if (bDebug)
                    Log.e(TAG2, e.toString());
            }

            do {
                if (iSendStatus != 0xFF)
                    return iSendStatus;
            } while (System.currentTimeMillis() - st <= 10000);
            iRtn = 3;
        }
        return iRtn;
    }

    /**
     * Reports STATE_DISCONNECTED when no service has been created.
     */
    public int getServiceStatus()
    {
        return (mConnectionService==null)?STATE_DISCONNECTED:mConnectionService.getState();
    }

    /**
     * bPassData is static, so this switches bypass mode for the readers of every instance.
     */
    public void setByPassCtrl(boolean bCtrl)
    {
        this.bPassData =bCtrl;
    }

    /**
     * Writes the bytes unframed and does not wait for any reply. It returns 1 for an empty array
     * and 0 otherwise, even when the write was dropped or threw.
     */
    public int sendDataByPass(byte[] bData)
    {
        int iRtn = 0;
        try
        {
            if(bData.length <=0){
                iRtn=1;
            }
            else
            {
                if (bDebug)
                    Log.d(TAG2, mUtility.binToStr(bData));
                mConnectionService.write(bData);
            }

        }catch (Exception e){
            if(bDebug)
                Log.e(TAG2,e.toString());
        }
        return iRtn;
    }

    /**
     * Unframed version for text. It converts with strToBin after removing spaces and returns 1
     * only for empty text.
     */
    public int sendDataByPass(String strData)
    {
        int     iRtn=0;
        String  sData = strData.replaceAll(" ","");
        if(sData.isEmpty())
        {
            iRtn =1;
        }
        else{
            try{
                sData.toUpperCase();
                byte[]  bCmd    = mUtility.strToBin(sData);
                if(bDebug)
                    Log.d(TAG2,mUtility.binToStr(bCmd));
                mConnectionService.write(bCmd);
            }catch ( Exception e)
            {
                if(bDebug)
                    Log.e(TAG2,e.toString());
            }
        }
        return iRtn;
    }

    /**
     * The reader acts on the flag the next time its loop runs after a read.
     */
    public void cleanRxBuffer()
    {
        bCleanRx = true;
    }

    public void showLogMessage(boolean bCtrl)
    {
        bDebug = bCtrl;

    }

    /**
     * Removes duplicates by passing the list through a HashSet, so the list order afterwards is
     * not the discovery order. A null list is ignored.
     */
    void removeDuplicate(ArrayList arlList)
    {
        if(arlList==null){
            return;
        }

        HashSet h = new HashSet(arlList);
        arlList.clear();
        arlList.addAll(h);
    }

    /**
     * An inner class, so its threads read the outer static flags. It runs at most one accept
     * thread, one connect thread and one connected thread, and its synchronized methods and blocks
     * lock on the service object.
     */
    public class BluetoothConnectionService
    {

        // Name for the SDP record when creating server socket
        private static final String NAME = "BluetoothComm";

        // Member fields
        private final BluetoothAdapter mAdapter;
        /**
         * Kept separate from Connection.mHandler. Connection.setHandler updates both.
         */
        private Handler mHandler;
        private AcceptThread mAcceptThread;
        private ConnectThread mConnectThread;
        private BluetoothConnectionService.ConnectedThread mConnectedThread;
        private int mState;


        /**
         * Constructor. Prepares a new Bluetooth connection session.
         * @param context  The UI Activity Context
         * @param handler  A Handler to send messages back to the UI Activity
         */
        public BluetoothConnectionService(Context context, Handler handler)
        {
            // A new service starts disconnected, and no thread runs until start or connect is
            // called.
            mState   = STATE_DISCONNECTED;
            mHandler = handler;
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        public void setHandler(Handler aHandler)
        {
            mHandler = aHandler;
        }
        /**
         * Set the current state of the connection
         * @param state  An integer defining the current connection state
         */
        private synchronized void setState(int state)
        {
            // Every change is posted as MESSAGE_STATE_CHANGE with the new state in arg1. The state
            // is LISTEN after start, CONNECTING after connect, CONNECTED after connected, and
            // DISCONNECTED after stop or a lost link.
            if (bDebug)
                Log.d(TAG, "setState() " + mState + " -> " + state);
            mState = state;
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }

        public synchronized int getState()
        {
            return mState;
        }

        /**
         * Cancels any connect or connected thread and keeps an existing accept thread, creating
         * one if there is none. It then enters LISTEN. connectionFailed and connectionLost call it
         * to go back to listening.
         */
        public synchronized void start()
        {
            if (bDebug)
                Log.d(TAG, "start");

            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null)
            {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            if (mAcceptThread == null)
            {
                mAcceptThread = new BluetoothConnectionService.AcceptThread();
                mAcceptThread.start();
            }
            setState(STATE_LISTEN);
        }

        /**
         * Cancels a pending connect thread only while CONNECTING, and cancels any connected
         * thread. The accept thread keeps listening, so an incoming connection can still win.
         */
        public synchronized void connect(BluetoothDevice device)
        {
            if (bDebug)
                Log.d(TAG, "connect to: " + device);

            if (mState == STATE_CONNECTING)
            {
                if (mConnectThread != null)
                {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
            }

            if (mConnectedThread != null)
            {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            mConnectThread = new BluetoothConnectionService.ConnectThread(device);
            mConnectThread.start();
            setState(STATE_CONNECTING);
        }

        /**
         * Called by ConnectThread after success or by AcceptThread with an accepted socket. All
         * three threads are torn down so only one link exists, then a ConnectedThread takes over
         * the socket.
         */
        public synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
        {
            if (bDebug)
                Log.d(TAG, "connected");

            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null)
            {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            if (mAcceptThread != null)
            {
                mAcceptThread.cancel();
                mAcceptThread = null;
            }

            // Start the thread to manage the connection and perform transmissions
            mConnectedThread = new BluetoothConnectionService.ConnectedThread(socket);
            mConnectedThread.start();
            setState(STATE_CONNECTED);
            mHandler.obtainMessage(MESSAGE_BT_SERVICE, "Connected").sendToTarget();

        }

        /**
         * Besides cancelling every thread, it clears bRun so a reader still running stops calling
         * read.
         */
        public synchronized void stop()
        {
            if (bDebug)
                Log.d(TAG, "stop");

            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null)
            {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            if (mAcceptThread != null)
            {
                mAcceptThread.cancel();
                mAcceptThread = null;
            }

            setState(STATE_DISCONNECTED);
            bRun = false;
        }

        /**
         * Set true when a ConnectedThread is built and false by stop. The reader calls read only
         * while it is true.
         */
        boolean bRun=false;
        /**
         * Copies the thread reference under the lock, then writes outside it so a slow write does
         * not block state changes. When not connected, the data is dropped without any signal.
         */
        public void write(byte[] out)
        {
            // Create temporary object
            BluetoothConnectionService.ConnectedThread r;
            // Synchronize a copy of the ConnectedThread
            synchronized (this)
            {
                if (mState != STATE_CONNECTED) return;
                r = mConnectedThread;
            }
            // Perform the write unsynchronized
            r.write(out);
        }

        /**
         * Called from ConnectThread when connect fails. It returns to LISTEN, posts a disconnect
         * and a toast, and restarts listening.
         */
        private void connectionFailed()
        {
            setState(STATE_LISTEN);
            mHandler.obtainMessage(MESSAGE_BT_SERVICE, "Disconnect").sendToTarget();
            mHandler.obtainMessage(MESSAGE_TOAST, "Unable to connect device").sendToTarget();
            BluetoothConnectionService.this.start();
        }

        /**
         * Called by the reader while it holds the service lock. If a sendData call is waiting, it
         * fails that call with SEND_BLUETOOTH_ERROR so the caller gets 4 instead of waiting out
         * the timeout.
         */
        private void connectionLost()
        {
            BluetoothConnectionService.this.setState(STATE_DISCONNECTED);
            if(iSendStatus == 0xFF)
            {
                iSendStatus =SEND_BLUETOOTH_ERROR;
                try{
                    Thread.sleep(10);
                }catch ( InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mHandler.obtainMessage(MESSAGE_BT_SERVICE,"Disconnect").sendToTarget();
            mHandler.obtainMessage(MESSAGE_TOAST, "Device connection was lost").sendToTarget();
            BluetoothConnectionService.this.start();
        }

        /**
         * Server side of the link. The socket is created once with the bSecure value in effect at
         * construction. run accepts until the state becomes CONNECTED or accept throws. cancel
         * closes the socket, which makes a blocked accept throw and ends the loop.
         */
        private class AcceptThread extends Thread
        {
            // The local server socket
            private final BluetoothServerSocket mmServerSocket;

            public AcceptThread()
            {
                BluetoothServerSocket tmp = null;

                // Create a new listening server socket
                try
                {
                    if (bSecure)
                    {
                        tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                    } else
                    {
                        tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
                    }
                } catch (IOException e)
                {
                    if (bDebug)
                        Log.e(TAG, "listen() failed", e);
                }
                // If listening failed, the field stays null and run returns at once.
                mmServerSocket = tmp;
            }

            public void run()
            {
                if (bDebug)
                    Log.d(TAG, "BEGIN mAcceptThread" + this);
                setName("AcceptThread");
                BluetoothSocket socket = null;

                // Listen to the server socket if we're not connected
                if (mmServerSocket == null) return;

                while (mState != STATE_CONNECTED)
                {
                    try
                    {
                        // This is a blocking call and will only return on a
                        // successful connection or an exception
                        socket = mmServerSocket.accept();
                    } catch (IOException e)
                    {
                        break;
                    }
                    // If a connection was accepted
                    if (socket != null)
                    {
                        // State is checked under the service lock, so it cannot change between the
                        // switch and the call to connected.
                        synchronized (BluetoothConnectionService.this)
                        {
                        switch (mState)
                        {
                            // connected sets CONNECTED and cancels this thread's server socket,
                            // which ends the loop.
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case STATE_DISCONNECTED:
                            case STATE_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                try
                                {
                                    socket.close();
                                } catch (IOException e)
                                {
                                    if (bDebug)
                                        Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                        }
                    }
                }
                if (bDebug)
                    Log.i(TAG, "END mAcceptThread");
            }

            public void cancel()
            {
                if (bDebug)
                    Log.d(TAG, "cancel " + this);
                try
                {
                    if (mmServerSocket != null)
                    {
                        mmServerSocket.close();
                    }
                } catch (IOException e)
                {
                    Log.e(TAG, "Socket Type: close() of server failed", e);
                }
            }

        }

        /**
         * Client side of the link. It builds a socket to the given device with the current
         * bSecure, blocks in connect on its own thread, and hands the socket to connected on
         * success.
         */
        private class ConnectThread extends Thread
        {
            private final BluetoothSocket mmSocket;
            private final BluetoothDevice mmDevice;

            public ConnectThread(BluetoothDevice device)
            {
                mmDevice = device;
                BluetoothSocket tmp = null;
                // Get a BluetoothSocket for a connection with the given BluetoothDevice
                try
                {
                    if (bSecure)
                    {
                        tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                    } else
                    {
                        tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    }
                } catch (IOException e)
                {
                    if (bDebug)
                        Log.e(TAG, "Socket Type: " + "create() failed");
                }
                mmSocket = tmp;
            }

            public void run()
            {
                if (bDebug)
                    Log.i(TAG, "BEGIN mConnectThread");
                setName("ConnectThread");
                // Cancelling discovery here also ends a target-mode scan started by
                // findTargetDevice.
                mAdapter.cancelDiscovery();
                // Make a connection to the BluetoothSocket
                try
                {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    mmSocket.connect();
                } catch (IOException e)
                {
                    // connectionFailed posts the messages and restarts listening, and this failed
                    // socket is then closed.
                    connectionFailed();
                    // Close the socket
                    try
                    {
                        mmSocket.close();
                    } catch (IOException e2)
                    {
                        Log.e(TAG, "unable to close() " + "socket during connection failure", e2);
                    }
                    // Start the service over to restart listening mode
                    BluetoothConnectionService.this.start();
                    return;
                }
                // Reset the ConnectThread because we're done
                synchronized (BluetoothConnectionService.this)
                {
                    // The field is cleared under the lock before calling connected. Otherwise
                    // connected would cancel this thread and close mmSocket, the socket being
                    // handed over.
                    mConnectThread = null;
                }
                // Start the connected thread
                connected(mmSocket, mmDevice);
            }

            public void cancel()
            {
                try
                {
                    mmSocket.close();
                } catch (IOException e)
                {
                    if (bDebug)
                        Log.e(TAG, "close() of connect " + "socket failed", e);
                }
            }
        }

        /**
         * Owns the socket streams of an open link. It reads and parses frames, answers with
         * one-byte replies, and resends the last written buffer when the peer returns 0x0F.
         */
        private class ConnectedThread extends Thread
        {
            private final BluetoothSocket mmSocket;
            private final InputStream mmInStream;
            private final OutputStream mmOutStream;
            /**
             * Last buffer written, used for resends. Every write replaces it, including the
             * one-byte replies from sendRsp.
             */
            private byte[] bCmd_BK;
            private int rspStep = 0;
            /**
             * retryCntTx counts resends after 0x0F. retryCntRx counts 0x15 replies after bad LRC
             * checks.
             */
            private int retryCntTx = 0;
            private int retryCntRx = 0;

            public ConnectedThread(BluetoothSocket socket)
            {
                if (bDebug)
                    Log.d(TAG, "create ConnectedThread");
                mmSocket = socket;
                InputStream tmpIn = null;
                OutputStream tmpOut = null;
                // Get the BluetoothSocket input and output streams
                try
                {
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();
                } catch (IOException e)
                {
                    if (bDebug)
                        Log.e(TAG, "temp sockets not created", e);
                }
                mmInStream = tmpIn;
                mmOutStream = tmpOut;
                bRun = true;
            }

            /**
             * Each byte goes through a state machine. State 0 waits for 0x06, 0x0F or 0x02. State
             * 4 stores frame bytes until 0x03 moves to 5, or 0x1E or the fixed header moves to 8.
             * States 8 and 9 read a two-byte length. State 10 copies that many bytes and returns
             * to 4. State 5 stores the LRC byte and checks the frame.
             */
            @SuppressWarnings("empty-statement")
            public void run()
            {
                Log.i(TAG, "BEGIN mConnectedThread");

                // buffer holds one read of up to 3072 bytes. dataQueue holds one frame being
                // assembled across reads, up to 2100 bytes.
                byte[] buffer = new byte[1024 * 3];
                byte[] getData = null;
                int bytes = 0;
                byte[] dataQueue = new byte[2100];      //for temp save unfinish data
                int index = 0;
                int iState = 0;
                int rsLen = 0;
                long startRxTime     = 0;

                while (true)
                {
                    try
                    {
                        // Read from the InputStream
                        if (bRun == true)
                        {
                            try
                            {
                                // read blocks until data arrives. Any exception ends this thread.
                                // connectionLost runs only while this thread is still the current
                                // link, so a cancel() from stop or a new connect does not run it.
                                bytes = mmInStream.read(buffer);
                                if (bytes > 0) {
                                    getData = new byte[bytes];
                                    getData = mUtility.cutArray(buffer, 0, bytes);
                                }
                            } catch (Exception e)
                            {
                                Log.i("TSET", "Read Exception: " + e.toString());
                                synchronized (BluetoothConnectionService.this)
                                {
                                    if (mConnectedThread == this)
                                        connectionLost();
                                }
                                return;
                            }
                        }
                        else
                        {
                            // With bRun false, no read happens and bytes is 0, so only the idle
                            // reset below can act.
                            bytes = 0;
                            getData = null;
                        }
                        // Send the obtained bytes to the UI Activity
                        if (bDebug)
                            Log.d(TAG3, mUtility.binToStr(getData));

                        // Bypass mode forwards whole reads and skips the parser, leaving any
                        // partial frame state as it was.
                        if (bPassData)
                        {
                            if(bytes >0)
                                mHandler.obtainMessage(MESSAGE_BT_BY_PASS, bytes, 0, getData).sendToTarget();
                            continue;
                        }
                        // Drop any partially received packet
                        if(bCleanRx)
                        {
                            bCleanRx      = false;
                            index       = 0;
                            iState      = 0;
                        }
                        // An exception while parsing drops the rest of this read and skips the timeout check
                        if (bytes != 0)
                        {
                            for (int i = 0; i < bytes; i++)
                            {
                                    if (index >= dataQueue.length)   // packet does not fit in the queue, drop it
                                    {
                                        index       = 0;
                                        iState      = 0;
                                    }
                                    if (iState == 0)        // 06
                                    {
                                        // An ACK counts only while a send is waiting, so
                                        // unrequested ACKs are ignored. Status 0 is returned to
                                        // the caller as SEND_OK.
                                        if (getData[i] == 0x06)           //ACK
                                        {
                                            if(iSendStatus == 0xFF)
                                            {
                                                iSendStatus  =0;
                                                retryCntTx   =0;
                                                Thread.sleep(10);
                                            }
                                        }
                                        else if (getData[i] == 0x0F)      //NAK
                                        {
                                            // Mode 0 in sendRsp writes bCmd_BK unchanged. Four
                                            // 0x0F bytes in a row give three resends and then
                                            // SEND_RETRY_ERROR plus MESSAGE_BT_SEND_ERROR.
                                            if (retryCntTx<3)
                                            {
                                                retryCntTx++;
                                                sendRsp(bCmd_BK, (byte) 0x00);
                                            }
                                            else
                                            {
                                                retryCntTx  = 0;
                                                bCmd_BK     = null;
                                                iSendStatus =SEND_RETRY_ERROR;
                                                Thread.sleep(10);
                                                postRspData((byte) 0x02, null);
                                            }
                                        }
                                        else if (getData[i] == 0x02)   //start
                                        {
                                            // The start byte begins a frame and is stored first.
                                            // startRxTime marks it for the one-second idle reset.
                                            // Bytes other than these three are dropped in state 0.
                                            iState          = 4;
                                            dataQueue[index++] =getData[i];
                                            startRxTime     = System.currentTimeMillis();
                                        }
                                    }
                                    else if (iState == 4)
                                    {
                                        if (getData[i] == 0x03)				 //STR
                                        {
                                            iState      = 5;
                                        }
                                        else if (getData[i] == 0x1E)   //'1E':超長回應封包
                                        {
                                            iState      = 8;
                                        }
                                        else if (index ==4 && dataQueue[1] ==0x51 && dataQueue[2]==0x53 && (dataQueue[3] ==0x36 || dataQueue[3] ==0x38) && getData[i] == 0x30 )   //SOT
                                        {
                                            iState      = 8;
                                        }
                                        dataQueue[index++] = getData[i];
                                    }
                                    else if (iState == 8)               ////回應封包長度
                                    {
                                        // High byte of the length, masked so values above 0x7F
                                        // stay positive.
                                        rsLen   =(getData[i] & 0xFF);
                                        iState  =9;
                                        dataQueue[index++] = getData[i];
                                    }
                                    else if (iState == 9)              //回應封包長度
                                    {
                                        // Length bytes 01 02 give rsLen 1*256+2 = 258.
                                        rsLen   =rsLen *256+(getData[i] & 0xFF);
                                        iState  =10;
                                        dataQueue[index++] = getData[i];
                                    }
                                    else if(iState == 10)
                                    {
                                        // Counted bytes are copied without inspection, so a 0x03
                                        // inside them does not end the frame.
                                        rsLen  -=1;
                                        if(rsLen ==0)
                                            iState = 4;
                                        dataQueue[index++] = getData[i];
                                    }
                                    else if (iState == 5)
                                    {
                                        dataQueue[index++] = getData[i];
                                        // checkLRC gets every stored byte, from 0x02 through the
                                        // LRC byte just stored.
                                        if (mUtility.checkLRC(dataQueue, index))
                                        {
                                            iState 	=0;
                                            // A good frame gets a 0x06 reply, then its payload is
                                            // posted. For a frame 02 P1 P2 03 LRC, index is 5 and
                                            // postRspData asks cutArray for offset 1 and count 2.
                                            sendRsp(null, (byte) 0x01);
                                            postRspData((byte) 0x00,dataQueue,index);
                                            index  =0;
                                            retryCntRx =0;
                                        }
                                        else
                                        {
                                            // A bad frame is discarded. Up to three failures in a
                                            // row get a 0x15 reply. The fourth gets no reply and
                                            // resets the counter.
                                            Log.i("TEST","check LRC fail");
                                            iState 	=0;
                                            index    =0;
                                            if (retryCntRx<3)
                                            {
                                                retryCntRx++;
                                                sendRsp(null, (byte) 0x02);
                                            }
                                            else
                                            {
                                                retryCntRx =0;
                                            }
                                        }
                                    }
                            }
                        }

                        // Runs only on passes that brought no data, such as when bRun is false. A
                        // partial frame older than 1000 ms from its start byte is then dropped.
                        if(iState !=0 && bytes==0)						//The data length is zero and the state is not zero, and the transmit time is more than 1000 milliseconds. Rx status will be reset
                        {
                            long ct=System.currentTimeMillis();
                            if(ct-startRxTime>1000)
                            {
                                retryCntRx= 0;
                                index  =0;
                                iState =0;
                            }
                        }
                    }catch (Exception ex)
                    {


                    }
                }
            }

            /**
             * Copies the first length bytes so the Handler gets an array the reader will not
             * overwrite when it reuses dataQueue.
             */
            private synchronized void postRspData(byte bType, byte []bData,int length)
            {
                byte[] data = new byte[length];
                System.arraycopy(bData,0,data,0,length);
                postRspData(bType,data);
            }
            /**
             * Type 0 removes the leading 0x02 and the last two bytes before posting. Type 1
             * removes one more trailing byte. Type 2 posts MESSAGE_BT_SEND_ERROR, and types 3 to 5
             * do nothing.
             */
            private  synchronized void postRspData(byte bType, byte []bData)
            {
                switch(bType)
                {
                    case 0x00:
                        byte[] bRspPackage=new byte[bData.length-3];
                        byte[] bRspData   =mUtility.cutArray(bData, 1, bData.length-3);
                        mHandler.obtainMessage(MESSAGE_BT_DATA,bRspData.length ,0, bRspData).sendToTarget();

                        break;
                    case 0x01:
                        bRspPackage=new byte[bData.length-4];
                        bRspData   =mUtility.cutArray(bData, 1, bData.length-4);
                        mHandler.obtainMessage(MESSAGE_BT_DATA,bRspData.length ,0, bRspData).sendToTarget();

                        break;
                    case 0x02:
                        mHandler.obtainMessage(MESSAGE_BT_SEND_ERROR,"Send Command Error...").sendToTarget();
                        break;
                    case 0x03:
                        break;
                    case 0x04:
                        break;
                    case 0x05:
                        break;
                }

            }

            /**
             * Records the buffer for NAK resends before writing it. An IOException is only logged,
             * so a waiting sendData learns of the failure only through its timeout or a lost link.
             */
            public void write(byte[] buffer)
            {
                try
                {
                    bCmd_BK =buffer;
                    mmOutStream.write(buffer);
                } catch (IOException e)
                {
                    Log.e(TAG, "Exception during write", e);
                }
            }

            /**
             * Mode 1 sends 0x06, mode 2 sends 0x15 and mode 3 sends 0x04. Any other mode sends
             * data unchanged, which is how NAK resends pass bCmd_BK.
             */
            private void sendRsp(byte[] data, byte bMode)
            {
                byte[] bCmd = null;
                switch (bMode)
                {
                    case 0x01:
                        bCmd = new byte[1];
                        bCmd[0] = 0x06;
                        break;
                    case 0x02:
                        bCmd = new byte[1];
                        bCmd[0] = 0x15;
                        break;
                    case 0x03:
                        bCmd = new byte[1];
                        bCmd[0] = 0x04;
                        break;
                    default:
                        bCmd = data;
                        break;
                }
                write(bCmd);
            }

            /**
             * Closing the socket makes a blocked read throw so the thread exits. connectionLost is
             * skipped there when this thread is no longer mConnectedThread.
             */
            public void cancel()
            {
                try
                {
                    mmSocket.close();
                } catch (IOException e)
                {
                    Log.e(TAG, "close() of connect socket failed", e);
                }
            }
        }
    }

}

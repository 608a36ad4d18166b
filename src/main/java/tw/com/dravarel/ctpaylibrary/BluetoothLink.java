/*
 * Manages one RFCOMM link to a paired device found by name. connect starts a ConnectionThread,
 * which opens the socket and then keeps reading responses, while connect polls the shared
 * connected and failed flags until the thread settles. send hands bytes to that worker, and
 * disconnect closes the socket and drops the flags and references. Results are
 * ErrorClass.ErrorCode ordinals returned as ints, so reordering that enum changes every returned
 * number. The flags and result are static, so all instances share one connection state.
 */
package tw.com.dravarel.ctpaylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Set;

public class BluetoothLink {


    private static volatile byte status;
    /**
     * Starts as COMMAND_FAIL. ConnectionThread sets it to SUCCESS or a failure code, and connect
     * returns whatever is here once it stops waiting.
     */
    private static volatile int result = ErrorClass.ErrorCode.COMMAND_FAIL.ordinal();

    protected static volatile boolean connected = false;
    protected static volatile boolean failed = false;
    protected BluetoothSocket socket;
    protected BluetoothDevice device;

    private ConnectionThread worker;
    private Thread thread;


    /**
     * synchronized 同步狀態，會等待前面的函式執行完之後才會執行
     * volatile 避免高延遲造成的時間差問題
     */

    protected synchronized byte getStatus() {
        return status;
    }

    protected int connect(String name, boolean reConnectDevice, String macAddress) {
        int bluetoothStatus = ErrorClass.ErrorCode.SUCCESS.ordinal();
        try {
            // 取得藍芽適配器
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // 判斷是否有支援藍芽與藍芽是否開啟
            // 如果沒有支援或沒有開啟，回傳結果失敗
            if (adapter == null || !adapter.isEnabled()) {
                return ErrorClass.ErrorCode.ERR_NO_OPEN_BLUETOOTH.ordinal();
            }
            // 取得目前已將匹對的所有藍芽裝置
            Set<BluetoothDevice> boundedDevices = adapter.getBondedDevices();
            // 如果沒有任何的已匹對裝置，回傳結果失敗
            if (boundedDevices.isEmpty()) {
                return ErrorClass.ErrorCode.ERR_NO_PAIRED_DEVICES.ordinal();
            }
            // 找出目前已將匹對的所有藍芽裝置中，裝置名稱一樣的裝置
            if (boundedDevices.size() > 0) {
                // The first bonded device whose name equals the given one is taken. A null name
                // throws inside the try and is reported as CONNECT_BLUETOOTH_FAIL.
                for (BluetoothDevice device : boundedDevices) {
                    // 比較裝置的名稱
                    if (name.equals(device.getName())) {
                        /** use connect name to scan device  */
                        this.device = device;
                        break;
                    }
                }
            } else {
                return ErrorClass.ErrorCode.ERR_NO_PAIRED_DEVICES.ordinal();
            }
            if (device == null) {
                return ErrorClass.ErrorCode.ERR_NOT_FIND_DEVICE_NAME.ordinal();
            } else {
                // With reConnectDevice set, no thread is started. The call only checks that the
                // found device has the expected MAC address and returns at once.
                if (reConnectDevice) {
                    if (!macAddress.equals(device.getAddress())) {
                        return ErrorClass.ErrorCode.ERR_ALREADY_CONNECT.ordinal();
                    } else {
                        return ErrorClass.ErrorCode.SUCCESS.ordinal();
                    }
                } else {
                    // A worker from an earlier connect is reused, so no second thread starts until
                    // disconnect clears these references.
                    if (worker == null || thread == null) {
                        worker = new ConnectionThread(this);
                        thread = new Thread(worker);
                        thread.start();
                    }
                }
            }
        } catch (Exception e) {
            return ErrorClass.ErrorCode.CONNECT_BLUETOOTH_FAIL.ordinal();
        }
        // Polls every 100 ms, with no time limit, until the worker sets connected or failed.
        while (!connected && failed == false) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        bluetoothStatus = getResult();
        if (bluetoothStatus != ErrorClass.ErrorCode.SUCCESS.ordinal()) {
            connected = false;
        }
        return bluetoothStatus;
    }

    protected int send(byte[] command) {
        int commandStatus = ErrorClass.ErrorCode.SUCCESS.ordinal();
        try {
            // Throws, and so reports SEND_COMMAND_FAIL, when no worker exists yet. Write errors
            // inside writeData are only recorded through setResult, so this still returns SUCCESS
            // for them.
            worker.setPayload(command);
            worker.writeData();
        } catch (Exception e) {
            return ErrorClass.ErrorCode.SEND_COMMAND_FAIL.ordinal();
        }
        return commandStatus;
    }

    protected synchronized void setStatus(byte status) {
        this.status = status;
    }

    protected synchronized void setResult(int result) {
        this.result = result;
    }

    protected synchronized int getResult() {
        return this.result;
    }

    protected int disconnect() {
        int closeStatus = ErrorClass.ErrorCode.SUCCESS.ordinal();
        try {
            if (socket != null) {
                // Closing the socket makes a read blocked in the worker fail. Clearing connected
                // below then ends the worker's loop.
                socket.close();
            }
        } catch (Exception e) {
            closeStatus = ErrorClass.ErrorCode.DISCONNECT_BLUETOOTH_FAIL.ordinal();
        }
        if (socket != null) {
            socket = null;
        }
        if (device != null) {
            device = null;
        }
        connected = false;
        failed = false;
        if (thread != null) {
            thread = null;
        }
        if (worker != null) {
            worker = null;
        }
        return closeStatus;
    }

}

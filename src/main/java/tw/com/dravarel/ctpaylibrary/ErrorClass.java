package tw.com.dravarel.ctpaylibrary;

public class ErrorClass {

    /**
     * Results travel as ordinal() ints, as in BluetoothLink, so inserting or reordering constants
     * changes the numbers callers compare against. New codes go at the end.
     */
    public enum ErrorCode {
        /**
         *          * 使用 函式 會出現錯誤的執行結果
         *          第一次使用SDK的開發者，可以選擇輸出到APP上面
         *          無法測試的狀況可能就是異常問題了
         *
         */

        //執行函式成功
        SUCCESS,

        //連接藍芽失敗
        CONNECT_BLUETOOTH_FAIL,

        //中斷藍芽失敗
        DISCONNECT_BLUETOOTH_FAIL,

        //連接WIFI失敗
        CONNECT_WIFI_FAIL,

        //中斷WIFI失敗
        DISCONNECT_WIFI_FAIL,

        //連接USB失敗
        CONNECT_USB_FAIL,

        //中斷USB失敗
        DISCONNECT_USB_FAIL,

        //更新更新檔失敗
        UPDATE_FILE_FAIL,

        //發送指令失敗
        SEND_COMMAND_FAIL,

        //指令收到失敗回應執行失敗
        COMMAND_FAIL,

        //讀取硬體資訊失敗
        READ_DEVICE_INFO_FAIL,

        //沒有應該的執行結果
        NO_RESPONSE,

        //硬體韌體將reboot
        WAIT_DEVICE_RESET,

        //device已經被中斷
        ERR_DISCONNECT_DEVICE,

        // 沒有建立連線 (藍芽)
        ERR_NO_CONNECT_DEVICE,

        //連線已經存在 (藍芽)
        ERR_ALREADY_CONNECT,

        //送出訊息失敗 (藍芽)
        ERR_SEND_COMMAND,

        //收到的回應失敗 (藍芽)
        ERR_RECEIVER_COMMAND,

        //續傳
        ERR_CONTINUE,

        //參數有誤
        ERR_PARAMETER,

        //裝置代碼有誤
        ERR_DEVICE_CODE,

        //TLV格式有誤
        ERR_TLV_FORMAT,

        //寫入資料失敗
        ERR_WRITE_DATA,

        //Android SDK有誤
        ERR_ANDROID_VERSION,

        //沒有找到裝置
        ERR_NOT_FOUND_DEVICE,

        //沒有使用權限(USB)
        ERR_USB_PERMISSION,

        //開啟USB錯誤
        ERR_OPEN_USB_DEVICE,

        //藍芽沒有開 (藍芽)
        ERR_NO_OPEN_BLUETOOTH,

        //連沒有巴對裝置 (藍芽)
        ERR_NO_PAIRED_DEVICES,

        //沒有找到裝置 ，請重新檢查
        ERR_NOT_FIND_DEVICE_NAME,

        //指令長度不足 (BC)
        ERR_COMMAND_LENGTH,

        //檔案長度不足 (BC)
        ERR_FILE_LENGTH,

        //讀取檔案大小失敗 (BC)
        ERR_READ_FILE_SIZE,

        //Error Exception
        ERR_EXCEPTION,

        //硬體有人在用 (BC)
        ERR_DEVICE_BUSY,

        //回應乘載TRM還沒回應
        ERR_TRM_RESPONSE,

        //藍芽地址沒有找到
        ERR_NOT_FIND_BT_MAC_ADDR,

    }
}

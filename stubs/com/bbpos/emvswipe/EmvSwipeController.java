// Stand-in for the BBPOS EMVSwipe API (the audio-jack card reader, a device that can't be had here).
// No reader is ever plugged in: commands are accepted and nothing calls the listener back, so the
// app waits for a reader as it does on a phone with an empty audio jack.
package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvSwipeController {

    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, NFC_TRACK2 }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA,
        INVALID_ICC_DATA, DEVICE_ERROR
    }

    public enum DisplayText {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR,
        DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, LAST_PIN_TRY, NOT_ACCEPTED,
        ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR,
        REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE,
        USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
    }

    public enum Error {
        CASHBACK_NOT_SUPPORTED, CMD_NOT_AVAILABLE, COMM_ERROR, CRC_ERROR, DEVICE_BUSY, DEVICE_RESET, INPUT_INVALID,
        INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INPUT_ZERO_VALUES, TIMEOUT, UNKNOWN
    }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum StartEmvResult {}

    public enum NfcDataExchangeStatus {}

    public enum TerminalSettingStatus {}

    public interface EmvSwipeControllerListener {
        void onWaitingForCard();
        void onRequestSetAmount();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestAdviceProcess(String tlv);
        void onNoDeviceDetected();
        void onError(Error error);
        void onRequestFinalConfirm();
        void onReturnPowerOffIccResult(boolean success);
        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);
        void onReturnApduResult(boolean success, String apdu, int apduLength);
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnKsn(Hashtable<String, String> ksns);
        void onReturnEmvCardDataResult(boolean success, String data);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onReturnPowerOffNfcResult(boolean success);
        void onReturnPowerOnNfcResult(boolean success, String atr, int atrLength);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnBatchData(String tlv);
        void onReturnTransactionLog(String tlv);
        void onReturnReversalData(String tlv);
        void onReturnTransactionResult(TransactionResult result);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onRequestPinEntry();
        void onPowerDown();
        void onDeviceHere(boolean isHere);
        void onReturnApduResultWithPkcs7Padding(boolean success, String apdu);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onRequestOnlineProcess(String tlv);
        void onRequestVerifyID(String tlv);
        void onRequestReferProcess(String pan);
        void onRequestCheckServerConnectivity();
        void onReturnEncryptPinResult(String encryptedPin, String pinKsn);
        void onReturnCancelCheckCardResult(boolean success);
        void onReturnEncryptDataResult(String encryptedData, String dataKsn);
        void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value);
        void onReturnSetConfigResult(boolean success);
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data);
        void onRequestTerminalTime();
        void onBatteryLow(BatteryStatus status);
        void onReturnAutoConfigResult(boolean isDefault, String value);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus);
        void onReturnViposExchangeApduResult(String apdu);
    }

    /**
     * The listener is stored, but no method here ever calls it, and every command body is empty.
     * The BBPOS controller reports the results of calls such as checkCard or powerOnIcc through
     * these listener callbacks.
     */
    private final EmvSwipeControllerListener listener;

    public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    public void startAudio() {
    }

    public void stopAudio() {
    }

    public void resetEmvSwipeController() {
    }

    public void getDeviceInfo() {
    }

    public void powerOnIcc() {
    }

    public void powerOffIcc() {
    }

    public void checkCard() {
    }

    public void sendApdu(String apdu, int apduLength) {
    }

    public void sendApduWithPkcs7Padding(String apdu) {
    }

    public void sendTerminalTime(String terminalTime) {
    }
}

/*
 * Callback with one method receiving a short error code, PIN entry bytes and a ksi byte array.
 */
package tw.com.dravarel.ctpaylibrary;

public interface PinEntryNotification {
    public void ctpPinEntryResponse(short errorCode, byte[] pinEntryData, byte[] ksi);
}

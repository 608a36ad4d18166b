/*
 * Callback with one method that receives a DeviceMessage value.
 */
package tw.com.dravarel.ctpaylibrary;

public interface DeviceNotification {
    public void ctpNotification(DeviceMessage ctpDeviceMsg);
}

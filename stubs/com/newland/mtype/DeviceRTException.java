// Stand-in for the Newland SDK's com.newland.mtype.DeviceRTException.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
    public DeviceRTException(int code, String message) {
        super(message);
    }

    public DeviceRTException(int code, String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the Newland SDK's com.newland.mtype.DeviceInvokeException.
package com.newland.mtype;

public class DeviceInvokeException extends RuntimeException {
    public DeviceInvokeException(String message) {
        super(message);
    }
}

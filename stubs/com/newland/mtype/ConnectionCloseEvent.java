// Stand-in for the Newland SDK's com.newland.mtype.ConnectionCloseEvent (sent when a device link closes).
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

public class ConnectionCloseEvent extends DeviceEvent {
    private final boolean success;

    public ConnectionCloseEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailed() {
        return !success;
    }
}

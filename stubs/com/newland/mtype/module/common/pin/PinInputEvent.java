// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.PinInputEvent (a PIN entry event).
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

public class PinInputEvent extends DeviceEvent {
    public PinInputEvent() {
    }

    public PinInputEvent(Exception e) {
    }

    public PinInputEvent(int inputLen, byte[] pinBlock, byte[] ksn) {
    }

    public PinInputEvent(NotifyStep step) {
    }

    public enum NotifyStep { ENTER, BACKSPACE }
}

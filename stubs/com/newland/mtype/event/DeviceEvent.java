// Stand-in for the Newland SDK's com.newland.mtype.event.DeviceEvent (base of device events).
package com.newland.mtype.event;

public class DeviceEvent {
}

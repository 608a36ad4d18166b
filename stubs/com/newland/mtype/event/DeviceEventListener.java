// Stand-in for the Newland SDK's com.newland.mtype.event.DeviceEventListener.
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {
    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}

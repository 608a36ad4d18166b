// Stand-in for the Newland SDK's com.newland.mtypex.AsyncCommandSupport.
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.message.DeviceMessage;

public class AsyncCommandSupport {
    public interface EventConverter {
        DeviceEvent convert(DeviceMessage message);
    }
}

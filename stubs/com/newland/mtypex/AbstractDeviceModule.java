// Stand-in for the Newland SDK's com.newland.mtypex.AbstractDeviceModule (base of the terminal modules).
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInputEvent;

import java.util.concurrent.TimeUnit;

public abstract class AbstractDeviceModule extends AbstractModule {
    public AbstractDeviceModule(DeviceSession session) {
        super(session);
    }

    protected <T> T executeWithTimeout(Object command, long timeout, TimeUnit unit) {
        return execute(command, timeout, unit);
    }

    protected <T> T sendCommand(Object command) {
        return execute(command);
    }

    protected void send(Object command) {
        execute(command);
    }

    /** Runs the command on its own thread and hands the converted answer to the listener. */
    protected void executeAsync(final Object command, final long timeout, final TimeUnit unit,
                                final DeviceEventListener<PinInputEvent> listener,
                                final AsyncCommandSupport.EventConverter converter) {
        new Thread(new Runnable() {
            public void run() {
                com.newland.mtypex.message.DeviceMessage answer = execute(command, timeout, unit);
                listener.onEvent((PinInputEvent) converter.convert(answer), listener.getUIHandler());
            }
        }).start();
    }
}

// Stand-in for the Newland SDK's com.newland.me.DeviceManager (a device, not rebuilt): connect() loads the
// driver class named in init(), which must be a com.newland.mtype.Device with a (Context, DeviceConnParams)
// constructor; until then, and after disconnect(), getDevice() is a device that is not alive.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

public class DeviceManager {
    private static final Device NO_DEVICE = new Device() {
        public boolean isAlive() { return false; }
        public Object getStandardModule(ModuleType type) { return null; }
        public Object getExModule(String name) { return null; }
    };

    private Context context;
    private String driverName;
    private DeviceConnParams connParams;
    private DeviceEventListener<ConnectionCloseEvent> listener;
    private Device device = NO_DEVICE;

    public void init(Context context, String driverName, DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> listener) {
        this.context = context;
        this.driverName = driverName;
        this.connParams = connParams;
        this.listener = listener;
    }

    public void connect() throws Exception {
        if (driverName == null) throw new IllegalStateException("init() was not called");
        Class<?> driver = Class.forName(driverName);
        device = (Device) driver.getConstructor(Context.class, DeviceConnParams.class)
                .newInstance(context, connParams);
    }

    public void disconnect() {
        boolean wasAlive = device.isAlive();
        device = NO_DEVICE;
        if (listener != null) listener.onEvent(new ConnectionCloseEvent(wasAlive), listener.getUIHandler());
    }

    public Device getDevice() {
        return device;
    }
}

/*
 * Builds the EMV module for a device session by passing the session unchanged to BaseEmvModule.
 */
package com.newland.emv.kernel;

import com.newland.me.module.emv.impl.BaseEmvModule;
import com.newland.mtypex.DeviceSession;

public class EmvSessionHandle extends BaseEmvModule {
    public EmvSessionHandle(DeviceSession deviceSession) {
        super(deviceSession);
    }
}

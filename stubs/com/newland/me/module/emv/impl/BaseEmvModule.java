// Stand-in for the Newland SDK's com.newland.me.module.emv.impl.BaseEmvModule (the EMV kernel module).
package com.newland.me.module.emv.impl;

import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtypex.DeviceSession;

public class BaseEmvModule implements EmvModule {
    public BaseEmvModule(DeviceSession session) {
    }
}

// Stand-in for the Newland SDK's com.newland.me.module.emv.impl.BaseEmvController (the EMV level-2 controller).
package com.newland.me.module.emv.impl;

import com.newland.me.module.emv.EmvProcess;
import com.newland.mtype.Device;
import com.newland.mtype.module.common.emv.EmvControllerListener;

import java.util.List;

public class BaseEmvController {
    public BaseEmvController(Device device, int type, EmvControllerListener listener) {
    }

    public BaseEmvController(Device device, EmvControllerListener listener) {
    }

    public BaseEmvController(Device device, EmvControllerListener listener, List<EmvProcess> processes) {
    }
}

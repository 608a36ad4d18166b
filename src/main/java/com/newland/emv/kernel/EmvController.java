/*
 * Gives this package an EMV controller with no behavior of its own: each constructor passes the
 * device, the optional slot number, the listener and an optional list of EmvProcess steps straight
 * to BaseEmvController.
 */
package com.newland.emv.kernel;

import com.newland.me.module.emv.EmvProcess;
import com.newland.me.module.emv.impl.BaseEmvController;
import com.newland.mtype.Device;
import com.newland.mtype.module.common.emv.EmvControllerListener;

import java.util.List;

public class EmvController extends BaseEmvController {


    public EmvController(Device device, int slotNo, EmvControllerListener listener) {
        super(device, slotNo, listener);
    }

    public EmvController(Device device, EmvControllerListener listener) {
        super(device, listener);
    }

    public EmvController(Device device, EmvControllerListener listener, List<EmvProcess> goProcessList) {
        super(device, listener, goProcessList);
    }
}

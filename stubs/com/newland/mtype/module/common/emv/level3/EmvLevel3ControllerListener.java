// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener.
package com.newland.mtype.module.common.emv.level3;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

public interface EmvLevel3ControllerListener {
    void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;
    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;
    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;
}

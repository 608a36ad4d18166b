// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.EmvControllerListener.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

}

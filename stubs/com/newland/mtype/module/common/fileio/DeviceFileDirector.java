// Stand-in for the Newland SDK's com.newland.mtype.module.common.fileio.DeviceFileDirector.
package com.newland.mtype.module.common.fileio;

public interface DeviceFileDirector {

}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.serialport.SerialModule (a terminal module).
package com.newland.mtype.module.common.serialport;

public interface SerialModule {}

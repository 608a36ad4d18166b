// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.K21Pininput (a terminal module).
package com.newland.mtype.module.common.pin;

public interface K21Pininput {}

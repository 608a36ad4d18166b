// Stand-in for the Newland SDK's com.newland.mtype.module.common.cardreader.K21CardReader (a terminal module).
package com.newland.mtype.module.common.cardreader;

public interface K21CardReader {}

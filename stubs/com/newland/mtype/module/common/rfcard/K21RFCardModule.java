// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.K21RFCardModule (a terminal module).
package com.newland.mtype.module.common.rfcard;

public interface K21RFCardModule {}

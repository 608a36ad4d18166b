// Stand-in for the Newland SDK's com.newland.mtype.module.common.iccard.ICCardModule (a terminal module).
package com.newland.mtype.module.common.iccard;

public interface ICCardModule {}

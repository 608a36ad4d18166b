// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.EmvModule (a terminal module).
package com.newland.mtype.module.common.emv;

public interface EmvModule {}

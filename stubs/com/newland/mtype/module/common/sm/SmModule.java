// Stand-in for the Newland SDK's com.newland.mtype.module.common.sm.SmModule (a terminal module).
package com.newland.mtype.module.common.sm;

public interface SmModule {}

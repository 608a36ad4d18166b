// Stand-in for the Newland SDK's com.newland.mtype.module.common.light.IndicatorLight (a terminal module).
package com.newland.mtype.module.common.light;

public interface IndicatorLight {}

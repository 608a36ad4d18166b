// Stand-in for the Newland SDK's com.newland.mtype.module.common.swiper.K21Swiper (a terminal module).
package com.newland.mtype.module.common.swiper;

public interface K21Swiper {}

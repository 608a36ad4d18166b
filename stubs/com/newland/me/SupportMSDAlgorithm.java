// Stand-in for the Newland SDK's com.newland.me.SupportMSDAlgorithm.
package com.newland.me;

import com.newland.mtype.module.common.swiper.MSDAlgorithm;

public class SupportMSDAlgorithm {
    /** The track-data algorithm of the given name. */
    public static MSDAlgorithm getMSDAlgorithm(String name) {
        return MSDAlgorithm.valueOf(name);
    }
}

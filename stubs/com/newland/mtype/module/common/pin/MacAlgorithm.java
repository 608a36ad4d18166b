// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.MacAlgorithm.
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
    MAC_ECB, MAC_X99, MAC_X919, MAC_9606, SM4
}

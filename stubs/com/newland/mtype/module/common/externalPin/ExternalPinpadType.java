// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.ExternalPinpadType.
package com.newland.mtype.module.common.externalPin;

public enum ExternalPinpadType {
    PP60, SP10, SP100_OVERSEAS
}

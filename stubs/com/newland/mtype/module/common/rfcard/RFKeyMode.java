// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFKeyMode.
package com.newland.mtype.module.common.rfcard;

public enum RFKeyMode {
}

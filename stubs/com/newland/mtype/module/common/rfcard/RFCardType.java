// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFCardType.
package com.newland.mtype.module.common.rfcard;

public enum RFCardType {
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.level2.EmvCardholderCertType.
package com.newland.mtype.module.common.emv.level2;

public enum EmvCardholderCertType {
}

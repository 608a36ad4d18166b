// Stand-in for the Newland SDK's com.newland.mtype.module.common.externalPin.ExtTransResult.
package com.newland.mtype.module.common.externalPin;

public class ExtTransResult {
    public ExtTransResult(int resultCode, byte[] data) {
    }
}

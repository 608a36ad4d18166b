// Stand-in for the Newland SDK's com.newland.mtype.module.common.emv.EmvTransInfo (the EMV kernel's transaction data).
package com.newland.mtype.module.common.emv;

import com.newland.mtype.ModuleType;

import java.util.Map;

/**
 * Getters return fixed 0 or null, not the kernel's transaction data.
 */
public class EmvTransInfo {
    public int getTransactionType() { return 0; }

    public ModuleType getOpenCardType() { return null; }

    public int getKernelId() { return 0; }

    public int getCvm() { return 0; }

    public Map<Integer, AIDSelect> getAidSelectMap() { return null; }

    public String getCardNo() { return null; }

    public static class AIDSelect {
        public byte[] getAid() { return null; }
    }
}

// Stand-in for the Newland SDK's com.newland.mtype.module.common.pin.WorkingKey.
package com.newland.mtype.module.common.pin;

public class WorkingKey {
    private int index;

    public int getIndex() { return index; }
}

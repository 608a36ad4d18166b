// Stand-in for the Newland SDK's com.newland.mtype.DeviceInfo (the terminal's identity).
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;

    public DeviceInfo(String sn) {
        this.sn = sn;
    }

    public String getSN() {
        return sn;
    }
}

// Stand-in for the WizarPOS SDK's magnetic-stripe track data holder (vendor type that can't be had here).
package com.meltatia.datatype;

public class MSRTrackData {

    private String track1;
    private String track2;
    private String track3;

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }
}

// Stand-in for the BBPOS EMV Swipe SDK's com.bbpos.emvswipe.EmvSwipeController (an audio-jack card reader, a device):
// the calls that reader/ReaderManager makes; with no reader attached they do nothing.
package com.bbpos.emvswipe;

public class EmvSwipeController {
    public void startAudio() {
    }

    public void powerOnIcc() {
    }

    public void sendApdu(String apdu, int dataLength) {
    }
}

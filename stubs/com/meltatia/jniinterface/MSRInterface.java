// Stand-in for the WizarPOS magnetic-stripe reader's native interface (a device that can't be had
// here). No reader is attached: waitForSwipe waits out its time (or a cancelWait) and reports no card.
package com.meltatia.jniinterface;

public class MSRInterface {

    public static final int MSR_CARD_EVENT_FOUND_CARD = 0;
    public static final int TRACK_COUNT = 3;

    public static int eventID = -1;

    private static final Object lock = new Object();
    private static boolean cancelled;

    public static int open() {
        cancelled = false;
        return 0;
    }

    public static int close() {
        return 0;
    }

    public static int waitForSwipe(int timeout) throws InterruptedException {
        synchronized (lock) {
            eventID = -1;
            long end = System.currentTimeMillis() + timeout;
            long left;
            while (!cancelled && (left = end - System.currentTimeMillis()) > 0) {
                lock.wait(left);
            }
            cancelled = false;
        }
        return 0;
    }

    public static int cancelWait() {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
        return 0;
    }

    public static int getTrackError(int track) {
        return -1;
    }

    public static int getTrackDataLength(int track) {
        return -1;
    }

    public static int getTrackData(int track, byte[] data, int length) {
        return -1;
    }
}

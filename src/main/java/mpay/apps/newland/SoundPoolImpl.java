/*
 * Plays the scan beep through one shared ToneGenerator on the notification stream at maximum
 * volume, as a 150 ms tone. initLoad must run before play, which does nothing without a generator.
 * release drops the generator so that a later initLoad creates a new one.
 */
package mpay.apps.newland;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The beep played when the scanner reads a code.
 */
public class SoundPoolImpl {

    private static SoundPoolImpl instance;
    private ToneGenerator tone;

    public static synchronized SoundPoolImpl getInstance() {
        if (instance == null) {
            instance = new SoundPoolImpl();
        }
        return instance;
    }

    public void initLoad(Context context) {
        // The context is not used; only the first call after creation or release builds a
        // generator.
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    public void play() {
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }

    public void release() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}

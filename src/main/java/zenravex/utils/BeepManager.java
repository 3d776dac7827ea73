/*
 * Gives feedback on a read code: a 150 ms beep on the music stream and a 200 ms vibration.
 */
package zenravex.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * A short beep from the platform's tone generator and a vibration when a code is read.
 */
public final class BeepManager {

    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    public synchronized void playBeepSoundAndVibrate() {
        // The tone generator is made on the first beep and kept for later beeps until close.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        // startTone returns at once; the tone stops by itself after BEEP_MS.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A device without a vibrator service gets only the beep; vibrate needs the VIBRATE
        // permission in the host app.
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    public synchronized void close() {
        // After close the next beep makes a new generator, so close may run on pause and beeps
        // still work after resume.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}

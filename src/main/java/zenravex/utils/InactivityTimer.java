/*
 * Runs a main-looper countdown that finishes the activity; each scan or resume restarts it, and a
 * pause or shutdown cancels it.
 */
package zenravex.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan while it is resumed.
 */
public final class InactivityTimer implements Runnable {

    static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    /**
     * Bound to the main looper, so finish runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        onActivity();
    }

    /**
     * Starts the count down again.
     */
    public void onActivity() {
        // Removing before posting keeps at most one pending countdown, however often this is
        // called.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(this);
    }

    /**
     * The same removal as onPause; after it nothing finishes the activity until onResume or
     * onActivity posts again.
     */
    public void shutdown() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        activity.finish();
    }
}

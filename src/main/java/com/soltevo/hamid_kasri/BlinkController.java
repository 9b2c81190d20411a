/*
 * Keeps one self-reposting Runnable on a main-looper Handler: loop runs the caller's tick and
 * schedules itself again 500 ms later, until stop removes it. The first tick comes one interval
 * after start.
 */
package com.soltevo.hamid_kasri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), for example to
 * blink the elapsed time while the player is paused.
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or restarts the interval when already ticking. */
    void start() {
        // Removing the loop first keeps a repeated start from running two loops at twice the rate.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}

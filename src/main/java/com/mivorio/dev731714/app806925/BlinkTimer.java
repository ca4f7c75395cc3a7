/*
 * Runs a task on the main thread every 500 ms: each tick runs the task and then posts itself again
 * while running is set. start posts the first tick one interval later, and stop clears the flag
 * and removes any queued tick.
 */
package com.mivorio.dev731714.app806925;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second between start() and stop(), to blink a view. */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
        // A second start while running is ignored, so ticks never double up.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

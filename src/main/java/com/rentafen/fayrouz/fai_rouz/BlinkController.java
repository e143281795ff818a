/*
 * Keeps at most one self-reposting Runnable pending on a main-looper Handler. Each tick runs the
 * caller's toggle and queues the next tick 500 ms later, so the toggle keeps running on the main
 * thread until stop removes the pending tick.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a fixed interval until stopped. The screens toggle the
 * current-time label with it while paused. stop only ends the ticks: the caller makes the label
 * visible again.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    /**
     * The tick reposts itself after each toggle, so the chain lives on one pending post; removing
     * that post ends it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking. A second start while blinking restarts the ticks rather than doubling them.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

package com.mivorio.dev455392.app803231;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time while playback is paused.
 */
final class BlinkTimer {
    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable onTick) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is queued before onTick runs, so a stop() called from onTick
                // cancels it.
                handler.postDelayed(this, TICK_MILLIS);
                onTick.run();
            }
        };
    }

    /**
     * Starts ticking now; a timer already running starts over.
     */
    void start() {
        // Removed first so a restart never leaves two ticks queued, which would blink twice as
        // fast.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}

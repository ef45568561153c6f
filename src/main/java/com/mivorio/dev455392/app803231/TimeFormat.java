package com.mivorio.dev455392.app803231;

import java.util.Locale;

/**
 * Track positions and durations as the player shows them.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", for example 61000 gives "1:01" and 4500000 gives "75:00".
     */
    static String format(int millis) {
        // Integer division drops the fraction: 1999 gives seconds 1 and "0:01". Minutes never roll
        // over into hours.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

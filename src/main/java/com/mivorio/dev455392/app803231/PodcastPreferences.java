package com.mivorio.dev455392.app803231;

import android.content.Context;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has one player, which streams every track.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is not read. Every call gives STREAM.
        return PlayerType.STREAM;
    }
}

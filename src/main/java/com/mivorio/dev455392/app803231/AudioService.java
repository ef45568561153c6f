package com.mivorio.dev455392.app803231;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the screens' playlists. So far only its playback states and the hooks the
 * playlist managers call; playback itself comes with its own issue.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * A playlist manager loaded a fresh saved playlist. Handing it to the running service comes
     * with playback.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager expanded a playlist; it passes the playlist as it was before expanding.
     * Handing the result to the running service comes with playback.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

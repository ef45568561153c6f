package com.mivorio.dev455392.app803231;

/**
 * One entry of an AudioCacheMap: where a track stands in the offline cache and the file it is
 * stored in.
 */
public class CacheItem {
    /**
     * Shared by every empty() caller. A change to its fields would show for every track the cache
     * lacks.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the track's file is stored in the cache.
     */
    boolean cached;
    CacheState state = CacheState.NONE;
    /**
     * Name of the track's file in the cache directory; empty until one is given.
     */
    String fileName = "";
    /**
     * The number the screens keep per track (set back to 0 when a track is restarted).
     */
    int size;

    /**
     * The shared entry handed out for a track the cache does not hold; read it, never change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}

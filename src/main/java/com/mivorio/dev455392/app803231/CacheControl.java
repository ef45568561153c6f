package com.mivorio.dev455392.app803231;

import android.app.PendingIntent;

/**
 * What the offline audio cache offers its clients; AudioCacheService implements it.
 */
public interface CacheControl {
    /**
     * Told of every change of a track's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    /**
     * Screens pass the cache file name as the key, the same one AudioService reads.
     */
    void selectCache(String key);

    void setItemFlag(String uri, boolean downloaded);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    String getCacheDirectory();

    boolean hasItem(String uri);
}

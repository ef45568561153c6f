package com.mivorio.dev455392.app803231;

/**
 * Kind of a playlist entry; the constants are the strings of each screen's
 * {@code R.array.<screen>_track_types}.
 */
public enum TrackType {
    /** A file in the APK's assets, opened with {@code openFd(playlist.folder + "/" + uri)}. */
    ASSET,
    /** An http(s) file: may be cached, shared and set as a sound. */
    REMOTE_FILE,
    /** A stream URL: never cached or set as a sound; its info is the stream server's status. */
    LIVE_STREAM,
    /** An RSS feed that the playlist expander replaces by its episodes. */
    FEED;

    /**
     * The adapter uses this to keep cache entries out of stream rows' menus.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}

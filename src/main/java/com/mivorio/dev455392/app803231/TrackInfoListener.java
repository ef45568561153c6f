package com.mivorio.dev455392.app803231;

/**
 * Receives the tags {@link AssetInfoTask} or {@link StreamMetadataTask} read from a track.
 */
public interface TrackInfoListener {
    /**
     * @param info the track's tags, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}

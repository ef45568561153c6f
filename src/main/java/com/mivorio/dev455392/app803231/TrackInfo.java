package com.mivorio.dev455392.app803231;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a track file; a field is null where the file has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Errors from release are dropped, so a caller's finally block cannot replace the outcome of
     * the read.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}

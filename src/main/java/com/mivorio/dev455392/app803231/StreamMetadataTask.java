package com.mivorio.dev455392.app803231;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its URL and hands them to a
 * {@link TrackInfoListener} (null when they can't be read).
 */
public class StreamMetadataTask extends LoadTask<String> {
    private final TrackInfoListener listener;
    private TrackInfo info;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    void load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Empty headers. The two-argument form is the one that opens a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            info = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // not a readable media file: info stays null
        } finally {
            // Released on every path, including after a failed setDataSource.
            TrackInfo.release(retriever);
        }
    }

    @Override
    void deliver() {
        // Delivers null when load threw before info was set.
        listener.onTrackInfo(info);
    }
}

package com.mivorio.dev455392.app803231;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets and hands them to a
 * {@link TrackInfoListener} (null when they can't be read). Closes the descriptor it is given.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;
    private TrackInfo info;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    void load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the track within the file the asset descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // not a readable media file: info stays null
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed on every load.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    void deliver() {
        // info is null when reading failed, so the listener must handle null.
        listener.onTrackInfo(info);
    }
}

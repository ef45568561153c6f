package com.mivorio.dev455392.app803231;

/**
 * Used when track info cannot be fetched: it shows the info dialog with only title and description
 * filled in.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio321885 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio321885 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        new TrackInfoLoadedCallback(audio, item).onTrackInfo(null);
    }
}

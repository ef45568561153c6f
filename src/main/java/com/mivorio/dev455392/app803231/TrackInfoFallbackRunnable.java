package com.mivorio.dev455392.app803231;

/**
 * Used when track info cannot be fetched: it shows the info dialog with only title and URL filled
 * in.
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
        audio.removeDialog(3);
        Audio321885.access$5300(audio);
        Audio321885.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio321885.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}

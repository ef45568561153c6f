package com.mivorio.dev455392.app803231;

/**
 * When no track info is available, album, artist and year are set to empty strings so old values
 * from the last track are not shown.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio321885 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio321885 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        audio.removeDialog(3);
        Audio321885.access$5300(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackAlbum = trackInfo.album;
            audio.trackArtist = trackInfo.artist;
            audio.trackYear = trackInfo.year;
        }
        else
        {
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio321885.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio321885.access$5500(audio);
        audio.showDialog(2);
    }
}

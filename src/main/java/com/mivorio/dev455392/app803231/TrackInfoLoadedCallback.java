/*
 * Fills the activity's track-info fields and replaces dialog 3 with dialog 2. Title and
 * description always come from the AudioItem. Album, artist and year come from trackInfo, or
 * become empty strings when it is null, and the Shoutcast field is always cleared. Scroll is reset
 * and the controls refreshed before the dialog opens, so it shows the new values.
 */
package com.mivorio.dev455392.app803231;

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
        audio.removeDialog(3);
        audio.dismissTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.refreshControls();
        audio.showDialog(2);
    }
}

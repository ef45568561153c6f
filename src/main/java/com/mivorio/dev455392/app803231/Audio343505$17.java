package com.mivorio.dev455392.app803231;

final class Audio343505$17
  implements TrackInfoListener
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505$17(Audio343505 paramAudio343505, AudioItem paramAudioItem)
  {
    this.activity = paramAudio343505;
    this.item = paramAudioItem;
  }

  /**
   * Closes dialog 3 first, fills the info fields and sets trackInfoLoaded, then shows dialog 2 so
   * it opens with the filled values.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio343505.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // If no track info arrives, the artist, album and year are blanked so values from an earlier
    // track are not shown.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // The comment is always cleared because TrackInfo supplies none here.
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    Audio343505.access$5100(this.activity);
    this.activity.trackInfoLoaded = true;
    Audio343505.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}

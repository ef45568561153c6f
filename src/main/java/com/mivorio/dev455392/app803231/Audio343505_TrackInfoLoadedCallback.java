package com.mivorio.dev455392.app803231;

/**
 * Receives the tags read for one item; a null result still opens dialog 2 with the item's own
 * title and description.
 */
final class Audio343505_TrackInfoLoadedCallback
  implements TrackInfoListener
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505_TrackInfoLoadedCallback(Audio343505 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3 first, fills the info fields and sets showingTrackInfo, then shows dialog 2 so
   * it opens with the filled values.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Called off the main thread: the body runs on the activity's handler.
    this.activity.handler.post(new Runnable() { @Override public void run() {
    activity.removeDialog(3);
    activity.dismissTrackInfo();
    // The title always comes from the item, never from the read tags.
    activity.trackInfoTitle = item.title;
    // If no track info arrives, the artist, album and year are blanked so values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The stream text is always cleared because TrackInfo supplies none here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.refreshControls();
    activity.showDialog(2);
    }});
  }
}

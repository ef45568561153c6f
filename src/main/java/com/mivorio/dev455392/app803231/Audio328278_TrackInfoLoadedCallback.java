/*
 * Receives the tags read for one item and, on the activity's handler, fills its track-info fields
 * and opens the track-info dialog; when no tags could be read, artist, album and year are blanked
 * and only the item's title and description remain.
 */
package com.mivorio.dev455392.app803231;

final class Audio328278_TrackInfoLoadedCallback implements TrackInfoListener {
  final Audio328278 activity;
  final AudioItem item;

  Audio328278_TrackInfoLoadedCallback(Audio328278 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Called off the main thread: the body runs on the activity's handler.
    activity.handler.post(new Runnable() { @Override public void run() {
    activity.removeDialog(Audio328278.DIALOG_ID_ITEM_METADATA);
    activity.dismissTrackInfo();
    
    // The title always comes from the item, never from the tags.
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared for every result, tags or not.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    
    activity.showingTrackInfo = true;
    
    activity.refreshControls();
    activity.showDialog(Audio328278.DIALOG_ID_TRACK_INFO);
    }});
  }
}

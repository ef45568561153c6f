/*
 * Removes the waiting dialog and shows the track-info dialog for an item with nothing but its own
 * title and description.
 */
package com.mivorio.dev455392.app803231;

final class Audio328278_TrackInfoFallbackRunnable implements Runnable {
  final Audio328278 activity;
  final AudioItem item;

  Audio328278_TrackInfoFallbackRunnable(Audio328278 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio328278.DIALOG_ID_ITEM_METADATA);
    activity.dismissTrackInfo();
    activity.refreshControls();
    
    activity.trackInfoTitle = item.title;
    // Each tag field lives on the activity, so resetting every one keeps values of a previously
    // shown track from carrying over.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    
    activity.showingTrackInfo = true;
    activity.showDialog(Audio328278.DIALOG_ID_TRACK_INFO);
  }
}

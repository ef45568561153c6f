package com.mivorio.dev455392.app803231;

/**
 * Shows the track info dialog with only the item's own title and description; artist, album, year
 * and stream text are blanked.
 */
final class Audio321838_TrackInfoFallbackRunnable
implements Runnable
{
 final Audio321838 owner;
 final AudioItem item;

 Audio321838_TrackInfoFallbackRunnable(Audio321838 owner, AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void run()
 {
  this.owner.removeDialog(Audio321838.TRACK_INFO_PROGRESS_DIALOG_ID);
  // Here the view is refreshed before the fields are set, unlike the track info listener, which
  // refreshes after resetTrackInfoScroll.
  this.owner.dismissTrackInfo();
  this.owner.refreshControls();
  this.owner.trackInfoTitle = this.item.title;
  this.owner.trackInfoArtist = "";
  this.owner.trackInfoAlbum = "";
  this.owner.trackInfoYear = "";
  this.owner.trackInfoShoutcast = "";
  this.owner.trackInfoDescription = this.item.description;
  this.owner.resetTrackInfoScroll();
  // Set before showDialog is called.
  this.owner.showingTrackInfo = true;
  this.owner.showDialog(Audio321838.TRACK_INFO_DIALOG_ID);
 }
}

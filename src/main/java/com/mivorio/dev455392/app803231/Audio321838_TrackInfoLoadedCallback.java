package com.mivorio.dev455392.app803231;

/**
 * Receives tags off the main thread and, when run on the owner's handler, fills the owner's fields
 * and opens the track info dialog.
 */
final class Audio321838_TrackInfoLoadedCallback
implements TrackInfoListener, Runnable
{
 final Audio321838 owner;
 final AudioItem item;
 /**
  * Written by onTrackInfo before posting and read in run; null means the tags could not be read.
  */
 TrackInfo trackInfo;

 Audio321838_TrackInfoLoadedCallback(Audio321838 owner, AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
  // Called off the main thread: the dialog work below is posted to the owner's handler.
  this.trackInfo = trackInfo;
  this.owner.handler.post(this);
 }

 @Override
 public final void run()
 {
  // Dialog 3 is removed before the owner's fields are filled, and dialog 2 is shown only after
  // showingTrackInfo is set.
  this.owner.removeDialog(Audio321838.TRACK_INFO_PROGRESS_DIALOG_ID);
  this.owner.dismissTrackInfo();
  this.owner.trackInfoTitle = this.item.title;
  if (trackInfo != null)
  {
   this.owner.trackInfoArtist = trackInfo.artist;
   this.owner.trackInfoAlbum = trackInfo.album;
   this.owner.trackInfoYear = trackInfo.year;
  }
  else
  {
   // With no track info, empty strings are used instead of null, so the owner never keeps values
   // from a previous track.
   this.owner.trackInfoArtist = "";
   this.owner.trackInfoAlbum = "";
   this.owner.trackInfoYear = "";
  }
  this.owner.trackInfoShoutcast = "";
  this.owner.trackInfoDescription = this.item.description;
  this.owner.resetTrackInfoScroll();
  this.owner.showingTrackInfo = true;
  this.owner.refreshControls();
  this.owner.showDialog(Audio321838.TRACK_INFO_DIALOG_ID);
 }
}

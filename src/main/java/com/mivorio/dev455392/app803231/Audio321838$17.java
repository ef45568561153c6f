package com.mivorio.dev455392.app803231;

final class Audio321838$17
implements TrackInfoListener, Runnable
{
 final Audio321838 owner;
 final AudioItem item;
 TrackInfo trackinfo;

 Audio321838$17(Audio321838 audio321838, AudioItem audioitem)
 {
  super();
  this.owner = audio321838;
  this.item = audioitem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackinfo)
 {
  // Called off the main thread: the dialog work below is posted to the owner's handler.
  this.trackinfo = trackinfo;
  this.owner.handler.post(this);
 }

 @Override
 public final void run()
 {
  // Dialog 3 is removed before the owner's fields are filled, and dialog 2 is shown only after
  // showingTrackInfo is set.
  this.owner.removeDialog(3);
  this.owner.dismissTrackInfo();
  this.owner.trackInfoTitle = this.item.title;
  if (trackinfo != null)
  {
   this.owner.trackInfoArtist = trackinfo.artist;
   this.owner.trackInfoAlbum = trackinfo.album;
   this.owner.trackInfoYear = trackinfo.year;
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
  this.owner.sendTrackInfoMessage();
  this.owner.showingTrackInfo = true;
  this.owner.refreshIdleRunnable();
  this.owner.showDialog(2);
 }
}

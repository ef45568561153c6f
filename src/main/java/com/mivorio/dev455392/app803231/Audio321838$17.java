package com.mivorio.dev455392.app803231;

final class Audio321838$17
implements TrackInfoListener
{
 final Audio321838 owner;
 final AudioItem item;

 Audio321838$17(Audio321838 audio321838, AudioItem audioitem)
 {
  super();
  this.owner = audio321838;
  this.item = audioitem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackinfo)
 {
  // Dialog 3 is removed before the owner's fields are filled, and dialog 2 is shown only after
  // infoReady is set.
  this.owner.removeDialog(3);
  Audio321838.resetTrackState(this.owner);
  this.owner.trackTitle = this.item.title;
  if (trackinfo != null)
  {
   this.owner.artist = trackinfo.artist;
   this.owner.album = trackinfo.album;
   this.owner.genre = trackinfo.genre;
  }
  else
  {
   // With no track info, empty strings are used instead of null, so the owner never keeps values
   // from a previous track.
   this.owner.artist = "";
   this.owner.album = "";
   this.owner.genre = "";
  }
  this.owner.comment = "";
  this.owner.filePath = this.item.filePath;
  Audio321838.applyTrackInfo(this.owner);
  this.owner.infoReady = true;
  Audio321838.refreshTrackView(this.owner);
  this.owner.showDialog(2);
 }
}

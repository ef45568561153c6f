package com.mivorio.dev455392.app803231;

final class Audio321838$18
implements Runnable
{
 final Audio321838 owner;
 final AudioItem item;

 Audio321838$18(Audio321838 audio321838, AudioItem audioitem)
 {
  super();
  this.owner = audio321838;
  this.item = audioitem;
 }

 @Override
 public final void run()
 {
  this.owner.removeDialog(3);
  // Here the view is refreshed before the fields are set, unlike the track info listener, which
  // refreshes after applyTrackInfo.
  Audio321838.resetTrackState(this.owner);
  Audio321838.refreshTrackView(this.owner);
  this.owner.trackTitle = this.item.title;
  this.owner.artist = "";
  this.owner.album = "";
  this.owner.genre = "";
  this.owner.comment = "";
  this.owner.filePath = this.item.filePath;
  Audio321838.applyTrackInfo(this.owner);
  this.owner.infoReady = true;
  this.owner.showDialog(2);
 }
}

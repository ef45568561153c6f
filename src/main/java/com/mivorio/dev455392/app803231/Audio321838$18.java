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
  // refreshes after sendTrackInfoMessage.
  this.owner.dismissTrackInfo();
  this.owner.refreshIdleRunnable();
  this.owner.trackInfoTitle = this.item.title;
  this.owner.trackInfoArtist = "";
  this.owner.trackInfoAlbum = "";
  this.owner.trackInfoYear = "";
  this.owner.trackInfoShoutcast = "";
  this.owner.trackInfoDescription = this.item.description;
  this.owner.sendTrackInfoMessage();
  this.owner.showingTrackInfo = true;
  this.owner.showDialog(2);
 }
}

package com.mivorio.dev455392.app803231;

final class Audio321838$16
implements LiveStreamInfoTask.PlaylistListener
{
 final Audio321838 owner;
 final AudioItem item;

 Audio321838$16(Audio321838 audio321838, AudioItem audioitem)
 {
  super();
  this.owner = audio321838;
  this.item = audioitem;
 }

 @Override
 public final void onResult(FileScanResult fileScanResult)
 {
  this.owner.showTrackInfo(this.item, fileScanResult);
 }

 @Override
 public final void onStatus(String s, int i)
 {
  // Only status codes -3 and -1 update the owner's status message; all other codes are ignored.
  if (i == -3 || i == -1)
  {
   this.owner.lastBadHtml = s;
  }
 }
}

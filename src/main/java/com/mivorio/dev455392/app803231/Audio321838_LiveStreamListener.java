/*
 * Passes live stream scan results for one audio item to its owner's track info display, and stores
 * the address in owner.lastBadHtml when status code -3 or -1 arrives.
 */
package com.mivorio.dev455392.app803231;

final class Audio321838_LiveStreamListener
implements LiveStreamInfoTask.PlaylistListener
{
 final Audio321838 owner;
 final AudioItem item;

 Audio321838_LiveStreamListener(Audio321838 owner, AudioItem item)
 {
  this.owner = owner;
  this.item = item;
 }

 @Override
 public final void onResult(FileScanResult fileScanResult)
 {
  this.owner.showTrackInfo(this.item, fileScanResult);
 }

 @Override
 public final void onStatus(String address, int code)
 {
  if (code == -3 || code == -1)
  {
   this.owner.lastBadHtml = address;
  }
 }
}

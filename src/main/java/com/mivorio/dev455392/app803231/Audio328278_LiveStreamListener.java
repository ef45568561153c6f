/*
 * Receives the playlist lookup for one live-stream item: a result goes to the activity's
 * track-info display, and codes -3 and -1 store the address in lastBadHtml.
 */
package com.mivorio.dev455392.app803231;

final class Audio328278_LiveStreamListener implements LiveStreamInfoTask.PlaylistListener {
  final Audio328278 activity;
  final AudioItem item;
  
  Audio328278_LiveStreamListener(Audio328278 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(FileScanResult result) {
    activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onStatus(String address, int code)
  {
    // Any other code leaves the stored address as it was.
    if (code == -3 || code == -1) {
      activity.lastBadHtml = address;
    }
  }
}

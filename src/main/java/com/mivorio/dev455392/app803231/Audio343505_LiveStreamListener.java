package com.mivorio.dev455392.app803231;

/**
 * Passes scan results on to the activity and keeps only certain status messages.
 */
final class Audio343505_LiveStreamListener
  implements LiveStreamInfoTask.PlaylistListener
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505_LiveStreamListener(Audio343505 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(FileScanResult result)
  {
    // The item passed is the one this listener was created for, so each result names its own
    // track.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String address, int code)
  {
    // Only codes -3 and -1 update the stored bad address. Every other code is ignored.
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = address;
  }
}

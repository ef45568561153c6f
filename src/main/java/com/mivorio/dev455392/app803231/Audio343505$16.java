package com.mivorio.dev455392.app803231;

/**
 * Passes scan results on to the activity and keeps only certain status messages.
 */
final class Audio343505$16
  implements LiveStreamInfoTask.PlaylistListener
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505$16(Audio343505 paramAudio343505, AudioItem paramAudioItem)
  {
    this.activity = paramAudio343505;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(FileScanResult paramFileScanResult)
  {
    this.activity.showTrackInfo(this.item, paramFileScanResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update the stored bad address. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}

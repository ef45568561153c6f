package com.mivorio.dev455392.app803231;

final class Audio328278$16 implements LiveStreamInfoTask.PlaylistListener {
  final Audio328278 this$0;
  final AudioItem val$item;
  
  Audio328278$16(Audio328278 paramAudio328278, AudioItem paramAudioItem)
  {this$0 = paramAudio328278;val$item = paramAudioItem;}
  
  @Override
  public final void onResult(FileScanResult result) {
    this$0.showTrackInfo(val$item, result);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 keep the passed text as the activity's last bad HTML; all other
    // codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}

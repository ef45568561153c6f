package com.mivorio.dev455392.app803231;

/**
 * Fallback path that shows only the item's own title and description, clearing every looked-up
 * field.
 */
final class Audio328278$18 implements Runnable {
  final Audio328278 this$0;
  final AudioItem val$item;

  Audio328278$18(Audio328278 paramAudio328278, AudioItem paramAudioItem)
  {
    this$0 = paramAudio328278;val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.dismissTrackInfo();
    this$0.refreshIdleRunnable();
    
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.sendTrackInfoMessage();
    
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

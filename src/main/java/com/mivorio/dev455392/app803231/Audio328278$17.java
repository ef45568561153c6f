package com.mivorio.dev455392.app803231;

final class Audio328278$17 implements TrackInfoListener {
  final Audio328278 this$0;
  final AudioItem val$item;

  Audio328278$17(Audio328278 paramAudio328278, AudioItem paramAudioItem)
  {
    this$0 = paramAudio328278;val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo paramTrackInfo)
  {
    // Called off the main thread: the body runs on the activity's handler.
    this$0.handler.post(new Runnable() { @Override public void run() {
    // Removes dialog 3 before showing dialog 2, so the two track-info dialogs are never both on
    // screen.
    this$0.removeDialog(3);
    this$0.dismissTrackInfo();
    
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog, with the title and description from the item and empty
    // artist, album and year.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.sendTrackInfoMessage();
    
    // The flag is set before the idle timer is refreshed and the dialog is shown.
    this$0.showingTrackInfo = true;
    
    this$0.refreshIdleRunnable();
    this$0.showDialog(2);
    }});
  }
}

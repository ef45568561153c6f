package com.mivorio.dev455392.app803231;

final class Audio343505$18
  implements Runnable
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505$18(Audio343505 paramAudio343505, AudioItem paramAudioItem)
  {
    this.activity = paramAudio343505;
    this.item = paramAudioItem;
  }

  /**
   * Shows the info dialog with only the item's title and location, with all other fields blank.
   * The info is still marked loaded, so dialog 2 shows this reduced view.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio343505.access$5300(this.activity);
    Audio343505.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    Audio343505.access$5100(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}

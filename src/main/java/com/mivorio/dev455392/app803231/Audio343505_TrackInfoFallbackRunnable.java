package com.mivorio.dev455392.app803231;

final class Audio343505_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio343505 activity;
  final AudioItem item;

  Audio343505_TrackInfoFallbackRunnable(Audio343505 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows the info dialog with only the item's title and description, with all other fields blank.
   * The info is still marked loaded, so dialog 2 shows this reduced view.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfo();
    // Controls are refreshed before the fields are set, unlike the loaded callback, which
    // refreshes after setting showingTrackInfo.
    this.activity.refreshControls();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog(2), so the dialog opens with the flag already on.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

package com.mivorio.dev455392.app803231;

import android.widget.Toast;

/**
 * Error path: closes the metadata wait dialog and shows a toast; no track info fields are touched.
 */
final class Audio328278_TrackInfoErrorRunnable implements Runnable {
  final Audio328278 activity;

  Audio328278_TrackInfoErrorRunnable(Audio328278 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(Audio328278.DIALOG_ID_ITEM_METADATA);
    // The waiting dialog 3 is removed before the message is shown.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

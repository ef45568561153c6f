/*
 * Runnable that reports a failed track-information lookup on its owning Audio343505 screen.
 */
package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class Audio343505_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio343505 activity;

  Audio343505_TrackInfoErrorRunnable(Audio343505 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog, unlike dismissDialog, lets the next showDialog(3) build the dialog afresh.
    this.activity.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

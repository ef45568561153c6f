/*
 * Runnable that reports a failed track-information lookup on its owning Audio321838 activity.
 */
package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class Audio321838_TrackInfoErrorRunnable
implements Runnable
{
 final Audio321838 owner;

 Audio321838_TrackInfoErrorRunnable(Audio321838 owner)
 {
  this.owner = owner;
 }

 @Override
 public final void run()
 {
  // removeDialog, unlike dismissDialog, lets the next showDialog build the progress dialog afresh.
  this.owner.removeDialog(Audio321838.TRACK_INFO_PROGRESS_DIALOG_ID);
  Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}

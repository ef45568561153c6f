package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class Audio343505$19
  implements Runnable
{
  final Audio343505 activity;

  Audio343505$19(Audio343505 paramAudio343505)
  {
    this.activity = paramAudio343505;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class Audio321838$19
implements Runnable
{
 final Audio321838 owner;

 Audio321838$19(Audio321838 audio321838)
 {
  super();
  this.owner = audio321838;
 }

 @Override
 public final void run()
 {
  this.owner.removeDialog(3);
  // Dialog 3 is dismissed before the toast, and no track fields are changed on this path.
  Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
 }
}

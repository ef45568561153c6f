package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class Audio328278$19 implements Runnable {
  final Audio328278 this$0;

  Audio328278$19(Audio328278 paramAudio328278) {
    this$0 = paramAudio328278;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. The waiting dialog 3 is removed before the message is shown.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

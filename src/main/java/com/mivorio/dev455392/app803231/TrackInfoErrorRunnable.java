/*
 * Removes dialog 3 from the Audio321885 activity and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev455392.app803231;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio321885 audio;

    TrackInfoErrorRunnable(Audio321885 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

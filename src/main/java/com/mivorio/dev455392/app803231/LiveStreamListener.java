package com.mivorio.dev455392.app803231;

/**
 * Passes scan results on to the activity, and records the address when the error code is -3 or
 * -1.
 */
final class LiveStreamListener implements LiveStreamInfoTask.PlaylistListener {
    final Audio321885 audio;
    final AudioItem item;

    LiveStreamListener(Audio321885 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(FileScanResult scanResult) {
        // The result always goes with the item this listener was made for, whichever track the
        // activity is on when it arrives.
        audio.showTrackInfo(item, scanResult);
    }

    @Override
    public final void onStatus(String address, int error) {
        // Any other error code is ignored, and lastBadHtml keeps its previous value.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = address;
        }
    }
}

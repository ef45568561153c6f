package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. Skeleton: the ringtone issue
 * fills it.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files,
 * then answers with a local broadcast, SAVED or ERROR, carrying the file name. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater run in the foreground with, on the cache
     * service's channel.
     */
    static Notification notification(Context context) {
        // The audio_cache channel must exist before this is posted on Android 8 and later; it is
        // not created here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started in the
        // foreground must call startForeground soon after starting.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";

        try {
            // A missing map becomes an IOException, so it gets the same ERROR broadcast as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache map registered for " + filename);
            }
            // write holds the map's lock, so edits to the map wait until the file is written.
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one the cache service has selected:
 * takes that file's map (the registered one, else the file's content, else a new map), marks the
 * KEY track downloaded at PATH and writes the file. Answers with a local broadcast, SAVED or ERROR,
 * that echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";

        try {
            // The registered map is used first, so changes held in memory are kept and written
            // out.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                int capacity = AudioCacheService.getCacheCapacity();
                // A missing file starts an empty map; an unreadable one ends in the ERROR
                // broadcast.
                map = file.exists() ? AudioCacheMap.read(file, capacity) : new AudioCacheMap(capacity, null);
            }
            // Only the file's name is kept, and the map resolves it against its own directory, so
            // the path must lie there.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so listeners get KEY, PATH and the autoplay extras back
        // unchanged.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into an AudioCacheMap, registers the map with
 * AudioCacheService.putCacheMap and then answers with a local broadcast: LOADED, FILE_NOT_FOUND or
 * ERROR, each carrying the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev455392.app803231.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app803231.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is relative to the app's private files, and the same name keys the map in
        // AudioCacheService.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";

        // A missing file is not an error: the reply is FILE_NOT_FOUND and no map is registered.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.getCacheCapacity()));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // The action ends in the result, so a listener registers for LOADED, FILE_NOT_FOUND or
        // ERROR separately.
        Intent reply = new Intent("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

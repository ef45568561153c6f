/*
 * Keeps one active audio cache map, named by a cache filename, and starts other services that
 * download files or load, save and update cache files, then turns their local broadcasts into
 * item-state changes and AudioCache broadcasts of its own. The maps are also kept in a static
 * table keyed by filename, so a map outlives the service and is handed to the saver, loader and
 * merge steps by name only. Each download started raises a counter for one shared foreground
 * notification, and each finished, cancelled or failed download that the service owns lowers it.
 * At zero, the current map is saved if anything changed since the last save started, and the
 * notification is removed. onCreate must run before any other method, because it creates the
 * broadcast manager and registers the receivers that every asynchronous result depends on.
 */
package com.mivorio.dev455392.app803231;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service (the onStartCommand actions) and as a bound CacheControl, and
 * the two paths share the same current map and state.
 */
public class AudioCacheService extends Service implements CacheControl {
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the loader is working on, or "" when none. loadCache will not start
     * the same file twice while this holds it. It is cleared when a load of the current key
     * completes, and when the loader reports that load cancelled, not found or failed.
     */
    private String loadingFilename;

    /**
     * Every map this service creates gets the same fixed capacity of 1024.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Static, so entries survive onDestroy and a later service instance can find them. It is
     * created on the first put, which is why readers check it for null. ConcurrentHashMap accepts
     * no null keys or values, so putCacheMap filters both out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * "" means no cache has been selected yet; selectCache relies on that to merge items gathered
     * before the first selection.
     */
    private String currentKey = "";
    /**
     * A cache filename to load once the running save reports back. loadCache clears it when it
     * starts that same file.
     */
    private String pendingKey = "";

    /**
     * Receives delete results from a map and turns them into a DELETED broadcast, or an ERROR
     * broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener itemListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename, and
     * anything else replaces it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, and for any name not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * Field initializers run in textual order, so itemListener above is already set when this map
     * is built. Its statusListener is attached in onCreate and switchCache, not here.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), itemListener);
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every status change stamps lastActivityTime, which is what hasPendingSave compares against
     * lastSaveTime. The change is then broadcast and passed on to the external listener, if one is
     * set.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();

            broadcastStatusChange(file, state);

            if (externalListener != null) {
                externalListener.onStatusChanged(file, state);
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a download in flight. It is created on the first add and reset to null once it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * The file a save is running for, and the time it started. SAVED copies that start time into
     * lastSaveTime, so changes made during the save still count as unsaved.
     */
    private String savingFilename;
    private long savingTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started under the foreground notification and not yet finished. It is raised in
     * startForegroundNotification and lowered by the receivers, and it never goes below zero.
     */
    private int foregroundCount;

    /**
     * Both start at 0, so a fresh service has no pending save until a status change, load or merge
     * stamps lastActivityTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private CacheControl.StatusListener externalListener;

    /**
     * Flags the file in private preferences under "notfound_" plus the filename, so loadAndMerge
     * will not try it again. apply() writes in the background and returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call counts one more download and reposts the single notification id. Parallel
     * downloads therefore share one notification, and the counter decides when it can go.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reads the flag written by markNotFound. It gives false for a null or empty name and for any
     * file never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key, false);
            }
        }

        return result;
    }

    /**
     * Starts the loader for a file unless that file is already loading. loadingFilename is set
     * before startService, so a second call for the same name, made before the loader answers, is
     * ignored. The result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);
                loadingFilename = filename;

                startService(intent);

                // The requested load is now running, so it is dropped from pendingKey; otherwise a
                // later save result would start it a second time.
                if (filename.equals(pendingKey)) {
                    pendingKey = "";
                }
            }
        }
    }

    /**
     * Saves the current map under currentKey only when a status change, load or merge happened
     * after the last completed save started.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSaver(currentKey, currentMap);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentMap != null) {
            currentMap.setSize(fromUri, size);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.ALREADY_IN_CACHE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * The key must not be null, because length() is called on it. Selecting the current key does
     * nothing. The first selection, while currentKey is still "", switches with merging on, so
     * items gathered before any cache was chosen join the selected map. Any later selection saves
     * the old map under its old key first, then switches without merging.
     */
    @Override
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (currentMap != null) {
                if (key.equals(currentKey)) {
                    return;
                }

                if (currentKey == null || currentKey.length() <= 0) {
                    switchCache(key, true);
                    return;
                }

                saveCurrent();
            }

            switchCache(key, false);
        }
    }

    /**
     * The map is registered under the old key before the save starts, so a later switch back to
     * that key finds it in the table instead of loading it again.
     */
    private void saveCurrent() {
        putCacheMap(currentKey, currentMap);
        saveCache(currentKey);
    }

    /**
     * A save whose start time is earlier than the last activity leaves work pending. Example: a
     * save starts at time 100 and a status change comes at 150. SAVED sets lastSaveTime to 100,
     * which is less than 150, so the next check still saves.
     */
    private boolean hasPendingSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused for every download. Progress set by the PROGRESS
     * handler stays on it until overwritten; download() only resets the text. setOnlyAlertOnce
     * keeps the frequent progress updates from alerting again, and "audio_cache" is the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which for SAVE_CACHE can differ from currentKey.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.DOWNLOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    @Override
    public final void setItemFlag(String file, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(file, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, when a download was started, or when the file
     * is already cached. It returns false when there is no map, the URI is null or empty, or
     * ConnectionState reports no connection; in that last case nothing is queued and no status
     * changes.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            result = true;
        } else {
            if (currentMap != null && fromUri != null && fromUri.length() > 0) {
                // A download is started when the caller forces it, when the item is not flagged
                // downloaded, or when the flagged file no longer exists at its recorded path.
                // Example: the item is flagged downloaded but its file was removed, so the item is
                // fetched again rather than reported ALREADY_IN_CACHE.
                if (overwrite || !currentMap.isDownloaded(fromUri) || !(new File(currentMap.getPath(fromUri)).exists())) {
                    if (ConnectionState.isAvailable()) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        //noinspection ResultOfMethodCallIgnored
                        new File(currentMap.getDirectory()).mkdirs();
                        // A new file name is made and stored before the intent is built, because
                        // TO_PATH below reads the path back from the map.
                        String filename = currentMap.makeFileName(fromUri);
                        currentMap.setFileName(fromUri, filename);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.TO_PATH", currentMap.getPath(fromUri));
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", autoplay);
                        // The cache filename travels with the download, so the receiver can tell
                        // whether the result belongs to the current map or must be forwarded to
                        // AudioCacheUpdater for another cache file.
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.AUDIO_CACHE_FILENAME", currentKey);
                        // Each request is stamped with the time it was sent. cancelDownload stamps
                        // its CANCEL request the same way.
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            intent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT", playIntent);
                        }
                        // The downloader is always told to overwrite, so a partial file left by an
                        // earlier download is fetched again rather than reported as downloaded.
                        intent.putExtra("com.mivorio.dev455392.app803231.extra.OVERWRITE", true);
                        // The downloader is given text/html as a type it must not accept.
                        ArrayList<String> badContentTypes = new ArrayList<>();
                        badContentTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev455392.app803231.extra.UNACCEPTABLE_MIME_TYPES", badContentTypes);

                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The foreground notification is started, and the counter raised, before
                        // the downloader starts, so every download the receivers later count down
                        // was counted up here.
                        startForegroundNotification(notification);
                        startService(intent);

                        // Recorded last, so later calls for the same URI return true at the first
                        // check instead of starting a second download.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                } else {
                    // The file is already in place, so the item is simply marked READY and
                    // announced without any download.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, currentMap.getPath(fromUri));
                    result = true;
                }
            }
        }

        return result;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.DELETED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Returns "" when there is no map, which is the state after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getDirectory();
        }

        return result;
    }

    /**
     * The status travels as its enum constant name, so receivers must compare names, not ordinals.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.STATUS_CHANGE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.STATUS", status.name());
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILE", file);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sends an ERROR with an empty FILE and no message; the loader and saver failure paths use
     * this form.
     */
    final void broadcastError() {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILE", "");

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * The filename must not be null. Files flagged not found and the current key itself are
     * skipped. The loader is asked to merge and delete, and the result arrives in the merge branch
     * of AudioCacheLoaderReceiver. This path does not use loadingFilename, so several merges can
     * be running at once.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentKey)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);
                    loadIntent.putExtra("com.mivorio.dev455392.app803231.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh map is created, registered, made current and
     * loaded. The loader's LOADED result later calls this method again with merging on. Otherwise
     * the registered map gets both listeners reattached, because onDestroy detaches them and a map
     * from the table may have none. When add is set and it is a different map, the current items
     * are merged into it before it becomes current.
     */
    private void switchCache(String filename, boolean add) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            currentMap = new AudioCacheMap(getCacheCapacity(), itemListener);
            currentMap.statusListener = statusListener;
            putCacheMap(filename, currentMap);
            loadCache(filename);
        } else {
            map.deleteListener = itemListener;
            map.statusListener = statusListener;
            if (add && currentMap != null) {
                if (map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }

        // currentKey changes only after currentMap does, in both branches. Receivers compare
        // incoming cache filenames against it.
        currentKey = filename;
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE", message);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Ignores a null or empty name, a null map, and any request for the file already being saved;
     * such a request is dropped, not queued. The map is registered under the name because the
     * saver intent carries only the filename. ContextCompat starts the saver as a foreground
     * service on Android O and later, and with startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, map);

                intent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * False when nothing is pending, since the set is null whenever it is empty.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Queues a plain download: no forced overwrite, no autoplay and no play intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. Its status changes later, when the
     * downloader broadcasts CANCELLED, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.mivorio.dev455392.app803231.FileDownloader.action.CANCEL", null,
                        context, FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app803231.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app803231.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item was marked downloaded, even when the path is empty or the
     * deletion is still running in the background; false otherwise.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
                if (currentMap.isDownloaded(fromUri)) {
                    final String path = currentMap.getPath(fromUri);
                    // The map is captured now, so the background delete's callback updates the map
                    // the item came from.
                    final AudioCacheMap map = currentMap;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // Runs after the background delete finishes, so it resets
                                        // the map the item was deleted from, even when the service
                                        // has since switched maps or gone.
                                        map.setDownloaded(fromUri, false);

                                        map.setStatus(fromUri, CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delTask.execute(path);
                        } else {
                            currentMap.setDownloaded(fromUri, false);

                            currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() after onDestroy has cleared the map; otherwise the map decides
     * what an unknown URI yields.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem result;

        if (currentMap != null) {
            result = currentMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    @Override
    public final boolean hasItem(String fromUri) {
        boolean result = false;

        if (currentMap != null) {
            result = currentMap.hasItem(fromUri);
        }

        return result;
    }

    /**
     * This and the getters below return false or "" once onDestroy has cleared currentMap.
     */
    public final boolean isItemDownloaded(String fromUri) {
        boolean result = false;

        if (currentMap != null) {
            result = currentMap.isDownloaded(fromUri);
        }

        return result;
    }

    public final String getItemPath(String fromUri) {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getPath(fromUri);
        }

        return result;
    }

    public final String getItemFileName(String fromUri) {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getFileName(fromUri);
        }

        return result;
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.LOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.CANCELLED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * ConnectionState and AudioCacheMap are initialized before any map is used or any download is
     * checked for a connection.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionState.init(this);
        AudioCacheMap.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O, a notification posts only through a channel. The "audio_cache" channel
        // must exist before the first startForeground. It is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map made by the field initializer is kept unless it is missing or is the EMPTY map;
        // either way the status listener is attached here, because the initializer does not attach
        // one.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheCapacity(), itemListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so a repeated onCreate cannot
        // register it twice. onDestroy unregisters and nulls all four.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev455392.app803231.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app803231.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset to "" so the saver's filename checks compare against an empty name rather
                // than a leftover one.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset to "" so loadCache starts a load for any non-empty name after a restart.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so a save started below reports to no receiver of this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is nulled, because the save reads it. The saver runs as its
        // own foreground service and outlives this one.
        saveIfChanged();

        // The map stays in the static table, so its listeners are detached and cannot call back
        // into a destroyed service; switchCache and the loader receiver reattach them when the map
        // is used again.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // From here the getters return their defaults, and download, cancel and delete do nothing.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since the comparisons below call equals on it.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev455392.app803231.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.mivorio.dev455392.app803231.AudioCache.action.SAVE_CACHE")) {
            // A SAVE_CACHE without a filename falls back to the current key. With ONLY_IF_CHANGED
            // set, the save runs only when hasPendingSave reports unsaved activity.
            String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasPendingSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev455392.app803231.AudioCache.action.LOAD_CACHE")) {
            // A LOAD_CACHE without a filename falls back to the current key; loadCache still
            // ignores an empty name or a file already loading.
            String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        } else if (!action.equals("com.mivorio.dev455392.app803231.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
                PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT");

                download(fromUri, overwrite, autoplay, playIntent);

            } else if (action.equals("com.mivorio.dev455392.app803231.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                deleteItem(fromUri);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until someone
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * ArraySet ignores duplicates, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Handles the downloader's broadcasts. An event is applied to the current map when its cache
     * filename equals currentKey, or when the current map holds the URI. Each terminal event
     * (DOWNLOADED, CANCELLED, ERROR) lowers the foreground counter only if the download belonged
     * to this cache or was pending, and at zero saves if needed and drops the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.AUDIO_CACHE_FILENAME");
            // A null or missing cache filename never matches, so such an event is applied only
            // through the hasItem check.
            boolean currentCache = cacheFilename != null && cacheFilename.equals(currentKey);

            if ("com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A download this service did not start is still recorded as pending here,
                        // so its later result counts as handled.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev455392.app803231.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.TO_PATH");

                        currentMap.setDownloaded(fromUri, true);

                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay is fired through the caller's PendingIntent; one that was
                        // already cancelled is skipped without error.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Ownership must be read before the URI is removed from the pending set
                        // below; once it is removed, isPending would always be false.
                        boolean handled = false;

                        if (currentCache || isPending(fromUri)) {
                            handled = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The counter is clamped at zero, and saving comes before stopForeground,
                        // so the completed download's state is written while the service is still
                        // in the foreground.
                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so record it there
                    if (!currentCache) {
                        // Runs whenever the result names another cache file, even if the current
                        // map also held the URI. All of the downloader's extras are copied, so
                        // autoplay reaches the updater and comes back in its SAVED result, and the
                        // file, key and path extras are added after them.
                        String path = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.TO_PATH");
                        if (cacheFilename != null) {
                            if (cacheFilename.length() > 0) {
                                if (fromUri != null) {
                                    if (fromUri.length() > 0) {
                                        if (path != null) {
                                            if (path.length() > 0) {
                                                Context appContext = getApplicationContext();
                                                Intent updaterIntent = new Intent("com.mivorio.dev455392.app803231.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                                  appContext, AudioCacheUpdater.class);

                                                if (intent != null) {
                                                    updaterIntent.putExtras(intent.getExtras());
                                                }

                                                updaterIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                                updaterIntent.putExtra("com.mivorio.dev455392.app803231.extra.KEY", fromUri);
                                                updaterIntent.putExtra("com.mivorio.dev455392.app803231.extra.PATH", path);
                                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.hasItem(fromUri)) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev455392.app803231.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app803231.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.TO_PATH");

                        // Keeps only the part after the last '/', or after the last '\\' if there
                        // is no '/'. Example: "/files/cache/abc.mp3" gives "abc.mp3". A path with
                        // neither separator is shown whole.
                        String filename = toPath != null ? toPath : "";
                        if (toPath != null) {
                            int separatorIndex = toPath.lastIndexOf('/');

                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }

                            if (separatorIndex >= 0) {
                                ++separatorIndex;
                                filename = toPath.substring(separatorIndex);
                            }
                        }

                        // Both byte counts are narrowed to int for the progress bar. Reposting
                        // under the foreground notification's id replaces it in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.hasItem(fromUri)) {
                        // Cancelling reports no broadcast of its own beyond the status change the
                        // map's listener sends.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean handled = false;

                        if (currentCache || isPending(fromUri)) {
                            handled = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");

                        // A message from the downloader is passed on with the URI; without one, a
                        // bare ERROR is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        boolean handled = false;

                        if (currentCache || isPending(fromUri)) {
                            handled = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.DOWNLOADING");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastError(String message) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev455392.app803231.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE", message);

        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Handles the loader's results. A MERGE_AND_DELETE load folds another cache file into the
     * current map. A plain load completes a cache switch, but only when the loaded file is still
     * the current key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;

                        if (filename.length() > 0) {
                            if (!filename.equals(currentKey)) {
                                // The merge is skipped when no map is registered under the loaded
                                // name.
                                AudioCacheMap map = getCacheMap(filename);

                                if (map != null) {
                                    map.deleteListener = itemListener;
                                    map.statusListener = statusListener;

                                    // The loaded file's items are merged with the current ones
                                    // into the loaded map, and that map then becomes current.
                                    if (map != currentMap) {
                                        if (currentMap != null) {
                                            map.merge(currentMap);
                                        }
                                    }

                                    currentMap = map;
                                    // The merged map is registered under the current key, not
                                    // under the name it was loaded from, since it now stands for
                                    // the current cache.
                                    putCacheMap(currentKey, currentMap);

                                    // The source cache file is deleted from private storage in the
                                    // background, and its outcome is ignored.
                                    File fromFile = getFileStreamPath(filename);
                                    String path = fromFile.getAbsolutePath();
                                    if (fromFile.exists()) {
                                        FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean deleted) {
                                            }
                                        });
                                        delTask.execute(path);
                                    }

                                    // The merged file is flagged not found and removed from the
                                    // table, so later loadAndMerge calls skip it.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // Stamping activity makes hasPendingSave true, so the next save writes the
                        // merged result.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentKey)) {
                            // switchCache takes the map registered under this name and, with
                            // merging on, folds the items in the current map into it.
                            switchCache(filename, true);

                            if (filename.equals(pendingKey)) {
                                pendingKey = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                // Cancellations for a file other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.MERGE_AND_DELETE", false);
                // A merge source that no longer exists is flagged so it is not tried again; this
                // is not reported as an error. A missing file for a plain load sends ERROR.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are silent; only a plain load of the file being loaded
                // reports ERROR.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for the file being saved. Each outcome clears savingFilename, so
     * the next save of any file can start, and then starts the pending load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                // Results for a file other than the one being saved are ignored, so only the
                // matching save updates lastSaveTime, to the time that save started.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingTime;

                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                // Unlike SAVED, a cancelled save leaves lastSaveTime as it was, so its changes
                // still count as pending.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so saveIfChanged will try
                // again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. Only a URI still
     * pending releases its share of the foreground notification. A completed update is announced
     * as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
                    // Autoplay extras come back here because the updater was given every extra
                    // from the downloader's broadcast.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean handled = false;
                    // If the downloader receiver already handled this URI through the current map,
                    // it is no longer pending, and only the DOWNLOADED broadcast below is sent.
                    if (isPending(key)) {
                        handled = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean handled = false;
                    // A cancelled update sends no broadcast; it only releases the pending entry
                    // and the foreground count.
                    if (isPending(key)) {
                        handled = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean handled = false;
                    // A failed update is not reported either; only the pending entry and the
                    // foreground count are released.
                    if (isPending(key)) {
                        handled = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

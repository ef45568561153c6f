/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * with a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and rejects it when it is older than a maximum age. EXPAND builds a full playlist
 * from the static currentPlaylist plus four string-array resources, and SAVE writes
 * currentPlaylist to a file. Every status change goes through setStatus, which updates the
 * volatile field and commits it to SharedPreferences so that static helpers such as isLoading can
 * read it from other components. Cancellation arrives through onStartCommand on the main thread,
 * which sets a flag and cancels the loader or expander that the worker checks once the work
 * returns.
 */
package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321838_PlaylistManager extends IntentService
{
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, so it does
     * not wait in the queue behind the work it is meant to stop.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys used both by request intents and by result broadcasts; FILENAME names the
     * playlist file in both directions.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev455392.app803231.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFS_KEY =
            "com.mivorio.dev455392.app803231.Audio321838.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every result broadcast is sent through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance, which the IntentService stops once its queue
     * is empty; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio321838_PlaylistManager()
    {
        super("Audio321838_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(Audio321838_PlaylistManager.ACTION_LOAD, null, context,
                Audio321838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null and records why in status: NOT_FOUND, ERROR_LOADING, STALE, or
     * FRESH on success; a cancelled load leaves status untouched, so the caller must test
     * cancellation itself.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        try
        {
            // Kept in the field so that onStartCommand and onDestroy can cancel this load while it
            // runs.
            loader = new Playlist.PlaylistLoader();

            if (loader != null) {
                // Read before loading, so age runs from the file's timestamp to the start of the
                // request. With maxAge 86400000 and a timestamp 90000000 ms before now, age
                // exceeds maxAge and the result is STALE and null.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If the playlist was created more than maxAge milliseconds ago,
                    // or if it is in the future (i.e. the user moved the date/time forward & back)
                    // then don't return it.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the loader field is replaced by one wrapping the playlist; onDestroy does not
     * cancel it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String generatedPlaylistFilename) {
        if (playlist == null || generatedPlaylistFilename == null ||
                ("".equals(generatedPlaylistFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(generatedPlaylistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, generatedPlaylistFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(generatedPlaylistFilename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(generatedPlaylistFilename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a component calling readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Stores the enum name, which readStatus maps back with valueOf.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String generatedPlaylistFilename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, generatedPlaylistFilename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status name so receivers can tell a cancellation from a failure; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(String generatedPlaylistFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (generatedPlaylistFilename != null) {
            i.putExtra(EXTRA_FILENAME, generatedPlaylistFilename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the persisted status, not the field, so any context can call it without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
    }

    /**
     * PREFS_KEY followed by a dot, for building preference keys under the same namespace.
     */
    public static String getKeyPrefix() {
        return PREFS_KEY + '.';
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
     * intent is still inside onHandleIntent; the intent still goes to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so teardown does not
        // interrupt a save.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (playlistFilename != null && !("".equals(playlistFilename)))
                {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
                    // even when loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, playlistFilename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // A null or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs an earlier successful LOAD or setCurrentPlaylist; otherwise it fails with
                // ERROR_EXPANDING.
                Playlist simplePlaylist = currentPlaylist;
                if (simplePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String simplePlaylistId = simplePlaylist.id;
                // A missing extra leaves 0, which is not a valid resource id, so the later
                // getStringArray call throws Resources.NotFoundException.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String generatedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null name passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(generatedPlaylistFilename) &&
                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, simplePlaylist.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so that CANCEL or onDestroy can stop addTracks while
                        // it runs.
                        expander = new Playlist.PlaylistExpander(simplePlaylist.id,
                                simplePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(playlistFilesResId);
                            String[] titles = res.getStringArray(playlistTitlesResId);
                            String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                            String[] trackTypes = res.getStringArray(playlistTrackTypesResId);

                            // The expanded playlist inherits the simple playlist's metadata; only
                            // the tracks come from the resource arrays.
                            expander.artist = simplePlaylist.artist;
                            expander.album = simplePlaylist.album;
                            expander.artwork = simplePlaylist.artwork;
                            expander.genre = simplePlaylist.genre;
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel during addTracks discards the result and
                // reports CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, simplePlaylistId);
                    return;
                }

                // Order: status EXPANDED, then AudioService, then the EXPANDED broadcast, and only
                // then the save, which moves status on to SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    // TODO: Do we need this if we are going to save it?
                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (save) {
                        savePlaylist(playlist, generatedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, simplePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last LOAD or EXPAND left; a null playlist ends in
                // ERROR_SAVING.
                Playlist p = currentPlaylist;
                String generatedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, generatedPlaylistFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand(Intent, int, int)
            }
        }
    }
}

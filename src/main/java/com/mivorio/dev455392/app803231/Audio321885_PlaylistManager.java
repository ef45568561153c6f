/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Callers
 * send intents carrying the action constants and extras below, and onHandleIntent handles them one
 * at a time, while onStartCommand handles a cancel on the main thread by flagging the running
 * loader and expander. The working playlist lives in a static field shared with other classes
 * through the static accessors. Each setStatus call stores the status both in a field and in
 * private shared preferences, where the static status helpers read it. Results go out as local
 * broadcasts whose actions start with getPrefix().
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

public class Audio321885_PlaylistManager extends IntentService {

    private static final String LOAD_ACTION =
      "com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.LOAD";
    
    private static final String EXPAND_ACTION =
      "com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.EXPAND";

    private static final String SAVE_ACTION =
      "com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.SAVE";

    private static final String CANCEL_ACTION =
      "com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.CANCEL";

    /**
     * Package-private, unlike the other keys. Each extra key below is this prefix plus a suffix,
     * so FILENAME_EXTRA ends in ".extra.FILENAME".
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev455392.app803231.PlaylistManager.extra.";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * The key inside the PREFS_NAME preferences file under which setStatus stores the status
     * enum's name.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";

    public static String getPrefix() {
      return "com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.";
    }

    /**
     * Drops the trailing "." from getPrefix(), so the preferences file name ends in
     * "PlaylistManager".
     */
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);

    /**
     * Static, so it outlives a single service instance. Successful loads and expansions write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio321885_PlaylistManager() {
        super("Audio321885_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a cancel intent. onHandleIntent checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Sets the maximum age to 0 so loadPlaylist skips the staleness check. Without this extra,
     * onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(LOAD_ACTION, null, 
                                 context, Audio321885_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 disables the age check
      return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O exception, and sets a matching status
     * for every case except a plain cancel, which onHandleIntent reports. The loader is stored in
     * the field first so a cancel arriving mid-load can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;

      if (loader != null)
      try {
        long startMillisecs = System.currentTimeMillis();
        loader.load(this, filename);

        if(loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        } 

        // For example, a load started at 10,000 ms of a file stamped 4,000 gives an age of 6,000.
        // That is stale under a 5,000 limit. A negative age, meaning a stamp later than the start,
        // also counts as stale.
        long ageMillisecs = startMillisecs - loader.timestamp;
        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            { // stale
            setStatus(PlaylistStatus.STALE);
            return playlist;
            }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent stores it and sends
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any component without a
     * running service. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
        status = 
          PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, 
                                                 PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    @Override
    public void onCreate() {
      super.onCreate();
      // Every broadcast this service sends goes through this manager, so only receivers registered
      // in the same app get them.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here because IntentService queues intents for one worker thread, so
        // a queued cancel would only reach onHandleIntent after the running load or expansion had
        // finished.
        if(intent != null && CANCEL_ACTION.equals(intent.getAction())) {
          cancelled = true;
          if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if (expander != null)
            expander.cancel();
          // Stopping the service leads to onDestroy, which repeats the cancel for any pending or
          // running work.
          stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
        }

    @Override
    public void onDestroy() {

      // Don't cancel saves - only loads and expansions!
      if (status != PlaylistStatus.SAVING) {
        // savePlaylist puts its saving loader in this same field, so the SAVING check above is
        // what keeps an ongoing save from being flagged as cancelled.
        if(loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

      // The expander is cancelled whatever the status is.
      if(expander != null && (expander.isPending() || expander.isRunning()))
        expander.cancel();

      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, for example when the system restarts the
        // service.
        if (intent == null) return;

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(FILENAME_EXTRA);
          // The default is 86,400,000 ms (one day) and applies only when the extra is absent.
          // createLoadIntent always sets the extra to 0.
          final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
          Playlist playlist;
          if(filename == null || "".equals(filename)) {
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
          else {
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel seen after loading wins even if a playlist was returned. In that case it is
            // not stored.
            if(cancelled ||
               (loader != null && loader.isCancelled()) ||
               (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            else if(playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only on a successful, uncancelled load.
                currentPlaylist = playlist;

                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              Intent broadcast = new Intent();
              broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The status here comes from loadPlaylist, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              broadcast.putExtra(STATUS_EXTRA, status.name());
              broadcast.putExtra(FILENAME_EXTRA, filename);

              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
        else if(EXPAND_ACTION.equals(action)) {

          setStatus(PlaylistStatus.EXPANDING);
          // Expansion works on whatever currentPlaylist holds, so a load or setCurrentPlaylist
          // must come first. Otherwise the result is ERROR_EXPANDING with no filename or id in the
          // broadcast.
          final Playlist playlist = currentPlaylist;
          if(playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
          else {
            Resources resources;
            final String playlistId = playlist.id;
            // Each of these four ids names a string-array resource and defaults to 0 when its
            // extra is absent.
            final int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename turns saving off. A null filename still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveExpandedPlaylist =
              "".equals(filename) ? false :
              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            Playlist expandedPlaylist;
            // Returns right away because the error broadcast has already gone out.
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              expandedPlaylist = null;
              return;
            }
            else if (playlist == null) {
              expandedPlaylist = null;
            }
            else if ((resources = getResources()) == null) {
              expandedPlaylist = null;
            }
            else {
              // The expander is stored in the field before addTracks runs, so a cancel from
              // onStartCommand or onDestroy can reach it mid-expansion.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander == null) {
                expandedPlaylist = null;
              }
              else {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                Playlist.PlaylistExpander playlistExpander = expander;
                // The new playlist keeps the source's id and name and copies these four metadata
                // fields.
                playlistExpander.artist = playlist.artist;
                playlistExpander.artwork = playlist.artwork;
                playlistExpander.description = playlist.description;
                playlistExpander.website = playlist.website;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
            // A cancel during addTracks takes precedence over any playlist that build returned.
            if ((expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if(expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Receives the expanded playlist, as currentPlaylist and the broadcast do.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Replacing currentPlaylist means a later SAVE_ACTION writes the expanded version.
                currentPlaylist = expandedPlaylist;

                broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }

              // Saving happens after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
              // before PLAYLIST_SAVED or ERROR.
              if (saveExpandedPlaylist)
                savePlaylist(expandedPlaylist, filename);
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else if (SAVE_ACTION.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // savePlaylist sets SAVING again and checks the playlist and filename itself.
          savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        }
        else if (CANCEL_ACTION.equals(action)) {
          // handled in onStartCommand
        }
      }

    static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read this.status.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatusPref(STATUS_PREFS_KEY, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putString(key, status.name());
          // commit writes synchronously on the worker thread, so the stored status is in place
          // before the broadcast that follows.
          edit.commit();
        }
      }
    }

    /**
     * The broadcast carries the current status, so callers set the status before calling this. The
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(getPrefix() + "broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(STATUS_EXTRA, status.name());

      if (filename != null)
        broadcast.putExtra(FILENAME_EXTRA, filename);

      if (playlistId != null)
        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);

      broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // Saving goes through a loader wrapping the playlist and replaces the loader field used by
        // cancel and onDestroy.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
          return;

        try {
          loader.save(this, filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
        }

        // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver calling getStatus sees
        // SAVED.
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
      }
      else {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }

    private void broadcastSaved(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like the helpers below, this reads the persisted status, so it reflects the last stored
     * value, not a live check of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING also counts as saving, since an expansion with the save flag set ends in
      // savePlaylist.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

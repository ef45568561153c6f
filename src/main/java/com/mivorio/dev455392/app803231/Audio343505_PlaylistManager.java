/*
 * Runs playlist load, expand and save jobs for the app's audio playback as a background
 * IntentService. Callers start it with an action; each job moves a status through setStatus, which
 * stores it in a field and in shared preferences, and then reports the outcome as a local
 * broadcast. The loaded or expanded playlist is kept in a static field, so other components can
 * read it through getCurrentPlaylist. Jobs run one at a time on the worker thread, while a cancel
 * request arrives in onStartCommand on the main thread and reaches the running job through the
 * volatile loader, expander and cancelled fields.
 */
package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio343505_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status under the key "STATUS", so readStatus works even
	 * when no service instance is alive.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager";

	/**
	 * Every action and broadcast name starts with the string returned by getNamePrefix; the extra
	 * keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app803231.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept in step with the stored preference by setStatus; broadcastError and the not-loaded
	 * broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Once set by a cancel request, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio343505_PlaylistManager() {
		super("Audio343505_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio343505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences are missing or no status has been stored yet; otherwise
	 * it maps the stored enum name back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null || !settings.contains("STATUS")) {
			return status;
		}

		String savedStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());

		return PlaylistStatus.valueOf(savedStatus);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel can reach a
			// job already running in onHandleIntent. The cancel intent is still passed on to super
			// and later reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, so a save that is already under way is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		//
		// check action
		//

		Playlist playlist;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// extract max age with a default of a day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			// The cancel check comes before the null check, so a cancelled load reports
			// CANCELLED_LOADING through an error broadcast even if a playlist came back.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent output = new Intent();
						output.setAction(BROADCAST_PLAYLIST_LOADED);
						output.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success; a stale, missing or failed
						// load keeps the previous playlist.
						currentPlaylist = playlist;
						output.putExtra(EXTRA_FILENAME, filename);
						output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(output);
					}
				} else {
					Intent output = new Intent();
					output.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds why loading gave no playlist, for example STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					output.putExtra(EXTRA_STATUS, status.name());
					output.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(output);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works from the playlist already in memory, so a load or setCurrentPlaylist
			// must have run first, or the job ends with ERROR_EXPANDING.
			Playlist compressedPlaylist = Audio343505_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (compressedPlaylist != null) {
				playlistId = compressedPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still reads the flag, and if the
			// flag is true, savePlaylist then ends with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedPlaylist.id);
				return;
			} else if (compressedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// Position and play modes are copied from the compressed playlist, so the
						// expanded one resumes in the same state.
						playlistExpander.currentIndex = compressedPlaylist.getCurrentIndex();
						playlistExpander.repeatMode = compressedPlaylist.repeatMode;
						playlistExpander.shuffleMode = compressedPlaylist.shuffleMode;
						playlistExpander.sortOrder = compressedPlaylist.sortOrder;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// A cancel that arrives during addTracks or build is caught here, after the work, and
			// takes priority over a built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told about the expanded playlist before currentPlaylist is
				// replaced by it.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent output = new Intent();
					output.setAction(BROADCAST_PLAYLIST_EXPANDED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(output);
				}
				// The save runs on the same worker thread after the expanded broadcast, so
				// listeners see EXPANDED before SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist compressedPlaylist = Audio343505_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(compressedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null unless the load succeeds and is fresh. Example with maxAge 86400000: a file
	 * stamped two days before localtime gives age 172800000 > maxAge, so the status becomes STALE
	 * and null is returned. A missing file gives NOT_FOUND, and other I/O errors give
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the playlist's age.
				long localtime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// a negative age (clock set back) is treated as stale too
					long age = localtime - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any null or empty input, or an IOException from save, falls through to ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see the save in progress through status SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Always called before a broadcast so that EXTRA_STATUS carries the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// status.
		editor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id are added only when they are non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets receivers match actions and broadcasts by prefix without access to the private
	 * constants.
	 */
	public static String getNamePrefix() {
		return "com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later expand or save job will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written both to a volatile
 * field and to shared preferences, so other components can poll it through the static getStatus
 * helpers without binding. Loading reads a file through Playlist.PlaylistLoader, rejects it as
 * stale when it is older than a max age, and publishes it as the static currentPlaylist. Expanding
 * builds a new playlist from currentPlaylist plus four string-array resources, replaces it and can
 * then save it. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * the running loader or expander and stops the service.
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

public class Audio328278_PlaylistManager extends IntentService {
	
	/**
	 * Also used as the shared-preferences file name, so getStatus and putStatusPref must keep
	 * using this same constant to see each other's writes.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app803231.Audio328278.PlaylistManager";
	private static final String KEY_PREFIX = "com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.";
	/**
	 * Extras use this prefix, which differs from KEY_PREFIX, so senders must build extras with
	 * these constants rather than from getKeyPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app803231.PlaylistManager.";
	
	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
	
	// Actions
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";		
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";		
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";		
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";
			
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent
	 * on the worker thread, hence volatile; nothing here clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; sendError and the not-loaded broadcast read it, so
	 * setStatus has to run before either one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static so other classes can read or replace the playlist through getCurrentPlaylist and
	 * setCurrentPlaylist; it is reassigned after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public Audio328278_PlaylistManager() {
		super("Audio328278_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio328278_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from
		// this intent is reused however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the loaded playlist only when the load neither failed nor was cancelled and passed
	 * the age check; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Record the current time *before* loading the playlist so we can detect stale playlists
				final long timeNow = System.currentTimeMillis();
				
				// Stored in the loader field so onStartCommand can mark it cancelled while this
				// call is still running.
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If the max age has been specified and the loaded playlist is older than that then don't reuse it.
					long age = timeNow - loader.timestamp;
					// Example: with maxAge 86400000 and age 90000000 the playlist is STALE; a
					// negative age, meaning a timestamp in the future, is also STALE; with maxAge
					// 0 it is always kept.
					if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts.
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
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		
		return status;		
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio328278_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input sets ERROR_SAVING and sends an error broadcast without touching any
	 * file; otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void sendPlaylistSaved(String filename) {
		// Send a local broadcast message that the playlist has been saved
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);						
	}

	private void putStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why every caller sets an error status
		// first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);						
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the max age is one day; createLoadIntent always
				// supplies 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a CANCEL can arrive on the main thread at any
					// point during loadPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist == null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
						} else {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(i);
							}
						}
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					String oldPlaylistId = oldPlaylist.id;
					
					// Each id must name a string array resource; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; if saving was requested, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// If the expanding this playlist was cancelled before we started, do not expand it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the expander field so onStartCommand and onDestroy can
							// cancel it; the new playlist keeps the old id and name.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);		
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions  = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(tracktypesResId);
								expander.artist = oldPlaylist.artist;
								expander.artwork = oldPlaylist.artwork;
								expander.album = oldPlaylist.album;
								expander.genre = oldPlaylist.genre;
								Playlist.PlaylistExpander withTracks = expander.addTracks(files, titles, descriptions, trackTypes);
								newPlaylist = withTracks.build();
							}
						}
					}					
					
					// The expander may have been cancelled from the main thread while addTracks or
					// build was running, so this is checked even when newPlaylist is non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylistId);					
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the new playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
		        		
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, as in the load branch, so receivers
							// see the expanded playlist.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(i);						
						}
						
						if (saveAfterExpanding) {
							// The save happens after the EXPANDED broadcast, and its status
							// replaces EXPANDED in the preferences.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);								
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel does nothing. If you want to cancel a loading or expanding, there is onStartCommand
			}		
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it can reach an
				// operation that is already in progress on the worker thread.
				cancelled = true;
				// Cancel current operation
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop self - this means any existing operations still in the queue will not execute
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel current operation if any
		if (status != PlaylistStatus.SAVING) {		
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
}

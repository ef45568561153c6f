/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService and
 * shows each track's download state from a bound AudioCacheService. The playlist either comes from
 * resource arrays at once or is loaded, expanded and saved by Audio328278_PlaylistManager, which
 * hands the object over through its static current-playlist slot and reports back with local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop undoes
 * each of these, so every service reference and receiver is valid only between the two. The fields
 * playlist, audioService and cacheService are shared by the menus, the receivers, the connection
 * callbacks and the background CacheSyncTask. Shuffle and repeat modes are kept in shared
 * preferences and copied onto whichever playlist object is current.
 */
package com.mivorio.dev455392.app803231;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's tap and long-press callbacks and View.OnClickListener, so track taps,
 * track context menus and the player control buttons all arrive at this one activity.
 */
public class Audio328278 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean tracingEnabled = true;

	// Navigation checker
	private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

	// Toolbar color
	private int toolbarColor;

	// Player control text views
	private String statusText;

	// Audio service
	private AudioService audioService;

	// Cache service
	private boolean cacheBound;
	/**
	 * Set from the binder in cacheConnection and cleared in onStop; because binding completes
	 * later, most callers test it for null and fall back to starting the cache service with an
	 * intent.
	 */
	private AudioCacheService cacheService;

	// Receivers for local broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, and onStop unregisters and clears it, so the null test keeps a receiver from being
	 * registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Task to sync ui with the cache state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Assigned by cacheConnection right after construction and before execute; doInBackground
		 * reads it with no null check, so it must be set before the task starts.
		 */
		Audio328278 activity;

		/**
		 * Runs off the UI thread and walks the playlist, bringing each item's cache record into
		 * line with the file on disk and with the player. It returns true when any record was
		 * changed, which makes onPostExecute redraw the list. The loop tests isCancelled at every
		 * step, so the cancel in onStop ends a pass early.
		 */
		@Override protected Boolean doInBackground(Void... params) {
			// Check each item against the cache and update state of list items if changed
			boolean result = false;
			
			// Nothing is reconciled until both the playlist and the bound cache service exist; the
			// result then stays false and no redraw happens.
			if (activity.playlist != null && activity.cacheService != null) {
				// Network state is read once per pass, so every item in the pass is judged against
				// the same two values.
				boolean onWifi = ConnectionState.isWifi();
				boolean downloadAllowed = ConnectionState.isDownloadAllowed();

				// With the player bound, the playing item's state is also written; the else branch
				// below, used while unbound, only reconciles the cached mark.
				if (activity.audioService != null) {
					// When the service holds another playlist, currentItem is AudioItem.empty();
					// isCurrentItem is used below only together with isCurrent, so no item of this
					// list is treated as playing.
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								// A record marked cached keeps that mark only while on Wi-Fi and
								// while its file exists under the cache directory; otherwise the
								// mark is dropped and the pass reports a change.
								if (cacheItem.cached) {
									if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(itemUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet marked cached gets the mark when
									// on Wi-Fi with the file present, and falls back to NONE
									// otherwise; either way the record changed.
									if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									}
									else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// While downloads are allowed, QUEUED items are queued again, but never live
								// streams or items that cannot be downloaded.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Queuing again only needs the service call; it does not set
									// result, because the row's state has not been changed here.
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
									// A record still marked PLAYING or STREAMING that is not the
									// service's current item on this playlist is set to STOPPED,
									// which clears marks left behind by an earlier track.
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							
							// The service's current item takes the player's live state. Example:
							// isPlaying true and isStreaming false gives PLAYING, isPlaying and
							// isStreaming both true give STREAMING, and a paused player gives
							// PAUSED.
							if (isCurrent && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A player that is neither playing nor paused leaves the
									// record as it is, and the item does not count as a change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(itemUri, newState);
								result = true;
							}
						}
					}
				}
				else {
					// Without the player only the cached mark is reconciled, with the same Wi-Fi
					// and file rules as the bound branch.
					int size = activity.playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
										// The mark is still valid, so this item is skipped without
										// counting as a change.
										continue;
									}
									activity.cacheService.setItemFlag(itemUri, false);
								}
								else {
									// Only DOWNLOADED records need a decision here; every other
									// state is left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									}
									else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								
								// Reached only after setItemFlag or setItemStatus ran, because the
								// valid-mark and non-DOWNLOADED cases continue before it.
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws all rows only when a record changed and the list still
		 * exists.
		 */
		@Override protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // CacheSyncTask
	/**
	 * Latest sync pass; a new one starts each time the cache service connects, and onStop cancels
	 * and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	// Views used from multiple places
	private View trackInfoView; // Fields showing track info for current track

	// States
	int trackInfoScrollY;
	// Info fields
	String trackInfoTitle;
	/**
	 * These fields feed the track-info dialog: showTrackInfo fills them, onPrepareDialog copies
	 * them into the views, and onSaveInstanceState and onCreate carry them across recreation under
	 * matching keys.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info dialog is loading; set by the Track info menu entry, read by
	 * onPrepareDialog, saved as a Parcelable, and cleared once a result is shown or the progress
	 * dialog is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata lookup, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	LoadTask metadataTask;

	/**
	 * Builds the share line for an item. Example: title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)"; a title with no artist, album or year gives just "Song". With
	 * no title the uri is used alone, and with neither the inner text stays empty. The text is
	 * then formatted into R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String artistInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					artistInfo = title + " (";
					if (hasArtist) {
						artistInfo += artist;
						if (hasAlbum) {
							artistInfo += ", " + album;
						}
						if (hasYear) {
							artistInfo += ", " + year;
						}
					}
					else if (hasAlbum) {
						artistInfo += album;
						if (hasYear) {
							artistInfo += ", " + year;
						}
					}
					else if (hasYear) {
						artistInfo += year;
					}
					artistInfo += ")";
				}
				else {
					artistInfo = title;
				}
				
				// A shareable URL goes after the text, separated by one space.
				if (item.hasShareableUrl()) {
					if (artistInfo.length() > 0) {
						artistInfo += " ";
					}
					artistInfo += item.uri;
				}
			}
			else {
				// Untitled items fall back to their uri; an item with neither title nor uri yields
				// the empty inner text.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					artistInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, artistInfo);
	}

	/**
	 * Compared by isNewLastBad and carried across recreation through the saved state under
	 * "LastBad7Html"; volatile so a read on any thread sees the latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * Returns true for a non-null string that differs from lastBadHtml, and false for null or an
	 * equal string; onPrepareDialog uses it to decide whether to start a live-stream lookup.
	 */
	private boolean isNewLastBad(String html) {
		boolean isNew = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				// Is a new last bad html page
				isNew = true;
			}
		}
		return isNew;
	}

	// Checks that the cache file for the given name exists
	private boolean cachedFileExists(String fileName) {
		// Returns false without a bound cache service or without a name, so callers need no checks
		// of their own; the name is resolved against getCacheDirectory().
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
	}
	
	/**
	 * Negative positions are ignored; a valid tap goes straight to playTrack, the same path as the
	 * Play context entry.
	 */
	@Override public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * -1 means not resolved yet; onCreate fills it once from AppInfo, and both share paths use it
	 * for the app-name fallback.
	 */
	int appNameRes = -1;
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three types that setAsRingtone receives.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch(type) {
		default: throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
		}
		return getString(id);
	}
	
	/**
	 * True only while primary external storage is mounted with read and write access
	 * (MEDIA_MOUNTED).
	 */
	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Builds the long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share) and the item id carries the row, which
	 * onContextItemSelected reads back. An invalid row or a missing playlist leaves the menu
	 * empty.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					// Without an item the info entry is left out, but the setting and share
					// entries are still offered.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add menu actions only if allowed by build settings
				if (ringtoneMenuEnabled && hasCellularPhone()) {
					// The ringtone entry also needs telephony, the same check setAsRingtone makes
					// again before acting.
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Menu variables
	private int pendingRingtoneType = -1;
	/**
	 * Both hold -1 when nothing is pending; they carry the chosen type and row through the
	 * permission dialogs and their results, and every ending path sets them back to -1.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Dispatches on the group id chosen when the menu was built, with the item id as the row; item
	 * id -1 goes to the superclass. Groups 11 to 19 cover download, playback and cache actions:
	 * with the cache service bound they call it directly, otherwise they build an intent that the
	 * shared tail starts.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int row = item.getItemId();
		if (row == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId) {
		// Track info remembers the item and opens the progress dialog; onPrepareDialog then picks
		// and starts the lookup.
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(row);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_ID_ITEM_METADATA);
				}
			}
			break;
			
		// Groups 1 to 3 follow one pattern: on API 23 and later writing system settings first
		// needs the user's grant through requestWriteSettings, and saveWithPermission then makes
		// sure storage access is granted.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(1, row);
				}
				else {
					requestWriteSettings(1, row);
				}
			}
			break;
			
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(2, row);
				}
				else {
					requestWriteSettings(2, row);
				}
			}
			break;
			
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(3, row);
				}
				else {
					requestWriteSettings(3, row);
				}
			}
			break;
			
		// The do/while(false) runs the lookup once; intent stays null after a toast when the
		// playlist or the item is missing, so nothing is started.
		case 4: {
			if (shareMenuEnabled) {
				Intent intent = null;
				do {
					String shareText;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(row);
						if (audioItem != null) {
							shareText = getNowPlayingText(audioItem);
							// Falls back to naming the app when the item produced no text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} while (false);

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
			
		// The remaining groups share one tail: an intent built here is started as a service, and
		// logPlayback marks the actions that begin playback.
		default: {
			Intent intent = null;
			boolean logPlayback = false;
			
			switch (groupId) {
			// Download then play: a PendingIntent that starts AudioService with the PLAY action
			// for this row, playlist id and manager prefix is passed along with the download
			// request, through the bound service or a DOWNLOAD intent with AUTOPLAY set.
			case 11: {
				// Download and then play the item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct, since with flags
						// 0 an equal intent under the same code would return the existing
						// PendingIntent with its old extras.
						final int attachIntentId = IdGenerator.next();

						// Local copy of the field; the null test a few steps below checks this
						// copy.
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent attachIntent = new Intent("com.mivorio.dev455392.app803231.audio.action.PLAY", null, this, AudioService.class);
						attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", row);
						attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_ID", playlist.id);
						}
						attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_MANAGER_PREFIX", Audio328278_PlaylistManager.getKeyPrefix());

						if (title != null && !title.isEmpty()) {
							attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.TITLE", title);
						}

						// The player also receives a PendingIntent that asks the playlist manager
						// to load the saved playlist file, with its own fresh request code.
						Intent restoreIntent = Audio328278_PlaylistManager.createLoadIntent(this, "Audio328278_playlist.json");
						attachIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), restoreIntent, 0));

						PendingIntent pendingAttachIntent = PendingIntent.getService(this, attachIntentId, attachIntent, 0);
						// When no PendingIntent is obtained, a toast reports that the audio
						// service could not be started and nothing is downloaded.
						if (pendingAttachIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingAttachIntent);
							}
							else {
								// Without a bound cache service the same request is sent as a
								// DOWNLOAD intent carrying the uri, autoplay on and the play
								// PendingIntent.
								Intent downloadIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT", pendingAttachIntent);
								
								startService(downloadIntent);
							}
							logPlayback = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
				
			// Queue a download: a direct call while bound, otherwise a DOWNLOAD intent with
			// AUTOPLAY false that the shared tail starts. Live streams and items that cannot be
			// cached are skipped.
			case 12:
				// Queue a download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
						}
					}
				}
				break;
				
			// Cancelling needs the bound service; while unbound this entry does nothing.
			case 13:
				// Cancel a download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				// Context menu play is same as click
				playTrack(row);
				logPlayback = true;
				break;
				
			// Pause and Stop act only when this playlist is the service's and the row is its
			// current track; autoplay is turned off first and the service's own action string is
			// sent.
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
				
			// Zeroes the stored size of the row's cache record; for the current row of the playing
			// playlist the player is also sought back to 0. The list is redrawn only when a reset
			// took place.
			case 18: {
				// Clear cached size
				boolean needUpdate = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(row), 0);
						}

						needUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(row), 0);
						needUpdate = true;
					}

					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
				
			// Delete: a direct call while bound, otherwise a DELETE intent with the uri for the
			// cache service.
			case 19:
				// Delete a cached item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
						}
					}
				}
				break;

			// Unknown groups go to the superclass and skip the shared tail.
			default:
				// Unhandled item
				return super.onContextItemSelected(item);
			}
			
			// Only groups that built an intent reach startService; the others acted directly or
			// did nothing.
			if (intent != null) {
				startService(intent);
			}
			if (logPlayback) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		}
		
		// Groups 1 to 4, 6 and 11 to 19 report the selection as consumed, even when their checks
		// led to no action.
		return true;
	}
	
	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before calling
	 * setAsRingtone. While it is missing, the type itself (1 to 3) is the request code, so
	 * onRequestPermissionsResult can map the answer back; example: an alarm request is asked with
	 * code 3 and answered with TYPE_ALARM.
	 */
	private void saveWithPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain why permission needed if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks again only on OK, using pendingRingtoneType as the
				// request code; Cancel, any other button or dismissing the dialog clears the
				// pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio328278.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancelling permission
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return; // will continue in dialog listener methods
			}
			else {
				// Direct request; the answer arrives in onRequestPermissionsResult with the type
				// as request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return; // will continue in onRequestPermissionsResult
			}
		}

		// Permission already held: act at once, then clear the pending state.
		switch(type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				// Unhandled ringtone type
				break;
		}

		// Reset after acting, so a later settings result finds nothing pending.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so the answer is true; from 23
	 * on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Stores the request, then asks whether to open the system screen where the user can let this
	 * package change system settings. OK launches that screen for a result under
	 * REQUEST_CODE_WRITE_SETTINGS, which onActivityResult handles; Cancel or dismissal clears the
	 * pending request.
	 */
	@TargetApi(23) private void requestWriteSettings(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev455392.app803231"));
						Audio328278.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancelling permission
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The settings screen's result code does not tell whether access was granted, so the grant is
	 * read again through canWriteSettings; when granted with a request pending, the flow continues
	 * in saveWithPermission, otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				// Returns immediately so ignore result code
				boolean allowed = canWriteSettings();
				if (allowed) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						saveWithPermission(pendingRingtoneType, pendingItemIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the types saveWithPermission asked with. Only the first grant
	 * result is checked, as one permission was requested, and an empty array counts as denied.
	 * Pending state is reset whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	// Menu variables
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was wanted before the options menu existed; onCreateOptionsMenu then
	 * shows it, and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be refreshed, which keeps the refresh action in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist is built through the playlist manager rather than straight from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;


	private CacheControl metadataDialogTask;


	// State values
	private Playlist playlist; 

	/**
	 * Row to play once both the service and the list are ready, read from the AutoPlayTrack intent
	 * extra; -1 means none. It is reset after use so a later resume does not replay it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from row 0 when the service connects or the list refreshes; onCreate sets
	 * it false.
	 */
	private boolean autoPlayOnConnect;

	/**
	 * True while the info dialog should be visible; saved, and read by onCreate to choose the
	 * reload age.
	 */
	boolean showingTrackInfo;

	// Display rotation state
	private int displayRotation = -1;
	/**
	 * Set when the activity hands over state for a configuration change and cleared in every
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	// Dialog constants
	static final int DIALOG_ID_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it before each showing.
	 */
	static final int DIALOG_ID_ITEM_METADATA = 3;

	// Player control views
	private ImageButton playButton;
	/**
	 * View fields are looked up lazily and then cached; onStop clears titleView and seekBar so
	 * they are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Track title
	private TextView titleView;

	// Toast
	private Toast toast = null;

	// Colors for play, pause, etc.
	private int activeColor = -536870913;
	/**
	 * Both start at the same value until applyToolbarColors derives them from the toolbar theme;
	 * the inactive one tints the shuffle and repeat indicators when they are off.
	 */
	private int inactiveColor = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}



	// These activity scoped helpers
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause while the service plays this playlist,
		// play otherwise, including while another playlist plays.
		boolean current = (isPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Takes the active color from the given title color, or from the toolbar theme's primary text
	 * when -1, and the inactive color from the theme's secondary text, then tints the player
	 * controls. With -1 and no theme the active color keeps its earlier value. Shuffle and repeat
	 * get the inactive tint here, and their indicator methods retint them by mode.
	 */
	private void applyToolbarColors(int titleTextColor) {
		// See if and from where we get the title text color
		final int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (titleTextColor != -1) {
			activeColor = titleTextColor;
		}
		else {
			if (themeRes != 0) {
				activeColor = ThemeUtils.primaryTextColor(ThemeUtils.resolveThemeStyle(this, themeRes));
			}
		}

		// Without a toolbar theme the inactive color equals the active one.
		inactiveColor = activeColor;
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.resolveThemeStyle(this, themeRes), activeColor);
		}

		// Apply this color to foreground controls as needed
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		final TextView timeElapsed = (TextView) findViewById(R.id.time_current);
		if (timeElapsed != null) {
			timeElapsed.setTextColor(activeColor);
		}
		final ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeRemaining = (TextView) findViewById(R.id.time_total);
		if (timeRemaining != null) {
			timeRemaining.setTextColor(activeColor);
		}
	}
	
	/**
	 * A background of -1 leaves the controls' background as it is, but the text colors are still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other mode
	 * reset the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's and the service's playlist, redraws the indicator, stores
	 * the mode name under PLAYLIST_MODE and shows the message if any. Turning shuffle on
	 * reshuffles the local list, and reshuffles the service's list only when isIdenticalTo reports
	 * it differs from the local one or there is no local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// loadShufflePref later parses this name with valueOf, so it must be a ShuffleMode
				// constant name.
				editor.putString(PREFS_PLAYER_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, OFF and ALL_TRACKS use the plain repeat icon; OFF
	 * ends with the inactive tint, ONE_TRACK and ALL_TRACKS with the active one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat goes to the service through its setter and straight into the local playlist field,
	 * followed by the indicator, the REPEAT_MODE preference and an optional toast, as with
	 * shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Checks in turn that storage is mounted, a playlist exists, the row is valid, the item is not
	 * a live stream and, for the ringtone type, that the device has telephony; the first failure
	 * shows a toast naming the reason. On success SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int row, int type) {
		if (hasExternalStorage()) {
			do {
				AudioItem item = null;
				
				if (playlist != null) {
					if (playlist.isValidIndex(row)) {
						item = playlist.getItem(row);
					}
					
					if (item != null) {
						// The single-pass do/while lets each failed check break out right after
						// its toast.
						do {
							if (item.trackType.isLiveStream()) {
								Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
								break;
							}
							
							if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								break;
							}
							
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_TYPE", type);
	
							startService(intent);
						} while (false);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} while (false);
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Registered in onStart for the two SetRingtoneService result actions; both are received and
	 * left without further handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing
			}
			else if ("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR".equals(action)) {
				// Nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	
	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state name and
	 * the current index in the activity's own preferences from getPreferences, a different file
	 * from the one getPrefs opens.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Save current index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped; callers check isPlaying separately where that matters.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				result = true;
			}
		}

		return result;
	}

	// Makes the service playlist follow a newly loaded playlist, keeping the current track
	private void syncServicePlaylist(Playlist target) {
		// Keeps the service's current track when the playlist object is replaced. Callers set the
		// playlist field to target first, so the checks below compare against the new object. When
		// the service's list does not match it but is the same playlist, the current index comes
		// from the service list, or, if that index is unset or points at another item, from target
		// by content and then by uri; a service list that is neither ends the method with no
		// change.
		if (audioService != null && target != null) {
			Playlist sourcePlaylist = audioService.getPlaylist();
			if (sourcePlaylist != null) {
				Playlist.ensureLoaded();
				if (!sourcePlaylist.matches(playlist)) {
					if (!sourcePlaylist.isSamePlaylist(target)) {
						return;
					}
					int position = sourcePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.same(sourcePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Try to find this item by content, then by uri
							position = target.indexOf(currentItem);
							if (position == -1) {
								position = target.indexOfUri(currentItem.uri);
							}
						}
						else {
							position = -1;
						}
					}

					// A lookup that found nothing yields -1, which isValidIndex rejects, so target
					// keeps its own current index.
					if (target.isValidIndex(position)) {
						target.setCurrentIndex(position);
					}
				}

				// Finally sync player state
				target.playerState = audioService.getState();
			}

			audioService.setPlaylist(target);
			audioService.playerType = 0;
		}
	}

	/**
	 * serviceBound follows the connection callbacks; serviceStartRequested marks a bind call
	 * awaiting its connection, so onStart does not bind twice and onStop unbinds when either is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	// Connection to playback service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceRef, refreshes the controls and settles which
		// playlist object both sides share, then runs any pending autoplay. When the service
		// already holds a non-empty copy of this playlist, the activity and the adapter adopt the
		// service's object so both work on one list; otherwise the service takes the activity's
		// playlist.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			
			updatePlaybackUi();

			// If playing but paused stop blinking
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// When this playlist is paused in the service, the elapsed time stops blinking.
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// Update player playlist if not already set, and first autoplay if set in extra
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Make sure we have the current list
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// See if auto play from initial playlist is requested
				if (autoPlayTrack >= 0) {
					// An intent-requested row takes precedence over the generic autoplay, and both
					// requests are cleared once either runs.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1; // Prevent autoplay on resume
					autoPlayOnConnect = false; // No pending autoplay
				}
				else if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
			
			// Indicators are refreshed last, after the shared playlist is settled; the preference
			// value takes priority over either playlist's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceStartRequested stays as it is, so onStop still unbinds this connection.
			serviceBound = false;
		}
	};

	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Switches for the context and options menu entries, all starting true; they are read when the
	 * menus are built and again when an entry is chosen.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	// Connection to cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the cache file, merges this activity's own cache file into it and starts a
		// CacheSyncTask so the rows reflect the cache right after binding. Each connect starts a
		// new task, and onStop cancels the latest one.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get service
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio328278_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio328278.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flags are reset here; cacheService itself is cleared in onStop.
			cacheBound = false;
			metadataDialogTask = null;
		}
	};

	/**
	 * Flipped on each blink tick; the next tick shows the label when true and hides it when false.
	 */
	private boolean timeBlinkVisible = false;
	final Handler handler = new Handler();

	/**
	 * Each tick alternates the elapsed-time label between visible and invisible; startBlinking
	 * starts it, and a pause, a paused connect, a paused load and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service's position every 1000 ms while it plays, moving the seek bar and the
	 * elapsed text; once isPlaying is false it stops posting itself. A position of -1 shows 0:00.
	 * updatePlaybackUi posts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * The label is looked up once and cached in currentTimeView for later calls.
	 */
	private void setCurrentTime(String timeString) {
		TextView view = currentTimeView;
		if (view == null) {
			view = currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (view != null) {
			view.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		TextView view = totalTimeView;
		if (view == null) {
			view = (TextView) findViewById(R.id.time_total);
			totalTimeView = view;
		}
		if (view != null) {
			view.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the later
	 * no_track checks see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		TextView view = titleView;
		if (view == null) {
			view = (TextView) findViewById(R.id.track_title);
			titleView = view;
		}
		if (view != null) {
			view.setText(text);
		}
	}
	
	/**
	 * Re-reads the seek bar from the layout on each call, then either fills the controls from the
	 * service while it holds this playlist or resets them to an idle no_track state with a
	 * blinking time. With a track loaded the bar's maximum becomes the duration, and the 1000 ms
	 * updater is posted while the service plays.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Restore title
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is set again on every call; a user drag reaches the service only
				// while it holds this playlist, but the elapsed label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Changes position only if playing current audio
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							// Updates position locally only
							setCurrentTime(TimeFormat.format(progress));
						}
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();

				// The idle state also redraws all rows to match the stopped player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until the time label has been looked up, and makes it visible as blinking
	 * starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the shuffle and repeat modes; saveListState writes to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app803231.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: the stored preference, then the local playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private static final String PREFS_PLAYER_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * A missing key yields SEQUENTIAL, and only a null preferences object returns null; a stored
	 * name that is no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String key = preferences.getString(PREFS_PLAYER_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(key);
		}

		return mode;
	}

	private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * A missing key yields OFF; a stored name that is no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String key = preferences.getString(PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(key);
		}

		return mode;
	}

	/**
	 * Scrolls to the row saveListState stored, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		// Get persistent values
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore current index
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist, restores
	 * the scroll row, then runs a pending autoplay when the service is bound. Autoplay starts only
	 * when the service is stopped or paused on a different playlist, so a player that is playing,
	 * or paused on this same playlist, is left alone.
	 */
	private void refreshList() {
		// Ensure list is ready
		if (recyclerView == null) {
			return;
		}

		// Make sure view is connected
		if (recyclerView.getAdapter() == null) {
			// Create adapter and assign to list
			PlaylistAdapter adapter = new PlaylistAdapter(this, Audio328278.this, this, playlist, R.layout.audio_list_row_audio328278);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// See if autoplay is pending and start it if the service is loading
		// or if the service is paused on another playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean correctList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !correctList)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the conditions failed, so an intent-requested row is tried
				// only once.
				autoPlayTrack = -1; // No more autoplay after this
			}
			else {
				if (!autoPlayOnConnect) {
					return;
				}
				boolean correctList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !correctList)) {
					playTrack(0);
				}
			}
			autoPlayOnConnect = false;
		}
	}

	/**
	 * Sets the playlist's current index, reads the row from the adapter, hands the playlist to the
	 * service and sends PLAY with the index. Nothing is sent while audioService is null or the
	 * adapter has no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", index);
			startService(intent);

			// Always reset title since we are restarting
			titleView = null;

			// This branch runs when audioService is still set but the connection reported a
			// disconnect; the same play intent is used to bind again, and the connection callback
			// refreshes the controls.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	
	/**
	 * Handles the player's local broadcasts and ignores every one of them while the service holds
	 * another playlist. STATE_CHANGED maps the playback state onto buttons, blinking and seek bar
	 * and then redraws all rows; the other actions move the position, set the title or show an
	 * error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only handles messages if this playlist is currently playing
			boolean isCurrent = isCurrentPlaylistPlaying();
			if (!isCurrent) {
				return;
			}
			
			if ("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				// Update UI
				switch (state) {
					// While preparing, pause is shown, the time blinks and the position starts at
					// 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
						
					// The title is cleared unless it already shows no_track, so the idle text is
					// kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev455392.app803231.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// State might have changed since message was sent
					if (audioService != null) {
						// A stopped player blanks the title unless it shows no_track, matching the
						// Stopped case of STATE_CHANGED.
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here since we catch it on state change
			}
			else if ("com.mivorio.dev455392.app803231.broadcast.ERROR".equals(action)) {
				// Update text with error string
				String text = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * object handed over by getCurrentPlaylist, keep the current shuffle and repeat modes, sync it
	 * with the service and redraw; NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace any existing playlist with this one
				boolean serviceTakesPlaylist = false;
				// Decided before the playlist is replaced: the service takes the new list only if
				// it had none or held the old one.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						serviceTakesPlaylist = true;
					}
				}
				// Modes are read before the swap, so a fallback to the playlist's modes still
				// reads the old object.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// getCurrentPlaylist hands over the playlist pending in the manager. When it is null,
				// nothing changes.
				final Playlist newPlaylist = Audio328278_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// savePlaylist also puts this object into the manager's current-playlist slot
					// before SAVE starts.
					savePlaylist();

					if (serviceTakesPlaylist) {
						// Update playlist so new tracks appear
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					// If playing but paused stop blinking
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand to (re)create playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replace any existing playlist with this one
				boolean serviceTakesPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						serviceTakesPlaylist = true;
					}
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				final Playlist newPlaylist = Audio328278_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceTakesPlaylist) {
						// Update playlist so new tracks appear
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner is hidden even when no playlist was handed over.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing
			}
			else if ("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The builder is stored in the manager through setCurrentPlaylist before the service starts,
	 * so the expand action finds it. The result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		// Send action to expand resources in playlist service
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio328278_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio328278/playlist_3";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio328278_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID", R.array.Audio328278_track_files);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio328278_track_titles);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio328278_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio328278_track_types);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio328278_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner is requested right away; before the menu exists, showRefreshSpinner records
		// it for onCreateOptionsMenu.
		showRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge as the allowed age in
	 * milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.action.LOAD", null, this, Audio328278_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio328278_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The playlist goes into the manager's current-playlist slot before SAVE is started, the same
	 * hand-over expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.action.SAVE", null, this, Audio328278_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio328278_playlist.json");

		Audio328278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	// //////////////////////////////////////////////////
	// Activity lifecycle
	// //////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls and the list, restores dialog and menu state, then either asks the
		// playlist manager for the playlist or builds it from resources at once. No service is
		// bound here; that happens in onStart.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set title
		setToolbarTitle(R.string.Audio328278_activity_title);

		// Inflate the music controls
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the stub before the lookups below, which look for the
		// buttons that inflation adds.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Get track change buttons view
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create and configure recycler view
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean restoredTrackInfo;

		// A pending item counts as showing track info, which makes the reload below ignore the age
		// limit.
		if (savedInstanceState != null) {
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoredTrackInfo = false;
		}

		// Set auto play from extra if requested
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;

		if (!Audio328278_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio328278_track_types, R.array.Audio328278_track_files);

			// Example: a fresh launch passes 86400000 ms, that is 24 hours, as the allowed age;
			// with the info dialog showing or a lookup restored it passes 0.
			if (playlistExpandable) {
				// Indicate that we need the refresh icon
				needRefreshAction = true;

				// Reload without age limit when returning to the track info
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
			}
			else {
				// Create playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio328278/playlist_3";
				// The modes come from the preferences, so the new list matches the indicators.
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio328278_track_files, R.array.Audio328278_track_titles, R.array.Audio328278_track_descriptions, R.array.Audio328278_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				// Build playlist
				playlist = resourceBuilder.build();

				// Refresh and restore
				refreshList();
			}
		}
		else {
			// On recreation the saved flags are kept; only a first launch computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio328278_track_types, R.array.Audio328278_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If already expanding just show progress here
			if (Audio328278_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adsLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Apply default colors
		applyToolbarColors(-1);
	}

	/**
	 * Binds the player once per start cycle and the cache service every time, registers the three
	 * local receivers, then refreshes the controls; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			// Bind to player service
			serviceStartRequested = true;
			
			Intent playIntent = new Intent("com.mivorio.dev455392.app803231.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
			// The connection callback sets audioService later, so the updatePlaybackUi call at the
			// end of onStart may still find it null and show the idle state.
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache binding is made on every start, and onStop unbinds it every time.
		bindService(new Intent("com.mivorio.dev455392.app803231.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register to receive playback and ringtone service result
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter;

			audioFilter = new IntentFilter("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev455392.app803231.broadcast.ERROR");

			// Set the category for the filter
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			// Register the broadcast receiver
			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent within this process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter;

			setRingtoneFilter = new IntentFilter("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR");

			// Set the category for the filter
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			// Register the broadcast receiver
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter;

			playlistFilter = new IntentFilter("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev455392.app803231.Audio328278.PlaylistManager.broadcast.ERROR");

			// Set the category for the filter
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			// Register the broadcast receiver
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update UI for current playlist, starting a blink if needed
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll row and player state are stored on every pause, so the list comes back at the same
	 * row.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers and drops cached views so
	 * onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio328278_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		unbindService(cacheConnection);
		cacheService = null;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Cancels a running metadata lookup and stops the blink timer before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		super.onDestroy();
	}

	/**
	 * Marks a configuration change in progress; the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields, menu flags and title that onCreate reads back under the same keys;
	 * the scroll offset is taken from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle );
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * For expandable playlists, expands again when the manager reports EXPANDED, or reloads with a
	 * 24-hour allowed age when it reports SAVED; other statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();

			final PlaylistStatus status = Audio328278_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	// //////////////////////////////////////////////////
	// Dialogs and menus
	// //////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// TRACK_INFO inflates its view once and keeps it in trackInfoView for onPrepareDialog and
		// onSaveInstanceState, and both OK and cancel clear showingTrackInfo. ITEM_METADATA is an
		// indeterminate progress dialog whose cancel stops the lookup.
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
	
			case DIALOG_ID_ITEM_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a lookup is running; removeDialog discards the cached
						// instance so the next showDialog builds a new one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							// Called to cancel progress
							removeDialog(DIALOG_ID_ITEM_METADATA);
						}
					}
				});
				return progressDialog;
			}
	
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs before every showing, so the content is refreshed each time while the view itself
		// was created once.
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its field is non-empty; an empty title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					// Initialize view content
					TextView titleTextView;
					TextView textView;
					View headingView;
					View lineView;
					
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}
	
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, restoring the
								// saved offset.
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}					
				}
				break;

			case DIALOG_ID_ITEM_METADATA:
				// Picks the metadata source: the live-stream info task, the asset file, or the
				// stream. Every path ends by closing the progress dialog and showing the result.
				AudioItem myItem = pendingItem;
				if (myItem != null) {
					final AudioItem localItem = myItem;
					if (myItem.trackType.isLiveStream()) {
						// A live stream is looked up only when isNewLastBad reports its uri as
						// new; otherwise the info dialog opens at once with an empty scan result.
						if (isNewLastBad(myItem.uri)) {
							pendingItem = localItem;
							LiveStreamInfoTask.PlaylistListener resultListener = new Audio328278_LiveStreamListener(this, localItem);

							LiveStreamInfoTask task = new LiveStreamInfoTask(resultListener);
							metadataTask = task;
							task.execute(new String[]{myItem.uri});
						}
						else {
							showTrackInfo(myItem, FileScanResult.empty());
						}
						break;
					}

					pendingItem = localItem;
					TrackInfoListener resultListener = new Audio328278_TrackInfoLoadedCallback(this, localItem);

					if (myItem.isAsset()) { // If file is asset get info from asset
						AssetInfoTask task = new AssetInfoTask(resultListener);
						metadataTask = task;

						try {
							String uri = myItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetFile;
							// Assets are opened under the playlist folder when one is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + uri;
							}
							else {
								assetFile = uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFile);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Audio328278_TrackInfoFallbackRunnable(this, localItem));
							}
						}
					}
					else { // If file is not asset get info from stream
						StreamMetadataTask task = new StreamMetadataTask(resultListener);
						metadataTask = task;
						task.execute(new String[]{myItem.uri});
					}
				}
				else {
					// With no pending item the progress dialog is simply removed, posted so it
					// runs after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override public void run() {
								// Called to cancel progress
								removeDialog(DIALOG_ID_ITEM_METADATA);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio328278_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Play always hands the activity's playlist to the service and starts at its current index, or
	 * 0 without a playlist. Previous and next go to the service only while it holds this playlist;
	 * otherwise they move the local index and redraw. Shuffle toggles, and repeat cycles OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Share is pinned to the bar or removed; refresh is kept only when needRefreshAction is set,
	 * and a spinner requested earlier is shown now that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide share depending on configuration
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh stores the list position and expands the playlist again. Share prefers the service's
	 * now-playing text with a shareable URL, then the playlist's current item, then the app name.
	 * Repeat entries need a playlist and do nothing without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		boolean itemSelected = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				itemSelected = true;

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.share: {
				String shareMessage = "";

				// See if there is a track in the audio service
				if (audioService != null && audioService.hasTrack()) {
					// The no_track text is never shared; the service's text is formatted into
					// listening_to, and the item's URL follows after a space when shareable.
					String shareText = audioService.getNowPlayingText();
					if (shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, shareText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = getNowPlayingText(playlist.getCurrentItem());
				}

				// An empty message falls back to naming the app.
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);

				itemSelected = true;
				break;
			}

			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				break;

			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					itemSelected = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					itemSelected = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					itemSelected = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemSelected = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemSelected = true;
				break;
		}

		return (itemSelected || super.onOptionsItemSelected(item));
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; back or a touch
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// //////////////////////////////////////////////////
	// Helpers
	// //////////////////////////////////////////////////
	void showTrackInfo(final AudioItem item, final FileScanResult result ) {
		// Receives a lookup result: it clears the lookup, then on the UI thread closes the
		// progress dialog, fills the info fields and opens the track-info dialog. A real scan
		// result adds the song title below the item title, two line separators apart, plus a
		// status block with listener counts and bitrate; null or FileScanResult.empty() gives only
		// the title and description.
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					// Called to cancel progress
					removeDialog(DIALOG_ID_ITEM_METADATA);

					// Copy metadata into show dialog properties
					String shoutcast = "";
					String CRLF = System.getProperty("line.separator");
					// This is a reference comparison, so only that exact empty object counts as no
					// result.
					if (result != null && result != FileScanResult.empty()) {
						trackInfoTitle = (result.getSongTitle().length() > 0 ? (item.title + CRLF + CRLF + result.getSongTitle()) : item.title);
						// A status of 0 reads as offline, any other value as online.
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += CRLF + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcast += CRLF + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += CRLF + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += CRLF + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
	
	
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
	
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished metadata task and its item, as showTrackInfo does before posting.
	 */
	void dismissTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Readies the freshly filled track-info fields for the dialog: it opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Brings the player controls back to their idle or current state.
	 */
	void refreshControls() {
		updatePlaybackUi();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise
	 * startProgressWhenReady stays true so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshSpinner() {
		boolean shouldWaitUntilCreated = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			shouldWaitUntilCreated = false;
		}

		// Regardless make sure we save refresh in state if we need it
		startProgressWhenReady = shouldWaitUntilCreated;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false; // Regardless of visibility always reset this state
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queuing a new toast each
	 * time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Example: "Audio" lowercased gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
}

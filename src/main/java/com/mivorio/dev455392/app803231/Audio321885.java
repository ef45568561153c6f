/*
 * Runs a music screen that lists this screen's audio tracks in a RecyclerView above play, pause,
 * seek, shuffle and repeat controls. It binds AudioService for playback and AudioCacheService for
 * downloads in onStart and unbinds both in onStop; between those calls, local broadcasts from the
 * player and from Audio321885_PlaylistManager drive the UI. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved through the manager service, and each new
 * list is reconciled with the one the player already holds. Shuffle and repeat modes persist in
 * shared preferences, and a track's context menu can show track info, share it, change its cache
 * state, or set it as a ringtone, notification or alarm sound after the needed permissions are
 * granted. A CacheSyncTask realigns each track's cache state with the files on disk and the
 * player's state whenever the cache service connects.
 */
package com.mivorio.dev455392.app803231;

import android.Manifest;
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

public class Audio321885 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	private static boolean sActive = true;

	// Optional menu items

	private boolean SHOW_RINGTONE_MENU = true;
	/**
	 * Together with SHOW_RINGTONE_MENU, these flags decide which entries onCreateTrackContextMenu
	 * adds and which groups onContextItemSelected acts on. SHOW_SHARE_ACTION decides whether the
	 * toolbar share item is kept or removed.
	 */
	private boolean SHOW_NOTIFICATION_MENU = true;
	private boolean SHOW_ALARM_MENU = true;
	private boolean SHOW_SHARE_MENU = true;
	private boolean SHOW_SHARE_ACTION = true;

	// Activity helper
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Found in onCreate. Several receivers and refreshPlaybackUi call getAdapter() on it without a
	 * null check, so it must exist before onStart registers them.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the toolbar refresh item only while needRefreshAction is true. showRefreshItem and
	 * hideRefreshItem expand and collapse it to show loading progress.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that progress was requested before the options menu existed. onCreateOptionsMenu
	 * replays the request once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist. When it is false, onCreateOptionsMenu removes the
	 * refresh item altogether.
	 */
	private boolean needRefreshAction;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and the share fallbacks pass it
	 * on to get the app name.
	 */
	int appNameRes = -1;

	/**
	 * One Toast is reused, so a fresh message replaces the text on screen instead of queuing
	 * behind earlier toasts.
	 */
	private Toast toast = null;

	/**
	 * These view references are looked up lazily with findViewById whenever they are null. onStop
	 * nulls trackTitleView and seekBar so the next start looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog applies it after layout. It is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	private boolean retaining;

	/**
	 * Last text given to setTrackTitle. Several branches compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most controls do nothing while it is
	 * null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and bindingPending together stop onStart and playTrack from binding twice. They
	 * also tell onStop whether an unbind is owed.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Decides whether the playlist comes from the manager (load, expand, save) or is built
	 * directly from resources. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or onServiceConnected to play the first track once. onCreate resets it to
	 * false.
	 */
	private boolean autoPlayFirst;
	/**
	 * True while the info dialog should be filled. It is cleared by the dialog's OK and cancel
	 * handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. It may be swapped for the service's own instance when both describe the
	 * same playlist, so the two then share index and state.
	 */
	private Playlist playlist;
	private CacheControl cacheControl;
	private PlayerType playerType = PlayerType.STREAM;

	// Toolbar

	private int toolbarSwatch;

	/**
	 * The running info fetch, if any. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and nulled by every completion path.
	 */
	LoadTask trackInfoTask;
	/**
	 * Non-null while info is being fetched for this item. It is saved as a parcelable so a
	 * recreated activity can start the fetch again in onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI compared by isDifferentFromLastBad. Being volatile, a write from any thread is seen by
	 * the next read. It is carried across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;
	/**
	 * pendingType 1, 2 and 3 stand for ringtone, notification and alarm, and -1 means nothing is
	 * pending. The type also serves as the permission request code, so onRequestPermissionsResult
	 * can map the answer back.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Default tints, used until applyTheme computes real colours from the toolbar theme or swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. refreshList or onServiceConnected
	 * consumes it once and then resets it.
	 */
	private int autoPlayTrack = -1;

	// Broadcast receiver for ringtone service

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev455392.app803231.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, like the other two receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	// Broadcast receiver for audio service

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored while the service holds some other playlist, so these
			// controls only ever reflect this screen's list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED".equals(action)) {

				// Player state changed
				String strState = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws when the state name is missing or unknown, so the service
				// must always send the STATE extra with a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(strState)) {
				// A new track is starting: the title takes the service's now-playing text, and the
				// seek bar and elapsed time restart at zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Pausing starts the blink timer, which flashes the elapsed time until
					// stopBlink runs.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop nulls seekBar, so a broadcast arriving later looks it up again before
					// resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// Clears the title after a stop unless it already reads no_track. That
					// placeholder is left in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are rebound after every state change, so each row is redrawn against the
				// new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED".equals(action)) {

				// Position changed
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which
					// refreshPlaybackUi sets from audioService.getDuration().
					int pos = intent.getIntExtra("com.mivorio.dev455392.app803231.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Now playing text changed
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev455392.app803231.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. Non-empty text is blanked while
				// the player is stopped and the title already shows something else; for example,
				// "Song A" arriving after a stop shows as an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if (!"com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev455392.app803231.broadcast.ERROR".equals(action)) {

				// Playback error
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver for playlist manager service

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// PLAYLIST_SAVED is registered in onStart but matches none of these branches, so it is
			// ignored.
			if ("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Playlist loaded - update the list with the data that was loaded

				boolean replacingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// replacingCurrentPlaylist and both modes are read before the field is swapped.
				// The check therefore compares against the old list, and the new list inherits the
				// modes in effect.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist p = Audio321885_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the player's current index and state over to the freshly loaded list
					// and hands it to the service.
					syncPlaylistWithService(playlist);

					refreshList();

					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					// Hands the loaded list back to the manager, which saves it to the JSON file.
					savePlaylist();

					// replacingCurrentPlaylist can only be true with a non-null audioService, so
					// this call cannot dereference null.
					if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// A list loaded while the player is paused resumes the blinking elapsed time
					// that refreshPlaybackUi does not start.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// Playlist not loaded - expand from built-in files
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Playlist expanded - update the list with the expanded
				// playlist

				boolean replacingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// After expansion the manager's current playlist is adopted just as in the loaded
				// case, but the list is not saved here, because the EXPAND intent asked the
				// manager to save it.
				Playlist p = Audio321885_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					if (replacingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Ends the progress display that expandPlaylist started, whether or not an
				// expanded list was available.
				hideRefreshItem();
			} else if ("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name is parsed with valueOf, so it must be a PlaylistStatus constant.
				// Only ERROR_EXPANDING ends the progress display.
				String strState = intent
						.getStringExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS");
				if (strState != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(strState);
					switch (state) {
					case ERROR_EXPANDING:

						hideRefreshItem();

						break;
					default:
						break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Audio service

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Keep a reference to the audio service in the UI

			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The binder holds a reference to the service, and the UI keeps a direct reference to
			// it from here on.
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Reconciles the two lists. An empty service list takes ours; a matching one replaces
			// our field so both share index and state; any other list is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {

					// Empty list - replace with ours

					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(p)) {

					// Use playlist from service

					playlist = p;

					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				// Autoplay
				if (autoPlayTrack >= 0) {
					// An explicit autoPlayTrack wins over autoPlayFirst, and both are cleared so
					// autoplay happens at most once. Unlike refreshList, this path plays without
					// checking whether the player is busy.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	// Audio cache service
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Keep a reference to the audio cache service in the UI

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// cacheBound records the connection, and cacheService gives the rest of the class
			// direct calls into the cache.
			cacheBound = true;

			// The cache file is selected before the screen's own cache file is merged into it.
			// CacheSyncTask then runs on the merged data.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio321885_cache.dat");

			// A new sync task starts on every connection. Its reference is kept so onStop can
			// cancel it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio321885.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only the flag and cacheControl are reset. onStop is the step that nulls
			// cacheService.
			cacheControl = null;
		}
	};

	// Blink timer

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Toggled on every run, so successive ticks alternate the elapsed-time view between
		// invisible and visible. stopBlink forces it visible again.
		private boolean on = false;

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(on ? View.VISIBLE
						: View.INVISIBLE);
				on = !on;
			}
		}
	});

	// Main handler

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Seek bar timer

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none. The seek bar clamps -1 to its
					// minimum, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Continue running timer?

					if (audioService.isPlaying()) {
						// The runnable re-posts itself every 1000 ms only while the player is
						// playing, so a pause ends the chain. refreshPlaybackUi starts a new one.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds share text. The example title Song, album A and artist B with no year gives "Song (A,
	 * B)". A shareable URL is appended after a space, and an item without a title falls back to
	 * its URI; the result is wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String track = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// present. Otherwise the bare title is used.
				if (haveAlbum || haveArtist || haveYear) {
					track += item.title + " (";
					if (haveAlbum) {
						track += album;
						if (haveArtist) {
							track += ", " + artist;
						}
						if (haveYear) {
							track += ", " + year;
						}
					} else {
						if (haveArtist) {
							track += artist;
							if (haveYear) {
								track += ", " + year;
							}
						} else {
							if (haveYear) {
								track += year;
							}
						}
					}
					track += ")";
				} else {
					track = item.title;
				}
				if (item.hasShareableUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				String streamURL = item.uri;
				if (streamURL != null && streamURL.length() > 0) {
					track = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * Sets a track as a sound only once the storage permission is held. Without it, the method
	 * asks (with a rationale dialog when the platform advises one) and returns, leaving
	 * pendingType and pendingIndex for onRequestPermissionsResult to act on.
	 */
	private void requestStorageAndSet(int pendingType, int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission was not granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case Dialog.BUTTON_POSITIVE:

									// Try again

									ActivityCompat.requestPermissions(
											Audio321885.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio321885.this.pendingType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request, so a later permission
									// result or settings return has nothing to act on.
									Audio321885.this.pendingType = -1;
									Audio321885.this.pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio321885.this.pendingType = -1;
								Audio321885.this.pendingIndex = -1;
							}
						});

			} else {

				// No rationale needed

				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}

			// Returns with the pending values still set. The permission callback finishes the work
			// and clears them.
			return;
		}

		// If we got here, permission is available

		switch (pendingType) {
		// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm constants.
		case 1:

			// Set ringtone

			setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);

			break;
		case 2:

			// Set notification

			setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

			break;
		case 3:

			// Set alarm

			setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);

			break;
		default:
			break;
		}
		// Cleared after acting, so a stale request cannot fire again.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON list. maxAgeMillis sets how old the saved
	 * file may be; onCreate passes 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0 when
	 * restoring.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent(
				"com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.LOAD",
				null, this, Audio321885_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME",
				"Audio321885_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Fills the track info fields from the item and optional stream metadata

	private void fillTrackInfo(AudioItem item, FileScanResult fileScanResult) {
		// The empty result is recognised by reference equality with FileScanResult.empty(). That
		// case, and null, show just the item title and no stream details.
		if (fileScanResult == null
				|| fileScanResult == FileScanResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System
					.getProperty("line.separator");
			trackInfoShoutcast = "";
			trackInfoTitle = item.title;
			// A song title from the scan follows the item title after two line separators. For
			// example, "Station" and "Song" give "Station", a blank line, then "Song".
			if (fileScanResult.getSongTitle().length() > 0) {
				trackInfoTitle += lineSeparator + lineSeparator
						+ fileScanResult.getSongTitle();
			}

			// A nonzero status shows as online. Listener counts, peak, max and bitrate follow, one
			// per line, with no separator after the last.
			trackInfoShoutcast += getString(fileScanResult.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator;
			trackInfoShoutcast += getString(
					R.string.metadata_current_listeners,
					fileScanResult.currentListeners,
					fileScanResult.uniqueListeners)
					+ lineSeparator;

			trackInfoShoutcast += getString(
					R.string.metadata_peak_listeners,
					fileScanResult.peakListeners)
					+ lineSeparator;

			trackInfoShoutcast += getString(
					R.string.metadata_max_listeners,
					fileScanResult.maxListeners)
					+ lineSeparator;

			trackInfoShoutcast += getString(
					R.string.metadata_bitrate, fileScanResult.bitrate);
		}
		// Artist, album and year are blanked so values from an earlier dialog cannot show.
		// onPrepareDialog hides sections whose text is empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final FileScanResult fileScanResult) {

		// The fetch is over, so the task and item are forgotten before the dialog switch is
		// posted.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {

			// Work is posted to the handler, which belongs to the main thread because it was
			// created with the activity, so the dialog calls run there whatever thread calls this.
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Removes the progress dialog for good, then opens the info dialog.
					// showDialog(2) triggers onPrepareDialog, which reads the fields filled just
					// before.
					removeDialog(3);

					fillTrackInfo(item, fileScanResult);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished track-info task and its item.
	 */
	void dismissTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Readies the info dialog for its new fields: it opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Brings the controls to their idle or current state.
	 */
	void refreshControls() {
		refreshPlaybackUi();
	}

	/**
	 * In SEQUENTIAL mode the plain shuffle icon takes the accent colour. SHUFFLE keeps the current
	 * icon and tints it with iconColor, and any other mode falls back to the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = iconColor;
				break;
			default:

				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));

				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this list, to the player's list, to the indicator and to
	 * preferences, in that order, then shows msg if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

		// Update the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the player

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The player's list is reshuffled only when isIdenticalTo does not report it as the
			// field list, which was already shuffled just above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !p.isIdenticalTo(playlist))) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the settings

		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE as the enum name, which savedShuffleMode parses back
				// with valueOf. commit() writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the repeat icon in the accent colour, ONE_TRACK shows the repeat-one icon in
	 * iconColor, and ALL_TRACKS shows the repeat icon in iconColor. The final setColorFilter
	 * replaces the earlier tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeatMode) {
			case OFF:

				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;

			case ONE_TRACK:

				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:

				iv.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));

				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service, the field list, the indicator and preferences under
	 * REPEAT_MODE, then shows msg if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the indicator
		updateRepeatIndicator(mode);

		// Save the settings
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Confirm dialog

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by whichButton. The
		// cancel listener covers back presses and outside touches.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// Show by play state

	private void updatePlayPauseButtons(boolean playing) {
		// A playing state counts only when the service is playing this screen's list. Exactly one
		// of play and pause ends up visible.
		playing = playing && isPlayingCurrentPlaylist();

		// Play button

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether a cached file exists for the given cache path

	private boolean isCachedFileAvailable(String path) {
		// False whenever the cache service is unbound or the path is empty. Otherwise the path is
		// resolved under the service's cache directory.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCacheDirectory(), path).exists();
	}

	// Returns true if the url is different from the last one that failed

	private boolean isDifferentFromLastBad(String currentURL) {

		// A null URL is never reported as different, so callers treat it like the last bad URL.
		return (currentURL != null && !currentURL.equals(lastBadHtml));
	}

	// Get write settings permission

	private void requestWriteSettings(int pendingType, int index) {

		this.pendingType = pendingType;
		this.pendingIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						switch (whichButton) {
						case Dialog.BUTTON_POSITIVE:

							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev455392.app803231"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							Audio321885.this.pendingType = -1;
							Audio321885.this.pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio321885.this.pendingType = -1;
						Audio321885.this.pendingIndex = -1;
					}
				});
	}

	// Hands the new playlist to the audio service, keeping the current track
	// if the service is playing the same list

	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureLoaded();
				// Playlist.ensureLoaded() runs before any comparison, so the matches and isSamePlaylist
				// checks below see prepared state. When the service's list matches the field
				// playlist, no index is carried over; only the player state is copied and the new
				// list is handed over.
				if (!current.matches(playlist)) {
					// When the service holds a list unrelated to the new one, the method returns
					// without changing the service.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The index is searched for again when the service's list has none, or when
					// the item at its index is not the item actually playing. The search tries the
					// item itself first, then its URI; for example, a track re-created during
					// loading is still found by its URI.
					if (index == -1
							|| !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range is not applied, and the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player's state into the list, and saveListPosition later persists it.
				newPlaylist.playerState = audioService.getState();
			}
			// A non-null new playlist is always handed to the service, even when there is no
			// current service list, and the player type is set to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// Show a toast

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static String eventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void applyTheme(int foregroundColor) {
		// With color -1, the icon color comes from the toolbar theme and stays at its default if
		// the theme cannot be resolved.
		if (foregroundColor == -1) {
			int themeID = ThemeUtils.resolveToolbarTheme(this,
					R.attr.toolbar_theme);
			if (themeID != 0) {
				iconColor = ThemeUtils
						.primaryTextColor(ThemeUtils.resolveThemeStyle(this, themeID));
			}
		} else {
			iconColor = foregroundColor;
		}
		// The accent starts equal to iconColor and is replaced by the toolbar theme's secondary
		// text colour when a theme resolves.
		accentColor = iconColor;
		int themeID = ThemeUtils.resolveToolbarTheme(this,
				R.attr.toolbar_theme);
		if (themeID != 0) {
			accentColor = ThemeUtils.secondaryTextColor(
					ThemeUtils.resolveThemeStyle(this, themeID),
					iconColor);

		}

		// Transport buttons and time labels take iconColor, while shuffle and repeat take the
		// accent colour. updateShuffleIndicator and updateRepeatIndicator later re-tint those two
		// by mode.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	// Set a track as ringtone, notification or alarm sound

	private void setAsSound(int index, int soundType) {
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs cellular service. Notification and alarm sounds skip
						// this check.
						if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the RingtoneManager type go to
							// SetRingtoneService. It reports back through the RINGTONE_SET or
							// ERROR broadcasts.
							Intent intent = new Intent(
									this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	// Start playing a track from the playlist

	private void playTrack(int index) {
		// The list's current index moves even when no service is connected, so the row selection
		// changes either way.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(index);
		}
		if (selectedItem != null) {
			// With no connected service nothing plays. Otherwise the service gets this list and a
			// play intent for the index.
			if (audioService != null) {

				// Update audio service with our playlist

				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", index);

				startService(intent);

				trackTitleView = null; // To force update

				// When not bound yet, the service is bound with the play intent. bindingPending
				// keeps onStart from binding a second time, and onServiceConnected refreshes the
				// UI once the connection is made.
				if (!serviceBound) {
					bindingPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Returns name for sound type
	private String soundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the title view cannot be found, so later checks and
		// saved state still see the text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}

	/**
	 * Expands the playlist from the screen's resource arrays in the manager service and saves the
	 * result to the same JSON file that loadPlaylist reads.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio321885_PlaylistManager.class);

		// This expander carries the name, modes and owner but skips the fromResources step used in
		// onCreate. It is installed as the manager's current playlist before the EXPAND intent
		// starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio321885/playlist_2";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio321885_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio321885_track_files);
		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio321885_track_titles);
		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio321885_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio321885_track_types);
		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME",
				"Audio321885_playlist.json");
		intent.putExtra(
				"com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Shows progress until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshItem();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and reused afterwards, with only its playlist
		// replaced.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio321885));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// If pending track to auto play, do so

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the player is stopped, or paused on some other list, so an
			// active session on this list is not restarted. For example, a paused player holding
			// this list keeps its place, and the request is simply dropped.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes. The list position uses the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.mivorio.dev455392.app803231.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode currentRepeatMode() {
		// Saved preferences win. Otherwise the mode comes from this list, then from the service,
		// then OFF.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// Same fallback chain as currentRepeatMode: saved preference, then this list, then the
		// service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			// valueOf throws if the stored string is not a RepeatMode name. setRepeatMode only
			// ever stores mode.name().
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	// Restore list position

	private void restoreListPosition() {
		// Scrolls to the index saveListPosition stored, or to 0 when none has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Store list position

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0. Player state and current
			// track are written too, though only listIndex is read back in this class.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	// Returns true if the player is using the current playlist

	private boolean isPlayingCurrentPlaylist() {

		// True only when the service is connected, this list exists, and the service holds the
		// same playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()));
	}

	private boolean canWriteSettings() {

		// From Android 6.0, Settings.System.canWrite reports whether the user granted
		// write-settings access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		// Before 6.0, write is allowed by default

		return true;
	}

	// Returns true if the phone has cellular service

	private boolean hasCellularService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		// Also returns true when no TelephonyManager is available. Only a phone type of NONE
		// counts as having no cellular service.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Returns true if external storage is mounted

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	// Actionbar

	private void showRefreshItem() {
		// Before the options menu exists, the request is stored in startProgressWhenReady, which
		// onCreateOptionsMenu replays.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The stored request is cleared even when no item exists, so a hidden progress display is
		// not replayed later.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {

		// If there's a playing player, set up for controlling it

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// When the service is absent or holding another list, every control returns to idle: seek
		// bar disabled, 0:00 times, the no_track title, and blinking stopped.
		if (audioService == null
				|| !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// Sync up with player

				if (trackTitleView == null
						|| (statusText == null || statusText
								.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeStr;
				if (position != -1) {
					seekBar.setProgress(position);
					timeStr = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeStr = "0:00";
				}
				setCurrentTime(timeStr);

				int duration = audioService.getDuration();
				if (duration != -1) {
					timeStr = TimeFormat.format(duration);
				} else {
					timeStr = "0:00";
				}
				setTotalTime(timeStr);

				// Starts the one-second progress chain when the player is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only while the service plays this list.
					// Programmatic progress updates come back here with fromUser false and are
					// ignored.
					if (fromUser) {
						if (audioService != null) {

							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The SAVE intent carries only the file name, so this list is first installed as the manager's
	 * current playlist for the manager to save.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.action.SAVE",
				null, this, Audio321885_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME",
				"Audio321885_playlist.json");
		Audio321885_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink() {
		// Does nothing until the elapsed-time view has been looked up once. Otherwise it stops the
		// timer and leaves the view visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored. Any other index plays through playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);

		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321885_activity_title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. With access now granted and a
		// request pending, the flow moves on to the storage permission check; otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStorageAndSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and starts its current index, or index 0 when
			// there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this list;
				// isPlayingCurrentPlaylist guarantees audioService is set. Otherwise they move the
				// list's own index and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF, with a toast naming the new mode.
				switch (currentRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		boolean hasTrackItem = false;
		if (playlist != null && playlist.isValidIndex(index)) {
			hasTrackItem = true;
		}

		if (hasTrackItem) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (SHOW_RINGTONE_MENU && hasCellularService()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (SHOW_NOTIFICATION_MENU) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (SHOW_ALARM_MENU) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (SHOW_SHARE_MENU) {

				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the track index set in onCreateTrackContextMenu; -1 goes to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {

			AudioItem audioItem;

			switch (item.getGroupId()) {
			case 6:

				// Show track info

				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// showDialog(3) leads to onPrepareDialog, which starts the info fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1:

				// Set ringtone

				if (SHOW_RINGTONE_MENU) {
					// Write-settings access is checked first. requestStorageAndSet then checks the
					// storage permission before the sound is set.
					if (canWriteSettings()) {
						requestStorageAndSet(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:

				// Set notification sound

				if (SHOW_NOTIFICATION_MENU) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:

				// Set alarm sound

				if (SHOW_ALARM_MENU) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:

				// Share

				if (SHOW_SHARE_MENU) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String text = describeItem(shareItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {

						startActivity(intent);
					}
				}
				break;
			case 14:
			case 15:

				// Play a track from the list

				playTrack(index);

				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16:

				// Pause, only if this playlist is playing this track

				if (audioService != null
						&& playlist != null
						&& isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 17:

				// Stop, only if this playlist is playing this track

				if (audioService != null
						&& playlist != null
						&& isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 11:

				// Download, then play when ready

				if (playlist != null) {
					AudioItem anItem = playlist.getItem(index);
					if (anItem != null
							&& anItem.isCacheable() && !anItem.trackType.isLiveStream()) {

						// Each download gets its own request code, so PendingIntents for different
						// tracks are not matched to one another and overwritten.
						final int requestId = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = anItem.title;

						Intent intent = new Intent(
								"com.mivorio.dev455392.app803231.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra(
									"com.mivorio.dev455392.app803231.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra(
								"com.mivorio.dev455392.app803231.extra.PLAYLIST_MANAGER_PREFIX",
								Audio321885_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra(
									"com.mivorio.dev455392.app803231.extra.TITLE",
									title);
						}
						// A PendingIntent for the manager's load action travels inside the play
						// intent, so whatever fires the play intent also has a way to reload the
						// saved list.
						Intent loadIntent = Audio321885_PlaylistManager.createLoadIntent(
								this,
								"Audio321885_playlist.json");
						intent.putExtra(
								"com.mivorio.dev455392.app803231.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this,
								requestId, intent, 0);
						if (pi != null) {
							// A bound cache service is called directly. Otherwise the cache
							// service is started with a DOWNLOAD intent that carries AUTOPLAY true
							// and the play PendingIntent.
							if (cacheService != null) {
								cacheService.download(anItem.uri,
										false, true, pi);
							} else {
								Intent serviceIntent = new Intent(
										"com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev455392.app803231.extra.FROM_URI",
										anItem.uri);
								serviceIntent.putExtra(
										"com.mivorio.dev455392.app803231.extra.AUTOPLAY", true);
								serviceIntent.putExtra(
										"com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT",
										pi);

								startService(serviceIntent);

							}

							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:

				// Download only

				if (playlist != null) {

					AudioItem anItem = playlist.getItem(index);
					if (anItem != null
							&& anItem.isCacheable()
							&& !anItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							// Queued without autoplay. The unbound path sends the same request as
							// a DOWNLOAD intent with AUTOPLAY false.
							cacheService.queueDownload(anItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.extra.FROM_URI",
									anItem.uri);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:

				// Pause download

				if (playlist != null && cacheService != null) {
					// Cancelling a download needs a bound cache service. Otherwise nothing
					// happens.
					AudioItem anItem = playlist.getItem(index);
					if (anItem != null) {
						cacheService.cancelDownload(anItem.uri);
					}
				}
				break;
			case 19:

				// Remove from cache

				if (playlist != null) {
					AudioItem anItem = playlist.getItem(index);
					if (anItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(anItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev455392.app803231.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev455392.app803231.extra.FROM_URI",
									anItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;

					// Restarting the playing track seeks to 0; in either branch the cached size
					// is set to 0 and the rows are redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);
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
			default:
				// Any other group is passed to the superclass, and its result is returned.
				return super.onContextItemSelected(item);
			}
		} else {

			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio321885_activity_title);

		// Stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play/shuffle/repeat buttons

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

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean fromConfigurationChange;

		if (savedInstanceState != null) {
			fromConfigurationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = fromConfigurationChange;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				// An info fetch still under way also counts as a configuration change, so the
				// playlist loads with a max age of 0.
				fromConfigurationChange = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fromConfigurationChange = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to play once the list and service are ready. It defaults
			// to -1, meaning none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Unless the manager is loading, an expandable list is loaded through it, and a fixed
		// list is built from resources right away.
		if (!Audio321885_PlaylistManager.isLoading(this)) {

			// Whether the list expands is decided from the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio321885_track_types,
					R.array.Audio321885_track_files);
			if (playlistExpandable) {

				// Expandable lists always show the refresh item. The saved list is accepted when
				// at most one day old (86400000 ms) on a fresh start, and with a max age of 0 when
				// restoring track info.
				needRefreshAction = true;

				// Load the saved playlist; reload after a day unless track
				// info is being restored
				loadPlaylist(!showingTrackInfo && !fromConfigurationChange ? 86400000L : 0L);
			} else {

				// Playlist doesn't expand - build it from resources

				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
						this);
				pe.name = "Audio321885/playlist_2";
				Playlist.PlaylistExpander expander = pe.fromResources(this,
						R.array.Audio321885_track_files,
						R.array.Audio321885_track_titles,
						R.array.Audio321885_track_descriptions,
						R.array.Audio321885_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				// A fixed list is built synchronously and shown at once. No manager broadcasts are
				// involved.
				playlist = expander.build();
				refreshList();
			}
		} else {

			// While the manager is busy, the flags are computed only on a fresh start, since saved
			// state already holds them. Progress is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio321885_track_types,
						R.array.Audio321885_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio321885_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}

		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for colours from the toolbar theme. onToolbarSwatchReady reapplies the theme
		// with a real foreground colour later.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 2:

			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:

			// Loading track info
			ProgressDialog trackDialog;
			trackDialog = new ProgressDialog(this);
			dialog = trackDialog;
			trackDialog.setMessage(getString(R.string.getting_track_info));
			trackDialog.setIndeterminate(true);
			trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = null;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (SHOW_SHARE_ACTION) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A progress request made before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdLoader
				.load(this,
						(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// A running info fetch is cancelled and the service reference dropped. The blink timer is
		// stopped so it no longer touches the views.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled = false;

		switch (menuItem.getItemId()) {
		case R.id.stop:

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.refresh:

			// Save list index

			saveListPosition();

			// Expand playlist right away

			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.share:

			String description = "";
			// Share text prefers the service's now-playing text plus a shareable URL. Otherwise it
			// describes this list's current item, and when both are empty it names the app.
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null
						&& track.length() > 0
						&& !track.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);

			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onPause() {

		super.onPause();

		// Saves the scroll position, current track and player state each time the screen leaves
		// the foreground.
		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, stream details, description) shows its heading,
			// divider and text only when its text is non-empty. A missing title shows
			// track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier could be clamped to the old content height.
							scrollview.post(new Runnable() {

								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}

				}
			}
			break;
		case 3:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream gets a LiveStreamInfoTask unless its URI equals lastBadHtml. In
				// that case the dialog opens at once with the empty scan result.
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {

						// Fetch the stream metadata for this item

						trackInfoItem = item;

						LiveStreamInfoTask.PlaylistListener streamCallback = new LiveStreamListener(this, item);
						LiveStreamInfoTask streamTask = new LiveStreamInfoTask(
								streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });

					} else {
						showTrackInfo(item, FileScanResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener infoCallback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							// A null result shows fallback info for the item. Either way the
							// dialog switch is posted to the main thread.
							if (info == null) {
								handler.post(new TrackInfoFallbackRunnable(Audio321885.this, item));
							} else if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										// An empty fetched title falls back to the item's title;
										// for example, info.title "" with item title "Track 3"
										// shows "Track 3".
										trackInfoTitle = info.title != null && info.title.length() > 0
												? info.title : item.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// A bundled asset gets an AssetInfoTask on its file descriptor. Any other item
					// gets a StreamMetadataTask on its URI.
					if (item.isAsset()) {

						// Asset media info
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							// Asset names are relative to the playlist folder when it is set.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, and the catch then shows the fallback info.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {

						// Stream media info

						StreamMetadataTask metadataTask = new StreamMetadataTask(
								infoCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, for example after recreation, the progress dialog is
				// posted for removal.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu items that match the current modes. An unknown
		// repeat mode checks repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem menuItem;
				Playlist.ShuffleMode mode = currentShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = sub.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = sub.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem menuItem;
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode) {
				case OFF:
					menuItem = sub.findItem(R.id.repeat_mode_off);
					break;
				case ALL_TRACKS:
					menuItem = sub.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					menuItem = sub.findItem(R.id.repeat_mode_single);
					break;
				default:
					menuItem = sub.findItem(R.id.repeat_mode_off);
					break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the pending type that requestStorageAndSet passed. A grant sets the
		// matching sound for pendingIndex.
		switch (requestCode) {
		case 1: {
			int ringtoneType = RingtoneManager.TYPE_RINGTONE;

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, ringtoneType);
			}
			break;
		}
		case 2: {
			int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, ringtoneType);
			}
			break;
		}

		case 3: {
			int ringtoneType = RingtoneManager.TYPE_ALARM;
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, ringtoneType);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not, including results
		// handled by the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an expanded status expands again, and a
		// saved one reloads with a one-day max age.
		if (playlistExpandable) {

			AdLoader.resume();

			// Re-expand or reload the playlist

			PlaylistStatus state = Audio321885_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retaining is set true here and back to false in onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here match the ones onCreate reads back.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset is read from the dialog, so the restored dialog reopens
				// at the same spot.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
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
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to player service

		if (!serviceBound && !bindingPending) {
			bindingPending = true;

			Intent intent = new Intent("com.mivorio.dev455392.app803231.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop. Its connection
		// starts CacheSyncTask.
		bindService(new Intent("com.mivorio.dev455392.app803231.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receiver for player service

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Receiver for ringtone service

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, intentFilter);
			}
		}

		// Receiver for playlist manager

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321885.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with any player state left over from before the start.
		refreshPlaybackUi();

	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list that the manager is not saving is saved when the screen goes
		// away.
		if (playlistExpandable
				&& !Audio321885_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when a bind was made or is pending, then clears both flags so the next
		// start binds again.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		unbindService(cacheConnection);
		cacheService = null;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again, and the progress display
		// is hidden.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
		// -1 means no swatch is available, and the controls' background is left as it is. The
		// foreground colour is applied either way.
		if (swatch != -1) {
			toolbarSwatch = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the cache
	// files and the player

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the playlist, the player and the cache
		 * through it.
		 */
		Audio321885 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				// Network conditions are read once for the whole pass.
				boolean onWifi = ConnectionState.isWifi();
				boolean downloadAllowed = ConnectionState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag is cleared when not on Wi-Fi or the file is
									// missing.
									if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED items are queued again when downloads are allowed. A
								// PLAYING or STREAMING status on anything but the player's current
								// track becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. For example, a paused player
							// writes PAUSED, and a stopped one leaves the status alone.
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState playerStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerStatus = CacheItem.CacheState.STREAMING;
									} else {
										playerStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, playerStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the cached flags are reconciled, with the same Wi-Fi
					// and file rules as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed is boxed to a Boolean and passed to onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when some state changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * player service and downloads through a bound cache service. In onCreate it either asks a
 * playlist manager service to load or expand the playlist from resource arrays, or builds the
 * playlist in place. onStart binds both services and registers local broadcast receivers; onStop
 * saves, unbinds and unregisters them in turn. The playlist field is the shared state: the manager
 * hands playlists over through a static getter and setter, and the player service may hold the
 * same playlist, which the activity adopts or updates. A track context menu handles sharing,
 * caching, track-info dialogs filled by async tasks, and setting a track as ringtone, notification
 * or alarm sound behind a chain of permission requests.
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

/**
 * Serves as its own click, track-click and track-context-menu listener, so the adapter built in
 * refreshAdapter calls straight back into this activity for row taps and long-presses.
 */
public class Audio321754 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so every instance uses one helper when isParentReachable checks the parent activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;
	/**
	 * Lowercases the prefix and appends the suffix, giving audio_event.
	 */
	private static final String getEventName() {return ("Audio").toLowerCase() + "_event"; }

	protected LinearLayoutManager layoutManager;
	/**
	 * Background colour from the toolbar swatch; it is also painted onto the inflated music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Both colours start as white with alpha 0xDF. applyToolbarColors replaces them from the
	 * toolbar theme or from the swatch accent.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * The playlist the adapter displays. It is replaced by the manager's loaded or expanded
	 * playlist, or by the service's copy when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation, and other code
	 * compares it with the no_track placeholder to tell whether a real title is showing.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheControl pendingTrackTask;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the track resource arrays call for the manager to expand the playlist, rather than
	 * building it directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu then
	 * expands the item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Resource id of the app name, resolved once; -1 means not yet resolved.
	 */
	int appNameRes = -1;
	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) and the track index carried across
	 * the settings screen and the storage permission prompt. -1 in either means no request is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private int displayRotation = -1;
	private Toast toast = null;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either in refreshAdapter or when the player service connects.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private MenuItem refreshItem;
	/**
	 * The running track-info task and the item it was started for. A callback acts only if its
	 * item is still pendingItem, so cancelling or starting a new request makes older results drop.
	 */
	LoadTask pendingTask;
	AudioItem pendingItem;
	/**
	 * True while the track-info result dialog is open. It and the trackInfo fields below are saved
	 * in onSaveInstanceState, so dialog 2 can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The info-page address that last answered with status -1 or -3. Live-stream info is not
	 * fetched again for that address; volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	/**
	 * Together these keep onStart from binding the player service again while a bind is already in
	 * progress or established.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Created with the activity on the main thread, so every handler.post below runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time view's visibility. It is started while playback of this
	 * playlist is paused and stopped otherwise, including in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected String getActivityTypeForAnalytics() {
			return "Audio";
	}

	@Override	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321754_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent can be reached, passing the key material.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus status = Audio321754_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio321754_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID lets the inflated root keep the id from its own layout. If inflation returns null,
		// the stub is hidden instead.
		if (stub != null) {
		 	stub.setLayoutResource(R.layout.music_controls);
		 	stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		 }

		// Set listeners
		if (playButton == null) {
			// The play and pause buttons are cached in fields; updatePlayPauseButtons reuses them
			// and looks them up again only when they are null.
			playButton  = (ImageButton) findViewById(R.id.play);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean showingInfo;
        // If a track-info request was in flight (pendingItem restored), showingInfo becomes true
        // even though the dialog was not yet open. That makes loadPlaylist below use a maximum age
        // of 0.
        if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

 			// Puts the restored title back into the title view straight away, before the service
 			// reconnects.
 			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
			showingInfo = false;
		}

        Intent intent = getIntent();
        if (intent != null) {
		 	// Defaults to -1 when the extra is absent, meaning no track is auto-played.
		 	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager loads or expands, expandability is recomputed only on a fresh start. A
		// recreated activity keeps the flags restored above.
		if (Audio321754_PlaylistManager.isLoading(this))	{ // playlist is loading or expanding
			// The state must be recomputed on a fresh start. After recreation, the flags restored
			// above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio321754_track_types, R.array.Audio321754_track_files);
				needRefreshAction = playlistExpandable;
			}

			// During an expansion, showRefreshMenu shows progress, or defers it until the menu
			// exists.
			if (Audio321754_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		} else { // need to expand playlist by adding default items
			// No manager work is running, so expandability is decided again from the type and file
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio321754_track_types, R.array.Audio321754_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Uses 86400000 ms (24 hours) as the maximum age when no track-info dialog is
				// showing or pending, and 0 otherwise. For example, a restore with pendingItem set
				// gives showingInfo true, so 0 is sent.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built synchronously from four parallel
				// resource arrays: files, titles, descriptions and types. It uses the saved
				// shuffle and repeat modes and records this class as owner.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio321754/playlist_0";

				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
					R.array.Audio321754_track_files,
					R.array.Audio321754_track_titles,
					R.array.Audio321754_track_descriptions,
					R.array.Audio321754_track_types);
				trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start up ads, if any
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)	{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the accent from the toolbar theme's primary text
		// colour.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the playlist manager service to load the named JSON file, passing maxAgeMillis as its
	 * maximum-age extra. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the receiver answers the second by expanding from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.action.LOAD", null, this, Audio321754_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321754_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

 	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

   @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings())	{ // This check makes sure the user is
									  // either below Marshmallow
									  // or they actually granted the permission
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestFilePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService, so a second onStart or playTrack does not bind
		// again while the connection is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev455392.app803231.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		bindService(new Intent("com.mivorio.dev455392.app803231.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start/stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before any service connection arrives, so the seek bar starts disabled with the
		// no_track title. playerConnection calls it again once bound.
		updateControls();
	}

	/**
	 * Reads the first visible row saved by saveScrollPosition from this activity's own
	 * preferences, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state name and its current index.
	 * NO_POSITION, for example an empty list, is stored as 0. commit writes synchronously before
	 * onPause returns.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION)
				firstPos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio321754_PlaylistManager.isSaving(this))	{
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service is bound on every onStart, so it is always unbound here.
		unbindService(cacheConnection);
		audioCacheService = null;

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

		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			case 3:
                // Cancelling the progress dialog cancels the task and forgets pendingItem, so a
                // late result is ignored. removeDialog makes the next showDialog(3) build a new
                // dialog.
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
	            trackInfoDialog.setMessage(getString(R.string.getting_track_info));
	            trackInfoDialog.setIndeterminate(true);
	            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
	                        pendingTask.cancel(true);
	                        pendingTask = null;
			                pendingItem = null;
		                    removeDialog(3);
						}
                    }
                });

				return trackInfoDialog;
				default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView shoutcastText;
					View heading;

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;

						if (title == null || title.length() <= 0)	{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					// Show/Hide Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Heading, divider line and text are shown or hidden together. A null or empty
					// artist hides all three with GONE, so no gap is left.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)	{
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show/Hide Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					// Album uses the same rule: visible only with a non-empty value.
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)	{
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show/Hide Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					// Year uses the same rule.
					if (trackInfoYear != null && trackInfoYear.length() > 0)	{
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show/Hide Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					// The shoutcast section holds the multi-line listener statistics built by
					// fillTrackInfo. It stays hidden for non-live tracks, where the text is set to
					// empty.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)	{
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Show/Hide Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					// The description section is the only one with a scroll position to restore.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)	{
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
						    	// scrollTo is posted so it runs after the pending layout, when the
						    	// text has its height; trackInfoScrollY is the value saved in
						    	// onSaveInstanceState.
						    	scrollView.post(new Runnable() {
                             		@Override
                             		public void run() {
                                 		scrollView.scrollTo(0, trackInfoScrollY);
                                 	}
                             	});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
        } else if (id == 3) {
            final AudioItem requestedItem = pendingItem;

            // With no item to fetch, for example when the dialog is re-prepared after its request
            // finished or was cancelled, the progress dialog is removed on a later message.
            if (requestedItem == null) {
	            if (handler != null) {
            		handler.post(new Runnable() {
	                	@Override
	                	public void run() {
         					removeDialog(3);
	                	}
	                });
				}
            } else if (requestedItem.trackType.isLiveStream()) {
			 	// Live streams fetch their info page unless the address equals lastBadHtml. A
			 	// repeat of a bad address goes straight to showTrackInfo with an empty result,
			 	// which shows only the item's title and description.
			 	if (differsFromLastHtml(requestedItem.uri)) {
					pendingItem = requestedItem;
					LiveStreamInfoTask liveStreamInfoTask =  new LiveStreamInfoTask(
					new LiveStreamInfoTask.PlaylistListener() {
						@Override
						public void onResult(final FileScanResult result) {
							pendingTask = null;

							// pendingTask is cleared first, and only a result for the
							// still-awaited item is shown.
							if (requestedItem == pendingItem)	{
								showTrackInfo(requestedItem, result);
							}
						}

						@Override
						public void onStatus(final String address, final int code)	{
							// Codes -1 and -3 mean the address answers with a bad page; it is kept
							// as lastBadHtml so it is not fetched again.
							if ((code == -3) || (code == -1)) {
								lastBadHtml = address;
							}
						}
					});

					pendingTask = liveStreamInfoTask;
					liveStreamInfoTask.execute(new String[] {requestedItem.uri});
				}  else { // Stream with identical HTML addr, just show previous result
                	showTrackInfo(requestedItem, FileScanResult.empty());
	            }
            } else {
				// Non-live items report through one listener, whether they are read from an asset
				// or from the stream's metadata.
				pendingItem = requestedItem;

                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                  		handler.post(new Runnable() {
							@Override
							public void run() {
								// A cancelled or replaced request no longer matches pendingItem, so its late
								// result is dropped. Dialog 3 goes before dialog 2 is shown. A null result
								// shows the item's title and description with empty artist, album and year.
								if (requestedItem == pendingItem) {
									removeDialog(3);
									dismissTrackInfo();
									trackInfoTitle = requestedItem.title;
									if (info != null) {
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
									} else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = requestedItem.description;
									resetTrackInfoScroll();
									showingTrackInfo = true;
									refreshControls();
									showDialog(2);
								}
							}
						});
                	}
            	};

				// The asset path is prefixed with the playlist folder when it is non-empty; folder
				// music and uri a.mp3 give music/a.mp3. If openFd fails, the pending state is
				// cleared, and the progress dialog is removed and a toast shown on the handler.
				if (requestedItem.isAsset()) {
					AssetInfoTask assetInfoTask =  new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try {
						String fileName = requestedItem.uri;
						String folderName = playlist != null ? playlist.folder : null;

						if (folderName != null && !"".equals(folderName))
							fileName = folderName + "/" + fileName;

						assetInfoTask.execute(new AssetFileDescriptor [] {Audio321754.this.getAssets().openFd(fileName)} );
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
                            handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
						    		Toast.makeText(Audio321754.this, R.string.error_opening_track_file, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
	            	// Any other item has its metadata read from its uri.
	            	StreamMetadataTask streamInfoTask =  new StreamMetadataTask(listener);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(new String[] { requestedItem.uri });
				}
            }
        }
	}

	/**
	 * A real scan result adds the song title after two line breaks, so title Radio and song Hit
	 * give Radio, blank line, Hit. It also builds five lines: online or offline (status non-zero
	 * means online), current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, FileScanResult result) {
		String shoutcastInfo;
		if (result != null && result != FileScanResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending task and item at once, so cancel handlers no longer act. The dialog
	 * switch happens on the handler: the progress dialog is removed, the fields are filled, the
	 * scroll resets to the top and dialog 2 opens.
	 */
	private void showTrackInfo(final AudioItem item, final FileScanResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
	       	handler.post(new Runnable() {
	            	@Override
	            	public void run() {
	                removeDialog(3);
	              	// Get the resulting stream metadata
	                    fillTrackInfo(item, result);
	                    trackInfoScrollY = 0;
	                    showingTrackInfo = true;
                		showDialog(2);
                		differsFromLastHtml(item.uri);
	            	}
        		});
        	}

	}

	/** Clears the awaited track-info task and item once their result is handled. */
	void dismissTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** The track-info fields are filled, so the dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Brings the controls back to their idle or current state. */
	void refreshControls() {
		updateControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)	{
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)	{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)	{
				MenuItem subShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (subShuffleItem != null) {
					subShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)	{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)	{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatResId;

				switch (repeatMode) {
					case OFF:
						repeatResId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;

					default:
						repeatResId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subRepeatItem = subMenu.findItem(repeatResId);

				if (subRepeatItem != null)	{
					subRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   	int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id picks the action, and the item id is the track index, because
		// onCreateTrackContextMenu adds items as (group, itemIndex). Handled groups return true even when
		// the matching feature flag is off.
		switch (item.getGroupId()) {
			// Groups 1 to 3 share one flow. If system settings can be written, it goes straight to
			// the storage-permission step; otherwise it asks for the settings permission first.
			// The group number is passed as the request code that later selects the ringtone type.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings())	{
					    requestFilePermissionThenSet(1, id);
                	} else {
					    requestSettingsPermissionThenSet(1, id);
					}
				}
				break;

			case 2: // notification
				if (notificationEnabled) {
					if (canWriteSettings())	{
			            requestFilePermissionThenSet(2, id);
					} else {
						requestSettingsPermissionThenSet(2, id);
			        }
			    }
				break;

			case 3: // alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
					    requestFilePermissionThenSet(3, id);
					} else {
						requestSettingsPermissionThenSet(3, id);
			        }
			    }

				break;

			// The shared text is built from the chosen track. A toast explains a missing playlist
			// or item, and the chooser starts only if an intent was built.
			case 4: // share
				if (shareEnabled) {
			 		int resid = 0;
			 		Intent shareIntent = null;

					if (playlist != null) {
					 	AudioItem selectedItem = playlist.getItem(id);

			 			if (selectedItem != null) {
				 			String playingText = getNowPlayingText(selectedItem);

			            	if (playingText.length() == 0) {
			                	playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			            	}

		                	shareIntent = new Intent(Intent.ACTION_SEND);
		                	shareIntent.setType("text/plain");
		                	shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
		            	} else {
							resid = R.string.error_could_not_get_selected_item;
						}
		    		} else {
		    			resid = R.string.error_no_playlist;
					}

		    		if (resid != 0) {
	                    Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
					}
                    if (shareIntent != null) {
		        		startActivity(shareIntent);
					}
		    	}
		    	break;

			// Only records the item and opens dialog 3; onPrepareDialog starts the fetch for
			// pendingItem.
			case 6:	 // Track Info
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(id);
					if (infoItem != null) {
						pendingItem = infoItem;
						showDialog(3);
					}
				}

				break;

			// Builds a player PLAY intent for this track and wraps it in a PendingIntent for the
			// cache service to fire after the download. It also carries a PendingIntent that
			// reloads the playlist from its file. Each uses a fresh IdGenerator request code, so
			// pending intents are not matched with earlier ones.
			case 11:		// cache and play item
				if (playlist != null) {
					final AudioItem toCacheItem = playlist.getItem(id);
					if (toCacheItem != null && toCacheItem.isCacheable() && !toCacheItem.trackType.isLiveStream()) { // Not a LIVE stream
					 	int requestCode = IdGenerator.next();
                		PendingIntent pendingIntent = null;
						final Playlist playlistRef = playlist;
						final String title = toCacheItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev455392.app803231.audio.action.PLAY", null, Audio321754.this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

						if (playlistRef != null) {
							serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_ID", playlistRef.id);
						}

						serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_MANAGER_PREFIX", Audio321754_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Audio321754_PlaylistManager.createLoadIntent(Audio321754.this, "Audio321754_playlist.json");
		                serviceIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio321754.this, IdGenerator.next(), playlistLoadIntent, 0));
		               	pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

						// When bound, the cache service is called directly. Otherwise it is
						// started with a DOWNLOAD intent that carries the same autoplay
						// PendingIntent.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(toCacheItem.uri, false, true, pendingIntent);
							}

							else {
								Intent audioCacheServiceintent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, Audio321754.this.getApplicationContext(), AudioCacheService.class);
								audioCacheServiceintent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", toCacheItem.uri);
		                		audioCacheServiceintent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", true);
		                		audioCacheServiceintent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT", pendingIntent);
		                		startService(audioCacheServiceintent);
							}

							getEventName();
							getActivityTitleForAnalytics();
					 	} else {
							Toast.makeText(Audio321754.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					 	}
					}
				}
				break;

			// Caching without playback: queued directly when the cache service is bound, otherwise
			// started as a DOWNLOAD with AUTOPLAY false. Live streams and items that cannot be
			// cached are skipped.
			case 12:		// cache item
				if (playlist != null) {
				 	AudioItem toCacheItem = playlist.getItem(id);

					if (toCacheItem != null && toCacheItem.isCacheable() && !toCacheItem.trackType.isLiveStream()) { // Not a LIVE stream
						Intent intent;

 					    if (audioCacheService == null) {
		   			    	intent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			    intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", toCacheItem.uri);
		                 	intent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
						} else {
	                    	intent = null;
							audioCacheService.queueDownload(toCacheItem.uri);
        	        	}

                		if (intent != null) {
	                		startService(intent);
    	            	}
					}
				}
				break;

			// Needs the bound cache service; without it the choice does nothing.
			case 13:	// uncache item
				if (playlist != null && audioCacheService != null) {
					AudioItem toUncacheItem = playlist.getItem(id);
					if (toUncacheItem != null) {
					   	audioCacheService.cancelDownload(toUncacheItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the track at this index.
			case 14:	// play item
			case 15:
		    	playTrack(id);
		    	getEventName();
		    	getActivityTitleForAnalytics();

			 	break;

			// Pause acts only when the service holds this playlist and the index is its current
			// track; stop below follows the same rule.
			case 16:                    // pause track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
					    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					    startService(intent);
					}
				}
				break;

			case 17:		// stop track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
					    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					    startService(intent);
					}
				}
				break;

			// For the current track of this playlist, seeks to 0 and, when bound, sets the cache
			// item size to 0. For other tracks it only sets the size, which needs the cache
			// service. The list is redrawn only if something changed.
			case 18:
				boolean changedState = false;

 				if (audioService != null && playlist != null) {
			        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		                audioService.playerType = 0;
        			    audioService.setAutoPlay(false);
              			audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(id), 0);
						}
						changedState = true;
					} else { // This is not the Active music item so just change state in AudioCacheService
		                if (audioCacheService != null) {
		                	audioCacheService.setItemSize(playlist.getItemUri(id), 0);

							changedState = true;
						}
					}

				    if (changedState) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
					  	if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletes through the bound cache service, or by starting it with a DELETE intent when
			// it is not bound.
			case 19:	// delete cached item
				if (playlist != null) {
					AudioItem toDeleteItem = playlist.getItem(id);
					if (toDeleteItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", toDeleteItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(toDeleteItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its feature flag was off and nothing
		// happened.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved before expandPlaylist replaces the list.
			case R.id.refresh:
		    	saveScrollPosition();
				expandPlaylist();
			    getEventName();
			    getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
			 		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
			 	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			 	handled = false;
				break;

			// Prefers the service's now-playing text when it has a track, skipping the no_track
			// placeholder, and appends the current item's URL when it can be shared. Otherwise it
			// uses the playlist's current item, and falls back to naming the app.
			case R.id.share:
				String shareText= "";

				if (audioService != null && audioService.hasTrack()) {
	                String currentTrack = audioService.getNowPlayingText();
	                if ((currentTrack != null) && (currentTrack.length() > 0) && !currentTrack.equals(getString(R.string.no_track))) {
	                	shareText = getString(R.string.listening_to, currentTrack);
	                }

					AudioItem currentItem = audioService.getCurrentItem();

	                if (currentItem != null) {
	                	if (currentItem.hasShareableUrl()){
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}

							shareText = shareText + currentItem.uri;
                		}
            		}
                } else {
					Playlist plist = playlist;

                   	if (plist != null && (plist.getCurrentIndex() != -1)) {
	        			AudioItem shareItem = plist.getCurrentItem();
				    	shareText = getNowPlayingText(shareItem);
                    }
                }

		        if (shareText.length() == 0) {
		            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
		        }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
   				startActivity(shareIntent);
			  	break;

			case R.id.stop:
                if (audioService != null) {
		   		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(intent);
				  }
				break;

			default:
				handled = false;
				break;
		}

		// Returns true without calling super when handled; otherwise returns what super returns.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		    } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		    if (ringtoneEnabled && hasPhoneService()) {
	   		  menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
	    	   	menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
	    	   	menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

		   	if (shareEnabled) {
		   		menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

 		playTrack(itemIndex);

  	    getEventName();
  	    getActivityTitleForAnalytics();
	}

	/**
	 * The playlist is handed over with setCurrentPlaylist, not in the intent. It must be set
	 * before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.action.SAVE", null, this, Audio321754_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321754_playlist.json");
		Audio321754_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On connect, takes the service from the binder's reference, refreshes the controls and starts
	 * blinking if this playlist is paused. An empty service gets our playlist; a matching one
	 * replaces ours, since the service's copy holds the live track state. Finally any auto-play
	 * request runs once: an explicit track first, otherwise track 0 when autoPlayPending is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist aPlaylist = audioService.getPlaylist();

				if (aPlaylist == null || aPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(aPlaylist))	{ // playlist and track info may have changed
					playlist = aPlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null)	{
						adapter.setPlaylist(aPlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file and then merges this activity's own cache file into it. Only
	 * after that does CacheSyncTask check the entries against files and playback state. The
	 * service from the binder is used without a null check.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio321754_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio321754.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTrackTask = null;
		}
	};

	/**
	 * A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Only a device reporting no phone type is treated as lacking phone service
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system's manage-write-settings
	 * screen for this package with request code 50, handled in onActivityResult. Any other button
	 * or cancel clears the stored request.
	 */
	private void requestSettingsPermissionThenSet(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev455392.app803231"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Stores the request first. Without storage permission it asks, showing a rationale dialog
	 * when the platform suggests one, and returns with the fields still set so
	 * onRequestPermissionsResult can read pendingItemIndex. With permission it sets the sound at
	 * once and clears the request.
	 */
	private void requestFilePermissionThenSet(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
		 			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio321754.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								    break;
							}
						}
	    			},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				// No explanation required - we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
		// code does nothing.
		switch (requestCode) {
	 		case 1:
				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:
				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 3:
				setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);

				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing by
	 * back goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
	 * file used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app803231.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored string must be a ShuffleMode name, because valueOf rejects anything else. With
	 * nothing stored, SEQUENTIAL is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			return Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	/**
	 * The saved preference wins. The playlist, the service and finally SEQUENTIAL are consulted
	 * only when getSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same order as for shuffle, ending with OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on our playlist, shuffling it when turned on. The service's playlist gets the
	 * mode too, but is shuffled only when there is no playlist here or isIdenticalTo reports the
	 * two differ. The indicator is updated and the mode saved, and the toast appears only for a
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist aPlaylist;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		} else {
			aPlaylist = null;
		}

		if (aPlaylist != null) {
			aPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !aPlaylist.isIdenticalTo(playlist) : true)) {
				aPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the playlist, the indicator and the preference are all updated, so playback and
	 * later starts agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated taps update a single toast.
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
	 * If the refresh item exists, its action view is expanded to show progress. Otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as context and both listeners, or swaps
	 * the playlist into the existing one. It then restores the scroll. With the service bound,
	 * auto-play runs only if the service is stopped, or paused on another playlist. autoPlayTrack
	 * is consumed even when nothing plays.
	 */
	private void refreshAdapter() {
	  	if (recyclerView == null) {
	  		return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio321754));
		} else {
			adapter = recyclerView.getAdapter();

	      	if (adapter != null)	{
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !thisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !thisPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request, autoPlayPending is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Passes a fresh empty playlist with the current modes through the manager's static setter.
	 * The intent carries the four resource array ids, the file name and a request to save after
	 * expanding. The result arrives as PLAYLIST_EXPANDED or ERROR; progress shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio321754_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio321754/playlist_0";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio321754_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321754_track_files);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321754_track_titles);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321754_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321754_track_types);

		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321754_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshMenu();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				    intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", trackIndex);
				    intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
				    startService(intent);

			     	getEventName();
			    	getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
			 	if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
		 		if (getShuffleMode() ==  Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
			 	Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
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
	}

	/**
	 * Adds the non-empty album, artist and year in parentheses, separated by commas, and appends
	 * the uri when it can be shared. Title Song, album A and year 1999 give Song (A, 1999). With
	 * no title the uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String playingText = "";

		if (item != null) {
			String nowPlaying = item.title;

			if (nowPlaying != null && nowPlaying.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = nowPlaying + " (";

					if (hasAlbum) {
						nowPlaying = nowPlaying + album;

						if (hasArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}

						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying = nowPlaying + artist;

						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}

				playingText = nowPlaying;

				if (item.hasShareableUrl()) {
					if (playingText.length() > 0) {
						playingText = playingText + " ";
					}

					playingText = playingText + item.uri;
				}
			}
			else {
				String address = item.uri;

				if (address != null && address.length() > 0) {
					playingText = address;
				}
			}
		}
		return getString(R.string.listening_to, playingText);
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. Preparing resets
	 * progress and shows the new title; Stopped clears a real title; Playing refreshes all
	 * controls; Paused starts blinking. After any state change the list is redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name for valueOf to accept it.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position values go into the seek bar unchanged, in the same units as the
					// maximum that updateControls takes from getDuration.
					int seekPos = intent.getIntExtra("com.mivorio.dev455392.app803231.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.format(seekPos));
				}
			} else if ("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked when the service has
				// stopped and a real title is already showing.
				if (playingText != null && playingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playingText = "";
					}
				} else {
					playingText = getString(R.string.no_track);
				}
				setTrackTitle(playingText);
			} else if ("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev455392.app803231.broadcast.ERROR".equals(action)) {
				// Errors take over the title line; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Receives the playlist manager's results and adopts the manager's playlist for the activity
     * and, when it fits, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist otherPlaylist;

			String action = intent.getAction();

		    if ("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		   	 	// Computed before playlist is replaced. It is true when the service is bound and
		   	 	// has no playlist, or has the same playlist as the one shown now; a null service
		   	 	// gives false.
		   	 	boolean handToService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Adopts the manager's playlist but reapplies the activity's saved modes, syncs it
                // with the service, redraws, saves it, and hands it to the service when allowed.
                otherPlaylist = Audio321754_PlaylistManager.getCurrentPlaylist();

			   	if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
			 		refreshAdapter();
                	updateModeIndicators();
					savePlaylist();

					if (handToService) {
					   	audioService.setPlaylist(playlist);
		   			   	audioService.playerType = 0;
					 }

					updateControls();
				    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				    	startBlinking();
				    }
				}
            } else if ("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			 	// Nothing was loaded, so the playlist is rebuilt from the resource arrays.
			 	expandPlaylist();
            } else if ("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		   	 	boolean handToService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as after a load, without calling savePlaylist here. Progress is
                // hidden whether or not a playlist arrived.
                otherPlaylist = Audio321754_PlaylistManager.getCurrentPlaylist();

			   	if (otherPlaylist != null) {
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
			 		refreshAdapter();
					updateModeIndicators();
					if (handToService) {
					   	audioService.setPlaylist(playlist);
		   			   	audioService.playerType = 0;
					}
				}

				hideRefreshMenu();
		    } else if ("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		    } else if ("com.mivorio.dev455392.app803231.Audio321754.PlaylistManager.broadcast.ERROR".equals(action)) {
			 	String status = intent.getStringExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS");

			 	if (status != null) {
				 	// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
				 	// anything, by hiding progress.
				 	PlaylistStatus newStatus = PlaylistStatus.valueOf(status);

				 	switch (newStatus) {
						case ERROR_EXPANDING:
					    	hideRefreshMenu();
					     	break;

						default:
						 	break;
					}
				}
            }
        }
    }

	/**
	 * A null address returns false, as does the address that last failed.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file of that name in the
	 * service's cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the time view exists, and then leaves it visible, so the text never stays
	 * hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar on every call, because onStop clears the field. The idle state shows
	 * when the service is unbound or plays another playlist; otherwise controls mirror the
	 * service. A position or duration of -1 shows 0:00. The seek bar listener is replaced on each
	 * call.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist())	{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int trackPos = audioService.getPosition();
					String positionText;

					if (trackPos != -1) {
						seekBar.setProgress(trackPos);
						positionText = TimeFormat.format(trackPos);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);

					trackPos = audioService.getDuration();
					positionText = trackPos != -1 ? TimeFormat.format(trackPos) : "0:00";
					setTotalTime(positionText);

					if (audioService.isPlaying()) {
				  		// Starts the once-per-second progress updates, only while playing.
				  		seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        // Only user drags seek, and only while this playlist is the one playing;
				        // the time label follows the drag in every case.
				        if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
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
	}

	/**
	 * Off uses the plain icon in the dim colour. One-track uses the single-repeat icon and
	 * all-tracks the plain icon, both in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

	    if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the position, updates the seek bar and time label, and posts itself again after 1000
	 * ms while playing, so updates stop once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int trackPos = audioService.getPosition();
				String positionText;

				if (trackPos != -1) {
					seekBar.setProgress(trackPos);
					positionText = TimeFormat.format(trackPos);
				} else {
					seekBar.setProgress(trackPos);
					positionText = "0:00";
				}

				setCurrentTime(positionText);

		   		// Running this thread every sec to update the progress
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
	   	}
	};

	/**
	 * Shuffle on keeps the current drawable and only switches it to the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

	    if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pause is visible only when playing and the service holds this playlist; otherwise play is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaying = playing && isPlayingThisPlaylist();
		// Show and hide the appropriate Play/Pause button
		if (playButton == null) {
			playButton  = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (thisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (thisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else	{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the current index even without a service. The service is given the playlist and a PLAY
	 * intent for the index only when the adapter returns an item and audioService is set. If the
	 * connection has dropped, the same intent is used to bind again and updateControls waits for
	 * the connection.
	 */
	private void playTrack(int trackIndx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndx);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndx) : null;

		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", trackIndx);
		    startService(intent);

			// Clearing the cached title view makes setTrackTitle look it up again.
			titleView = null; // so we recalc the title view ptr

		    if (!serviceBound) {
      	  		serviceBinding = true;
			    bindService(intent, playerConnection, BIND_AUTO_CREATE);
			    return;
            }

            updateControls();
		}
	}

	/**
	 * These three setters look their view up once and ignore a layout that lacks it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Lines the incoming playlist up with what the service is playing, copies the player state,
	 * and hands the playlist over. Both callers assign it to playlist just before calling, so the
	 * matches check compares the service's playlist with the incoming one.
	 */
	private void syncPlaylists(Playlist otherPlaylist) {
		if (audioService != null && otherPlaylist != null) {
			Playlist aPlaylist = audioService.getPlaylist();

			if (aPlaylist != null) {
				Playlist.ensureLoaded();

				// When the service holds another playlist, carry its current track over
				if (!aPlaylist.matches(playlist)) {
					if (!aPlaylist.isSamePlaylist(otherPlaylist)) {
						return;
					}

					// If the service's own index is -1 or points at a different item than the one
					// playing, the playing item is searched for in the incoming playlist, first by
					// item and then by uri. An index that is still invalid leaves the current
					// index unchanged.
					int trackIndex = aPlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.same(aPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = otherPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = otherPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (otherPlaylist.isValidIndex(trackIndex)) {
						otherPlaylist.setCurrentIndex(trackIndex);
					}
				}

				otherPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(otherPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist",  trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone service for ringtones. It then starts SetRingtoneService with the item, the playlist
	 * folder and the type. Each failed check shows its own toast.
	 */
	private void setRingtoneOrSound(int indx, final int type) {
		if (isExternalStorageMounted()) {
	 		Playlist aPlaylist = playlist;

	 		if (aPlaylist != null) {
	 			AudioItem selectedItem = aPlaylist.isValidIndex(indx) ? aPlaylist.getItem(indx) : null;

	 			if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) { // Live Stream
	    	 			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	    	 			return;
					}

					// A ringtone needs a device with phone service
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    	return;
					}

 					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
	 				ringtoneIntent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_FOLDER", aPlaylist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_TYPE", type);
 					startService(ringtoneIntent);
	 			} else {	// Could not get AudioItem from playlist
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	 		} else { // null playlist
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	 		}
		} else {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three ringtone types used by this activity have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resid;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resid);
	}

	/**
	 * Reads the activity's playlist and services in the background and adjusts cache entries to
	 * match files on disk and the player's current track. It reports through a Boolean whether
	 * anything changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask <Object, Object, Object> {
		Audio321754 activity;

	    @Override
	    protected final Object doInBackground(Object[] params) {
			Playlist activePlaylist = activity.playlist;
            boolean modified = false;

			if (activePlaylist != null && activity.audioCacheService != null) {
                // Cached flags are kept only on wifi; cellular decides whether queued downloads
                // may be started again.
                boolean wifi = ConnectionState.isWifi();
                boolean cellular = ConnectionState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			  		// When the service plays another playlist, items are compared with
			  		// AudioItem.empty().
			  		final AudioItem playingItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int plSize = activity.playlist.size();
            		for (int i = 0; i < plSize && !isCancelled(); i++) {
            			AudioItem item = activity.playlist.getItem(i);

			    		if (item != null) {
		            		String addr = item.uri;
                    		boolean thisItem = item.isSameAs(playingItem);

                   			if (activity.audioCacheService.hasItem(addr)) {
	                    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(addr);

                            	if (cacheItem.cached) {
		                    		// A cached flag is cleared unless on wifi with the file
		                    		// present. A DOWNLOADED entry gets the flag set under that
		                    		// same condition, otherwise its state drops to NONE.
		                    		if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
	                   		  			activity.audioCacheService.setItemFlag(addr, false);
                                        modified = true;
                                    }
		                    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                			   	if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    	activity.audioCacheService.setItemFlag(addr, true);
		                    		} else {
                                    	activity.audioCacheService.setItemStatus(addr, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
            	        		}

						  		CacheItem.CacheState cacheState = cacheItem.state;

	                    		// Queued entries are queued again when downloads are allowed.
	                    		// PLAYING or STREAMING entries that are no longer the playing item
	                    		// become STOPPED.
	                    		if (cellular && cacheState == CacheItem.CacheState.QUEUED)	{
		            		    	if (item.isCacheable() && !item.trackType.isLiveStream()) { // Not a LIVE stream
		           		  		    	activity.audioCacheService.queueDownload(item.uri);
								 	}
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!thisPlaylist || !thisItem)) {
		                    		activity.audioCacheService.setItemStatus(addr, CacheItem.CacheState.STOPPED);

                                    modified = true;
                            	}
                            }

						  	// The playing item's entry is set to STREAMING, PLAYING or PAUSED.
						  	// When the service is neither playing nor paused, the entry is left
						  	// unchanged.
						  	if (thisPlaylist && thisItem) {
                            	CacheItem.CacheState cacheState;
                            	AudioCacheService cacheService;

                            	if (activity.audioService.isPlaying()) {
                                	if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                	   	cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                	cacheService = activity.audioCacheService;
                            	} else if (activity.audioService.isPaused()) {
                                	cacheState = CacheItem.CacheState.PAUSED;
									cacheService = activity.audioCacheService;
                            	} else {
									continue;
				            	}

                       	    	cacheService.setItemStatus(addr, cacheState);

                                modified = true;
	                    	}
                      	}
		    		}
		    	} else {
					// Without a player service only the flag and file checks run; playback states
					// are left as they are.
					int plSize = activity.playlist.size();

	          		for (int i = 0; i < plSize && !isCancelled(); i++) {
	          			AudioItem item = activity.playlist.getItem(i);

			    		if (item != null) {
		            		String addr = item.uri;

	                		if (activity.audioCacheService.hasItem(addr)) {
	                			CacheItem cacheItem = activity.audioCacheService.getCacheItem(addr);

	   					    	if (cacheItem.cached) {
		    			     		if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
		    			     			continue;
	                                }

		    			     		activity.audioCacheService.setItemFlag(addr, false);
		    			     	} else {
		    			     		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		    			     			continue;
		    			     		}

			        			   	if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
		    		          		    activity.audioCacheService.setItemFlag(addr, true);
			    		           	} else {
		    		         		    activity.audioCacheService.setItemStatus(addr, CacheItem.CacheState.NONE);
	                                }
	            	        	}

	   					    	modified = true;
	                    	}
	                    }
	                }
	            }
			} else if (activity.playlist != null) {
			 	AudioCacheService acs = activity.audioCacheService;
			}

			return modified;
	    }

	    @Override
	    protected final void onCancelled() {
		}

	    @Override protected final void onPostExecute(Object result) {
			// Skips the redraw when the task was cancelled or nothing changed.
			Boolean modified = (Boolean) result;

			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)	{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * An accent of -1 is taken from the toolbar theme's primary text colour. If the theme does not
	 * resolve, the previous accent stays, starting at 0xDFFFFFFF. dimColor is the theme's
	 * secondary text colour based on the accent, or the accent itself.
	 */
	private void applyToolbarColors(int textColor) {
		ImageView imageView;

		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.primaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}

		dimColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.secondaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), accentColor);
		}

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
 			// Transport buttons and time and title texts use the accent colour; the shuffle and
 			// repeat indicators below start dimmed until their update methods recolour them.
 			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
 			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
 			textView.setTextColor(accentColor);
    	}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
 			textView.setTextColor(accentColor);
    	}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
 			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
 			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
 			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
 			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    	}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
 			textView.setTextColor(accentColor);
    	}

	}
}

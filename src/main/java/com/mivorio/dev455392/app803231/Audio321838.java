/*
 * Shows a playlist of audio tracks in a list and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks have downloaded copies.
 * onCreate builds the playlist directly from resource arrays, or asks Audio321838_PlaylistManager
 * to load or expand it. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves, unbinds and unregisters them. The service-connection callbacks and the
 * PlaylistManagerReceiver reconcile the local Playlist with the service's copy, and
 * AudioServiceReceiver feeds state, position and title changes back into the controls. Buttons,
 * list taps and a per-track context menu start playback, downloads, sharing, track-info lookups or
 * setting a ringtone, notification or alarm sound. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both the local and the service playlists.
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
 * The activity registers itself as the click listener for its own buttons and as the adapter's
 * track-click and context-menu listener, so all user input on the controls and rows comes back
 * into this class.
 */
public class Audio321838
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog (3) starts a lookup when prepared, and showTrackInfo later replaces it with
     * the info dialog (2).
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * These three codes double as pendingType values and as permission request codes.
     * onRequestPermissionsResult and startSetToneAction map each one back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending tone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * A single static helper shared by all instances; it is consulted only for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean ready = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheControl cacheControl;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or updateList consumes it once the playlist and service are both
     * available, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with pendingTrack, this remembers which tone type and track are waiting on a
     * permission or settings screen. Both are -1 when nothing is pending and are reset after
     * handling, refusal or cancellation.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refresh menu item whose action view is expanded as a progress animation. It is null before
     * the menu exists or when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that a pending connection is not bound a second time; onStop
     * unbinds if either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found. It is kept across recreation via instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private Toast toast = null;
    /**
     * Both tints start as the same fixed value until applyToolbarColor derives them from the
     * toolbar theme or the swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * String resource id of the app name, -1 until resolved in onCreate. It supplies the fallback
     * share text.
     */
    int appNameRes = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running track-info lookup task. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    LoadTask loadTask;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress. It is saved as
     * a parcelable so a recreated activity reopens the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * A fresh task is created on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu, and the share entry of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. It posts dialog changes so they run
     * after the current call returns.
     */
    final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    // Save in InstanceState
    boolean showingTrackInfo;
    /**
     * These track-info strings are filled by fillTrackInfo, rendered by onPrepareDialog and
     * written to instance state so an open info dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * re-applied after the description is shown, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * A live-stream URI equal to this value is not fetched again. isNewHtml returns false for it,
     * and onPrepareDialog then shows an empty scan result instead of starting a task.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the PlaylistManager service and is persisted to the JSON
     * file, rather than built synchronously in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once the playlist and service are both ready; onServiceConnected and
     * updateList clear it after use.
     */
    private boolean playFirstPending;

    // Broadcast receiver created in onStart and destroyed in onStop
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver created in onStart and destroyed in onStop
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver created in onStart and destroyed in onStop
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Connection for the playback service; it adopts the service and reconciles the service's
     * playlist with the one shown here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the later null checks allow for
            // that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are brought up to date before the playlist reconciliation below, so a
            // paused or playing service shows its position at once.
            updateSeekBar();
            if (audioService != null) {
                // A paused service that is on this playlist makes the current-time label start
                // blinking.
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            // If the service has no list or an empty one, it receives this activity's list. If it
            // already holds the same playlist, the activity adopts the service's instance so both
            // share one current index and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    // The service is already playing this list, use the Service version.
                    playlist = newPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance so row highlighting
                    // follows the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending auto-play index takes priority over the play-first request, and both
                // are cleared once used. Neither runs when the playlist is still null at
                // connection time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the preference-backed modes.
            updateModeIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays set until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Each connection starts a CacheSyncTask against the current
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // A cache store is selected by name before a second data file is merged in, so the
            // merge targets the selected store.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio321838_cache.dat");

            // The activity reference is assigned before execute because doInBackground reads every
            // field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio321838.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheControl; audioCacheService itself is nulled in onStop after unbinding.
            cacheControl = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, which makes the
     * paused position blink. stopBlink leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after being applied, so successive ticks alternate: a first tick
                // with false hides the label, and the next shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs off the UI thread and walks the playlist, bringing each cache item's flag and state
     * into line with the files on disk and with the service's playback state. It returns whether
     * anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio321838 activity;

        /**
         * Everything is read through the activity fields. When those are null the task returns
         * false and changes nothing.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist list = activity.playlist;
            boolean listChanged = false;

            if ((list != null) && (activity.audioCacheService != null)) {
                // Connectivity is sampled once per run. File existence is only confirmed while on
                // Wi-Fi; off Wi-Fi every check below counts as "file missing".
                boolean wifi = ConnectionState.isWifi();
                boolean online = ConnectionState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item for the isSameAs comparisons.
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (servicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    // See what has changed
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        // The loop also stops early once the task is cancelled, which onStop does.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items unknown to the cache service are not touched by the cache
                            // checks, but they can still receive the play-state update further
                            // down.
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A cached flag whose file cannot be confirmed is cleared. For
                                // example, off Wi-Fi itemExists stays false, so setItemFlag(path,
                                // false) runs and listChanged becomes true.
                                if (cacheItem.cached) {
                                    boolean itemExists = false;
                                    if (wifi) {
                                        itemExists = activity.isCachedFileExists(cacheItem.fileName);
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file exists.
                                    boolean itemExists = false;
                                    if (wifi) {
                                        itemExists = activity.isCachedFileExists(cacheItem.fileName);
                                    }
                                    // A DOWNLOADED item becomes flagged as cached when its file is
                                    // found, and otherwise drops back to state NONE; either way
                                    // the list is redrawn.
                                    if (itemExists) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only when downloading is currently
                                // allowed, and never for items that are not cacheable or are live
                                // streams.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current track is stale and is reset to STOPPED.
                                    if (!servicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets its state from live playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the state as it is.
                            if (servicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(path, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {  // Service not bound yet
                    // Without a bound service there is nothing to compare play states against, so
                    // only the file-existence rules run.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                boolean itemExists = false;
                                // itemExists is declared once for both branches and stays false
                                // unless a Wi-Fi check finds the file.
                                if (cacheItem.cached) {
                                    if (wifi) {
                                        itemExists = activity.isCachedFileExists(cacheItem.fileName);
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                    } else {
                                        // A confirmed cached file needs no change, so continue
                                        // skips the listChanged assignment below.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file exists.
                                    if (wifi) {
                                        itemExists = activity.isCachedFileExists(cacheItem.fileName);
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Items that are neither flagged as cached nor DOWNLOADED are
                                    // left alone.
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean listChanged) {
            // Runs on the UI thread. The adapter is redrawn only when the task finished
            // uncancelled and reported a change.
            if (!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Both modes come from preferences first (see getShuffleMode and getRepeatMode), so the
     * indicators reflect the saved choice.
     */
    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Service commands are sent as start intents addressed to the service's own class. The
     * previous and next buttons fall back to moving the local cursor when the service is on
     * another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play button
                if (audioService != null) {
                    // The local list is handed to the service before the play intent. The track
                    // index is the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // Previous button
                if (isServicePlayingPlaylist()) {
                    // The service steps through its own list. Otherwise the local cursor moves and
                    // the rows are redrawn, and with no playlist at all a toast is shown.
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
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
                // Next button
                if (isServicePlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // The MANUAL reason is passed to Playlist.next when the user steps the local
                    // list forward.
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
                // Only SEQUENTIAL switches to SHUFFLE; any other mode returns to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int track) {
        // The group id encodes the action and the item id encodes the track index;
        // onContextItemSelected decodes both. Nothing is added for an invalid index.
        if ((playlist != null) && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) appears only when the item exists and can be
                // read.
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as reported by hasTelephony; the notification and
            // alarm entries do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index. An id of -1 is passed to the superclass rather than
        // treated as a track.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens the progress dialog; onPrepareDialog then chooses and
        // starts the lookup task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it the user is asked to
                    // grant it, and onActivityResult resumes the action; with it,
                    // startSetToneAction handles the storage permission next.
                    if (canWriteSettings()) {
                        startSetToneAction(PERMISSION_SET_RINGTONE, track);
                    }
                    else {
                        startWriteSettingsRequest(PERMISSION_SET_RINGTONE, track);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetToneAction(PERMISSION_SET_NOTIFICATION, track);
                    }
                    else {
                        startWriteSettingsRequest(PERMISSION_SET_NOTIFICATION, track);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetToneAction(PERMISSION_SET_ALARM, track);
                    }
                    else {
                        startWriteSettingsRequest(PERMISSION_SET_ALARM, track);
                    }
                }
                break;

            case 4:
                // The share text is built from the chosen item, falling back to a "listening to"
                // line with the app name if it comes out empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Download-and-play applies only to cacheable items that are not live streams.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so it cannot match an
                        // existing one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // This play intent names the track, playlist id, manager key prefix and
                        // optional title. It is wrapped as a PendingIntent and passed to the cache
                        // service as the autoplay intent.
                        Intent playIntent = new Intent("com.mivorio.dev455392.app803231.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_MANAGER_PREFIX", Audio321838_PlaylistManager.getKeyPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app803231.extra.TITLE", title);
                        }
                        // A second PendingIntent wrapping the manager's load intent for the saved
                        // JSON playlist is attached under its own extra.
                        Intent loadIntent = Audio321838_PlaylistManager.createLoadIntent(this, "Audio321838_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD start intent with the autoplay flag and intent as
                        // extras.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            }
                            else {
                                // The application context is used for this intent, as for the
                                // other cache-service intents in this switch.
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Plain download uses the same cacheable, non-live rule. It is queued on a
                    // bound cache service, or sent as a DOWNLOAD intent with autoplay false.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start the chosen track in the same way as a list tap.
            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // chosen track is its current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    // Restart: for the service's current track this seeks to 0 and sets the cached
                    // item size to 0; for any other track only the size is reset, and only with a
                    // bound cache service. The rows are redrawn when either of these happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(track), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // Deleting goes through a DELETE start intent when the cache service is
                        // unbound, or through deleteItem when it is bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, and every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio321838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission resumes the remembered
        // tone action, which clears the pending values itself. A refusal clears them here.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        startSetToneAction(pendingType, pendingTrack);
                    }
                }
                else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager limits the receivers registered in onStart to broadcasts sent
        // inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio321838_activity_title);

        // The stub is swapped for the music-controls layout. If inflation yields nothing the stub
        // is hidden, so no empty space is left.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one
            // assigned by the stub.
            musicStub.setInflatedId(View.NO_ID);
            View musicGroup = musicStub.inflate();
            if (musicGroup == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayControls toggles them
        // often; the other buttons are only wired up here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved once and reused for the share fallback text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            // getTrackInfo becomes true when the info dialog was open or a lookup was under way;
            // it later changes the playlist load age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is written back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved JSON file, and a fixed one is built here from four resource arrays.
        if (!Audio321838_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio321838_track_types, R.array.Audio321838_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                refreshNeeded = true;
                // Load the saved playlist
                long loadMaxAge = 0;
                // The normal load age is 24 hours: 60*60*24*1000 = 86,400,000 ms. When track info
                // is being restored, 0 is passed instead.
                if (!showingTrackInfo && !getTrackInfo) {
                    loadMaxAge = 60*60*24*1000;
                }
                loadPlaylist(loadMaxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same playlist name and builder settings are used in expandPlaylist.
                builder.name = "Audio321838/playlist_1";
                builder = builder.fromResources(this, R.array.Audio321838_track_files,
                        R.array.Audio321838_track_titles,
                        R.array.Audio321838_track_descriptions,
                        R.array.Audio321838_track_types);
                // Shuffle and repeat come from preferences, so a rebuilt list starts in the user's
                // saved modes.
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else {
            // During a load already in progress, only a fresh start recomputes the expandable
            // flags; a recreated activity keeps the values restored above. The refresh animation
            // resumes if the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio321838_track_types, R.array.Audio321838_track_files);
            }
            if (Audio321838_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to derive the icon tints from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are built once per id and then reused; onPrepareDialog refreshes their
        // content each time they are shown.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // An indeterminate spinner that shows while the lookup chosen in onPrepareDialog
                // runs.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops and forgets the lookup. Removing the dialog makes
                            // the next showDialog build a fresh one.
                            if (loadTask != null) {
                                loadTask.cancel(true);
                                loadTask = null;
                                trackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A deferred animation request is
        // started here once the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set by a startRefreshAnimation call made before the menu
            // item existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback cannot act on a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        trackInfoItem = null;
        // The reference is dropped here; the connection itself is unbound in onStop.
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked unhandled also reach super.onOptionsItemSelected in the return statement.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items change the mode silently (null message) but still report
                // unhandled, so the superclass sees them too.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items apply only when a playlist exists; otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, then the manager is asked to rebuild the
                // list and the refresh animation starts.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows a toast, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // The service's track is preferred: "listening to" with its now-playing text, plus
                // the URI when shareable. For example, text "Song A" and shareable URI u give
                // listening_to("Song A") + " " + u.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    // The URI is appended even when the now-playing text was empty or the no-track
                    // placeholder.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                Intent shareIntent = null;
                // Empty text falls back to a "listening to" line naming the app, so the share
                // intent always carries some text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        // The radio items in both submenus are checked to match the current preference-backed
        // modes each time the menu opens.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // idToSelect starts at the "off" item, so any mode not listed below leaves "off"
                // checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: idToSelect = R.id.repeat_mode_off; break;
                    case ONE_TRACK: idToSelect = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: idToSelect = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(idToSelect);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are persisted whenever the screen
        // loses focus.
        saveListState();

        // This resets the flag set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // TRACK_INFO_DIALOG_ID fills the view from the saved fields. TRACK_INFO_PROGRESS_DIALOG_ID
        // starts the lookup that will later fill those fields.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Content is applied only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to a placeholder string.
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) shows its
                    // heading, divider and text only when its value is non-empty, and hides all
                    // three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the new
                            // text has been laid out, when the height needed for the offset
                            // exists.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // The lookup method depends on the item: live streams use LiveStreamInfoTask,
                // bundled assets use AssetInfoTask, and anything else uses StreamMetadataTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not fetched again; the
                        // dialog goes straight to the info view with an empty scan result.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            LiveStreamInfoTask.PlaylistListener listener = new Audio321838_LiveStreamListener(this, item);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // showTrackInfo posts the dialog swap, so it is safe to call while
                            // this dialog is still being prepared.
                            showTrackInfo(item, FileScanResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio321838_TrackInfoLoadedCallback(this, item);
                        // Assets are opened as file descriptors, which the task reads in the
                        // background.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;

                            try {
                                String path = item.uri;
                                // The playlist folder prefixes the asset path; for example folder
                                // "audio" with uri "a.mp3" opens "audio/a.mp3". A null or empty
                                // folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a fallback runnable is posted with the item.
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio321838_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to look up, the dialog removal is posted so it happens after
                    // this preparation returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending tone type. An empty result array means the request was
        // cancelled, and then nothing is set.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted.
                    setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted.
                    setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes that belong to no tone type go to the superclass, but the pending values below
            // are still cleared.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared for every outcome, so a later result cannot reuse an old
        // track.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's stored status decides the next step on return:
        // EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdLoader.resume();

            // Any other status leaves the current list as it is.
            PlaylistStatus readStatus = Audio321838_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist
                long loadMaxAge = 60*60*24*1000;
                loadPlaylist(loadMaxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flag records that the instance is being retained across a configuration change;
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // A lookup in progress is saved, so onCreate can reopen it after recreation.
        if (trackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);

        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previous value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The string fields are written even when null, and Bundle stores nulls as they are.
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when no binding exists or is pending. BIND_AUTO_CREATE
        // creates the service if it is not already running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev455392.app803231.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev455392.app803231.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            // Register for broadcast events of the types we're interested in.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // All broadcasts from the service are then filtered by isServicePlayingPlaylist
                // inside the receiver.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed right away, and again when the service connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when expandable and only while the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Audio321838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the task's loop stop early and suppresses its list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either a live or a pending binding is released, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // After unbinding, the cache service reference is dropped so no code uses it while
        // unbound.
        unbindService(cacheServiceConnection);
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so they are looked up again. A null titleView also makes
        // updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;

        // Collapses any refresh animation and clears the deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A toolbar colour of -1 means no swatch colour, so the music-controls background is left
        // unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (musicGroup != null) {
                musicGroup.setBackgroundColor(this.toolbarColor);
            }
        }

        // The title colour becomes the active icon tint, and -1 makes applyToolbarColor fall back
        // to the theme.
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parameter is a cache file name, looked up in the cache service's folder; false when the
     * cache is unbound or the name is empty.
     */
    private boolean isCachedFileExists(String fileName) {
        // A file is reported as existing only with a bound cache service and a non-empty name; the
        // name is resolved inside the service's cache directory.
        if (audioCacheService != null) {
            if ((fileName != null) && (fileName.length() > 0)) {
                File file = new File(audioCacheService.getCacheDirectory(), fileName);
                return file.exists();
            }
        }
        return false;
    }

    private boolean isNewHtml(String path) {
        // True for any non-null path that differs from lastBadHtml. A null path gives false, as
        // does the path stored in lastBadHtml.
        if ((path != null) && !path.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any
            // other mode reset the drawable and apply the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The shuffle mode applies to the local list and to the service's list; the service list is
     * reshuffled unless it is identical to the local one, which was already shuffled. The mode is saved
     * to preferences so a rebuilt playlist starts with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling the local list happens when SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is fetched separately, because it may be a different instance from
        // the local list.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // An identical service list is not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isIdenticalTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        setShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under "PLAYLIST_MODE", which readShufflePref
                // parses back; commit writes it synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS uses the plain
            // repeat icon with the active tint, and OFF or any other mode uses the plain icon with
            // the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode goes to the service and to the local list, then the indicator, the
        // "REPEAT_MODE" preference and an optional toast follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Always yields "audio_event": "Audio" lower-cased, plus the suffix.
     */
    private static String getEventName() {
        String type = "Audio";
        String eventName = type.toLowerCase() + "_event";
        return eventName;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key defaults to OFF. valueOf throws IllegalArgumentException if the stored
            // name matches no mode, and the method returns null only when there are no
            // preferences.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts that are present, adds a
        // shareable URI, and wraps the result in the "listening to" string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Examples: title "T", album "A", year "Y" gives "T (A, Y)"; title "T" with only
                // artist "R" gives "T (R)"; a title with none of the three stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty at this point, so the space separator is always added before
                // the URI.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying += title;
            }
            else {
                // An item without a title falls back to its URI, and with neither the wrapped text
                // has an empty argument.
                String itemUri = item.uri;
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    nowPlaying += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private String getRingtoneTypeName(int id) {
        int typeId = 0;
        // Maps a RingtoneManager type to its label. Any other type throws
        // IllegalArgumentException, so callers pass only the three types below.
        switch (id) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(typeId);
    }

    private void updateList() {
        // Without a recycler view the list is not updated and no auto-play runs.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners, and only has its
        // playlist swapped after that.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio321838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is re-applied after each list update.
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play request starts playback only when the service is stopped, or paused
                // on a different list; it is cleared even when not used.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play index or a play-first request, the method returns before
                // any playback change.
                if (!playFirstPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 the check is skipped and true is returned; from API 23 on it asks
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startWriteSettingsRequest(int type, int track) {
        // The request is remembered so onActivityResult can resume it after the settings screen
        // returns.
        pendingType = type;
        pendingTrack = track;

        String msg = getString(R.string.write_settings_permission_request);

        // showConfirmDialog attaches this listener to both buttons, so the negative button lands
        // in the default branch and clears the pending request.
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app803231"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startSetToneAction(int type, int track) {
        // Pending values are stored first because the permission result callback reads
        // pendingTrack after an asynchronous request.
        pendingType = type;
        pendingTrack = track;

        // Writing a tone needs WRITE_EXTERNAL_STORAGE; the tone is set only after that permission
        // is present.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first and the request uses pendingType as
            // its code. Otherwise the request goes out at once with type as its code. Either way
            // the pending values stay set for the callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio321838.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        // With the permission already granted, the tone is set at once and the pending values are
        // cleared.
        switch (type) {
            case PERMISSION_SET_RINGTONE:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_SET_NOTIFICATION:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_SET_ALARM:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    private void setRingtoneFromTrack(int track, int type) {
        // External storage must be mounted; otherwise a toast naming the tone type is shown.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // Live streams cannot become tones, and the toast names which type was
                    // refused.
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreListScroll() {
        // Uses the activity's private preferences, separate from the shared mode preferences; a
        // missing "listIndex" scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, -1 is returned and stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state is saved by enum name next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Callers tell OK from Cancel by the button value, since both buttons share one listener;
        // dismissing by back goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void resetProgressDisplay() {
        // Resets the bar and the current-time label to zero, looking the bar up when the field was
        // cleared.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isServicePlayingPlaylist() {
        // True only with a bound service, a local list, and the service holding the same playlist.
        // This gate controls most service commands and receiver updates.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL. An unrecognised stored name makes valueOf
            // throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void startBlink() {
        // Starting the blink timer while it is already running is left to BlinkTimer.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The label is forced visible after stopping, so it is not left hidden halfway through a
        // blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String totalTime) {
        // The view is looked up lazily and cached after the first successful find.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The local index moves even without a service, so the selection is kept for a later play.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter; a missing adapter or item means nothing is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            // The service receives this list and a play intent for the index, with auto-play
            // turned off.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing titleView makes updateSeekBar rewrite the title for the new track.
                titleView = null;

                // If the connection is not yet up, the play intent is reused for binding;
                // otherwise the controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void fillTrackInfo(AudioItem item, FileScanResult scanResult) {
        String shoutcastInfo;
        // Both null and the FileScanResult.empty() instance count as no scan data; the title then
        // stays the item title and the stream statistics are empty.
        if ((scanResult != null) && (scanResult != FileScanResult.empty())) {
            String newline = System.getProperty("line.separator");
            // A song title is appended after a blank line; for example item "Radio" with song
            // "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = (scanResult.getSongTitle().length() > 0) ? item.title + newline + newline + scanResult.getSongTitle() : item.title;
            // The statistics are five lines: online when status is non-zero (offline otherwise),
            // current and unique listeners, peak, maximum, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString((scanResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, scanResult.currentListeners, scanResult.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, scanResult.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, scanResult.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, scanResult.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared for every lookup through this method, so those dialog
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void mergePlaylistWithService(Playlist newPlaylist) {
        // The new list is handed to the service, keeping the service's current track where it can
        // be found in the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                // The comparison is against the field playlist, which both shown callers have
                // already set to newPlaylist.
                if (!oldPlaylist.matches(playlist)) {

                    // The playlists may be different if the links have changed.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service list that is a different playlist is left untouched, and
                        // newPlaylist is not installed.
                        return;
                    }

                    // See if the current index is still valid
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if its item still equals the service's current
                    // item. Otherwise the new list is searched by item, then by URI; for example
                    // the current item found at position 5 sets index 5.
                    if ((currentTrack == -1) || !AudioItem.same(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        currentTrack = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index still at -1 or out of range leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list whenever both the service and the new list are
            // present.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void expandPlaylist() {
        // The manager rebuilds the list from the four resource arrays and saves it to the JSON
        // file afterwards; PLAYLIST_EXPANDED is handled by the receiver.
        Intent i = new Intent("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio321838_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio321838/playlist_1";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is seeded with the name, load mode, modes and owner
        // before the service starts.
        Audio321838_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids are passed as extras, together with the file name and the
        // save-after-expanding flag.
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321838_track_files);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321838_track_titles);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321838_track_descriptions);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321838_track_types);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321838_playlist.json");
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        // The receiver adopts the list on PLAYLIST_LOADED and starts an expansion on
        // PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.LOAD", null, this, Audio321838_PlaylistManager.class);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321838_playlist.json");
        // The age limit travels in milliseconds.
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.action.SAVE", null, this, Audio321838_PlaylistManager.class);
        i.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio321838_playlist.json");
        // The list is set on the manager before the intent is sent, so it is in place when the
        // start intent is handled.
        Audio321838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startRefreshAnimation() {
        // Without the menu item the start is deferred, and onCreateOptionsMenu begins the
        // animation.
        boolean deferStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferStart = false;
        }
        startProgressWhenReady = deferStart;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Collapses the action view if it exists, and also cancels any deferred start.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat prefs live in this named file, separate from the per-activity prefs
        // used for scroll state.
        String name = "com.mivorio.dev455392.app803231.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win whenever they exist. The playlist, the service and OFF are consulted
        // only when readRepeatPref returns null.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void applyToolbarColor(int defaultColor) {
        // -1 takes the active tint from the toolbar theme's primary text colour, keeping the
        // previous value if no theme resolves; any other value is used as it is.
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarId = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
                this.activeColor = ThemeUtils.primaryTextColor(toolbarId);
            }
        }
        else {
            // get the appropriate color to display icons over the background color
            this.activeColor = defaultColor;
        }

        // The inactive tint defaults to the active one and becomes the theme's secondary text
        // colour when a toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarId = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.secondaryTextColor(toolbarId, this.activeColor);
        }

        // Transport buttons and time labels get the active tint. The shuffle and repeat indicators
        // start inactive, and their setters re-tint them by mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevTrack = (ImageView)findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrack = (ImageView)findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is written to instance state, and updateSeekBar compares it with the no-track
        // placeholder.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    void showTrackInfo(final AudioItem item, final FileScanResult scanResult) {
        // Lookup state is cleared at once; the dialog swap is posted so it runs after the caller
        // returns.
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed, the fields are filled, scrolling starts at the top,
            // and the info dialog opens.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, scanResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished lookup: its task and the item it was for.
     */
    void dismissTrackInfo() {
        loadTask = null;
        trackInfoItem = null;
    }

    /**
     * Makes the track-info dialog open scrolled to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Brings the play controls back in line with the service, or to their idle state.
     */
    void refreshControls() {
        updateSeekBar();
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is reused, so a new message replaces the visible one instead of
            // queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateSeekBar() {
        // Delay between progress polls, in milliseconds.
        final int millisecs = 1000;

        // The bar is looked up on every call, which refills the field that onStop cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service on this playlist enables seeking; otherwise the controls go to their idle
            // state.
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was cleared, when no status exists, or
                    // when the status is the no-track placeholder.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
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

                    // While playing, polling starts one second later through progressRunnable,
                    // which keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, millisecs);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                // Idle state: a disabled bar at zero, the play icon, 0:00 times, the no-track
                // title, no blinking, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every second while it plays; the chain ends when playback stops
     * or when onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is still passed to setProgress, which clamps it to 0, while
                    // the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayControls(boolean isPlaying) {
        boolean showPauseIcon = false;
        // The pause icon shows only while playing and only for this playlist; in every other case
        // the play icon shows.
        if (isPlaying && isServicePlayingPlaylist()) {
            showPauseIcon = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, and ignores all of them while the service is not
     * on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED".equals(action)) {
                newState(intent.getStringExtra("com.mivorio.dev455392.app803231.extra.STATE"), intent.getIntExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0));
            }
            else if ("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder. A non-empty text arriving
                // while stopped blanks a real title but leaves the placeholder in place.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the bar is null, such as after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app803231.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app803231.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }

        private void newState(String stateString, int playerTypeIndex) {
            // valueOf throws IllegalArgumentException for an unknown state name, and
            // NullPointerException for a missing one.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state) {
                // Stopped resets progress, shows the play icon, stops blinking and blanks a real
                // title.
                case Stopped:
                    resetProgressDisplay();
                    updatePlayControls(false);
                    stopBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's title and the pause icon while the position resets
                // to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Paused shows the play icon and blinks the time; Playing refreshes everything
                // through updateSeekBar.
                case Paused:
                    updatePlayControls(false);
                    startBlink();
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayControls(true);
                    stopBlink();
                    break;
            }
            // Rows are redrawn after every state change so the current-track marker follows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies PlaylistManager results: adopts loaded or expanded lists, starts an expansion when
     * nothing was loaded, and ends the refresh animation on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true only with a bound service that has
                // no list or holds the old one.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio321838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes its modes from preferences, so the user's choices outlast
                    // a reload.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging keeps the service's current track in the new list when the service
                    // is on the same playlist.
                    mergePlaylistWithService(playlist);
                    updateList();
                    updateModeIndicators();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    // A service that was on the old list, or had none, switches to the new
                    // instance.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Controls refresh, and a paused service on this list resumes blinking.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without the save, control refresh or blink;
                // the refresh animation then stops even when no list arrived.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio321838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistWithService(playlist);
                    updateList();
                    updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app803231.Audio321838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the animation; other statuses are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the status name matches no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        default: break;
                    }
                }
            }
        }
    }
}

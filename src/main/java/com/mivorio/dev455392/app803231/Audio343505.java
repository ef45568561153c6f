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
 * Acts as its own click listener for the control bar and as the adapter's track-click and
 * context-menu listener, so taps on rows and buttons all arrive in this class.
 */
public class Audio343505 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog or the
     * system write-settings screen; -1 means nothing is pending. It doubles as the storage
     * permission request code, so the values must match the cases in onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting for the permission outcome, reset to -1 together with
     * pendingRequestCode on every grant, refusal or cancel.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is non-null only while registered; onStart checks for null before
     * registering so a second onStart cannot register twice, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist this screen shows. It stays null until built in onCreate or delivered by the
     * PlaylistManager, and it can be swapped for the service's own instance when both describe the
     * same playlist, so every use checks for null.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls; applyToolbarColor recomputes this and inactiveColor from the
     * toolbar theme or swatch once the views exist.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refresh action item, held only while the menu keeps it (needRefreshAction true);
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu can
     * start it later; it is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track-info dialog is showing; the dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the text shown in the track-info dialog; applyTrackInfo
     * fills them and onSaveInstanceState stores each one under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated content of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;
    /**
     * Item whose track info is being fetched while the progress dialog is up; it is saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was under way, and cleared when the
     * fetch finishes or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call in flight
     * so onStart and playTrack do not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set while the cache service connection is up and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Background task fetching track info; held so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    LoadTask loadTask;

    /**
     * These flags decide which context-menu and action-bar entries exist; onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Current phase of the paused-time blink; blinkTimer flips it on each tick.
     */
    private boolean blinkOn = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * App-name string resource, resolved once in onCreate while still -1 and used as the share
     * text fallback.
     */
    int appNameRes = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the text last put in the track title view. It is compared against the no_track
     * string to decide whether a real title is showing, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, the main
     * thread for an activity; track-info results are posted through it before touching dialogs.
     */
    final Handler handler = new Handler();

    private static boolean firstLaunch = true;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first finds both playlist and service consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist comes from the PlaylistManager instead of plain resources; decides
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean needsInitialPlay;
    /**
     * Whether the options menu keeps its refresh entry; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    private CacheControl cacheControl;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Shared by all instances because it is static; used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Address of the last live stream whose scan failed or returned a bad page. It is volatile so
     * a write from another thread is seen by the main thread, and isNewBadHtml compares against it
     * so that address is not scanned again.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the AudioService. On connect it reconciles the activity's playlist with the
     * one the service already holds, then performs any pending automatic play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result may be null, which the
            // later null checks allow.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            // Marking bound before refreshPlaybackUi lets later playTrack calls refresh instead of
            // binding again.
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this playlist resumes the blinking time display, as the Paused
            // broadcast would have done.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // When the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's object so both share one current index and state; when the
            // service holds none, the activity's list is handed to it instead.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // A different non-empty playlist in the service is left alone, so connecting
                    // does not interrupt playback started elsewhere.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        // playerType is reset and auto-play cleared each time this
                        // activity hands over or adopts a playlist, so earlier settings do not
                        // carry over to the new session.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must point at the adopted instance or its rows would keep
                        // reflecting the old object.
                        PlaylistAdapter adap = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adap != null) {
                            adap.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent takes precedence over the initial play
                // of track 0; both flags are cleared so the play happens once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }
            // Icons are redrawn after the connection because currentShuffleMode and
            // currentRepeatMode may consult the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }
    };

    /**
     * Connection to the AudioCacheService. It selects the cache file, merges this screen's saved
     * entries, then starts a CacheSyncTask to bring cache records in line with files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheControl is cleared on disconnect; cacheService is cleared only in onStop.
            cacheControl = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache must be selected before the merge, so entries from "Audio343505_cache.dat"
            // land in that cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio343505_cache.dat");

            // owner is set before execute because doInBackground reads the activity's playlist and
            // services through it; onStop cancels this task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio343505.this;
            cacheSyncTask.execute();
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio343505_activity_title);
    }

    /**
     * Back handling is left entirely to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flips the current-time label between visible and invisible on each tick to show a paused
     * track; started on Paused and stopped by stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With title "Song",
     * artist "A", no album and year "1999" the inner text is "Song (A, 1999)"; a shareable URL is
     * appended after a space. With no title the item's URI is used, and a null item gives an empty
     * inner text.
     */
    private String getNowPlayingText(AudioItem item) {
        String banner = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An empty string counts as missing, the same as null, for each of the three
                // parts.
                boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
                boolean haveYear = (year != null && year.length() > 0) ? true : false;

                // The parenthesis is added only when at least one part exists, so a title with no
                // metadata stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    // Parts are joined in the fixed order artist, album, year, with a comma before
                    // each part after the first present one.
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items with a shareable URL get it appended; the space is skipped when the
                // title is empty.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                banner = title;
            } else {
                String itemName = item.uri;
                if (itemName != null && itemName.length() > 0) {
                    banner = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, banner);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once storage write permission is
     * held. Without it the type and position are parked in the pending fields, and the permission
     * result arrives in onRequestPermissionsResult, which finishes the job through setTrackAs.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        // When the user has refused before, a rationale dialog comes first and the system request
        // is made only if they confirm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending sound type is the request code, so
                            // onRequestPermissionsResult can tell which sound type was asked for.
                            ActivityCompat.requestPermissions(Audio343505.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        // Any button other than OK, and the cancel listener below, counts as
                        // refusal and clears the pending request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog is shown directly and the pending fields stay
            // set until its result comes back.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            return;
        }

        // Maps the menu's sound type to the RingtoneManager type; any value other than 1, 2 or 3
        // does nothing but still clears the pending fields.
        switch (soundType) {
        case 1:
            setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file. maxAgeMs is passed as the
     * maximum age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.LOAD", null,
                this, Audio343505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio343505_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Fills the track-info dialog fields from an item and an optional stream scan. Artist, album
     * and year are set to empty strings, so the dialog hides those rows. With a scan whose song
     * title is "Live Set", an item titled "Radio" shows "Radio", a blank line, then "Live Set".
     */
    private void applyTrackInfo(AudioItem item, FileScanResult scanResult) {
        String streamInfoText = "";
        // A null scan and a result identical to FileScanResult.empty() both take the plain-title
        // branch and leave the stream section empty.
        if (scanResult != null && scanResult != FileScanResult.empty()) {
            String lineSep = System.getProperty("line.separator");

            trackInfoTitle = (scanResult.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + scanResult.getSongTitle() : item.title;

            // Stream text has five lines: online or offline from status, then current and unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            streamInfoText = getString(scanResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + lineSep + getString(R.string.metadata_current_listeners, scanResult.currentListeners, scanResult.uniqueListeners)
            + lineSep + getString(R.string.metadata_peak_listeners, scanResult.peakListeners)
            + lineSep + getString(R.string.metadata_max_listeners, scanResult.maxListeners)
            + lineSep + getString(R.string.metadata_bitrate, scanResult.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = streamInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a track-info fetch ends. It drops the task and item at once, so a later save
     * does not record a fetch in progress, and the dialog work is posted to the handler so it runs
     * on that thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final FileScanResult scanResult) {
        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, instead of dismissing it, makes it be rebuilt
                    // the next time showDialog(3) starts a fetch.
                    removeDialog(3);
                    applyTrackInfo(item, scanResult);
                    // Fields are filled before showDialog(2) because onPrepareDialog reads them to
                    // populate the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished scan task and its item, as showTrackInfo does before posting.
     */
    void dismissTrackInfo() {
        loadTask = null;
        trackInfoItem = null;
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
        refreshPlaybackUi();
    }

    /**
     * Shuffle keeps the current drawable tinted with activeColor; sequential resets the drawable
     * and uses inactiveColor. Any other mode is drawn like sequential and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int iconColor = inactiveColor;

            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            case SHUFFLE:
                iconColor = activeColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * icon, saves it under "PLAYLIST_MODE" and optionally shows a toast; a null or empty toastText
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to shuffle reorders; switching back to sequential just changes the
            // flag.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it is not identical to the local
                // list, which was just shuffled above.
                if (playlist == null || !servicePlaylist.isIdenticalTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so savedShuffleMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat state: the repeat-one drawable for a single track and the plain drawable
     * otherwise. One track and all tracks end tinted with activeColor, off with inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int iconColor = inactiveColor;

            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iconColor = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a repeat mode on the service and the activity's playlist, redraws the icon and stores
     * the mode under "REPEAT_MODE"; either side may be missing and is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The one click listener serves both buttons, so callers tell them apart by the button id and
     * treat anything other than BUTTON_POSITIVE as a refusal; back or outside-touch cancels go to
     * cancelListener.
     */
    private void showConfirmDialog(String confirmMsg,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(confirmMsg)
        .setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when isPlaying is true and the
     * service is playing this playlist, so a track from another playlist shows the play button
     * here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        int visPlay = View.VISIBLE;
        int visPause = View.VISIBLE;

        boolean isPlayingCurrentPl = isPlaying && isPlayingCurrentPlaylist();
        if (isPlayingCurrentPl) {
            visPause = View.VISIBLE;
            visPlay = View.GONE;
        } else {
            visPlay = View.VISIBLE;
            visPause = View.GONE;
        }
        // Buttons are looked up lazily and cached in their fields, so this works before or after
        // onCreate's lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(visPlay);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visPause);
        }
    }

    /**
     * A cache entry counts as present when a file with that name exists in the cache service's
     * directory; a missing service or a null or empty key gives false.
     */
    private boolean isCached(String cacheKey) {
        boolean cacheExists = false;

        if (cacheService != null && cacheKey != null && cacheKey.length() > 0) {
            cacheExists = new File(cacheService.getCacheDirectory(), cacheKey).exists();
        }
        return cacheExists;
    }

    /**
     * True when uri is non-null and differs from the last address recorded as bad; a null uri
     * gives false. Decides whether a live stream is scanned again for track info.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Explains and then opens the system screen where the user can allow this app to modify system
     * settings. The outcome returns to onActivityResult under request code 50, which retries
     * setSoundWithPermission with the parked values.
     */
    private void requestWriteSettingsPermission(int soundType, final int position) {
        pendingRequestCode = soundType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The screen is opened for this app's package so the user lands on its own
                    // toggle.
                    Uri uri = Uri.parse("package:com.mivorio.dev455392.app803231");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. If the service's playlist does not match the activity's and is a different
     * playlist, it returns without touching the service.
     */
    private void applyLoadedPlaylist(Playlist toPlay) {
        if (audioService != null && toPlay != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist data must be loaded before comparing lists, so matches and
                // isSamePlaylist see real contents.
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(toPlay)) {
                        return;
                    }
                    // The service's index is trusted only when its item equals the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list, first by equality and then by URI. Example: the current item
                    // "b.mp3" was at 1 in the old list and is at 3 in the new one, so index 3 is
                    // used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = toPlay.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = toPlay.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, so the new list
                    // keeps its own current index.
                    if (toPlay.isValidIndex(trackIndex)) {
                        toPlay.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playing, paused or stopped state so rows draw
                // the right status.
                toPlay.playerState = audioService.getState();
            }
            audioService.setPlaylist(toPlay);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses a single Toast; null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Recomputes the control-bar tints. A value of -1 derives activeColor from the toolbar theme's
     * primary text color; any other value is used as-is. inactiveColor is the theme's secondary
     * text color for that active color, or equals activeColor when no toolbar theme resolves.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int style = ThemeUtils.resolveThemeStyle(this, themeId);
                int textColor = ThemeUtils.primaryTextColor(style);
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = toolbarColor;
        }
        // Starting inactive equal to active gives a defined value when the theme lookup below
        // finds nothing.
        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int style = ThemeUtils.resolveThemeStyle(this, themeId);
            int textColor = ThemeUtils.secondaryTextColor(style, this.activeColor);
            this.inactiveColor = textColor;
        }
        // Play, pause, previous, next, the title and both time labels take activeColor; shuffle
        // and repeat take inactiveColor until their own update methods retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates in order (external storage mounted, playlist present, valid position, not a live
     * stream, phone service for ringtones) and reports the first failure with a long toast.
     * Passing all checks starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; the result is broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the label up once and caches it; nothing is shown if the view is missing.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playing one position of the activity's playlist. The item is read from the adapter,
     * so with no adapter or no bound service nothing is played, though the playlist's current
     * index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adap = recyclerView.getAdapter();
        AudioItem audioItem = adap != null ? (AudioItem)((PlaylistAdapter)adap).getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The playlist is handed over on every play so the service plays this list even if it
            // held another.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The play action comes from the service itself and is sent as a start command with
            // the track index; playback starts through onStartCommand instead of a direct call.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind; the connection
            // callback then refreshes the UI, otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, which adapters use for rows no longer attached, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id names the action and the item id carries the
     * playlist position, which onContextItemSelected reads back from the selected MenuItem.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Nothing is added for an invalid position, so the menu shows no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone-capable device, matching the check in setTrackAs.
            if (showRingtoneMenu && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);       // Handled in switch statement
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);   // Handled in switch statement
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);   // Handled in switch statement
            }
            if (showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);          // Handled in switch statement
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the user allowed it, the parked request is replayed, which may still stop for the storage
     * permission; otherwise the pending fields are cleared. Other codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes control-bar taps. Play, pause and stop are start commands to the bound service and do
     * nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;

            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play re-hands the playlist and resumes at its current index, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, previous and next are sent to the
                // service; otherwise only the local current index moves and the list is redrawn,
                // so the next play starts there.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adap = recyclerView.getAdapter();
                    if (adap != null) {
                        adap.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adap = recyclerView.getAdapter();
                    if (adap != null) {
                        adap.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles: sequential becomes shuffle, and any other mode becomes
                // sequential.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles off, then one track, then all tracks, then off again, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Handles the per-track menu. itemId is the playlist position set in onCreateTrackContextMenu,
     * and groupId picks the action; an itemId of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = true;

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
            case 1: // Select as ringtone
                if (showRingtoneMenu) {
                    // Sound settings need write-settings permission first; without it the user is
                    // sent to the system screen, and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            case 4: // Share
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called without isValidIndex here. A null result is reported
                        // to the user with a toast.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String banner = getNowPlayingText(audioItem);
                            if (banner.length() == 0) {
                                banner = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            // A plain-text ACTION_SEND intent lets any sharing app receive the
                            // banner.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, banner);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // The progress dialog's prepare step starts the fetch for trackInfoItem, so it
                    // must be set before showDialog(3).
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 to 19 are handled here, but onCreateTrackContextMenu adds only groups 1 to 4 and
            // 6.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only cacheable, non-live tracks are downloaded; a live stream has no end to
                    // download.
                    if (track != null && track.isCacheable()) {
                        if (!track.trackType.isLiveStream()) {
                            // A fresh request code keeps the PendingIntent for this track
                            // distinct, since PendingIntent.getService matches on the request code
                            // as well as the intent.
                            int intentId = IdGenerator.next();

                            String audioTrackId = track.uri;
                            Playlist parentPlaylist = playlist;
                            String title = track.title;

                            // The play intent is prepared now but fired later by the cache service
                            // once the download completes. It carries the track index, playlist
                            // id, manager prefix, optional title and a wrapped load intent so the
                            // service can reload the playlist first.
                            Intent audioIntent = new Intent("com.mivorio.dev455392.app803231.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
                            if (parentPlaylist != null) {
                                audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_ID", parentPlaylist.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_MANAGER_PREFIX", Audio343505_PlaylistManager.getNamePrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio343505_PlaylistManager.createLoadIntent(this, "Audio343505_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, audioIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through a start command carrying the
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(audioTrackId, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", audioTrackId);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // Download
                // audioIntent is declared here and reused by the download, pause, stop and delete
                // cases below, since they share one switch scope.
                Intent audioIntent;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Same guard as download-and-play, but the track is only queued and nothing
                    // plays afterwards.
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            audioIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", track.uri);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.AUTOPLAY", false);
                            this.startService(audioIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the item is left as it is.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:    // Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track, so a menu on another row does not stop the
                    // active track.
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isActiveTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case 17:    // Stop
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isActiveTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case 18:    // Reset
                // Reset seeks the active track back to 0 and zeroes its recorded cache size; for
                // any other track only the size is zeroed, and only when the cache service is
                // bound. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean refreshAdap = false;
                    if (isActiveTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        refreshAdap = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        refreshAdap = true;
                    }
                    if (refreshAdap) {
                        RecyclerView.Adapter adap = recyclerView.getAdapter();
                        if (adap != null) {
                            adap.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletion goes through the bound service when present, or else through a
                        // DELETE start command.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            audioIntent = new Intent("com.mivorio.dev455392.app803231.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev455392.app803231.extra.FROM_URI", track.uri);
                            this.startService(audioIntent);
                        }
                    }
                }
                break;

            default:
                processed = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            processed = super.onContextItemSelected(menuItem);
        }
        return processed;
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains the playlist either by
     * asking the PlaylistManager or by building it from resources. Services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio343505_activity_title);

        // The music controls are inflated into a stub; with NO_ID the inflated root keeps the id
        // from its own layout. The stub is hidden if inflation gives no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons only need their click listener.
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

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on; later code calls it without null checks
        // except refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Handle saved instance state
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog fields and flags. A restored trackInfoItem means a fetch
        // was in progress, which affects the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState or the bad
            // address is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the control bar is not blank before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no automatic play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built from the four array resources. When the manager is still loading or
        // expanding from a previous instance, its broadcast will deliver the playlist, so only the
        // refresh flags and progress are set.
        if (!Audio343505_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio343505_track_types, R.array.Audio343505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours (24 × 60 × 60 × 1000). It
                // drops to 0, which turns the age check off, when the track info dialog is showing
                // or was being fetched at save time, so the saved playlist under that dialog is
                // reused whatever its age.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name identifies this playlist; expandPlaylist uses the same name so loaded
                // and expanded lists compare as the same playlist.
                expander.name = "Audio343505/playlist_4";
                expander = expander.fromResources(this,
                        R.array.Audio343505_track_files, R.array.Audio343505_track_titles,
                        R.array.Audio343505_track_descriptions, R.array.Audio343505_track_types
                );
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from the saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio343505_track_types, R.array.Audio343505_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio343505_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme-derived colors; onToolbarSwatchReady may retint later with real
        // swatch colors.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * fetching. Each is built once and refilled in onPrepareDialog before every show; removeDialog
     * forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:     // Track info
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both dismissal paths clear the flag so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3: // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so its result
            // never reaches showTrackInfo; a cancel with no task does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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

    /**
     * Shows share as an always-visible action or removes it, and keeps the refresh entry only when
     * needRefreshAction is set, replaying a progress request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh entry the field is cleared so startRefreshProgress falls back to
            // remembering the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the ad load when the base class signals a delayed load.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and stops the blink timer; services were already unbound
     * in onStop, so only the service reference is dropped here.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that leave processed false fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        int itemId = menuItem.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        // Share text prefers what the service reports as now playing, ignoring the no_track
        // placeholder, plus the current item's shareable URL. Without a service track it uses the
        // playlist's current item, and with nothing at all it says the user is listening to this
        // app.
        case R.id.share:
            String banner = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    banner = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (banner.length() > 0) {
                        banner += " ";
                    }
                    banner += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                banner = getNowPlayingText(playlist.getCurrentItem());
            }
            if (banner.length() == 0) {
                banner = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, banner);
            startActivity(intent);
            processed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first because expansion replaces the adapter's playlist
            // and refreshAdapter restores it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }

        return processed;
    }

    /**
     * Saves the list position, current track and player state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the track-info fields into the view, hiding each heading, rule and text
     * whose value is empty. Dialog 3 starts the fetch for trackInfoItem with the task type that
     * suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: // Track Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the view has no height until laid out; the
                        // saved offset is applied afterwards. It is applied only when a
                        // description row is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:     // Getting working dialog
            // The fetch target is copied to a final local because the anonymous listeners below
            // outlive this call.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are scanned by LiveStreamInfoTask unless their address is the last
                // one recorded as bad, in which case the dialog opens at once with an empty scan.
                if (audioItem.trackType.isLiveStream()) { // Stream
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final AudioItem item = audioItem;
                        LiveStreamInfoTask.PlaylistListener completion = new LiveStreamInfoTask.PlaylistListener() {
                            @Override
                            public void onResult(final FileScanResult scanResult) {
                                // A null or empty scan marks the address bad so the next request
                                // for it skips the network.
                                if (scanResult == null || scanResult == FileScanResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, scanResult);
                            }
                            @Override
                            public void onStatus(String address, int code) {
                                // Codes -1 and -3 mean the address answers with a bad page, so it
                                // is recorded and not scanned again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = address;
                                }
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(completion);
                        loadTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, FileScanResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    final AudioItem item = audioItem;
                    // Finished asset and metadata fetches go to
                    // Audio343505_TrackInfoLoadedCallback, which receives this activity and the
                    // item.
                    TrackInfoListener completion = new Audio343505_TrackInfoLoadedCallback(this, item);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completion);
                        loadTask = task;
                        try {
                            String uri = audioItem.uri;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "tracks" with URI "a.mp3" gives "tracks/a.mp3", and an empty or
                            // missing folder gives just "a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath == null || "".equals(assetPath)) {
                                assetPath = uri;
                            } else {
                                assetPath = (assetPath + "/" + uri);
                            }
                            // openFd throws when the asset is missing or cannot be opened as a
                            // descriptor; the catch clears the fetch state and posts the fallback
                            // runnable so the dialog still resolves.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio343505_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their metadata read
                        // from their URI.
                        StreamMetadataTask task = new StreamMetadataTask(completion);
                        loadTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on a later handler pass so
                // it does not stay up with nothing to wait for.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than sequential checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeId = R.id.shuffle_mode_on;

                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:      repeatModeId = R.id.repeat_mode_off; break;
                case ONE_TRACK:  repeatModeId = R.id.repeat_mode_single; break;
                case ALL_TRACKS:  repeatModeId = R.id.repeat_mode_all; break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission results arrive here under the sound type used as request code. A grant
     * maps 1, 2 and 3 to ringtone, notification and alarm and applies it to the parked position; a
     * refusal or an empty result array leaves soundType -1. The pending fields are cleared in
     * every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType = -1;
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_RINGTONE;
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_NOTIFICATION;
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_ALARM;
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        if (soundType != -1) {
            setTrackAs(pendingTrackIndex, soundType);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's last status decides the work: an
     * expanded playlist is expanded again and a saved one is reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio343505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state read back in onCreate. The dialog's scroll is taken
     * from the live view only while it is showing; otherwise no scroll key is written and the
     * restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null item means a fetch was in flight; onCreate uses its presence to keep the
        // saved playlist under the dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

    /**
     * Binds the playback service unless bound or already binding, binds the cache service, and
     * registers the three local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 creates the service if needed; BIND_AUTO_CREATE
            // keeps it alive while bound.
            intent = new Intent("com.mivorio.dev455392.app803231.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so these two calls
        // must stay paired.
        bindService(new Intent("com.mivorio.dev455392.app803231.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app803231.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls at once from whatever state is known, before any connection
        // callback arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters receivers and drops cached views so the next
     * start looks them up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio343505_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound too, so no connection outlasts the screen.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService is cleared here because its connection is unbound; CacheSyncTask was
        // cancelled just above.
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

        // Cached views are dropped so lookups after the next start use the current view hierarchy.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A titleColor of -1 means the swatch gave none, so the control bar background is left
     * unchanged; primaryColor goes to applyToolbarColor, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor,  int primaryColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    /**
     * Left empty, so leaving the app through home triggers no extra work here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This BroadcastReceiver responds to the SetRingtoneService broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone-set and error broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app803231.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev455392.app803231.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * This BroadcastReceiver responds to the AudioService broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev455392.app803231.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app803231.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the service must always
                // send one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Playing:
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                // Preparing resets the bar to 0:00 and shows the new title while showing the pause
                // button, before the real position broadcasts begin.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // A paused track blinks its current time until playback resumes or stops.
                case Paused:
                    updatePlayButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    stopBlinking();
                    // A real title is cleared on stop, while the no_track placeholder is left in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows show per-track status, so every state change redraws the list.
                RecyclerView.Adapter adap = recyclerView.getAdapter();
                if (adap != null) {
                    adap.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app803231.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while no seek bar has been found yet; the value is
                // in the same units TimeFormat formats.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app803231.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app803231.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String banner = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty one is suppressed
                // while the service is stopped and a real title is already showing, so a stopped
                // bar stays cleared.
                if (banner == null || banner.length() == 0) {
                    banner = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        banner = "";
                    }
                }

                setTrackTitle(banner);
            } else if ("com.mivorio.dev455392.app803231.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app803231.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app803231.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This BroadcastReceiver responds to the PlaylistManager broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service holds this same playlist (or none) is decided before the
                // playlist field is replaced, because afterwards the comparison would be made
                // against the new list.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Current modes are read before replacement and carried into the new list, so
                // loading does not undo the user's shuffle and repeat choice.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Audio343505_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // A loaded list is saved back at once so the file reflects the carried-over
                    // modes.
                    savePlaylistToFile();
                    // When the service was on this playlist, it receives the new instance as well,
                    // after applyLoadedPlaylist has moved the current index over.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the manager
                // answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Audio343505_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings cache records in line with the files on disk and the
     * service's playback state. owner must be set before execute; the result tells onPostExecute
     * whether the list needs redrawing. It reads the owner's fields without locks while the main
     * thread may change them.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Void, Boolean> {
        Audio343505 owner;

        @Override
        protected Boolean doInBackground(Integer ... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Connection state is read once per run, so every item in this pass is judged
                // against the same network and download permission.
                boolean onWifi = ConnectionState.isWifi();
                boolean downloadAllowed = ConnectionState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean listChanged = false;
                    boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current so isSameAs matches no row here.
                    AudioItem currentItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // A complete item counts as cached only on Wi-Fi and when
                                    // the file exists. Otherwise its completion flag is cleared.
                                    boolean inCache = onWifi && owner.isCached(cacheItem.fileName);
                                    if (!inCache) {
                                        owner.cacheService.setItemFlag(key, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean inCache = onWifi && owner.isCached(cacheItem.fileName);
                                    if (inCache) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // Queued items are queued again while downloads are allowed;
                                // cacheable, non-live items only.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
                                    if (!isActivePlaylist || !isCurrent) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The active track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it as set
                            // above.
                            if (isActivePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                    changed = listChanged;
                } else {
                    // Without a playback service only the cached flag and DOWNLOADED records are
                    // reconciled; continue skips items that need no change so they do not set
                    // listChanged.
                    boolean listChanged = false;
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean inCache = onWifi && owner.isCached(cacheItem.fileName);
                                    if (!inCache) {
                                        owner.cacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean inCache = onWifi && owner.isCached(cacheItem.fileName);
                                    if (inCache) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                    changed = listChanged;
                }
            } else if (owner.playlist != null) {
                if (owner.cacheService != null) {
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only when the pass changed a record and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adap = owner.recyclerView.getAdapter();
                    if (adap != null) {
                        adap.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the PlaylistManager. A list built without track
     * data but with this playlist's name, modes and owner is set as the manager's current one, and
     * the EXPAND command carries the four array ids, the file name and a save-after-expanding
     * request; progress shows until the PLAYLIST_EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio343505_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio343505/playlist_4";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio343505_PlaylistManager.setCurrentPlaylist(expander.build());

        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILES_RES_ID", R.array.Audio343505_track_files);
        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio343505_track_titles);
        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio343505_track_descriptions);
        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio343505_track_types);
        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio343505_playlist.json");
        startIntent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then restores the
     * saved scroll position and performs any pending automatic play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio343505));
        } else {
            PlaylistAdapter adap = (PlaylistAdapter)recyclerView.getAdapter();
            if (adap != null) {
                adap.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // A requested track plays only when the service is stopped, or paused on a different
        // playlist. Example: with autoPlayTrack 2 and the service paused on this same playlist,
        // nothing plays and the request is discarded.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsInitialPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, return early and leave needsInitialPlay as it is.
                return;
            }
            needsInitialPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position is kept
     * separately in the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app803231.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because savedRepeatMode defaults to OFF, the playlist, service
     * and OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode restoredMode = savedRepeatMode();
        if (restoredMode == null) {
            if (playlist != null) {
                restoredMode = playlist.repeatMode;
            } else if (audioService != null) {
                restoredMode = audioService.getRepeatMode();
            } else {
                restoredMode = Playlist.RepeatMode.OFF;
            }
        }
        return restoredMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode restoredMode = savedShuffleMode();
        if (restoredMode == null) {
            if (playlist != null) {
                restoredMode = playlist.shuffleMode;
            } else if (audioService != null) {
                restoredMode = audioService.getShuffleMode();
            } else {
                restoredMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return restoredMode;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode restoredMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            restoredMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return restoredMode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode restoredMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            restoredMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return restoredMode;
    }

    /**
     * Scrolls to the position saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

    /**
     * True when the bound service's playlist is the same playlist as the one shown; most
     * control-bar and broadcast handling depends on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M apps need no runtime grant to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as a phone, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh action and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole control bar from the service. While it plays this playlist, the seek bar
     * is enabled with the track's duration, position, times and title; otherwise everything resets
     * to 0:00 and the no_track placeholder.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing is shown, or the placeholder is showing, so an error message
                    // stays until it is replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = null;
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when no position is known, which shows 0:00; duration
                    // uses the same rule.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    currentTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(currentTime);
                    // Position updates are polled once a second while playing; progressUpdater
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only on this playlist's track; the time
                            // label follows the drag even when no seek is sent.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so none keeps a playing mark from before.
                RecyclerView.Adapter adap = recyclerView.getAdapter();
                if (adap != null) {
                    adap.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the activity's playlist through the PlaylistManager. The manager's current playlist
     * must be set before the SAVE command starts, since the file name is the only extra and the
     * list itself is read from that shared slot.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev455392.app803231.Audio343505.PlaylistManager.action.SAVE", null,
                this, Audio343505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app803231.PlaylistManager.extra.FILENAME", "Audio343505_playlist.json");
        Audio343505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even without a view, so the title survives into the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time label has been found; otherwise stops the timer and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Names a RingtoneManager type for toasts; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Updates the seek bar and time once, then reschedules itself 1000 ms later while the service
     * is still playing, so polling stops on its own after a pause, a stop, or when the service or
     * seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}

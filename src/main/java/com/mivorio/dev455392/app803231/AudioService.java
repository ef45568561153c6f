package com.mivorio.dev455392.app803231;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: a bound and started service that owns the playlist a screen hands it and
 * plays it with a MediaPlayer, following the playlist's shuffle and repeat modes. Screens drive it
 * with intents (play, pause, stop, previous, next) and direct calls on the bound instance; every
 * change goes out as a local broadcast. All of it runs on the main thread.
 */
public class AudioService extends Service {
    /**
     * Preparing also marks a track asked to play before its player is ready. onPrepared starts a
     * track only while the state is still Preparing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev455392.app803231.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The cache file every screen selects in the cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /**
     * Always 0; sent back to the screens as the player type of every state change.
     */
    int playerType;

    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private Handler handler;
    private MediaPlayer player;
    /** The track loaded in the player; kept after a stop. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    /** A download-then-play is waiting for its playlist; screens clear it with setAutoPlay(false). */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private final PlayerListener listener = new PlayerListener();

    /**
     * A playlist manager loaded a fresh saved playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist; it passes the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on a manager's worker thread: the running service gets the playlist on its own thread.
     */
    private static void handOver(final Playlist playlist) {
        // Read once, because onDestroy may clear instance on the main thread while a manager
        // thread is here.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted, so takePlaylist runs on the main thread like the rest of the service's
            // state.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Set last: handOver uses this instance's handler as soon as the instance is visible.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so no new hand-over is posted. Hand-overs already queued are dropped with
        // the handler's messages.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // A play intent without a player type keeps the one already held.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // Only a playlist other than the held one needs loading. Without an id, the held
            // playlist plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // On the first track without repeat-all it stays put, so the track starts again
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            advance();
        }

        // The system does not restart the service after killing it; a screen starts it again with
        // a fresh intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev455392.app803231.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev455392.app803231.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The current track's title, or its address when it has none; "" with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * The player holds a prepared track (playing or paused).
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track comes from the network (a live stream or a remote file not in the cache).
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public int getDuration() {
        // -1 until a track is prepared, since MediaPlayer gives no valid duration or position
        // before that.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the player has got there.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when no playlist is held.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (the current one, or the first in play order, when index is not a
     * track). The track already in the player resumes when paused and carries on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index falls back to the current track. If that is also invalid (such as -1),
        // next picks the first track in play order.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // A different track, or no player at all (after a stop), loads anew. The track already in
        // the player is never restarted here.
        if (player == null || !AudioItem.same(item, currentItem)) {
            startTrack(item);
        } else if (state == PlaybackState.Paused && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Paused) {
            // paused while preparing: onPrepared starts it now
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Pausing while Paused or Stopped changes nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // This ends the started service. While screens stay bound, the instance lives on with no
        // player.
        stopSelf();
    }

    /**
     * Moves to the next track in play order and plays it; past the last track it wraps round
     * only when repeating all tracks and stops otherwise.
     */
    private void advance() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Unless nothing was current (-1), an index that next did not move marks the end of play
        // order.
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        if (index != -1 && index == playlist.getCurrentIndex()
                && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            startTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Loads the track into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(AudioItem item) {
        // Each track gets a fresh player. Releasing the old one also clears prepared, so hasTrack
        // is false until onPrepared.
        releasePlayer();
        currentItem = item;
        localBroadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnSeekCompleteListener(listener);
        try {
            // A source that can't be opened goes straight to Stopped and ERROR, never to
            // Preparing.
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Set before prepareAsync, so onPrepared starts the track unless a pause came in between.
        setState(PlaybackState.Preparing);
        localBroadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /**
     * Assets from the APK under the playlist's folder, remote files from the cache when it holds
     * them downloaded, everything else from its address.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset for every track; only the network branch sets it.
        streaming = false;
        if (item.isAsset()) {
            // Asset path example: folder "music" and uri "a.mp3" open "music/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Both the map's flag and the file itself must be there. A file deleted behind the map's
        // back falls through to streaming.
        if (item.isCacheable() && cache != null && cache.isDownloaded(item.uri)
                && new File(cache.getPath(item.uri)).exists()) {
            player.setDataSource(cache.getPath(item.uri));
            return;
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A pause during preparing leaves the state Paused, so the prepared track waits for
            // play() to resume it.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Repeat-one restarts the completed player from the start, without reloading, and
            // reports position 0.
            if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                mp.start();
                broadcastPosition(0);
            } else {
                advance();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            broadcastPosition(mp.getCurrentPosition());
        }
    }

    /**
     * The track can't be played: the player goes, the state becomes Stopped and ERROR follows, so
     * the screens show the message rather than clear the title.
     */
    private void fail() {
        String text = getNowPlayingText();
        releasePlayer();
        setState(PlaybackState.Stopped);
        localBroadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, text)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so hasTrack never reports a released track.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The held playlist mirrors the state too.
            playlist.playerState = newState;
        }
        localBroadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        localBroadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private static Intent broadcast(String name) {
        // Every category on an intent must be in a receiver's filter, so filters for these
        // broadcasts list CATEGORY_DEFAULT.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Download-then-play for a playlist the service does not hold: asks its manager to load it and
     * plays the track when the manager's load hook hands it over. The hook runs before the
     * manager's PLAYLIST_LOADED broadcast, so the service needs no receiver for that.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        // A newer request replaces one that is still waiting.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoPlay = true;

        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // no manager to ask; a hook may still bring the playlist
            }
        }
    }

    /**
     * A playlist handed over by a manager: played from the waiting track index when it is the one
     * a download-then-play waits for and holds that track.
     */
    private void takePlaylist(Playlist handed) {
        // A playlist other than the awaited one, or one arriving after setAutoPlay(false), is
        // dropped. The held playlist stays. An index the playlist lacks keeps the request waiting.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(handed.id)
                && handed.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            autoPlay = false;
            playlist = handed;
            play(pendingIndex);
        }
    }
}

/*
 * Exercises AudioService playback through its intents and the broadcasts it sends. It covers the
 * broadcast sequence for a started track and what happens at the end of a track under each repeat
 * mode. It also covers pause, resume and seek positions, and the errors raised when an asset or a
 * stream cannot be prepared. The last test has the PLAY intent carry another playlist's id, so the
 * service fires that playlist's load PendingIntent. Once the manager's worker has run the load,
 * the service plays the cached file instead of streaming. Every broadcast is recorded by a
 * receiver registered on a freshly reset LocalBroadcastManager.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player driven as the screens drive it: a bound instance handed a playlist, intents in,
 * local broadcasts out. The host's MediaPlayer shadow stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev455392.app803231.";
    /**
     * The screen's playlist id, also the asset folder that the assets() playlists point into.
     */
    private static final String ID = P + "Audio321754";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the MediaPlayer shadow's create listener, so a test can reach the shadow of the
     * newest player to inject errors or read its data source.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // one LocalBroadcastManager per process: drop the one earlier tests' services registered with
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // the decoder: every source is a 10 s track, prepared 100 ms after prepareAsync
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        controller = Robolectric.buildService(AudioService.class).create();
        // Bound with player type 0, which later shows up in the Playing broadcast.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The download test registers a cache map under this name; clearing it keeps it out of
        // later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** A screen's playlist of asset tracks (Audio321754/intro.wav) with these titles. */
    private static Playlist assets(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "intro.wav";
            types[i] = "ASSET";
        }
        // The third array is left empty in every playlist these tests build.
        return new Playlist.PlaylistExpander(ID, "Audio321754/playlist_0")
                .addTracks(files, titles, new String[0], types).build();
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index != null) {
            // The cast selects the int overload of putExtra; with an Integer argument Java would
            // pick the Serializable overload, because that needs no unboxing.
            intent.putExtra(P + "extra.TRACK_INDEX", (int) index);
        }
        // Cleared before each command, so sent() reports only the broadcasts that command caused.
        broadcasts.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // 200 ms covers the 100 ms prepare delay set in setUp, so a started track has reached
        // Playing by the time send returns.
        idle(200);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due within that span,
        // such as prepare completion and track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The names of the broadcasts since the last command, STATE_CHANGED as its state. */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(P + "extra.STATE");
            // Other broadcasts are shortened to the last segment of their action, e.g.
            // "...broadcast.TRACK_CHANGED" gives "TRACK_CHANGED".
            names.add(state != null ? state : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void playsTrackAndAnnouncesIt() {
        service.setPlaylist(assets("One", "Two"));
        send("PLAY", 1);

        // The order is the track change, then Preparing, then the title, then Playing once the 100
        // ms prepare completes.
        assertEquals("[TRACK_CHANGED, Preparing, NOW_PLAYING_TEXT_CHANGED, Playing]", sent().toString());
        assertEquals("Two", broadcasts.get(2).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(0, broadcasts.get(3).getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals("Two", service.getNowPlayingText());
        // 10000 ms is the length the media info provider gives every source.
        assertEquals(10000, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void followsRepeatModeAtTheEnd() {
        Playlist playlist = assets("One", "Two", "Three");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send("PLAY", 2);
        // With ALL_TRACKS, NEXT from index 2 of 3 wraps round to index 0, "One".
        send("NEXT", null);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // a finished track plays again from its start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // 10000 ms covers the whole 10 s track, so it reaches its end under ONE_TRACK.
        idle(10000);
        // Restarting the same track sends only a position update, with no track change and no
        // state change.
        assertEquals("[POSITION_CHANGED]", sent().toString());
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.getPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        send("NEXT", null);
        // With repeat OFF, NEXT past the last track only stops the player. The current index stays
        // at 2 and the position reads -1 because no track is loaded.
        assertEquals("[Stopped]", sent().toString());
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumesAtThePosition() {
        service.setPlaylist(assets("One"));
        send("PLAY", 0);
        idle(3000);
        send("PAUSE", null);
        assertEquals("[Paused]", sent().toString());
        int position = service.getPosition();
        // 3000 ms of looper time elapsed while playing, so the paused position is at least 3000.
        assertTrue(position >= 3000);

        idle(2000);
        send("PLAY", 0);
        assertEquals("[Playing]", sent().toString());
        // The 2000 ms spent paused are not counted: playback resumes within 250 ms of the paused
        // position.
        assertEquals(position, service.getPosition(), 250);

        service.seekTo(7000);
        idle(100);
        // After 100 ms, the last broadcast sent carries the seek target in SEEK_POSITION.
        assertEquals(7000, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void trackThatCannotBePreparedEndsInError() {
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Audio321754/playlist_0").addTracks(
                new String[] {"missing.wav", "https://feeds.example/episode.mp3"}, new String[] {"Gone", "Broken"},
                new String[0], new String[] {"ASSET", "REMOTE_FILE"}).build();
        service.setPlaylist(playlist);

        // the asset is not in the APK
        send("PLAY", 0);
        assertEquals("[TRACK_CHANGED, Stopped, ERROR]", sent().toString());
        // The third broadcast carries the error message, built from R.string.error_playing_track
        // with the track's title.
        assertEquals(app.getString(R.string.error_playing_track, "Gone"), broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));

        // the decoder gives up on the stream while preparing it
        broadcasts.clear();
        // Started without send's 200 ms idle, because that idle would let the 100 ms prepare
        // finish before the error below is injected.
        controller.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)).startCommand(0, 2);
        // A REMOTE_FILE track that is not cached is streamed from its URL.
        assertTrue(service.isStreaming());
        // Makes the newest player report a decoder error while it is still preparing.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(200);
        assertEquals("[TRACK_CHANGED, Preparing, NOW_PLAYING_TEXT_CHANGED, Stopped, ERROR]", sent().toString());
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheCachedFile() throws Exception {
        String uri = "https://feeds.example/episode1.wav";
        Playlist saved = new Playlist.PlaylistExpander(ID, "Audio321754/playlist_0").addTracks(
                new String[] {"intro.wav", uri}, new String[] {"Intro", "Episode 1"}, new String[0],
                new String[] {"ASSET", "REMOTE_FILE"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio321754_playlist.json");
        AudioCacheMap.init(app);
        // Marks the URI as downloaded and writes a one-byte file at the map's path for it, so the
        // service finds a cached copy there.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setFileName(uri, "episode1.wav");
        cache.setDownloaded(uri, true);
        File file = new File(cache.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // Registered under the cache's file name, so the service reads this map without any loader
        // running.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        service.setPlaylist(assets("Other"));
        // Gives the current playlist a different id, so the PLAY intent below names a playlist
        // that is not loaded.
        service.getPlaylist().id = P + "Audio321838";

        // the intent the cache service fires when the download is done (Audio321754, case 11)
        Intent load = Audio321754_PlaylistManager.createLoadIntent(app, "Audio321754_playlist.json");
        controller.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio321754_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Episode 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, 0)))
                .startCommand(0, 1);
        // Instead of playing, the service fired the load PendingIntent and stays stopped until the
        // load arrives.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        assertTrue(service.isStopped());

        // the manager's worker runs the load: its hook and its broadcast reach the service
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(Audio321754_PlaylistManager.class).create().get(), started);
        idle(200);

        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Episode 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The player was given the cached file's absolute path, not the remote URL.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()),
                shadowOf(players.get(players.size() - 1)).getDataSource());
    }
}

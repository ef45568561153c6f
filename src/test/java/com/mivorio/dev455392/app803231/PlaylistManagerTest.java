/*
 * Drives each screen's playlist manager the way the screens do: an action intent goes into the
 * manager's worker method, and the test collects the local broadcasts that come back. One receiver
 * registered before each test hears every broadcast name of all five screens. The handle helper
 * runs the worker synchronously and returns a snapshot of what was sent. Feed expansion reaches a
 * local media server because a default proxy selector routes every request to it, and tearDown
 * restores the previous selector and stops any server. The tests cover the save/load round trip,
 * load outcomes, expansion, the hand-over to a waiting player, and error and cancel paths.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediaserver.MediaServer;

/**
 * The playlist managers driven as the screens drive them: intents in, local broadcasts out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every action, broadcast and class name built below. For example, a screen's
     * broadcast becomes APP + screen + ".PlaylistManager.broadcast." + name.
     */
    private static final String APP = "com.mivorio.dev455392.app803231.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The five screens whose managers share one protocol; the loops over them expect identical
     * behaviour from each.
     */
    private static final String[] SCREENS = {"Audio321754", "Audio321838", "Audio321885", "Audio328278", "Audio343505"};
    private static final String FILE = "Audio321754_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so that tearDown can put it back; otherwise tests that follow would still route their
     * requests to a stopped local server.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    /**
     * Set only by the tests that expand a feed; tearDown checks it for null.
     */
    private MediaServer server;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Five names per screen give the filter 25 actions, so the receiver hears every
            // outcome any manager can report.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(APP + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxy);
        if (server != null) {
            server.stop();
        }
    }

    /** Runs one intent through a manager's worker method and returns the broadcasts it sent. */
    private List<Intent> handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is reached by reflection and invoked
        // on the test thread. That makes the manager's work finish before invoke returns.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Cleared first so that the result holds only what this one intent caused.
        broadcasts.clear();
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver sees nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, because the shared list is cleared on the next call.
        return new ArrayList<>(broadcasts);
    }

    private static Audio321754_PlaylistManager manager() {
        return Robolectric.buildService(Audio321754_PlaylistManager.class).create().get();
    }

    /**
     * For example, intent("Audio321754", "LOAD") gives the action APP +
     * "Audio321754.PlaylistManager.action.LOAD", aimed at the class Audio321754_PlaylistManager,
     * which is loaded by name.
     */
    private Intent intent(String screen, String action) throws ClassNotFoundException {
        return new Intent(APP + screen + ".PlaylistManager.action." + action, null, context,
                Class.forName(APP + screen + "_PlaylistManager"));
    }

    /**
     * maxAge is in milliseconds; the tests pass one day (86400000) to accept a fresh file, or 1 to
     * make any saved file stale.
     */
    private Intent load(long maxAge) throws ClassNotFoundException {
        return intent("Audio321754", "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static void assertBroadcast(String name, String status, List<Intent> sent) {
        assertEquals(1, sent.size());
        // Compares only the part after the last dot. For example,
        // "...PlaylistManager.broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED". A null status
        // means the intent carries no STATUS extra.
        assertEquals(name, sent.get(0).getAction().substring(sent.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The pending playlist as the Audio321754 screen hands it to its manager before expanding. */
    private Playlist pending() {
        // Only a name and an owner class are set, and no tracks; expansion has to fill it from the
        // screen's resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio321754/playlist_0";
        expander.ownerClassName = APP + "Audio321754";
        return expander.build();
    }

    /** Sends every request through a proxy at the given port, as if the feed's host were there. */
    private static void proxyTo(int port) {
        final List<Proxy> proxy = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxy;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private Intent expand() throws ClassNotFoundException {
        // SAVE_AFTER_EXPANDING makes the manager write the file as well, which is why a successful
        // expansion sends two broadcasts.
        return intent("Audio321754", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio321754_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio321754_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio321754_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio321754_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveThenLoadGivesTheSameTracksAndModes() throws Exception {
        // Shuffle and repeat-all are set, and the current index is 1, so the round trip has to
        // restore modes and play order, not just the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio321754/playlist_0";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.currentIndex = 1;
        // One track of each of three types, so each type must survive serialisation.
        Playlist saved = expander.addTracks(new String[] {"intro.wav", "http://host/a.mp3", "http://host/live"},
                new String[] {"Intro", "A", "Live"}, new String[] {"Welcome", "Track A", "On air"},
                new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        Audio321754_PlaylistManager.setCurrentPlaylist(saved);

        assertBroadcast("PLAYLIST_SAVED", null, handle(manager(), intent("Audio321754", "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        // Cleared so that anything getCurrentPlaylist returns next can only have come from the
        // file.
        Audio321754_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> sent = handle(manager(), Audio321754_PlaylistManager.createLoadIntent(context, FILE));

        assertBroadcast("PLAYLIST_LOADED", null, sent);
        assertEquals(saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio321754_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals("Audio321754", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
            assertEquals(saved.getItem(i).trackType, loaded.getItem(i).trackType);
        }
        // The shuffled play order comes back too.
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
            saved.next(Playlist.AdvanceReason.MANUAL);
            loaded.next(Playlist.AdvanceReason.MANUAL);
        }
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(manager(), load(86400000L)));

        Audio321754_PlaylistManager.setCurrentPlaylist(pending());
        handle(manager(), intent("Audio321754", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast("PLAYLIST_LOADED", null, handle(manager(), load(86400000L)));
        // After a successful load within its age limit, the manager's status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio321754_PlaylistManager.getStatus(new ContextWrapper(context)));

        // Sleeping 5 ms guarantees the file is older than the 1 ms limit of the next load, so it
        // is STALE.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(manager(), load(1)));

        // Overwriting with text that is not JSON makes the next load fail to parse. The test then
        // checks that the failure reports ERROR_LOADING and leaves the manager not loading.
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", handle(manager(), load(86400000L)));
        assertFalse(Audio321754_PlaylistManager.isLoading(new ContextWrapper(context)));
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodes() throws Exception {
        server = new MediaServer(new File("stubs/media"), 128);
        // start(0) returns the port the server got, and the proxy sends all traffic there.
        proxyTo(server.start(0));
        Audio321754_PlaylistManager.setCurrentPlaylist(pending());

        List<Intent> sent = handle(manager(), expand());

        // Exactly two broadcasts, in order: EXPANDED, then SAVED, since saving follows expansion.
        assertEquals(2, sent.size());
        assertEquals(APP + "Audio321754.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(APP + "Audio321754.PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist playlist = Audio321754_PlaylistManager.getCurrentPlaylist();
        assertEquals(APP + "Audio321754", playlist.id);
        assertEquals("Audio321754", playlist.folder);
        assertEquals("MediaServer", playlist.artist);
        // website and artwork are expected to be server URLs, which shows they came from the
        // fetched feed rather than from resources.
        assertEquals(server.url("index.html"), playlist.website);
        assertEquals(server.url("artwork.png"), playlist.artwork);
        // Each entry of the screen's arrays stays as it is, except the feed: its episodes take its place.
        String[] files = context.getResources().getStringArray(R.array.Audio321754_track_files);
        String[] types = context.getResources().getStringArray(R.array.Audio321754_track_types);
        List<String> uris = new ArrayList<>();
        List<TrackType> kinds = new ArrayList<>();
        // Builds the expected list. The singleton null list gives one pass for each ordinary
        // entry, which keeps its URI and type. A FEED entry gives one REMOTE_FILE per audio file
        // the server lists, in that order, at the entry's own position.
        for (int i = 0; i < files.length; i++) {
            for (File episode : "FEED".equals(types[i]) ? server.audioFiles() : Collections.<File>singletonList(null)) {
                uris.add(episode == null ? files[i] : server.url(episode.getName()));
                kinds.add(episode == null ? TrackType.valueOf(types[i]) : TrackType.REMOTE_FILE);
            }
        }
        assertEquals(uris.size(), playlist.size());
        for (int i = 0; i < uris.size(); i++) {
            assertEquals(uris.get(i), playlist.getItem(i).uri);
            assertEquals(kinds.get(i), playlist.getItem(i).trackType);
        }
        // An episode's title is its file name without the extension, and its description comes
        // from the feed.
        AudioItem episode = playlist.getItem(playlist.indexOfUri(server.url("episode2.wav")));
        assertEquals("episode2", episode.title);
        assertEquals("8044 bytes", episode.description);
    }

    @Test
    public void everyManagerHandsTheExpandedListToTheWaitingPlayer() throws Exception {
        server = new MediaServer(new File("stubs/media"), 128);
        proxyTo(server.start(0));
        // Every media source reports a 10000 ms duration and a 100 ms preparation delay, so the
        // player can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        for (String screen : SCREENS) {
            Class<?> type = Class.forName(APP + screen + "_PlaylistManager");
            IntentService manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            Method setCurrentPlaylist = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            // A static setter, invoked with a null receiver, installs the pending list before the
            // player asks for it.
            setCurrentPlaylist.invoke(null, pending());
            // a play request for a list the player does not hold waits for a manager to hand it over
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            // The PLAY request names the pending list's id, which the fresh player does not hold
            // yet, so it has to wait for the manager.
            player.withIntent(new Intent(APP + "audio.action.PLAY", null, context, AudioService.class)
                    .putExtra(APP + "extra.TRACK_INDEX", 0).putExtra(APP + "extra.PLAYLIST_ID", pending().id))
                    .startCommand(0, 1);
            Intent expand = intent(screen, "EXPAND");
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // Builds each resource name from the extra's stem. For example, "TRACK_TYPES"
                // becomes "types", giving screen + "_track_types", and "FILES" gives screen +
                // "_track_files".
                expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(
                        screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", context.getPackageName()));
            }

            handle(manager, expand);

            Method getCurrentPlaylist = type.getDeclaredMethod("getCurrentPlaylist");
            getCurrentPlaylist.setAccessible(true);
            Playlist expanded = (Playlist) getCurrentPlaylist.invoke(null);
            // Every screen's arrays expand to six tracks; the screen name labels a failure.
            assertEquals(screen, 6, expanded.size());
            // Same instance, not an equal copy: the manager hands its expanded object straight to
            // the waiting player.
            assertSame(screen, expanded, player.get().getPlaylist());
            player.destroy();
        }
    }

    @Test
    public void unfetchableFeedEndsInErrorExpanding() throws Exception {
        server = new MediaServer(new File("stubs/media"), 128);
        // The port is obtained first and the server then stopped, so the proxy points at a closed
        // port and the feed fetch fails.
        proxyTo(server.start(0));
        server.stop();
        Playlist pending = pending();
        Audio321754_PlaylistManager.setCurrentPlaylist(pending);

        List<Intent> sent = handle(manager(), expand());

        assertBroadcast("ERROR", "ERROR_EXPANDING", sent);
        // The error carries the pending list's id, and the current playlist is still that pending
        // list.
        assertEquals(pending.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(pending, Audio321754_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void everyManagerEndsUnreadableLoadsAndCancelledExpansionsOnce() throws Exception {
        for (String screen : SCREENS) {
            Class<?> type = Class.forName(APP + screen + "_PlaylistManager");
            IntentService manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // "{}" is valid JSON but not a playlist, so the load gets past parsing and must still
            // end in ERROR_LOADING.
            OutputStream out = context.openFileOutput(screen + ".json", Context.MODE_PRIVATE);
            out.write("{}".getBytes("UTF-8"));
            out.close();

            assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING",
                    handle(manager, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + ".json")));

            Method setCurrentPlaylist = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            setCurrentPlaylist.invoke(null, pending());
            // CANCEL goes through onStartCommand before EXPAND is handled, so the expansion sees
            // the cancel and reports CANCELLED_EXPANDING. It reports that exactly once, since
            // assertBroadcast requires a single broadcast.
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(manager, intent(screen, "EXPAND")));
        }
    }
}

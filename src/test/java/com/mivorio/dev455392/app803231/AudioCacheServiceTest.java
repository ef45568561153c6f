/*
 * Drives the audio cache service the way the app does, using a local media server that serves
 * files from stubs/media and a receiver that records cache and downloader broadcasts. Each test
 * queues work on the service, pops the started-service intents this produces, and runs those
 * IntentServices (downloader, loader, saver) by hand. It then checks file contents, cache item
 * states and the recorded broadcasts. Shared state is the process-wide LocalBroadcastManager and
 * the cache map held under "audio_cache.dat"; setUp and tearDown reset both so one test does not
 * see another's.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action and extra name in these intents is built on.
     */
    private static final String P = "com.mivorio.dev455392.app803231.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private MediaServer server;
    /**
     * Filled on the main looper as local broadcasts are delivered, so it is complete only after
     * the main looper has been idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // one LocalBroadcastManager per process: drop the one earlier tests' services registered with
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        server = new MediaServer(new File("stubs/media"), 128);
        server.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(P + action);
        }
        // An IntentFilter accepts an intent only if every category of the intent is listed in the
        // filter, so broadcasts sent with the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // Drops the map held under this name, so the next test starts without it and has to load
        // or build its own.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Clears the manager again so the recorder registered in setUp does not outlive this test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Binds the cache service the way the screens do and takes it from its ServiceBinder. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a ServiceBinder holding the service, so the test calls the instance
        // directly without a connection.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private Intent nextStarted(Class<?> cls) {
        // Pops the oldest started-service intent queued on the shadow application; the next line
        // throws when none is queued, and the assertion fails when another service is next.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs a started IntentService on its own worker thread, then delivers its broadcasts. */
    private <T extends Service> T run(Class<T> cls, Intent intent) {
        // startCommand only posts the intent to the IntentService's own looper, which Robolectric
        // does not run by itself.
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        // Idling that looper runs onHandleIntent on the test thread; idling the main looper
        // afterwards delivers the local broadcasts it posted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The cache service reads the track from the FROM_URI extra.
        return intent.putExtra(P + "extra.FROM_URI", uri);
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the full action, so an ERROR from the cache and an ERROR from the
            // downloader stay apart.
            if ((P + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    @Test
    public void downloadStoresTheServedFileAndPlaysIt() throws Exception {
        AudioCacheService cache = bind();
        String uri = server.url("episode1.wav");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Arguments as used here: no forcing, show progress, and a PendingIntent that starts
        // AudioService with PLAY once the file is stored; a true result and a queued downloader
        // intent mean the download began.
        assertTrue(cache.download(uri, false, true, PendingIntent.getService(app, 1, play, 0)));
        Intent fetch = nextStarted(FileDownloader.class);

        // a partial file left by an earlier download is fetched again
        File target = new File(fetch.getStringExtra(P + "extra.TO_PATH"));
        // Leaving a one-byte file at the target lets the byte comparison below prove the download
        // replaced it rather than appending to it.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(1);
        }
        run(FileDownloader.class, fetch);

        assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode1.wav").toPath()), Files.readAllBytes(target.toPath()));
        assertTrue(cache.getCacheItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The PendingIntent handed to download has fired, starting the player.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // asking again for a cached track starts nothing and leaves no "Downloading" notification
        assertTrue(cache.download(uri, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedContentTypeEndsInError() {
        String uri = server.url("index.html");
        // Started by an intent rather than bound, so the DOWNLOAD action itself is what queues the
        // fetch.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", uri))
                .create().startCommand(0, 1).get();
        Intent fetch = nextStarted(FileDownloader.class);
        run(FileDownloader.class, fetch);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.getCacheItem(uri).cached);
        // A refused download leaves no partial file behind.
        assertFalse(new File(fetch.getStringExtra(P + "extra.TO_PATH")).exists());
        Intent error = received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error message names the refused content type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        String uri = server.url("episode2.wav");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", uri)).create().startCommand(0, 1);
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        AudioCacheService cache = controller.get();
        String path = cache.getItemPath(uri);
        assertTrue(new File(path).exists());

        // No active network means the device is offline, which the delete must not depend on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Makes AsyncTasks run their background work inline on the calling thread, so the delete
        // happens during onStartCommand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Kept before the service is destroyed so the item can still be inspected afterwards.
        AudioCacheMap map = ReflectionHelpers.getField(cache, "currentMap");
        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        // the service goes before the background delete reports back
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        Intent deleted = received("AudioCache.broadcast.DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(map.getItem(uri).cached);
        // Deleting returns the item to READY and marks it not cached, rather than removing it from
        // the map.
        assertEquals(CacheItem.CacheState.READY, map.getItem(uri).state);
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        File folder = temp.newFolder();
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "live.wav"), "rw")) {
            // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes of zeros for the second server to serve.
            file.setLength(3 << 20);
        }
        MediaServer live = new MediaServer(folder, 160000);
        live.start(0);
        try {
            AudioCacheService cache = bind();
            String stream = live.url("stream");
            String queued = server.url("episode1.wav");
            // Each queued download starts its own downloader intent, popped in queue order below.
            cache.queueDownload(stream);
            cache.queueDownload(queued);
            final Intent fetch = nextStarted(FileDownloader.class);
            Intent next = nextStarted(FileDownloader.class);

            // the endless stream runs on a worker until the cancel arrives
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, fetch).create().get();
            // onHandleIntent blocks for as long as the stream runs, so it gets its own thread
            // while the test thread delivers the cancel.
            Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
            worker.start();
            // Polls for up to 500 × 10 ms = 5 s until the downloader has set its listener, the
            // sign that the transfer is running.
            for (int i = 0; i < 500 && downloader.downloadListener == null; i++) {
                Thread.sleep(10);
            }
            assertNotNull(downloader.downloadListener);
            cache.cancelDownload(stream);
            // The cancel intent that cancelDownload queued is handed straight to onStartCommand
            // while the worker is still busy.
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // Waits up to 10 s; a worker still alive means the cancel did not end the transfer.
            worker.join(10000);
            assertFalse(worker.isAlive());
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
            // Exactly one CANCELLED and no ERROR: a cancelled stream must not also be reported as
            // a failure.
            assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
            assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());

            // the download queued behind it still completes
            downloader.onHandleIntent(next);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);

            // a cancel that names no download, with no extras at all, ends quietly
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 3);
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        } finally {
            live.stop();
        }
    }

    @Test
    public void savedCacheMapLoadsBack() throws Exception {
        // Created without binding, so the controller can destroy it later and trigger the save on
        // exit.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectCache("audio_cache.dat");
        // selectCache starts a loader for the named map file; running it finishes the selection
        // before downloads are queued.
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        String uri = server.url("episode1.wav");
        cache.download(uri, false, false, null);
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        String path = cache.getItemPath(uri);

        // the finished download saves the map in the foreground
        Intent save = nextStarted(AudioCacheSaver.class);
        // a track queued while that save runs, a clock tick after it started, is saved again when
        // the service goes
        Thread.sleep(2);
        String queued = server.url("episode2.wav");
        cache.queueDownload(queued);
        nextStarted(FileDownloader.class);
        // Runs the first save after the second track was queued, so that save may not include it.
        AudioCacheSaver saver = run(AudioCacheSaver.class, save);
        // The saver ran in the foreground, as the comment above states.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        // Destroying the service queues one more save, which must pick up the track queued after
        // the first save began.
        controller.destroy();
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        // Drops the in-memory map, so the reopened service has to read everything back from the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService reopened = bind();
        reopened.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        CacheItem item = reopened.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, reopened.getItemPath(uri));
        // A queued track comes back still queued; nothing restarts its download on load.
        assertEquals(CacheItem.CacheState.QUEUED, reopened.getCacheItem(queued).state);
    }
}

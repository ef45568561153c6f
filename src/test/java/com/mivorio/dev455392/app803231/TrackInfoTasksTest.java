/*
 * Runs the track-info tasks against three sources: a local MediaServer for a live stream, a
 * scripted JDK HttpServer for other status pages, and Robolectric's shadow metadata retriever for
 * file tags. Each task gets a Recorder as its listener. The await helper idles the main looper
 * until the recorder's latch falls, so callbacks posted to the main thread are delivered on the
 * test thread. Assertions then read what the Recorder captured.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a track-info task reports. */
    static class Recorder implements LiveStreamInfoTask.PlaylistListener, TrackInfoListener {
        /**
         * The count of one means the first result or track info releases await. onStatus does not
         * count down, so only statuses reported before that callback are sure to be in the list
         * when a test reads it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> statuses = new ArrayList<>();
        FileScanResult result;
        TrackInfo info;

        @Override
        public void onResult(FileScanResult r) {
            result = r;
            done.countDown();
        }

        @Override
        public void onStatus(String address, int code) {
            // Entries read as address, a space, then the code, for example the status address
            // followed by -1, which is the form the assertions compare against.
            statuses.add(address + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A null trackInfo still counts down, so an unreadable track ends the wait with info
            // left null instead of timing out.
            info = trackInfo;
            done.countDown();
        }
    }

    private static Recorder lookUp(String address) throws InterruptedException {
        Recorder recorder = new Recorder();
        new LiveStreamInfoTask(recorder).execute(address);
        await(recorder.done);
        return recorder;
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Waits in 10 ms steps and idles the main looper between them, so callbacks queued for the
        // main thread can run. The test fails once 20 seconds have passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
        }
    }

    @Test
    public void liveStreamStatusGivesListenersAndBitrate() throws Exception {
        // Serves the stubs/media folder with the stream paced and reported at 128 kbit/s; port 0
        // takes any free port.
        MediaServer server = new MediaServer(new File("stubs/media"), 128);
        server.start(0);
        HttpURLConnection listener = (HttpURLConnection) new URL(server.url("stream")).openConnection();
        try {
            // Reading one byte waits until the stream has answered, and the server counts a
            // listener before it sends its headers. This makes the status below see exactly one
            // listener.
            listener.getInputStream().read();

            // The task gets the stream address, and the expected values are the server's /7.html
            // status: 1 current, unique and peak listener, MAX_LISTENERS, 128 kbit/s, status 1
            // because an audio file exists, and chime as the first audio file's name without its
            // extension.
            Recorder recorder = lookUp(server.url("stream"));

            FileScanResult result = recorder.result;
            assertTrue(recorder.statuses.isEmpty());
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(1, result.peakListeners);
            assertEquals(MediaServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(128, result.bitrate);
            assertEquals(1, result.status);
            assertEquals("chime", result.getSongTitle());
        } finally {
            listener.disconnect();
            // Stopping the server shuts down its executor, which ends the streaming thread still
            // serving this listener.
            server.stop();
        }
    }

    @Test
    public void otherPagesReportTheAddressAndGiveTheEmptyResult() throws Exception {
        // Each request to /7.html removes the next scripted answer, so the test relies on each
        // lookUp fetching that page exactly once. A fourth request would make removeFirst throw
        // inside the handler.
        final LinkedList<Object[]> answers = new LinkedList<>();
        // The title holds seven comma-separated fields, yet this page is expected to give code -1
        // and the empty result, so the fields must come from the body and not the title.
        answers.add(new Object[] {200, "<html><head><title>1,1,1,1,1,1,x</title></head>"
                + "<body><h1>Welcome</h1></body></html>"});
        answers.add(new Object[] {404, "<html><body>Not found</body></html>"});
        // The expected values show uppercase tags are accepted, the first field is current
        // listeners, the fifth is unique listeners and the sixth is bitrate. Everything after the
        // sixth comma, commas included, becomes the title, with &amp; turned into &.
        answers.add(new Object[] {200, "<HTML><BODY>5,1,9,100,4,64,Artist, Song &amp; Co</BODY></HTML>"});
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        http.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Object[] answer = answers.removeFirst();
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) answer[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
        // The path ends in /live;stream.mp3 while only /7.html is served, so the task must build
        // the status address from the host and port.
        String address = "http://127.0.0.1:" + http.getAddress().getPort() + "/live;stream.mp3";
        try {
            Recorder html = lookUp(address);
            // The reported address is the one passed to the task, not the /7.html address.
            assertEquals("[" + address + " -1]", html.statuses.toString());
            // assertSame requires FileScanResult.empty() to hand back one shared instance each
            // time.
            assertSame(FileScanResult.empty(), html.result);

            Recorder error = lookUp(address);
            // A 404 answer is reported as -3.
            assertEquals("[" + address + " -3]", error.statuses.toString());
            assertSame(FileScanResult.empty(), error.result);

            Recorder status = lookUp(address);
            assertTrue(status.statuses.isEmpty());
            assertEquals(5, status.result.currentListeners);
            assertEquals(4, status.result.uniqueListeners);
            assertEquals(64, status.result.bitrate);
            assertEquals("Artist, Song & Co", status.result.getSongTitle());
        } finally {
            http.stop(0);
        }

        // No server at all: no bad page to remember, still the empty result.
        Recorder unreachable = lookUp(address);
        assertTrue(unreachable.statuses.isEmpty());
        assertSame(FileScanResult.empty(), unreachable.result);
        // The empty result's song title is the empty string, not null.
        assertEquals("", FileScanResult.empty().getSongTitle());
    }

    @Test
    public void trackTagsOrNullWhenUnreadable() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio321754/intro.wav");
        // The tags are registered under a DataSource built from this descriptor, offset and
        // length. AssetInfoTask must set its data source with the same three values, or the shadow
        // will not find them.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Recorder asset = new Recorder();
        new AssetInfoTask(asset).execute(afd);
        await(asset.done);
        assertEquals("Intro", asset.info.title);
        assertEquals("The Band", asset.info.artist);
        assertEquals("First", asset.info.album);
        assertEquals("1999", asset.info.year);

        // Port 1 on loopback stands for an address that cannot be reached. The shadow is set to
        // throw for this URL with an empty header map, so the task must pass it that way to hit
        // the exception.
        String url = "http://127.0.0.1:1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not a media file"));
        Recorder remote = new Recorder();
        new StreamMetadataTask(remote).execute(url);
        await(remote.done);
        // The task reports the retriever's exception as a null TrackInfo, not as a missing
        // callback.
        assertNull(remote.info);
    }
}

package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

/** A row's "Track info" entry: the progress dialog, then the track-info dialog with what the task read. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The same five screens as the playback test.
        return Arrays.asList(new Object[][] {{Audio321754.class}, {Audio321838.class}, {Audio321885.class},
                {Audio328278.class}, {Audio343505.class}});
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;

    /**
     * The framework's own managed dialogs, as on a device: prepared on every show, dismissed by removeDialog,
     * saved and restored with the activity (ShadowActivity keeps its own map and does none of these).
     * Set for every test in robolectric.properties: the host keeps one shadow per activity class.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Goes past ShadowActivity's own dialog map to the framework's.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Likewise for removeDialog, so a removed dialog is built afresh on its next show.
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    public ScreenTrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // every asset descriptor reads as one source; the remote file by its address
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Tags for every asset track, since every asset descriptor reads as the source "asset".
        tags(DataSource.toDataSource("asset"), "The Band", "First", "1999");
        // The remote file's tags are keyed by its address and an empty header map, so the task's
        // data source must match both.
        tags(DataSource.toDataSource("http://127.0.0.1:8765/episode1.wav", new HashMap<String, String>()),
                "The Host", "Pod", "2020");
        controller = ScreenHost.start(screen);
    }

    private static void tags(DataSource source, String... values) {
        // Keys in the order of the values: artist, album, year.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    /** Long-presses the row and picks "Track info"; the progress dialog shows. */
    private ProgressDialog trackInfo(String title) {
        Activity activity = controller.get();
        // the long press opens the row's context menu; the user picks "Track info" (group 6)
        assertTrue(ScreenHost.row(activity, title).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry in group 6 is clicked, after its label is checked to be "Track info".
            if (((MenuItem) entries.getItem(i)).getGroupId() == 6) {
                assertEquals(activity.getString(R.string.audio_context_menu_track_info), entries.getItem(i).toString());
                shadowOf(menu).clickOnItem(i);
            }
        }
        // The progress dialog must be the latest one right after the click, before any looper run.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        return progress;
    }

    /** Waits for the track-info dialog and returns the text of each of its rows, "" for a hidden row. */
    private static String[] shown() {
        // The progress dialog has no title_text, so this waits for the track-info dialog itself;
        // 20 s leaves time for lookups over the network.
        ScreenHost.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView text = (TextView) dialog.findViewById(ids[i]);
            // A hidden row counts as "", which shows as an empty slot in Arrays.toString.
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
        }
        return texts;
    }

    /** Track info for the row: the progress dialog gives way to the track-info dialog, whose rows it returns. */
    private String[] info(String title) {
        ProgressDialog progress = trackInfo(title);
        String[] rows = shown();
        // The progress dialog is gone once the track-info dialog shows.
        assertFalse(progress.isShowing());
        return rows;
    }

    /** The user closes the track-info dialog with OK. */
    private static void ok() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() {
        // Files have no status row, so the fifth slot is empty.
        assertEquals("[Intro, The Band, First, 1999, , Welcome]", Arrays.toString(info("Intro")));
        ok();
        assertEquals("[Episode 1, The Host, Pod, 2020, , The first episode]", Arrays.toString(info("Episode 1")));
    }

    @Test
    public void liveStreamShowsItsStatusAndABadStatusPageIsAskedOnce() throws Exception {
        Activity activity = controller.get();
        String[] live = info("Live");
        assertEquals("Live\n\nchime", live[0]);
        String[] status = live[4].split("\n");
        // Five status lines; the first, fourth and fifth are checked.
        assertEquals(5, status.length);
        assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
        assertEquals(activity.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS), status[3]);
        assertEquals(activity.getString(R.string.metadata_bitrate, 128), status[4]);
        ok();

        // the stream's host (where the task asks for /7.html) answers with a plain page: remembered, not asked again
        MediaServer media = ReflectionHelpers.getStaticField(ScreenHost.class, "server");
        // Frees port 8765 so the plain page answers at the stream host's address; the finally
        // block restarts the server for later tests.
        media.stop();
        AtomicInteger asked = new AtomicInteger();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 4);
        page.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body><h1>Welcome</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            for (int i = 0; i < 2; i++) {
                // Both times the status row stays hidden and only the fields from the list show.
                assertEquals("[Live, , , , , The live stream]", Arrays.toString(info("Live")));
                ok();
            }
            // Two lookups but one request: the plain page is remembered after the first.
            assertEquals(1, asked.get());
        } finally {
            page.stop(0);
            media.start(8765);
        }
    }

    /** The asset's lookup holds until it is let go (or its thread interrupted). */
    private static CountDownLatch holdAssetLookup() {
        CountDownLatch hold = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Holds the lookup thread until countDown; an interrupt lets it go early, still
                // returning "asset".
                hold.await();
            } catch (InterruptedException e) {
                // cancelled
            }
            return "asset";
        });
        return hold;
    }

    @Test
    public void cancellingTheProgressDropsTheLookup() {
        CountDownLatch hold = holdAssetLookup();
        ProgressDialog progress = trackInfo("Intro");
        // Back on the progress dialog cancels it and drops the lookup.
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // Released only after the cancel, so the held lookup ends after it was dropped.
        hold.countDown();

        // the lookups run one after another: the next one's dialog shows only after the dropped one ended
        assertEquals("Episode 1", info("Episode 1")[0]);
        // The track-info dialog was shown once, so the dropped lookup showed no dialog of its own.
        assertEquals(1, Collections.frequency(ShadowDialog.getShownDialogs(), ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoShowsAgainAfterRotation() {
        // turned while the lookup runs, the screen comes back before its playlist: the lookup still ends
        CountDownLatch hold = holdAssetLookup();
        trackInfo("Intro");
        // Recreated while the lookup is still held.
        controller.recreate();
        hold.countDown();
        ScreenHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()), 10000);
        // The new screen's rows come back once its playlist loads.
        ScreenHost.idleUntil(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount() > 0, 10000);

        // Lookups answer at once again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        info("Intro");
        // Recreated with the track-info dialog open: the managed dialog is restored and owned by
        // the new activity.
        controller.recreate();
        assertEquals("Intro", shown()[0]);
        assertSame(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
    }
}

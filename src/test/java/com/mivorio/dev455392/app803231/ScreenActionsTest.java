/*
 * Runs each of the five screen activities through what a user starts from its menus: setting a
 * track as a sound via the permission dialogs, sharing, refreshing the feed, and the download,
 * cancel and delete entries of the cache. The Robolectric runner is parameterised, so every test
 * runs once per screen class, and setUp starts a fresh screen each time. Small helpers long-press
 * a row, pick a context-menu entry by group id, confirm the latest dialog, read the last started
 * service and bind the cache service. Waits use ScreenHost.idleUntil with a 10-second limit,
 * because much of the work finishes asynchronously.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** What a user starts from a screen's menus: sounds, share, refresh and downloads. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenActionsTest {
    /**
     * Package prefix for the action and extra names that the services read.
     */
    private static final String P = "com.mivorio.dev455392.app803231.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object> screens() {
        // Each class becomes one run, named after the class through "{0}".
        return Arrays.<Object>asList(Audio321754.class, Audio321838.class, Audio321885.class, Audio328278.class,
                Audio343505.class);
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenActionsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The controller is kept so that restartAndSync can drive the same activity through stop,
        // restart and resume.
        controller = ScreenHost.start(screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs after every screen's run, because the cache tests download into the map kept under
        // this file name.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Long-presses the row, which builds its context menu. */
    private Menu contextMenu(String title) {
        assertTrue(ScreenHost.row(activity, title).performLongClick());
        // The menu that a long press builds lives in a private field of the window, so it is read
        // by reflection.
        return ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
    }

    /**
     * Picks the first entry of the row's context menu whose group id equals group. As these tests
     * use them, groups 1 to 3 set ringtone, notification and alarm, 4 shares, 11 downloads and
     * plays, 12 downloads, 13 cancels and 19 deletes. If no entry has that group, the test fails.
     */
    private void select(String title, int group) {
        Menu menu = contextMenu(title);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError(title + " has no entry of group " + group);
    }

    /** Confirms the latest dialog, which must ask with the given message. */
    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the step the dialog asked about, and idling the looper lets
        // that step run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastStartedService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Null when nothing was started, so a caller that expected a start fails on its first
        // dereference.
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    @Test
    public void soundsAreSetThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the rationale flag set, the storage request first shows an explanation dialog,
        // which confirm then accepts.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // write-settings is granted by the system settings screen alone
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        ShadowActivity screen = shadowOf(activity);

        // the first sound asks for write-settings, then for storage
        select("Intro", 1);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The result for the settings screen comes back under request code 50.
        assertEquals(50, settings.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Returning from the settings screen moves on to the storage step.
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest storage = screen.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // once granted, each sound goes straight to the service
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group 1's request was already started by the permission flow, so only groups 2 and 3 are
        // selected anew. For example, group 2 must carry types[1], TYPE_NOTIFICATION.
        for (int group = 1; group <= 3; group++) {
            if (group > 1) {
                select("Intro", group);
            }
            Intent set = lastStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("intro.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals(playlist.folder, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[group - 1], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        }

        // a live stream can't be a sound
        int started = shadowOf(app).getAllStartedServices().size();
        select("Live", 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(started, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        select("Episode 1", 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The context-menu share text is the track title, a space, then its URI.
        assertEquals(activity.getString(R.string.listening_to, "Episode 1 http://127.0.0.1:8765/episode1.wav"),
                send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // with nothing playing the options menu's share names the app
        assertEquals(activity.getString(R.string.listening_to, activity.getString(app.getApplicationInfo().labelRes)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() throws Exception {
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Waits for the spinner of the screen's first expansion to collapse, so that the refresh
        // below starts from an idle screen.
        ScreenHost.idleUntil(() -> !refresh.isActionViewExpanded(), 10000);
        Object before = ReflectionHelpers.getField(activity, "playlist");
        final AudioService player = ScreenHost.service(AudioService.class);
        ScreenHost.row(activity, "Intro").performClick();
        // Intro plays first, so the refresh must keep the current track across the list swap.
        ScreenHost.idleUntil(() -> player.isPlaying(), 10000);

        // meanwhile the feed gained an episode
        File episode3 = new File("stubs/media/episode3.wav");
        // Copying an existing episode adds a third file to the served directory; finally deletes
        // it so later runs see the original feed.
        Files.copy(new File("stubs/media/episode2.wav").toPath(), episode3.toPath());
        try {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The spinner shows at once, before the manager has done any work.
            assertTrue(refresh.isActionViewExpanded());
            Intent expand = lastStartedService();
            assertEquals(screen.getName() + "_PlaylistManager", expand.getComponent().getClassName());
            assertEquals(P + screen.getSimpleName() + ".PlaylistManager.action.EXPAND", expand.getAction());
            ScreenHost.idleUntil(() -> !refresh.isActionViewExpanded(), 10000);

            // the list shows the new playlist with the feed's episodes
            Playlist expanded = ReflectionHelpers.getField(activity, "playlist");
            assertNotSame(before, expanded);
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The adapter holds the very items of the new playlist, and the added episode sits at
            // index 6.
            assertSame(expanded.getItem(6), rows.getItem(6));
            assertEquals("episode3", expanded.getItem(6).title);
            // the playing track keeps its mark in the new list, which the player now holds
            int intro = expanded.indexOfUri("intro.wav");
            // Intro's index is looked up by URI in the new list, which must mark it current even
            // though it is a different list object.
            assertTrue(expanded.isCurrentIndex(intro));
            assertTrue(ScreenHost.row(activity, "Intro").isActivated());
            assertSame(expanded, player.getPlaylist());

            // a refresh of the feed, unchanged now, keeps the mark as well
            shadowOf(activity).clickMenuItem(R.id.refresh);
            ScreenHost.idleUntil(() -> !refresh.isActionViewExpanded(), 10000);
            Playlist again = ReflectionHelpers.getField(activity, "playlist");
            // Even an unchanged feed yields a new playlist instance, so the mark has to be carried
            // over again.
            assertNotSame(expanded, again);
            assertTrue(again.isCurrentIndex(intro));
            assertTrue(ScreenHost.row(activity, "Intro").isActivated());
            assertEquals("intro.wav", player.getPlaylist().getCurrentItem().uri);
        } finally {
            Files.delete(episode3.toPath());
        }
    }

    /** The cache service the screen binds, as any client binding it gets it. */
    private AudioCacheService cacheService() {
        // A one-element array lets the anonymous connection hand the service back out.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the app's ServiceBinder, and the service is taken from its
                // serviceRef.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // The connection is delivered on the main looper, so without idling bound[0] would still
        // be null.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    @Test
    public void remoteTrackIsDownloadedCancelledAndDeleted() throws Exception {
        // only a cacheable track that is no live stream offers the cache entries
        Menu live = contextMenu("Live");
        for (int i = 0; i < live.size(); i++) {
            // Cache entries start at group 11, so a live stream's menu must hold only lower
            // groups.
            assertTrue(live.getItem(i).getGroupId() < 11);
        }
        final AudioCacheService cache = cacheService();
        final String uri = "http://127.0.0.1:8765/episode1.wav";

        select("Episode 1", 12);
        ScreenHost.idleUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED, 10000);
        final File file = new File(cache.getItemPath(uri));
        // The cached file must match the served source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));

        select("Episode 1", 19);
        // A delete must remove the file and also clear the record's cached flag.
        ScreenHost.idleUntil(() -> !file.exists() && !cache.getCacheItem(uri).cached, 10000);

        // download and play ends with the track playing
        select("Episode 1", 11);
        // Download and play is done only once the file is there, the player shows the track's
        // title and the pause button is visible.
        ScreenHost.idleUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED
                && ((TextView) activity.findViewById(R.id.track_title)).getText().toString().contains("Episode 1")
                && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 10000);
        assertTrue(file.exists());

        // deleted again and downloaded anew, a cancel while the download is queued goes to the downloader
        select("Episode 1", 19);
        ScreenHost.idleUntil(() -> !file.exists(), 10000);
        select("Episode 1", 12);
        // Cancel is selected immediately after the download request, so it reaches the downloader
        // as an ACTION_CANCEL for the same URI.
        select("Episode 1", 13);
        Intent cancel = lastStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void cacheRecordsFollowTheFilesWhenTheScreenComesBack() throws Exception {
        // The sync on reconnecting is checked on Wi-Fi, so a connected Wi-Fi network is installed
        // first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        final AudioCacheService cache = cacheService();
        final String uri = "http://127.0.0.1:8765/episode1.wav";
        select("Episode 1", 12);
        ScreenHost.idleUntil(() -> cache.getCacheItem(uri).cached, 10000);

        // on Wi-Fi the screen's sync on reconnecting keeps the mark of a file that is there, and drops it once it is gone
        restartAndSync();
        assertTrue(cache.getCacheItem(uri).cached);
        // The file is deleted behind the cache's back, so only the sync can notice that it is
        // gone.
        assertTrue(new File(cache.getItemPath(uri)).delete());
        restartAndSync();
        assertFalse(cache.getCacheItem(uri).cached);
    }

    private void restartAndSync() {
        // Stop, restart and resume make the screen run its cache sync. The wait then lasts until
        // the activity's cacheSyncTask field holds a task that has FINISHED.
        controller.stop().restart().resume();
        ScreenHost.idleUntil(() -> {
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(activity, "cacheSyncTask");
            return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
        }, 10000);
    }
}

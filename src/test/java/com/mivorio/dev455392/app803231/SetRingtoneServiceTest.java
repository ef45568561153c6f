/*
 * Checks that SetRingtoneService, given an AudioItem, a folder and a ringtone type, copies the
 * track into the public folder for that type, records it in a LegacyMediaStore provider and makes
 * it the default sound, or answers ERROR and keeps the old default. set() builds the same intent
 * the screens send, runs onHandleIntent on the test thread and idles the main looper so the answer
 * reaches the receiver registered in setUp. The receiver records each answer's action without the
 * prefix, in arrival order. tearDown drops the cache map and the broadcast manager singleton so
 * neither reaches the next test.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;
import mediastore.LegacyMediaStore;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extras and the answer actions; answers strip it, leaving "RINGTONE_SET"
     * or "ERROR".
     */
    private static final String P = "com.mivorio.dev455392.app803231.SetRingtoneService.";

    private Application app;
    private LegacyMediaStore mediaStore;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh manager per test, so receivers left by earlier tests or screens are not reached
        // and ours is the only one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore.AUTHORITY so the service's inserts land here and row(uri)
        // can read them back.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Answers carrying CATEGORY_DEFAULT match; an answer with no category still matches the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Removes the map remoteTrackComesFromTheCacheElseOverHttp installs, so later tests fetch
        // over HTTP.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Starts the service the way the screens do and runs the intent, then delivers its answer. */
    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work finishes before idle delivers any answer
        // posted to the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type must be the MediaStore entry of the file in the type's folder. */
    private void assertDefault(int type, String folder, String name, byte[] bytes) throws IOException {
        // Read from the system setting for the type, which the service is expected to have
        // written.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues row = mediaStore.row(uri);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The flag column follows the type: alarm gives IS_ALARM, notification IS_NOTIFICATION,
        // anything else IS_RINGTONE.
        assertTrue(row.getAsBoolean(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copy must match the source byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws IOException {
        byte[] intro = Files.readAllBytes(new File("src/main/assets/Audio321754/intro.wav").toPath());

        set(new AudioItem(TrackType.ASSET, "intro.wav", "Intro", null), "Audio321754", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "intro.wav", intro);

        // without a folder the asset is the track's own path
        set(new AudioItem(TrackType.ASSET, "Audio321754/intro.wav", "Intro", null), "", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", answers.toString());
        // Only the file name is kept, so the asset's folder prefix does not appear in the copy's
        // path.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "intro.wav", intro);
    }

    @Test
    public void remoteTrackComesFromTheCacheElseOverHttp() throws IOException {
        MediaServer server = new MediaServer(new File("stubs/media"), 128);
        // Port 0 lets the system pick a free port; server.url builds addresses on it.
        server.start(0);
        try {
            set(new AudioItem(TrackType.REMOTE_FILE, server.url("chime.wav"), "Chime", null), null,
                    RingtoneManager.TYPE_NOTIFICATION);
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav",
                    Files.readAllBytes(new File("stubs/media/chime.wav").toPath()));

            // the cache holds other bytes than the server for this track: the cached file wins
            String uri = server.url("episode1.wav");
            AudioCacheMap.init(app);
            // The cache names the track's file "cached.wav" and marks it downloaded, then holds
            // episode2's bytes, so a copy fetched from the server would differ.
            AudioCacheMap cache = new AudioCacheMap(8, null);
            cache.setFileName(uri, "cached.wav");
            cache.setDownloaded(uri, true);
            AudioCacheService.putCacheMap("audio_cache.dat", cache);
            byte[] cached = Files.readAllBytes(new File("stubs/media/episode2.wav").toPath());
            new File(cache.getDirectory()).mkdirs();
            Files.write(new File(cache.getPath(uri)).toPath(), cached);

            set(new AudioItem(TrackType.REMOTE_FILE, uri, "Episode", null), null, RingtoneManager.TYPE_ALARM);
            // The copy keeps the name from the URL, episode1.wav, but holds the cached bytes.
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "episode1.wav", cached);
            assertEquals("[RINGTONE_SET, RINGTONE_SET]", answers.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableTrackAnswersErrorAndKeepsTheDefault() throws IOException {
        // A known default that neither failed request may overwrite.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        MediaServer server = new MediaServer(new File("stubs/media"), 128);
        server.start(0);
        try {
            set(new AudioItem(TrackType.ASSET, "missing.wav", "Missing", null), "Audio321754", RingtoneManager.TYPE_RINGTONE);
            set(new AudioItem(TrackType.REMOTE_FILE, server.url("missing.wav"), "Missing", null), null,
                    RingtoneManager.TYPE_RINGTONE);
        } finally {
            server.stop();
        }
        // One ERROR for each failing set: the missing asset first, then the missing remote file.
        assertEquals("[ERROR, ERROR]", answers.toString());
        assertEquals("content://media/internal/audio/media/7",
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}

/*
 * Runs every test once per screen class listed in screens(), with the activity class as the only
 * parameter. setUp clears the ad loader's static state and launches through ScreenHost.start,
 * which returns only after the playlist rows show; the activity and the AudioService instance come
 * from that launch. Helpers find views by id, tap rows and wait on conditions with until, which
 * pumps the main looper and any started services for up to 10 s. Tests that restart the screen
 * destroy the controller and call launch again, which replaces all three per-launch fields.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each screen as a user drives it: the list of its tracks, the player controls and seek bar
 * following the player, shuffle and repeat, the saved playlist and the interstitial on return.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ScreenPlaybackTest {
    /**
     * The activity under test; the "{0}" in the Parameters name puts this class in each run's
     * name.
     */
    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The host's single AudioService instance; ScreenHost.start clears its service map, so after a
     * relaunch this must be fetched again.
     */
    private AudioService service;

    public ScreenPlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio321754.class}, {Audio321838.class}, {Audio321885.class},
                {Audio328278.class}, {Audio343505.class}});
    }

    @Before
    public void setUp() throws Exception {
        // a launch is a new process: the ad loader picks its networks and helpers again
        ReflectionHelpers.setStaticField(AdLoader.class, "interstitials", null);
        // A static flag, so a true value left by interstitialIsShownOnReturn would otherwise carry
        // into the next test.
        InterstitialHelperBase.showing = false;
        launch();
    }

    private void launch() throws Exception {
        controller = ScreenHost.start(screen);
        activity = controller.get();
        // Must follow start: the service map is emptied there, and an instance fetched earlier
        // would belong to the previous launch.
        service = ScreenHost.service(AudioService.class);
    }

    private static void until(BooleanSupplier condition) {
        // Throws AssertionError after 10000 ms; each loop advances the looper by 10 ms and sleeps
        // 10 ms of real time.
        ScreenHost.idleUntil(condition, 10000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private View row(int index) {
        // The index counts laid-out children, not adapter positions; listsItsTracks expects all
        // six rows laid out, so the screen height set in @Config matters.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Taps the row and waits until the screen shows the prepared track. */
    private void play(int index) {
        row(index).performClick();
        // The host makes every source a 10000 ms track, so a total of "0:10" shows the player has
        // prepared the tapped one.
        until(() -> text(R.id.time_total).equals("0:10"));
    }

    private String toastAfterClick(int id) {
        click(id);
        // Returns the text of the most recent toast, which is the one this click raised.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private String pref(String key) {
        // One preferences file serves every screen parameter; a missing key gives null.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mivorio.dev455392.app803231.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listsItsTracks() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Intro", "Episode 1", "Live", "chime", "episode1", "episode2"), titles);
        // Before any tap no track is current, so the title shows the no_track string and only the
        // play button is visible.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Episode 1", service.getNowPlayingText());
        assertEquals("Episode 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isActivated());
        // About 2000 ms of looper time must pass, roughly 200 loops of 10 ms in until.
        until(() -> text(R.id.time_current).equals("0:02"));
    }

    @Test
    public void pausePlayNextAndPreviousDriveThePlayer() {
        play(1);
        click(R.id.pause);
        until(() -> shown(R.id.play));
        assertTrue(service.isPaused() && !shown(R.id.pause));
        click(R.id.play);
        until(() -> shown(R.id.pause));
        assertTrue(service.isPlaying());

        click(R.id.next);
        until(() -> shown(R.id.pause) && text(R.id.track_title).equals("Live"));
        assertEquals("Live", service.getNowPlayingText());

        click(R.id.prev);
        until(() -> shown(R.id.pause) && text(R.id.track_title).equals("Episode 1"));
        // Index 1 is "Episode 1" in the order listsItsTracks checks.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theTimeStopsBlinkingOnceTheScreenIsGone() {
        // it blinks while the track is paused; Audio328278 blinks it while the player holds no list
        // of its own, as at launch
        if (screen != Audio328278.class) {
            play(1);
            click(R.id.pause);
            until(() -> shown(R.id.play));
        }
        // Kept before destroy so its visibility can still be read afterwards.
        View time = activity.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four samples 500 ms apart; a still-running blink would alternate visibility between
            // them, so the list would not equal four copies of the first value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(Collections.nCopies(4, seen.get(0)), seen);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // The middle of the bar on a 10000 ms track maps to about 5000 ms; DOWN then UP at the
        // same point is a tap that seeks.
        float x = bar.getWidth() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        until(() -> service.getPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
        // Playback keeps running while until waits, so the upper bound of 5500 shows the seek
        // landed near the middle instead of the position running past it.
        assertTrue(service.getPosition() < 5500);
    }

    @Test
    public void shuffleAndRepeatAreSavedAcrossARestart() throws Exception {
        // The first click turns shuffle on and stores "SHUFFLE"; the second turns it off and
        // stores "SEQUENTIAL".
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toastAfterClick(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toastAfterClick(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        // From off, three clicks cycle through current song, all songs and back to off.
        for (int message : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            assertEquals(activity.getString(message), toastAfterClick(R.id.indicator_repeat));
        }
        assertEquals("OFF", pref("REPEAT_MODE"));

        // The menu items set a mode directly instead of cycling it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // the next screen, and its player, go on from the saved modes
        controller.pause().stop().destroy();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Cycling goes on from the restored modes: shuffle on toggles off, and repeat one track
        // moves to all songs.
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toastAfterClick(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.repeating_all_songs), toastAfterClick(R.id.indicator_repeat));
    }

    @Test
    public void savedPlaylistComesBackWithItsCurrentTrack() throws Exception {
        play(1);
        controller.pause().stop();
        // The file name is taken from the screen's simple class name.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        // The save can land after stop returns, so this polls; read gives "" until the file
        // exists.
        until(() -> read(saved).contains("\"currentIndex\":1"));
        controller.destroy();

        // a fresh list from the arrays would have no current track
        launch();
        // Activated row 1 shows the current index came from the saved file.
        assertTrue(row(1).isActivated());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            // A missing or half-written file reads as empty, so the caller keeps waiting.
            return "";
        }
    }

    @Test
    public void interstitialIsShownOnReturn() {
        // The first entry of the list AdLoader rebuilds after setUp nulled it.
        InterstitialHelperBase admob = ReflectionHelpers.<List<InterstitialHelperBase>>getStaticField(AdLoader.class, "interstitials").get(0);
        until(() -> admob.isLoaded(activity));
        // Stop then restart and resume is the return to the screen that shows a loaded
        // interstitial.
        controller.pause().stop().restart().resume();
        assertTrue(InterstitialHelperBase.showing);
        until(() -> !InterstitialHelperBase.showing);
        // Showing the interstitial uses it up, so it no longer counts as loaded.
        assertFalse(admob.isLoaded(activity));
    }
}

/*
 * Checks that the playlist adapter, inside a RecyclerView on a bare Robolectric activity, binds
 * each track's title and description into its row and reports the row's position to the tap
 * listener and to the context-menu listener. A two-track playlist is enough: the second row is
 * inspected, so index 1 must reach both listeners.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTracksAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays run in parallel, one entry per track, so track 1 is "b.wav" with title
        // "B", description "Second" and type ASSET.
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(new String[] {"a.wav", "b.wav"},
                new String[] {"A", "B"}, new String[] {"First", "Second"}, new String[] {"ASSET", "ASSET"}).build();
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int index) {
                taps.add(index);
            }
        }, new PlaylistAdapter.TrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int index) {
                menus.add(index);
                menu.add(0, index, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio321754));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out and bind its rows; without it
        // getChildAt(1) finds no row.
        shadowOf(Looper.getMainLooper()).idle();

        View second = list.getChildAt(1);
        assertEquals("B", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // Both the tap and the long press must report index 1, the second row's adapter position,
        // not a view or item id.
        second.performClick();
        assertTrue(second.performLongClick());
        assertEquals(1, (int) taps.get(0));
        assertEquals(1, (int) menus.get(0));
    }
}
